// Stand-in for the Bukkit API, not the real thing: only what EpicSafePvp and the stand-in server call.
package org.bukkit.attribute;

public enum Attribute { GENERIC_MAX_HEALTH }
