// Stand-in for the Bukkit API, not the real thing: only what EpicSafePvp and the stand-in server call.
package org.bukkit.event.entity;

import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public final class ItemDespawnEvent extends Event implements Cancellable {
    private final Item entity;
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public ItemDespawnEvent(Item entity) { this.entity = entity; }

    public Item getEntity() { return entity; }
}
