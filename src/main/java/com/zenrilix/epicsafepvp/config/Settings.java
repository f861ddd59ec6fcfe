/*
 * Wraps the plugin's FileConfiguration in typed, clamped getters for the PvP rules, along with the
 * command filtering used during combat and a set of circular safe zones. The constructor builds
 * the command rule sets, the upper-cased material sets and the zone list once and keeps them.
 * Every other getter reads the captured configuration again on each call. All command checks first
 * pass their input through normalizeCommandRule, and shouldBlockCommand applies the security,
 * whitelist and mode checks in a fixed order. validate reads several raw values before any
 * clamping, so it can report settings that the getters would quietly correct or replace with
 * defaults.
 */
package com.zenrilix.epicsafepvp.config;

import com.zenrilix.epicsafepvp.util.Compat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Most getters follow the pattern getX(newKey, getX(legacyKey, default)). The new key wins when it
 * is set, then the legacy key, then the default. Math.max and Math.min wrappers keep numbers
 * inside the ranges that callers depend on, even when the file holds zero or negative values.
 */
public final class Settings {
    /**
     * Kept for the life of this object. The non-snapshot getters query it on every call, but the
     * sets and the zone list below are computed once in the constructor.
     */
    private final FileConfiguration config;
    /**
     * Normalized blacklist rules taken from the new key or the legacy key. commandMatches checks
     * them with wildcards, and blockedCommandMatches also looks up single subcommand tokens in
     * them by exact match.
     */
    private final Set<String> blockedCommands;
    /**
     * Normalized whitelist rules. A match here overrides whitelist mode, but it never overrides a
     * hit in the security checks.
     */
    private final Set<String> allowedCommands;
    /**
     * Read from its own key, or from the regular blacklist when that key is empty, so by default
     * it holds the same rules as blockedCommands. A match here blocks a command even when the
     * command is whitelisted.
     */
    private final Set<String> protectedBlockedCommands;
    /**
     * Phrases matched as whole words anywhere inside a command. Like the protected set, it falls
     * back to the regular blacklist when its own key is empty.
     */
    private final Set<String> blockedCommandContains;
    /**
     * Upper-cased material names. ignoredMaterial compares them exactly, so callers must pass
     * upper-case names to get a hit.
     */
    private final Set<String> ignoredMaterials;
    /**
     * Upper-cased weapon material names. A "*" entry allows every weapon in forceAllowWeapon.
     */
    private final Set<String> forceAllowedWeapons;
    /**
     * Unmodifiable list holding only zones whose radius is positive, in the order the section keys
     * are iterated.
     */
    private final List<SafeZone> safeZones;

    /**
     * Parsed by lootMode. An unknown name falls back to PROTECTED_DROPS.
     */
    public enum LootMode { VANILLA, DIRECT_TO_KILLER, PROTECTED_DROPS }

    /**
     * Parsed by expMode, which falls back to DIRECT_TO_KILLER. CombatLogMode is parsed by
     * combatLogMode, which falls back to DROP_ITEMS.
     */
    public enum ExpMode { VANILLA, DIRECT_TO_KILLER, DISABLE }
    public enum CombatLogMode { NONE, DROP_ITEMS, KILL }

    /**
     * In WHITELIST mode, any command not matched by the whitelist is blocked. In BLACKLIST mode,
     * only commands matched by the blacklist checks are blocked.
     */
    public enum CommandMode { BLACKLIST, WHITELIST }

    /**
     * Immutable circular area in one named world. It is tested in the horizontal plane only, so
     * height never affects membership.
     */
    public static final class SafeZone {
        private final String id;
        private final String world;
        private final double x;
        private final double z;
        private final double radius;
        private final boolean preventPvp;
        private final boolean preventTagging;

        public SafeZone(String id, String world, double x, double z, double radius, boolean preventPvp, boolean preventTagging) {
            this.id = id;
            this.world = world;
            this.x = x;
            this.z = z;
            this.radius = radius;
            this.preventPvp = preventPvp;
            this.preventTagging = preventTagging;
        }

        public String id() { return id; }
        public String world() { return world; }
        public boolean preventPvp() { return preventPvp; }
        public boolean preventTagging() { return preventTagging; }

        /**
         * Returns false for a null location or a location without a world, so callers may pass raw
         * event locations.
         */
        public boolean contains(Location location) {
            if (location == null || location.getWorld() == null) return false;
            // World names are compared without regard to case.
            if (!location.getWorld().getName().equalsIgnoreCase(world)) return false;
            double dx = location.getX() - x;
            double dz = location.getZ() - z;
            // Comparing squared distances avoids a square root, and the edge counts as inside.
            // Example: centre (100, 200), radius 10, point (106, 208): 36 + 64 = 100 <= 100, so
            // the point is inside.
            return (dx * dx) + (dz * dz) <= radius * radius;
        }
    }

    /**
     * config has to be assigned before the other fields because each helper called here reads it.
     */
    public Settings(JavaPlugin plugin) {
        this.config = plugin.getConfig();
        this.blockedCommands = commandSet(readCommandList("combat.commands.blacklist", "combat.blocked-commands"));
        this.allowedCommands = commandSet(readCommandList("combat.commands.whitelist", "combat.allowed-commands"));
        // Uses the blacklist as the fallback key. With only the blacklist configured, this set and
        // the contains set below end up with the same rules as blockedCommands.
        this.protectedBlockedCommands = commandSet(readCommandList("combat.commands.protected-blacklist", "combat.commands.blacklist"));
        this.blockedCommandContains = commandSet(readCommandList("combat.commands.contains-blacklist", "combat.commands.blacklist"));
        this.ignoredMaterials = upperSet(config.getStringList("kill-loot.ignored-materials"));
        this.forceAllowedWeapons = upperSet(config.getStringList("combat.damage-compat.force-allow-weapons"));
        this.safeZones = loadSafeZones();
    }

