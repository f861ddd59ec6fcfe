// Stand-in for the Bukkit API, not the real thing: only what EpicSafePvp and the stand-in server call.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.Material;

/**
 * 36 storage slots (slot 0 is the main hand), four armor slots (boots, leggings, chestplate,
 * helmet) and the off hand. Empty slots hold null; the hand getters give AIR instead.
 */
public final class PlayerInventory {
    private final ItemStack[] storage = new ItemStack[36];
    private final ItemStack[] armor = new ItemStack[4];
    private ItemStack offHand;

    public ItemStack getItemInMainHand() { return orAir(storage[0]); }
    public void setItemInMainHand(ItemStack item) { storage[0] = emptyToNull(item); }
    public ItemStack getItemInOffHand() { return orAir(offHand); }
    public void setItemInOffHand(ItemStack item) { offHand = emptyToNull(item); }
    public ItemStack[] getStorageContents() { return storage.clone(); }
    public ItemStack[] getArmorContents() { return armor.clone(); }

    public void setStorageContents(ItemStack[] items) {
        for (int i = 0; i < storage.length; i++) storage[i] = i < items.length ? emptyToNull(items[i]) : null;
    }

    public void setArmorContents(ItemStack[] items) {
        for (int i = 0; i < armor.length; i++) armor[i] = i < items.length ? emptyToNull(items[i]) : null;
    }

    /**
     * Empties every slot: storage, armor and the off hand.
     */
    public void clear() {
        Arrays.fill(storage, null);
        Arrays.fill(armor, null);
        offHand = null;
    }

    /**
     * Tops up matching stacks first, then fills free slots; what does not fit comes back keyed by
     * the argument's index.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            ItemStack item = items[index];
            int left = item.getAmount();
            int max = item.getMaxStackSize();
            for (int pass = 0; pass < 2 && left > 0; pass++) {
                for (int slot = 0; slot < storage.length && left > 0; slot++) {
                    ItemStack held = storage[slot];
                    if (pass == 0 ? !item.isSimilar(held) : held != null) continue;
                    int already = held == null ? 0 : held.getAmount();
                    int moved = Math.min(left, max - already);
                    if (moved <= 0) continue;
                    if (held == null) storage[slot] = new ItemStack(item.getType(), moved);
                    else held.setAmount(already + moved);
                    left -= moved;
                }
            }
            if (left > 0) leftover.put(index, new ItemStack(item.getType(), left));
        }
        return leftover;
    }

    private static ItemStack orAir(ItemStack item) { return item == null ? new ItemStack(Material.AIR) : item; }
    private static ItemStack emptyToNull(ItemStack item) { return item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item; }
}
