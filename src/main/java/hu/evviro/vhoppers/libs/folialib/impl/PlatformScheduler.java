// Replaces FoliaLib's PlatformScheduler (com.tcoded.folialib), which no registry serves: only the members VHoppers calls.
package hu.evviro.vhoppers.libs.folialib.impl;

import hu.evviro.vhoppers.libs.folialib.wrapper.task.WrappedTask;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

/**
 * Delays and periods are in ticks.
 */
public interface PlatformScheduler {

    /** Repeats on the global region, i.e. the main thread on Paper. */
    WrappedTask runTimer(Runnable task, long delay, long period);

    /** Like runTimer(Runnable, ...), but the task gets its own handle so it can cancel itself. */
    WrappedTask runTimer(Consumer<WrappedTask> task, long delay, long period);

    void runAsync(Consumer<WrappedTask> task);

    /** Runs on the thread that owns the location's region. */
    void runAtLocation(Location location, Consumer<WrappedTask> task);

    /** Runs on the thread that owns the entity; skipped if the entity is removed first. */
    void runAtEntity(Entity entity, Consumer<WrappedTask> task);

    /** Runs on the global region on the next tick. */
    void runNextTick(Consumer<WrappedTask> task);

    boolean isOwnedByCurrentRegion(Location location);
}