    /**
     * Drops null and blank entries and lower-cases the rest with the root locale, so the result
     * does not depend on the server's default language.
     */
    private Set<String> lowerSet(List<String> input) {
        Set<String> out = new HashSet<>();
        for (String s : input) if (s != null && !Compat.isBlank(s)) out.add(s.toLowerCase(Locale.ROOT));
        return out;
    }

    /**
     * Same filtering as lowerSet, but upper-case. Entries that differ only in case collapse into
     * one.
     */
    private Set<String> upperSet(List<String> input) {
        Set<String> out = new HashSet<>();
        for (String s : input) if (s != null && !Compat.isBlank(s)) out.add(s.toUpperCase(Locale.ROOT));
        return out;
    }

    /**
     * An empty primary list counts as unset. A new key that exists but is empty therefore still
     * falls through to the legacy key.
     */
    private List<String> readCommandList(String primary, String legacy) {
        List<String> list = config.getStringList(primary);
        if (list == null || list.isEmpty()) list = config.getStringList(legacy);
        return list;
    }

    /**
     * Runs each rule through normalizeCommandRule so that rules and typed commands are compared in
     * the same form. Rules that normalize to blank are dropped.
     */
    private Set<String> commandSet(List<String> input) {
        Set<String> out = new HashSet<>();
        for (String s : input) {
            String value = normalizeCommandRule(s);
            if (!Compat.isBlank(value)) out.add(value);
        }
        return out;
    }

    /**
     * Returns only the first word of the normalized rule. Example: "/Plugin:Home  base" becomes
     * "home base", so the result is "home". Blank or null input returns "".
     */
    public String normalizeCommandName(String input) {
        String rule = normalizeCommandRule(input);
        if (Compat.isBlank(rule)) return "";
        int space = rule.indexOf(' ');
        return space >= 0 ? rule.substring(0, space) : rule;
    }

    /**
     * Produces the form every rule and every typed command is compared in: lower case, no leading
     * slashes, single spaces and no namespace prefix on the first word. Example: "  //Plugin:Home
     * Base " is trimmed and lower-cased, the slashes are stripped to give "plugin:home   base",
     * the spaces are collapsed to "plugin:home base", and the root becomes "home", giving "home
     * base". Null returns "".
     */
    public String normalizeCommandRule(String input) {
        if (input == null) return "";
        String value = input.trim().toLowerCase(Locale.ROOT);
        while (value.startsWith("/")) value = value.substring(1).trim();
        if (Compat.isBlank(value)) return "";

        // Collapses any run of whitespace into one space, so splitting on a single space later
        // yields no empty tokens.
        value = value.replaceAll("\\s+", " ");
        int space = value.indexOf(' ');
        String root = space >= 0 ? value.substring(0, space) : value;
        String rest = space >= 0 ? value.substring(space + 1).trim() : "";
        int colon = root.indexOf(':');
        // Removes a namespace prefix, so "plugin:home" becomes "home". A trailing colon such as
        // "plugin:" is kept as it is because nothing follows the colon.
        if (colon >= 0 && colon + 1 < root.length()) root = root.substring(colon + 1);
        if (Compat.isBlank(root)) return "";
        return Compat.isBlank(rest) ? root : root + " " + rest;
    }

    /**
     * Reports whether the normalized input matches any rule in the set. Blank input never matches,
     * even against "*".
     */
    private boolean commandMatches(Set<String> commands, String input) {
        String normalized = normalizeCommandRule(input);
        if (Compat.isBlank(normalized)) return false;
        // A bare "*" rule matches every non-blank command.
        if (commands.contains("*")) return true;

        for (String entry : commands) {
            if (Compat.isBlank(entry)) continue;
            // A rule ending in "*" is a raw prefix match. "tp*" matches "tp", "tpa" and "tphere
            // x". A rule that is only "*" plus spaces has a blank prefix and is skipped here.
            if (entry.endsWith("*")) {
                String prefix = entry.substring(0, entry.length() - 1).trim();
                if (!Compat.isBlank(prefix) && normalized.startsWith(prefix)) return true;
                continue;
            }
            // A plain rule matches the exact command or the command followed by arguments. "home"
            // matches "home" and "home base", but not "homes".
            if (normalized.equals(entry) || normalized.startsWith(entry + " ")) return true;
        }
        return false;
    }

    /**
     * Builds one zone per child key of safe-zones.list. A missing world defaults to "world", a
     * missing centre to 0, and both prevent flags default to true.
     */
    private List<SafeZone> loadSafeZones() {
        List<SafeZone> zones = new ArrayList<>();
        ConfigurationSection section = config.getConfigurationSection("safe-zones.list");
        // A missing section yields an empty list, which safeZoneAt handles by returning nothing.
        if (section == null) return zones;

        for (String id : section.getKeys(false)) {
            String base = "safe-zones.list." + id + ".";
            String world = config.getString(base + "world", "world");
            double x = config.getDouble(base + "x", 0D);
            double z = config.getDouble(base + "z", 0D);
            // A negative radius is clamped to 0, and a zero radius, including a missing one,
            // causes the zone to be skipped below.
            double radius = Math.max(0D, config.getDouble(base + "radius", 0D));
            boolean preventPvp = config.getBoolean(base + "prevent-pvp", true);
            boolean preventTagging = config.getBoolean(base + "prevent-tagging", true);
            if (radius > 0D) zones.add(new SafeZone(id, world, x, z, radius, preventPvp, preventTagging));
        }
        return Collections.unmodifiableList(zones);
    }

    /**
     * Lower-cased, so "EN" and "en" select the same language.
     */
    public String language() { return config.getString("language", "en").toLowerCase(Locale.ROOT); }
    public boolean debug() { return config.getBoolean("settings.debug", false); }
    public boolean isWorldAllowed(World world) { return world != null; }

