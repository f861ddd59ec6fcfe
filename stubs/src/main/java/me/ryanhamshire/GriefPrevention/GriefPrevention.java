// Stand-in for the GriefPrevention plug-in, not the real thing: only what EpicSafePvp's hook reaches.
package me.ryanhamshire.GriefPrevention;

import org.bukkit.plugin.java.JavaPlugin;

public final class GriefPrevention extends JavaPlugin {
    public static GriefPrevention instance;

    public boolean config_pvp_noCombatInPlayerLandClaims = true;
    public DataStore dataStore;

    @Override
    public void onEnable() {
        instance = this;
        dataStore = new DataStore();
    }

    @Override
    public void onDisable() { instance = null; }
}
