// Replaces FoliaLib (com.tcoded.folialib), which no registry serves: only the members VHoppers calls.
package hu.evviro.vhoppers.libs.folialib;

import hu.evviro.vhoppers.libs.folialib.impl.PaperPlatformScheduler;
import hu.evviro.vhoppers.libs.folialib.impl.PlatformScheduler;

import org.bukkit.plugin.Plugin;

/**
 * One scheduler for Paper and Folia alike: both have Paper's region, global, entity and async
 * schedulers, so no separate Spigot or Folia path is needed.
 */
public final class FoliaLib {
    private final boolean folia;
    private final PlatformScheduler scheduler;

    public FoliaLib(Plugin plugin) {
        this.folia = classExists("io.papermc.paper.threadedregions.RegionizedServer");
        this.scheduler = new PaperPlatformScheduler(plugin);
    }

    /**
     * True on Folia, where each region ticks on its own thread; only Folia has this class.
     */
    public boolean isFolia() {
        return folia;
    }

    public PlatformScheduler getScheduler() {
        return scheduler;
    }

    private static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }
}
