/*
 * Registers a VHopper when a player places an item that the hopper manager recognises as a hopper
 * item. If the permission check or the per-player limit check fails, the placement is cancelled
 * and the player gets a message. Once both pass, the hopper is created from the placed block, the
 * owner's UUID and the held item. A VHopperPlaceEvent is then fired as a notice and the player is
 * told.
 */
package hu.evviro.vhoppers.listener;

import hu.evviro.vhoppers.VHoppersPlugin;
import hu.evviro.vhoppers.api.VHoppersProvider;
import hu.evviro.vhoppers.api.event.VHopperPlaceEvent;
import hu.evviro.vhoppers.hopper.CustomHopper;
import hu.evviro.vhoppers.util.PermissionUtil;

import lombok.RequiredArgsConstructor;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;

@RequiredArgsConstructor
public final class HopperPlaceListener implements Listener {
    private final VHoppersPlugin plugin;

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (!plugin.hopperManager().isHopperItem(event.getItemInHand())) {
            return;
        }
        if (!PermissionUtil.has(event.getPlayer(), "vhoppers.place")) {
            event.setCancelled(true);
            plugin.messages().send(event.getPlayer(), "no-permission");
            return;
        }
        if (!plugin.hopperManager().canPlaceMore(event.getPlayer())) {
            event.setCancelled(true);
            plugin.messages().send(event.getPlayer(), "hopper-limit-reached");
            return;
        }
        CustomHopper hopper = plugin.hopperManager().create(event.getBlockPlaced(), event.getPlayer().getUniqueId(), event.getItemInHand());
        // The event fires after the hopper is created and only if the API finds a snapshot;
        // nothing reads the event back, so listeners cannot undo the placement through it.
        VHoppersProvider.get().getHopper(hopper.location())
                .ifPresent(snapshot -> plugin.getServer().getPluginManager().callEvent(new VHopperPlaceEvent(snapshot, event.getPlayer())));
        plugin.messages().send(event.getPlayer(), "hopper-placed");
    }
}
