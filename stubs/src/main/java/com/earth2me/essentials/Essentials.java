// Stand-in for the Essentials plug-in, not the real thing: users with a fly mode and the fly command.
package com.earth2me.essentials;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import standin.StandinServer;

public final class Essentials extends JavaPlugin {
    private final Map<UUID, User> users = new HashMap<>();

    public User getUser(Player player) { return users.computeIfAbsent(player.getUniqueId(), id -> new User(player)); }

    /**
     * fly [player] [on|off]: sets fly mode and allow-flight; with no state it toggles, and a
     * player who names nobody means themselves.
     */
    @Override
    public void onEnable() {
        ((StandinServer) getServer()).register(this, "fly").setExecutor((sender, command, label, args) -> {
            Player target = args.length > 0 ? Bukkit.getPlayerExact(args[0]) : sender instanceof Player self ? self : null;
            if (target == null) {
                sender.sendMessage("Player not found.");
                return true;
            }
            User user = getUser(target);
            boolean on = args.length > 1 ? args[1].equalsIgnoreCase("on") : !user.isFlyMode();
            user.setFlyMode(on);
            target.setAllowFlight(on);
            sender.sendMessage("Set fly mode " + (on ? "enabled" : "disabled") + " for " + target.getName() + ".");
            return true;
        });
    }
}
