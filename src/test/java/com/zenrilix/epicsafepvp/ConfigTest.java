/*
 * Checks how config.yml and data.yml are upgraded when the plug-in starts. Each test writes YAML
 * under a temporary plugins folder and then builds a Stand on that root, which starts the plug-in
 * and runs the migration. It then reads the files back with YamlConfiguration and plays console
 * lines through Stand.run to see the values take effect. The files must be written before the
 * Stand is constructed, because the constructor starts the server and loading happens at that
 * point.
 */
package com.zenrilix.epicsafepvp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {
    @TempDir
    Path root;

    /**
     * Writes text to root/plugins/path, creating parent folders first so nested paths such as
     * EpicSafePvp/config.yml work in a fresh temp folder. It returns the written file so a test
     * can compare its contents later.
     */
    private Path write(Path at, String path, String text) throws IOException {
        Path file = at.resolve("plugins").resolve(path);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    @Test
    void oldConfigGetsNewKeysAndMigrationsKeepingUserValues() throws IOException {
        // Version 300 is older than 391, so migrations run. Kit moves into the command blacklist
        // and the mode becomes BLACKLIST. The whitelist becomes msg, r, tell, kill-rewards is
        // removed and safe-zones is disabled. The user's tag-seconds of 7 and the old
        // blocked-commands list are kept.
        write(root, "EpicSafePvp/config.yml", "config-version: 300\ncombat:\n  tag-seconds: 7\n  blocked-commands: [kit]\n"
                + "  commands:\n    mode: WHITELIST\n    whitelist: [msg, tpaccept]\nkill-rewards:\n  enabled: true\nsafe-zones:\n  enabled: true\n");
        Stand stand = new Stand(root);
        YamlConfiguration config = stand.yaml("config.yml");
        assertEquals(391, config.getInt("config-version", 0));
        assertEquals(7, config.getInt("combat.tag-seconds", 0));
        assertEquals("PROTECTED_DROPS", config.getString("kill-loot.mode"));
        assertFalse(config.contains("kill-rewards"));
        assertFalse(config.getBoolean("safe-zones.enabled", true));
        assertEquals("BLACKLIST", config.getString("combat.commands.mode"));
        assertEquals(List.of("msg", "r", "tell"), config.getStringList("combat.commands.whitelist"));
        assertTrue(config.getStringList("combat.commands.blacklist").contains("kit"));
        assertEquals(List.of("kit"), config.getStringList("combat.blocked-commands"));
        // Steve hits Alex, so the kept 7-second tag falls on Alex. His /kit is then cancelled by
        // the migrated blacklist.
        String out = stand.run("join Steve", "join Alex", "hit Steve Alex", "cmd Alex /kit");
        assertTrue(out.contains("[Alex] ⚔ You are in combat for 7s"), out);
        assertTrue(out.contains("the command is cancelled"), out);
    }

    @Test
    void valuesBelowTheirMinimumAreWarnedAndClamped() throws IOException {
        // Each value is below its floor: tag 0, cooldown -5, protected-seconds 0,
        // max-protected-items 10 and update interval 2 ticks. The loop searches the whole log with
        // all(), because these warnings print during start-up, before any run call.
        write(root, "EpicSafePvp/config.yml", "config-version: 391\ncombat:\n  tag-seconds: 0\npvp-toggle:\n  cooldown:\n    seconds: -5\n"
                + "kill-loot:\n  protected-seconds: 0\nperformance:\n  max-protected-items: 10\ndisplay:\n  update-interval-ticks: 2\n");
        Stand stand = new Stand(root);
        for (String warning : List.of("combat.tag-seconds should be at least 1.", "pvp-toggle.cooldown.seconds cannot be negative.",
                "kill-loot.protected-seconds should be at least 1.", "performance.max-protected-items is low; effective minimum is 50.",
                "display.update-interval-ticks is too low; effective minimum is 5 ticks.")) {
            assertTrue(stand.all().contains("Config warning: " + warning), stand.all());
        }
        // The tag a hit applies is the clamped 1 second, not the configured 0.
        String out = stand.run("join Steve", "join Alex", "hit Steve Alex");
        assertTrue(out.contains("[Alex] ⚔ You are in combat for 1s"), out);
    }

    @Test
    void autoUpdateOffLeavesTheFilesAlone() throws IOException {
        // With auto-update-configs false, even an old version 300 file must survive a reload
        // unchanged, and no language file is written.
        String text = "config-version: 300\nsettings:\n  auto-update-configs: false\nkill-rewards:\n  enabled: true\n";
        Path config = write(root, "EpicSafePvp/config.yml", text);
        Stand stand = new Stand(root);
        stand.run("console epicsafepvp reload");
        // Comparing the whole text catches any rewrite, even one that keeps every value.
        assertEquals(text, Files.readString(config));
        assertFalse(stand.file("lang/messages_en.yml").exists());
    }

    @Test
    void migrationsFollowTheStoredVersion() throws IOException {
        // Without config-version every migration runs; at the current version user sections stay
        write(root.resolve("none"), "EpicSafePvp/config.yml", "worlds:\n  enabled: [world]\nsettings:\n  damage-debug: true\n");
        YamlConfiguration none = new Stand(root.resolve("none")).yaml("config.yml");
        assertFalse(none.contains("worlds"));
        assertFalse(none.contains("settings.damage-debug"));
        assertEquals(391, none.getInt("config-version", 0));

        // At 391 nothing strips kill-rewards or resets kill-loot.mode, but a key the user never
        // wrote, kill-loot.exp-mode, is still filled with its default.
        write(root.resolve("now"), "EpicSafePvp/config.yml", "config-version: 391\nkill-rewards:\n  enabled: true\nkill-loot:\n  mode: VANILLA\n");
        YamlConfiguration now = new Stand(root.resolve("now")).yaml("config.yml");
        assertTrue(now.getBoolean("kill-rewards.enabled", false));
        assertEquals("VANILLA", now.getString("kill-loot.mode"));
        assertEquals("DIRECT_TO_KILLER", now.getString("kill-loot.exp-mode"));
    }

    @Test
    void legacyFolderListsAndNodesCarryOver() throws IOException {
        // Stand.uuid gives the offline-mode UUID for a name, so data.yml can refer to players
        // before they have joined.
        String steve = Stand.uuid("Steve");
        String alex = Stand.uuid("Alex");
        // Only the older EpikPvPProtect folder exists here, so start-up takes its files over into
        // EpicSafePvp.
        write(root, "EpikPvPProtect/config.yml", "config-version: 391\ncombat:\n  tag-seconds: 9\n");
        // Alex is in both lists and ends with pvp-mode 1, while Steve gets 0. The not-a-uuid entry
        // does not stop the conversion or keep the old list.
        write(root, "EpikPvPProtect/data.yml", "players:\n  pvp-disabled: [" + steve + ", " + alex + ", not-a-uuid]\n  pvp-enabled: [" + alex + "]\n");
        Stand stand = new Stand(root);
        assertTrue(stand.all().contains("Legacy data folder migrated"), stand.all());
        // The legacy data.yml is still present afterwards, so the data is copied rather than
        // moved.
        assertTrue(root.resolve("plugins/EpikPvPProtect/data.yml").toFile().isFile());
        YamlConfiguration data = stand.yaml("data.yml");
        assertEquals(0, data.getInt("players." + steve + ".pvp-mode", -1));
        assertEquals(1, data.getInt("players." + alex + ".pvp-mode", -1));
        assertFalse(data.contains("players.pvp-disabled"));
        assertEquals(9, stand.yaml("config.yml").getInt("combat.tag-seconds", 0));
        // Alex's hit reports that Steve's PvP is off. The first status request is refused, and
        // once Alex holds the old epikpvpprotect.admin node the same request prints Steve's line.
        String out = stand.run("join Steve", "join Alex", "hit Alex Steve", "cmd Alex /epicsafepvp status Steve",
                "perm Alex epikpvpprotect.admin", "cmd Alex /epicsafepvp status Steve");
        assertTrue(out.contains("[Alex] Steve has PvP turned off."), out);
        assertTrue(out.contains("[Alex] You do not have permission to do that."), out);
        assertTrue(out.contains("[Alex] Steve | combat: 0s"), out);
    }

    @Test
    void unreadableLegacyListsStayAndAnExistingFolderIsNotReplaced() throws IOException {
        // An EpicSafePvp folder already exists, so the legacy tag-seconds of 9 is ignored and the
        // default 15 applies. Because nobody is not a UUID, the old pvp-disabled list stays
        // exactly as written.
        write(root, "EpikPvPProtect/config.yml", "combat:\n  tag-seconds: 9\n");
        write(root, "EpicSafePvp/data.yml", "players:\n  pvp-disabled: [nobody]\n");
        Stand stand = new Stand(root);
        assertEquals(15, stand.yaml("config.yml").getInt("combat.tag-seconds", 0));
        assertEquals(List.of("nobody"), stand.yaml("data.yml").getStringList("players.pvp-disabled"));
    }
}
