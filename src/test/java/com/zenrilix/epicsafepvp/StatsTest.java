/*
 * Checks kill rewards, kill streaks and restore-on-kill together, configured as nested maps
 * through Stand.config. It then sets a bad sound name to see the warning and the silent kill that
 * follows.
 */
package com.zenrilix.epicsafepvp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StatsTest {
    @TempDir
    Path root;

    @Test
    void killsRunRewardsStreaksAndRestore() {
        Stand stand = new Stand(root);
        // The leading slash of /give is dropped on dispatch, and the blank command dispatches
        // nothing between the give and the sound. Milestone 2 adds a broadcast and its own
        // command, while every runs on each kill.
        stand.config("protection.newbie.enabled", false,
                "kill-rewards", Map.of("enabled", true, "commands", List.of("say %killer% killed {victim}", "/give %killer% diamond", " ")),
                "kill-streak", Map.of("enabled", true, "broadcast-milestones", true, "milestones", List.of(2, 0),
                        "commands", Map.of(2, List.of("say two for %killer%"), "every", List.of("say streak %streak% kills %kills%"))),
                "restore-on-kill", Map.of("enabled", true, "health", 6, "food", 5));
        // Steve is hit for 15 first, from 20 down to 5. restore-on-kill adds 6 health to reach 11,
        // and food stays at 20.
        String out = stand.run("join Steve", "join Alex", "join Bob", "hit Alex Steve 15", "kill Alex Steve", "show Steve", "kill Bob Steve");
        assertTrue(out.contains("[Dispatch] say Steve killed Alex\n[Dispatch] give Steve diamond\n* Steve hears ENTITY_PLAYER_LEVELUP\n"
                + "[Dispatch] say streak 1 kills 1"), out);
        assertTrue(out.contains("Steve: health 11.0, food 20"), out);
        assertTrue(out.contains("[Steve] Kill streak: 2 (killed Bob)\n[Broadcast] Steve is on a 2 kill streak!\n"
                + "[Dispatch] say two for Steve\n[Dispatch] say streak 2 kills 2"), out);

        // The invalid sound is reported as a config warning, and the next kill plays nothing.
        // Steve's death brings his streak back to 0.
        out = stand.config("kill-rewards.sound", "NOT_A_SOUND");
        assertTrue(out.contains("Config warning: Invalid kill-rewards.sound: NOT_A_SOUND"), out);
        out = stand.run("kill Steve Alex", "console epicsafepvp status Steve");
        assertTrue(out.contains("[Dispatch] say Alex killed Steve"), out);
        assertFalse(out.contains("hears"), out);
        assertTrue(out.contains("kills: 2 deaths: 1 streak: 0"), out);
    }
}
