/*
 * Keeps a combat tag per player with an expiry time, an optional enemy and the tag length, and,
 * while a player is tagged, takes away flight (vanilla and through the Essentials hook) and,
 * depending on settings, closes the inventory, strips invisibility and runs console commands.
 * tag() sets the expiry and applies restrictions only when the player was not already tagged.
 * isTagged() expires stale tags lazily by calling untag(), which puts back the saved flight state
 * and removes the boss bar. A repeating task started in the constructor re-disables flight and
 * refreshes the action bar and boss bar for each tagged online player. shutdown() restores flight,
 * cancels that task and removes every bar.
 */
package com.zenrilix.epicsafepvp.protection;

import com.zenrilix.epicsafepvp.EpicSafePvp;
import com.zenrilix.epicsafepvp.util.Compat;
import com.zenrilix.epicsafepvp.util.Players;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

public final class CombatManager {
    private final EpicSafePvp plugin;
    /**
     * Expiry time in epoch milliseconds per player; untag() uses the presence of a key to decide
     * whether the end message is sent.
     */
    private final Map<UUID, Long> taggedUntil = new HashMap<>();
    private final Map<UUID, UUID> currentEnemy = new HashMap<>();
    /**
     * Seconds of the latest tag, used as the full length for boss bar progress and bar symbols, so
     * a re-tag with a different time changes the scale.
     */
    private final Map<UUID, Integer> taggedDuration = new HashMap<>();
    /**
     * Flight state captured when restrictions are first applied; together with the three maps
     * below it is the restore target, removed again in restoreCombatRestrictions.
     */
    private final Map<UUID, Boolean> previousAllowFlight = new HashMap<>();
    private final Map<UUID, Boolean> previousFlying = new HashMap<>();
    private final Map<UUID, Boolean> previousEssentialsFlyMode = new HashMap<>();
    private final Map<UUID, Boolean> previousEssentialsFlying = new HashMap<>();
    /**
     * One boss bar per tagged player, created on first display in updateBossBar.
     */
    private final Map<UUID, BossBar> bossBars = new HashMap<>();
    private BukkitTask displayTask;

    /**
     * The display task starts here, so settings must already be loaded; its interval is read only
     * once, at this point.
     */
    public CombatManager(EpicSafePvp plugin) {
        this.plugin = plugin;
        startDisplayTask();
    }

    public void tag(Player player) { tag(player, null, plugin.settings().combatSeconds(), true); }
    public void tag(Player player, Player enemy) { tag(player, enemy, plugin.settings().combatSeconds(), true); }

    public void tag(Player player, int seconds, boolean notify) { tag(player, null, seconds, notify); }

    /**
     * Returns without tagging when combat is disabled, the player has the combat bypass
     * permission, or seconds is zero or less. Otherwise the expiry is replaced, not extended:
     * seconds 15 gives now + 15000 ms, even if a longer tag was running.
     */
    public void tag(Player player, Player enemy, int seconds, boolean notify) {
        if (!plugin.settings().combatEnabled() || Players.hasPermission(player, "epicsafepvp.bypass.combat")) return;
        if (seconds <= 0) return;
        long until = System.currentTimeMillis() + seconds * 1000L;
        // Read before the new expiry is stored; if an expired tag is still stored, isTagged clears
        // it through untag (sending the end message) and the player counts as newly tagged.
        boolean wasTagged = isTagged(player);
        taggedUntil.put(player.getUniqueId(), until);
        taggedDuration.put(player.getUniqueId(), seconds);
        // A null, offline or self enemy leaves any previously stored enemy in place.
        if (enemy != null && enemy.isOnline() && !enemy.equals(player)) currentEnemy.put(player.getUniqueId(), enemy.getUniqueId());
        // Restrictions and the tagged message only happen on the change from untagged to tagged,
        // so repeated hits do not re-save flight state or spam messages.
        if (!wasTagged) applyCombatRestrictions(player);
        if (notify && !wasTagged) plugin.lang().send(player, "combat.tagged", Compat.map("seconds", String.valueOf(seconds)));
        updateDisplay(player);
    }

    /**
     * Has side effects: an expired tag is ended here through untag with notification, which also
     * restores flight, so any caller, including the display task, can end a tag.
     */
    public boolean isTagged(Player player) {
        Long until = taggedUntil.get(player.getUniqueId());
        if (until == null) return false;
        if (until <= System.currentTimeMillis()) { untag(player, true); return false; }
        return true;
    }

