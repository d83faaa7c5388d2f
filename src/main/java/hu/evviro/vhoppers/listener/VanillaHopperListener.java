/*
 * Keeps vanilla hopper behaviour away from blocks registered as custom hoppers. Any item move
 * whose source, destination or initiator inventory sits on a registered hopper block is cancelled,
 * as is any item pickup into such an inventory. Whenever an inventory is recognised as custom,
 * that block's hopper data is also switched to disabled, so vanilla transfers stop at the block
 * level too.
 */
package hu.evviro.vhoppers.listener;

import hu.evviro.vhoppers.VHoppersPlugin;

import lombok.RequiredArgsConstructor;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Hopper;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.inventory.Inventory;

@RequiredArgsConstructor
public final class VanillaHopperListener implements Listener {
    private final VHoppersPlugin plugin;

    /**
     * ignoreCancelled skips moves another listener already cancelled, so those blocks are not
     * disabled here.
     */
    @EventHandler(ignoreCancelled = true)
    public void onInventoryMove(InventoryMoveItemEvent event) {
        // All three checks run before the test rather than short-circuiting, so every custom
        // hopper involved in the move gets disabled as a side effect.
        boolean sourceCustom = isCustomHopperInventory(event.getSource());
        boolean destinationCustom = isCustomHopperInventory(event.getDestination());
        boolean initiatorCustom = isCustomHopperInventory(event.getInitiator());
        if (!sourceCustom && !destinationCustom && !initiatorCustom) {
            return;
        }

        event.setCancelled(true);
        plugin.debug("Cancelled vanilla item move involving VHopper."
                + " source=" + sourceCustom
                + ", destination=" + destinationCustom
                + ", initiator=" + initiatorCustom
                + ", item=" + event.getItem().getType() + "x" + event.getItem().getAmount());
    }

    @EventHandler(ignoreCancelled = true)
    public void onInventoryPickup(InventoryPickupItemEvent event) {
        if (!isCustomHopperInventory(event.getInventory())) {
            return;
        }
        event.setCancelled(true);
        plugin.debug("Cancelled vanilla VHopper item pickup."
                + " item=" + event.getItem().getItemStack().getType() + "x" + event.getItem().getItemStack().getAmount());
    }

    /**
     * Inventories with no location are never custom; a non-null hopperManager lookup on the
     * inventory's block marks it as a registered hopper. Returning true also disables the vanilla
     * hopper.
     */
    private boolean isCustomHopperInventory(Inventory inventory) {
        if (inventory == null) {
            return false;
        }
        Location location = inventory.getLocation();
        if (location == null) {
            return false;
        }

        Block block = location.getBlock();
        if (plugin.hopperManager().get(block) == null) {
            return false;
        }

        disableVanillaHopper(block);
        return true;
    }

    private void disableVanillaHopper(Block block) {
        BlockData data = block.getBlockData();
        // Non-hopper data and already-disabled hoppers are left alone, so repeated moves do not
        // rewrite block data.
        if (!(data instanceof Hopper hopper) || !hopper.isEnabled()) {
            return;
        }

        hopper.setEnabled(false);
        // Passing false applies the disabled state without a physics update to neighbouring
        // blocks.
        block.setBlockData(hopper, false);
        plugin.debug("Disabled vanilla hopper state at " + block.getLocation());
    }
}
