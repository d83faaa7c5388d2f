// Stand-in for Towny's permission lookup com.palmergames.bukkit.towny.utils.PlayerCacheUtil (answers from the
// towns of standin.plugins.TownyStandIn).
package com.palmergames.bukkit.towny.utils;

import com.palmergames.bukkit.towny.object.TownyPermission;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

import standin.plugins.StandInPlugins;
import standin.plugins.Towns;

public class PlayerCacheUtil {

    /** Wilderness allows everything; in a town, residents may act, outsiders only where the town allows it. */
    public static boolean getCachePermission(Player player, Location location, Material material,
                                             TownyPermission.ActionType action) {
        return StandInPlugins.state("Towny", Towns.class).permits(player, location, action);
    }
}