    public boolean pvpToggleEnabled() { return config.getBoolean("pvp-toggle.enabled", true); }
    public boolean pvpToggleDefaultEnabled() { return config.getBoolean("pvp-toggle.default-enabled", true); }
    public boolean pvpToggleBlockAttackWhenOff() { return config.getBoolean("pvp-toggle.block-attack-when-off", true); }
    public boolean pvpToggleBlockReceiveWhenOff() { return config.getBoolean("pvp-toggle.block-receive-when-off", true); }
    public boolean pvpToggleDenyInCombat() { return config.getBoolean("pvp-toggle.deny-toggle-in-combat", true); }
    public boolean pvpToggleCooldownEnabled() { return config.getBoolean("pvp-toggle.cooldown.enabled", true); }
    /**
     * Negative cooldowns become 0. The raw value is still reported by validate.
     */
    public int pvpToggleCooldownSeconds() { return Math.max(0, config.getInt("pvp-toggle.cooldown.seconds", 30)); }
    public boolean pvpToggleRemoveNewbieOnEnable() { return config.getBoolean("pvp-toggle.remove-newbie-protection-when-enabled", true); }

    public boolean combatEnabled() { return config.getBoolean("combat.enabled", true); }
    public boolean ignoreCreative() { return config.getBoolean("combat.ignore-creative", true); }
    public boolean ignoreSpectator() { return config.getBoolean("combat.ignore-spectator", true); }
    /**
     * At least 1 second, so a tag can never have zero length. A configured 0 is read as 1.
     */
    public int combatSeconds() { return Math.max(1, config.getInt("combat.tag-seconds", 15)); }

    /**
     * The new enabled key wins when present. Otherwise the legacy block-commands key is used, with
     * a default of true.
     */
    public boolean blockCommands() { return config.getBoolean("combat.commands.enabled", config.getBoolean("combat.block-commands", true)); }
    /**
     * The mode name is upper-cased before parsing, so "whitelist" works. Any name that fails to
     * parse, such as "allowlist", falls back to BLACKLIST.
     */
    public CommandMode commandMode() {
        String raw = config.getString("combat.commands.mode", "BLACKLIST");
        try { return CommandMode.valueOf(raw.toUpperCase(Locale.ROOT)); }
        catch (Exception ex) { return CommandMode.BLACKLIST; }
    }
    public boolean commandAllowed(String cmd) { return commandMatches(allowedCommands, cmd); }
    public boolean isBlockedCommand(String cmd) { return blockedCommandMatches(cmd); }
    public boolean commandCheckSubcommands() { return config.getBoolean("combat.commands.check-subcommands", true); }

    /**
     * Runs three checks in order. First the wildcard rules against the whole command, then each
     * argument token looked up in the blacklist and protected sets, and then the contains phrases.
     */
    private boolean blockedCommandMatches(String input) {
        if (commandMatches(blockedCommands, input)) return true;
        String normalized = normalizeCommandRule(input);
        if (Compat.isBlank(normalized)) return false;

        // Only tokens after the first are checked, and only by exact set lookup, so wildcard rules
        // play no part here. Example: with "back" blacklisted, "cmi back" splits into ["cmi",
        // "back"] and "back" matches.
        if (commandCheckSubcommands()) {
            String[] parts = normalized.split(" ");
            for (int i = 1; i < parts.length; i++) {
                if (blockedCommands.contains(parts[i]) || protectedBlockedCommands.contains(parts[i])) return true;
            }
        }

        // Both ends are padded with spaces so that only whole words match. Example: the entry
        // "back" finds " back " in " cmi back now ", but not in " cmi backpack ". Entries shorter
        // than two characters are skipped.
        if (config.getBoolean("combat.commands.check-contains", true)) {
            String padded = " " + normalized + " ";
            for (String entry : blockedCommandContains) {
                if (!Compat.isBlank(entry) && entry.length() >= 2 && padded.contains(" " + entry + " ")) return true;
            }
        }
        return false;
    }

    /**
     * Combines the protected wildcard rules with every blacklist check. A hit here blocks even
     * whitelisted commands.
     */
    private boolean securityBlockedCommand(String input) {
        return commandMatches(protectedBlockedCommands, input)
                || blockedCommandMatches(input);
    }

    /**
     * Decides in a fixed order. Protection turned off allows everything. A security match blocks.
     * A whitelist match allows. Anything left is blocked only in WHITELIST mode, because blacklist
     * hits were already caught by the security check.
     */
    public boolean shouldBlockCommand(String cmd) {
        if (!blockCommands()) return false;
        if (securityBlockedCommand(cmd)) return true;
        if (commandAllowed(cmd)) return false;
        return commandMode() == CommandMode.WHITELIST;
    }

    public String commandModeName() {
        return commandMode().name();
    }

    public Set<String> blockedCommandSet() {
        return Collections.unmodifiableSet(blockedCommands);
    }

    public Set<String> allowedCommandSet() {
        return Collections.unmodifiableSet(allowedCommands);
    }

    /**
     * Applies the same order as shouldBlockCommand, but returns a readable verdict with its
     * reason. Blank input is allowed before any matching, and the normalized form is what gets
     * passed to each check.
     */
    public String commandDecision(String input) {
        String normalized = normalizeCommandRule(input);
        if (!blockCommands()) return "ALLOW: command protection disabled";
        if (Compat.isBlank(normalized)) return "ALLOW: empty command";
        if (securityBlockedCommand(normalized)) return "BLOCK: security blacklist match";
        if (commandAllowed(normalized)) return "ALLOW: whitelist override";
        if (commandMode() == CommandMode.WHITELIST) return "BLOCK: whitelist mode";
        if (isBlockedCommand(normalized)) return "BLOCK: blacklist match";
        return "ALLOW: not in blacklist";
    }