    /**
     * Rounds up, so 1200 ms left gives ceil(1.2) = 2; after expiry it returns 0 without untagging.
     */
    public int remaining(Player player) {
        Long until = taggedUntil.get(player.getUniqueId());
        if (until == null) return 0;
        long left = Math.max(0, until - System.currentTimeMillis());
        return (int) Math.ceil(left / 1000.0);
    }

    public UUID enemyId(Player player) { return currentEnemy.get(player.getUniqueId()); }

    /**
     * A stored enemy who is no longer online is forgotten here and null is returned.
     */
    public Player enemy(Player player) {
        UUID id = currentEnemy.get(player.getUniqueId());
        if (id == null) return null;
        Player enemy = Bukkit.getPlayer(id);
        if (enemy == null || !enemy.isOnline()) { currentEnemy.remove(player.getUniqueId()); return null; }
        return enemy;
    }

    public void untag(Player player) { untag(player, true); }

    /**
     * Flight restore and boss bar removal run even when the player was not tagged; the end message
     * needs a stored tag, notify and an online player.
     */
    public void untag(Player player, boolean notify) {
        boolean wasTagged = taggedUntil.containsKey(player.getUniqueId());
        taggedUntil.remove(player.getUniqueId());
        currentEnemy.remove(player.getUniqueId());
        taggedDuration.remove(player.getUniqueId());
        restoreCombatRestrictions(player);
        removeBossBar(player);
        if (notify && wasTagged && player.isOnline()) plugin.lang().send(player, "combat.ended");
    }

    public void shutdown() {
        // Tags end here, so flight taken for combat is given back first.
        for (Player player : plugin.getServer().getOnlinePlayers()) restoreCombatRestrictions(player);
        taggedUntil.clear();
        currentEnemy.clear();
        taggedDuration.clear();
        previousAllowFlight.clear();
        previousFlying.clear();
        previousEssentialsFlyMode.clear();
        previousEssentialsFlying.clear();
        // The task is cancelled before bars are removed so it cannot create new ones.
        if (displayTask != null) displayTask.cancel();
        for (BossBar bar : bossBars.values()) bar.removeAll();
        bossBars.clear();
    }

