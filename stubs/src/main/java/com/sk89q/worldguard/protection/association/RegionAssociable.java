// Stand-in for WorldGuard's com.sk89q.worldguard.protection.association.RegionAssociable (who a region query is for).
package com.sk89q.worldguard.protection.association;

public interface RegionAssociable {
}