    public boolean blockEnderPearl() { return config.getBoolean("combat.block-ender-pearl", true); }
    public boolean blockElytraBoost() { return config.getBoolean("combat.elytra.block-boost", config.getBoolean("combat.block-elytra-boost", true)); }
    public boolean blockChorusFruit() { return config.getBoolean("combat.block-chorus-fruit", true); }
    /**
     * Same value as teleportBlockEventTeleports, which defaults to false.
     */
    public boolean blockTeleport() { return teleportBlockEventTeleports(); }
    public boolean teleportBlockEventTeleports() { return config.getBoolean("combat.teleport.block-event-teleports", false); }
    /**
     * An empty allowed-causes list matches nothing, so no cause counts as allowed.
     */
    public boolean teleportCauseAllowed(String cause) { return stringListMatches(config.getStringList("combat.teleport.allowed-causes"), cause); }
    public boolean teleportCauseBlocked(String cause) {
        List<String> blocked = config.getStringList("combat.teleport.blocked-causes");
        // An empty blocked-causes list blocks no cause.
        if (blocked == null || blocked.isEmpty()) return false;
        return stringListMatches(blocked, cause);
    }
    /**
     * Trimmed and case-insensitive, and a "*" entry matches any non-null value. Example: " command
     * " matches the entry "COMMAND". Null entries in the list are skipped, and a null value never
     * matches.
     */
    private boolean stringListMatches(List<String> values, String value) {
        if (value == null) return false;
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        for (String raw : values) {
            if (raw == null) continue;
            String entry = raw.trim().toUpperCase(Locale.ROOT);
            if (entry.equals("*") || entry.equals(normalized)) return true;
        }
        return false;
    }

    public boolean blockElytraEquip() { return config.getBoolean("combat.elytra.block-equip", config.getBoolean("combat.block-elytra-equip", true)); }
    public boolean disableElytraGlide() { return config.getBoolean("combat.elytra.disable-glide", config.getBoolean("combat.disable-elytra-glide", true)); }
    public boolean blockTotemUse() { return config.getBoolean("combat.block-totem-use", true); }
    public boolean consumeBlockedTotem() { return config.getBoolean("combat.consume-blocked-totem", false); }
    public boolean blockItemDrop() { return config.getBoolean("combat.block-item-drop", true); }
    public boolean blockElytraInventoryEquip() { return config.getBoolean("combat.elytra.block-inventory-equip", config.getBoolean("combat.block-elytra-inventory-equip", true)); }
    public boolean blockShieldUse() { return config.getBoolean("combat.shield.block-use", config.getBoolean("combat.block-shield-use", false)); }
    /**
     * The new key falls back to the legacy key, then to 0. The result is floored at 0.
     */
    public int shieldCooldownSeconds() { return Math.max(0, config.getInt("combat.shield.cooldown-seconds", config.getInt("combat.shield-cooldown-seconds", 0))); }
    public boolean damageCompatEnabled() { return config.getBoolean("combat.damage-compat.enabled", true); }
    /**
     * Requires damage compat to be on. The name is trimmed and upper-cased, so " diamond_sword "
     * matches the entry DIAMOND_SWORD, and a "*" entry matches any name.
     */
    public boolean forceAllowWeapon(String materialName) {
        if (!damageCompatEnabled()) return false;
        if (materialName == null) return false;
        String normalized = materialName.trim().toUpperCase(Locale.ROOT);
        return forceAllowedWeapons.contains("*") || forceAllowedWeapons.contains(normalized);
    }
    public boolean fairFightEnabled() { return config.getBoolean("fair-fight.enabled", false); }
    public boolean fairFightBlockThirdParty() { return config.getBoolean("fair-fight.block-third-party-attacks", true); }
    public boolean fairFightPreventTargetSwitch() { return config.getBoolean("fair-fight.prevent-target-switch", false); }
    public boolean fairFightNotifyAttacker() { return config.getBoolean("fair-fight.notify-attacker", true); }
    public int fairFightMessageCooldownTicks() { return Math.max(0, config.getInt("fair-fight.message-cooldown-ticks", 20)); }
    /**
     * Each of the flight getters below that takes two keys reads the combat.flight key first, then
     * the older flat combat key, then the default.
     */
    public boolean disableFlightOnTag() { return config.getBoolean("combat.flight.disable-on-tag", config.getBoolean("combat.disable-flight-on-tag", true)); }
    public boolean restoreFlightAfterCombat() { return config.getBoolean("combat.flight.restore-after-combat", config.getBoolean("combat.restore-flight-after-combat", true)); }
    public boolean blockFlightToggle() { return config.getBoolean("combat.flight.block-toggle", config.getBoolean("combat.block-flight-toggle", true)); }
    public boolean enforceFlightWhileTagged() { return config.getBoolean("combat.flight.enforce-while-tagged", true); }
    public boolean closeInventoryOnTag() { return config.getBoolean("combat.flight.close-inventory-on-tag", true); }
    public boolean essentialsFlightHookEnabled() { return config.getBoolean("combat.flight.essentials-hook.enabled", true); }
    public boolean essentialsFlightForceDisableCommand() { return config.getBoolean("combat.flight.essentials-hook.force-disable-command", true); }
    public boolean essentialsFlightRestorePreviousState() { return config.getBoolean("combat.flight.essentials-hook.restore-previous-state", true); }
    public boolean essentialsFlightEnforceDelayed() { return config.getBoolean("combat.flight.essentials-hook.enforce-delayed", true); }
    public boolean blockGamemodeChange() { return config.getBoolean("combat.block-gamemode-change", true); }
    public boolean removeInvisibilityOnTag() { return config.getBoolean("combat.remove-invisibility-on-tag", true); }
    public boolean blockInvisibilityDuringCombat() { return config.getBoolean("combat.block-invisibility-during-combat", true); }
    public boolean runDisguiseRemoveCommands() { return config.getBoolean("combat.run-disguise-remove-commands.enabled", false); }
    public List<String> disguiseRemoveCommands() { return config.getStringList("combat.run-disguise-remove-commands.commands"); }

    public boolean goldenAppleCooldownEnabled() { return config.getBoolean("combat.golden-apple-cooldown.enabled", true); }
    public int goldenAppleCooldownSeconds() { return Math.max(0, config.getInt("combat.golden-apple-cooldown.golden-apple-seconds", 10)); }
    /**
     * Both apple cooldowns are floored at 0. validate warns when the feature is on but both values
     * are 0.
     */
    public int enchantedGoldenAppleCooldownSeconds() { return Math.max(0, config.getInt("combat.golden-apple-cooldown.enchanted-golden-apple-seconds", 60)); }

