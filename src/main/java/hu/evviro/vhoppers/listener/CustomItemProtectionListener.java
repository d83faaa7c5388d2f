package hu.evviro.vhoppers.listener;

import hu.evviro.vhoppers.VHoppersPlugin;
import hu.evviro.vhoppers.util.ItemUtil;

import lombok.RequiredArgsConstructor;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityPlaceEvent;
import org.bukkit.event.inventory.FurnaceBurnEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps the VHopper item and module items from being used up as their vanilla material: module
 * items are ordinary placeable or usable items underneath (hopper minecart, minecart, lava bucket,
 * blast furnace, piston, emerald). Right-clicks are left alone, because the module and hopper
 * interact listeners act on them.
 */
@RequiredArgsConstructor
public final class CustomItemProtectionListener implements Listener {
    private final VHoppersPlugin plugin;

    /**
     * Only module items: placing the VHopper item is HopperPlaceListener's job, and it skips
     * cancelled events.
     */
    @EventHandler(ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (isModule(event.getItemInHand())) {
            event.setCancelled(true);
        }
    }

    // The void module is a lava bucket.
    @EventHandler(ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        if (isModule(event.getPlayer().getInventory().getItem(event.getHand()))) {
            event.setCancelled(true);
        }
    }

    // The collector and dealer modules are minecarts, which place onto rails.
    @EventHandler(ignoreCancelled = true)
    public void onEntityPlace(EntityPlaceEvent event) {
        Player player = event.getPlayer();
        // Without a player (e.g. a dispenser) there is no hand to read.
        if (player != null && isModule(player.getInventory().getItem(event.getHand()))) {
            event.setCancelled(true);
        }
    }

    /**
     * The event cannot be cancelled, so the result is cleared instead: a VHopper and a minecart
     * would otherwise craft a hopper minecart.
     */
    @EventHandler
    public void onPrepareCraft(PrepareItemCraftEvent event) {
        for (ItemStack item : event.getInventory().getMatrix()) {
            if (isPluginItem(item)) {
                event.getInventory().setResult(null);
                return;
            }
        }
    }

    // The void module's lava bucket would otherwise burn as furnace fuel.
    @EventHandler(ignoreCancelled = true)
    public void onFurnaceBurn(FurnaceBurnEvent event) {
        if (isPluginItem(event.getFuel())) {
            event.setCancelled(true);
        }
    }

    /**
     * Tests only for the module_type key, so a module whose stored type no longer parses is still
     * protected.
     */
    private boolean isModule(ItemStack item) {
        return ItemUtil.hasKey(item, plugin.moduleManager().items().moduleKey);
    }

    private boolean isPluginItem(ItemStack item) {
        return ItemUtil.hasKey(item, plugin.hopperManager().hopperItemKey) || isModule(item);
    }
}
