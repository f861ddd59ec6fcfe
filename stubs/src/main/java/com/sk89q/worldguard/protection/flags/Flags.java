// Stand-in for WorldGuard's flags, not the real thing: only the PvP flag.
package com.sk89q.worldguard.protection.flags;

public final class Flags {
    public static final StateFlag PVP = new StateFlag("pvp");

    private Flags() {
    }
}
