// Stand-in server implementation of org.bukkit.scheduler.BukkitScheduler and Paper's global, region and
// async schedulers (io.papermc.paper.threadedregions.scheduler.*): sync tasks wait for tick(n), which
// runs them on the calling (main) thread in due order; async tasks run on a thread pool.
package standin.scheduler;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.LongConsumer;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Unlike a running server, nothing here ticks on its own: the caller drives time with tick(n).
 * Each tick first runs the serverTick callback, then polls every queued sync task whose due tick
 * has come, ordered by due tick and then id. Each task whose runOnce returns true is re-queued at
 * now plus its period. Tasks run outside the lock, so one may schedule others, and enqueue raises
 * any delay to at least one tick, so a task added during tick 5 runs at tick 6 at the earliest.
 * Async tasks go to a four-thread daemon pool, kept in asyncTasks for cancelTasks and counted in
 * asyncBusy for awaitAsync. get() hands out one shared instance until reset() drops it.
 */
public final class StandInScheduler implements BukkitScheduler, GlobalRegionScheduler, RegionScheduler, AsyncScheduler {
    private static StandInScheduler instance;

    private final AtomicInteger ids = new AtomicInteger();
    private final PriorityQueue<StandInTask> queue = new PriorityQueue<>(
            Comparator.comparingLong((StandInTask task) -> task.due).thenComparingInt(StandInTask::id));
    private final Set<StandInTask> asyncTasks = ConcurrentHashMap.newKeySet();
    private final AtomicInteger asyncBusy = new AtomicInteger();
    private final AtomicInteger threads = new AtomicInteger();
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(4, runnable -> {
        Thread thread = new AsyncThread(runnable, "StandIn Async Thread #" + threads.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;
    private LongConsumer serverTick = tick -> { };

    private StandInScheduler() {
    }

    public static synchronized StandInScheduler get() {
        if (instance == null) {
            instance = new StandInScheduler();
        }
        return instance;
    }

    /** Drops every task and stops the pool; the next get() hands out a fresh scheduler. */
    public static synchronized void reset() {
        if (instance != null) {
            instance.pool.shutdownNow();
            instance = null;
        }
    }

    /** True on the thread pool's threads: Paper's async threads own no region. */
    public static boolean isAsyncThread() {
        return Thread.currentThread() instanceof AsyncThread;
    }

    public synchronized long currentTick() {
        return currentTick;
    }

    public StandInEntityScheduler entityScheduler(Entity entity) {
        return new StandInEntityScheduler(this, entity);
    }

    /** What the server itself does on each tick (its blocks' work), before that tick's tasks. */
    public void onServerTick(LongConsumer serverTick) {
        this.serverTick = serverTick;
    }

    /** Advances n ticks, running the server's own work and each tick's due sync tasks on this thread. */
    public void tick(long n) {
        for (long i = 0; i < n; i++) {
            long now;
            synchronized (this) {
                now = ++currentTick;
            }
            serverTick.accept(now);
            while (true) {
                StandInTask task;
                synchronized (this) {
                    task = queue.peek();
                    if (task == null || task.due > now) {
                        break;
                    }
                    queue.poll();
                }
                if (task.runOnce()) {
                    synchronized (this) {
                        task.due = now + task.period();
                        queue.add(task);
                    }
                }
            }
        }
    }

    /** Waits until no async task is running or waiting to run now; false when the time ran out. */
    public boolean awaitAsync(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (asyncBusy.get() > 0) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    StandInTask scheduleEntity(Plugin plugin, Entity entity, Consumer<ScheduledTask> body, Runnable retired, long delay) {
        StandInTask task = new StandInTask(ids.incrementAndGet(), checked(plugin), body, 0, 0, false, entity, retired);
        if (task.entityGone()) {
            return null;
        }
        return enqueue(task, delay);
    }

    private StandInTask sync(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period) {
        StandInTask task = new StandInTask(ids.incrementAndGet(), checked(plugin), body, 0, Math.max(0, period), false, null, null);
        return enqueue(task, delay);
    }

    private synchronized StandInTask enqueue(StandInTask task, long delay) {
        task.due = currentTick + Math.max(1, delay);
        queue.add(task);
        return task;
    }

    private StandInTask async(Plugin plugin, Consumer<ScheduledTask> body, long delayMillis) {
        StandInTask task = new StandInTask(ids.incrementAndGet(), checked(plugin), body, 0, 0, true, null, null);
        asyncTasks.add(task);
        boolean now = delayMillis <= 0;
        if (now) {
            asyncBusy.incrementAndGet();
        }
        pool.schedule(() -> {
            if (!now) {
                asyncBusy.incrementAndGet();
            }
            try {
                task.runOnce();
            } finally {
                asyncTasks.remove(task);
                asyncBusy.decrementAndGet();
            }
        }, Math.max(0, delayMillis), TimeUnit.MILLISECONDS);
        return task;
    }

    private static Plugin checked(Plugin plugin) {
        if (plugin == null) {
            throw new IllegalArgumentException("Plugin cannot be null");
        }
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
        return plugin;
    }

    // BukkitScheduler

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return new StandInBukkitTask(sync(plugin, ignored -> task.run(), delay, 0));
    }

    /** Cancels the plug-in's sync and async tasks alike (one method for Bukkit's and Paper's). */
    @Override
    public void cancelTasks(Plugin plugin) {
        synchronized (this) {
            for (StandInTask task : queue) {
                if (task.getOwningPlugin().equals(plugin)) {
                    task.cancel();
                }
            }
        }
        for (StandInTask task : asyncTasks) {
            if (task.getOwningPlugin().equals(plugin)) {
                task.cancel();
            }
        }
    }

    // GlobalRegionScheduler

    @Override
    public void execute(Plugin plugin, Runnable run) {
        sync(plugin, ignored -> run.run(), 1, 0);
    }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        return sync(plugin, task, 1, 0);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        if (initialDelayTicks < 1 || periodTicks < 1) {
            throw new IllegalArgumentException("Delay and period ticks may not be < 1");
        }
        return sync(plugin, task, initialDelayTicks, periodTicks);
    }

    // RegionScheduler: one main thread owns every region.

    @Override
    public ScheduledTask run(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task) {
        return sync(plugin, task, 1, 0);
    }

    // AsyncScheduler

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        return async(plugin, task, 0);
    }

    private static final class AsyncThread extends Thread {
        AsyncThread(Runnable runnable, String name) {
            super(runnable, name);
        }
    }
}
