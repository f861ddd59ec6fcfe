/*
 * Loads one YAML message file when constructed and turns keys into coloured chat lines. raw looks
 * the key up, format inserts the %name% placeholders, color translates the & codes, and send
 * delivers the result. The file is read only in the constructor, so picking up edits means
 * building a new instance.
 */
package com.zenrilix.epicsafepvp.config;

import com.zenrilix.epicsafepvp.EpicSafePvp;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Messages from plugins/EpicSafePvp/lang/messages_<language>.yml, read once per reload.
 */
public final class Lang {
    /**
     * Exactly six hex digits must follow &#. Shorter runs stay literal, because # is outside the
     * legacy code set.
     */
    private static final Pattern HEX = Pattern.compile("&#([0-9a-fA-F]{6})");

    private final FileConfiguration messages;

    public Lang(EpicSafePvp plugin, String language) {
        File folder = new File(plugin.getDataFolder(), "lang");
        File file = new File(folder, "messages_" + language + ".yml");
        // An unknown language falls back to English instead of leaving every message missing.
        if (!file.exists()) file = new File(folder, "messages_en.yml");
        this.messages = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * Callers test for the "§cMissing message:" prefix to fall back to their own text.
     */
    public String raw(String key) {
        // The null default separates a missing key from any stored text.
        String value = messages.getString(key, null);
        return value == null ? "§cMissing message: " + key : value;
    }

    /**
     * &#RRGGBB becomes §x§R§R§G§G§B§B, the hex form that TextComponent.fromLegacyText reads.
     */
    public String color(String text) {
        if (text == null) return "";
        Matcher matcher = HEX.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            StringBuilder hex = new StringBuilder("§x");
            for (char c : matcher.group(1).toCharArray()) hex.append('§').append(c);
            // For example, &#FF8800 becomes §x§F§F§8§8§0§0.
            matcher.appendReplacement(out, Matcher.quoteReplacement(hex.toString()));
        }
        matcher.appendTail(out);
        // This runs after the hex pass, and only the listed code letters convert, so "&aHi &z"
        // becomes "§aHi &z".
        return out.toString().replaceAll("&([0-9a-fk-orA-FK-OR])", "§$1");
    }

    public String format(String key, Map<String, String> placeholders) {
        String text = raw(key);
        // Values go in before colouring, so & codes inside a value are converted too. A
        // placeholder with no map entry stays as %name%.
        for (Map.Entry<String, String> entry : placeholders.entrySet()) text = text.replace("%" + entry.getKey() + "%", entry.getValue());
        return color(text);
    }

    public void send(CommandSender sender, String key) { send(sender, key, Collections.emptyMap()); }

    public void send(CommandSender sender, String key, Map<String, String> placeholders) {
        sender.sendMessage(format(key, placeholders));
    }
}