    private void applyCombatRestrictions(Player player) {
        boolean bypassCombat = Players.hasPermission(player, "epicsafepvp.bypass.combat");
        boolean bypassFlight = Players.hasPermission(player, "epicsafepvp.bypass.flight");

        // Flight is saved from the current state and removed before the combat bypass check, so a
        // flight bypass is checked on its own.
        if (!bypassFlight) disableCombatFlight(player, true, true);
        if (bypassCombat) return;

        if (plugin.settings().closeInventoryOnTag()) {
            // Any failure while closing is ignored so the later steps still run.
            try { player.closeInventory(); } catch (Throwable ignored) {}
        }
        if (plugin.settings().removeInvisibilityOnTag() && player.hasPotionEffect(PotionEffectType.INVISIBILITY)) {
            player.removePotionEffect(PotionEffectType.INVISIBILITY);
            plugin.lang().send(player, "combat.invisibility-removed");
        }
        if (plugin.settings().runDisguiseRemoveCommands()) {
            for (String command : plugin.settings().disguiseRemoveCommands()) {
                if (command == null || command.trim().isEmpty()) continue;
                // Blank entries are skipped; %player% is replaced with the player's name and the
                // command runs as the console.
                plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), command.replace("%player%", player.getName()));
            }
        }
    }

    /**
     * Keeps combat flight consistently disabled.
     *
     * Called by the display task for every tagged player.
     */
    private void enforceCombatRestrictions(Player player) {
        if (!plugin.settings().enforceFlightWhileTagged()) return;
        if (Players.hasPermission(player, "epicsafepvp.bypass.flight")) return;
        if (!plugin.settings().disableFlightOnTag()) return;

        // Passes false so no Essentials command is dispatched on every task run; only the hook's
        // disable and the vanilla flags are applied.
        forceDisableFlightNow(player, false);
    }

    /**
     * On-demand re-disable; unlike the task path it ignores enforceFlightWhileTagged, and its
     * isTagged check may end an expired tag.
     */
    public void enforceFlight(Player player) {
        if (player == null || !isTagged(player)) return;
        if (Players.hasPermission(player, "epicsafepvp.bypass.flight")) return;
        if (!plugin.settings().disableFlightOnTag()) return;

        forceDisableFlightNow(player, false);
    }

    /**
     * notify sends the flight-disabled message; preserveCurrentAsPrevious chooses whether the
     * current state or no flight becomes the restore target.
     */
    private void disableCombatFlight(Player player, boolean notify, boolean preserveCurrentAsPrevious) {
        if (!plugin.settings().disableFlightOnTag()) return;

        UUID uuid = player.getUniqueId();
        boolean allow = player.getAllowFlight();
        boolean flying = player.isFlying();
        Boolean essFlyMode = null;
        Boolean essFlying = null;

        if (plugin.settings().essentialsFlightHookEnabled() && plugin.essentialsFlight() != null) {
            essFlyMode = plugin.essentialsFlight().isFlyMode(player);
            essFlying = plugin.essentialsFlight().isFlying(player);
        }

        boolean essentialsActive = Boolean.TRUE.equals(essFlyMode) || Boolean.TRUE.equals(essFlying);
        // A player with no flight anywhere gets nothing saved, so restoreCombatRestrictions later
        // leaves flight alone for them.
        if (!allow && !flying && !essentialsActive) return;

        // Preserve the original state only on the first enforce cycle after tagging.
        // After that, our own forced "false" state must not overwrite the restore state.
        if (!previousAllowFlight.containsKey(uuid)) {
            if (preserveCurrentAsPrevious) {
                previousAllowFlight.put(uuid, allow);
                previousFlying.put(uuid, flying);
                if (essFlyMode != null) previousEssentialsFlyMode.put(uuid, essFlyMode);
                if (essFlying != null) previousEssentialsFlying.put(uuid, essFlying);
            } else {
                // With preservation off the restore target is all false, so restoring turns flight
                // off rather than back on.
                previousAllowFlight.put(uuid, Boolean.FALSE);
                previousFlying.put(uuid, Boolean.FALSE);
                previousEssentialsFlyMode.put(uuid, Boolean.FALSE);
                previousEssentialsFlying.put(uuid, Boolean.FALSE);
            }
        }

        // Disable first.
        forceDisableFlightNow(player, plugin.settings().essentialsFlightForceDisableCommand());

        // Repeat the disable after 1, 5 and 20 ticks while the player stays tagged.
        if (plugin.settings().essentialsFlightEnforceDelayed()) {
            // Each delayed run first checks the player is online and still tagged; 20 ticks is
            // about one second at the normal tick rate.
            plugin.getServer().getScheduler().runTaskLater(plugin, new Runnable() {
                @Override public void run() {
                    if (player.isOnline() && isTagged(player)) forceDisableFlightNow(player, plugin.settings().essentialsFlightForceDisableCommand());
                }
            }, 1L);
            plugin.getServer().getScheduler().runTaskLater(plugin, new Runnable() {
                @Override public void run() {
                    if (player.isOnline() && isTagged(player)) forceDisableFlightNow(player, plugin.settings().essentialsFlightForceDisableCommand());
                }
            }, 5L);
            plugin.getServer().getScheduler().runTaskLater(plugin, new Runnable() {
                @Override public void run() {
                    if (player.isOnline() && isTagged(player)) forceDisableFlightNow(player, plugin.settings().essentialsFlightForceDisableCommand());
                }
            }, 20L);
        }

        if (notify) plugin.lang().send(player, "combat.flight-disabled");
    }

    /**
     * The Essentials hook goes first so it cannot turn flight back on after the vanilla flags are
     * cleared; setFlying(false) comes before setAllowFlight(false), and errors from either are
     * ignored.
     */
    private void forceDisableFlightNow(Player player, boolean dispatchEssentialsCommand) {
        if (plugin.settings().essentialsFlightHookEnabled() && plugin.essentialsFlight() != null) {
            plugin.essentialsFlight().disableFlight(player, dispatchEssentialsCommand);
        }
        try {
            if (player.isFlying()) player.setFlying(false);
        } catch (IllegalArgumentException ignored) {
        }
        try {
            if (player.getAllowFlight()) player.setAllowFlight(false);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Saved values are removed before the restoreFlightAfterCombat check, so with restore turned
     * off the saved state is discarded rather than kept.
     */
    private void restoreCombatRestrictions(Player player) {
        UUID uuid = player.getUniqueId();
        Boolean allow = previousAllowFlight.remove(uuid);
        Boolean flying = previousFlying.remove(uuid);
        Boolean essFlyMode = previousEssentialsFlyMode.remove(uuid);
        Boolean essFlying = previousEssentialsFlying.remove(uuid);
        if (!plugin.settings().restoreFlightAfterCombat()) return;

        if (plugin.settings().essentialsFlightHookEnabled() && plugin.settings().essentialsFlightRestorePreviousState() && plugin.essentialsFlight() != null) {
            // Essentials state is restored before the vanilla flags, which are then set from the
            // saved values.
            plugin.essentialsFlight().restoreFlight(player, essFlyMode, essFlying, plugin.settings().essentialsFlightForceDisableCommand());
        }
        if (allow != null) player.setAllowFlight(allow);
        // setFlying(true) is only tried when flight was both allowed and active, since Bukkit
        // rejects flying without allow-flight; null values leave flight untouched.
        if (allow != null && allow && flying != null && flying) {
            try { player.setFlying(true); } catch (IllegalArgumentException ignored) {}
        }
    }

    private void startDisplayTask() {
        if (displayTask != null) displayTask.cancel();
        // First run after 20 ticks, then every configured interval; the isTagged check also
        // expires stale tags for online players.
        displayTask = plugin.getServer().getScheduler().runTaskTimer(plugin, new Runnable() {
            @Override public void run() {
                for (Player player : plugin.getServer().getOnlinePlayers()) {
                    if (isTagged(player)) {
                        enforceCombatRestrictions(player);
                        updateDisplay(player);
                    }
                }
            }
        }, 20L, plugin.settings().displayUpdateIntervalTicks());
    }

    private void updateDisplay(Player player) {
        if (!isTagged(player)) return;
        if (plugin.settings().displayActionBarEnabled()) sendActionBar(player);
        // A disabled boss bar setting removes any existing bar on the next refresh.
        if (plugin.settings().displayBossBarEnabled()) updateBossBar(player); else removeBossBar(player);
    }

    private void sendActionBar(Player player) {
        String template = plugin.lang().raw(plugin.settings().displayActionBarMessageKey());
        // Falls back to the configured message when the language file returns its missing-message
        // text.
        if (template.startsWith("§cMissing message:")) template = plugin.settings().displayActionBarMessage();
        String message = formatDisplay(player, template);
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(plugin.lang().color(message)));
    }

    private void updateBossBar(Player player) {
        // The bar is built with an empty title, which is set below on every refresh.
        BossBar bar = bossBars.computeIfAbsent(player.getUniqueId(), id -> {
            BossBar created = Bukkit.createBossBar("", parseColor(), parseStyle());
            created.addPlayer(player);
            return created;
        });
        // Re-adds the player if they are no longer a viewer of their bar.
        if (!bar.getPlayers().contains(player)) bar.addPlayer(player);
        // Colour and style are reapplied each refresh so settings changes show up on existing
        // bars.
        bar.setColor(parseColor());
        bar.setStyle(parseStyle());
        String template = plugin.lang().raw(plugin.settings().displayBossBarMessageKey());
        if (template.startsWith("§cMissing message:")) template = plugin.settings().displayBossBarMessage();
        bar.setTitle(plugin.lang().color(formatDisplay(player, template)));
        int duration = Math.max(1, taggedDuration.getOrDefault(player.getUniqueId(), plugin.settings().combatSeconds()));
        // Clamped to 0..1; remaining 6 of a 15 second tag gives 0.4.
        double progress = Math.max(0.0, Math.min(1.0, (double) remaining(player) / duration));
        bar.setProgress(progress);
    }

    private void removeBossBar(Player player) {
        BossBar bar = bossBars.remove(player.getUniqueId());
        if (bar != null) bar.removeAll();
    }

    private String formatDisplay(Player player, String template) {
        int remaining = remaining(player);
        int total = plugin.settings().displayActionBarTotalBars();
        int duration = Math.max(1, taggedDuration.getOrDefault(player.getUniqueId(), plugin.settings().combatSeconds()));
        // Bars are rounded up: total 10, remaining 6, duration 15 gives ceil(4.0) = 4 left and 6
        // passed.
        int left = Math.max(0, Math.min(total, (int) Math.ceil(((double) remaining / duration) * total)));
        int passed = Math.max(0, total - left);
        String symbol = plugin.settings().displayActionBarSymbol();
        Player enemy = enemy(player);
        String enemyName = enemy != null ? enemy.getName() : "-";
        // Enemy health is rounded up and never negative; without an enemy the name is "-" and the
        // health "0".
        String enemyHealth = enemy != null ? String.valueOf((int) Math.ceil(Math.max(0.0, enemy.getHealth()))) : "0";
        int newbieLeft = plugin.protection().newbieRemaining(player);
        String newbieActive = newbieLeft > 0 ? "true" : "false";
        String pvpMode = plugin.pvpMode().isEnabled(player) ? "on" : "off";
        // Each replace is literal text, and both the epicsafepvp and epikpvpprotect prefixes of
        // every placeholder are filled in.
        String message = template
                .replace("<time>", String.valueOf(remaining))
                .replace("%epicsafepvp_combat_time%", String.valueOf(remaining))
                .replace("%epikpvpprotect_combat_time%", String.valueOf(remaining))
                .replace("<barsLeft>", Compat.repeat(symbol, left))
                .replace("<barsPassed>", Compat.repeat(symbol, passed))
                .replace("%epicsafepvp_bars_left%", Compat.repeat(symbol, left))
                .replace("%epikpvpprotect_bars_left%", Compat.repeat(symbol, left))
                .replace("%epicsafepvp_bars_passed%", Compat.repeat(symbol, passed))
                .replace("%epikpvpprotect_bars_passed%", Compat.repeat(symbol, passed))
                .replace("%epicsafepvp_current_enemy%", enemyName)
                .replace("%epikpvpprotect_current_enemy%", enemyName)
                .replace("%epicsafepvp_current_enemy_health%", enemyHealth)
                .replace("%epikpvpprotect_current_enemy_health%", enemyHealth)
                .replace("%player_name%", player.getName())
                .replace("%epicsafepvp_kills%", String.valueOf(plugin.stats().kills(player)))
                .replace("%epikpvpprotect_kills%", String.valueOf(plugin.stats().kills(player)))
                .replace("%epicsafepvp_deaths%", String.valueOf(plugin.stats().deaths(player)))
                .replace("%epikpvpprotect_deaths%", String.valueOf(plugin.stats().deaths(player)))
                .replace("%epicsafepvp_killstreak%", String.valueOf(plugin.stats().streak(player)))
                .replace("%epikpvpprotect_killstreak%", String.valueOf(plugin.stats().streak(player)))
                .replace("%epicsafepvp_newbie%", newbieActive)
                .replace("%epicsafepvp_newbie_active%", newbieActive)
                .replace("%epicsafepvp_newbie_time%", String.valueOf(newbieLeft))
                .replace("%epicsafepvp_newbie_remaining%", String.valueOf(newbieLeft))
                .replace("%epicsafepvp_pvp_mode%", pvpMode)
                .replace("%epicsafepvp_combat_tagged%", isTagged(player) ? "true" : "false");
        // PlaceholderAPI runs last, so its placeholders see the text after the internal
        // substitutions.
        return applyPlaceholderApi(player, message);
    }

    private String applyPlaceholderApi(Player player, String message) {
        if (!plugin.settings().displayPlaceholderApi()) return message;
        // Reflection keeps PlaceholderAPI optional at runtime; any reflective failure, including
        // an exception from setPlaceholders, returns the message unchanged.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") == null) return message;
        try {
            Class<?> clazz = Class.forName("me.clip.placeholderapi.PlaceholderAPI");
            Method method = clazz.getMethod("setPlaceholders", Player.class, String.class);
            Object result = method.invoke(null, player, message);
            // A non-String result falls back to the input message.
            return result instanceof String ? (String) result : message;
        } catch (ReflectiveOperationException ignored) {
            return message;
        }
    }

    private BarColor parseColor() {
        // An unknown or null colour name falls back to RED.
        try { return BarColor.valueOf(plugin.settings().displayBossBarColor().toUpperCase()); }
        catch (Exception ex) { return BarColor.RED; }
    }

    private BarStyle parseStyle() {
        // An unknown or null style name falls back to SOLID.
        try { return BarStyle.valueOf(plugin.settings().displayBossBarStyle().toUpperCase()); }
        catch (Exception ex) { return BarStyle.SOLID; }
    }
}
