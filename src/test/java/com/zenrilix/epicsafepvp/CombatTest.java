/*
 * Checks the combat rules end to end. Each test builds a Stand on its own temporary folder, feeds
 * it script lines through run, and checks the returned transcript with substring tests. Lines such
 * as join, hit, cmd, wait and show act on the same stand, so tags, permissions and items left by
 * one run call carry into the next. stand.config changes settings between runs and returns its own
 * output, which the boss bar test reads for a warning.
 */
package com.zenrilix.epicsafepvp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 5 to 13 (the combat side), played as console lines against the plug-in as the server
 * loads it, and the rules they rest on.
 */
class CombatTest {
    /**
     * JUnit gives every test a fresh folder, so no data file carries over between tests.
     */
    @TempDir
    Path root;

    /**
     * On failure, the message adds the whole transcript after the missing line.
     */
    private static void has(String out, String... lines) {
        for (String line : lines) assertTrue(out.contains(line), line + "\n--- in ---\n" + out);
    }

    private static void lacks(String out, String... lines) {
        for (String line : lines) assertFalse(out.contains(line), line + "\n--- in ---\n" + out);
    }

    @Test
    void job5PvpToggleCancelsHitsEitherWay() {
        Stand stand = new Stand(root);
        // Alex has PvP off, so Alex's own hit is refused and Steve keeps 20.0 health with no tag.
        String out = stand.run("join Steve", "join Alex", "cmd Alex /pvp off", "hit Alex Steve 4", "show Steve");
        has(out, "[Alex] Your PvP is off. Use /pvp on to fight.\n* the hit is cancelled", "Steve: health 20.0");
        lacks(out, "You are in combat");
        // A bypass held by either side lifts the toggle both ways.
        out = stand.run("perm Steve epicsafepvp.bypass.pvptoggle", "hit Alex Steve 4");
        has(out, "Steve has 16.0 health", "[Alex] ⚔ You are in combat for 15s");
    }

    @Test
    void job6HitTagsBothShowsCountdownAndEnds() {
        Stand stand = new Stand(root);
        // A boss bar colour that does not exist is reported and falls back to red.
        has(stand.config("combat.tag-seconds", 1, "display.bossbar.enabled", true, "display.bossbar.color", "REDD"),
                "Config warning: Invalid display.bossbar.color: REDD");
        // A creative attacker tags nobody.
        lacks(stand.run("join Steve", "join Alex", "join Bob", "gamemode Bob CREATIVE", "hit Bob Alex 1"), "You are in combat");
        // The tag strips Alex's invisibility and closes the open inventory.
        String out = stand.run("potion Alex INVISIBILITY", "hit Steve Alex 4", "show Alex");
        // At the start of the tag the bar is full, with 20 segments for 1s. The enemy shows
        // Steve's 20 health, and the boss bar is at 1.00 in the fallback RED.
        has(out, "[Steve] ⚔ You are in combat for 1s. Do not log out!", "* Alex's inventory is closed",
                "[Alex] Your invisibility was removed by combat.", "Alex effects: []",
                "action bar: ⚔ EpicSafePvp │ 1s • ▊▊▊▊▊▊▊▊▊▊▊▊▊▊▊▊▊▊▊▊ • Enemy: Steve (20❤)",
                "Alex boss bar: ⚔ EpicSafePvp │ 1s until you can leave • Do not log out! (1.00, RED)");
        // 1.6 s is longer than the 1 s tag, so both sides get the end message.
        has(stand.run("wait 1.6", "show Alex"), "[Steve] You are no longer in combat.", "[Alex] You are no longer in combat.");
        // Bypass holders are never tagged; a death ends the tag without the ended message.
        out = stand.run("perm Bob epicsafepvp.bypass.combat", "gamemode Bob SURVIVAL", "hit Bob Steve 1", "kill Steve Bob",
                "console epicsafepvp status Steve");
        // Bob's bypass means only Steve is tagged. Steve's death then clears that tag, so status
        // shows 0s and no enemy.
        has(out, "[Steve] ⚔ You are in combat", "Steve | combat: 0s enemy: -");
        lacks(out, "[Bob] ⚔", "no longer in combat");
    }

