/*
 * Reads and changes a player's Essentials flight state through reflection, so nothing here links
 * against Essentials classes. refresh looks the plugin up by name, and the constructor calls it
 * once. Every query goes through getUser, which returns null when Essentials is missing or
 * disabled. The getters try several method names and return null when none yields a Boolean, so
 * callers can tell "unknown" from false. restoreFlight takes earlier fly-mode and flying values,
 * such as those isFlyMode and isFlying return, and undoes disableFlight.
 */
package com.zenrilix.epicsafepvp.hook;

import com.zenrilix.epicsafepvp.EpicSafePvp;

import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class EssentialsFlightHook {
    private final EpicSafePvp plugin;
    /**
     * Reassigned by refresh; isAvailable also rechecks isEnabled on every call, so a plugin
     * disabled after lookup reads as unavailable.
     */
    private Plugin essentials;

    public EssentialsFlightHook(EpicSafePvp plugin) {
        this.plugin = plugin;
        refresh();
    }

    public void refresh() {
        this.essentials = Bukkit.getPluginManager().getPlugin("Essentials");
        // The null check on settings() keeps the debug log from failing when settings are not set
        // yet.
        if (isAvailable() && plugin.settings() != null && plugin.settings().debug()) {
            plugin.getLogger().info("Essentials flight hook active: " + essentials.getDescription().getFullName());
        }
    }

    public boolean isAvailable() {
        return essentials != null && essentials.isEnabled();
    }

    /**
     * Null, not false, when there is no Essentials user or neither isFlying nor getFlying returns
     * a Boolean.
     */
    public Boolean isFlying(Player player) {
        Object user = getUser(player);
        if (user == null) {
            return null;
        }
        Boolean value = callBooleanGetter(user, "isFlying");
        if (value != null) {
            return value;
        }
        return callBooleanGetter(user, "getFlying");
    }

    /**
     * Returns the first Boolean from four getter names tried in order; null means none answered.
     */
    public Boolean isFlyMode(Player player) {
        Object user = getUser(player);
        if (user == null) {
            return null;
        }
        Boolean value = callBooleanGetter(user, "isFlyMode");
        if (value != null) {
            return value;
        }
        value = callBooleanGetter(user, "getFlyMode");
        if (value != null) {
            return value;
        }
        value = callBooleanGetter(user, "isFlight");
        if (value != null) {
            return value;
        }
        return callBooleanGetter(user, "getFlight");
    }

    /**
     * Each step runs even if an earlier one fails: a missing Essentials setter is ignored by
     * setBoolean, and Bukkit calls are wrapped in catch blocks.
     */
    public void disableFlight(Player player, boolean dispatchCommand) {
        if (player == null) {
            return;
        }
        Object user = getUser(player);
        if (user != null) {
            setBoolean(user, "setFlying", false);
            setBoolean(user, "setFlyMode", false);
            setBoolean(user, "setFlight", false);
        }
        try {
            if (player.isFlying()) {
                player.setFlying(false);
            }
        } catch (Throwable ignored) {}
        try {
            if (player.getAllowFlight()) {
                player.setAllowFlight(false);
            }
        } catch (Throwable ignored) {}
        if (dispatchCommand && isAvailable()) {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:fly " + player.getName() + " off");
        }
    }

    /**
     * Does nothing unless previousFlyMode is true, with null counting as false. For example, true
     * and false turn fly mode and allow-flight on but leave the player on the ground.
     */
    public void restoreFlight(Player player, Boolean previousFlyMode, Boolean previousFlying, boolean dispatchCommand) {
        if (player == null || previousFlyMode == null || !previousFlyMode) return;
        Object user = getUser(player);
        if (user != null) {
            setBoolean(user, "setFlyMode", true);
            setBoolean(user, "setFlight", true);
            if (previousFlying != null && previousFlying) {
                setBoolean(user, "setFlying", true);
            }
        }
        try {
            // Allow-flight is set before setFlying because Bukkit rejects setFlying(true) while
            // flight is not allowed.
            player.setAllowFlight(true);
        } catch (Throwable ignored) {}
        if (previousFlying != null && previousFlying) {
            try {
                player.setFlying(true);
            } catch (Throwable ignored) {}
        }
        if (dispatchCommand && isAvailable()) {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:fly " + player.getName() + " on");
        }
    }

    /**
     * Tries getUser(Player), then getUser(UUID), then getUser(String), and uses the first non-null
     * result.
     */
    private Object getUser(Player player) {
        if (!isAvailable() || player == null) {
            return null;
        }
        Object user = invokeGetUser(player, Player.class, player);
        if (user != null) {
            return user;
        }
        user = invokeGetUser(player, UUID.class, player.getUniqueId());
        if (user != null) {
            return user;
        }
        return invokeGetUser(player, String.class, player.getName());
    }

    /**
     * getMethod finds only a public method with exactly this parameter type. Any failure,
     * including one thrown inside getUser, yields null so the next signature is tried.
     */
    private Object invokeGetUser(Player player, Class<?> parameter, Object value) {
        try {
            Method method = essentials.getClass().getMethod("getUser", parameter);
            return method.invoke(essentials, value);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A missing method, a void method or a non-Boolean result all yield null.
     */
    private Boolean callBooleanGetter(Object target, String methodName) {
        try {
            Method method = target.getClass().getMethod(methodName);
            Object value = method.invoke(target);
            if (!(value instanceof Boolean)) {
                return null;
            }
            return (Boolean) value;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Tries a primitive boolean parameter, then a boxed Boolean; false when neither can be called.
     */
    private boolean setBoolean(Object target, String methodName, boolean value) {
        try {
            Method method = target.getClass().getMethod(methodName, boolean.class);
            method.invoke(target, value);
            return true;
        } catch (Throwable ignored) {
            try {
                Method method = target.getClass().getMethod(methodName, Boolean.class);
                method.invoke(target, value);
                return true;
            } catch (Throwable ignored2) {
                return false;
            }
        }
    }
}
