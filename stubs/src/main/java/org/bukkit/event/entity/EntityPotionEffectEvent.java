// Stand-in for the Bukkit API, not the real thing: only what EpicSafePvp and the stand-in server call.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Unlike Bukkit's event, this one takes no cause, action or override flag, and has no getters for
 * them.
 */
public final class EntityPotionEffectEvent extends Event implements Cancellable {
    private final LivingEntity entity;
    private final PotionEffect oldEffect;
    private final PotionEffect newEffect;
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public EntityPotionEffectEvent(LivingEntity entity, PotionEffect oldEffect, PotionEffect newEffect) {
        this.entity = entity;
        this.oldEffect = oldEffect;
        this.newEffect = newEffect;
    }

    public LivingEntity getEntity() { return entity; }
    public PotionEffect getNewEffect() { return newEffect; }
    public PotionEffectType getModifiedType() { return (newEffect != null ? newEffect : oldEffect).getType(); }
}
