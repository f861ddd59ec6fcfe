// Stand-in for WorldGuard, not the real thing: only what EpicSafePvp's WorldGuard hook reaches.
package com.sk89q.worldguard;

import com.sk89q.worldguard.protection.regions.RegionContainer;

public final class WorldGuard {
    private static final WorldGuard INSTANCE = new WorldGuard();

    public static WorldGuard getInstance() { return INSTANCE; }
    public WorldGuard getPlatform() { return this; }
    public RegionContainer getRegionContainer() { return new RegionContainer(); }
}
