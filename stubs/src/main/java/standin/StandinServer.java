// Stand-in Minecraft server for EpicSafePvp, not the real thing: loads plug-ins and plays console lines.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

import com.earth2me.essentials.Essentials;
import com.palmergames.bukkit.towny.Towny;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import me.clip.placeholderapi.PlaceholderAPIPlugin;
import me.ryanhamshire.GriefPrevention.GriefPrevention;

/**
 * The server: plug-ins, commands, players, worlds and what is printed. Everything runs on the
 * thread that plays the console lines and advances the ticks.
 */
public final class StandinServer implements Server, ConsoleCommandSender {
    private static final Map<String, Supplier<JavaPlugin>> HOOKS = Map.of("WorldGuard", WorldGuardPlugin::new, "Towny", Towny::new,
            "GriefPrevention", GriefPrevention::new, "Essentials", Essentials::new, "PlaceholderAPI", PlaceholderAPIPlugin::new);
    private static StandinServer current;

    private final File root;
    private final Consumer<String> out;
    private final EventBus events = new EventBus();
    private final TickScheduler scheduler = new TickScheduler();
    private final Console console = new Console(this);
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final List<BossBar> bossBars = new ArrayList<>();
    private final Set<String> seen = new LinkedHashSet<>();
    private final List<JavaPlugin> loaded = new ArrayList<>();

    /**
     * The root holds plugins/ and players.txt, the names of everyone who ever joined.
     */
    public StandinServer(File root, Consumer<String> out) {
        this.root = root;
        this.out = out;
        current = this;
        Bukkit.setServer(this);
        Areas.clear();
        Item.resetNumbers();
        Logger rootLogger = Logger.getLogger("");
        for (Handler handler : rootLogger.getHandlers()) rootLogger.removeHandler(handler);
        rootLogger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { log(record); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        try {
            File file = new File(root, "players.txt");
            if (file.exists()) seen.addAll(Files.readAllLines(file.toPath()));
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static StandinServer current() { return current; }

    private void log(LogRecord record) {
        String name = record.getLoggerName();
        print("[" + record.getLevel() + "] " + (name == null || name.isEmpty() || name.equals("Server") ? "" : "[" + name + "] "), record.getMessage());
        if (record.getThrown() != null) {
            StringWriter trace = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(trace));
            print("", trace.toString());
        }
    }

    /**
     * Colour codes are stripped, and each line of a message gets the prefix.
     */
    public void print(String prefix, String message) {
        for (String line : String.valueOf(message).replaceAll("(?i)§[0-9a-fk-orx]", "").split("\n")) out.accept(prefix + line);
    }

    public void narrate(String text) { out.accept("* " + text); }

    // Plug-ins

    public void enableHooks(List<String> names) {
        for (String name : names) {
            Supplier<JavaPlugin> hook = HOOKS.get(name);
            if (hook == null) {
                Logger.getLogger("Server").warning("No stand-in for " + name + "; known: " + new java.util.TreeSet<>(HOOKS.keySet()));
                continue;
            }
            JavaPlugin plugin = hook.get();
            plugin.init(this, new PluginDescriptionFile(name, "1.0-standin", plugin.getClass().getName()), new File(root, "plugins/" + name), path -> null);
            events.add(plugin);
            enable(plugin);
        }
    }

    public void loadJars() throws IOException {
        File[] jars = new File(root, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) return;
        // Jars load and enable in file-name order, and depend and softdepend are not read, unlike
        // Bukkit, which orders plugins by them.
        Arrays.sort(jars);
        for (File jar : jars) {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
            try (JarFile file = new JarFile(jar)) {
                load(file.getInputStream(file.getEntry("plugin.yml")), loader, path -> open(loader.findResource(path)));
            }
        }
    }

    /**
     * Tests load the plug-in from the plugin.yml on their own classpath.
     */
    public void loadFromClasspath(ClassLoader loader) {
        load(loader.getResourceAsStream("plugin.yml"), loader, loader::getResourceAsStream);
    }

    private static InputStream open(URL url) {
        try {
            return url == null ? null : url.openStream();
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * plugin.yml is read as plain maps, as a server does, so dotted permission names stay whole.
     */
    private void load(InputStream pluginYml, ClassLoader loader, Function<String, InputStream> resources) {
        Map<?, ?> yml = new Yaml(new SafeConstructor(new LoaderOptions())).load(new InputStreamReader(pluginYml, StandardCharsets.UTF_8));
        PluginDescriptionFile description = new PluginDescriptionFile((String) yml.get("name"), String.valueOf(yml.get("version")), (String) yml.get("main"));
        try {
            // onLoad is never called here, unlike Bukkit, which calls it on each loaded plugin
            // before any plugin is enabled.
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
            plugin.init(this, description, new File(root, "plugins/" + description.getName()), resources);
            // Only command names are registered; the aliases under a command are ignored, unlike
            // Bukkit, which registers them too.
            if (yml.get("commands") instanceof Map<?, ?> names) for (Object name : names.keySet()) register(plugin, String.valueOf(name));
            if (yml.get("permissions") instanceof Map<?, ?> nodes) {
                for (Map.Entry<?, ?> node : nodes.entrySet()) {
                    Object value = node.getValue() instanceof Map<?, ?> map ? map.get("default") : null;
                    permissionDefaults.put(String.valueOf(node.getKey()), String.valueOf(value).toLowerCase(Locale.ROOT));
                }
            }
            events.add(plugin);
            loaded.add(plugin);
        } catch (ReflectiveOperationException ex) {
            Logger.getLogger("Server").log(Level.SEVERE, "Could not load " + description.getName(), ex);
        }
    }

    public PluginCommand register(JavaPlugin plugin, String name) {
        PluginCommand command = new PluginCommand(name, plugin);
        commands.put(name.toLowerCase(Locale.ROOT), command);
        commands.put(plugin.getName().toLowerCase(Locale.ROOT) + ":" + name.toLowerCase(Locale.ROOT), command);
        return command;
    }

    public PluginCommand command(JavaPlugin plugin, String name) {
        PluginCommand command = commands.get(plugin.getName().toLowerCase(Locale.ROOT) + ":" + name.toLowerCase(Locale.ROOT));
        return command != null && command.getPlugin() == plugin ? command : null;
    }

    /**
     * Loaded plug-ins are enabled after the hook stand-ins, which is the order softdepend asks for.
     */
    public void start() {
        for (JavaPlugin plugin : loaded) enable(plugin);
    }

    private void enable(JavaPlugin plugin) {
        print("[INFO] ", "Enabling " + plugin.getDescription().getFullName());
        plugin.setEnabled(true);
        try {
            plugin.onEnable();
        } catch (RuntimeException | LinkageError ex) {
            Logger.getLogger("Server").log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), ex);
            disable(plugin);
        }
    }

    private void disable(JavaPlugin plugin) {
        if (!plugin.isEnabled()) return;
        print("[INFO] ", "Disabling " + plugin.getDescription().getFullName());
        try {
            plugin.onDisable();
        } catch (RuntimeException ex) {
            Logger.getLogger("Server").log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), ex);
        }
        plugin.setEnabled(false);
        scheduler.cancelTasks(plugin);
        events.unregister(plugin);
    }