    public boolean borderHoppingEnabled() { return config.getBoolean("border-hopping.enabled", true); }
    public boolean borderHoppingBlockEntry() { return config.getBoolean("border-hopping.block-entry", true); }
    public boolean borderHoppingDamageOnEntry() { return config.getBoolean("border-hopping.damage-on-entry", false); }
    /**
     * Damage is floored at 0, so a negative value cannot heal a player on entry.
     */
    public double borderHoppingDamage() { return Math.max(0D, config.getDouble("border-hopping.damage", 2.0D)); }
    public boolean borderHoppingCheckSafeZones() { return config.getBoolean("border-hopping.check-safe-zones", false); }
    public boolean borderHoppingCheckHooks() { return config.getBoolean("border-hopping.check-hooks", true); }
    public boolean borderHoppingIgnoreVerticalMovement() { return config.getBoolean("border-hopping.ignore-vertical-movement", true); }

    /**
     * Alias of displayActionBarEnabled.
     */
    public boolean actionbar() { return displayActionBarEnabled(); }
    /**
     * Three levels of fallback: the lower-case display key, then the legacy capitalized key with
     * spaces, then the older combat.actionbar flag, then true.
     */
    public boolean displayActionBarEnabled() {
        return config.getBoolean("display.actionbar.enabled",
                config.getBoolean("Display.Action Bar.Enabled",
                        config.getBoolean("combat.actionbar", true)));
    }
    public String displayActionBarMessageKey() { return config.getString("display.actionbar.message-key", "display.actionbar"); }
    /**
     * Falls back to the legacy capitalized key, then to the built-in template shown here.
     */
    public String displayActionBarMessage() {
        return config.getString("display.actionbar.message",
                config.getString("Display.Action Bar.Message",
                        "&#FF3B3B⚔ &fEpicSafePvp &8│ &#FFD166<time>s &8• &#55FF99<barsLeft>&#FF5555<barsPassed> &8• &7Rakip: &f%epicsafepvp_current_enemy% &8(&c%epicsafepvp_current_enemy_health%❤&8)"));
    }
    public String displayActionBarSymbol() { return config.getString("display.actionbar.symbol", config.getString("Display.Action Bar.Symbol", "▊")); }
    /**
     * Clamped to the range 1 to 100, so 0 becomes 1 and 250 becomes 100. The bar count can never
     * be zero.
     */
    public int displayActionBarTotalBars() {
        return Math.max(1, Math.min(100, config.getInt("display.actionbar.total-bars",
                config.getInt("Display.Action Bar.Total Bars", 20))));
    }

    public boolean displayBossBarEnabled() { return config.getBoolean("display.bossbar.enabled", config.getBoolean("Display.Boss Bar.Enabled", false)); }
    public String displayBossBarMessageKey() { return config.getString("display.bossbar.message-key", "display.bossbar"); }
    public String displayBossBarMessage() {
        return config.getString("display.bossbar.message",
                config.getString("Display.Boss Bar.Message",
                        "&#FF3B3B⚔ &fEpicSafePvp &8│ &#FFD166<time>s &7sonra çıkabilirsin &8• &#FF5555Çıkış yapma!"));
    }
    /**
     * Returned as a raw string. validate checks it against BarColor, and displayBossBarStyle
     * against BarStyle.
     */
    public String displayBossBarColor() { return config.getString("display.bossbar.color", config.getString("Display.Boss Bar.BarColor", "RED")); }
    public String displayBossBarStyle() { return config.getString("display.bossbar.style", config.getString("Display.Boss Bar.BarStyle", "SOLID")); }
    /**
     * Floored at 5 ticks, so 2 becomes 5. validate warns about raw values below 5.
     */
    public int displayUpdateIntervalTicks() {
        return Math.max(5, config.getInt("display.update-interval-ticks",
                config.getInt("Display.update-interval-ticks", 10)));
    }
    public boolean displayPlaceholderApi() { return config.getBoolean("display.placeholderapi", config.getBoolean("Display.placeholderapi", true)); }

    public boolean tagAttacker() { return config.getBoolean("combat.tag-attacker", true); }
    public boolean tagVictim() { return config.getBoolean("combat.tag-victim", true); }
    public boolean untagOnDeath() { return config.getBoolean("combat.untag-on-death", true); }

    public boolean combatLogEnabled() { return config.getBoolean("combat-log.enabled", true); }
    /**
     * Upper-cased before parsing. An unparseable mode falls back to DROP_ITEMS.
     */
    public CombatLogMode combatLogMode() {
        try { return CombatLogMode.valueOf(config.getString("combat-log.mode", "DROP_ITEMS").toUpperCase(Locale.ROOT)); }
        catch (Exception ex) { return CombatLogMode.DROP_ITEMS; }
    }
    public boolean combatLogBroadcast() { return config.getBoolean("combat-log.broadcast", true); }

    public boolean combatLogDropArmor() { return config.getBoolean("combat-log.drop-armor", true); }
    public boolean combatLogDropInventory() { return config.getBoolean("combat-log.drop-inventory", true); }
    public boolean combatLogDropOffhand() { return config.getBoolean("combat-log.drop-offhand", true); }

    public boolean newbieEnabled() { return config.getBoolean("protection.newbie.enabled", true); }
    /**
     * Values are in seconds and floored at 0. A 0 disables the protection period without disabling
     * the feature.
     */
    public int newbieSeconds() { return Math.max(0, config.getInt("protection.newbie.seconds", 300)); }
    public boolean newbieStartOnFirstJoin() { return config.getBoolean("protection.newbie.start-on-first-join", true); }
    public boolean newbieRemoveOnAttack() { return config.getBoolean("protection.newbie.remove-on-attack", true); }

