package com.zenrilix.epicsafepvp.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Small string helpers kept in one place so callers do not depend on newer JDK conveniences.
 */
public final class Compat {
    private Compat() {
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Pairs keys and values in the order given; a trailing key without a value is ignored.
     */
    public static Map<String, String> map(String... keysAndValues) {
        Map<String, String> out = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) out.put(keysAndValues[i], keysAndValues[i + 1]);
        return out;
    }

    /**
     * A count of zero or less gives an empty string, so bar counts never throw.
     */
    public static String repeat(String value, int count) {
        if (value == null || count <= 0) return "";
        return value.repeat(count);
    }
}
