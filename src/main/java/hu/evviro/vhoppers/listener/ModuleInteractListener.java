/*
 * Handles sneaking, main-hand interactions made while holding a module item. Right-clicking air
 * opens the module's filter GUI if the item supports filters. Clicking a block links the module to
 * that container, but only if three checks pass: the block is a supported container or a
 * vContainer personal storage block, it is within the player's link distance, and the player may
 * access it. Each failed check cancels the event and sends a message. A successful link stores the
 * block location on the item under a key chosen by module type and click action, then refreshes
 * the player's module glow.
 */
package hu.evviro.vhoppers.listener;

import hu.evviro.vhoppers.VHoppersPlugin;
import hu.evviro.vhoppers.module.ModuleItemFactory;
import hu.evviro.vhoppers.module.ModuleType;
import hu.evviro.vhoppers.util.ContainerUtil;

import lombok.RequiredArgsConstructor;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

@RequiredArgsConstructor
public final class ModuleInteractListener implements Listener {
    private final VHoppersPlugin plugin;

    /**
     * HIGHEST priority puts this handler after lower-priority listeners, so its own cancellations
     * are among the last decisions made on the event.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onModuleUse(PlayerInteractEvent event) {
        // Bukkit fires an interact event per hand; handling only the main hand keeps one click
        // from acting twice and matches the main-hand item read below.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        // Non-sneaking clicks are left untouched and uncancelled, so normal block use still works
        // while holding a module.
        if (!event.getPlayer().isSneaking()) {
            return;
        }

        ItemStack item = event.getPlayer().getInventory().getItemInMainHand();
        ModuleItemFactory factory = plugin.moduleManager().items();
        // Null means the held item is not a module; the debug line is still logged before that
        // check.
        ModuleType type = factory.typeOf(item);
        plugin.debug("Module interact action=" + event.getAction()
                + ", player=" + event.getPlayer().getName()
                + ", type=" + type
                + ", clicked=" + (event.getClickedBlock() == null ? "none" : event.getClickedBlock().getType()));
        if (type == null) {
            return;
        }

        // Only right-click air opens the filter here; other air actions fall through and end at
        // the null clicked-block check.
        if (event.getAction() == org.bukkit.event.block.Action.RIGHT_CLICK_AIR
                && factory.supportsFilter(item)) {
            event.setCancelled(true);
            plugin.debug("Opening module filter from right-click air. type=" + type);
            plugin.guiManager().openModuleFilter(event.getPlayer(), item, EquipmentSlot.HAND);
            return;
        }

        Block clicked = event.getClickedBlock();
        if (clicked == null) {
            return;
        }

        // Personal storage blocks pass even when ContainerUtil rejects them, and they use the
        // vContainer access check instead of the protection manager.
        boolean vContainer = plugin.vContainerHook().isPersonalStorageBlock(clicked);
        plugin.debug("Module link container check"
                + " supported=" + ContainerUtil.isSupported(plugin, clicked)
                + ", vContainerAvailable=" + plugin.vContainerHook().isAvailable()
                + ", vContainerPersonalBlock=" + vContainer
                + ", clicked=" + clicked.getType());
        // On a block that is not a container, a filter-capable module right-clicked on it opens
        // its filter instead of erroring, so filters open from any plain block; every other case
        // gets the invalid-container message.
        if (!ContainerUtil.isSupported(plugin, clicked) && !vContainer) {
            event.setCancelled(true);
            if (factory.supportsFilter(item) && event.getAction() == org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK) {
                plugin.debug("Opening module filter from right-click unsupported block. type=" + type);
                plugin.guiManager().openModuleFilter(event.getPlayer(), item, EquipmentSlot.HAND);
            } else {
                plugin.messages().send(event.getPlayer(), "invalid-container");
            }
            return;
        }

        if (!canLink(event.getPlayer().getLocation(), clicked.getLocation(), plugin.hopperManager().linkDistance(event.getPlayer()))) {
            event.setCancelled(true);
            plugin.messages().send(event.getPlayer(), "link-too-far");
            return;
        }

        // The ternary picks the access check that matches the container kind detected above.
        if (vContainer ? !plugin.vContainerHook().canAccess(event.getPlayer(), clicked)
                : !plugin.protectionManager().canLink(event.getPlayer(), clicked)) {
            event.setCancelled(true);
            plugin.messages().send(event.getPlayer(), "protected-container");
            return;
        }

        // Right-click sets the only link for collector, void and seller, and the source for
        // dealer, smelter and compressor; left-click sets the target for those three. Any other
        // pairing, such as a left-click with a collector, matches no branch and leaves the event
        // uncancelled.
        if (type == ModuleType.COLLECTOR && event.getAction() == org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK) {
            event.setCancelled(true);
            factory.setLocation(item, factory.collectorLinkedKey, clicked.getLocation());
            plugin.messages().send(event.getPlayer(), "module-linked");
            // Refreshing after the item's location changes lets the glow show the newly linked
            // container.
            plugin.moduleGlowManager().refresh(event.getPlayer());
        } else if (type == ModuleType.DEALER && event.getAction() == org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK) {
            event.setCancelled(true);
            factory.setLocation(item, factory.dealerSourceKey, clicked.getLocation());
            plugin.messages().send(event.getPlayer(), "source-linked");
            plugin.moduleGlowManager().refresh(event.getPlayer());
        } else if (type == ModuleType.DEALER && event.getAction() == org.bukkit.event.block.Action.LEFT_CLICK_BLOCK) {
            event.setCancelled(true);
            factory.setLocation(item, factory.dealerTargetKey, clicked.getLocation());
            plugin.messages().send(event.getPlayer(), "target-linked");
            plugin.moduleGlowManager().refresh(event.getPlayer());
        } else if (type == ModuleType.VOID && event.getAction() == org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK) {
            event.setCancelled(true);
            factory.setLocation(item, factory.voidTargetKey, clicked.getLocation());
            plugin.messages().send(event.getPlayer(), "target-linked");
            plugin.moduleGlowManager().refresh(event.getPlayer());
        } else if (type == ModuleType.SMELTER && event.getAction() == org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK) {
            event.setCancelled(true);
            factory.setLocation(item, factory.smelterSourceKey, clicked.getLocation());
            plugin.messages().send(event.getPlayer(), "source-linked");
            plugin.moduleGlowManager().refresh(event.getPlayer());
        } else if (type == ModuleType.SMELTER && event.getAction() == org.bukkit.event.block.Action.LEFT_CLICK_BLOCK) {
            event.setCancelled(true);
            factory.setLocation(item, factory.smelterTargetKey, clicked.getLocation());
            plugin.messages().send(event.getPlayer(), "target-linked");
            plugin.moduleGlowManager().refresh(event.getPlayer());
        } else if (type == ModuleType.COMPRESSOR && event.getAction() == org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK) {
            event.setCancelled(true);
            factory.setLocation(item, factory.compressorSourceKey, clicked.getLocation());
            plugin.messages().send(event.getPlayer(), "source-linked");
            plugin.moduleGlowManager().refresh(event.getPlayer());
        } else if (type == ModuleType.COMPRESSOR && event.getAction() == org.bukkit.event.block.Action.LEFT_CLICK_BLOCK) {
            event.setCancelled(true);
            factory.setLocation(item, factory.compressorTargetKey, clicked.getLocation());
            plugin.messages().send(event.getPlayer(), "target-linked");
            plugin.moduleGlowManager().refresh(event.getPlayer());
        } else if (type == ModuleType.SELLER && event.getAction() == org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK) {
            event.setCancelled(true);
            factory.setLocation(item, factory.sellerTargetKey, clicked.getLocation());
            plugin.messages().send(event.getPlayer(), "target-linked");
            plugin.moduleGlowManager().refresh(event.getPlayer());
        }
    }

    /**
     * Decides whether the player's position allows linking to the target. When cross-world linking
     * is off and the worlds differ, the result is false. When it is on, a different world skips
     * the distance test, since Bukkit's distanceSquared throws for locations in different worlds.
     * Squared distances avoid a square root: max 16 and an offset of (10, 0, 10) give 200 <= 256,
     * so linking is allowed.
     */
    private boolean canLink(Location playerLocation, Location target, double maxDistance) {
        if (!plugin.getConfig().getBoolean("settings.allow-cross-world-linking", false)
                && !playerLocation.getWorld().equals(target.getWorld())) {
            return false;
        }
        // A non-positive maximum means the link distance is unlimited
        return maxDistance <= 0 || !playerLocation.getWorld().equals(target.getWorld()) || playerLocation.distanceSquared(target) <= maxDistance * maxDistance;
    }
}
