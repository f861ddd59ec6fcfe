/*
 * Enforces combat-tag rules for players on a Bukkit server by reacting to damage, movement,
 * command, item, potion, teleport, death and quit events. Player-versus-player hits go through two
 * passes: at HIGHEST priority cancelForPvpToggle, cancelForFairFight and the hook check may cancel
 * the hit, and at MONITOR priority only hits that were not cancelled tag the attacker and/or the
 * victim through plugin.combat(). Most other handlers act only when plugin.combat().isTagged says
 * the player is tagged and no bypass permission applies, and they cancel an action the settings
 * forbid. Quitting while tagged may punish the player before untagging. Three per-listener
 * collections hold golden apple expiry times and the message throttles, whose entries are removed
 * by scheduled tasks.
 */
package com.zenrilix.epicsafepvp.listener;

import com.zenrilix.epicsafepvp.EpicSafePvp;
import com.zenrilix.epicsafepvp.config.Settings;
import com.zenrilix.epicsafepvp.util.Compat;
import com.zenrilix.epicsafepvp.util.Players;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;

public final class CombatListener implements Listener {
    private final EpicSafePvp plugin;
    /**
     * Key is "<player UUID>:<material name>", e.g. "…:ENCHANTED_GOLDEN_APPLE". Value is the
     * epoch-millisecond time at which that player may eat that apple type again.
     */
    private final Map<String, Long> consumeCooldowns = new HashMap<>();
    /**
     * Holds players whose border-hop message is muted. canSendBorderMessage adds them, and a
     * delayed task removes them again.
     */
    private final Set<UUID> borderMessageCooldown = new HashSet<>();
    /**
     * Holds attackers whose fair-fight message is muted, using the same add and delayed-remove
     * pattern as the border-hop set.
     */
    private final Set<UUID> fairFightMessageCooldown = new HashSet<>();

    public CombatListener(EpicSafePvp plugin) {
        this.plugin = plugin;
    }

