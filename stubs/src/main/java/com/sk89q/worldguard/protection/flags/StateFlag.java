// Stand-in for WorldGuard's state flag, not the real thing: only what EpicSafePvp's WorldGuard hook reaches.
package com.sk89q.worldguard.protection.flags;

public final class StateFlag {
    public enum State { ALLOW, DENY }

    private final String name;

    public StateFlag(String name) { this.name = name; }

    public String getName() { return name; }
}
