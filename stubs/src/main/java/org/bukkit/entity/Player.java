// Stand-in for the Bukkit API, not the real thing: only what EpicSafePvp and the stand-in server call.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

import standin.StandinServer;

/**
 * A player's state lives here; what the server must do about it (printing, dying) goes to the
 * stand-in server. The UUID is derived from the name, so it is the same on every join.
 */
public final class Player extends HumanEntity implements CommandSender, ProjectileSource {
    private final String name;
    private final Set<String> permissions = new HashSet<>();
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final Map<Material, Integer> cooldowns = new LinkedHashMap<>();
    private final AttributeInstance maxHealth = new AttributeInstance(20.0);
    private final Spigot spigot = new Spigot();
    private boolean online;
    private boolean op;
    private boolean playedBefore;
    private boolean allowFlight;
    private boolean flying;
    private boolean gliding;
    private boolean dead;
    private double health = 20.0;
    private int foodLevel = 20;
    private int exp;
    private GameMode gameMode = GameMode.SURVIVAL;
    private Player killer;
    private String actionBar = "";

    public Player(String name, Location location) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), location);
        this.name = name;
    }

    /**
     * Chat-type messages are printed; the action bar is only remembered for the show line.
     */
    public final class Spigot {
        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            if (type == ChatMessageType.ACTION_BAR) actionBar = BaseComponent.toPlainText(components);
            else Player.this.sendMessage(BaseComponent.toLegacyText(components));
        }
    }

    @Override public String getName() { return name; }
    @Override public boolean isDead() { return dead; }
    public void setDead(boolean dead) { this.dead = dead; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    public void grant(String node) { permissions.add(node); }
    public boolean hasPlayedBefore() { return playedBefore; }
    public void setPlayedBefore(boolean playedBefore) { this.playedBefore = playedBefore; }
    public Spigot spigot() { return spigot; }
    public String getActionBar() { return actionBar; }
    public PlayerInventory getInventory() { return inventory; }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode gameMode) { this.gameMode = gameMode; }
    public boolean getAllowFlight() { return allowFlight; }
    public boolean isFlying() { return flying; }
    public boolean isGliding() { return gliding; }
    public void setGliding(boolean gliding) { this.gliding = gliding; }
    public Map<PotionEffectType, PotionEffect> getEffects() { return effects; }
    public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
    public void addPotionEffect(PotionEffect effect) { effects.put(effect.getType(), effect); }
    public void removePotionEffect(PotionEffectType type) { effects.remove(type); }
    public Map<Material, Integer> getCooldowns() { return cooldowns; }
    public void setCooldown(Material material, int ticks) { cooldowns.put(material, ticks); }
    public Player getKiller() { return killer; }
    public void setKiller(Player killer) { this.killer = killer; }
    public double getHealth() { return health; }
    public AttributeInstance getAttribute(Attribute attribute) { return attribute == Attribute.GENERIC_MAX_HEALTH ? maxHealth : null; }
    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int foodLevel) { this.foodLevel = foodLevel; }
    public int getTotalExperience() { return exp; }
    public void setTotalExperience(int exp) { this.exp = exp; }
    /**
     * This stub only adds to the total; Bukkit also advances the level and the progress toward the
     * next level.
     */
    public void giveExp(int amount) { exp += amount; }
    /**
     * This stub moves the player at once, with no teleport event and no result; Bukkit fires
     * PlayerTeleportEvent and reports whether the move happened.
     */
    public void teleport(Location location) { this.location = location.clone(); }
    public void damage(double amount) { StandinServer.current().damage(this, amount, null); }
    /**
     * This stub only prints a line; Bukkit closes the player's open inventory view.
     */
    public void closeInventory() { StandinServer.current().narrate(name + "'s inventory is closed"); }
    /**
     * This stub ignores the location, volume and pitch and only prints a line, where Bukkit sends
     * the sound to the player's client.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) { StandinServer.current().narrate(name + " hears " + sound); }

    @Override
    public boolean hasPermission(String node) { return permissions.contains(node) || StandinServer.current().permissionDefault(node, op); }

    @Override
    public void sendMessage(String message) { StandinServer.current().print("[" + name + "] ", message); }

    /**
     * Ending allow-flight also ends flying, as on a real server.
     */
    public void setAllowFlight(boolean allowFlight) {
        this.allowFlight = allowFlight;
        if (!allowFlight) flying = false;
    }

    public void setFlying(boolean flying) {
        if (flying && !allowFlight) throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        this.flying = flying;
    }

    /**
     * Zero health kills the player through the server, which fires the death event.
     */
    public void setHealth(double health) {
        if (health < 0 || health > maxHealth.getValue()) throw new IllegalArgumentException("Health must be between 0 and " + maxHealth.getValue() + "(" + health + ")");
        this.health = health;
        if (health <= 0 && !dead) StandinServer.current().die(this);
    }
}