    public boolean newbieNotifyOnJoin() { return config.getBoolean("protection.newbie.notify-on-join", true); }
    public boolean newbieBossBarEnabled() { return config.getBoolean("protection.newbie.bossbar.enabled", true); }
    public String newbieBossBarMessageKey() { return config.getString("protection.newbie.bossbar.message-key", "protection.newbie-bossbar"); }
    public String newbieBossBarMessage() { return config.getString("protection.newbie.bossbar.message", "&#55FF99🛡 &fNewbie Protection &8│ &#FFD166%seconds%s &7left"); }
    public String newbieBossBarColor() { return config.getString("protection.newbie.bossbar.color", "GREEN"); }
    public String newbieBossBarStyle() { return config.getString("protection.newbie.bossbar.style", "SOLID"); }
    public boolean newbiePersistDuringSession() { return config.getBoolean("protection.newbie.persist-during-session", true); }

    public boolean respawnEnabled() { return config.getBoolean("protection.respawn.enabled", true); }
    public int respawnSeconds() { return Math.max(0, config.getInt("protection.respawn.seconds", 10)); }
    public boolean respawnRemoveOnAttack() { return config.getBoolean("protection.respawn.remove-on-attack", true); }
    public boolean respawnNotify() { return config.getBoolean("protection.respawn.notify", true); }
    public boolean respawnClearOnQuit() { return config.getBoolean("protection.respawn.clear-on-quit", true); }

    public boolean preventProtectedDamage() { return config.getBoolean("protection.prevent-protected-player-damage", false); }
    public boolean newbieKeepItemsOnDeath() { return config.getBoolean("protection.newbie.keep-items-on-death", true); }
    public boolean newbieKeepExpOnDeath() { return config.getBoolean("protection.newbie.keep-exp-on-death", true); }
    public boolean newbieDisableKillerRewards() { return config.getBoolean("protection.newbie.disable-killer-rewards", true); }
    public boolean newbieCountDeathStats() { return config.getBoolean("protection.newbie.count-death-stats", false); }

    public boolean newbieArmorCancelEnabled() { return config.getBoolean("protection.newbie.armor-removes-protection.enabled", true); }
    /**
     * At least 1 second, so the countdown always runs for at least one second.
     */
    public int newbieArmorCountdownSeconds() { return Math.max(1, config.getInt("protection.newbie.armor-removes-protection.countdown-seconds", 5)); }
    /**
     * Clamped to the range 1 to 4, so 0 becomes 1 and 6 becomes 4. No more pieces can be required
     * than the four armor slots.
     */
    public int newbieArmorRequiredPieces() { return Math.max(1, Math.min(4, config.getInt("protection.newbie.armor-removes-protection.required-armor-pieces", 1))); }
    public boolean newbieArmorCancelIfRemoved() { return config.getBoolean("protection.newbie.armor-removes-protection.cancel-countdown-if-armor-removed", true); }
    public boolean newbieArmorCountElytra() { return config.getBoolean("protection.newbie.armor-removes-protection.count-elytra", true); }

    public boolean hooksEnabled() { return config.getBoolean("hooks.enabled", true); }
    public boolean hooksBlockPvp() { return config.getBoolean("hooks.block-pvp", false); }
    public boolean hooksBlockTagging() { return config.getBoolean("hooks.block-tagging", true); }
    public boolean hooksNotifyAttacker() { return config.getBoolean("hooks.notify-attacker", true); }
    public int hooksMessageCooldownTicks() { return Math.max(0, config.getInt("hooks.message-cooldown-ticks", 30)); }
    public boolean hookWorldGuardEnabled() { return config.getBoolean("hooks.worldguard.enabled", true); }
    public boolean hookWorldGuardRespectPvpFlag() { return config.getBoolean("hooks.worldguard.respect-pvp-flag", true); }
    public boolean hookTownyEnabled() { return config.getBoolean("hooks.towny.enabled", true); }
    public boolean hookTownyRespectPvpSetting() { return config.getBoolean("hooks.towny.respect-pvp-setting", true); }
    public boolean hookGriefPreventionEnabled() { return config.getBoolean("hooks.griefprevention.enabled", true); }
    public boolean hookGriefPreventionRespectPluginSetting() { return config.getBoolean("hooks.griefprevention.respect-plugin-pvp-setting", true); }
    public boolean hookGriefPreventionBlockPvpInClaims() { return config.getBoolean("hooks.griefprevention.block-pvp-in-claims", false); }

    public boolean safeZonesEnabled() { return config.getBoolean("safe-zones.enabled", false); }
    public boolean safeZonesVulnerableWhileTagged() { return config.getBoolean("safe-zones.vulnerable-while-tagged", true); }

    /**
     * Returns nothing while zones are disabled. When zones overlap, the first zone in list order
     * wins.
     */
    public Optional<SafeZone> safeZoneAt(Location location) {
        if (!safeZonesEnabled()) return Optional.empty();
        return safeZones.stream().filter(zone -> zone.contains(location)).findFirst();
    }

