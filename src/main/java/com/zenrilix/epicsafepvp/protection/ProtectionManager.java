/*
 * Tracks two kinds of timed PvP protection per player: newbie protection, whose end time is also
 * written to the plugin's data store, and respawn protection, which is held only in memory. Expiry
 * is lazy, because remainingFrom drops an entry once its time has passed. When boss bars are
 * enabled, the constructor also starts a repeating task that expires newbie times, marks them
 * completed and refreshes each online player's bar. Wearing enough armor can start a one-shot
 * countdown that ends newbie protection. Every map is keyed by player UUID and shared by all
 * methods, and shutdown cancels the tasks and empties the maps.
 */
package com.zenrilix.epicsafepvp.protection;

import com.zenrilix.epicsafepvp.EpicSafePvp;
import com.zenrilix.epicsafepvp.util.Compat;
import com.zenrilix.epicsafepvp.util.Players;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

public final class ProtectionManager {
    private final EpicSafePvp plugin;
    /**
     * End times are epoch milliseconds, while newbieDuration holds the period length in seconds
     * and serves as the boss bar's full-progress value.
     */
    private final Map<UUID, Long> newbieUntil = new HashMap<>();
    private final Map<UUID, Integer> newbieDuration = new HashMap<>();
    private final Map<UUID, Long> respawnUntil = new HashMap<>();
    private final Map<UUID, BukkitTask> newbieArmorTasks = new HashMap<>();
    /**
     * Holds the end of a five-second window after a newbie death, in epoch milliseconds.
     */
    private final Map<UUID, Long> recentNewbieDeaths = new HashMap<>();
    private final Map<UUID, BossBar> newbieBossBars = new HashMap<>();
    /**
     * Stays null if boss bars were disabled at construction, and nothing in this class starts the
     * task later.
     */
    private BukkitTask newbieBossBarTask;

    public ProtectionManager(EpicSafePvp plugin) {
        this.plugin = plugin;
        startNewbieBossBarTask();
    }

    /**
     * Returns whether the player ends up newbie-protected. The stored period is loaded first, so a
     * returning player resumes the saved end time instead of getting a fresh one.
     */
    public boolean startNewbieOnFirstJoin(Player player) {
        if (!plugin.settings().newbieEnabled() || Players.hasPermission(player, "epicsafepvp.bypass.protection")) return false;
        if (!plugin.settings().newbieStartOnFirstJoin()) return false;
        if (plugin.data().hasCompletedNewbie(player.getUniqueId())) return false;
        loadStoredNewbie(player);
        if (isNewbieProtected(player)) return true;
        // A stored time that ran out while offline was just marked completed, so no fresh period.
        if (plugin.data().hasCompletedNewbie(player.getUniqueId())) return false;
        addNewbie(player, plugin.settings().newbieSeconds());
        return isNewbieProtected(player);
    }

    public void loadStoredNewbie(Player player) {
        if (!plugin.settings().newbieEnabled()) return;
        long storedUntil = plugin.data().getNewbieUntil(player.getUniqueId());
        long now = System.currentTimeMillis();
        if (storedUntil > now) {
            newbieUntil.put(player.getUniqueId(), storedUntil);
            // For example, 12,300 ms left rounds up to 13 seconds, and the larger of that and the
            // configured seconds becomes the duration, so the bar's progress stays at or below 1.
            int remaining = (int) Math.ceil((storedUntil - now) / 1000.0);
            newbieDuration.put(player.getUniqueId(), Math.max(1, Math.max(plugin.settings().newbieSeconds(), remaining)));
            updateNewbieBossBar(player);
            checkNewbieArmor(player);
        } else if (storedUntil > 0L) {
            plugin.data().completeNewbie(player.getUniqueId());
            removeNewbieBossBar(player.getUniqueId());
        }
    }

    public void addNewbie(Player player) { addNewbie(player, plugin.settings().newbieSeconds()); }

    public void addNewbie(Player player, int seconds) {
        if (seconds <= 0) return;
        // The multiply is done in long, so 300 seconds gives now + 300,000 ms without int
        // overflow.
        long until = System.currentTimeMillis() + seconds * 1000L;
        newbieUntil.put(player.getUniqueId(), until);
        newbieDuration.put(player.getUniqueId(), seconds);
        plugin.data().setNewbieUntil(player.getUniqueId(), until);
        updateNewbieBossBar(player);
        checkNewbieArmor(player);
    }

