// Stand-in for an Essentials user, not the real thing: fly mode and flying, as EpicSafePvp's flight hook reaches them.
package com.earth2me.essentials;

import org.bukkit.entity.Player;

public final class User {
    private final Player base;
    private boolean flyMode;

    User(Player base) { this.base = base; }

    public boolean isFlyMode() { return flyMode; }
    public void setFlyMode(boolean flyMode) { this.flyMode = flyMode; }
    public boolean isFlying() { return base.isFlying(); }

    /**
     * Flying needs allow-flight, so a refused start leaves the player on the ground.
     */
    public void setFlying(boolean flying) {
        try {
            base.setFlying(flying);
        } catch (IllegalArgumentException ignored) {
        }
    }
}
