// Stand-in for WorldGuard's com.sk89q.worldguard.protection.regions.RegionQuery (answers from the regions of
// standin.plugins.WorldGuardStandIn).
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.protection.association.RegionAssociable;
import com.sk89q.worldguard.protection.flags.StateFlag;

import standin.plugins.Regions;
import standin.plugins.StandInPlugins;

public class RegionQuery {

    /**
     * True where the player may build, or where one of the flags is allowed: outside every region,
     * for members of the regions there, or where a region allows build or a given flag and none
     * denies it.
     */
    public boolean testBuild(Location location, RegionAssociable associable, StateFlag... flags) {
        return StandInPlugins.state("WorldGuard", Regions.class).testBuild(location, associable, flags);
    }
}
