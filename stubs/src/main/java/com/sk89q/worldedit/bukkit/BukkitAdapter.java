// Stand-in for WorldEdit's com.sk89q.worldedit.bukkit.BukkitAdapter (Bukkit location -> WorldEdit location).
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.util.Location;

public final class BukkitAdapter {

    private BukkitAdapter() {
    }

    /**
     * Yaw and pitch are dropped here, while WorldEdit's adapter carries them over.
     */
    public static Location adapt(org.bukkit.Location location) {
        return new Location(new BukkitWorld(location.getWorld()), location.getX(), location.getY(), location.getZ());
    }
}