    public boolean lootEnabled() { return config.getBoolean("kill-loot.enabled", true); }
    public LootMode lootMode() {
        try { return LootMode.valueOf(config.getString("kill-loot.mode", "PROTECTED_DROPS").toUpperCase(Locale.ROOT)); }
        catch (Exception ex) { return LootMode.PROTECTED_DROPS; }
    }
    /**
     * At least 1 second. validate reports raw values below 1.
     */
    public int protectedLootSeconds() { return Math.max(1, config.getInt("kill-loot.protected-seconds", 3)); }
    public ExpMode expMode() {
        try { return ExpMode.valueOf(config.getString("kill-loot.exp-mode", "DIRECT_TO_KILLER").toUpperCase(Locale.ROOT)); }
        catch (Exception ex) { return ExpMode.DIRECT_TO_KILLER; }
    }
    public boolean directOverflowDrop() { return config.getBoolean("kill-loot.direct-overflow-drop", true); }
    public boolean protectDirectOverflow() { return config.getBoolean("kill-loot.protect-direct-overflow", true); }
    public boolean allowTemporaryProtectedLimitBypass() { return config.getBoolean("kill-loot.allow-temporary-protected-limit-bypass", true); }
    public boolean neverDeleteLoot() { return config.getBoolean("kill-loot.never-delete-loot", true); }
    public boolean preserveProtectedLootOnReload() { return config.getBoolean("kill-loot.preserve-protected-loot-on-reload", true); }
    public boolean notifyKillerInventoryFull() { return config.getBoolean("kill-loot.notify-killer-inventory-full", true); }
    public boolean lootSummary() { return config.getBoolean("kill-loot.send-summary-message", true); }
    public boolean pickupSound() { return config.getBoolean("kill-loot.play-pickup-sound", true); }
    public boolean protectedLootGlow() { return config.getBoolean("kill-loot.protected-drop-glow", true); }
    public boolean protectedLootName() { return config.getBoolean("kill-loot.protected-drop-name", false); }
    public boolean cleanupLootVisualsAfterExpire() { return config.getBoolean("kill-loot.cleanup-visuals-after-expire", true); }
    public boolean blockContainerPickupProtectedLoot() { return config.getBoolean("kill-loot.block-container-pickup-protected-loot", true); }
    public boolean preventProtectedLootMerging() { return config.getBoolean("kill-loot.prevent-protected-loot-merging", true); }
    public boolean fallbackDirectWhenLimitFull() { return config.getBoolean("kill-loot.fallback-direct-when-limit-full", true); }
    public boolean dropIgnoredMaterialsNormally() { return config.getBoolean("kill-loot.drop-ignored-materials-normally", true); }
    /**
     * Exact, case-sensitive lookup in an upper-cased set, so callers must pass names such as
     * "STONE".
     */
    public boolean ignoredMaterial(String type) { return ignoredMaterials.contains(type); }

    public boolean antiFarmEnabled() { return config.getBoolean("anti-farm.enabled", true); }
    public int antiFarmSeconds() { return Math.max(0, config.getInt("anti-farm.same-victim-cooldown-seconds", 60)); }
    public boolean antiFarmDisableLoot() { return config.getBoolean("anti-farm.disable-loot-reward-during-cooldown", false); }
    public boolean antiFarmDisableKillRewards() { return config.getBoolean("anti-farm.disable-kill-rewards-during-cooldown", true); }

    public int pickupMessageCooldownTicks() { return Math.max(0, config.getInt("performance.pickup-message-cooldown-ticks", 20)); }
    /**
     * Cleanup runs at least every 20 ticks, and the protected-item cap is at least 50. The hook
     * cache size never drops below 100.
     */
    public int cleanupTicks() { return Math.max(20, config.getInt("performance.cleanup-interval-ticks", 200)); }
    public int maxProtectedItems() { return Math.max(50, config.getInt("performance.max-protected-items", 600)); }
    public int hookCacheTicks() { return Math.max(0, config.getInt("performance.hook-cache-ticks", 20)); }
    public int maxHookCacheSize() { return Math.max(100, config.getInt("performance.max-hook-cache-size", 3000)); }

