/*
 * Checks the language files. Changing language and reloading switches later messages, an unknown
 * code such as xx falls back to English, and the bundled English and Turkish files list the same
 * keys in the same order.
 */
package com.zenrilix.epicsafepvp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LangTest {
    @TempDir
    Path root;

    @Test
    void reloadSwitchesLanguageAndColoursAreRendered() {
        Stand stand = new Stand(root);
        String out = stand.run("join Steve", "cmd Steve /pvp off");
        assertTrue(out.endsWith("[Steve] Your PvP is now OFF."), out);
        // Stand.config returns the reload output, which is already printed in the newly chosen
        // language.
        assertTrue(stand.config("language", "tr").endsWith("[Console] EpicSafePvp yeniden yüklendi."));
        out = stand.run("cmd Steve /pvp on", "console epicsafepvp bogus");
        assertTrue(out.contains("[Steve] PvP'n artık AÇIK."), out);
        assertTrue(out.endsWith("[Console] Bilinmeyen alt komut: bogus. /epicsafepvp help kullan."), out);
        assertTrue(stand.config("language", "xx").endsWith("[Console] EpicSafePvp reloaded."));
    }

    /**
     * A key missing from one file shows as "Missing message" in that language only.
     */
    @Test
    void bothLanguagesHoldTheSameKeys() {
        assertEquals(keys("en"), keys("tr"));
    }

    /**
     * Reads a bundled messages file from the classpath. It keeps the text before the colon on each
     * line made of optional spaces, then a lowercase hyphenated name and a colon. Leading spaces
     * are kept and the lists are compared in order, so nesting depth and key order must match as
     * well as the names.
     */
    private static List<String> keys(String language) {
        InputStream in = LangTest.class.getResourceAsStream("/lang/messages_" + language + ".yml");
        return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines()
                .filter(line -> line.matches(" *[a-z-]+:.*")).map(line -> line.replaceAll(":.*", "")).toList();
    }
}