    @Test
    void job7CommandsTypedWhileTaggedAreBlocked() {
        Stand stand = new Stand(root);
        // A namespaced upper-case name, extra spaces, a subcommand form and sudo all block. /msg
        // passes, and so does /homestead, which only shares a prefix with home.
        String out = stand.run("join Steve", "join Alex", "hit Steve Alex 1", "cmd Alex /Essentials:SPAWN", "cmd Alex /home   base",
                "cmd Alex /cmi back", "cmd Alex /sudo Steve tpa now", "cmd Alex /msg Steve hi", "cmd Steve /homestead");
        has(out, "[Alex] You cannot use /spawn while in combat.", "[Alex] You cannot use /home while in combat.",
                "[Alex] You cannot use /cmi while in combat.", "[Alex] You cannot use /sudo while in combat.");
        lacks(out, "/msg while", "/homestead while");
        // With the command bypass, the block message gives way to the stand's normal reply.
        has(stand.run("perm Alex epicsafepvp.bypass.commands", "cmd Alex /spawn"), "[Alex] Unknown command.");
        // Later runs on this stand use whitelist mode.
        stand.config("combat.commands.mode", "WHITELIST");
        // The new hit re-tags Steve; /list is refused while the namespaced tell passes.
        out = stand.run("hit Steve Alex 1", "cmd Steve /list", "cmd Steve /minecraft:tell Alex hi");
        has(out, "[Steve] You cannot use /list while in combat.");
        lacks(out, "/tell while");
    }

    @Test
    void commandDecisionFollowsTheRuleOrder() {
        Stand stand = new Stand(root);
        // The reply shows the cleaned command and its reason: the slash, namespace, case and extra
        // spaces are dropped, and a lone slash counts as an empty command.
        String out = stand.run("console epicsafepvp checkcommand /Essentials:Home  base", "console epicsafepvp checkcommand homestead",
                "console epicsafepvp checkcommand cmi back", "console epicsafepvp checkcommand msg Steve", "console epicsafepvp checkcommand /");
        has(out, "Home base -> BLOCK: security blacklist match", "homestead -> ALLOW: not in blacklist",
                "cmi back -> BLOCK: security blacklist match", "msg Steve -> ALLOW: whitelist override", "-> ALLOW: empty command");
        // With subcommand checks off, only the listed entries and the whitelist decide.
        stand.config("combat.commands.mode", "WHITELIST", "combat.commands.check-subcommands", false,
                "combat.commands.blacklist", List.of("spawn", "tp*"), "combat.commands.protected-blacklist", List.of("warp"),
                "combat.commands.contains-blacklist", List.of("home set"), "combat.commands.whitelist", List.of("msg"));
        out = stand.run("console epicsafepvp checkcommand tpaccept", "console epicsafepvp checkcommand warp x",
                "console epicsafepvp checkcommand sethome home set 2", "console epicsafepvp checkcommand msg spawn",
                "console epicsafepvp checkcommand cmi spawn");
        // tp* matches tpaccept, and the protected entry warp blocks even in whitelist mode. The
        // contains entry finds "home set" inside the line, msg's whitelist entry beats spawn as an
        // argument, and cmi spawn falls to whitelist mode.
        has(out, "tpaccept -> BLOCK: security blacklist match", "warp x -> BLOCK: security blacklist match",
                "sethome home set 2 -> BLOCK: security blacklist match", "msg spawn -> ALLOW: whitelist override",
                "cmi spawn -> BLOCK: whitelist mode");
        stand.config("combat.commands.enabled", false);
        // With protection off every command is allowed, and the reply says why.
        has(stand.run("console epicsafepvp checkcommand spawn"), "spawn -> ALLOW: command protection disabled");
    }

