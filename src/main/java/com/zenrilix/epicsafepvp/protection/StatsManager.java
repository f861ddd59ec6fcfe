/*
 * Counts kills, deaths and current kill streaks per player in memory, and tracks the highest
 * streak reached along with its holder. A kill raises both the kill count and the streak, and a
 * death may reset the streak.
 */
package com.zenrilix.epicsafepvp.protection;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

public final class StatsManager {
    private final Map<UUID,Integer> kills = new HashMap<>();
    private final Map<UUID,Integer> deaths = new HashMap<>();
    private final Map<UUID,Integer> streaks = new HashMap<>();
    /**
     * This is a record, so it is not lowered when the holder's streak resets on death. It is
     * recomputed only when the holder is reset.
     */
    private int highestStreak = 0;
    private UUID highestStreakPlayer;

    public int addKill(Player player) {
        UUID id = player.getUniqueId();
        kills.merge(id, 1, Integer::sum);
        // merge returns the new value, so an existing streak of 2 becomes 3 and is returned.
        int streak = streaks.merge(id, 1, Integer::sum);
        // The strict comparison means a tie keeps the earlier holder.
        if (streak > highestStreak) { highestStreak = streak; highestStreakPlayer = id; }
        return streak;
    }

    public void addDeath(Player player, boolean resetStreak) {
        UUID id = player.getUniqueId();
        deaths.merge(id, 1, Integer::sum);
        if (resetStreak) streaks.remove(id);
    }

    public int kills(Player player) { return kills.getOrDefault(player.getUniqueId(), 0); }
    public int deaths(Player player) { return deaths.getOrDefault(player.getUniqueId(), 0); }
    public int streak(Player player) { return streaks.getOrDefault(player.getUniqueId(), 0); }
    public int highestStreak() { return highestStreak; }
    public UUID highestStreakPlayer() { return highestStreakPlayer; }

    public void reset(Player player) {
        UUID id = player.getUniqueId();
        kills.remove(id); deaths.remove(id); streaks.remove(id);
        if (id.equals(highestStreakPlayer)) recalculateHighestStreak();
    }

    /**
     * Takes the highest current streak, so streaks of 3 and 5 give 5. With no streaks left, the
     * record becomes 0 and the holder null.
     */
    private void recalculateHighestStreak() {
        highestStreak = 0; highestStreakPlayer = null;
        for (Map.Entry<UUID,Integer> entry : streaks.entrySet()) {
            int streak = entry.getValue() == null ? 0 : entry.getValue();
            if (streak > highestStreak) { highestStreak = streak; highestStreakPlayer = entry.getKey(); }
        }
    }

    public void clear() { kills.clear(); deaths.clear(); streaks.clear(); highestStreak = 0; highestStreakPlayer = null; }
}
