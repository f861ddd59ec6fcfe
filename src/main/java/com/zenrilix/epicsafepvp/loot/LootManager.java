/*
 * Handles the loot from player kills. Each victim drop either goes straight into the killer's
 * inventory or is dropped as an item entity that is tracked by its entity UUID, with an owner and
 * an expiry time. Anti-farm checks keep a cooldown for each killer and victim pair, plus the last
 * result, which a caller can read once. The constructor starts a repeating scheduler task that
 * runs cleanup to drop stale protected entries and expired cooldowns, and shutdown cancels that
 * task. Settings and language text are read from the plugin each time they are used.
 */
package com.zenrilix.epicsafepvp.loot;

import com.zenrilix.epicsafepvp.EpicSafePvp;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

public final class LootManager {
    /**
     * Holds the owner id, owner name and expiry time in epoch milliseconds. protectedLoot treats
     * an entry as expired once until is at or below the current time.
     */
    public static final class ProtectedLoot {
        private final UUID owner;
        private final String ownerName;
        private final long until;

        public ProtectedLoot(UUID owner, String ownerName, long until) {
            this.owner = owner;
            this.ownerName = ownerName;
            this.until = until;
        }

        public UUID owner() { return owner; }
        public String ownerName() { return ownerName; }
        public long until() { return until; }
    }

    /**
     * The counters can overlap. Ignored stacks that are rescued count as overflow or normal
     * overflow. overflowStacks counts every leftover stack, even one that ends up placed nowhere.
     * handledStacks is received plus overflow.
     */
    public static final class DirectGiveResult {
        private int receivedStacks;
        private int overflowStacks;
        private int protectedOverflowStacks;
        private int normalOverflowStacks;
        private int ignoredStacks;

        public int receivedStacks() { return receivedStacks; }
        public int overflowStacks() { return overflowStacks; }
        public int protectedOverflowStacks() { return protectedOverflowStacks; }
        public int normalOverflowStacks() { return normalOverflowStacks; }
        public int ignoredStacks() { return ignoredStacks; }
        public int handledStacks() { return receivedStacks + overflowStacks; }
    }

    private final EpicSafePvp plugin;
    /**
     * Keyed by the UUID of the dropped item entity, not by the stack.
     */
    private final Map<UUID, ProtectedLoot> protectedItems = new HashMap<>();
    /**
     * Keys are "killerUUID:victimUUID" and values are expiry times in milliseconds. The order
     * matters, so A killing B and B killing A keep separate cooldowns.
     */
    private final Map<String, Long> killCooldowns = new HashMap<>();
    private final Map<String, Boolean> lastAntiFarmResult = new HashMap<>();
    private BukkitTask cleanupTask;

    public LootManager(EpicSafePvp plugin) {
        this(plugin, null);
    }

    /**
     * Entries passed in, for example from snapshotProtectedLoot, are copied in and tracked as
     * usual. cleanupTicks is used both as the first delay and as the period of the cleanup timer.
     */
    public LootManager(EpicSafePvp plugin, Map<UUID, ProtectedLoot> existingProtectedLoot) {
        this.plugin = plugin;
        if (existingProtectedLoot != null && !existingProtectedLoot.isEmpty()) {
            protectedItems.putAll(existingProtectedLoot);
        }
        this.cleanupTask = plugin.getServer().getScheduler().runTaskTimer(plugin, this::cleanup,
                plugin.settings().cleanupTicks(), plugin.settings().cleanupTicks());
    }

    /**
     * Every call restarts the window, whether or not the kill was blocked. With seconds=30: a kill
     * at t=0 is not blocked and sets the expiry to 30000. A kill at 20000 is blocked and pushes
     * the expiry to 50000.
     */
    public boolean isAntiFarmBlocked(Player killer, Player victim) {
        if (!plugin.settings().antiFarmEnabled()) return false;
        int seconds = plugin.settings().antiFarmSeconds();
        if (seconds <= 0) return false;

        String key = killer.getUniqueId() + ":" + victim.getUniqueId();
        long now = System.currentTimeMillis();
        Long until = killCooldowns.get(key);
        boolean blocked = until != null && until > now;
        // Multiplying by 1000L keeps the arithmetic in long, so large second values do not
        // overflow int.
        killCooldowns.put(key, now + seconds * 1000L);
        // This is kept for hasLastAntiFarmResult and wasLastAntiFarmBlocked until this death's
        // stats read it, or cleanup expires the matching cooldown.
        lastAntiFarmResult.put(key, blocked);
        return blocked;
    }

    public boolean hasLastAntiFarmResult(Player killer, Player victim) {
        // This key has to be built exactly as in isAntiFarmBlocked, or lookups miss.
        String key = killer.getUniqueId() + ":" + victim.getUniqueId();
        return lastAntiFarmResult.containsKey(key);
    }