    @Test
    void job8EscapesAreRefusedWhileTagged() {
        Stand stand = new Stand(root);
        // Turns on the cause check that the ENDER_PEARL teleport below must hit.
        stand.config("combat.teleport.block-event-teleports", true);
        // Alex glides before the hit. Every escape is then refused, so the elytra never reaches
        // the armor slots and Alex stays at 0.5 64 0.5.
        String out = stand.run("join Steve", "join Alex", "glide Alex", "hit Steve Alex 1", "hold Alex ENDER_PEARL 2", "use Alex",
                "hold Alex FIREWORK_ROCKET 2", "use Alex", "hold Alex ELYTRA", "use Alex", "click Alex ARMOR ELYTRA -",
                "click Alex CONTAINER - ELYTRA shift", "hold Alex CHORUS_FRUIT", "eat Alex", "tp Alex 5 64 5 ENDER_PEARL", "show Alex");
        has(out, "[Alex] Ender pearls are blocked while in combat.", "[Alex] Elytra boosting is blocked while in combat.",
                "* the use of ELYTRA is cancelled", "[Alex] Chorus fruit is blocked while in combat.",
                "[Alex] Teleporting (ENDER_PEARL) is blocked while in combat.", "armor: [null, null, null, null]", "at world 0.5 64.0 0.5");
        lacks(out, "Alex uses", "puts on ELYTRA");
        // Rockets on the ground stay allowed; starting to glide is refused.
        out = stand.run("glide Steve", "hold Steve FIREWORK_ROCKET", "use Steve");
        has(out, "[Steve] You cannot use an elytra while in combat.", "* Steve is not gliding", "* Steve uses FIREWORK_ROCKET");
    }

    @Test
    void teleportCauseListsAllowBeforeBlock() {
        Stand stand = new Stand(root);
        // With the defaults, a plain teleport of a tagged player goes ahead.
        String out = stand.run("join Steve", "join Alex", "hit Steve Alex 1", "tp Alex 2 64 2");
        has(out, "Alex is at world 2.0 64.0 2.0");
        // An unknown cause in the config is harmless; the allow list wins whatever its case and spaces.
        stand.config("combat.teleport.block-event-teleports", true, "combat.teleport.allowed-causes", List.of(" plugin "),
                "combat.teleport.blocked-causes", List.of("WARP_SPELL", "PLUGIN", "COMMAND"));
        // PLUGIN sits in both lists and the allow list wins. NETHER_PORTAL is in neither list and
        // passes, while the plain tp reports COMMAND and is blocked.
        out = stand.run("hit Steve Alex 1", "tp Alex 3 64 3 PLUGIN", "tp Alex 4 64 4 NETHER_PORTAL", "tp Alex 5 64 5");
        has(out, "Alex is at world 3.0 64.0 3.0", "Alex is at world 4.0 64.0 4.0", "[Alex] Teleporting (COMMAND) is blocked while in combat.");
        // A lone * blocks any cause.
        stand.config("combat.teleport.blocked-causes", List.of("*"));
        has(stand.run("hit Steve Alex 1", "tp Alex 6 64 6 END_PORTAL"), "[Alex] Teleporting (END_PORTAL) is blocked while in combat.");
    }

    @Test
    void job9FlightIsTakenRefusedAndRestored() {
        Stand stand = new Stand(root);
        // A two-second tag leaves room for one check inside it and one after it.
        stand.config("combat.tag-seconds", 2);
        // Alex flies before the hit, loses flight on the tag, and is refused each time flight is
        // turned back on.
        String out = stand.run("join Steve", "join Alex", "allowfly Alex on", "fly Alex on", "hit Steve Alex 1", "show Alex",
                "fly Alex on", "allowfly Alex on", "fly Alex on", "fly Alex of", "allowfly Alex on");
        has(out, "[Alex] Flight is disabled while in combat.", "Alex: health 19.0, food 20, exp 0, SURVIVAL, allow-flight false, flying false",
                "* Alex cannot fly: allow-flight is off", "[Alex] You cannot fly while in combat.", "* Alex is not flying");
        lacks(out, "[Steve] Flight is disabled", "[Dispatch]");
        // The display task takes allow-flight away again; the end gives back what was there before the tag.
        has(stand.run("wait 1.1", "show Alex"), "allow-flight false, flying false");
        // After 2.6 s in total the tag has ended. Alex gets back both flying and allow-flight,
        // while Steve, who never flew, gets nothing.
        out = stand.run("wait 1.5", "show Alex", "show Steve");
        has(out, "[Alex] You are no longer in combat.", "Alex: health 19.0, food 20, exp 0, SURVIVAL, allow-flight true, flying true",
                "Steve: health 20.0, food 20, exp 0, SURVIVAL, allow-flight false, flying false");
    }

