/*
 * Drives SafePvpCommand through a Stand: cmd lines run commands as a player, console lines run
 * them as the console, and tab lines show completions. The tests cover player toggling, including
 * storage across a restart and its refusal cases. They also cover every admin subcommand with its
 * error replies, and the permission gate on both commands and completion.
 */
package com.zenrilix.epicsafepvp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandTest {
    @TempDir
    Path root;

    @Test
    void pvpToggleIsStoredPerPlayerAndKeptAcrossRestarts() {
        Stand stand = new Stand(root);
        // A bare /pvp flips the stored value from on to off. "maybe" gets the usage line, the
        // console is refused, and Alex cannot hit Steve.
        String out = stand.run("join Steve", "join Alex", "cmd Steve /pvp", "cmd Steve /pvp maybe", "console pvp on", "hit Alex Steve");
        assertTrue(out.contains("[Steve] Your PvP is now OFF."), out);
        assertTrue(out.contains("[Steve] Usage: /pvp [on|off]"), out);
        assertTrue(out.contains("[Console] Only players can use this command."), out);
        assertTrue(out.contains("[Alex] Steve has PvP turned off."), out);
        // After the restart, data.yml must hold 0 for off; -1 is only the default used when the
        // key is missing.
        stand.restart();
        assertEquals(0, stand.yaml("data.yml").getInt("players." + Stand.uuid("Steve") + ".pvp-mode", -1));
        out = stand.run("join Steve", "console epicsafepvp status Steve");
        assertTrue(out.contains("PvP: off"), out);
    }

    @Test
    void toggleRefusedOnCooldownInCombatAndWhenOffAndOnEndsNewbieProtection() {
        Stand stand = new Stand(root);
        // A one-second cooldown makes the immediate second toggle fail.
        stand.config("pvp-toggle.cooldown.seconds", 1);
        String out = stand.run("join Steve", "cmd Steve /pvp off", "cmd Steve /pvp on");
        assertTrue(out.contains("[Steve] Wait 1s before changing PvP again."), out);
        // 1.1 s is past the cooldown, so the refusal now comes from the tag.
        out = stand.run("wait 1.1", "console epicsafepvp tag Steve", "cmd Steve /pvp on");
        assertTrue(out.contains("[Steve] You cannot change PvP while in combat."), out);
        out = stand.run("console epicsafepvp untag Steve", "cmd Steve /pvp on", "console epicsafepvp status Steve");
        // Turning PvP on ends newbie protection, and that message comes before the ON reply.
        assertTrue(out.contains("[Steve] Your newbie protection has ended.\n[Steve] Your PvP is now ON."), out);
        assertTrue(out.contains("protection: newbie 0s | PvP: on"), out);
        // With the feature off, the refusal names it.
        stand.config("pvp-toggle.enabled", false);
        out = stand.run("cmd Steve /pvp off");
        assertTrue(out.contains("[Steve] The PvP toggle is disabled."), out);
    }

    @Test
    void adminCommandRunsEachSubcommand() {
        Stand stand = new Stand(root);
        // A bare admin command prints help, and unprotect followed by protect gives the 300 s
        // grant.
        String out = stand.run("join Steve", "join Alex", "console epicsafepvp", "console epicsafepvp tag Alex", "console epicsafepvp status Alex",
                "console epicsafepvp untag Alex", "console epicsafepvp unprotect Alex", "console epicsafepvp protect Alex", "console epicsafepvp resetstats Alex",
                "console epicsafepvp info", "console epicsafepvp checkcommand spawn", "console epicsafepvp checkcommand msg Alex hi");
        assertTrue(out.contains("[Console] /epicsafepvp resetstats <player> - reset kills, deaths and streak"), out);
        assertTrue(out.contains("[Alex] ⚔ You are in combat for 15s. Do not log out!\n[Console] Alex is now in combat."), out);
        assertTrue(out.contains("[Console] Alex | combat: 15s enemy: -"), out);
        assertTrue(out.contains("[Alex] You are no longer in combat.\n[Console] Alex is no longer in combat."), out);
        assertTrue(out.contains("[Console] Alex is no longer protected.\n> console epicsafepvp protect Alex\n[Console] Alex is protected for 300s."), out);
        assertTrue(out.contains("[Console] Stats of Alex were reset."), out);
        assertTrue(out.contains("[Console] Hooks: none | Essentials: false"), out);
        assertTrue(out.contains("[Console] spawn -> BLOCK"), out);
        assertTrue(out.contains("[Console] msg Alex hi -> ALLOW"), out);
        out = stand.run("console epicsafepvp bogus", "console epicsafepvp tag", "console epicsafepvp untag Nobody", "console epicsafepvp status");
        // assertEquals on the whole transcript proves that each error path sends exactly one line.
        assertEquals("> console epicsafepvp bogus\n[Console] Unknown subcommand: bogus. Use /epicsafepvp help.\n"
                + "> console epicsafepvp tag\n[Console] Usage: /epicsafepvp tag <player>\n"
                + "> console epicsafepvp untag Nobody\n[Console] Player Nobody is not online.\n"
                + "> console epicsafepvp status\n[Console] Usage: /epicsafepvp status <player>", out);
    }

    @Test
    void adminPermissionIncludingLegacyNodeGuardsCommandAndCompletion() {
        Stand stand = new Stand(root);
        // Without the node, the command is refused and completion is empty.
        String out = stand.run("join Steve", "join Alex", "join Bob", "cmd Steve /epicsafepvp reload", "tab Steve /epicsafepvp ");
        assertTrue(out.contains("[Steve] You do not have permission to do that.\n"), out);
        assertTrue(out.endsWith("[Tab] (nothing)"), out);
        assertFalse(out.contains("reloaded"), out);
        // The legacy node on Steve and op on Bob both pass. "un" matches two subcommands, "tag A"
        // matches only Alex, and "o" matches both on and off.
        out = stand.run("perm Steve epikpvpprotect.admin", "op Bob", "cmd Steve /epicsafepvp status", "cmd Bob /epicsafepvp status",
                "tab Steve /epicsafepvp ", "tab Bob /epicsafepvp un", "tab Steve /epicsafepvp tag A", "tab Steve /pvp o");
        assertTrue(out.contains("[Steve] Steve | combat: 0s"), out);
        assertTrue(out.contains("[Bob] Bob | combat: 0s"), out);
        assertTrue(out.contains("[Tab] help, reload, status, info, checkcommand, tag, untag, protect, unprotect, resetstats"), out);
        assertTrue(out.contains("[Tab] untag, unprotect\n"), out);
        assertTrue(out.contains("[Tab] Alex\n"), out);
        assertTrue(out.endsWith("[Tab] on, off"), out);
    }
}
