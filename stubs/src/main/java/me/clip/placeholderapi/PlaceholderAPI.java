// Stand-in for PlaceholderAPI, not the real thing: fills two player placeholders.
package me.clip.placeholderapi;

import org.bukkit.entity.Player;

public final class PlaceholderAPI {
    private PlaceholderAPI() {
    }

    public static String setPlaceholders(Player player, String text) {
        return text.replace("%player_world%", player.getWorld().getName())
                .replace("%player_health%", String.valueOf((int) Math.ceil(player.getHealth())));
    }
}
