// Stand-in Minecraft server for EpicSafePvp, not the real thing: loads plug-ins and plays console lines.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * Handlers run LOWEST to MONITOR, in registration order within a priority. A handler sees only
 * the exact event class it declares, as with the per-class handler lists of a real server (a
 * PlayerMoveEvent handler does not see teleports).
 */
final class EventBus implements PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler info) {
    }

    private final List<Handler> handlers = new ArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    void add(Plugin plugin) { plugins.put(plugin.getName(), plugin); }
    List<Plugin> plugins() { return new ArrayList<>(plugins.values()); }
    @Override public Plugin getPlugin(String name) { return plugins.get(name); }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = plugins.get(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only methods declared on the listener's own class are scanned, whereas Bukkit also picks
        // up inherited public handlers. Unlike Bukkit, this stub does not check that the plugin is
        // enabled, and it skips a malformed handler signature silently where Bukkit logs it.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method, info));
        }
    }

    @Override
    public void callEvent(Event event) {
        for (EventPriority priority : EventPriority.values()) {
            for (Handler handler : new ArrayList<>(handlers)) {
                if (handler.info.priority() != priority || handler.method.getParameterTypes()[0] != event.getClass() || !handler.plugin.isEnabled()) continue;
                if (handler.info.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) continue;
                try {
                    handler.method.invoke(handler.listener, event);
                } catch (InvocationTargetException ex) {
                    Logger.getLogger("Server").log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + handler.plugin.getName(), ex.getCause());
                } catch (IllegalAccessException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        }
    }

    void unregister(Plugin plugin) { handlers.removeIf(handler -> handler.plugin == plugin); }
}
