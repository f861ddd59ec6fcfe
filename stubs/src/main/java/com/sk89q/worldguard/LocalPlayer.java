// Stand-in for WorldGuard's player, not the real thing: only its type is reached.
package com.sk89q.worldguard;

public final class LocalPlayer {
}
