// Stand-in for the Bukkit API, not the real thing: only what EpicSafePvp and the stand-in server call.
package org.bukkit.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/**
 * A dropped stack. Each gets a number, so console lines can name it (pickup Steve 3).
 */
public final class Item extends Entity {
    private static final AtomicInteger NEXT_NUMBER = new AtomicInteger(1);

    private final int number = NEXT_NUMBER.getAndIncrement();
    private final ItemStack stack;
    private boolean glowing;
    private String customName;
    private boolean customNameVisible;
    private boolean dead;

    public Item(Location location, ItemStack stack) {
        super(UUID.randomUUID(), location);
        this.stack = stack;
    }

    public static void resetNumbers() { NEXT_NUMBER.set(1); }
    public int number() { return number; }
    public ItemStack getItemStack() { return stack; }
    public boolean isGlowing() { return glowing; }
    public void setGlowing(boolean glowing) { this.glowing = glowing; }
    public String getCustomName() { return customName; }
    public void setCustomName(String customName) { this.customName = customName; }
    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }

    @Override
    public boolean isDead() { return dead; }

    public void remove() {
        dead = true;
        getWorld().items().remove(getUniqueId());
    }
}
