// Stand-in for WorldGuard's region container, not the real thing: only what EpicSafePvp's WorldGuard hook reaches.
package com.sk89q.worldguard.protection.regions;

public final class RegionContainer {
    public RegionQuery createQuery() { return new RegionQuery(); }
}
