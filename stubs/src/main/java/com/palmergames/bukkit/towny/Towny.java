// Stand-in for the Towny plug-in, not the real thing: the stand-in server enables it by name.
package com.palmergames.bukkit.towny;

import org.bukkit.plugin.java.JavaPlugin;

public final class Towny extends JavaPlugin {
}
