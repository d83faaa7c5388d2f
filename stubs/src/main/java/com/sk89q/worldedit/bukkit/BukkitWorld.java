// Stand-in for WorldEdit's Bukkit world adapter com.sk89q.worldedit.bukkit.BukkitWorld.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.extent.Extent;

import org.bukkit.World;

public class BukkitWorld implements Extent {

    private final World world;

    public BukkitWorld(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }
}
