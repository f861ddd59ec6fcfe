// Stand-in for the PlaceholderAPI plug-in, not the real thing: the stand-in server enables it by name.
package me.clip.placeholderapi;

import org.bukkit.plugin.java.JavaPlugin;

public final class PlaceholderAPIPlugin extends JavaPlugin {
}