    @Test
    void job10OtherLimitsWhileTagged() {
        Stand stand = new Stand(root);
        stand.config("combat.shield.block-use", true);
        // The game mode change, drop and invisibility are refused while speed is kept. The shield
        // use is refused because block-use is on.
        String out = stand.run("join Steve", "join Alex", "hit Steve Alex 1", "gamemode Alex CREATIVE", "hold Alex DIRT 3", "drop Alex",
                "potion Alex INVISIBILITY", "potion Alex SPEED", "hold Alex SHIELD", "use Alex", "show Alex");
        has(out, "[Alex] You cannot change game mode while in combat.", "* Alex is in SURVIVAL", "[Alex] You cannot drop items while in combat.",
                "[Alex] You cannot become invisible while in combat.", "Alex effects: [SPEED 30s]", "[Alex] Shields are blocked while in combat.");
        lacks(out, "Alex drops", "Alex uses SHIELD");
        // The offhand totem does not save Alex from a 50-point hit.
        out = stand.run("offhand Alex TOTEM_OF_UNDYING", "hit Steve Alex 50");
        has(out, "[Alex] Totems do not work while in combat.", "* Alex died");
    }

    @Test
    void goldenAppleAndShieldCooldowns() {
        Stand stand = new Stand(root);
        // Only the plain apple is shortened, to 1 s. The shield's 3 s shows as 60 ticks, at 20
        // ticks a second.
        stand.config("combat.golden-apple-cooldown.golden-apple-seconds", 1, "combat.shield.cooldown-seconds", 3);
        String out = stand.run("join Steve", "join Alex", "hit Steve Alex 1", "hold Alex GOLDEN_APPLE 3", "eat Alex", "eat Alex", "hold Alex ENCHANTED_GOLDEN_APPLE 3", "eat Alex",
                "hold Alex SHIELD", "use Alex", "show Alex");
        has(out, "* Alex eats GOLDEN_APPLE", "[Alex] You can eat this again in 1s.",
                "* Alex eats ENCHANTED_GOLDEN_APPLE", "[Alex] Your shield is on cooldown for 3s.", "* Alex uses SHIELD", "cooldowns: {SHIELD=60}");
        // After 1.1 s the plain apple is ready again, while the enchanted one still has 59 s of
        // its own cooldown left.
        out = stand.run("wait 1.1", "hold Alex GOLDEN_APPLE 3", "eat Alex", "hold Alex ENCHANTED_GOLDEN_APPLE 3", "eat Alex");
        has(out, "* Alex eats GOLDEN_APPLE", "[Alex] You can eat this again in 59s.");
    }

    @Test
    void job11TaggedPlayersCannotHopIntoNoPvpAreas() {
        // The WorldGuard name lets the stand's area lines make a no-PvP region.
        Stand stand = new Stand(root, "WorldGuard");
        // A zero message cooldown lets each refusal print; the safe zone has a 10-block radius
        // around x 100.
        stand.config("hooks.message-cooldown-ticks", 0, "safe-zones.enabled", true, "safe-zones.list.spawn.x", 100, "safe-zones.list.spawn.radius", 10,
                "border-hopping.check-safe-zones", true, "border-hopping.damage-on-entry", true);
        // Bob is untagged and walks in. Alex's teleport into the area and walk into the safe zone
        // are both refused, while the move to 0.7 70 0.7 lies outside both.
        String out = stand.run("join Steve", "join Alex", "join Bob", "area WorldGuard world 10 10 20 20", "hit Steve Alex 1",
                "move Bob 15 64 15", "tp Alex 12 64 12 PLUGIN", "move Alex 0.7 70 0.7", "move Alex 95 64 0", "show Alex");
        // Health drops from 19 after the hit to 17, which shows the entry damage.
        has(out, "Bob is at world 15.0 64.0 15.0", "[Alex] You cannot enter a no-PvP area while in combat.", "* the tp is cancelled",
                "Alex is at world 0.7 70.0 0.7", "Alex: health 17.0");
        lacks(out, "Alex is at world 12.0", "Alex is at world 95.0");
    }

