// Stand-in for the Bukkit API, not the real thing: only what EpicSafePvp and the stand-in server call.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public final class EntityToggleGlideEvent extends Event implements Cancellable {
    private final LivingEntity entity;
    private final boolean gliding;
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public EntityToggleGlideEvent(LivingEntity entity, boolean gliding) {
        this.entity = entity;
        this.gliding = gliding;
    }

    public LivingEntity getEntity() { return entity; }
    public boolean isGliding() { return gliding; }
}
