// Stand-in Minecraft server for EpicSafePvp, not the real thing: loads plug-ins and plays console lines.
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.event.entity.ItemMergeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * The console lines of the stand-in: what players and the server do. A line with a mistake is
 * answered with what is wrong and changes nothing.
 */
final class Console {
    private final StandinServer server;

    Console(StandinServer server) { this.server = server; }

    boolean run(String line) {
        if (line.isEmpty() || line.startsWith("#")) return true;
        String[] a = line.split(" +");
        try {
            switch (a[0].toLowerCase(Locale.ROOT)) {
                case "stop" -> { return false; }
                case "wait" -> server.advance(Double.parseDouble(a[1]));
                case "join" -> join(a[1]);
                case "quit" -> quit(online(a[1]));
                case "op" -> server.known(a[1]).setOp(true);
                case "perm" -> server.known(a[1]).grant(a[2]);
                case "hold" -> online(a[1]).getInventory().setItemInMainHand(stack(a, 2));
                case "offhand" -> online(a[1]).getInventory().setItemInOffHand(stack(a, 2));
                case "give" -> server.narrate(a[1] + " could not take " + online(a[1]).getInventory().addItem(stack(a, 2)).values());
                case "wear" -> wear(online(a[1]), stack(a, 2));
                case "exp" -> online(a[1]).giveExp(Integer.parseInt(a[2]));
                case "hit", "shoot" -> hit(online(a[1]), online(a[2]), a.length > 3 ? Double.parseDouble(a[3]) : 1.0, a[0].equalsIgnoreCase("shoot"));
                case "kill" -> kill(online(a[1]), a.length > 2 ? online(a[2]) : null);
                case "respawn" -> respawn(online(a[1]));
                case "move", "tp" -> move(online(a[1]), a);
                case "cmd" -> command(online(a[1]), line.split(" +", 3)[2]);
                case "console" -> console(line.split(" +", 2)[1]);
                case "tab" -> tab(a[1].equalsIgnoreCase("console") ? server : online(a[1]), line.split(" +", 3)[2]);
                case "fly" -> fly(online(a[1]), on(a[2]));
                case "allowfly" -> online(a[1]).setAllowFlight(on(a[2]));
                case "gamemode" -> gamemode(online(a[1]), GameMode.valueOf(a[2].toUpperCase(Locale.ROOT)));
                case "use" -> use(online(a[1]));
                case "eat" -> eat(online(a[1]));
                case "drop" -> drop(online(a[1]));
                case "click" -> click(online(a[1]), a);
                case "drag" -> call(new InventoryDragEvent(online(a[1])), "the drag");
                case "glide" -> glide(online(a[1]));
                case "potion" -> potion(online(a[1]), a);
                case "pickup" -> pickup(online(a[1]), item(a[2]));
                case "hopper" -> hopper(item(a[1]));
                case "merge" -> merge(item(a[1]), item(a[2]));
                case "despawn" -> despawn(item(a[1]));
                case "items" -> items();
                case "show" -> show(server.known(a[1]));
                case "area" -> area(a);
                default -> server.narrate("Unknown console line: " + a[0]);
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            server.narrate("Missing arguments: " + line);
        } catch (IllegalArgumentException ex) {
            server.narrate("Bad line (" + ex.getMessage() + "): " + line);
        }
        return true;
    }

    private Player online(String name) {
        Player player = server.player(name);
        if (player == null || !player.isOnline()) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private Item item(String number) {
        Item item = server.item(Integer.parseInt(number.replace("#", "")));
        if (item == null) throw new IllegalArgumentException("no item " + number);
        return item;
    }

    private static boolean on(String value) {
        if (!value.equalsIgnoreCase("on") && !value.equalsIgnoreCase("off")) throw new IllegalArgumentException("on or off, not " + value);
        return value.equalsIgnoreCase("on");
    }

    private static ItemStack stack(String[] a, int index) {
        return new ItemStack(material(a[index]), a.length > index + 1 ? Integer.parseInt(a[index + 1]) : 1);
    }

    private static Material material(String name) {
        try {
            return Material.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException("unknown material " + name);
        }
    }

    /**
     * Calls the event and says when it was cancelled; true when it goes ahead.
     */
    private boolean call(Event event, String what) {
        server.events().callEvent(event);
        boolean cancelled = event instanceof Cancellable cancellable && cancellable.isCancelled();
        if (cancelled) server.narrate(what + " is cancelled");
        return !cancelled;
    }

    private void join(String name) {
        if (server.player(name) != null && server.player(name).isOnline()) throw new IllegalArgumentException(name + " is online already");
        try {
            Player player = server.join(name);
            server.narrate(player.getName() + " joins" + (player.hasPlayedBefore() ? "" : " for the first time"));
            server.events().callEvent(new PlayerJoinEvent(player));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private void quit(Player player) {
        server.events().callEvent(new PlayerQuitEvent(player));
        player.setOnline(false);
        server.narrate(player.getName() + " leaves");
    }

    private static int armorSlot(Material type) {
        String name = type.name();
        if (name.endsWith("_BOOTS")) return 0;
        if (name.endsWith("_LEGGINGS")) return 1;
        if (name.endsWith("_CHESTPLATE") || type == Material.ELYTRA) return 2;
        return name.endsWith("_HELMET") ? 3 : -1;
    }

    private void wear(Player player, ItemStack stack) {
        int slot = armorSlot(stack.getType());
        if (slot < 0) throw new IllegalArgumentException(stack.getType() + " is not armor");
        ItemStack[] armor = player.getInventory().getArmorContents();
        armor[slot] = stack;
        player.getInventory().setArmorContents(armor);
    }

    private void hit(Player attacker, Player victim, double damage, boolean arrow) {
        if (victim.isDead()) throw new IllegalArgumentException(victim.getName() + " is dead");
        Entity damager = arrow ? new Arrow(attacker.getLocation(), attacker) : attacker;
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(damager, victim, damage);
        if (!call(event, "the hit")) return;
        server.damage(victim, event.getDamage(), attacker);
        server.narrate(victim.getName() + " has " + victim.getHealth() + " health");
    }

    private void kill(Player victim, Player killer) {
        if (killer != null) victim.setKiller(killer);
        victim.setHealth(0);
    }

    private void respawn(Player player) {
        if (!player.isDead()) throw new IllegalArgumentException(player.getName() + " is not dead");
        player.setDead(false);
        player.setKiller(null);
        player.setHealth(player.getAttribute(org.bukkit.attribute.Attribute.GENERIC_MAX_HEALTH).getValue());
        server.narrate(player.getName() + " respawns");
        server.events().callEvent(new PlayerRespawnEvent(player));
    }

    /**
     * tp takes an optional world and cause after the coordinates; a lone word there that names
     * a cause is the cause. Console teleports default to COMMAND.
     */
    private void move(Player player, String[] a) {
        Location from = player.getLocation();
        List<String> rest = new ArrayList<>(Arrays.asList(a).subList(5, a.length));
        PlayerTeleportEvent.TeleportCause cause = PlayerTeleportEvent.TeleportCause.COMMAND;
        if (a[0].equalsIgnoreCase("tp") && !rest.isEmpty() && (rest.size() > 1 || rest.get(0).equals(rest.get(0).toUpperCase(Locale.ROOT)))) {
            String name = rest.remove(rest.size() - 1);
            try {
                cause = PlayerTeleportEvent.TeleportCause.valueOf(name);
            } catch (IllegalArgumentException ex) {
                throw new IllegalArgumentException("unknown teleport cause " + name);
            }
        }
        Location to = new Location(rest.isEmpty() ? from.getWorld() : server.world(rest.get(0)), Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]));
        to.setYaw(from.getYaw());
        to.setPitch(from.getPitch());
        PlayerMoveEvent event = a[0].equalsIgnoreCase("tp") ? new PlayerTeleportEvent(player, from, to, cause) : new PlayerMoveEvent(player, from, to);
        if (call(event, "the " + a[0]) && event.getTo() != null) player.teleport(event.getTo());
        server.narrate(player.getName() + " is at " + player.getLocation());
    }

    private void command(Player player, String message) {
        if (!message.startsWith("/")) message = "/" + message;
        if (call(new PlayerCommandPreprocessEvent(player, message), "the command")) server.execute(player, message.substring(1));
    }

    private void console(String line) {
        if (!server.execute(server, line)) server.narrate("No command ran: " + line);
    }

    private void tab(CommandSender sender, String partial) {
        List<String> options = server.complete(sender, partial.startsWith("/") ? partial.substring(1) : partial);
        server.print("[Tab] ", options.isEmpty() ? "(nothing)" : String.join(", ", options));
    }

    private void fly(Player player, boolean on) {
        if (on && !player.getAllowFlight()) {
            server.narrate(player.getName() + " cannot fly: allow-flight is off");
            return;
        }
        if (call(new PlayerToggleFlightEvent(player, on), "the flight toggle")) player.setFlying(on);
        server.narrate(player.getName() + (player.isFlying() ? " is flying" : " is not flying"));
    }

    private void gamemode(Player player, GameMode mode) {
        if (call(new PlayerGameModeChangeEvent(player), "the game mode change")) player.setGameMode(mode);
        server.narrate(player.getName() + " is in " + player.getGameMode());
    }

    /**
     * One interact event per hand holding something. Armor or an elytra used from the main hand
     * is put on; pearls and rockets are used up.
     */
    private void use(Player player) {
        PlayerInventory inventory = player.getInventory();
        for (EquipmentSlot hand : new EquipmentSlot[] {EquipmentSlot.HAND, EquipmentSlot.OFF_HAND}) {
            ItemStack item = hand == EquipmentSlot.HAND ? inventory.getItemInMainHand() : inventory.getItemInOffHand();
            if (item.getType().isAir() || !call(new PlayerInteractEvent(player, item, hand), "the use of " + item.getType())) continue;
            server.narrate(player.getName() + " uses " + item.getType());
            if (armorSlot(item.getType()) >= 0 && hand == EquipmentSlot.HAND) {
                inventory.setItemInMainHand(inventory.getArmorContents()[armorSlot(item.getType())]);
                wear(player, item);
            } else if (item.getType() == Material.ENDER_PEARL || item.getType() == Material.FIREWORK_ROCKET) {
                item.setAmount(item.getAmount() - 1);
                if (hand == EquipmentSlot.HAND) inventory.setItemInMainHand(item); else inventory.setItemInOffHand(item);
            }
        }
    }

    private void eat(Player player) {
        ItemStack item = player.getInventory().getItemInMainHand();
        if (item.getType().isAir()) throw new IllegalArgumentException(player.getName() + " holds nothing");
        if (!call(new PlayerItemConsumeEvent(player, item.clone()), "eating " + item.getType())) return;
        item.setAmount(item.getAmount() - 1);
        player.getInventory().setItemInMainHand(item);
        player.setFoodLevel(Math.min(20, player.getFoodLevel() + 4));
        server.narrate(player.getName() + " eats " + item.getType());
    }

    private void drop(Player player) {
        ItemStack item = player.getInventory().getItemInMainHand();
        if (item.getType().isAir()) throw new IllegalArgumentException(player.getName() + " holds nothing");
        if (!call(new PlayerDropItemEvent(player), "the drop")) return;
        player.getInventory().setItemInMainHand(null);
        server.narrate(player.getName() + " drops item #" + player.getWorld().dropItemNaturally(player.getLocation(), item).number() + " " + item);
    }

    /**
     * An applied click on an armor slot puts the cursor's item on; a shift-click puts on the
     * clicked armor from the inventory.
     */
    private void click(Player player, String[] a) {
        InventoryType.SlotType slotType = InventoryType.SlotType.valueOf(a[2].toUpperCase(Locale.ROOT));
        ItemStack cursor = a[3].equals("-") ? null : new ItemStack(material(a[3]));
        ItemStack current = a[4].equals("-") ? null : new ItemStack(material(a[4]));
        boolean shift = a.length > 5 && a[5].equalsIgnoreCase("shift");
        if (!call(new InventoryClickEvent(player, slotType, cursor, current, shift), "the click")) return;
        ItemStack worn = slotType == InventoryType.SlotType.ARMOR ? cursor : shift ? current : null;
        if (worn != null && armorSlot(worn.getType()) >= 0) {
            wear(player, worn);
            server.narrate(player.getName() + " puts on " + worn.getType());
        }
    }

    private void glide(Player player) {
        if (call(new EntityToggleGlideEvent(player, true), "gliding")) player.setGliding(true);
        server.narrate(player.getName() + (player.isGliding() ? " is gliding" : " is not gliding"));
    }

    private void potion(Player player, String[] a) {
        PotionEffectType type = PotionEffectType.getByName(a[2]);
        if (type == null) throw new IllegalArgumentException("unknown effect " + a[2]);
        PotionEffect effect = new PotionEffect(type, (a.length > 3 ? Integer.parseInt(a[3]) : 30) * 20);
        if (call(new EntityPotionEffectEvent(player, player.getEffects().get(type), effect), "the " + type + " effect")) player.addPotionEffect(effect);
    }

    private void pickup(Player player, Item item) {
        if (!call(new EntityPickupItemEvent(player, item), "the pickup")) return;
        List<ItemStack> left = new ArrayList<>(player.getInventory().addItem(item.getItemStack().clone()).values());
        item.remove();
        server.narrate(player.getName() + " picks up item #" + item.number() + (left.isEmpty() ? "" : ", could not take " + left));
    }

    private void hopper(Item item) {
        if (!call(new InventoryPickupItemEvent(item), "the hopper pickup")) return;
        item.remove();
        server.narrate("a hopper takes item #" + item.number());
    }

    private void merge(Item item, Item target) {
        if (!call(new ItemMergeEvent(item, target), "the merge")) return;
        target.getItemStack().setAmount(target.getItemStack().getAmount() + item.getItemStack().getAmount());
        item.remove();
        server.narrate("item #" + item.number() + " merges into item #" + target.number());
    }

    private void despawn(Item item) {
        if (!call(new ItemDespawnEvent(item), "the despawn")) return;
        item.remove();
        server.narrate("item #" + item.number() + " despawns");
    }

    private void items() {
        if (server.items().isEmpty()) server.narrate("no items");
        for (Item item : server.items()) {
            server.narrate("item #" + item.number() + " " + item.getItemStack() + (item.isGlowing() ? " glowing" : "")
                    + (item.getCustomName() == null ? "" : " named '" + item.getCustomName().replaceAll("(?i)§[0-9a-fk-orx]", "") + "'"));
        }
    }

    private void show(Player p) {
        PlayerInventory inventory = p.getInventory();
        String name = p.getName();
        server.narrate(name + (p.isOnline() ? "" : " (offline)") + (p.isDead() ? " (dead)" : "") + ": health " + p.getHealth() + ", food " + p.getFoodLevel()
                + ", exp " + p.getTotalExperience() + ", " + p.getGameMode() + ", allow-flight " + p.getAllowFlight() + ", flying " + p.isFlying()
                + ", gliding " + p.isGliding() + ", at " + p.getLocation());
        server.narrate(name + " hands: " + inventory.getItemInMainHand() + " | " + inventory.getItemInOffHand() + "; armor: " + Arrays.toString(inventory.getArmorContents())
                + "; inventory: " + Arrays.stream(inventory.getStorageContents()).filter(Objects::nonNull).toList());
        server.narrate(name + " effects: " + p.getEffects().values().stream().map(e -> e.getType() + " " + e.getDuration() / 20 + "s").toList() + "; cooldowns: " + p.getCooldowns() + "; action bar: " + p.getActionBar());
        for (BossBar bar : server.bossBarsOf(p)) {
            server.narrate(name + " boss bar: " + bar.getTitle().replaceAll("(?i)§[0-9a-fk-orx]", "") + String.format(Locale.ROOT, " (%.2f, %s)", bar.getProgress(), bar.getColor()));
        }
    }

    private void area(String[] a) {
        Areas.add(a[1], a[2], Double.parseDouble(a[3]), Double.parseDouble(a[4]), Double.parseDouble(a[5]), Double.parseDouble(a[6]));
        server.narrate("a no-PvP area of " + a[1] + " in " + a[2]);
    }
}
