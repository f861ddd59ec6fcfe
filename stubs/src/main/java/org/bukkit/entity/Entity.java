// Stand-in for the Bukkit API, not the real thing: only what EpicSafePvp and the stand-in server call.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public abstract class Entity {
    private final UUID uniqueId;
    protected Location location;

    protected Entity(UUID uniqueId, Location location) {
        this.uniqueId = uniqueId;
        this.location = location;
    }

    public UUID getUniqueId() { return uniqueId; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public abstract boolean isDead();
    public boolean isValid() { return !isDead(); }

    @Override
    public boolean equals(Object other) { return other instanceof Entity entity && entity.uniqueId.equals(uniqueId); }

    @Override
    public int hashCode() { return uniqueId.hashCode(); }
}
