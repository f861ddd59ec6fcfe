/*
 * Handles the player PvP toggle and the admin subcommands, plus their tab completion. onCommand
 * sends /pvp to togglePvp; for the admin command it checks the admin permission first and then
 * switches on the first argument to pick a handler. Each handler reads the plugin's combat,
 * protection, pvpMode, stats and settings services and replies through plugin.lang(), using %name%
 * placeholders built with Compat.map. Player arguments go through onlinePlayer, which reports an
 * unknown name itself, so handlers just stop on null. onCommand returns true on every path, so
 * Bukkit never adds its own usage text.
 */
package com.zenrilix.epicsafepvp.command;

import com.zenrilix.epicsafepvp.EpicSafePvp;
import com.zenrilix.epicsafepvp.util.Compat;
import com.zenrilix.epicsafepvp.util.Players;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * One executor serves both /pvp (players) and /epicsafepvp (admins); the command name tells them
 * apart, so aliases of either still reach the right handler.
 */
public final class SafePvpCommand implements CommandExecutor, TabCompleter {
    /**
     * isAdmin checks this node both when the admin command runs and when it is tab-completed; /pvp
     * never checks it.
     */
    private static final String ADMIN = "epicsafepvp.admin";
    /**
     * Tab completion offers these in this order, filtered by prefix, and the test expects exactly
     * this sequence.
     */
    private static final List<String> SUBCOMMANDS = List.of("help", "reload", "status", "info", "checkcommand", "tag", "untag", "protect", "unprotect", "resetstats");
    /**
     * These subcommands take a player name as the second argument, so completion lists online
     * players for them. status is included even though onCommand routes it to status, not
     * playerAction.
     */
    private static final List<String> PLAYER_SUBCOMMANDS = List.of("status", "tag", "untag", "protect", "unprotect", "resetstats");
    private final EpicSafePvp plugin;