    /**
     * Runs late and skips hits already cancelled. The checks run in order: PvP toggle, then fair
     * fight, then hooks. The first one that cancels ends the method, so an attacker with PvP off
     * gets only the toggle message.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPvpDamageProtection(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }
        // A null result means no attacking player was resolved. Self-hits are skipped as well, so
        // they never count as PvP.
        Player attacker = Players.attackerFrom(event.getDamager());
        if (attacker == null || attacker.equals(victim)) {
            return;
        }
        if (!plugin.settings().isWorldAllowed(victim.getWorld())) {
            return;
        }
        if (shouldIgnore(attacker) || shouldIgnore(victim)) {
            return;
        }

        // A force-allowed weapon only produces a debug log line. It does not skip any of the
        // checks below.
        if (isForceAllowedWeapon(attacker)) {
            if (plugin.settings().debug()) {
                plugin.getLogger().info("Compatibility weapon detected: " + attacker.getInventory().getItemInMainHand().getType().name() + " attacker=" + attacker.getName() + " victim=" + victim.getName() + " - normal PvP protections still apply.");
            }
        }

        if (cancelForPvpToggle(event, attacker, victim)) {
            return;
        }

        if (cancelForFairFight(event, attacker, victim)) {
            return;
        }

        // A non-null hook name means a hook objects to this fight. The hit is cancelled only when
        // hooksBlockPvp is also on, and the attacker message goes through the hook's own throttle.
        String hook = plugin.hooks().blockingHook(attacker, victim);
        if (hook != null && plugin.settings().hooksBlockPvp()) {
            event.setCancelled(true);
            debugCancel("hook:" + hook, attacker, victim);
            if (plugin.hooks().notifyAttacker() && plugin.hooks().canSendPvpMessage(attacker)) {
                plugin.lang().send(attacker, "hooks.pvp-blocked", Compat.map("hook", hook));
            }
        }
    }


    /**
     * MONITOR with ignoreCancelled only sees hits that survived every cancellation, including
     * onPvpDamageProtection. Tagging therefore happens only for damage that actually lands.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }
        Player attacker = Players.attackerFrom(event.getDamager());
        if (attacker == null || attacker.equals(victim)) {
            return;
        }
        if (!plugin.settings().isWorldAllowed(victim.getWorld())) {
            return;
        }
        if (shouldIgnore(attacker) || shouldIgnore(victim)) {
            return;
        }

        // Hooks can allow the damage yet still forbid tagging. Returning here skips both tags. The
        // "Hook" label stands in when no blocking hook name is returned.
        if (plugin.hooks().shouldBlockTagging(attacker, victim)) {
            if (plugin.hooks().notifyAttacker() && plugin.hooks().canSendTagMessage(attacker)) {
                String hook = plugin.hooks().blockingHook(attacker, victim);
                plugin.lang().send(attacker, "hooks.tag-blocked", Compat.map("hook", hook == null ? "Hook" : hook));
            }
            return;
        }

        // The two flags are independent, so neither, one or both players get tagged. For the
        // victim the arguments are passed in swapped order.
        if (plugin.settings().tagAttacker()) {
            plugin.combat().tag(attacker, victim);
        }
        if (plugin.settings().tagVictim()) {
            plugin.combat().tag(victim, attacker);
        }
    }

    /**
     * Stops tagged players from walking into protected areas.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (!plugin.settings().borderHoppingEnabled()) {
            return;
        }
        Player player = event.getPlayer();
        if (!plugin.combat().isTagged(player)) {
            return;
        }
        if (Players.hasPermission(player, "epicsafepvp.bypass.combat") || Players.hasPermission(player, "epicsafepvp.bypass.borderhopping")) {
            return;
        }
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null || to.getWorld() == null || from.getWorld() == null) {
            return;
        }
        // Within one world, moves that stay in the same block are ignored early. With the
        // ignore-vertical option only X and Z are compared, so falling from y=70 to y=69 in the
        // same column is ignored. A move between worlds always reaches the protection check.
        if (from.getWorld().equals(to.getWorld())) {
            if (plugin.settings().borderHoppingIgnoreVerticalMovement()) {
                if (from.getBlockX() == to.getBlockX() && from.getBlockZ() == to.getBlockZ()) {
                    return;
                }
            } else if (from.getBlockX() == to.getBlockX() && from.getBlockY() == to.getBlockY() && from.getBlockZ() == to.getBlockZ()) {
                return;
            }
        }
        if (!isEnteringProtectedLocation(player, from, to)) {
            return;
        }
        // Entry damage is applied whether or not the entry itself is blocked.
        if (plugin.settings().borderHoppingDamageOnEntry() && plugin.settings().borderHoppingDamage() > 0.0D) {
            player.damage(plugin.settings().borderHoppingDamage());
        }
        // Sending the player back to the old position while keeping the new yaw and pitch holds
        // them outside the area but still lets them turn their view.
        if (plugin.settings().borderHoppingBlockEntry()) {
            Location back = from.clone();
            back.setYaw(to.getYaw());
            back.setPitch(to.getPitch());
            event.setTo(back);
        }
        if (canSendBorderMessage(player)) {
            plugin.lang().send(player, "combat.border-hop-blocked");
        }
    }

    /**
     * LOWEST priority runs before handlers at other priorities. ignoreCancelled=false means the
     * check also runs on commands another handler already cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        if (!plugin.settings().blockCommands()) {
            return;
        }
        Player player = event.getPlayer();
        if (!plugin.combat().isTagged(player)) {
            return;
        }
        if (Players.hasPermission(player, "epicsafepvp.bypass.combat") || Players.hasPermission(player, "epicsafepvp.bypass.commands")) {
            return;
        }
        // The message includes the leading slash, so "/spawn home" becomes "spawn home". Arguments
        // stay in the string passed to the settings rules.
        String raw = event.getMessage().substring(1);
        String command = plugin.settings().normalizeCommandName(raw);
        String rule = plugin.settings().normalizeCommandRule(raw);
        if (plugin.settings().shouldBlockCommand(raw)) {
            event.setCancelled(true);
            if (plugin.settings().debug()) {
                plugin.getLogger().info("Blocked combat command: /" + raw + " -> command=" + command + " rule=" + rule + " mode=" + plugin.settings().commandModeName() + " player=" + player.getName());
            }
            plugin.lang().send(player, "combat.command-blocked", Compat.map("command", command, "rule", rule, "mode", plugin.settings().commandModeName()));
        }
    }

    /**
     * Only the flight bypass permission is checked here, not the general combat bypass that the
     * other handlers use.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFlightToggle(PlayerToggleFlightEvent event) {
        if (!plugin.settings().blockFlightToggle()) {
            return;
        }
        Player player = event.getPlayer();
        if (!plugin.combat().isTagged(player)) {
            return;
        }
        // Only block attempts to START flying; turning flight off stays allowed.
        if (!event.isFlying()) {
            return;
        }
        if (Players.hasPermission(player, "epicsafepvp.bypass.flight")) {
            return;
        }
        event.setCancelled(true);
        // Failures from setFlying are swallowed so that enforceFlight and the message still run.
        try {
            player.setFlying(false);
        } catch (Throwable ignored) {
        }
        plugin.combat().enforceFlight(player);
        plugin.lang().send(player, "combat.flight-blocked");
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onGameModeChange(PlayerGameModeChangeEvent event) {
        if (!plugin.settings().blockGamemodeChange()) {
            return;
        }
        Player player = event.getPlayer();
        if (!plugin.combat().isTagged(player)) {
            return;
        }
        if (Players.hasPermission(player, "epicsafepvp.bypass.combat") || Players.hasPermission(player, "epicsafepvp.bypass.gamemode")) {
            return;
        }
        event.setCancelled(true);
        plugin.lang().send(player, "combat.gamemode-blocked");
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        // Interact fires once per hand, so skipping OFF_HAND handles each click once. Events whose
        // hand is null, such as physical interactions, still pass through.
        if (event.getHand() == EquipmentSlot.OFF_HAND) {
            return;
        }
        Player player = event.getPlayer();
        if (!plugin.combat().isTagged(player)) {
            return;
        }
        if (Players.hasPermission(player, "epicsafepvp.bypass.combat")) {
            return;
        }
        // The rules below are checked in order, and the first one that matches cancels the event
        // and returns.
        Material type = event.getMaterial();
        if (plugin.settings().blockEnderPearl() && type == Material.ENDER_PEARL) {
            event.setCancelled(true);
            plugin.lang().send(player, "combat.enderpearl-blocked");
            return;
        }
        if (plugin.settings().blockElytraBoost() && type == Material.FIREWORK_ROCKET && player.isGliding()) {
            event.setCancelled(true);
            plugin.lang().send(player, "combat.elytra-blocked");
            return;
        }

        // Right-clicking with an elytra in hand would equip it. The inventory route is handled in
        // onInventoryClick.
        if (plugin.settings().blockElytraEquip() && type == Material.ELYTRA) {
            event.setCancelled(true);
            plugin.lang().send(player, "combat.elytra-equip-blocked");
            return;
        }

        // A shield is either blocked outright or, when shield use is allowed, given a cooldown.
        // Every tagged right-click with a shield sets the cooldown again.
        if (type == Material.SHIELD) {
            if (plugin.settings().blockShieldUse()) {
                event.setCancelled(true);
                plugin.lang().send(player, "combat.shield-blocked");
                return;
            }
            if (plugin.settings().shieldCooldownSeconds() > 0) {
                // Seconds are converted to server ticks at 20 per second, so 5 seconds becomes 100
                // ticks.
                player.setCooldown(Material.SHIELD, plugin.settings().shieldCooldownSeconds() * 20);
                plugin.lang().send(player, "combat.shield-cooldown", Compat.map("seconds", String.valueOf(plugin.settings().shieldCooldownSeconds())));
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        if (!plugin.settings().blockItemDrop()) {
            return;
        }
        Player player = event.getPlayer();
        if (!plugin.combat().isTagged(player)) {
            return;
        }
        if (Players.hasPermission(player, "epicsafepvp.bypass.combat")) {
            return;
        }
        event.setCancelled(true);
        plugin.lang().send(player, "combat.item-drop-blocked");
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        // Both the general elytra-equip flag and the inventory-specific flag must be on.
        if (!plugin.settings().blockElytraEquip() || !plugin.settings().blockElytraInventoryEquip()) {
            return;
        }
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (!plugin.combat().isTagged(player)) {
            return;
        }
        if (Players.hasPermission(player, "epicsafepvp.bypass.combat")) {
            return;
        }
        ItemStack cursor = event.getCursor();
        ItemStack current = event.getCurrentItem();
        // The elytra may be on the cursor, about to be placed, or in the clicked slot, about to be
        // moved.
        boolean elytraInvolved = (cursor != null && cursor.getType() == Material.ELYTRA)
                || (current != null && current.getType() == Material.ELYTRA);
        if (!elytraInvolved) {
            return;
        }
        // Only armor-slot clicks and shift-clicks, which can send the elytra to the chest slot,
        // are cancelled. Other moves of the elytra within storage are allowed.
        if (event.getSlotType() == InventoryType.SlotType.ARMOR || event.isShiftClick()) {
            event.setCancelled(true);
            plugin.lang().send(player, "combat.elytra-equip-blocked");
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent event) {
        Player player = event.getPlayer();
        if (!plugin.combat().isTagged(player)) {
            return;
        }
        if (Players.hasPermission(player, "epicsafepvp.bypass.combat")) {
            return;
        }
        ItemStack item = event.getItem();
        if (plugin.settings().blockChorusFruit() && item != null && item.getType() == Material.CHORUS_FRUIT) {
            event.setCancelled(true);
            plugin.lang().send(player, "combat.chorus-blocked");
            return;
        }

        // handleGoldenAppleCooldown returns false when the apple is still on cooldown, and the
        // eating is then cancelled.
        if (item != null && isGoldenApple(item.getType())) {
            if (!handleGoldenAppleCooldown(player, item.getType())) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPotionEffect(EntityPotionEffectEvent event) {
        if (!plugin.settings().blockInvisibilityDuringCombat()) {
            return;
        }
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        if (event.getModifiedType() != PotionEffectType.INVISIBILITY) {
            return;
        }
        // A null new effect means invisibility is being removed. Only adding or changing it is
        // blocked.
        if (event.getNewEffect() == null) {
            return;
        }
        if (!plugin.combat().isTagged(player)) {
            return;
        }
        if (Players.hasPermission(player, "epicsafepvp.bypass.combat")) {
            return;
        }
        event.setCancelled(true);
        plugin.lang().send(player, "combat.invisibility-blocked");
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        Player player = event.getPlayer();
        if (!plugin.combat().isTagged(player)) {
            return;
        }
        if (Players.hasPermission(player, "epicsafepvp.bypass.combat")) {
            return;
        }
        // The border check comes first and applies even when teleportBlockEventTeleports is off.
        // It reuses the same entering-protected rule as onMove.
        if (plugin.settings().borderHoppingEnabled() && isEnteringProtectedLocation(player, event.getFrom(), event.getTo())) {
            event.setCancelled(true);
            if (canSendBorderMessage(player)) {
                plugin.lang().send(player, "combat.border-hop-blocked");
            }
            return;
        }
        if (!plugin.settings().teleportBlockEventTeleports()) {
            return;
        }
        PlayerTeleportEvent.TeleportCause cause = event.getCause();
        // A null cause is matched against the settings as "UNKNOWN".
        String causeName = cause == null ? "UNKNOWN" : cause.name();
        // The allow list is checked before the block list, so a cause on both lists is allowed. A
        // cause on neither list is allowed too.
        if (plugin.settings().teleportCauseAllowed(causeName)) {
            return;
        }
        if (!plugin.settings().teleportCauseBlocked(causeName)) {
            return;
        }
        event.setCancelled(true);
        plugin.lang().send(player, "combat.teleport-blocked", Compat.map("cause", causeName));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onGlide(EntityToggleGlideEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        // Only starting to glide is blocked. Landing, or gliding being stopped, passes through.
        if (!event.isGliding()) {
            return;
        }
        if (!plugin.settings().disableElytraGlide()) {
            return;
        }
        if (!plugin.combat().isTagged(player)) {
            return;
        }
        if (Players.hasPermission(player, "epicsafepvp.bypass.combat")) {
            return;
        }
        event.setCancelled(true);
        // This reuses the elytra-equip message key.
        plugin.lang().send(player, "combat.elytra-equip-blocked");
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTotem(EntityResurrectEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        if (!plugin.settings().blockTotemUse()) {
            return;
        }
        if (!plugin.combat().isTagged(player)) {
            return;
        }
        if (Players.hasPermission(player, "epicsafepvp.bypass.combat")) {
            return;
        }
        // Cancelling the event stops the resurrection. When consumeBlockedTotem is on,
        // removeOneTotem then takes one totem so it is spent anyway.
        event.setCancelled(true);
        if (plugin.settings().consumeBlockedTotem()) {
            removeOneTotem(player);
        }
        plugin.lang().send(player, "combat.totem-blocked");
    }

    /**
     * Without ignoreCancelled this runs for every death event. It runs at MONITOR, so other
     * handlers have already seen the still-tagged player.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        if (plugin.settings().untagOnDeath()) {
            plugin.combat().untag(event.getEntity(), false);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // The tag state is read before untag so that the punishment decision reflects the player's
        // state at the moment of quitting.
        boolean tagged = plugin.combat().isTagged(player);
        if (!tagged) {
            return;
        }
        if (plugin.settings().combatLogEnabled() && !Players.hasPermission(player, "epicsafepvp.bypass.combatlog")) {
            punishCombatLogger(player);
        }
        plugin.combat().untag(player, false);
    }

    /**
     * Returns true only for a move from an unprotected location into a protected one. A null or
     * worldless origin counts as unprotected. Moves within or out of a protected area, e.g.
     * protected to protected, return false.
     */
    private boolean isEnteringProtectedLocation(Player player, Location from, Location to) {
        if (to == null || to.getWorld() == null) {
            return false;
        }
        boolean wasProtected = from != null && from.getWorld() != null && isProtectedLocation(player, from);
        boolean enteringProtected = !wasProtected && isProtectedLocation(player, to);
        if (enteringProtected && plugin.settings().debug()) {
            plugin.getLogger().info("Border hopping blocked for " + player.getName() + " into protected location " + to.getWorld().getName() + " " + to.getBlockX() + "," + to.getBlockY() + "," + to.getBlockZ());
        }
        return enteringProtected;
    }