    public void addRespawn(Player player) {
        if (!plugin.settings().respawnEnabled() || Players.hasPermission(player, "epicsafepvp.bypass.protection")) return;
        addRespawn(player, plugin.settings().respawnSeconds());
    }

    /**
     * This overload skips the enabled and bypass checks, and the time is never persisted.
     */
    public void addRespawn(Player player, int seconds) {
        if (seconds <= 0) return;
        respawnUntil.put(player.getUniqueId(), System.currentTimeMillis() + seconds * 1000L);
    }

    public boolean isProtected(Player player) { return remaining(player) > 0; }
    public boolean isNewbieProtected(Player player) { return remainingFrom(newbieUntil, player) > 0; }
    public boolean isRespawnProtected(Player player) { return remainingFrom(respawnUntil, player) > 0; }
    public int newbieRemaining(Player player) { return remainingFrom(newbieUntil, player); }

    public int remaining(Player player) {
        return Math.max(remainingFrom(newbieUntil, player), remainingFrom(respawnUntil, player));
    }

    /**
     * Ties go to "newbie", including when neither protection is active and both values are 0.
     */
    public String type(Player player) {
        int newbie = remainingFrom(newbieUntil, player);
        int respawn = remainingFrom(respawnUntil, player);
        return newbie >= respawn ? "newbie" : "respawn";
    }

    /**
     * With |= both removals still run when the first succeeds, and the player gets a single
     * message even if both kinds were removed.
     */
    public void removeOnAttack(Player attacker) {
        boolean removed = false;
        if (plugin.settings().newbieRemoveOnAttack()) removed |= removeNewbie(attacker, false);
        if (plugin.settings().respawnRemoveOnAttack()) removed |= respawnUntil.remove(attacker.getUniqueId()) != null;
        if (removed) plugin.lang().send(attacker, "protection.protection-removed-attack");
    }

    public boolean removeNewbie(Player player, boolean message) {
        UUID uuid = player.getUniqueId();
        cancelNewbieArmorTask(uuid);
        removeNewbieBossBar(uuid);
        newbieDuration.remove(uuid);
        // Removal is also reported when the period exists only in the store, for example after
        // handleQuit dropped the in-memory entry. Because of the short-circuit, the store is not
        // read when memory had an entry.
        boolean removed = newbieUntil.remove(uuid) != null || plugin.data().getNewbieUntil(uuid) > 0L;
        if (removed) plugin.data().completeNewbie(uuid);
        if (removed && message) plugin.lang().send(player, "protection.newbie-removed");
        return removed;
    }

    /**
     * Opens a 5,000 ms window, and wasRecentNewbieDeath drops the entry once it has lapsed.
     */
    public void markNewbieDeath(Player player) {
        recentNewbieDeaths.put(player.getUniqueId(), System.currentTimeMillis() + 5000L);
    }

    public boolean wasRecentNewbieDeath(Player player) {
        Long until = recentNewbieDeaths.get(player.getUniqueId());
        if (until == null) return false;
        if (until <= System.currentTimeMillis()) {
            recentNewbieDeaths.remove(player.getUniqueId());
            return false;
        }
        return true;
    }

    /**
     * Only the in-memory newbie time is dropped and the store is untouched, so loadStoredNewbie
     * can resume the period on the next join.
     */
    public void handleQuit(Player player) {
        UUID uuid = player.getUniqueId();
        cancelNewbieArmorTask(uuid);
        removeNewbieBossBar(uuid);
        if (!plugin.settings().newbiePersistDuringSession()) {
            newbieUntil.remove(uuid);
            newbieDuration.remove(uuid);
        }
        if (plugin.settings().respawnClearOnQuit()) respawnUntil.remove(uuid);
    }

    /**
     * Unlike removeNewbie, this always marks newbie completed and sends no message.
     */
    public void clear(Player player) {
        UUID uuid = player.getUniqueId();
        newbieUntil.remove(uuid);
        newbieDuration.remove(uuid);
        respawnUntil.remove(uuid);
        plugin.data().completeNewbie(uuid);
        cancelNewbieArmorTask(uuid);
        removeNewbieBossBar(uuid);
    }

