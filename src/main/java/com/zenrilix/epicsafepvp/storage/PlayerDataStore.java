/*
 * Persists each player's PvP choice and newbie-protection state in data.yml inside the plugin's
 * data folder, under players.<uuid>. The file is read lazily: each public accessor calls
 * ensureLoaded, which runs load once. Load migrates the old flat UUID lists into per-player
 * entries, then rebuilds two in-memory sets from the stored pvp-mode values. Writers update the
 * YAML, refresh last-seen and save the whole file at once. Readers may add default keys in memory
 * without saving them.
 */
package com.zenrilix.epicsafepvp.storage;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class PlayerDataStore {
    private final JavaPlugin plugin;
    private final File dataFile;
    /**
     * Null until load runs; ensureLoaded and save both test for null to tell whether the file has
     * been read.
     */
    private FileConfiguration data;

    /**
     * Cache of players whose stored pvp-mode is 0 (off) or 1 (on). A UUID sits in at most one of
     * the two sets, and players with mode -1 appear in neither.
     */
    private final Set<UUID> pvpDisabled = new HashSet<>();
    private final Set<UUID> pvpEnabled = new HashSet<>();

    public PlayerDataStore(JavaPlugin plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "data.yml");
    }

    /**
     * Failures to create the folder or the file are only logged and loading continues. Calling
     * load again rereads the file and replaces any unsaved in-memory changes.
     */
    public void load() {
        if (!plugin.getDataFolder().exists()) {
            if (!plugin.getDataFolder().mkdirs()) {
                plugin.getLogger().warning("Could not create plugin data folder.");
            }
        }

        if (!dataFile.exists()) {
            try {
                if (!dataFile.createNewFile()) {
                    plugin.getLogger().warning("Could not create data.yml.");
                }
            } catch (IOException ex) {
                plugin.getLogger().warning("Could not create data.yml: " + ex.getMessage());
            }
        }

        this.data = YamlConfiguration.loadConfiguration(dataFile);
        // Migration runs before the cache is built so that migrated players land in the sets.
        loadLegacyLists();
        loadPvpCache();
    }

    // Moves the old flat UUID lists into per-player entries and removes the lists.
    private void loadLegacyLists() {
        boolean changed = false;
        long now = System.currentTimeMillis();

        // Strings that are not valid UUIDs are skipped silently. The disabled list is applied
        // before the enabled list, so a UUID present in both ends with pvp-mode 1.
        for (String s : data.getStringList("players.pvp-disabled")) {
            try {
                UUID id = UUID.fromString(s);
                setPvpModeRaw(id, 0, now);
                changed = true;
            } catch (Exception ignored) {
            }
        }

        for (String s : data.getStringList("players.pvp-enabled")) {
            try {
                UUID id = UUID.fromString(s);
                setPvpModeRaw(id, 1, now);
                changed = true;
            } catch (Exception ignored) {
            }
        }

        // If no entry parsed as a UUID, the lists stay in the file and the migration is tried
        // again on the next load.
        if (changed) {
            data.set("players.pvp-disabled", null);
            data.set("players.pvp-enabled", null);
            save();
            plugin.getLogger().info("Legacy PvP lists migrated inside data.yml.");
        }
    }

    /**
     * Child keys of players that are not UUIDs are skipped, and entries with a missing or -1
     * pvp-mode stay out of both sets.
     */
    private void loadPvpCache() {
        pvpDisabled.clear();
        pvpEnabled.clear();

        ConfigurationSection players = data.getConfigurationSection("players");
        if (players == null) {
            return;
        }

        for (String key : players.getKeys(false)) {
            try {
                UUID id = UUID.fromString(key);
                int mode = data.getInt("players." + key + ".pvp-mode", -1);
                if (mode == 1) {
                    pvpEnabled.add(id);
                } else if (mode == 0) {
                    pvpDisabled.add(id);
                }
            } catch (Exception ignored) {
            }
        }
    }

    public void save() {
        if (data == null) {
            return;
        }
        try {
            data.save(dataFile);
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not save data.yml: " + ex.getMessage());
        }
    }

    public void close() {
        save();
    }

    private void ensureLoaded() {
        if (data == null) {
            load();
        }
    }

    /**
     * Checks the cache first and then the stored value, and returns fallback only when the mode is
     * -1 or absent. For example, a UUID with no entry returns fallback, while one stored with
     * pvp-mode 0 returns false whatever fallback is.
     */
    public boolean isPvpEnabled(UUID playerId, boolean fallback) {
        ensureLoaded();

        if (pvpEnabled.contains(playerId)) {
            return true;
        }
        if (pvpDisabled.contains(playerId)) {
            return false;
        }

        int mode = data.getInt(path(playerId, "pvp-mode"), -1);
        if (mode == 1) {
            return true;
        }
        if (mode == 0) {
            return false;
        }
        return fallback;
    }

    public void setPvpEnabled(UUID playerId, boolean enabled) {
        ensureLoaded();

        long now = System.currentTimeMillis();
        // Writes the file value first, then moves the UUID into one set and out of the other so
        // the sets stay disjoint.
        setPvpModeRaw(playerId, enabled ? 1 : 0, now);

        if (enabled) {
            pvpEnabled.add(playerId);
            pvpDisabled.remove(playerId);
        } else {
            pvpDisabled.add(playerId);
            pvpEnabled.remove(playerId);
        }

        // Every toggle rewrites the whole data file.
        save();
    }

    private void setPvpModeRaw(UUID playerId, int mode, long now) {
        ensurePlayer(playerId, now);
        data.set(path(playerId, "pvp-mode"), mode);
        data.set(path(playerId, "last-seen"), now);
    }

    public void touchPlayer(UUID playerId) {
        ensureLoaded();
        long now = System.currentTimeMillis();
        ensurePlayer(playerId, now);
        data.set(path(playerId, "last-seen"), now);
        save();
    }

    /**
     * Creates a full default entry when the player has no section; otherwise it fills in only
     * missing keys and never overwrites existing ones. The now value seeds first-join and
     * last-seen. Changes stay in memory until a caller saves.
     */
    private void ensurePlayer(UUID playerId, long now) {
        String base = "players." + playerId.toString();
        if (!data.isConfigurationSection(base)) {
            data.set(base + ".pvp-mode", -1);
            data.set(base + ".newbie-until", 0L);
            data.set(base + ".newbie-completed", false);
            data.set(base + ".first-join", now);
            data.set(base + ".last-seen", now);
            return;
        }

        if (!data.contains(base + ".pvp-mode")) {
            data.set(base + ".pvp-mode", -1);
        }
        if (!data.contains(base + ".newbie-until")) {
            data.set(base + ".newbie-until", 0L);
        }
        if (!data.contains(base + ".newbie-completed")) {
            data.set(base + ".newbie-completed", false);
        }
        if (!data.contains(base + ".first-join")) {
            data.set(base + ".first-join", now);
        }
        if (!data.contains(base + ".last-seen")) {
            data.set(base + ".last-seen", now);
        }
    }

    public long getNewbieUntil(UUID playerId) {
        ensureLoaded();
        // Reading can add a default entry, which is not saved here and reaches disk with the next
        // save.
        ensurePlayer(playerId, System.currentTimeMillis());
        return data.getLong(path(playerId, "newbie-until"), 0L);
    }

    public boolean hasCompletedNewbie(UUID playerId) {
        ensureLoaded();
        ensurePlayer(playerId, System.currentTimeMillis());
        return data.getBoolean(path(playerId, "newbie-completed"), false);
    }

    public void setNewbieUntil(UUID playerId, long until) {
        ensureLoaded();
        long now = System.currentTimeMillis();
        ensurePlayer(playerId, now);
        data.set(path(playerId, "newbie-until"), until);
        // Starting a new protection window clears any earlier completion flag.
        data.set(path(playerId, "newbie-completed"), false);
        data.set(path(playerId, "last-seen"), now);
        save();
    }

    public void completeNewbie(UUID playerId) {
        ensureLoaded();
        long now = System.currentTimeMillis();
        ensurePlayer(playerId, now);
        // Completion sets the end time to zero, so getNewbieUntil reads 0 afterwards.
        data.set(path(playerId, "newbie-until"), 0L);
        data.set(path(playerId, "newbie-completed"), true);
        data.set(path(playerId, "last-seen"), now);
        save();
    }

    private String path(UUID playerId, String leaf) {
        return "players." + playerId.toString() + "." + leaf;
    }
}