    @Test
    void job12FairFightComesAfterToggleAndBeforeHooks() {
        Stand stand = new Stand(root, "WorldGuard");
        // The bundled config leaves fair fight out; a user adds the keys.
        stand.config("fair-fight.enabled", true, "fair-fight.prevent-target-switch", true, "fair-fight.message-cooldown-ticks", 0,
                "hooks.block-pvp", true, "performance.hook-cache-ticks", 0);
        // After Steve tags Alex, Bob and Alex cannot hit each other. Once the area exists, Bob's
        // hit still fails on fair fight first and Steve's fails on the area. After /pvp off, Bob's
        // toggle refusal comes before fair fight.
        String out = stand.run("join Steve", "join Alex", "join Bob", "hit Steve Alex 1", "hit Bob Alex 1", "hit Alex Bob 1",
                "area WorldGuard world -5 -5 5 5", "hit Bob Alex 1", "hit Steve Alex 1", "cmd Bob /pvp off", "hit Bob Alex 1");
        has(out, "[Bob] Alex is already fighting someone else.\n* the hit is cancelled\n> hit Alex Bob 1",
                "[Alex] Finish your current fight before attacking Bob.",
                "> hit Bob Alex 1\n[Bob] Alex is already fighting someone else.\n* the hit is cancelled\n> hit Steve Alex 1\n[Steve] PvP is disabled here (WorldGuard).",
                "> hit Bob Alex 1\n[Bob] Your PvP is off. Use /pvp on to fight.\n* the hit is cancelled");
        lacks(out, "Bob has", "[Bob] ⚔");
    }

    @Test
    void job13CombatLoggerDropsEverythingUnlessBypassed() {
        Stand stand = new Stand(root);
        // Alex wears and holds items, and Bob has the combat-log bypass.
        String out = stand.run("join Steve", "join Alex", "join Bob", "give Alex DIRT 10", "wear Alex IRON_HELMET", "offhand Alex SHIELD",
                "perm Bob epicsafepvp.bypass.combatlog", "give Bob STONE", "hit Steve Alex 1", "hit Steve Bob 1", "quit Alex", "quit Bob",
                "items", "show Bob");
        // items lists the dropped stacks: exactly three come from Alex and none from Bob.
        has(out, "[Broadcast] ⚔ Alex logged out during combat!", "item #1 DIRT x10", "item #2 IRON_HELMET", "item #3 SHIELD",
                "armor: [null, null, null, null]; inventory: [STONE]");
        lacks(out, "Bob logged out", "item #4");
    }

    @Test
    void combatLogModes() {
        Stand stand = new Stand(root);
        // KILL mode gives the kill to Steve, the last attacker.
        stand.config("combat-log.mode", "KILL");
        has(stand.run("join Steve", "join Alex", "hit Steve Alex 1", "quit Alex"), "* Alex died, killed by Steve", "Alex logged out during combat!");
        // NONE keeps Bob's items and sends no broadcast.
        stand.config("combat-log.mode", "NONE");
        String out = stand.run("join Bob", "give Bob DIRT", "hit Steve Bob 1", "quit Bob", "show Bob");
        has(out, "inventory: [DIRT]");
        lacks(out, "Bob logged out", "Bob died");
        // A mode that is no mode name falls back to DROP_ITEMS; with drop-armor off the armor stays on.
        stand.config("combat-log.mode", "kil", "combat-log.drop-armor", false);
        // Carl's dirt shows up among the dropped items while the helmet stays worn.
        out = stand.run("join Carl", "give Carl DIRT", "wear Carl IRON_HELMET", "hit Steve Carl 1", "quit Carl", "show Carl", "items");
        has(out, "Carl logged out during combat!", "armor: [null, null, null, IRON_HELMET]; inventory: []", "DIRT");
    }
}
