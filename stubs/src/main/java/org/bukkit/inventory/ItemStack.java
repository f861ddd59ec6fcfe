// Stand-in for the Bukkit API, not the real thing: only what EpicSafePvp and the stand-in server call.
package org.bukkit.inventory;

import org.bukkit.Material;

public final class ItemStack implements Cloneable {
    private final Material type;
    private int amount;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    /**
     * Compares the type alone, whereas Bukkit's isSimilar also compares durability and item meta.
     */
    public boolean isSimilar(ItemStack other) { return other != null && other.type == type; }

    @Override
    public ItemStack clone() {
        try { return (ItemStack) super.clone(); } catch (CloneNotSupportedException ex) { throw new AssertionError(ex); }
    }

    @Override
    public String toString() { return amount == 1 ? type.name() : type.name() + " x" + amount; }
}
