// Stand-in server implementation of org.bukkit.scheduler.BukkitTask: the Bukkit view of a stand-in task.
package standin.scheduler;

import org.bukkit.scheduler.BukkitTask;

public record StandInBukkitTask(StandInTask task) implements BukkitTask {

    @Override
    public void cancel() {
        task.cancel();
    }
}
