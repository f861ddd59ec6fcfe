/*
 * The plugin's entry point. On enable it copies an older data folder if one exists, loads the
 * player data store, and builds every manager through reloadEverything. It then registers four
 * listeners and binds one executor to both commands. The accessors hand the current manager
 * instances to listeners and commands. Because reloadEverything replaces those instances, a
 * reference kept from before a reload points at a discarded object. onDisable releases loot first
 * and closes the data store last.
 */
package com.zenrilix.epicsafepvp;

import com.zenrilix.epicsafepvp.command.SafePvpCommand;
import com.zenrilix.epicsafepvp.config.ConfigUpdater;
import com.zenrilix.epicsafepvp.config.Lang;
import com.zenrilix.epicsafepvp.config.Settings;
import com.zenrilix.epicsafepvp.hook.EssentialsFlightHook;
import com.zenrilix.epicsafepvp.hook.HookManager;
import com.zenrilix.epicsafepvp.listener.CombatListener;
import com.zenrilix.epicsafepvp.listener.LootListener;
import com.zenrilix.epicsafepvp.listener.ProtectionListener;
import com.zenrilix.epicsafepvp.listener.StatsListener;
import com.zenrilix.epicsafepvp.loot.LootManager;
import com.zenrilix.epicsafepvp.protection.CombatManager;
import com.zenrilix.epicsafepvp.protection.ProtectionManager;
import com.zenrilix.epicsafepvp.protection.PvPModeManager;
import com.zenrilix.epicsafepvp.protection.StatsManager;
import com.zenrilix.epicsafepvp.storage.PlayerDataStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class EpicSafePvp extends JavaPlugin {
    private Settings settings;
    private Lang lang;
    private CombatManager combatManager;
    private ProtectionManager protectionManager;
    private LootManager lootManager;
    private StatsManager statsManager;
    private HookManager hookManager;
    private EssentialsFlightHook essentialsFlightHook;
    private PvPModeManager pvpModeManager;
    private PlayerDataStore dataStore;

    @Override
    public void onEnable() {
        // This must run first because it returns as soon as the new data folder exists; if
        // anything created that folder earlier, the old folder would never be copied.
        migrateLegacyDataFolder();
        dataStore = new PlayerDataStore(this);
        dataStore.load();
        // On this first call both settings and lootManager are still null, so
        // preserveProtectedLoot is true, no snapshot is taken and nothing is shut down.
        reloadEverything();

        getServer().getPluginManager().registerEvents(new CombatListener(this), this);
        getServer().getPluginManager().registerEvents(new ProtectionListener(this), this);
        getServer().getPluginManager().registerEvents(new LootListener(this), this);
        getServer().getPluginManager().registerEvents(new StatsListener(this), this);

        SafePvpCommand executor = new SafePvpCommand(this);
        PluginCommand command = getCommand("epicsafepvp");
        // getCommand returns null when the command is not declared in plugin.yml, and the binding
        // is then skipped without a message.
        if (command != null) {
            command.setExecutor(executor);
            command.setTabCompleter(executor);
        }
        PluginCommand pvpCommand = getCommand("pvp");
        if (pvpCommand != null) {
            pvpCommand.setExecutor(executor);
            pvpCommand.setTabCompleter(executor);
        }

        getLogger().info("EpicSafePvp enabled.");
    }

    @Override
    public void onDisable() {
        if (lootManager != null) lootManager.releaseAll();
        if (combatManager != null) combatManager.shutdown();
        if (protectionManager != null) protectionManager.shutdown();
        if (pvpModeManager != null) pvpModeManager.clear();
        if (dataStore != null) dataStore.close();
        getLogger().info("EpicSafePvp disabled.");
    }

    /**
     * The copy happens only once. It is skipped when the new folder exists, when there is no
     * parent folder, or when the old path is missing or not a directory. An IOException is logged
     * instead of thrown, so enabling continues.
     */
    private void migrateLegacyDataFolder() {
        File newFolder = getDataFolder();
        if (newFolder.exists()) {
            return;
        }
        File pluginsFolder = newFolder.getParentFile();
        if (pluginsFolder == null) {
            return;
        }
        File oldFolder = new File(pluginsFolder, "EpikPvPProtect");
        if (!oldFolder.exists() || !oldFolder.isDirectory()) {
            return;
        }
        try {
            copyDirectory(oldFolder, newFolder);
            getLogger().info("Legacy data folder migrated from EpikPvPProtect to EpicSafePvp.");
        } catch (IOException ex) {
            getLogger().warning("Could not migrate legacy EpikPvPProtect folder: " + ex.getMessage());
        }
    }

    /**
     * Recursive copy: directories are created and their children copied into them, while files
     * overwrite any existing target and keep their attributes. If listFiles returns null, that
     * directory's contents are skipped silently.
     */
    private void copyDirectory(File source, File target) throws IOException {
        if (source.isDirectory()) {
            if (!target.exists() && !target.mkdirs()) {
                throw new IOException("Could not create " + target.getPath());
            }
            File[] children = source.listFiles();
            if (children == null) {
                return;
            }
            for (File child : children) {
                copyDirectory(child, new File(target, child.getName()));
            }
        } else {
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        }
    }

    public void reloadEverything() {
        // Before the first reload settings is null, and this counts as preserving.
        boolean preserveProtectedLoot = settings == null || settings.preserveProtectedLootOnReload();
        // A snapshot is taken only when an old loot manager exists and the old settings allow
        // preserving.
        Map<UUID, LootManager.ProtectedLoot> protectedLootSnapshot = lootManager != null && preserveProtectedLoot ? lootManager.snapshotProtectedLoot() : null;
        // The argument is true only when the old settings turn preservation off.
        if (lootManager != null) lootManager.shutdown(!preserveProtectedLoot);
        if (combatManager != null) combatManager.shutdown();
        if (protectionManager != null) protectionManager.shutdown();

        // Order matters: reloadConfig follows updateAll and comes before Settings is built, so
        // Settings reads the freshly reloaded configuration.
        ConfigUpdater.updateAll(this);
        reloadConfig();
        settings = new Settings(this);
        lang = new Lang(this, settings.language());
        combatManager = new CombatManager(this);
        protectionManager = new ProtectionManager(this);
        // The freshly loaded settings decide whether the snapshot is handed over. When they refuse
        // it, the old manager, which kept its entries for the hand-over, releases them.
        if (protectedLootSnapshot != null && !settings.preserveProtectedLootOnReload()) lootManager.releaseAll();
        // Example: if the old settings preserve and the new ones do not, the snapshot is taken,
        // the old manager releases it, and the new manager gets null. If the old settings did not
        // preserve, the snapshot is null whatever the new settings say.
        lootManager = new LootManager(this, settings.preserveProtectedLootOnReload() ? protectedLootSnapshot : null);
        hookManager = new HookManager(this);
        essentialsFlightHook = new EssentialsFlightHook(this);
        pvpModeManager = new PvPModeManager(this);

        // Players already online are loaded into the new ProtectionManager here, not only those
        // who join later.
        for (Player online : getServer().getOnlinePlayers()) {
            protectionManager.loadStoredNewbie(online);
        }
        // Unlike the other managers, the stats manager is created once and kept across reloads.
        if (statsManager == null) statsManager = new StatsManager();

        // Validation warnings are only logged and never stop the reload.
        if (settings.validateConfigOnStart()) {
            for (String warning : settings.validate()) {
                getLogger().warning("Config warning: " + warning);
            }
        }
    }

    /**
     * Before reloadEverything first runs, each of these returns null, and after a reload each
     * returns the new instance.
     */
    public Settings settings() { return settings; }
    public Lang lang() { return lang; }
    public CombatManager combat() { return combatManager; }
    public ProtectionManager protection() { return protectionManager; }
    public LootManager loot() { return lootManager; }
    public StatsManager stats() { return statsManager; }
    public HookManager hooks() { return hookManager; }
    public EssentialsFlightHook essentialsFlight() { return essentialsFlightHook; }
    public PvPModeManager pvpMode() { return pvpModeManager; }
    public PlayerDataStore data() { return dataStore; }
}
