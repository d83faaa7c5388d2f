package hu.evviro.vhoppers.util;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * Block-location keys of the form "world;x;y;z", e.g. "world;10;64;-3". They are map keys, file
 * keys and SQL primary keys, so the format must not change.
 */
public final class LocationUtil {
    private LocationUtil() {
    }

    /**
     * Coordinates are floored to the block, so any location inside a block gives that block's key.
     */
    public static String key(Location location) {
        return location.getWorld().getName() + ";" + location.getBlockX() + ";" + location.getBlockY() + ";" + location.getBlockZ();
    }

    public static String key(Block block) {
        return key(block.getLocation());
    }

    /**
     * Reverses key(); gives null for null or blank input, the wrong part count, an unknown world or
     * non-integer coordinates. A world name containing ';' splits into extra parts and so gives
     * null.
     */
    public static Location fromKey(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String[] split = value.split(";");
        if (split.length != 4) {
            return null;
        }
        try {
            World world = Bukkit.getWorld(split[0]);
            if (world == null) {
                return null;
            }
            return new Location(world, Integer.parseInt(split[1]), Integer.parseInt(split[2]), Integer.parseInt(split[3]));
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
