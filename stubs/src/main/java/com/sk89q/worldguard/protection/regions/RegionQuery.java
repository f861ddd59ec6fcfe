// Stand-in for WorldGuard's region query, not the real thing: only what EpicSafePvp's WorldGuard hook reaches.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.protection.flags.Flags;
import com.sk89q.worldguard.protection.flags.StateFlag;

import standin.Areas;

public final class RegionQuery {
    /**
     * The PvP flag is DENY inside a WorldGuard area of the console's area line; no region sets it
     * elsewhere.
     */
    public StateFlag.State queryState(Location location, LocalPlayer player, StateFlag... flags) {
        for (StateFlag flag : flags) {
            if (flag == Flags.PVP && Areas.contains("WorldGuard", location.bukkit())) return StateFlag.State.DENY;
        }
        return null;
    }
}
