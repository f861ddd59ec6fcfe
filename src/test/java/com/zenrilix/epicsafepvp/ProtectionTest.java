/*
 * Checks newbie and respawn protection: how long they last across quits and restarts, what ends
 * them early, and how they guard hits and items. Stand.restart, stop and start bring the plug-in
 * back on the same files, so data.yml carries protection state between runs.
 */
package com.zenrilix.epicsafepvp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProtectionTest {
    @TempDir
    Path root;

    private Stand stand(Object... pathsAndValues) {
        Stand stand = new Stand(root);
        stand.config(pathsAndValues);
        return stand;
    }

    @Test
    void newbieProtectionLastsAcrossRejoinAndRestartUntilItsTimer() throws IOException {
        // This sets a 2-second newbie period. Half a second in, the boss bar still shows 2s at
        // full progress, and quitting and rejoining shows the protection message again.
        Stand stand = stand("protection.newbie.seconds", 2);
        String out = stand.run("join Steve", "wait 0.5", "show Steve", "quit Steve", "join Steve");
        assertTrue(out.contains("[Steve] 🛡 You have newbie protection for 2s."), out);
        assertTrue(out.contains("Steve boss bar: 🛡 Newbie Protection │ 2s left (1.00, GREEN)"), out);
        assertTrue(out.contains("* Steve joins\n[Steve] 🛡 You have newbie protection for 2s."), out);
        // After the restart, Steve's remaining time comes from data.yml. Alex turns PvP on, which
        // ends his protection. With 0.5 + 1.6 = 2.1 seconds gone, Steve's period has ended and no
        // boss bar shows.
        stand.restart();
        out = stand.run("join Steve", "join Alex", "cmd Alex /pvp on", "wait 1.6", "show Steve");
        assertTrue(out.contains("* Steve joins\n[Steve] 🛡 You have newbie protection for"), out);
        assertTrue(out.contains("[Alex] Your newbie protection has ended."), out);
        assertFalse(out.contains("boss bar"), out);
        assertTrue(stand.yaml("data.yml").getBoolean("players." + Stand.uuid("Steve") + ".newbie-completed", false));
        // A first join (the server's player list was reset) whose stored time ran out while
        // offline gets no fresh period.
        stand.stop();
        // Bob has never joined, but data.yml holds a newbie-until one second in the past. It is
        // edited while stopped so that the save done on stop cannot overwrite it.
        YamlConfiguration data = stand.yaml("data.yml");
        data.set("players." + Stand.uuid("Bob") + ".newbie-until", System.currentTimeMillis() - 1000L);
        data.save(stand.file("data.yml"));
        stand.start();
        out = stand.run("join Bob", "console epicsafepvp status Bob");
        assertTrue(out.contains("* Bob joins for the first time") && out.contains("protection: newbie 0s"), out);
        assertFalse(out.contains("[Bob] 🛡"), out);
    }

    @Test
    void wornArmorEndsNewbieProtectionAfterItsCountdown() {
        // This sets a 1-second countdown after armor goes on. Alex's elytra counts as armor just
        // as Steve's helmet does.
        Stand stand = stand("protection.newbie.armor-removes-protection.countdown-seconds", 1);
        String out = stand.run("join Steve", "join Alex", "click Steve ARMOR IRON_HELMET -", "click Alex ARMOR ELYTRA -", "wait 0.2");
        assertTrue(out.contains("[Steve] You are wearing armor: newbie protection ends in 1s."), out);
        assertTrue(out.contains("[Alex] You are wearing armor: newbie protection ends in 1s."), out);
        // Clearing Alex's armor before the countdown ends leaves his protection in place. After
        // the wait only Steve's has ended, and Alex's status does not read newbie 0s.
        Bukkit.getPlayerExact("Alex").getInventory().setArmorContents(new ItemStack[4]);
        out = stand.run("drag Alex", "wait 1", "console epicsafepvp status Alex");
        assertTrue(out.contains("[Steve] Your newbie protection ended because you wear armor."), out);
        assertFalse(out.contains("[Alex] Your newbie"), out);
        assertFalse(out.contains("protection: newbie 0s"), out);
    }

    @Test
    void respawnProtectionEndsWhenTheProtectedPlayerAttacks() {
        // Newbie protection is off, so only the 5-second respawn protection covers Alex after
        // Steve kills him.
        Stand stand = stand("protection.newbie.enabled", false, "protection.respawn.seconds", 5);
        // Alex's attack ends his respawn protection at once, yet the hit still lands (Steve 20 to
        // 19). Status then reads newbie 0s instead of respawn 5s.
        String out = stand.run("join Steve", "join Alex", "kill Alex Steve", "respawn Alex", "wait 0.1",
                "console epicsafepvp status Alex", "hit Alex Steve", "console epicsafepvp status Alex");
        assertTrue(out.contains("[Alex] You are protected for 5s after respawning."), out);
        assertTrue(out.contains("protection: respawn 5s"), out);
        assertTrue(out.contains("[Alex] You attacked, so your protection ended."), out);
        assertTrue(out.contains("Steve has 19.0 health"), out);
        assertTrue(out.contains("protection: newbie 0s"), out);
    }

    @Test
    void hitsOnProtectedPlayersAreCancelled() {
        // Both players get newbie protection on joining. Alex's attack ends his own, but Steve
        // still has 300 seconds, so the hit is cancelled and Steve keeps 20 health.
        Stand stand = stand("protection.prevent-protected-player-damage", true);
        String out = stand.run("join Steve", "join Alex", "hit Alex Steve", "show Steve");
        assertTrue(out.contains("[Alex] You attacked, so your protection ended.\n[Alex] This player is protected for 300s."), out);
        assertTrue(out.contains("the hit is cancelled") && out.contains("Steve: health 20.0"), out);
    }

    @Test
    void aProtectedNewbieKeepsItemsOnDeathAndTheKillerGetsNothing() {
        // Alex dies while a protected newbie. He keeps his 3 diamonds and 25 exp, nothing drops,
        // no reward command runs, no kill or death is counted and his newbie-until becomes 0.
        Stand stand = stand("kill-rewards.enabled", true, "kill-rewards.commands", List.of("say %killer%"));
        String out = stand.run("join Steve", "join Alex", "give Alex DIAMOND 3", "exp Alex 25", "kill Alex Steve", "show Alex", "items",
                "console epicsafepvp status Alex");
        assertTrue(out.contains("[Alex] Newbie protection kept your items."), out);
        assertTrue(out.contains("[Steve] Alex was a protected newbie: no loot or rewards."), out);
        assertTrue(out.contains("exp 25,") && out.contains("inventory: [DIAMOND x3]"), out);
        assertTrue(out.contains("* no items"), out);
        assertFalse(out.contains("[Dispatch]") || out.contains("exp falls"), out);
        assertTrue(out.contains("protection: newbie 0s | PvP: on | kills: 0 deaths: 0"), out);
        assertEquals(0L, stand.yaml("data.yml").getLong("players." + Stand.uuid("Alex") + ".newbie-until", -1L));
    }
}
