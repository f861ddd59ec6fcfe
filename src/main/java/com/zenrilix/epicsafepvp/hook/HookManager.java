/*
 * Decides whether WorldGuard, Towny or GriefPrevention forbids PvP at a location and rate-limits
 * the messages sent about it. Which plugins are present is read once in the constructor, while
 * whether each hook is used is read from settings on every check. blockingHook checks the
 * attacker's location, then the victim's, through blockingHookAt. That method caches the answer
 * per block and otherwise asks computeBlockingHookAt, which queries the plugins in a fixed order.
 * Plugin access is reflective, and any thrown failure ends as "PvP not blocked". clearCaches
 * empties the location cache and both message cooldown maps together.
 */
package com.zenrilix.epicsafepvp.hook;

import com.zenrilix.epicsafepvp.EpicSafePvp;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public final class HookManager {
    /**
     * Stored in place of null so a cached "nothing blocks here" differs from a cache miss; a hit
     * holding it is turned back into null.
     */
    private static final String NO_HOOK = "";

    /**
     * until is an epoch millisecond; expired entries are not removed, only overwritten on the next
     * miss or dropped when the cache clears.
     */
    private static final class HookCacheEntry {
        private final String hook;
        private final long until;

        private HookCacheEntry(String hook, long until) {
            this.hook = hook;
            this.until = until;
        }
    }

    private final EpicSafePvp plugin;
    /**
     * Presence is fixed at construction, so a plugin enabled later is not seen by this instance.
     */
    private final boolean placeholderApi;
    private final boolean worldGuard;
    private final boolean towny;
    private final boolean griefPrevention;
    private final Map<UUID, Long> pvpMessageCooldown = new HashMap<>();
    private final Map<UUID, Long> tagMessageCooldown = new HashMap<>();
    private final Map<String, HookCacheEntry> locationHookCache = new HashMap<>();

    public HookManager(EpicSafePvp plugin) {
        this.plugin = plugin;
        placeholderApi = plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI");
        worldGuard = plugin.getServer().getPluginManager().isPluginEnabled("WorldGuard");
        towny = plugin.getServer().getPluginManager().isPluginEnabled("Towny");
        griefPrevention = plugin.getServer().getPluginManager().isPluginEnabled("GriefPrevention");
        plugin.getLogger().info("Hook status: " + availableHooks());
    }

    public boolean blocksPvp(Player attacker, Player victim) {
        return blockingHook(attacker, victim) != null;
    }

    /**
     * Unlike blocksPvp, which checks only hooksEnabled inside blockingHook, this also requires
     * hooksBlockTagging.
     */
    public boolean blocksTagging(Player attacker, Player victim) {
        return shouldBlockTagging(attacker, victim);
    }

    public boolean shouldBlockTagging(Player attacker, Player victim) {
        if (!plugin.settings().hooksEnabled() || !plugin.settings().hooksBlockTagging()) return false;
        return blockingHook(attacker, victim) != null;
    }

    public boolean notifyAttacker() {
        return plugin.settings().hooksNotifyAttacker();
    }

    public boolean canSendPvpMessage(Player player) {
        return canSend(player, pvpMessageCooldown);
    }

    public boolean canSendTagMessage(Player player) {
        return canSend(player, tagMessageCooldown);
    }

    /**
     * Ticks become milliseconds at 50 per tick. With 40 ticks, a call at 1000 stores 3000 and
     * returns true, a call at 2500 returns false without extending the cooldown, and a call at
     * 3000 returns true and stores 5000. Zero or fewer ticks disables the limit and stores
     * nothing.
     */
    private boolean canSend(Player player, Map<UUID, Long> cooldowns) {
        int ticks = plugin.settings().hooksMessageCooldownTicks();
        if (ticks <= 0) return true;
        long now = System.currentTimeMillis();
        Long until = cooldowns.get(player.getUniqueId());
        if (until != null && until > now) return false;
        cooldowns.put(player.getUniqueId(), now + (ticks * 50L));
        return true;
    }

    /**
     * Returns the blocking plugin's name or null. The victim's location is checked only when the
     * attacker's is clear, so the attacker's hook name wins.
     */
    public String blockingHook(Player attacker, Player victim) {
        if (!plugin.settings().hooksEnabled()) return null;
        if (attacker == null || victim == null) return null;
        String hook = blockingHookAt(attacker.getLocation());
        if (hook != null) return hook;
        return blockingHookAt(victim.getLocation());
    }

    /**
     * Keys use block coordinates, so any two positions in one block share a result; cacheTicks of
     * zero or less bypasses the cache entirely.
     */
    public String blockingHookAt(Location location) {
        if (location == null || location.getWorld() == null) return null;
        int cacheTicks = plugin.settings().hookCacheTicks();
        if (cacheTicks <= 0) return computeBlockingHookAt(location);
        long now = System.currentTimeMillis();
        String key = hookCacheKey(location);
        HookCacheEntry cached = locationHookCache.get(key);
        if (cached != null && cached.until > now) return NO_HOOK.equals(cached.hook) ? null : cached.hook;
        String hook = computeBlockingHookAt(location);
        // The whole map is cleared instead of evicting, so it can hold max+1 entries. With max
        // 1000, a put at 1000 makes 1001, and the next miss clears it and leaves one entry.
        if (locationHookCache.size() > plugin.settings().maxHookCacheSize()) locationHookCache.clear();
        locationHookCache.put(key, new HookCacheEntry(hook == null ? NO_HOOK : hook, now + (cacheTicks * 50L)));
        return hook;
    }

    /**
     * Checked in the order WorldGuard, Towny, GriefPrevention; each needs both its setting and its
     * plugin. The first two ask whether PvP is allowed, the last whether it is blocked.
     */
    private String computeBlockingHookAt(Location location) {
        if (plugin.settings().hookWorldGuardEnabled() && worldGuard && !worldGuardAllowsPvp(location)) return "WorldGuard";
        if (plugin.settings().hookTownyEnabled() && towny && !townyAllowsPvp(location)) return "Towny";
        if (plugin.settings().hookGriefPreventionEnabled() && griefPrevention && griefPreventionBlocksPvp(location)) return "GriefPrevention";
        return null;
    }

    private String hookCacheKey(Location location) {
        // For example "world:10:64:-3".
        return location.getWorld().getName() + ':' + location.getBlockX() + ':' + location.getBlockY() + ':' + location.getBlockZ();
    }

    public void clearCaches() {
        locationHookCache.clear();
        pvpMessageCooldown.clear();
        tagMessageCooldown.clear();
    }

    /**
     * Modern region query with the PVP flag and a null subject. queryState is preferred, and only
     * a result printing as DENY blocks, so unset (null) or ALLOW permits PvP. Without queryState,
     * a testState Boolean decides. Any exception falls back to the legacy API.
     */
    private boolean worldGuardAllowsPvp(Location location) {
        if (!plugin.settings().hookWorldGuardRespectPvpFlag()) return true;
        try {
            Class<?> bukkitAdapter = Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter");
            Method adapt = bukkitAdapter.getMethod("adapt", Location.class);
            Object worldEditLocation = adapt.invoke(null, location);
            Class<?> worldGuardClass = Class.forName("com.sk89q.worldguard.WorldGuard");
            Object wg = worldGuardClass.getMethod("getInstance").invoke(null);
            Object platform = wg.getClass().getMethod("getPlatform").invoke(wg);
            Object container = platform.getClass().getMethod("getRegionContainer").invoke(platform);
            Object query = container.getClass().getMethod("createQuery").invoke(container);
            Class<?> flagsClass = Class.forName("com.sk89q.worldguard.protection.flags.Flags");
            Object pvpFlag = flagsClass.getField("PVP").get(null);
            Class<?> stateFlagClass = Class.forName("com.sk89q.worldguard.protection.flags.StateFlag");
            // Built as a typed StateFlag array because the query methods take a StateFlag array as
            // their third parameter; an Object array would not match.
            Object flagArray = Array.newInstance(stateFlagClass, 1);
            Array.set(flagArray, 0, pvpFlag);
            Method queryState = findWorldGuardQueryState(query.getClass(), worldEditLocation.getClass(), flagArray.getClass());
            if (queryState != null) {
                Object state = queryState.invoke(query, worldEditLocation, null, flagArray);
                return state == null || !"DENY".equalsIgnoreCase(String.valueOf(state));
            }
            Method testState = findWorldGuardTestState(query.getClass(), worldEditLocation.getClass(), flagArray.getClass());
            if (testState == null) return true;
            Object result = testState.invoke(query, worldEditLocation, null, flagArray);
            return !(result instanceof Boolean) || (Boolean) result;
        } catch (Throwable modernFailure) {
            return worldGuardLegacyAllowsPvp(location);
        }
    }

    /**
     * Matched by name and shape: the first parameter must accept the adapted location and the
     * third the flag array. The middle one is unchecked because null is passed for it.
     */
    private Method findWorldGuardQueryState(Class<?> queryClass, Class<?> locationClass, Class<?> flagArrayClass) {
        for (Method method : queryClass.getMethods()) {
            if (!method.getName().equals("queryState")) continue;
            Class<?>[] types = method.getParameterTypes();
            if (types.length == 3 && types[0].isAssignableFrom(locationClass) && types[2].isAssignableFrom(flagArrayClass)) return method;
        }
        return null;
    }

    /**
     * Same matching as findWorldGuardQueryState, for the boolean-returning testState.
     */
    private Method findWorldGuardTestState(Class<?> queryClass, Class<?> locationClass, Class<?> flagArrayClass) {
        for (Method method : queryClass.getMethods()) {
            if (!method.getName().equals("testState")) continue;
            Class<?>[] types = method.getParameterTypes();
            if (types.length == 3 && types[0].isAssignableFrom(locationClass) && types[2].isAssignableFrom(flagArrayClass)) return method;
        }
        return null;
    }

    /**
     * Older API path via the static region manager and vector conversion. A world with no region
     * manager, a non-Boolean result or any failure permits PvP.
     */
    private boolean worldGuardLegacyAllowsPvp(Location location) {
        try {
            Class<?> wgBukkit = Class.forName("com.sk89q.worldguard.bukkit.WGBukkit");
            Object regionManager = wgBukkit.getMethod("getRegionManager", World.class).invoke(null, location.getWorld());
            if (regionManager == null) return true;
            Class<?> bukkitUtil = Class.forName("com.sk89q.worldedit.bukkit.BukkitUtil");
            Object vector = bukkitUtil.getMethod("toVector", Location.class).invoke(null, location);
            Object set = regionManager.getClass().getMethod("getApplicableRegions", vector.getClass()).invoke(regionManager, vector);
            Class<?> defaultFlag = Class.forName("com.sk89q.worldguard.protection.flags.DefaultFlag");
            Object pvpFlag = defaultFlag.getField("PVP").get(null);
            Object result = set.getClass().getMethod("allows", pvpFlag.getClass()).invoke(set, pvpFlag);
            return !(result instanceof Boolean) || (Boolean) result;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Tries isPVP, then isPvP; a missing method or a non-Boolean result permits PvP.
     */
    private boolean townyAllowsPvp(Location location) {
        if (!plugin.settings().hookTownyRespectPvpSetting()) return true;
        try {
            Class<?> apiClass = Class.forName("com.palmergames.bukkit.towny.TownyAPI");
            Object api = apiClass.getMethod("getInstance").invoke(null);
            Method method = findLocationMethod(apiClass, "isPVP");
            if (method == null) method = findLocationMethod(apiClass, "isPvP");
            if (method == null) return true;
            Object result = method.invoke(api, location);
            return !(result instanceof Boolean) || (Boolean) result;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * isAssignableFrom accepts a parameter typed Location or any supertype of it, such as Object.
     */
    private Method findLocationMethod(Class<?> type, String name) {
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name)) continue;
            Class<?>[] params = method.getParameterTypes();
            if (params.length == 1 && params[0].isAssignableFrom(Location.class)) return method;
        }
        return null;
    }

    /**
     * Blocks PvP wherever any claim exists at the location. It does not block when the
     * block-in-claims setting is off. When respecting the plugin setting, it also does not block
     * if GriefPrevention's no-combat-in-claims field is false or unreadable.
     */
    private boolean griefPreventionBlocksPvp(Location location) {
        if (!plugin.settings().hookGriefPreventionBlockPvpInClaims()) return false;
        try {
            Class<?> gpClass = Class.forName("me.ryanhamshire.GriefPrevention.GriefPrevention");
            Object instance = gpClass.getField("instance").get(null);
            if (instance == null) return false;
            if (plugin.settings().hookGriefPreventionRespectPluginSetting()) {
                try {
                    Field field = gpClass.getField("config_pvp_noCombatInPlayerLandClaims");
                    Object value = field.get(instance);
                    if (value instanceof Boolean && !((Boolean) value)) return false;
                } catch (Throwable ignored) {
                    return false;
                }
            }
            Object dataStore = gpClass.getField("dataStore").get(instance);
            if (dataStore == null) return false;
            Method getClaimAt = null;
            // Takes the first public three-parameter getClaimAt whose first parameter accepts a
            // Location; without one nothing is blocked.
            for (Method method : dataStore.getClass().getMethods()) {
                if (!method.getName().equals("getClaimAt")) continue;
                Class<?>[] params = method.getParameterTypes();
                if (params.length == 3 && params[0].isAssignableFrom(Location.class)) {
                    getClaimAt = method;
                    break;
                }
            }
            if (getClaimAt == null) return false;
            Object claim = getClaimAt.invoke(dataStore, location, Boolean.FALSE, null);
            return claim != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Names joined by ", ", or "none" if empty. PlaceholderAPI needs only presence, and the others
     * need presence and their setting. With PlaceholderAPI and an enabled WorldGuard present, the
     * result is "PlaceholderAPI, WorldGuard".
     */
    public String availableHooks() {
        StringBuilder out = new StringBuilder();
        append(out, "PlaceholderAPI", placeholderApi);
        append(out, "WorldGuard", worldGuard && plugin.settings().hookWorldGuardEnabled());
        append(out, "Towny", towny && plugin.settings().hookTownyEnabled());
        append(out, "GriefPrevention", griefPrevention && plugin.settings().hookGriefPreventionEnabled());
        if (out.length() == 0) return "none";
        return out.toString();
    }

    /**
     * The separator goes only before names after the first.
     */
    private void append(StringBuilder out, String name, boolean enabled) {
        if (!enabled) return;
        if (out.length() > 0) out.append(", ");
        out.append(name);
    }
}
