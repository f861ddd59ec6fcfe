/*
 * Records deaths and kills and hands out kill rewards at MONITOR priority, after the other death
 * handlers have run. A death is counted unless it was a newbie death and counting those is off. A
 * kill is credited only to another player in an allowed world, and only when newbie rules and
 * anti-farm rules allow it. A credited kill returns the new streak. That streak fills a shared
 * placeholder map used by reward commands, streak messages and milestone commands, and then the
 * killer's health and food are restored.
 */
package com.zenrilix.epicsafepvp.listener;

import com.zenrilix.epicsafepvp.EpicSafePvp;
import com.zenrilix.epicsafepvp.util.Compat;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

public final class StatsListener implements Listener {
    private final EpicSafePvp plugin;

    public StatsListener(EpicSafePvp plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();

        if (!plugin.settings().isWorldAllowed(victim.getWorld())) {
            return;
        }

        // Because this handler runs at MONITOR, the LOWEST-priority newbie death handler has
        // already marked this death if it applied.
        boolean newbieDeath = plugin.protection().wasRecentNewbieDeath(victim);
        if (!newbieDeath || plugin.settings().newbieCountDeathStats()) {
            plugin.stats().addDeath(victim, plugin.settings().killStreakResetOnDeath());
        }

        Player killer = victim.getKiller();
        if (killer == null || killer.equals(victim)) return;
        // The killer's world must be allowed too, not only the victim's.
        if (!plugin.settings().isWorldAllowed(killer.getWorld())) {
            return;
        }

        if (newbieDeath && plugin.settings().newbieDisableKillerRewards()) {
            return;
        }

        if (antiFarmBlocked(killer, victim)) return;

        // addKill returns the killer's streak after this kill, and the milestone checks below use
        // that value.
        int streak = plugin.stats().addKill(killer);
        Map<String, String> placeholders = placeholders(killer, victim, streak);

        if (plugin.settings().killRewardsEnabled()) {
            runCommands(plugin.settings().killRewardCommands(), placeholders);
            playSound(killer, plugin.settings().killRewardSound());
        }

        if (plugin.settings().killStreakEnabled()) {
            // The personal message goes out on every kill when that setting is on, and otherwise
            // only on configured milestone streaks.
            if (plugin.settings().killStreakMessageEveryKill() || plugin.settings().killStreakMilestones().contains(streak)) {
                plugin.lang().send(killer, "streak.personal", placeholders);
            }
            if (plugin.settings().killStreakBroadcast() && plugin.settings().killStreakMilestones().contains(streak)) {
                Bukkit.broadcastMessage(plugin.lang().format("streak.broadcast", placeholders));
            }
            List<String> milestoneCommands = plugin.settings().killStreakCommands(streak);
            if (!milestoneCommands.isEmpty()) {
                runCommands(milestoneCommands, placeholders);
            }
        }

        restoreKiller(killer);
    }

    /**
     * When anti-farm does not disable rewards, nothing is blocked. Otherwise the stored result for
     * this pair is reused if one exists; when none exists, the check is run here. That happens,
     * for example, when the loot listener returned before reaching its own anti-farm check.
     */
    private boolean antiFarmBlocked(Player killer, Player victim) {
        if (!plugin.settings().antiFarmDisableKillRewards()) return false;
        if (plugin.loot().hasLastAntiFarmResult(killer, victim)) {
            return plugin.loot().wasLastAntiFarmBlocked(killer, victim);
        }
        // The result it stores is read back at once, so it never stands in for a later death.
        plugin.loot().isAntiFarmBlocked(killer, victim);
        return plugin.loot().wasLastAntiFarmBlocked(killer, victim);
    }

    private Map<String, String> placeholders(Player killer, Player victim, int streak) {
        Map<String, String> map = new HashMap<>();
        map.put("killer", killer.getName());
        map.put("killer_uuid", killer.getUniqueId().toString());
        map.put("victim", victim.getName());
        map.put("victim_uuid", victim.getUniqueId().toString());
        map.put("streak", String.valueOf(streak));
        // Kills and deaths are read after addKill, so the counts include this kill.
        map.put("kills", String.valueOf(plugin.stats().kills(killer)));
        map.put("deaths", String.valueOf(plugin.stats().deaths(killer)));
        return map;
    }

    private void runCommands(List<String> commands, Map<String, String> placeholders) {
        for (String command : commands) {
            if (command == null || Compat.isBlank(command)) continue;
            String parsed = replace(command, placeholders);
            // dispatchCommand takes the command without a leading slash, so a configured "/give
            // ..." still works.
            if (parsed.startsWith("/")) parsed = parsed.substring(1);
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), parsed);
        }
    }

    /**
     * Each key is replaced in both %key% and {key} form; for example, "give %killer% diamond" and
     * "give {killer} diamond" both become "give Steve diamond" for a killer named Steve.
     */
    private String replace(String input, Map<String, String> placeholders) {
        String out = input;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            out = out.replace("%" + entry.getKey() + "%", entry.getValue());
            out = out.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return out;
    }

    private void restoreKiller(Player killer) {
        if (!plugin.settings().restoreOnKillEnabled()) return;

        // Health is capped at the max-health attribute, or at 20 if the attribute is missing. The
        // floor of 0.1 keeps the value above zero, so setting it can never kill the killer.
        // Example: 14 health + 10 with max 20 gives 20.
        AttributeInstance maxHealthAttribute = killer.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        double maxHealth = maxHealthAttribute == null ? 20.0D : maxHealthAttribute.getValue();
        double newHealth = Math.min(maxHealth, killer.getHealth() + plugin.settings().restoreOnKillHealth());
        killer.setHealth(Math.max(0.1D, newHealth));

        // Food is capped at 20, and the floor of 0 catches a negative configured amount.
        int newFood = Math.min(20, killer.getFoodLevel() + plugin.settings().restoreOnKillFood());
        killer.setFoodLevel(Math.max(0, newFood));
    }

    /**
     * A blank value or "none" means no sound. Other values are upper-cased to an enum name, so
     * "entity_player_levelup" becomes ENTITY_PLAYER_LEVELUP. An unknown name makes valueOf throw,
     * and that is logged only in debug mode.
     */
    private void playSound(Player player, String value) {
        if (value == null || Compat.isBlank(value) || value.equalsIgnoreCase("none")) return;
        try {
            player.playSound(player.getLocation(), Sound.valueOf(value.toUpperCase(Locale.ROOT)), 0.75f, 1.2f);
        } catch (IllegalArgumentException ignored) {
            if (plugin.settings().debug()) {
                plugin.getLogger().warning("Invalid kill reward sound: " + value);
            }
        }
    }
}
