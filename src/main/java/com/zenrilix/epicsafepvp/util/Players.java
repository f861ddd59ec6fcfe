/*
 * Static helpers that check permissions, also accepting the legacy-prefixed node, and that find
 * the player behind a damaging entity.
 */
package com.zenrilix.epicsafepvp.util;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.projectiles.ProjectileSource;

public final class Players {
    private Players() {
    }

    public static boolean hasPermission(Player player, String node) {
        if (player == null || node == null) {
            return false;
        }

        if (player.hasPermission(node)) {
            return true;
        }

        // Fall back to the equivalent node under the legacy permission prefix.
        if (node.startsWith("epicsafepvp.")) {
            // For example, epicsafepvp.admin is retried as epikpvpprotect.admin; only the first
            // occurrence of the prefix is replaced.
            String legacy = node.replaceFirst("epicsafepvp", "epikpvpprotect");
            return player.hasPermission(legacy);
        }

        return false;
    }

    /**
     * Returns null for any other damager, such as a mob or a projectile without a player shooter.
     */
    public static Player attackerFrom(Entity damager) {
        if (damager instanceof Player player) {
            return player;
        }

        if (damager instanceof Projectile projectile) {
            ProjectileSource source = projectile.getShooter();
            if (source instanceof Player shooter) {
                return shooter;
            }
        }

        return null;
    }
}
