// Stand-in server implementation of Paper's io.papermc.paper.threadedregions.scheduler.ScheduledTask:
// one task of the stand-in scheduler, sync (due on a tick) or async (on the thread pool), once or
// repeating, optionally bound to an entity (retired instead of run once the entity is gone).
package standin.scheduler;

import java.util.function.Consumer;
import java.util.logging.Level;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Paper retires an entity task's callback as soon as the entity is removed, but here the entity
 * check and the retired callback run only when the task comes due, so a removed entity's task
 * keeps its IDLE state until then.
 */
public final class StandInTask implements ScheduledTask {
    private final int id;
    private final Plugin plugin;
    private final Consumer<ScheduledTask> body;
    private final long period;
    private final boolean async;
    private final Entity entity;
    private final Runnable retired;
    private volatile ExecutionState state = ExecutionState.IDLE;
    long due;

    StandInTask(int id, Plugin plugin, Consumer<ScheduledTask> body, long due, long period, boolean async, Entity entity, Runnable retired) {
        this.id = id;
        this.plugin = plugin;
        this.body = body;
        this.due = due;
        this.period = period;
        this.async = async;
        this.entity = entity;
        this.retired = retired;
    }

    public int id() {
        return id;
    }

    long period() {
        return period;
    }

    @Override
    public Plugin getOwningPlugin() {
        return plugin;
    }

    @Override
    public boolean isRepeatingTask() {
        return period > 0;
    }

    @Override
    public synchronized CancelledState cancel() {
        switch (state) {
            case IDLE:
                state = ExecutionState.CANCELLED;
                return CancelledState.CANCELLED_BY_CALLER;
            case RUNNING:
                if (!isRepeatingTask()) {
                    return CancelledState.RUNNING;
                }
                state = ExecutionState.CANCELLED_RUNNING;
                return CancelledState.NEXT_RUNS_CANCELLED;
            case CANCELLED_RUNNING:
                return CancelledState.NEXT_RUNS_CANCELLED_ALREADY;
            case CANCELLED:
                return CancelledState.CANCELLED_ALREADY;
            default:
                return CancelledState.ALREADY_EXECUTED;
        }
    }

    @Override
    public ExecutionState getExecutionState() {
        return state;
    }

    /** Whether an entity task's entity is gone (a player who left, a removed entity). */
    boolean entityGone() {
        if (entity == null) {
            return false;
        }
        return entity instanceof Player player ? !player.isOnline() : !entity.isValid();
    }

    /** Runs the body once; returns true when a repeating task should run again. */
    boolean runOnce() {
        synchronized (this) {
            if (state != ExecutionState.IDLE) {
                return false;
            }
            if (entityGone()) {
                state = ExecutionState.CANCELLED;
                if (retired != null) {
                    retired.run();
                }
                return false;
            }
            state = ExecutionState.RUNNING;
        }
        try {
            body.accept(this);
        } catch (Throwable ex) {
            String message = "Plugin " + plugin.getName() + " generated an exception while executing task " + id;
            if (Bukkit.getServer() != null) {
                Bukkit.getLogger().log(Level.WARNING, message, ex);
            } else {
                System.err.println(message);
                ex.printStackTrace();
            }
        }
        synchronized (this) {
            if (state == ExecutionState.CANCELLED_RUNNING) {
                state = ExecutionState.CANCELLED;
                return false;
            }
            if (isRepeatingTask()) {
                state = ExecutionState.IDLE;
                return true;
            }
            state = ExecutionState.FINISHED;
            return false;
        }
    }
}
