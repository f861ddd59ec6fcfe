/*
 * Decides whether a player takes part in PvP and rate-limits toggling that choice. The flag lives
 * in the plugin's data store with a configured default. isEnabled reports true whenever toggling
 * is disabled or the player has the bypass permission, while rawEnabled returns the stored flag
 * alone. Cooldown end times are kept only in memory, and canToggle and applyCooldown are separate
 * calls.
 */
package com.zenrilix.epicsafepvp.protection;

import com.zenrilix.epicsafepvp.EpicSafePvp;
import com.zenrilix.epicsafepvp.util.Players;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

public final class PvPModeManager {
    private final EpicSafePvp plugin;
    private final Map<UUID, Long> toggleCooldowns = new HashMap<>();

    public PvPModeManager(EpicSafePvp plugin) { this.plugin = plugin; }

    public boolean isEnabled(Player player) {
        if (!plugin.settings().pvpToggleEnabled()) return true;
        if (Players.hasPermission(player, "epicsafepvp.bypass.pvptoggle")) return true;
        return plugin.data().isPvpEnabled(player.getUniqueId(), plugin.settings().pvpToggleDefaultEnabled());
    }

    /**
     * Ignores the feature setting and the bypass permission.
     */
    public boolean rawEnabled(Player player) {
        return plugin.data().isPvpEnabled(player.getUniqueId(), plugin.settings().pvpToggleDefaultEnabled());
    }

    public void setEnabled(Player player, boolean enabled) {
        plugin.data().setPvpEnabled(player.getUniqueId(), enabled);
        // Turning PvP on can end newbie protection, and the player is sent a message.
        if (enabled && plugin.settings().pvpToggleRemoveNewbieOnEnable()) plugin.protection().removeNewbie(player, true);
    }

    public boolean canToggle(Player player) {
        // With cooldowns disabled, toggling is allowed even if an old entry remains.
        if (!plugin.settings().pvpToggleCooldownEnabled()) return true;
        Long until = toggleCooldowns.get(player.getUniqueId());
        return until == null || until <= System.currentTimeMillis();
    }

    /**
     * Ignores the cooldown setting, and an expired entry gives 0 but is not removed.
     */
    public int cooldownLeft(Player player) {
        Long until = toggleCooldowns.get(player.getUniqueId());
        if (until == null) return 0;
        long left = Math.max(0L, until - System.currentTimeMillis());
        return (int) Math.ceil(left / 1000.0);
    }

    public void applyCooldown(Player player) {
        if (!plugin.settings().pvpToggleCooldownEnabled()) return;
        int seconds = plugin.settings().pvpToggleCooldownSeconds();
        if (seconds <= 0) return;
        // For example, 30 seconds stores now + 30,000 ms.
        toggleCooldowns.put(player.getUniqueId(), System.currentTimeMillis() + seconds * 1000L);
    }

    public void clear() { toggleCooldowns.clear(); }
}
