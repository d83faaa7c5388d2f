// Stand-in for the Paper API interface io.papermc.paper.threadedregions.scheduler.AsyncScheduler
// (tasks on a thread pool, timed in wall-clock units).
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public interface AsyncScheduler {
    ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task);

    void cancelTasks(Plugin plugin);
}