    public SafePvpCommand(EpicSafePvp plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Any sender may use /pvp; togglePvp itself turns away non-players.
        if (command.getName().equalsIgnoreCase("pvp")) {
            togglePvp(sender, args);
            return true;
        }
        if (!isAdmin(sender)) {
            plugin.lang().send(sender, "command.no-permission");
            return true;
        }
        // No argument shows help. Lower-casing with Locale.ROOT lets "Reload" or "TAG" match the
        // cases below.
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "help" -> plugin.lang().send(sender, "command.help");
            case "reload" -> {
                plugin.reloadEverything();
                // Sent through the Lang built by the reload, so edited messages show at once.
                plugin.lang().send(sender, "command.reloaded");
            }
            case "status" -> status(sender, args);
            case "info" -> info(sender);
            case "checkcommand" -> checkCommand(sender, args);
            // The sub name is passed on so playerAction can choose the action after its shared
            // target lookup.
            case "tag", "untag", "protect", "unprotect", "resetstats" -> playerAction(sender, sub, args);
            // args[0] always exists here, since an empty array took the help branch, and it is
            // echoed back in the sender's own case.
            default -> plugin.lang().send(sender, "command.unknown-subcommand", Compat.map("subcommand", args[0]));
        }
        return true;
    }

    private void togglePvp(CommandSender sender, String[] args) {
        // The console is refused before any argument is checked.
        if (!(sender instanceof Player player)) {
            plugin.lang().send(sender, "command.players-only");
            return;
        }
        String choice = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        // The argument is validated before the feature, combat and cooldown checks, so "/pvp
        // maybe" gets the usage line even when the toggle is disabled.
        if (args.length > 0 && !choice.equals("on") && !choice.equals("off")) {
            plugin.lang().send(sender, "command.usage", Compat.map("usage", "/pvp [on|off]"));
            return;
        }
        if (!plugin.settings().pvpToggleEnabled()) {
            plugin.lang().send(player, "pvp-toggle.feature-disabled");
            return;
        }
        // Combat blocks the change only when this setting asks for it.
        if (plugin.settings().pvpToggleDenyInCombat() && plugin.combat().isTagged(player)) {
            plugin.lang().send(player, "pvp-toggle.in-combat");
            return;
        }
        // A refused toggle does not touch the cooldown, so repeated attempts do not extend it.
        if (!plugin.pvpMode().canToggle(player)) {
            plugin.lang().send(player, "pvp-toggle.cooldown", Compat.map("seconds", String.valueOf(plugin.pvpMode().cooldownLeft(player))));
            return;
        }
        // A bare /pvp flips the stored choice, not the effective state, which a bypass holder
        // always sees as on.
        boolean enabled = args.length == 0 ? !plugin.pvpMode().rawEnabled(player) : choice.equals("on");
        // The cooldown starts only after a change goes through. For example, with a 1s cooldown,
        // /pvp off followed at once by /pvp on gives the wait message.
        plugin.pvpMode().setEnabled(player, enabled);
        plugin.pvpMode().applyCooldown(player);
        // The reply follows the requested value, not the effective state.
        plugin.lang().send(player, enabled ? "pvp-toggle.enabled" : "pvp-toggle.disabled");
    }

    private void status(CommandSender sender, String[] args) {
        Player target;
        // A given name wins even when a player runs the command; an unknown name has already been
        // reported by onlinePlayer.
        if (args.length > 1) {
            target = onlinePlayer(sender, args[1]);
            if (target == null) return;
        } else if (sender instanceof Player player) {
            target = player;
        } else {
            plugin.lang().send(sender, "command.usage", Compat.map("usage", "/epicsafepvp status <player>"));
            return;
        }
        // isTagged clears an expired tag first, so a finished fight shows no stale enemy.
        int combat = plugin.combat().isTagged(target) ? plugin.combat().remaining(target) : 0;
        // A null enemy is shown as "-".
        Player enemy = plugin.combat().enemy(target);
        // Each key fills %key% in the message text; for example, %combat% becomes 15 for a fresh
        // 15-second tag.
        plugin.lang().send(sender, "command.status", Compat.map(
                "player", target.getName(),
                "combat", String.valueOf(combat),
                "enemy", enemy == null ? "-" : enemy.getName(),
                "protection", plugin.protection().type(target),
                "protection_seconds", String.valueOf(plugin.protection().remaining(target)),
                "pvp", plugin.pvpMode().isEnabled(target) ? "on" : "off",
                "kills", String.valueOf(plugin.stats().kills(target)),
                "deaths", String.valueOf(plugin.stats().deaths(target)),
                "streak", String.valueOf(plugin.stats().streak(target))));
    }

    private void info(CommandSender sender) {
        // Only online players can be named; an offline record holder shows as their UUID.
        UUID holder = plugin.stats().highestStreakPlayer();
        // getPlayer by UUID gives null for an offline player, and the next line turns that into
        // the UUID string.
        Player holderOnline = holder == null ? null : plugin.getServer().getPlayer(holder);
        // There are three cases: no record gives "-", an online holder gives the name, and
        // anything else gives the UUID.
        String holderName = holder == null ? "-" : holderOnline != null ? holderOnline.getName() : holder.toString();
        plugin.lang().send(sender, "command.info", Compat.map(
                "hooks", plugin.hooks().availableHooks(),
                "essentials", String.valueOf(plugin.essentialsFlight().isAvailable()),
                "loot_safety", plugin.settings().lootSafetySummary(),
                "protected_items", String.valueOf(plugin.loot().protectedItemCount()),
                "mode", plugin.settings().commandModeName(),
                "blacklist", joined(plugin.settings().blockedCommandSet()),
                "whitelist", joined(plugin.settings().allowedCommandSet()),
                "highest_streak", String.valueOf(plugin.stats().highestStreak()),
                "highest_streak_player", holderName));
    }

    private void checkCommand(CommandSender sender, String[] args) {
        if (args.length < 2) {
            plugin.lang().send(sender, "command.usage", Compat.map("usage", "/epicsafepvp checkcommand <command>"));
            return;
        }
        // Everything after the subcommand is rejoined with single spaces; for example,
        // "checkcommand msg Alex hi" checks "msg Alex hi".
        String input = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        plugin.lang().send(sender, "command.checkcommand", Compat.map("command", input, "decision", plugin.settings().commandDecision(input)));
    }

    private void playerAction(CommandSender sender, String sub, String[] args) {
        // Every action needs a player name, and the usage line names the actual subcommand.
        if (args.length < 2) {
            plugin.lang().send(sender, "command.usage", Compat.map("usage", "/epicsafepvp " + sub + " <player>"));
            return;
        }
        Player target = onlinePlayer(sender, args[1]);
        if (target == null) return;
        // This map is shared by the actions that need only the name; protect builds its own map to
        // add the seconds.
        Map<String, String> name = Compat.map("player", target.getName());
        switch (sub) {
            case "tag" -> {
                plugin.combat().tag(target);
                plugin.lang().send(sender, "command.tagged", name);
            }
            case "untag" -> {
                plugin.combat().untag(target);
                plugin.lang().send(sender, "command.untagged", name);
            }
            case "protect" -> {
                // The remaining time is read after addNewbie, so the reply shows the fresh grant,
                // such as 300s in the tests.
                plugin.protection().addNewbie(target);
                plugin.lang().send(sender, "command.protected", Compat.map("player", target.getName(), "seconds", String.valueOf(plugin.protection().newbieRemaining(target))));
            }
            case "unprotect" -> {
                plugin.protection().clear(target);
                plugin.lang().send(sender, "command.unprotected", name);
            }
            // Only resetstats reaches this branch, because onCommand passes just the five action
            // names.
            default -> {
                plugin.stats().reset(target);
                plugin.lang().send(sender, "command.stats-reset", name);
            }
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // /pvp completes only its first argument, to on or off, with no permission check.
        if (command.getName().equalsIgnoreCase("pvp")) return args.length == 1 ? matching(List.of("on", "off"), args[0]) : new ArrayList<>();
        // Non-admins get an empty list, so subcommand and player names stay hidden from them.
        if (!isAdmin(sender)) return new ArrayList<>();
        if (args.length == 1) return matching(SUBCOMMANDS, args[0]);
        // The subcommand is lower-cased as in onCommand, so "TAG A" still completes player names.
        if (args.length == 2 && PLAYER_SUBCOMMANDS.contains(args[0].toLowerCase(Locale.ROOT))) {
            List<String> names = new ArrayList<>();
            for (Player online : plugin.getServer().getOnlinePlayers()) names.add(online.getName());
            return matching(names, args[1]);
        }
        // Every empty path returns a new mutable list.
        return new ArrayList<>();
    }

    /**
     * Players also pass with the legacy node; the console and other senders check the node only.
     */
    private boolean isAdmin(CommandSender sender) {
        return sender instanceof Player player ? Players.hasPermission(player, ADMIN) : sender.hasPermission(ADMIN);
    }

    private Player onlinePlayer(CommandSender sender, String name) {
        // Only a full name finds a player; a prefix does not.
        Player target = plugin.getServer().getPlayerExact(name);
        // The not-found reply is sent here, so callers only need to return on null.
        if (target == null) plugin.lang().send(sender, "command.player-not-found", Compat.map("player", name));
        return target;
    }

    private static String joined(Set<String> entries) {
        // An empty set gives "-"; otherwise TreeSet sorts in natural order, so {"tp", "home"}
        // prints "home, tp".
        return entries.isEmpty() ? "-" : String.join(", ", new TreeSet<>(entries));
    }

    private static List<String> matching(List<String> options, String typed) {
        // Matching ignores case but returns the option in its own case. An empty typed string
        // matches everything, and "un" gives untag and unprotect.
        String prefix = typed.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String option : options) if (option.toLowerCase(Locale.ROOT).startsWith(prefix)) out.add(option);
        return out;
    }
}