    public boolean wasLastAntiFarmBlocked(Player killer, Player victim) {
        String key = killer.getUniqueId() + ":" + victim.getUniqueId();
        // Read once, so a later death without a fresh result is evaluated again.
        return Boolean.TRUE.equals(lastAntiFarmResult.remove(key));
    }

    /**
     * Hands each non-air stack to the killer as a clone, so the caller's list is not changed by
     * addItem. addItem returns the leftovers, and they are routed in this order: protected spawn,
     * natural drop, then the never-delete fallback. A leftover that matches none of these is
     * counted in overflowStacks but not placed in the world.
     */
    public DirectGiveResult giveDirect(Player killer, Player victim, List<ItemStack> drops) {
        DirectGiveResult result = new DirectGiveResult();
        Location loc = victim.getLocation();
        for (ItemStack stack : drops) {
            if (stack == null || stack.getType().isAir()) continue;

            // Ignored materials never go into the inventory. They are only dropped normally or
            // rescued through dropOverflowSafely.
            if (plugin.settings().ignoredMaterial(stack.getType().name())) {
                result.ignoredStacks++;
                if (plugin.settings().dropIgnoredMaterialsNormally() && loc.getWorld() != null) {
                    loc.getWorld().dropItemNaturally(loc, stack.clone());
                    result.normalOverflowStacks++;
                } else if (plugin.settings().neverDeleteLoot() && dropOverflowSafely(killer, loc, stack)) {
                    result.overflowStacks++;
                }
                continue;
            }

            var killerInv = killer.getInventory();
            var overflow = killerInv.addItem(stack.clone());
            if (overflow.isEmpty()) {
                result.receivedStacks++;
            } else {
                // A partially added stack still counts as received
                if (overflow.size() != 1 || overflow.values().iterator().next().getAmount() != stack.getAmount()) {
                    result.receivedStacks++;
                }
                for (ItemStack extra : overflow.values()) {
                    if (extra == null || extra.getType().isAir()) continue;
                    result.overflowStacks++;

                    if (plugin.settings().protectDirectOverflow()) {
                        if (spawnProtectedStack(killer, loc, extra, plugin.settings().allowTemporaryProtectedLimitBypass())) {
                            result.protectedOverflowStacks++;
                        } else if (dropOverflowSafely(killer, loc, extra)) {
                            result.normalOverflowStacks++;
                        }
                    } else if (plugin.settings().directOverflowDrop() && loc.getWorld() != null) {
                        loc.getWorld().dropItemNaturally(loc, extra.clone());
                        result.normalOverflowStacks++;
                    } else if (plugin.settings().neverDeleteLoot() && dropOverflowSafely(killer, loc, extra)) {
                        result.normalOverflowStacks++;
                    }
                }
            }
        }
        // The sound plays only if at least one stack was received or overflowed.
        if (result.handledStacks() > 0 && plugin.settings().pickupSound()) {
            killer.playSound(killer.getLocation(), Sound.ENTITY_ITEM_PICKUP, 0.7f, 1.2f);
        }
        return result;
    }

    /**
     * Returns how many stacks were placed somewhere. If the victim's world is null it returns 0
     * without handling any drop.
     */
    public int spawnProtected(Player killer, Player victim, List<ItemStack> drops) {
        int stacks = 0;
        Location loc = victim.getLocation();
        if (loc.getWorld() == null) return 0;
        for (ItemStack stack : drops) {
            if (stack == null || stack.getType().isAir()) continue;

            if (plugin.settings().ignoredMaterial(stack.getType().name())) {
                if (plugin.settings().dropIgnoredMaterialsNormally()) {
                    loc.getWorld().dropItemNaturally(loc, stack.clone());
                    stacks++;
                } else if (plugin.settings().neverDeleteLoot() && spawnProtectedStack(killer, loc, stack, true)) {
                    stacks++;
                }
                continue;
            }

            if (spawnProtectedStack(killer, loc, stack, plugin.settings().allowTemporaryProtectedLimitBypass())) {
                stacks++;
            } else if (plugin.settings().fallbackDirectWhenLimitFull()) {
                // Falls back to the direct path with a single stack, and that path can itself
                // spawn protected overflow.
                DirectGiveResult result = giveDirect(killer, victim, Collections.singletonList(stack));
                if (result.handledStacks() > 0) stacks++;
            } else if (plugin.settings().neverDeleteLoot()) {
                loc.getWorld().dropItemNaturally(loc, stack.clone());
                stacks++;
            }
        }
        return stacks;
    }

