/*
 * Handles items and experience from PvP deaths, then guards the protected items that result.
 * onDeath runs at HIGHEST priority for kills by another player. It settles experience through
 * handleExp, then leaves the drops alone, gives them straight to the killer, or spawns them as
 * protected items through the loot manager. The pickup, container-pickup, merge and despawn
 * handlers each look items up in that manager, so only the owner or a bypass holder can pick a
 * protected item up, and despawned items leave its tracking. Blocked-pickup messages are
 * rate-limited per player.
 */
package com.zenrilix.epicsafepvp.listener;

import com.zenrilix.epicsafepvp.EpicSafePvp;
import com.zenrilix.epicsafepvp.config.Settings;
import com.zenrilix.epicsafepvp.loot.LootManager;
import com.zenrilix.epicsafepvp.util.Compat;
import com.zenrilix.epicsafepvp.util.Players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Sound;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.event.entity.ItemMergeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.inventory.ItemStack;

public final class LootListener implements Listener {
    private final EpicSafePvp plugin;
    /**
     * Maps a player's UUID to the epoch-millisecond time until which blocked-pickup messages are
     * suppressed for them; only canSendPickupMessage reads or writes it.
     */
    private final Map<UUID, Long> pickupMessageCooldowns = new HashMap<>();

    public LootListener(EpicSafePvp plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDeath(PlayerDeathEvent event) {
        if (!plugin.settings().lootEnabled()) return;
        Player victim = event.getEntity();
        // With keepInventory nothing drops, so there is no loot to redirect.
        if (event.getKeepInventory()) return;

        Player killer = victim.getKiller();
        // Only kills by another player are handled; environmental deaths and self-kills keep
        // vanilla drops and experience.
        if (killer == null || killer.equals(victim)) return;
        if (!plugin.settings().isWorldAllowed(victim.getWorld())) return;

        // Anti-farm only stops loot when the setting also disables loot; the early return leaves
        // both drops and experience vanilla.
        boolean antiFarmBlocked = plugin.loot().isAntiFarmBlocked(killer, victim) && plugin.settings().antiFarmDisableLoot();
        if (antiFarmBlocked) {
            plugin.lang().send(killer, "loot.anti-farm");
            return;
        }

        var mode = plugin.settings().lootMode();
        // Experience is settled before the vanilla-mode return, so an experience mode still
        // applies when item loot stays vanilla.
        handleExp(event, killer);
        if (mode == Settings.LootMode.VANILLA) {
            return;
        }

        // The list is copied first, because clearing the event's list is what stops the vanilla
        // drops.
        List<ItemStack> drops = new ArrayList<>(event.getDrops());
        event.getDrops().clear();

        if (mode == Settings.LootMode.DIRECT_TO_KILLER) {
            LootManager.DirectGiveResult result = plugin.loot().giveDirect(killer, victim, drops);
            if (plugin.settings().lootSummary()) {
                plugin.lang().send(killer, "loot.direct-given", Compat.map(
                        "items", String.valueOf(result.receivedStacks()),
                        "victim", victim.getName()
                ));
            }
            // Overflow stacks are the ones the killer could not hold; the message splits them into
            // protected and normal counts.
            if (result.overflowStacks() > 0 && plugin.settings().notifyKillerInventoryFull()) {
                plugin.lang().send(killer, "loot.inventory-full-overflow", Compat.map(
                        "items", String.valueOf(result.overflowStacks()),
                        "protected", String.valueOf(result.protectedOverflowStacks()),
                        "normal", String.valueOf(result.normalOverflowStacks()),
                        "seconds", String.valueOf(plugin.settings().protectedLootSeconds())
                ));
            }
            return;
        }

        // Any mode other than VANILLA and DIRECT_TO_KILLER ends here and spawns protected drops;
        // the summary is sent only if at least one item was spawned.
        int count = plugin.loot().spawnProtected(killer, victim, drops);
        if (count > 0 && plugin.settings().lootSummary()) {
            plugin.lang().send(killer, "loot.protected-spawned", Compat.map("seconds", String.valueOf(plugin.settings().protectedLootSeconds())));
        }
    }

    /**
     * VANILLA keeps the normal orb drop; any other mode zeroes it. Only DIRECT_TO_KILLER hands the
     * points over, so under any other mode the experience is lost. For example, 30 dropped points
     * under DIRECT_TO_KILLER become 30 points for the killer and 0 orbs.
     */
    private void handleExp(PlayerDeathEvent event, Player killer) {
        var expMode = plugin.settings().expMode();
        if (expMode == Settings.ExpMode.VANILLA) return;
        int exp = event.getDroppedExp();
        if (exp <= 0) return;
        event.setDroppedExp(0);
        if (expMode == Settings.ExpMode.DIRECT_TO_KILLER) {
            killer.giveExp(exp);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        Item item = event.getItem();
        LootManager.ProtectedLoot loot = plugin.loot().protectedLoot(item);
        if (loot == null) return;
        // The owner or a bypass holder takes the item; confirmPickup tells the manager it was
        // collected.
        if (player.getUniqueId().equals(loot.owner()) || Players.hasPermission(player, "epicsafepvp.bypass.loot")) {
            plugin.loot().confirmPickup(item);
            if (plugin.settings().pickupSound()) player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 0.7f, 1.25f);
            return;
        }

        // Rounds the remaining protection up to whole seconds: 2300 ms left gives ceil(2.3) = 3.
        // An already expired entry, such as -200 ms, gives 0, and the Math.max below shows it as
        // 1.
        int left = (int) Math.ceil((loot.until() - System.currentTimeMillis()) / 1000.0D);
        event.setCancelled(true);
        if (canSendPickupMessage(player)) {
            plugin.lang().send(player, "loot.blocked-pickup", Compat.map("player", loot.ownerName(), "seconds", String.valueOf(Math.max(1, left))));
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onContainerPickup(InventoryPickupItemEvent event) {
        if (!plugin.settings().blockContainerPickupProtectedLoot()) return;
        // This event covers hoppers and similar containers, which would otherwise collect
        // protected items.
        if (plugin.loot().protectedLoot(event.getItem()) != null) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onItemMerge(ItemMergeEvent event) {
        if (!plugin.settings().preventProtectedLootMerging()) return;
        // The merge is cancelled if either entity is protected, so a protected stack never joins
        // or absorbs another stack.
        if (plugin.loot().protectedLoot(event.getEntity()) != null || plugin.loot().protectedLoot(event.getTarget()) != null) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onDespawn(ItemDespawnEvent event) {
        plugin.loot().remove(event.getEntity());
    }

    /**
     * A cooldown of zero or less turns the limit off. Otherwise the first message sets an expiry
     * of now plus ticks × 50 ms (40 ticks gives 2000 ms), and further calls return false until it
     * passes.
     */
    private boolean canSendPickupMessage(Player player) {
        int cooldownTicks = plugin.settings().pickupMessageCooldownTicks();
        if (cooldownTicks <= 0) return true;
        long now = System.currentTimeMillis();
        long until = pickupMessageCooldowns.getOrDefault(player.getUniqueId(), 0L);
        if (until > now) return false;
        // One server tick is 50 ms
        pickupMessageCooldowns.put(player.getUniqueId(), now + cooldownTicks * 50L);
        return true;
    }
}