    /**
     * Hook-protected locations are checked first, then safe zones. A safe zone counts only when
     * its preventPvp flag is set, and either source is enough.
     */
    private boolean isProtectedLocation(Player player, Location location) {
        if (location == null || location.getWorld() == null) {
            return false;
        }
        if (plugin.settings().borderHoppingCheckHooks()) {
            String hook = plugin.hooks().blockingHookAt(location);
            if (hook != null) {
                return true;
            }
        }
        if (plugin.settings().borderHoppingCheckSafeZones()) {
            Optional<Settings.SafeZone> zone = plugin.settings().safeZoneAt(location);
            if (zone.isPresent() && zone.get().preventPvp()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A cooldown of zero or less turns the throttle off. Otherwise the first call mutes the player
     * and schedules the unmute after the cooldown, so with 40 ticks (about 2 seconds at 20 TPS)
     * later calls in that window return false. It shares the hooks message cooldown setting.
     */
    private boolean canSendBorderMessage(Player player) {
        int ticks = plugin.settings().hooksMessageCooldownTicks();
        if (ticks <= 0) {
            return true;
        }
        UUID uuid = player.getUniqueId();
        if (borderMessageCooldown.contains(uuid)) {
            return false;
        }
        borderMessageCooldown.add(uuid);
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> borderMessageCooldown.remove(uuid), ticks);
        return true;
    }

    private boolean isGoldenApple(Material type) {
        return type == Material.GOLDEN_APPLE || type == Material.ENCHANTED_GOLDEN_APPLE;
    }

    /**
     * Returns true to allow eating. Normal and enchanted apples use separate keys, so their
     * cooldowns run independently. A blocked attempt does not extend the cooldown, because the
     * expiry is written only when eating is allowed.
     */
    private boolean handleGoldenAppleCooldown(Player player, Material type) {
        if (!plugin.settings().goldenAppleCooldownEnabled()) {
            return true;
        }
        int seconds = type == Material.ENCHANTED_GOLDEN_APPLE
                ? plugin.settings().enchantedGoldenAppleCooldownSeconds()
                : plugin.settings().goldenAppleCooldownSeconds();
        if (seconds <= 0) {
            return true;
        }
        String key = player.getUniqueId().toString() + ":" + type.name();
        long now = System.currentTimeMillis();
        Long until = consumeCooldowns.get(key);
        // Example with a 10-second cooldown: eating at now=1,000,000 stores 1,010,000. A retry at
        // 1,003,500 leaves 6,500 ms, which rounds up to 7 seconds, and the retry is refused.
        if (until != null && until > now) {
            // Rounding up keeps the shown value at 1 or more while the apple is still blocked.
            long left = (long) Math.ceil((until - now) / 1000.0D);
            plugin.lang().send(player, "combat.golden-apple-cooldown", Compat.map("seconds", String.valueOf(left)));
            return false;
        }
        // The 1000L literal makes the multiplication use long arithmetic.
        consumeCooldowns.put(key, now + seconds * 1000L);
        return true;
    }

    /**
     * The main hand is checked before the off hand, and a match in either hand is enough. Items
     * are matched by material name.
     */
    private boolean isForceAllowedWeapon(Player attacker) {
        if (attacker == null) {
            return false;
        }
        ItemStack hand = attacker.getInventory().getItemInMainHand();
        if (hand != null && plugin.settings().forceAllowWeapon(hand.getType().name())) {
            return true;
        }
        ItemStack offhand = attacker.getInventory().getItemInOffHand();
        return offhand != null && plugin.settings().forceAllowWeapon(offhand.getType().name());
    }

    /**
     * Logs only in debug mode. It is null-safe for both players and records each player's raw PvP
     * mode and tag state for diagnosis.
     */
    private void debugCancel(String reason, Player attacker, Player victim) {
        if (!plugin.settings().debug()) {
            return;
        }
        plugin.getLogger().info("Damage cancelled by EpicSafePvp: reason=" + reason
                + " attacker=" + (attacker == null ? "null" : attacker.getName())
                + " victim=" + (victim == null ? "null" : victim.getName())
                + " attackerPvp=" + (attacker == null ? "n/a" : String.valueOf(plugin.pvpMode().rawEnabled(attacker)))
                + " victimPvp=" + (victim == null ? "n/a" : String.valueOf(plugin.pvpMode().rawEnabled(victim)))
                + " attackerCombat=" + (attacker == null ? "n/a" : String.valueOf(plugin.combat().isTagged(attacker)))
                + " victimCombat=" + (victim == null ? "n/a" : String.valueOf(plugin.combat().isTagged(victim))));
    }

    /**
     * Returns true after cancelling the hit. Only the attacker's bypass permissions are checked.
     * Example: A and B are fighting each other. When C hits B, B's enemy is A, not C, so the hit
     * is a third-party hit. When A hits C with target-switch prevention on, A's enemy is B, not C,
     * so the hit is a target switch. A null enemy never cancels.
     */
    private boolean cancelForFairFight(EntityDamageByEntityEvent event, Player attacker, Player victim) {
        if (!plugin.settings().fairFightEnabled()) {
            return false;
        }
        if (Players.hasPermission(attacker, "epicsafepvp.bypass.combat") || Players.hasPermission(attacker, "epicsafepvp.bypass.fairfight")) {
            return false;
        }

        UUID attackerEnemy = plugin.combat().enemyId(attacker);
        UUID victimEnemy = plugin.combat().enemyId(victim);
        UUID attackerId = attacker.getUniqueId();
        UUID victimId = victim.getUniqueId();

        if (plugin.settings().fairFightBlockThirdParty()) {
            if (victimEnemy != null && !victimEnemy.equals(attackerId)) {
                event.setCancelled(true);
                debugCancel("fairfight-third-party", attacker, victim);
                sendFairFightMessage(attacker, "combat.fair-fight-third-party", victim);
                return true;
            }
            // Target-switch prevention is only reached while third-party blocking is enabled.
            if (attackerEnemy != null && !attackerEnemy.equals(victimId) && plugin.settings().fairFightPreventTargetSwitch()) {
                event.setCancelled(true);
                debugCancel("fairfight-target-switch", attacker, victim);
                sendFairFightMessage(attacker, "combat.fair-fight-target-switch", victim);
                return true;
            }
        }

        return false;
    }

    /**
     * Only the attacker is messaged. A cooldown of zero or less sends every time. Otherwise the
     * attacker is muted until a task scheduled for that many ticks removes them.
     */
    private void sendFairFightMessage(Player attacker, String key, Player victim) {
        if (!plugin.settings().fairFightNotifyAttacker()) {
            return;
        }
        int ticks = plugin.settings().fairFightMessageCooldownTicks();
        UUID uuid = attacker.getUniqueId();
        if (ticks > 0 && fairFightMessageCooldown.contains(uuid)) {
            return;
        }
        plugin.lang().send(attacker, key, Compat.map("player", victim.getName()));
        if (ticks > 0) {
            fairFightMessageCooldown.add(uuid);
            plugin.getServer().getScheduler().runTaskLater(plugin, new Runnable() {
                @Override
                public void run() {
                    fairFightMessageCooldown.remove(uuid);
                }
            }, ticks);
        }
    }

    /**
     * Returns true after cancelling the hit. A bypass permission on either player skips the whole
     * check. The attacker's own toggle is checked before the victim's. Both messages go to the
     * attacker, as the player who tried to hit.
     */
    private boolean cancelForPvpToggle(EntityDamageByEntityEvent event, Player attacker, Player victim) {
        if (!plugin.settings().pvpToggleEnabled()) {
            return false;
        }
        if (Players.hasPermission(attacker, "epicsafepvp.bypass.pvptoggle")
                || Players.hasPermission(victim, "epicsafepvp.bypass.pvptoggle")) {
            return false;
        }
        if (plugin.settings().pvpToggleBlockAttackWhenOff() && !plugin.pvpMode().isEnabled(attacker)) {
            event.setCancelled(true);
            debugCancel("pvp-toggle-attacker-off", attacker, victim);
            plugin.lang().send(attacker, "pvp-toggle.attack-blocked");
            return true;
        }
        if (plugin.settings().pvpToggleBlockReceiveWhenOff() && !plugin.pvpMode().isEnabled(victim)) {
            event.setCancelled(true);
            debugCancel("pvp-toggle-victim-off", attacker, victim);
            plugin.lang().send(attacker, "pvp-toggle.victim-disabled", Compat.map("player", victim.getName()));
            return true;
        }
        return false;
    }

    /**
     * Creative and spectator players are exempt from the PvP checks only when the matching setting
     * is on.
     */
    private boolean shouldIgnore(Player player) {
        GameMode mode = player.getGameMode();
        if (plugin.settings().ignoreCreative() && mode == GameMode.CREATIVE) {
            return true;
        }
        return plugin.settings().ignoreSpectator() && mode == GameMode.SPECTATOR;
    }

    private void punishCombatLogger(Player player) {
        Settings.CombatLogMode mode = plugin.settings().combatLogMode();
        // NONE returns early, so no broadcast is sent either. A mode other than NONE, KILL or
        // DROP_ITEMS only broadcasts.
        if (mode == Settings.CombatLogMode.NONE) {
            return;
        }
        if (mode == Settings.CombatLogMode.KILL) {
            // Setting health to zero makes the player die, which can lead to onDeath.
            player.setHealth(0.0D);
        } else if (mode == Settings.CombatLogMode.DROP_ITEMS) {
            dropAndClear(player);
        }
        if (plugin.settings().combatLogBroadcast()) {
            plugin.getServer().broadcastMessage(plugin.lang().format("combat-log.broadcast", Compat.map("player", player.getName())));
        }
    }

    /**
     * Drops clones of the items at the player's location and then empties the slots. Storage,
     * armor and the off hand each depend on their own flag. A location without a world drops
     * nothing.
     */
    private void dropAndClear(Player player) {
        Location location = player.getLocation();
        if (location.getWorld() == null) {
            return;
        }
        if (plugin.settings().combatLogDropInventory()) {
            for (ItemStack stack : player.getInventory().getStorageContents()) {
                if (stack != null && !stack.getType().isAir()) {
                    location.getWorld().dropItemNaturally(location, stack.clone());
                }
            }
            // clear() would also empty armor and the off hand before their own flags drop them.
            player.getInventory().setStorageContents(new ItemStack[36]);
        }
        if (plugin.settings().combatLogDropArmor()) {
            for (ItemStack stack : player.getInventory().getArmorContents()) {
                if (stack != null && !stack.getType().isAir()) {
                    location.getWorld().dropItemNaturally(location, stack.clone());
                }
            }
            // A new four-element array, all null, clears the armor slots.
            player.getInventory().setArmorContents(new ItemStack[4]);
        }
        if (plugin.settings().combatLogDropOffhand()) {
            ItemStack offHand = player.getInventory().getItemInOffHand();
            if (offHand != null && !offHand.getType().isAir()) {
                location.getWorld().dropItemNaturally(location, offHand.clone());
                // The off hand is replaced with air only when it held an item that was dropped.
                player.getInventory().setItemInOffHand(new ItemStack(Material.AIR));
            }
        }
    }


    /**
     * Takes at most one totem, checking the off hand first and the main hand only when the off
     * hand holds none. A stack of 3 becomes 2 and is written back, while a stack of 1 becomes 0
     * and the slot is set to air.
     */
    private void removeOneTotem(Player player) {
        ItemStack offHand = player.getInventory().getItemInOffHand();
        if (offHand != null && offHand.getType() == Material.TOTEM_OF_UNDYING) {
            decrement(offHand);
            player.getInventory().setItemInOffHand(offHand.getAmount() <= 0 ? new ItemStack(Material.AIR) : offHand);
            return;
        }
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        if (mainHand != null && mainHand.getType() == Material.TOTEM_OF_UNDYING) {
            decrement(mainHand);
            player.getInventory().setItemInMainHand(mainHand.getAmount() <= 0 ? new ItemStack(Material.AIR) : mainHand);
        }
    }

    private void decrement(ItemStack stack) {
        // The count is clamped at zero so it never goes negative, and the callers replace a stack
        // of zero with air.
        stack.setAmount(Math.max(0, stack.getAmount() - 1));
    }
}
