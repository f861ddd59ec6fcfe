// Stand-in for the Bukkit API, not the real thing: only what EpicSafePvp and the stand-in server call.
package org.bukkit;

public enum Sound { ENTITY_ITEM_PICKUP, ENTITY_PLAYER_LEVELUP }
