// Stand-in for a GriefPrevention claim, not the real thing: only its presence is reached.
package me.ryanhamshire.GriefPrevention;

public final class Claim {
}
