// Stand-in for the Bukkit API class org.bukkit.event.world.ChunkLoadEvent.
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.HandlerList;

public class ChunkLoadEvent extends ChunkEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    /**
     * newChunk is dropped, unlike Bukkit's isNewChunk.
     */
    public ChunkLoadEvent(Chunk chunk, boolean newChunk) {
        super(chunk);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
