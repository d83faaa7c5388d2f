// Stand-in for the Bukkit API interface org.bukkit.Chunk.
package org.bukkit;

public interface Chunk {
    int getX();

    int getZ();

    World getWorld();

    boolean isLoaded();
}
