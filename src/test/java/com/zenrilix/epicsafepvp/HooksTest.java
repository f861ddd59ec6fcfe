/*
 * Checks how the plug-in reacts to the other plug-ins named in the Stand constructor, which are
 * the ones enabled on the server. Area lines tie a rectangle of a world to one of those plug-ins.
 * Stand.config switches hook options before move, hit, fly and show lines report the outcome.
 */
package com.zenrilix.epicsafepvp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HooksTest {
    @TempDir
    Path root;

    @Test
    void hookedAreaGoesUntaggedAndKeepsTaggedPlayersOut() {
        Stand stand = new Stand(root, "WorldGuard", "Towny", "GriefPrevention");
        // Steve stands inside the WorldGuard area from 10,10 to 20,20. Alex's hit still deals 1
        // damage (20 to 19) but adds no combat tag.
        String out = stand.run("join Steve", "join Alex", "console epicsafepvp info", "area WorldGuard world 10 10 20 20",
                "move Steve 15 64 15", "hit Alex Steve", "show Steve");
        assertTrue(out.contains("[Console] Hooks: WorldGuard, Towny, GriefPrevention |"), out);
        assertTrue(out.contains("[Alex] No combat tag here (WorldGuard).\n* Steve has 19.0 health"), out);
        assertFalse(out.contains("You are in combat"), out);
        // Tagged at 0,0 outside the area, Steve is refused re-entry and stays at 0 64 0, so an
        // untagged area cannot be used to leave a fight.
        out = stand.run("move Steve 0 64 0", "hit Alex Steve", "move Steve 15 64 15");
        assertTrue(out.contains("[Steve] ⚔ You are in combat for 15s."), out);
        assertTrue(out.endsWith("[Steve] You cannot enter a no-PvP area while in combat.\n* Steve is at world 0.0 64.0 0.0"), out);
    }

    @Test
    void blockPvpCancelsHitsWithRateLimitedMessage() {
        Stand stand = new Stand(root, "Towny", "GriefPrevention");
        // block-pvp makes hook areas cancel hits. message-cooldown-ticks 4 is why the second,
        // same-instant hit is cancelled without a message. The 0.3-second wait (6 ticks) passes
        // that cooldown before the GriefPrevention claim is tried.
        stand.config("hooks.block-pvp", true, "hooks.message-cooldown-ticks", 4, "hooks.griefprevention.block-pvp-in-claims", true);
        String out = stand.run("join Steve", "join Alex", "area Towny world 10 10 20 20", "area GriefPrevention world 30 30 40 40",
                "move Alex 15 64 15", "hit Steve Alex", "hit Steve Alex");
        assertTrue(out.endsWith("> hit Steve Alex\n[Steve] PvP is disabled here (Towny).\n* the hit is cancelled\n> hit Steve Alex\n* the hit is cancelled"), out);
        out = stand.run("wait 0.3", "move Alex 35 64 35", "hit Steve Alex");
        assertTrue(out.endsWith("[Steve] PvP is disabled here (GriefPrevention).\n* the hit is cancelled"), out);
    }

    @Test
    void placeholderApiFillsActionBar() {
        Stand stand = new Stand(root, "PlaceholderAPI");
        // The custom action bar is filled per viewer. %player_world% and the enemy placeholder
        // give world/Alex for Steve and nether/Steve for Alex, while <time> shows the default
        // 15-second tag.
        stand.config("display.actionbar.message-key", "custom", "display.actionbar.message", "&c<time>s %player_world% %epicsafepvp_current_enemy%");
        String out = stand.run("join Steve", "join Alex", "move Alex 1 64 1 nether", "hit Steve Alex", "show Steve", "show Alex");
        assertTrue(out.contains("Steve effects: []; cooldowns: {}; action bar: 15s world Alex"), out);
        assertTrue(out.contains("Alex effects: []; cooldowns: {}; action bar: 15s nether Steve"), out);
    }

    @Test
    void essentialsFlyModeTakenOnTagAndGivenBack() {
        Stand stand = new Stand(root, "Essentials");
        // A 1-second tag lets the 1.5-second wait below end combat, so the fly mode removed on
        // tagging is given back.
        stand.config("combat.tag-seconds", 1);
        String out = stand.run("join Steve", "join Alex", "console fly Steve on", "fly Steve on", "hit Alex Steve", "show Steve");
        // Flight is removed by dispatching essentials:fly, which the Essentials fly executor
        // answers on the console before the plug-in's own message.
        assertTrue(out.contains("[Dispatch] essentials:fly Steve off\n[Console] Set fly mode disabled for Steve.\n[Steve] Flight is disabled while in combat."), out);
        assertTrue(out.contains("allow-flight false, flying false"), out);
        out = stand.run("wait 1.5", "show Steve");
        assertTrue(out.contains("[Dispatch] essentials:fly Steve on\n[Console] Set fly mode enabled for Steve.\n[Steve] You are no longer in combat."), out);
        assertTrue(out.contains("allow-flight true, flying true"), out);
    }
}
