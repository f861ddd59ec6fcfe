// Stand-in for the Bukkit API, not the real thing: only what EpicSafePvp and the stand-in server call.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.projectiles.ProjectileSource;

public final class Arrow extends Projectile {
    public Arrow(Location location, ProjectileSource shooter) { super(location, shooter); }
}
