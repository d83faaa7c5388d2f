/*
 * Turns breaking a registered VHopper into a pickup. The player needs the pickup permission plus
 * either pickup rights on that hopper or the bypass permission. An allowed break fires a
 * cancellable VHopperPickupEvent, replaces vanilla drops with the hopper item, deletes the record
 * and notifies the player. Any other break of a VHopper is cancelled with a message, and plain
 * hoppers pass through untouched.
 */
package hu.evviro.vhoppers.listener;

import hu.evviro.vhoppers.VHoppersPlugin;
import hu.evviro.vhoppers.api.VHoppersProvider;
import hu.evviro.vhoppers.api.event.VHopperPickupEvent;
import hu.evviro.vhoppers.hopper.CustomHopper;
import hu.evviro.vhoppers.util.PermissionUtil;

import lombok.RequiredArgsConstructor;

import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;

@RequiredArgsConstructor
public final class HopperBreakListener implements Listener {
    private final VHoppersPlugin plugin;

    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        CustomHopper hopper = plugin.hopperManager().get(event.getBlock());
        if (hopper == null) {
            return;
        }
        if (PermissionUtil.has(event.getPlayer(), "vhoppers.pickup") && (hopper.canPickup(event.getPlayer().getUniqueId()) || PermissionUtil.has(event.getPlayer(), "vhoppers.bypass"))) {
            // The pickup event fires only when the API returns a snapshot for this location;
            // without one the pickup goes ahead without an event.
            VHopperPickupEvent pickupEvent = VHoppersProvider.get().getHopper(hopper.location())
                    .map(snapshot -> new VHopperPickupEvent(snapshot, event.getPlayer()))
                    .orElse(null);
            if (pickupEvent != null) {
                plugin.getServer().getPluginManager().callEvent(pickupEvent);
                // A listener that cancels the pickup also cancels the block break, so the hopper
                // stays in the world.
                if (pickupEvent.isCancelled()) {
                    event.setCancelled(true);
                    return;
                }
            }
            // Vanilla drops and experience are turned off and the block is cleared by hand, so the
            // only item the player gets is the custom hopper item.
            event.setDropItems(false);
            event.setExpToDrop(0);
            event.getBlock().setType(Material.AIR);
            plugin.hopperManager().giveToHotbarOrDrop(event.getPlayer(), plugin.hopperManager().createHopperItem(hopper, event.getPlayer()));
            plugin.hopperManager().remove(hopper);
            plugin.messages().send(event.getPlayer(), "hopper-picked-up");
            return;
        }
        event.setCancelled(true);
        event.getPlayer().sendMessage(plugin.messages().prefixed("break-blocked"));
    }
}
