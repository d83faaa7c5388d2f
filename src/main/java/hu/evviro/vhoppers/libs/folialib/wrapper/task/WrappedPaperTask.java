// Replaces FoliaLib's task wrappers (com.tcoded.folialib), which no registry serves.
package hu.evviro.vhoppers.libs.folialib.wrapper.task;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.plugin.Plugin;

/**
 * A WrappedTask over one of Paper's scheduled tasks. Paper's task does not say whether it runs
 * async, so the scheduler that created it does.
 */
public record WrappedPaperTask(ScheduledTask task, boolean async) implements WrappedTask {

    @Override
    public void cancel() {
        task.cancel();
    }

    @Override
    public boolean isCancelled() {
        return task.isCancelled();
    }

    @Override
    public Plugin getOwningPlugin() {
        return task.getOwningPlugin();
    }

    @Override
    public boolean isAsync() {
        return async;
    }
}
