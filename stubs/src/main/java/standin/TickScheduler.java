// Stand-in Minecraft server for EpicSafePvp, not the real thing: loads plug-ins and plays console lines.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Tasks run on the server tick, which the server advances 20 times a real second.
 */
final class TickScheduler implements BukkitScheduler {
    private final class Task implements BukkitTask {
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private long due;
        private boolean cancelled;

        private Task(Plugin plugin, Runnable runnable, long delay, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.due = tick + Math.max(1, delay);
            this.period = period;
        }

        @Override public void cancel() { cancelled = true; }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long tick;

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return add(new Task(plugin, task, 1, 0)); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(new Task(plugin, task, delay, 0)); }
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(new Task(plugin, task, delay, Math.max(1, period))); }

    /**
     * Unlike Bukkit, which throws IllegalPluginAccessException when a task is scheduled for a
     * disabled plugin, this stub queues tasks without checking the plugin's state.
     */
    private Task add(Task task) {
        tasks.add(task);
        return task;
    }

    void tick() {
        tick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.cancelled || task.due > tick) continue;
            if (task.period > 0) task.due += task.period; else task.cancelled = true;
            try {
                task.runnable.run();
            } catch (RuntimeException ex) {
                Logger.getLogger("Server").log(Level.WARNING, "Task of " + task.plugin.getName() + " threw an exception", ex);
            }
        }
        tasks.removeIf(task -> task.cancelled);
    }

    void cancelTasks(Plugin plugin) {
        for (Task task : tasks) if (task.plugin == plugin) task.cancelled = true;
    }
}