    public void stop() {
        List<org.bukkit.plugin.Plugin> all = events.plugins();
        Collections.reverse(all);
        for (org.bukkit.plugin.Plugin plugin : all) disable((JavaPlugin) plugin);
    }

    // Time

    /**
     * Plays one console line; false once the line is stop.
     */
    public boolean run(String line) {
        out.accept("> " + line);
        return console.run(line.stripLeading());
    }

    public void tick() { scheduler.tick(); }

    /**
     * Lets real time pass, ticking 20 times a second.
     */
    public void advance(double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        for (long now; (now = System.currentTimeMillis()) < end; ) {
            try {
                Thread.sleep(Math.min(50, end - now));
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            }
            tick();
        }
    }

    // Players and the world

    Player player(String name) { return players.get(name.toLowerCase(Locale.ROOT)); }

    Player known(String name) {
        return players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new Player(name, new Location(world("world"), 0.5, 64, 0.5)));
    }

    /**
     * The same Player object serves every join of a name in this run; played-before is read from
     * players.txt, so it holds across restarts.
     */
    Player join(String name) throws IOException {
        Player player = known(name);
        player.setPlayedBefore(seen.contains(player.getName()));
        if (seen.add(player.getName())) Files.write(new File(root, "players.txt").toPath(), seen);
        player.setOnline(true);
        return player;
    }

    World world(String name) { return worlds.computeIfAbsent(name, World::new); }

    Item item(int number) {
        for (World world : worlds.values()) for (Item item : world.items().values()) if (item.number() == number) return item;
        return null;
    }

    List<Item> items() {
        List<Item> all = new ArrayList<>();
        for (World world : worlds.values()) all.addAll(world.items().values());
        return all;
    }

    List<BossBar> bossBarsOf(Player player) {
        List<BossBar> bars = new ArrayList<>();
        for (BossBar bar : bossBars) if (bar.getPlayers().contains(player)) bars.add(bar);
        return bars;
    }

    EventBus events() { return events; }

    /**
     * A node that no plugin.yml declares is false even for an op, unlike Bukkit, where undeclared
     * nodes default to op. Only the spellings true, op and not op are recognised, so other forms
     * Bukkit accepts count as false, and child permissions are not expanded.
     */
    public boolean permissionDefault(String node, boolean op) {
        String value = permissionDefaults.getOrDefault(node, "false");
        return value.equals("true") || (op && value.equals("op")) || (!op && value.equals("not op"));
    }

    /**
     * The attacker becomes the victim's killer. At zero health a held totem fires the resurrect
     * event, and saves the victim unless a handler cancels it.
     */
    public void damage(Player victim, double amount, Player attacker) {
        if (victim.isDead()) return;
        if (attacker != null) victim.setKiller(attacker);
        double health = Math.max(0, victim.getHealth() - amount);
        PlayerInventory inventory = victim.getInventory();
        boolean offHand = inventory.getItemInOffHand().getType() == Material.TOTEM_OF_UNDYING;
        // With totems in both hands this stub spends the off-hand one, while vanilla checks the
        // main hand first. The resurrect event fires only when a totem is held, unlike
        // CraftBukkit, which also fires it pre-cancelled when none is held. A save only sets
        // health to 1, without the effects vanilla gives.
        if (health <= 0 && (offHand || inventory.getItemInMainHand().getType() == Material.TOTEM_OF_UNDYING)) {
            EntityResurrectEvent event = new EntityResurrectEvent(victim);
            events.callEvent(event);
            if (!event.isCancelled()) {
                if (offHand) inventory.setItemInOffHand(null); else inventory.setItemInMainHand(null);
                victim.setHealth(1);
                narrate(victim.getName() + " is saved by a totem");
                return;
            }
        }
        victim.setHealth(health);
    }

    /**
     * Drops are the whole inventory and always fall; the inventory empties unless keep-inventory.
     */
    public void die(Player player) {
        player.setDead(true);
        PlayerInventory inventory = player.getInventory();
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack[] part : new ItemStack[][] {inventory.getStorageContents(), inventory.getArmorContents(), {inventory.getItemInOffHand()}}) {
            for (ItemStack stack : part) if (stack != null && !stack.getType().isAir()) drops.add(stack.clone());
        }
        // The dropped exp is the whole total experience, whereas vanilla drops seven points per
        // level, capped at 100.
        PlayerDeathEvent event = new PlayerDeathEvent(player, drops, player.getTotalExperience());
        narrate(player.getName() + " died" + (player.getKiller() == null ? "" : ", killed by " + player.getKiller().getName()));
        events.callEvent(event);
        Location at = player.getLocation();
        for (ItemStack drop : event.getDrops()) narrate("item #" + at.getWorld().dropItemNaturally(at, drop).number() + " " + drop + " falls");
        if (!event.getKeepInventory()) inventory.clear();
        if (!event.getKeepLevel()) player.setTotalExperience(0);
        if (event.getDroppedExp() > 0) narrate(event.getDroppedExp() + " exp falls");
    }

    // Commands

    /**
     * Runs a registered command, by name or plugin:name; a line that names none is only printed.
     */
    public boolean execute(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null || !command.getPlugin().isEnabled() || command.getExecutor() == null) {
            if (sender != this) sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            return command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException ex) {
            Logger.getLogger("Server").log(Level.SEVERE, "Unhandled exception executing command '" + line + "'", ex);
            return false;
        }
    }

    List<String> complete(CommandSender sender, String partial) {
        String[] words = partial.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null || command.getTabCompleter() == null) return List.of();
        return command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    // Server and console sender

    @Override public PluginManager getPluginManager() { return events; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public ConsoleCommandSender getConsoleSender() { return this; }
    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String node) { return true; }
    @Override public void sendMessage(String message) { print("[Console] ", message); }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // Returns a copied snapshot, where CraftBukkit returns a live read-only view.
        return players.values().stream().filter(Player::isOnline).toList();
    }

    @Override
    public Player getPlayer(UUID id) {
        for (Player player : getOnlinePlayers()) if (player.getUniqueId().equals(id)) return player;
        return null;
    }

    @Override
    public Player getPlayerExact(String name) {
        Player player = player(name);
        return player != null && player.isOnline() ? player : null;
    }

    @Override
    public Entity getEntity(UUID id) {
        Player player = getPlayer(id);
        if (player != null) return player;
        for (World world : worlds.values()) if (world.items().containsKey(id)) return world.items().get(id);
        return null;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String line) {
        print("[Dispatch] ", line);
        return execute(sender, line);
    }

    @Override
    public int broadcastMessage(String message) {
        // Only prints, and no player is sent the message, unlike Bukkit, which delivers it to each
        // player holding the broadcast permission.
        print("[Broadcast] ", message);
        return getOnlinePlayers().size();
    }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        BossBar bar = new BossBar(title, color, style);
        bossBars.add(bar);
        return bar;
    }
}
