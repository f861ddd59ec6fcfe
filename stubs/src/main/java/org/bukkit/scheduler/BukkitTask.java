// Stand-in for the Bukkit API, not the real thing: only what EpicSafePvp and the stand-in server call.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