    /**
     * Builds human-readable warnings without changing anything. It returns an empty list when
     * nothing looks off. Several checks read the raw integers instead of the clamped getters, so
     * values the getters would correct are still reported.
     */
    public List<String> validate() {
        List<String> warnings = new ArrayList<>();
        // The raw value is read here because combatSeconds would already have raised 0 to 1.
        if (config.getInt("combat.tag-seconds", 15) < 1) warnings.add("combat.tag-seconds should be at least 1.");
        // The command checks below apply only while protection is on, since a disabled filter
        // makes the mode irrelevant.
        if (blockCommands() && commandMode() == CommandMode.WHITELIST && allowedCommands.isEmpty()) warnings.add("combat.commands.mode is WHITELIST but whitelist is empty; all combat commands will be blocked.");
        if (blockCommands() && commandMode() == CommandMode.WHITELIST && allowedCommands.contains("*")) warnings.add("combat.commands.whitelist contains *; command protection will allow every command.");
        if (blockCommands() && commandMode() == CommandMode.BLACKLIST && blockedCommands.isEmpty()) warnings.add("combat.commands.mode is BLACKLIST but blacklist is empty; no commands will be blocked in combat.");
        if (blockCommands() && commandMode() == CommandMode.BLACKLIST && !commandCheckSubcommands()) warnings.add("combat.commands.check-subcommands is disabled; /cmi back style command escapes may work.");
        if (config.getInt("pvp-toggle.cooldown.seconds", 30) < 0) warnings.add("pvp-toggle.cooldown.seconds cannot be negative.");
        if (config.getInt("kill-loot.protected-seconds", 3) < 1) warnings.add("kill-loot.protected-seconds should be at least 1.");
        if (!directOverflowDrop() && !protectDirectOverflow() && !neverDeleteLoot()) warnings.add("kill-loot overflow fallbacks are disabled; full killer inventories can delete overflow items.");
        // This warning and the one before it are exclusive. Both require overflow drop and
        // overflow protection to be off, and they then split on never-delete-loot.
        if (!directOverflowDrop() && !protectDirectOverflow() && neverDeleteLoot()) warnings.add("kill-loot.never-delete-loot is enabled and will override unsafe overflow settings.");
        if (!allowTemporaryProtectedLimitBypass() && maxProtectedItems() <= 50) warnings.add("kill-loot.allow-temporary-protected-limit-bypass is disabled while max-protected-items is low; busy PvP fights may create public overflow drops.");
        if (!blockContainerPickupProtectedLoot()) warnings.add("kill-loot.block-container-pickup-protected-loot is disabled; hoppers may collect protected death loot.");
        if (!preventProtectedLootMerging()) warnings.add("kill-loot.prevent-protected-loot-merging is disabled; protected loot can merge and lose owner precision.");
        if (config.getInt("performance.max-protected-items", 600) < 50) warnings.add("performance.max-protected-items is low; effective minimum is 50.");
        // Each ignored material is checked against Material. Names in the set are already
        // upper-cased, so case mistakes alone cannot cause a warning.
        for (String material : ignoredMaterials) {
            try { Material.valueOf(material); }
            catch (IllegalArgumentException ex) { warnings.add("Invalid ignored material: " + material); }
        }
        // A sound of "none", in any case, or a blank value is skipped. Other values are
        // upper-cased and checked against Sound.
        String sound = killRewardSound();
        if (sound != null && !sound.equalsIgnoreCase("none") && !Compat.isBlank(sound)) {
            try { Sound.valueOf(sound.toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException ex) { warnings.add("Invalid kill-rewards.sound: " + sound); }
        }
        // Both bar settings are upper-cased before the enum lookup, so "red" is accepted.
        try { BarColor.valueOf(displayBossBarColor().toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException ex) { warnings.add("Invalid display.bossbar.color: " + displayBossBarColor()); }
        try { BarStyle.valueOf(displayBossBarStyle().toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException ex) { warnings.add("Invalid display.bossbar.style: " + displayBossBarStyle()); }
        // Uses the same two-key fallback as displayUpdateIntervalTicks, so the warning reflects
        // whichever key is actually in effect.
        if (config.getInt("display.update-interval-ticks", config.getInt("Display.update-interval-ticks", 10)) < 5) warnings.add("display.update-interval-ticks is too low; effective minimum is 5 ticks.");

        if (combatLogMode() == CombatLogMode.DROP_ITEMS && !combatLogDropInventory() && !combatLogDropArmor() && !combatLogDropOffhand()) warnings.add("combat-log.mode is DROP_ITEMS but inventory, armor and offhand dropping are all disabled.");
        if (blockElytraEquip() && !blockElytraInventoryEquip()) warnings.add("combat.elytra.block-equip is enabled but combat.elytra.block-inventory-equip is disabled; players may equip elytra from inventory during combat.");

        if (goldenAppleCooldownEnabled() && goldenAppleCooldownSeconds() == 0 && enchantedGoldenAppleCooldownSeconds() == 0) warnings.add("combat.golden-apple-cooldown is enabled but both cooldowns are 0 seconds.");
        if (borderHoppingEnabled() && !borderHoppingCheckHooks()) warnings.add("border-hopping is enabled but hook checks are disabled; protected-region escape blocking will not run.");
        if (borderHoppingEnabled() && hookCacheTicks() <= 0) warnings.add("performance.hook-cache-ticks is disabled; WorldGuard/Towny/GriefPrevention checks may be heavier during combat movement.");
        if (borderHoppingEnabled() && !borderHoppingBlockEntry() && !borderHoppingDamageOnEntry()) warnings.add("border-hopping is enabled but neither block-entry nor damage-on-entry is enabled.");
        if (hooksEnabled() && !hooksBlockPvp() && !hooksBlockTagging()) warnings.add("hooks.enabled is true but both block-pvp and block-tagging are false; hooks will only show in status.");
        if (fairFightEnabled() && !fairFightBlockThirdParty() && !fairFightPreventTargetSwitch()) warnings.add("fair-fight is enabled but both block-third-party-attacks and prevent-target-switch are disabled.");
        // Triggers when shield use is blocked and a cooldown above zero is set, whichever key set
        // it.
        if (blockShieldUse() && shieldCooldownSeconds() > 0) warnings.add("combat.block-shield-use is enabled, so combat.shield-cooldown-seconds will not matter.");
        return warnings;
    }

    public boolean killRewardsEnabled() { return config.getBoolean("kill-rewards.enabled", false); }
    public List<String> killRewardCommands() { return config.getStringList("kill-rewards.commands"); }
    public String killRewardSound() { return config.getString("kill-rewards.sound", "ENTITY_PLAYER_LEVELUP"); }

    public boolean killStreakEnabled() { return config.getBoolean("kill-streak.enabled", false); }
    public boolean killStreakResetOnDeath() { return config.getBoolean("kill-streak.reset-on-death", true); }
    public boolean killStreakBroadcast() { return config.getBoolean("kill-streak.broadcast-milestones", false); }
    public boolean killStreakMessageEveryKill() { return config.getBoolean("kill-streak.message-every-kill", false); }
    /**
     * Keeps only positive values. Duplicates collapse because the result is a set, and order is
     * not kept.
     */
    public Set<Integer> killStreakMilestones() {
        Set<Integer> out = new HashSet<>();
        for (int value : config.getIntegerList("kill-streak.milestones")) if (value > 0) out.add(value);
        return out;
    }
    /**
     * Commands for the exact streak come first, then the shared "every" list. Example: streak 5
     * reads kill-streak.commands.5 and then kill-streak.commands.every. A streak of 0 or less gets
     * only its exact list.
     */
    public List<String> killStreakCommands(int streak) {
        List<String> out = new ArrayList<>();
        out.addAll(config.getStringList("kill-streak.commands." + streak));
        if (streak > 0) out.addAll(config.getStringList("kill-streak.commands.every"));
        return out;
    }

    public boolean restoreOnKillEnabled() { return config.getBoolean("restore-on-kill.enabled", false); }
    /**
     * Health and food are floored at 0. With the defaults of 0, nothing is restored even when the
     * feature is enabled.
     */
    public double restoreOnKillHealth() { return Math.max(0D, config.getDouble("restore-on-kill.health", 0D)); }
    public int restoreOnKillFood() { return Math.max(0, config.getInt("restore-on-kill.food", 0)); }

    public boolean validateConfigOnStart() { return config.getBoolean("settings.validate-config-on-start", true); }
    /**
     * Checks in order. VANILLA mode is reported first. SAFE needs never-delete, overflow
     * protection and the temporary limit bypass all on. never-delete alone gives SAFE_FALLBACK.
     * Anything else gives CHECK_CONFIG.
     */
    public String lootSafetySummary() {
        if (lootMode() == LootMode.VANILLA) return "VANILLA";
        if (neverDeleteLoot() && protectDirectOverflow() && allowTemporaryProtectedLimitBypass()) return "SAFE";
        if (neverDeleteLoot()) return "SAFE_FALLBACK";
        return "CHECK_CONFIG";
    }

}
