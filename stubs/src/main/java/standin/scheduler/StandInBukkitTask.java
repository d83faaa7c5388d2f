// Stand-in server implementation of org.bukkit.scheduler.BukkitTask: the Bukkit view of a stand-in task.
package standin.scheduler;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public record StandInBukkitTask(StandInTask task) implements BukkitTask {

    @Override
    public int getTaskId() {
        return task.id();
    }

    @Override
    public Plugin getOwner() {
        return task.getOwningPlugin();
    }

    @Override
    public boolean isSync() {
        return !task.isAsync();
    }

    @Override
    public boolean isCancelled() {
        return task.isCancelled();
    }

    @Override
    public void cancel() {
        task.cancel();
    }
}
