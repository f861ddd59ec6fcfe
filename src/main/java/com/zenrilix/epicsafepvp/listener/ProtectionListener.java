/*
 * Applies newbie and respawn protection through the protection manager. On join, a new player gets
 * newbie protection and a returning player has stored protection reloaded. A respawn adds respawn
 * protection one tick later. Damage from a player removes the attacker's own protection and, if
 * enabled, cancels damage to a protected victim. A LOWEST-priority death handler lets a protected
 * newbie keep their items. Clicks, drags, interactions and joins schedule a delayed newbie armor
 * check.
 */
package com.zenrilix.epicsafepvp.listener;

import com.zenrilix.epicsafepvp.EpicSafePvp;
import com.zenrilix.epicsafepvp.util.Compat;
import com.zenrilix.epicsafepvp.util.Players;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

public final class ProtectionListener implements Listener {
    private final EpicSafePvp plugin;

    public ProtectionListener(EpicSafePvp plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // The player's data entry is touched before any protection is loaded or started for them.
        plugin.data().touchPlayer(player.getUniqueId());

        // hasPlayedBefore is false only on a player's first join to the server.
        if (!player.hasPlayedBefore()) {
            plugin.protection().startNewbieOnFirstJoin(player);
        } else {
            plugin.protection().loadStoredNewbie(player);
        }

        if (plugin.settings().newbieNotifyOnJoin() && plugin.protection().isNewbieProtected(player)) {
            plugin.lang().send(player, "protection.newbie-active", Compat.map("seconds", String.valueOf(plugin.protection().newbieRemaining(player))));
        }

        // The armor check runs two ticks later instead of inside the join event.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> plugin.protection().checkNewbieArmor(player), 2L);
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        // PlayerRespawnEvent fires before the player is actually respawned, so protection is added
        // one tick later.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            plugin.protection().addRespawn(event.getPlayer());
            if (plugin.settings().respawnNotify() && plugin.protection().remaining(event.getPlayer()) > 0) {
                plugin.lang().send(event.getPlayer(), "protection.respawn-active", Compat.map("seconds", String.valueOf(plugin.protection().remaining(event.getPlayer()))));
            }
        }, 1L);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) return;
        // The damager is resolved to a player, or to null; damage not traced to another player is
        // ignored.
        Player attacker = Players.attackerFrom(event.getDamager());
        if (attacker == null || attacker.equals(victim)) return;
        if (!plugin.settings().isWorldAllowed(victim.getWorld())) {
            return;
        }

        // Attacking ends the attacker's own protection. This happens even when the hit is later
        // cancelled and even when protected damage prevention is turned off.
        if (plugin.protection().isProtected(attacker)) {
            plugin.protection().removeOnAttack(attacker);
        }

        if (!plugin.settings().preventProtectedDamage()) {
            return;
        }

        // The damage is cancelled and the attacker is told how many seconds of protection the
        // victim has left.
        if (plugin.protection().isProtected(victim)) {
            event.setCancelled(true);
            int left = plugin.protection().remaining(victim);
            plugin.lang().send(attacker, "protection.cannot-damage-protected", Compat.map("seconds", String.valueOf(left)));
        }
    }

    /**
     * LOWEST priority makes this run before the loot listener's HIGHEST handler, which then sees
     * keepInventory and leaves the death alone.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onProtectedNewbieDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        if (!plugin.settings().isWorldAllowed(victim.getWorld())) {
            return;
        }
        if (!plugin.protection().isNewbieProtected(victim)) {
            return;
        }
        if (!plugin.settings().newbieKeepItemsOnDeath()) {
            return;
        }

        // The death is marked while the player still counts as a newbie; removeNewbie below then
        // ends that protection, so only one death is covered.
        plugin.protection().markNewbieDeath(victim);
        event.setKeepInventory(true);
        event.getDrops().clear();
        // Keeping the level and zeroing dropped experience means experience is neither lost nor
        // dropped for the killer.
        if (plugin.settings().newbieKeepExpOnDeath()) {
            event.setKeepLevel(true);
            event.setDroppedExp(0);
        }

        plugin.protection().removeNewbie(victim, false);
        plugin.lang().send(victim, "protection.newbie-death-kept-items");

        Player killer = victim.getKiller();
        if (killer != null && !killer.equals(victim)) {
            plugin.lang().send(killer, "protection.newbie-kill-no-loot", Compat.map("player", victim.getName()));
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        scheduleArmorCheck(player);
    }

    @EventHandler(ignoreCancelled = true)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        scheduleArmorCheck(player);
    }

    @EventHandler(ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        scheduleArmorCheck(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        plugin.protection().handleQuit(event.getPlayer());
    }

    /**
     * The one-tick delay lets the check see the equipment after the click, drag or interaction has
     * taken effect.
     */
    private void scheduleArmorCheck(Player player) {
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> plugin.protection().checkNewbieArmor(player), 1L);
    }
}
