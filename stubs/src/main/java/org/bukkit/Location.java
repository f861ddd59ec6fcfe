// Stand-in for the Bukkit API, not the real thing: only what EpicSafePvp and the stand-in server call.
package org.bukkit;

/**
 * This stub has no equals override, so two locations at the same spot are unequal; Bukkit compares
 * world, coordinates and angles.
 */
public final class Location implements Cloneable {
    private World world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public float getYaw() { return yaw; }
    public float getPitch() { return pitch; }
    public void setYaw(float yaw) { this.yaw = yaw; }
    public void setPitch(float pitch) { this.pitch = pitch; }

    @Override
    public Location clone() {
        try { return (Location) super.clone(); } catch (CloneNotSupportedException ex) { throw new AssertionError(ex); }
    }

    @Override
    public String toString() { return (world == null ? "?" : world.getName()) + " " + x + " " + y + " " + z; }
}
