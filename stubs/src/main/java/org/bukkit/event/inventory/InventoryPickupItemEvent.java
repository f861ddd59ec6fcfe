// Stand-in for the Bukkit API, not the real thing: only what EpicSafePvp and the stand-in server call.
package org.bukkit.event.inventory;

import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public final class InventoryPickupItemEvent extends Event implements Cancellable {
    private final Item item;
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public InventoryPickupItemEvent(Item item) { this.item = item; }

    public Item getItem() { return item; }
}
