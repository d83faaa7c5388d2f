/*
 * Clears every linked module location that points at the block just broken and then saves each
 * affected hopper. The hopper manager finds the links for the broken location. The module item
 * factory removes each stored location. Each hopper is saved once, after all of its links are
 * gone.
 */
package hu.evviro.vhoppers.listener;

import hu.evviro.vhoppers.VHoppersPlugin;
import hu.evviro.vhoppers.hopper.CustomHopper;
import hu.evviro.vhoppers.hopper.LinkedModuleReference;
import hu.evviro.vhoppers.module.ModuleItemFactory;
import hu.evviro.vhoppers.util.LocationUtil;

import java.util.HashSet;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;

@RequiredArgsConstructor
public final class BlockBreakListener implements Listener {
    private final VHoppersPlugin plugin;

    /**
     * Runs only for breaks that are not already cancelled, so a blocked break leaves its links in
     * place.
     */
    @EventHandler(ignoreCancelled = true)
    public void onContainerBreak(BlockBreakEvent event) {
        Location broken = event.getBlock().getLocation();
        ModuleItemFactory items = plugin.moduleManager().items();
        // A set, so a hopper with several links to one block is saved once rather than once per
        // link.
        Set<CustomHopper> changed = new HashSet<>();
        for (LinkedModuleReference reference : plugin.hopperManager().linkedModulesAt(broken)) {
            items.removeLocation(reference.module(), reference.key());
            plugin.debug("Cleared broken linked " + reference.role() + " for VHopper at "
                    + LocationUtil.key(reference.hopper().location()) + ", broken=" + LocationUtil.key(broken));
            changed.add(reference.hopper());
        }
        changed.forEach(hopper -> plugin.dataManager().save(hopper));
    }
}
