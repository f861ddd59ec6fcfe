// Stand-in for Towny's API, not the real thing: only what EpicSafePvp's Towny hook reaches.
package com.palmergames.bukkit.towny;

import org.bukkit.Location;

import standin.Areas;

public final class TownyAPI {
    private static final TownyAPI INSTANCE = new TownyAPI();

    public static TownyAPI getInstance() { return INSTANCE; }

    /**
     * PvP is off inside a Towny area of the console's area line.
     */
    public boolean isPVP(Location location) { return !Areas.contains("Towny", location); }
}
