// Stand-in server implementation of org.bukkit.Chunk: a 16x16 column of a StandInWorld, loaded or not.
package standin.world;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.World;

import standin.entity.StandInEntity;

public final class StandInChunk implements Chunk {
    private final StandInWorld world;
    private final int x;
    private final int z;
    private boolean loaded;
    // Persistent entities saved while the chunk is unloaded; they come back when it loads.
    final List<StandInEntity> saved = new ArrayList<>();

    StandInChunk(StandInWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInChunk other && other.world == world && other.x == x && other.z == z;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * world.getName().hashCode() + x) + z;
    }

    @Override
    public String toString() {
        return "StandInChunk{world=" + world.getName() + ",x=" + x + ",z=" + z + ",loaded=" + loaded + "}";
    }
}
