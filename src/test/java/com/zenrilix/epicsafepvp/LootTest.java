/*
 * Checks what a killer receives from a victim's items and experience under the kill-loot,
 * anti-farm and kill-rewards settings. The items line lists dropped items by number, and later
 * pickup, hopper and merge lines refer to those numbers.
 */
package com.zenrilix.epicsafepvp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LootTest {
    @TempDir
    Path root;

    /**
     * Newbie protection is switched off before the test's own paths, so kills between fresh
     * players are not blocked and a test could still turn it back on. Both players join after the
     * reload.
     */
    private Stand stand(Object... pathsAndValues) {
        Stand stand = new Stand(root);
        stand.config("protection.newbie.enabled", false);
        stand.config(pathsAndValues);
        stand.run("join Steve", "join Alex");
        return stand;
    }

    @Test
    void killLootFollowsLootAndExpModes() {
        Stand stand = stand("kill-loot.mode", "DIRECT_TO_KILLER", "kill-loot.ignored-materials", List.of("DIRT"));
        // DIRECT_TO_KILLER puts Alex's 5 diamonds and 30 exp on Steve. DIRT is an ignored
        // material, so it drops as item #1 instead.
        String out = stand.run("give Alex DIAMOND 5", "give Alex DIRT 3", "exp Alex 30", "kill Alex Steve", "items", "show Steve");
        assertTrue(out.contains("[Steve] You received 1 item stacks from Alex."), out);
        assertTrue(out.contains("* item #1 DIRT x3\n"), out);
        assertTrue(out.contains("Steve: health 20.0, food 20, exp 30,"), out);
        assertTrue(out.contains("inventory: [DIAMOND x5]"), out);
        assertFalse(out.contains("exp falls"), out);

        // VANILLA drops the gold as item #2 and DISABLE gives no exp, so Steve stays at 30.
        stand.config("kill-loot.mode", "VANILLA", "kill-loot.exp-mode", "DISABLE");
        out = stand.run("respawn Alex", "give Alex GOLD_INGOT 2", "exp Alex 20", "kill Alex Steve", "show Steve");
        assertTrue(out.contains("* item #2 GOLD_INGOT x2 falls"), out);
        assertTrue(out.contains("exp 30,"), out);
        assertFalse(out.contains("exp falls"), out);
    }

    @Test
    void directOverflowIsProtectedOrDropped() {
        Stand stand = stand("kill-loot.mode", "DIRECT_TO_KILLER", "anti-farm.enabled", false);
        // 2300 stone nearly fills Steve's inventory, so only part of Alex's 10 stone fits. The
        // other 6 stone and the 5 diamonds drop as two protected, glowing items.
        String out = stand.run("give Steve STONE 2300", "give Alex STONE 10", "give Alex DIAMOND 5", "kill Alex Steve", "items");
        assertTrue(out.contains("[Steve] You received 1 item stacks from Alex."), out);
        assertTrue(out.contains("[Steve] Inventory full: 2 stacks dropped (2 protected for 3s, 0 normal)."), out);
        assertTrue(out.contains("item #1 STONE x6 glowing") && out.contains("item #2 DIAMOND x5 glowing"), out);

        // With overflow protection off, the emerald that does not fit drops as an ordinary item
        // #3, with no glow.
        stand.config("kill-loot.protect-direct-overflow", false);
        out = stand.run("respawn Alex", "give Alex EMERALD", "kill Alex Steve", "items");
        assertTrue(out.contains("[Steve] You received 0 item stacks from Alex."), out);
        assertTrue(out.contains("(0 protected for 3s, 1 normal)"), out);
        assertTrue(out.endsWith("* item #3 EMERALD"), out);
    }

    @Test
    void onlyTheOwnerTakesProtectedLootUntilItExpires() {
        // A 1-second protection time and a 20-tick cleanup keep the waits below short.
        Stand stand = stand("kill-loot.protected-seconds", 1, "kill-loot.protected-drop-name", true, "performance.cleanup-interval-ticks", 20);
        // Alex, a hopper and a merge are all refused while the loot belongs to Steve. Bob gets
        // item #4 only after receiving the old bypass node, and Steve, as owner, takes item #1.
        String out = stand.run("join Bob", "give Alex DIAMOND 5", "give Alex GOLD_INGOT 3", "give Alex STONE 2", "give Alex EMERALD",
                "kill Alex Steve", "items", "pickup Alex 1", "hopper 2", "merge 2 1", "perm Bob epikpvpprotect.bypass.loot", "pickup Bob 4",
                "pickup Steve 1");
        assertTrue(out.contains("[Steve] The loot is yours for 1s."), out);
        assertTrue(out.contains("* item #1 DIAMOND x5 glowing named 'Steve's loot'"), out);
        assertTrue(out.contains("[Alex] This loot belongs to Steve for 1s."), out);
        assertTrue(out.contains("the hopper pickup is cancelled") && out.contains("the merge is cancelled"), out);
        assertTrue(out.contains("* Bob picks up item #4") && out.contains("* Steve picks up item #1"), out);

        // After 1.1 seconds the protection has lapsed and Alex may take item #2. One second later
        // item #3 is listed without its glow.
        out = stand.run("wait 1.1", "pickup Alex 2", "wait 1", "items");
        assertTrue(out.contains("* Alex picks up item #2"), out);
        assertTrue(out.endsWith("* item #3 STONE x2"), out);
    }

    @Test
    void antiFarmBlocksRepeatKillsWithinTheWindow() {
        // The same-victim window is 1 second. The second kill of Alex inside it dispatches no
        // reward command and gives no loot, so Alex's dirt falls instead.
        Stand stand = stand("anti-farm.same-victim-cooldown-seconds", 1, "anti-farm.disable-loot-reward-during-cooldown", true,
                "kill-rewards.enabled", true, "kill-rewards.commands", List.of("say %killer% killed %victim%"));
        String out = stand.run("kill Alex Steve", "respawn Alex", "give Alex DIRT", "kill Alex Steve");
        assertTrue(out.indexOf("[Dispatch] say Steve killed Alex") == out.lastIndexOf("[Dispatch] say Steve killed Alex"), out);
        assertTrue(out.contains("[Steve] You killed this player too recently; no loot."), out);
        assertTrue(out.contains("DIRT falls"), out);

        // After the window has passed, the reward command runs again.
        out = stand.run("respawn Alex", "wait 1.1", "kill Alex Steve");
        assertTrue(out.contains("[Dispatch] say Steve killed Alex"), out);

        // Without kill loot the stats listener judges the window alone
        stand.config("kill-loot.enabled", false);
        // Of the two quick kills, only the first counts. Together with the first and third kills
        // earlier, that makes 3; the blocked second kill never counted.
        out = stand.run("respawn Alex", "kill Alex Steve", "respawn Alex", "kill Alex Steve", "console epicsafepvp status Steve");
        assertTrue(out.contains("[Dispatch] say Steve killed Alex"), out);
        assertTrue(out.contains("kills: 3 deaths: 0"), out);
    }
}
