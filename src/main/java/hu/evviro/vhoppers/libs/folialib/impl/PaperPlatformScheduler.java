// Replaces FoliaLib's scheduler implementations (com.tcoded.folialib), which no registry serves: only the members VHoppers calls.
package hu.evviro.vhoppers.libs.folialib.impl;

import hu.evviro.vhoppers.libs.folialib.wrapper.task.WrappedPaperTask;
import hu.evviro.vhoppers.libs.folialib.wrapper.task.WrappedTask;

import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Schedules through Paper's schedulers, which Paper and Folia both have: on Paper the global,
 * region and entity schedulers run on the main thread, on Folia on the owning region's thread.
 */
@RequiredArgsConstructor
public final class PaperPlatformScheduler implements PlatformScheduler {
    private final Plugin plugin;

    @Override
    public WrappedTask runTimer(Runnable task, long delay, long period) {
        return runTimer(ignored -> task.run(), delay, period);
    }

    @Override
    public WrappedTask runTimer(Consumer<WrappedTask> task, long delay, long period) {
        // Paper rejects a delay or period below one tick.
        return new WrappedPaperTask(Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin,
                scheduled -> task.accept(new WrappedPaperTask(scheduled, false)), Math.max(1L, delay), Math.max(1L, period)), false);
    }

    @Override
    public void runAsync(Consumer<WrappedTask> task) {
        Bukkit.getAsyncScheduler().runNow(plugin, scheduled -> task.accept(new WrappedPaperTask(scheduled, true)));
    }

    @Override
    public void runAtLocation(Location location, Consumer<WrappedTask> task) {
        Bukkit.getRegionScheduler().run(plugin, location, scheduled -> task.accept(new WrappedPaperTask(scheduled, false)));
    }

    @Override
    public void runAtEntity(Entity entity, Consumer<WrappedTask> task) {
        // No retired callback: a task for a player who has left has nothing left to do.
        entity.getScheduler().run(plugin, scheduled -> task.accept(new WrappedPaperTask(scheduled, false)), null);
    }

    @Override
    public void runNextTick(Consumer<WrappedTask> task) {
        Bukkit.getGlobalRegionScheduler().run(plugin, scheduled -> task.accept(new WrappedPaperTask(scheduled, false)));
    }

    /**
     * On Paper this is true on the main thread. Callers ask only on Folia, before running work
     * in place rather than scheduling it.
     */
    @Override
    public boolean isOwnedByCurrentRegion(Location location) {
        return Bukkit.isOwnedByCurrentRegion(location);
    }
}
