// Stand-in for the WorldGuard plug-in, not the real thing: the stand-in server enables it by name.
package com.sk89q.worldguard.bukkit;

import org.bukkit.plugin.java.JavaPlugin;

public final class WorldGuardPlugin extends JavaPlugin {
}
