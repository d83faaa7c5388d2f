// Stand-in server implementation of Paper's io.papermc.paper.threadedregions.scheduler.EntityScheduler:
// sync tasks bound to one entity, retired instead of run once it is gone.
package standin.scheduler;

import java.util.function.Consumer;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public record StandInEntityScheduler(StandInScheduler scheduler, Entity entity) implements EntityScheduler {

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        return runDelayed(plugin, task, retired, 1);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
        return scheduler.scheduleEntity(plugin, entity, task, retired, delayTicks);
    }
}
