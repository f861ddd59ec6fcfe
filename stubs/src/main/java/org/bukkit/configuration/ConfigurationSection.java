// Stand-in for the Bukkit API, not the real thing: only what EpicSafePvp and the stand-in server call.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A tree of values behind dotted paths. Child sections are live: a change through one shows in
 * its parent, as callers that merge section by section expect.
 */
public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * Only the direct keys, in file order; deep listing is not needed by any caller.
     */
    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(values.keySet()); }
    public boolean contains(String path) { return get(path) != null; }
    public Object get(String path) { return get(path, null); }
    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }
    public String getString(String path) { return getString(path, null); }

    /**
     * An empty path here looks up a key with that name, while Bukkit's sections return the section
     * itself for an empty path.
     */
    public Object get(String path, Object def) {
        int dot = path.indexOf('.');
        Object value = values.get(dot < 0 ? path : path.substring(0, dot));
        if (dot < 0) return value == null ? def : value;
        return value instanceof ConfigurationSection section ? section.get(path.substring(dot + 1), def) : def;
    }

    /**
     * Null removes the key; a section or map is copied, so the value's owner keeps its own.
     */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        // In this stub a map or section value is stored as a copied child section; Bukkit's set
        // stores the given object as it is, so a map stays a plain map.
        if (dot < 0) {
            if (value == null) values.remove(path);
            else values.put(path, copy(value));
            return;
        }
        String head = path.substring(0, dot);
        Object child = values.get(head);
        if (!(child instanceof ConfigurationSection)) {
            if (value == null) return;
            child = new ConfigurationSection();
            values.put(head, child);
        }
        ((ConfigurationSection) child).set(path.substring(dot + 1), value);
    }

    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        return value instanceof ConfigurationSection section ? section : null;
    }

    /**
     * Only strings, numbers and booleans convert here; Bukkit returns the toString of any non-null
     * value, lists included.
     */
    public String getString(String path, String def) {
        Object value = get(path);
        return value instanceof String || value instanceof Number || value instanceof Boolean ? String.valueOf(value) : def;
    }

    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean value ? value : def; }
    public int getInt(String path, int def) { return get(path) instanceof Number value ? value.intValue() : def; }
    public long getLong(String path, long def) { return get(path) instanceof Number value ? value.longValue() : def; }
    public double getDouble(String path, double def) { return get(path) instanceof Number value ? value.doubleValue() : def; }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) if (item instanceof String || item instanceof Number || item instanceof Boolean) out.add(String.valueOf(item));
        }
        return out;
    }

    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof Number number) out.add(number.intValue());
                else if (item instanceof String text) {
                    try { out.add(Integer.valueOf(text.trim())); } catch (NumberFormatException ignored) {}
                }
            }
        }
        return out;
    }

    /**
     * Plain maps and lists, as a YAML writer takes them.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            out.put(entry.getKey(), value instanceof ConfigurationSection section ? section.toMap() : value);
        }
        return out;
    }

    private static Object copy(Object value) {
        if (value instanceof ConfigurationSection section) value = section.toMap();
        if (value instanceof Map<?, ?> map) {
            ConfigurationSection out = new ConfigurationSection();
            for (Map.Entry<?, ?> entry : map.entrySet()) out.set(String.valueOf(entry.getKey()), entry.getValue());
            return out;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object item : list) out.add(item instanceof Map || item instanceof List ? copy(item) : item);
            return out;
        }
        return value;
    }
}
