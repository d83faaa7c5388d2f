/*
 * Ties hopper holograms to whether their chunk is loaded. On chunk load, each hopper in the chunk
 * gets a hologram, but only if ensurePlacedBlock returns true. On unload, each hopper's hologram
 * is removed by its location key. Holograms therefore exist only while their chunk is loaded.
 */
package hu.evviro.vhoppers.listener;

import hu.evviro.vhoppers.VHoppersPlugin;
import hu.evviro.vhoppers.hopper.CustomHopper;
import hu.evviro.vhoppers.util.LocationUtil;

import lombok.RequiredArgsConstructor;

import org.bukkit.Chunk;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;

@RequiredArgsConstructor
public final class HologramChunkListener implements Listener {
    private final VHoppersPlugin plugin;

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        Chunk chunk = event.getChunk();
        for (CustomHopper hopper : plugin.hopperManager().hoppersInChunk(chunk)) {
            // A hopper for which ensurePlacedBlock returns false gets no hologram when its chunk
            // loads.
            if (plugin.hopperManager().ensurePlacedBlock(hopper)) {
                plugin.hologramManager().spawn(hopper);
            }
        }
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        Chunk chunk = event.getChunk();
        for (CustomHopper hopper : plugin.hopperManager().hoppersInChunk(chunk)) {
            // Removal is by location key alone and needs no block check, so unloading removes the
            // hologram whatever the block's state.
            plugin.hologramManager().remove(LocationUtil.key(hopper.location()));
        }
    }
}
