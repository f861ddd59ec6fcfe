/*
 * Brings the plugin's YAML files on disk up to date with the copies bundled in the jar while
 * keeping values the server owner has already set. updateAll makes sure the data folder exists and
 * checks the settings.auto-update-configs switch in the existing config.yml. It then runs
 * updateResource on four fixed paths. A missing file is copied whole; otherwise the disk and
 * bundled copies are loaded, absent keys are added through mergeMissing, and for config.yml alone
 * version-gated migrations run, keyed on config-version. A file is rewritten only when some step
 * reports a change, and the helpers at the end merge or prune string lists without regard to case.
 */
package com.zenrilix.epicsafepvp.config;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds only static methods; the private constructor stops it from being instantiated.
 */
public final class ConfigUpdater {

    private ConfigUpdater() {
    }

    /**
     * config.yml is handled first, and the switch is read before any file is touched, so turning
     * it off leaves even missing files uncreated.
     */
    public static void updateAll(JavaPlugin plugin) {
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }

        if (!readAutoUpdateEnabled(plugin)) {
            return;
        }

        updateResource(plugin, "config.yml");
        updateResource(plugin, "permissions.yml");
        updateResource(plugin, "lang/messages_en.yml");
        updateResource(plugin, "lang/messages_tr.yml");
    }

    /**
     * Returns true when config.yml does not exist yet, so a first start always gets the bundled
     * files. Otherwise it reads the switch, using true when the key is absent or when loading
     * throws.
     */
    private static boolean readAutoUpdateEnabled(JavaPlugin plugin) {
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        if (!configFile.exists()) {
            return true;
        }

        try {
            FileConfiguration config = YamlConfiguration.loadConfiguration(configFile);
            return config.getBoolean("settings.auto-update-configs", true);
        } catch (Exception ex) {
            plugin.getLogger().warning("Could not read settings.auto-update-configs from config.yml, using true: " + ex.getMessage());
            return true;
        }
    }

    /**
     * Returns true when the file on disk was created or rewritten. resourcePath keeps forward
     * slashes because jar resources are named that way; only the File built from it uses the
     * platform separator.
     */
    public static boolean updateResource(JavaPlugin plugin, String resourcePath) {
        File target = new File(plugin.getDataFolder(), resourcePath.replace('/', File.separatorChar));
        // A missing file is copied from the jar as is, with no merge or migration, after creating
        // parent folders such as lang.
        if (!target.exists()) {
            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            plugin.saveResource(resourcePath, false);
            plugin.getLogger().info("Created missing file: " + resourcePath);
            return true;
        }

        // Without a bundled copy there is nothing to merge from, so the disk file is left
        // untouched and false is returned.
        InputStream stream = plugin.getResource(resourcePath);
        if (stream == null) {
            plugin.getLogger().warning("Cannot update missing internal resource: " + resourcePath);
            return false;
        }

        try {
            FileConfiguration current = YamlConfiguration.loadConfiguration(target);
            FileConfiguration defaults = YamlConfiguration.loadConfiguration(new InputStreamReader(stream, StandardCharsets.UTF_8));
            // Read before merging, which would fill in the bundled config-version.
            int version = current.getInt("config-version", 0);
            // Keys already present keep their values; only absent keys, at any depth, are added
            // from the bundle.
            boolean changed = mergeMissing(current, defaults, "");
            if ("config.yml".equals(resourcePath)) {
                // The migration call sits to the left of || so it always runs; with changed first,
                // a true merge result would short-circuit and skip every migration.
                changed = applyConfigMigrations(current, defaults, version) || changed;
            }
            if (!changed) {
                return false;
            }

            // Saving rewrites the whole file from the in-memory tree, so it comes only after all
            // merging and migrating is done.
            current.save(target);
            plugin.getLogger().info("Updated " + resourcePath + " with new missing options. Existing values were kept.");
            return true;
        } catch (Exception ex) {
            plugin.getLogger().warning("Failed to update " + resourcePath + ": " + ex.getMessage());
            return false;
        }
    }

    /**
     * Walks defaults one level at a time, with path as the prefix for this level's keys; it is
     * empty at the top. A key absent from current receives the whole default value, including a
     * full subsection. A key that is a section on both sides is recursed into, and a key current
     * holds with a different type is left alone. Returns true if anything was added at any depth.
     */
    private static boolean mergeMissing(ConfigurationSection current, ConfigurationSection defaults, String path) {
        boolean changed = false;
        for (String key : defaults.getKeys(false)) {
            String full = path.length() == 0 ? key : path + "." + key;
            if (!current.contains(full)) {
                current.set(full, defaults.get(full));
                changed = true;
                continue;
            }
            if (defaults.isConfigurationSection(full) && current.isConfigurationSection(full)) {
                // The recursion restarts with an empty path because the section objects resolve
                // keys relative to themselves.
                ConfigurationSection currentSection = current.getConfigurationSection(full);
                ConfigurationSection defaultSection = defaults.getConfigurationSection(full);
                // Descend into the nested sections so their missing keys get filled in too
                if (currentSection != null && defaultSection != null && mergeMissing(currentSection, defaultSection, "")) {
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Runs every block whose threshold is above the version read from disk, in the order written,
     * so an old file passes through each later block as well. Example: a file at 305 skips the
     * 280, 290 and 300 blocks and runs the 311 and 310 blocks and all that follow. A file with no
     * config-version reads as 0 and runs them all. At the end config-version is raised to the
     * bundled value.
     */
    private static boolean applyConfigMigrations(FileConfiguration current, FileConfiguration defaults, int version) {
        boolean changed = false;

        if (version < 280) {
            // Seeds the new lists from the old combat.blocked-commands and combat.allowed-commands
            // entries, then from the bundled lists; the legacy keys themselves stay in the file.
            changed = appendMissingList(current, defaults, "combat.commands.blacklist", "combat.blocked-commands") || changed;
            changed = appendMissingList(current, defaults, "combat.commands.whitelist", "combat.allowed-commands") || changed;
            // The old combat.block-commands switch carries over into commands.enabled, with true
            // when it was never set.
            if (!current.contains("combat.commands.enabled")) {
                current.set("combat.commands.enabled", current.getBoolean("combat.block-commands", true));
                changed = true;
            }
            if (!current.contains("combat.commands.mode")) {
                current.set("combat.commands.mode", "BLACKLIST");
                changed = true;
            }
        }

        // appendMissingList only adds entries that are not yet present, so repeating the seeding
        // leaves lists that are already merged as they are.
        if (version < 290) {
            changed = appendMissingList(current, defaults, "combat.commands.blacklist", "combat.blocked-commands") || changed;
            changed = appendMissingList(current, defaults, "combat.commands.whitelist", "combat.allowed-commands") || changed;
        }

        if (version < 300) {
            // Unlike a plain fill for a missing key, this also turns an explicit false into true.
            if (!current.contains("border-hopping.enabled") || !current.getBoolean("border-hopping.enabled", false)) {
                current.set("border-hopping.enabled", true);
                changed = true;
            }
            if (!current.contains("border-hopping.check-hooks")) {
                current.set("border-hopping.check-hooks", true);
                changed = true;
            }
            if (!current.contains("hooks.worldguard.enabled")) {
                current.set("hooks.worldguard.enabled", true);
                changed = true;
            }
            if (!current.contains("hooks.worldguard.respect-pvp-flag")) {
                current.set("hooks.worldguard.respect-pvp-flag", true);
                changed = true;
            }
        }

        if (version < 311) {
            // mergeMissing has already copied each key the bundle has, so fills like this one
            // mostly write something when the bundle lacks the key, and then they write the
            // literal fallback.
            if (!current.contains("display.bossbar.message-key")) {
                current.set("display.bossbar.message-key", defaults.getString("display.bossbar.message-key", "display.bossbar"));
                changed = true;
            }
            if (!current.contains("protection.newbie.bossbar.message-key")) {
                current.set("protection.newbie.bossbar.message-key", defaults.getString("protection.newbie.bossbar.message-key", "protection.newbie-bossbar"));
                changed = true;
            }
        }

        // The newbie boss bar fallbacks are enabled true, colour GREEN and style SOLID.
        if (version < 310) {
            if (!current.contains("protection.newbie.bossbar.enabled")) {
                current.set("protection.newbie.bossbar.enabled", defaults.getBoolean("protection.newbie.bossbar.enabled", true));
                changed = true;
            }
            if (!current.contains("protection.newbie.bossbar.message-key")) {
                current.set("protection.newbie.bossbar.message-key", defaults.getString("protection.newbie.bossbar.message-key", "protection.newbie-bossbar"));
                changed = true;
            }
            if (!current.contains("protection.newbie.bossbar.color")) {
                current.set("protection.newbie.bossbar.color", defaults.getString("protection.newbie.bossbar.color", "GREEN"));
                changed = true;
            }
            if (!current.contains("protection.newbie.bossbar.style")) {
                current.set("protection.newbie.bossbar.style", defaults.getString("protection.newbie.bossbar.style", "SOLID"));
                changed = true;
            }
        }


        if (version < 312) {
            // Forces whitelist mode whatever the current value is. For a file below 312 the later
            // 340 and 350 blocks set BLACKLIST again, so a file at 311, for example, ends in
            // BLACKLIST mode.
            if (!"WHITELIST".equalsIgnoreCase(current.getString("combat.commands.mode", ""))) {
                current.set("combat.commands.mode", "WHITELIST");
                changed = true;
            }
            changed = appendMissingList(current, defaults, "combat.commands.blacklist", "combat.blocked-commands") || changed;
            changed = appendMissingList(current, defaults, "combat.commands.whitelist", "combat.allowed-commands") || changed;

            // getBoolean falls back to true here, so the key is written as false both when it is
            // true and when it is absent.
            if (current.getBoolean("hooks.griefprevention.block-pvp-in-claims", true)) {
                current.set("hooks.griefprevention.block-pvp-in-claims", false);
                changed = true;
            }

            // As in the 300 block, an absent or false value is set to true for both border-hopping
            // switches.
            if (!current.getBoolean("border-hopping.enabled", false)) {
                current.set("border-hopping.enabled", true);
                changed = true;
            }
            if (!current.getBoolean("border-hopping.check-hooks", false)) {
                current.set("border-hopping.check-hooks", true);
                changed = true;
            }

            if (!current.contains("display.bossbar.message-key")) {
                current.set("display.bossbar.message-key", defaults.getString("display.bossbar.message-key", "display.bossbar"));
                changed = true;
            }
            if (!current.contains("protection.newbie.bossbar.enabled")) {
                current.set("protection.newbie.bossbar.enabled", true);
                changed = true;
            }
            if (!current.contains("protection.newbie.bossbar.message-key")) {
                current.set("protection.newbie.bossbar.message-key", defaults.getString("protection.newbie.bossbar.message-key", "protection.newbie-bossbar"));
                changed = true;
            }
        }

        // These versions make no key edits; setting changed guarantees that files below them are
        // saved.
        if (version < 313) {
            changed = true;
        }

        if (version < 314) {
            changed = true;
        }

        if (version < 315) {
            changed = true;
        }

        if (version < 320) {
            // Only a key that is present and true is turned off; absent or false keys are not
            // written.
            if (current.contains("safe-zones.enabled") && current.getBoolean("safe-zones.enabled", false)) {
                current.set("safe-zones.enabled", false);
                changed = true;
            }
            if (current.contains("border-hopping.check-safe-zones") && current.getBoolean("border-hopping.check-safe-zones", false)) {
                current.set("border-hopping.check-safe-zones", false);
                changed = true;
            }
            if (!current.contains("combat.flight.enforce-while-tagged")) {
                current.set("combat.flight.enforce-while-tagged", defaults.getBoolean("combat.flight.enforce-while-tagged", true));
                changed = true;
            }
            if (!current.contains("combat.flight.close-inventory-on-tag")) {
                current.set("combat.flight.close-inventory-on-tag", defaults.getBoolean("combat.flight.close-inventory-on-tag", true));
                changed = true;
            }
        }

        if (version < 330) {
            changed = true;
        }

        if (version < 340) {
            if (!current.contains("combat.flight.essentials-hook.enabled")) {
                current.set("combat.flight.essentials-hook.enabled", defaults.getBoolean("combat.flight.essentials-hook.enabled", true));
                changed = true;
            }
            if (!current.contains("combat.flight.essentials-hook.force-disable-command")) {
                current.set("combat.flight.essentials-hook.force-disable-command", defaults.getBoolean("combat.flight.essentials-hook.force-disable-command", true));
                changed = true;
            }
            if (!current.contains("combat.flight.essentials-hook.restore-previous-state")) {
                current.set("combat.flight.essentials-hook.restore-previous-state", defaults.getBoolean("combat.flight.essentials-hook.restore-previous-state", true));
                changed = true;
            }
            if (!current.contains("combat.flight.essentials-hook.enforce-delayed")) {
                current.set("combat.flight.essentials-hook.enforce-delayed", defaults.getBoolean("combat.flight.essentials-hook.enforce-delayed", true));
                changed = true;
            }
            // Forces BLACKLIST mode and tops up the blacklist from the legacy key and the bundle.
            if (!"BLACKLIST".equalsIgnoreCase(current.getString("combat.commands.mode", ""))) {
                current.set("combat.commands.mode", "BLACKLIST");
                changed = true;
            }
            changed = appendMissingList(current, defaults, "combat.commands.blacklist", "combat.blocked-commands") || changed;
        }

        if (version < 350) {
            // Setting a path to null deletes it, so the worlds section and these three settings
            // are removed whenever present.
            if (current.contains("worlds")) {
                current.set("worlds", null);
                changed = true;
            }

            if (current.contains("settings.damage-debug")) {
                current.set("settings.damage-debug", null);
                changed = true;
            }
            if (current.contains("settings.backup-before-update")) {
                current.set("settings.backup-before-update", null);
                changed = true;
            }
            if (current.contains("settings.backup-folder")) {
                current.set("settings.backup-folder", null);
                changed = true;
            }

            // check-subcommands falls back to true when the bundle lacks it.
            if (!current.contains("combat.commands.check-subcommands")) {
                current.set("combat.commands.check-subcommands", defaults.getBoolean("combat.commands.check-subcommands", true));
                changed = true;
            }
            if (!"BLACKLIST".equalsIgnoreCase(current.getString("combat.commands.mode", ""))) {
                current.set("combat.commands.mode", "BLACKLIST");
                changed = true;
            }
            changed = appendMissingList(current, defaults, "combat.commands.blacklist", "combat.blocked-commands") || changed;
            changed = appendMissingList(current, defaults, "combat.commands.whitelist", "combat.allowed-commands") || changed;
        }

        if (version < 360) {
            if (!current.contains("display.actionbar.message-key")) {
                current.set("display.actionbar.message-key", defaults.getString("display.actionbar.message-key", "display.actionbar"));
                changed = true;
            }
            if (!current.contains("display.bossbar.message-key")) {
                current.set("display.bossbar.message-key", defaults.getString("display.bossbar.message-key", "display.bossbar"));
                changed = true;
            }
            if (!current.contains("protection.newbie.bossbar.message-key")) {
                current.set("protection.newbie.bossbar.message-key", defaults.getString("protection.newbie.bossbar.message-key", "protection.newbie-bossbar"));
                changed = true;
            }
        }

        if (version < 370) {
            if (!current.contains("combat.commands.check-subcommands")) {
                current.set("combat.commands.check-subcommands", defaults.getBoolean("combat.commands.check-subcommands", true));
                changed = true;
            }
            if (!current.contains("combat.commands.check-contains")) {
                current.set("combat.commands.check-contains", defaults.getBoolean("combat.commands.check-contains", true));
                changed = true;
            }
            changed = appendMissingList(current, defaults, "combat.commands.blacklist", "combat.blocked-commands") || changed;
            // Here the legacy source is the current blacklist, so protected-blacklist and
            // contains-blacklist start as copies of it plus their own bundled entries.
            changed = appendMissingList(current, defaults, "combat.commands.protected-blacklist", "combat.commands.blacklist") || changed;
            changed = appendMissingList(current, defaults, "combat.commands.contains-blacklist", "combat.commands.blacklist") || changed;
            // Removes those three accept commands from the whitelist, matched without regard to
            // case.
            changed = removeListValues(current, "combat.commands.whitelist", new String[]{"tpaccept", "tpyes", "etpaccept"}) || changed;
        }


        if (version < 380) {
            // Deletes these four top-level sections and the two newbie protection keys below
            // whenever they are present.
            if (current.contains("fair-fight")) {
                current.set("fair-fight", null);
                changed = true;
            }
            if (current.contains("kill-rewards")) {
                current.set("kill-rewards", null);
                changed = true;
            }
            if (current.contains("kill-streak")) {
                current.set("kill-streak", null);
                changed = true;
            }
            if (current.contains("restore-on-kill")) {
                current.set("restore-on-kill", null);
                changed = true;
            }
            if (current.contains("protection.newbie.storage")) {
                current.set("protection.newbie.storage", null);
                changed = true;
            }
            if (current.contains("protection.newbie.persist-during-session")) {
                current.set("protection.newbie.persist-during-session", null);
                changed = true;
            }

            changed = appendMissingList(current, defaults, "combat.commands.protected-blacklist", "combat.commands.blacklist") || changed;
            changed = appendMissingList(current, defaults, "combat.commands.contains-blacklist", "combat.commands.blacklist") || changed;
        }

        if (version < 390) {
            if (!current.contains("border-hopping.ignore-vertical-movement")) {
                current.set("border-hopping.ignore-vertical-movement", defaults.getBoolean("border-hopping.ignore-vertical-movement", true));
                changed = true;
            }
            if (!current.contains("performance.hook-cache-ticks")) {
                // The numeric fallbacks apply only when the bundle lacks the key: 20 for
                // hook-cache-ticks and 3000 for max-hook-cache-size.
                current.set("performance.hook-cache-ticks", defaults.getInt("performance.hook-cache-ticks", 20));
                changed = true;
            }
            if (!current.contains("performance.max-hook-cache-size")) {
                current.set("performance.max-hook-cache-size", defaults.getInt("performance.max-hook-cache-size", 3000));
                changed = true;
            }
        }

        if (version < 391) {
            // check-safe-zones is filled only when absent and falls back to false.
            if (!current.contains("border-hopping.check-safe-zones")) {
                current.set("border-hopping.check-safe-zones", defaults.getBoolean("border-hopping.check-safe-zones", false));
                changed = true;
            }
        }

        // Falls back to the disk version when the bundle has no config-version, which makes the
        // comparison false. The number only rises: a disk file newer than the bundle keeps its own
        // value.
        int defaultVersion = defaults.getInt("config-version", version);
        if (defaultVersion > version) {
            current.set("config-version", defaultVersion);
            changed = true;
        }

        return changed;
    }

    /**
     * Writes path and returns true when the merged list grew or when path was absent, even if the
     * result is empty. Order is kept: existing entries first, then new legacy ones, then new
     * bundled ones, with duplicates dropped without regard to case. Example: current [spawn],
     * legacy [Home, spawn] and bundled [home, tpa] give [spawn, Home, tpa].
     */
    private static boolean appendMissingList(FileConfiguration current, FileConfiguration defaults, String path, String legacyPath) {
        List<String> base = new ArrayList<>(current.getStringList(path));
        // merged is a separate list so that base stays an unchanged reference for the comparison
        // below.
        List<String> merged = new ArrayList<>(base);

        appendUnique(merged, current.getStringList(legacyPath));
        appendUnique(merged, defaults.getStringList(path));

        if (merged.equals(base) && current.contains(path)) {
            return false;
        }

        current.set(path, merged);
        return true;
    }

    /**
     * Drops every entry that equals one of values without regard to case, keeping the order and
     * any null entries. An empty or absent list, or one with no matches, is not rewritten and
     * returns false.
     */
    private static boolean removeListValues(FileConfiguration current, String path, String[] values) {
        List<String> base = new ArrayList<>(current.getStringList(path));
        if (base.isEmpty()) {
            return false;
        }

        List<String> out = new ArrayList<>();
        for (String item : base) {
            boolean remove = false;
            if (item != null) {
                for (String value : values) {
                    if (item.equalsIgnoreCase(value)) {
                        remove = true;
                        break;
                    }
                }
            }
            if (!remove) {
                out.add(item);
            }
        }

        if (out.equals(base)) {
            return false;
        }

        current.set(path, out);
        return true;
    }

    /**
     * Appends each non-null source value that target does not already hold, compared without
     * regard to case, so a value repeated within source is added once. A null source adds nothing.
     */
    private static void appendUnique(List<String> target, List<String> source) {
        if (source == null) {
            return;
        }

        for (String value : source) {
            if (value == null) {
                continue;
            }
            boolean exists = false;
            for (String currentValue : target) {
                if (currentValue != null && currentValue.equalsIgnoreCase(value)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                target.add(value);
            }
        }
    }
}
