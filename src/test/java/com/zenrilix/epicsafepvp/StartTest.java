/*
 * Checks a plain start with no hooks. The plug-in writes its config, permissions and both language
 * files and logs that it is enabled. Stopping saves player data, so Steve's /pvp off appears in
 * data.yml as pvp-mode 0.
 */
package com.zenrilix.epicsafepvp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir
    Path root;

    @Test
    void startWritesItsFilesAndStopSavesData() {
        Stand stand = new Stand(root);
        String log = stand.all();
        for (String file : new String[] {"config.yml", "permissions.yml", "lang/messages_en.yml", "lang/messages_tr.yml"}) {
            assertTrue(stand.file(file).isFile(), file);
        }
        assertTrue(log.contains("[EpicSafePvp] Hook status: none"), log);
        assertTrue(log.contains("[EpicSafePvp] EpicSafePvp enabled."), log);
        stand.run("join Steve", "cmd Steve /pvp off");
        stand.stop();
        assertEquals(0, stand.yaml("data.yml").getInt("players." + Stand.uuid("Steve") + ".pvp-mode", -1));
    }
}
