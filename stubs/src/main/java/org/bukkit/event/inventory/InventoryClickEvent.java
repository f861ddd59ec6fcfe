// Stand-in for the Bukkit API, not the real thing: only what EpicSafePvp and the stand-in server call.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

/**
 * Unlike Bukkit's, the cursor and current item are fixed at construction with no setters, and
 * there is no view, slot number or click type.
 */
public final class InventoryClickEvent extends Event implements Cancellable {
    private final HumanEntity whoClicked;
    private final InventoryType.SlotType slotType;
    private final ItemStack cursor;
    private final ItemStack currentItem;
    private final boolean shiftClick;
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public InventoryClickEvent(HumanEntity whoClicked, InventoryType.SlotType slotType, ItemStack cursor, ItemStack currentItem, boolean shiftClick) {
        this.whoClicked = whoClicked;
        this.slotType = slotType;
        this.cursor = cursor;
        this.currentItem = currentItem;
        this.shiftClick = shiftClick;
    }

    public HumanEntity getWhoClicked() { return whoClicked; }
    public InventoryType.SlotType getSlotType() { return slotType; }
    public ItemStack getCursor() { return cursor; }
    public ItemStack getCurrentItem() { return currentItem; }
    public boolean isShiftClick() { return shiftClick; }
}
