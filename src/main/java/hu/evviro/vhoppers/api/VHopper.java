/*
 * Read-only snapshot of one hopper that SimpleVHoppersAPI builds: its location, owner, trusted
 * players by UUID, upgrade levels by key, modules and stats.
 */
package hu.evviro.vhoppers.api;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;

public record VHopper(Location location, UUID owner,
                      Map<UUID, VHopperTrustedAccess> trustedPlayers,
                      Map<String, Integer> upgrades,
                      List<VHopperModule> modules,
                      VHopperStats stats) {
}
