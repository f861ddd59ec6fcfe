// Stand-in for WorldEdit's location, not the real thing: only what EpicSafePvp's WorldGuard hook reaches.
package com.sk89q.worldedit.util;

public final class Location {
    private final org.bukkit.Location bukkit;

    public Location(org.bukkit.Location bukkit) { this.bukkit = bukkit; }

    public org.bukkit.Location bukkit() { return bukkit; }
}
