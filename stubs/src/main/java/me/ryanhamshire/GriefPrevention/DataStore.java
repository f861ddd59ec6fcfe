// Stand-in for GriefPrevention's claim store, not the real thing: only what EpicSafePvp's hook reaches.
package me.ryanhamshire.GriefPrevention;

import org.bukkit.Location;

import standin.Areas;

public final class DataStore {
    /**
     * A claim stands wherever the console's area line set a GriefPrevention area.
     */
    public Claim getClaimAt(Location location, boolean ignoreHeight, Claim cachedClaim) {
        return Areas.contains("GriefPrevention", location) ? new Claim() : null;
    }
}