    /**
     * The limit counts every tracked entry, including expired ones that cleanup has not yet
     * removed. With bypassLimit the map can grow past maxProtectedItems.
     */
    private boolean spawnProtectedStack(Player killer, Location loc, ItemStack stack, boolean bypassLimit) {
        if (loc.getWorld() == null) return false;
        if (!bypassLimit && protectedItems.size() >= plugin.settings().maxProtectedItems()) return false;

        // The expiry is fixed when the item spawns and is never extended.
        long until = System.currentTimeMillis() + plugin.settings().protectedLootSeconds() * 1000L;
        Item item = loc.getWorld().dropItemNaturally(loc, stack.clone());
        if (plugin.settings().protectedLootGlow()) item.setGlowing(true);
        if (plugin.settings().protectedLootName()) {
            item.setCustomName(plugin.lang().raw("loot.protected-item-name").replace("%player%", killer.getName()));
            item.setCustomNameVisible(true);
        }
        // Tracked by the spawned entity's UUID, which is what protectedLoot, remove and cleanup
        // look up.
        protectedItems.put(item.getUniqueId(), new ProtectedLoot(killer.getUniqueId(), killer.getName(), until));
        return true;
    }

    /**
     * Tries a protected spawn that bypasses the limit first, but only under neverDeleteLoot. Next
     * it drops the stack plainly if directOverflowDrop or neverDeleteLoot is set. false means
     * nothing was spawned.
     */
    private boolean dropOverflowSafely(Player killer, Location loc, ItemStack stack) {
        if (stack == null || stack.getType().isAir() || loc.getWorld() == null) return false;
        if (plugin.settings().neverDeleteLoot() && spawnProtectedStack(killer, loc, stack, true)) return true;
        if (plugin.settings().directOverflowDrop() || plugin.settings().neverDeleteLoot()) {
            loc.getWorld().dropItemNaturally(loc, stack.clone());
            return true;
        }
        return false;
    }

    /**
     * Expires entries lazily. An expired entry has its glow and name removed and is untracked
     * before null is returned.
     */
    public ProtectedLoot protectedLoot(Item item) {
        ProtectedLoot loot = protectedItems.get(item.getUniqueId());
        if (loot == null) return null;
        if (loot.until() <= System.currentTimeMillis()) {
            releaseVisual(item);
            protectedItems.remove(item.getUniqueId());
            return null;
        }
        return loot;
    }

    public void remove(Item item) {
        protectedItems.remove(item.getUniqueId());
    }

    /**
     * The check is deferred to a later tick, and tracking is removed only if the entity is gone or
     * invalid by then. A pickup that was cancelled or only partly taken keeps its protection.
     */
    public void confirmPickup(Item item) {
        UUID itemId = item.getUniqueId();
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Entity entity = Bukkit.getEntity(itemId);
            if (!(entity instanceof Item) || entity.isDead() || !entity.isValid()) {
                protectedItems.remove(itemId);
            }
        });
    }

    public int protectedItemCount() {
        return protectedItems.size();
    }

    /**
     * Runs cleanup first, so the returned copy leaves out entries that are expired or whose entity
     * is gone.
     */
    public Map<UUID, ProtectedLoot> snapshotProtectedLoot() {
        cleanup();
        return new HashMap<>(protectedItems);
    }

    /**
     * With releaseVisuals false, protected entries stay in the map and their entities keep glow
     * and name. Anti-farm results are cleared in both cases, while the kill cooldowns are kept.
     */
    public void shutdown(boolean releaseVisuals) {
        if (releaseVisuals && plugin.settings().cleanupLootVisualsAfterExpire()) {
            for (UUID uuid : protectedItems.keySet()) {
                Entity entity = Bukkit.getEntity(uuid);
                if (entity instanceof Item item) {
                    releaseVisual(item);
                }
            }
        }
        // This clear runs after the loop over keySet, so the map is not changed while it is
        // iterated.
        if (releaseVisuals) protectedItems.clear();
        lastAntiFarmResult.clear();
        if (cleanupTask != null) cleanupTask.cancel();
    }

    public void releaseAll() {
        shutdown(true);
    }

    /**
     * Drops protected entries whose entity cannot be found, is dead, or has expired. It uses the
     * iterator's remove, because removing from the map inside the loop would break iteration.
     */
    private void cleanup() {
        long now = System.currentTimeMillis();
        var iterator = protectedItems.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            Entity entity = Bukkit.getEntity(entry.getKey());
            if (entity == null || entity.isDead() || entry.getValue().until() <= now) {
                // Glow and name are removed only when the entity still exists and the setting
                // allows it.
                if (entity instanceof Item item && plugin.settings().cleanupLootVisualsAfterExpire()) {
                    releaseVisual(item);
                }
                iterator.remove();
            }
        }

        Iterator<Map.Entry<String, Long>> killIterator = killCooldowns.entrySet().iterator();
        while (killIterator.hasNext()) {
            var entry = killIterator.next();
            if (entry.getValue() <= now) {
                // The stored anti-farm result leaves together with its cooldown, so a stale result
                // cannot be read after the window ends.
                lastAntiFarmResult.remove(entry.getKey());
                killIterator.remove();
            }
        }
    }

    /**
     * Clears the glow and name even if they were never set, for example when those settings were
     * off at spawn time.
     */
    private void releaseVisual(Item item) {
        item.setGlowing(false);
        item.setCustomName(null);
        item.setCustomNameVisible(false);
    }
}
