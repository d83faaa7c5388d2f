/*
 * Shows the plugin's hopper GUI instead of the vanilla hopper screen when a player right-clicks a
 * registered VHopper. Sneaking while holding a module item lets the click through untouched.
 * Otherwise the event is cancelled before the access check, so even a denied player never sees the
 * vanilla inventory.
 */
package hu.evviro.vhoppers.listener;

import hu.evviro.vhoppers.VHoppersPlugin;
import hu.evviro.vhoppers.hopper.CustomHopper;
import hu.evviro.vhoppers.util.PermissionUtil;

import lombok.RequiredArgsConstructor;

import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

@RequiredArgsConstructor
public final class HopperInteractListener implements Listener {
    private final VHoppersPlugin plugin;

    @EventHandler(ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null || event.getClickedBlock().getType() != Material.HOPPER) {
            return;
        }
        // Returns before the hopper lookup, so a sneak-click with a module item keeps the event
        // uncancelled.
        if (event.getPlayer().isSneaking() && plugin.moduleManager().items().isModule(event.getItem())) {
            return;
        }
        CustomHopper hopper = plugin.hopperManager().get(event.getClickedBlock());
        if (hopper == null) {
            return;
        }
        event.setCancelled(true);
        // Opening needs both the open permission and per-hopper access from hasAccess.
        if (!PermissionUtil.has(event.getPlayer(), "vhoppers.open") || !plugin.hopperManager().hasAccess(event.getPlayer(), hopper)) {
            event.getPlayer().sendMessage(plugin.messages().prefixed("no-access"));
            return;
        }
        plugin.guiManager().openMain(event.getPlayer(), hopper);
    }
}
