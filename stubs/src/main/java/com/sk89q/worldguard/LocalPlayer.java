// Stand-in for WorldGuard's player wrapper interface com.sk89q.worldguard.LocalPlayer.
package com.sk89q.worldguard;

import com.sk89q.worldguard.protection.association.RegionAssociable;

import java.util.UUID;

public interface LocalPlayer extends RegionAssociable {

    UUID getUniqueId();

    String getName();
}
