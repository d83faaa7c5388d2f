// Stand-in for the Bukkit API interface org.bukkit.scheduler.BukkitScheduler. Delays are in ticks;
// sync tasks run on the main thread no sooner than the next tick.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) throws IllegalArgumentException;

    void cancelTasks(Plugin plugin);
}