    public void shutdown() {
        for (BukkitTask task : newbieArmorTasks.values()) task.cancel();
        newbieArmorTasks.clear();
        if (newbieBossBarTask != null) {
            newbieBossBarTask.cancel();
            newbieBossBarTask = null;
        }
        for (BossBar bar : newbieBossBars.values()) bar.removeAll();
        newbieBossBars.clear();
        newbieUntil.clear();
        newbieDuration.clear();
        respawnUntil.clear();
        recentNewbieDeaths.clear();
    }

    /**
     * An existing countdown is left running, so repeated calls while armored do not restart it.
     * Too little armor cancels a pending countdown only when cancel-if-removed is set.
     */
    public void checkNewbieArmor(Player player) {
        if (!plugin.settings().newbieArmorCancelEnabled()) return;
        if (!isNewbieProtected(player)) {
            cancelNewbieArmorTask(player.getUniqueId());
            removeNewbieBossBar(player.getUniqueId());
            return;
        }
        boolean hasEnough = countArmorPieces(player) >= plugin.settings().newbieArmorRequiredPieces();
        UUID uuid = player.getUniqueId();
        if (!hasEnough) {
            if (plugin.settings().newbieArmorCancelIfRemoved()) cancelNewbieArmorTask(uuid);
            return;
        }
        if (newbieArmorTasks.containsKey(uuid)) return;
        int seconds = plugin.settings().newbieArmorCountdownSeconds();
        plugin.lang().send(player, "protection.newbie-armor-countdown", Compat.map("seconds", String.valueOf(seconds)));
        // After the countdown, newbie protection ends if the player is still wearing enough armor.
        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
            public void run() {
                newbieArmorTasks.remove(uuid);
                Player online = Bukkit.getPlayer(uuid);
                if (online == null || !online.isOnline()) return;
                if (!isNewbieProtected(online)) return;
                // Armor is checked again when the task fires, because it may have been taken off
                // during the countdown.
                if (plugin.settings().newbieArmorCancelIfRemoved() && countArmorPieces(online) < plugin.settings().newbieArmorRequiredPieces()) return;
                if (removeNewbie(online, false)) plugin.lang().send(online, "protection.newbie-removed-armor");
            }
        }, Math.max(1, seconds) * 20L);
        newbieArmorTasks.put(uuid, task);
    }

    private void startNewbieBossBarTask() {
        if (!plugin.settings().newbieBossBarEnabled()) return;
        // The interval is at least 10 ticks, so a setting of 5 runs every 10 ticks.
        int interval = Math.max(10, plugin.settings().displayUpdateIntervalTicks());
        newbieBossBarTask = Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
            public void run() {
                // Reading the setting on each run lets a reload that disables bars hide them
                // without stopping the task.
                if (!plugin.settings().newbieBossBarEnabled()) {
                    clearNewbieBossBars();
                    return;
                }

                long now = System.currentTimeMillis();
                // A copy is walked because updateNewbieBossBar can drop an entry that expires
                // after now was read, which would break an iterator over the map itself.
                Iterator<Map.Entry<UUID, Long>> iterator = new HashMap<>(newbieUntil).entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<UUID, Long> entry = iterator.next();
                    UUID uuid = entry.getKey();
                    Long until = entry.getValue();
                    // Expired periods are completed here even for players who are offline.
                    if (until == null || until <= now) {
                        newbieUntil.remove(uuid);
                        newbieDuration.remove(uuid);
                        removeNewbieBossBar(uuid);
                        plugin.data().completeNewbie(uuid);
                        continue;
                    }

                    Player player = Bukkit.getPlayer(uuid);
                    // An offline player keeps the remaining time and loses only the bar.
                    if (player == null || !player.isOnline()) {
                        removeNewbieBossBar(uuid);
                        continue;
                    }
                    updateNewbieBossBar(player);
                }
            }
        }, interval, interval);
    }

    private void updateNewbieBossBar(Player player) {
        if (!plugin.settings().newbieBossBarEnabled()) {
            removeNewbieBossBar(player.getUniqueId());
            return;
        }
        // newbieRemaining can itself expire the entry and remove the bar.
        int remaining = newbieRemaining(player);
        if (remaining <= 0) {
            removeNewbieBossBar(player.getUniqueId());
            return;
        }
        BossBar bar = newbieBossBars.get(player.getUniqueId());
        if (bar == null) {
            bar = Bukkit.createBossBar("", parseNewbieBossBarColor(), parseNewbieBossBarStyle());
            newbieBossBars.put(player.getUniqueId(), bar);
        }
        // Checking membership first keeps the same player from being added to the bar twice.
        if (!bar.getPlayers().contains(player)) bar.addPlayer(player);
        bar.setColor(parseNewbieBossBarColor());
        bar.setStyle(parseNewbieBossBarStyle());
        bar.setTitle(plugin.lang().color(formatNewbieBossBar(player, remaining)));
        // For example, 45 seconds left of 60 gives progress 0.75. Raising the duration to at least
        // the remaining time keeps progress from going above 1, and the minimum of 1 avoids
        // dividing by zero.
        int duration = newbieDuration.getOrDefault(player.getUniqueId(), plugin.settings().newbieSeconds());
        duration = Math.max(remaining, Math.max(1, duration));
        double progress = Math.max(0.0D, Math.min(1.0D, remaining / (double) duration));
        bar.setProgress(progress);
    }

    private String formatNewbieBossBar(Player player, int seconds) {
        String template = plugin.lang().raw(plugin.settings().newbieBossBarMessageKey());
        // Fall back to the configured message when the language key is absent.
        if (template.startsWith("§cMissing message:")) template = plugin.settings().newbieBossBarMessage();
        // Each of the time placeholders becomes the same remaining seconds, and %player% becomes
        // the player's name.
        return template
                .replace("%seconds%", String.valueOf(seconds))
                .replace("%time%", String.valueOf(seconds))
                .replace("%player%", player.getName())
                .replace("%epicsafepvp_newbie_time%", String.valueOf(seconds))
                .replace("%epicsafepvp_newbie_remaining%", String.valueOf(seconds));
    }

    private void clearNewbieBossBars() {
        for (BossBar bar : newbieBossBars.values()) bar.removeAll();
        newbieBossBars.clear();
    }

    private void removeNewbieBossBar(UUID uuid) {
        BossBar bar = newbieBossBars.remove(uuid);
        if (bar != null) bar.removeAll();
    }

    private BarColor parseNewbieBossBarColor() {
        // An unknown or null name falls back to GREEN, because toUpperCase on null and valueOf on
        // a bad name both throw.
        try { return BarColor.valueOf(plugin.settings().newbieBossBarColor().toUpperCase()); } catch (Exception ignored) { return BarColor.GREEN; }
    }

    private BarStyle parseNewbieBossBarStyle() {
        // Falls back to SOLID in the same way.
        try { return BarStyle.valueOf(plugin.settings().newbieBossBarStyle().toUpperCase()); } catch (Exception ignored) { return BarStyle.SOLID; }
    }

    private int countArmorPieces(Player player) {
        int total = 0;
        // Counts the armor slots, which may include null or air entries that isArmor rejects.
        for (ItemStack item : player.getInventory().getArmorContents()) if (isArmor(item)) total++;
        return total;
    }

    private boolean isArmor(ItemStack item) {
        if (item == null || item.getType().isAir()) return false;
        Material type = item.getType();
        String name = type.name();
        if (name.endsWith("_HELMET") || name.endsWith("_CHESTPLATE") || name.endsWith("_LEGGINGS") || name.endsWith("_BOOTS")) return true;
        if (type == Material.TURTLE_HELMET) return true;
        // Elytra counts as armor only when the setting allows it.
        if (plugin.settings().newbieArmorCountElytra() && type == Material.ELYTRA) return true;
        return false;
    }

    private void cancelNewbieArmorTask(UUID uuid) {
        BukkitTask task = newbieArmorTasks.remove(uuid);
        if (task != null) task.cancel();
    }

    // Returns whole seconds left; expired entries are dropped, and expired newbie protection is marked completed.
    private int remainingFrom(Map<UUID, Long> map, Player player) {
        Long until = map.get(player.getUniqueId());
        if (until == null) return 0;
        if (until <= System.currentTimeMillis()) {
            map.remove(player.getUniqueId());
            if (map == newbieUntil) {
                plugin.data().completeNewbie(player.getUniqueId());
                newbieDuration.remove(player.getUniqueId());
                removeNewbieBossBar(player.getUniqueId());
            }
            return 0;
        }
        // Rounds up, so 1,001 ms left reports 2 seconds, and a live entry always reports at least
        // 1.
        return (int) Math.ceil((until - System.currentTimeMillis()) / 1000.0);
    }
}
