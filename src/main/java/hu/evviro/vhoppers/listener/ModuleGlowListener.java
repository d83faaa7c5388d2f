/*
 * Keeps each player's module glow up to date. It refreshes the glow after held-item changes, hand
 * swaps and joins. On quit it clears the player's glow state and closes their module GUI sessions.
 * Each refresh is deferred through the entity scheduler rather than run inside the event.
 */
package hu.evviro.vhoppers.listener;

import hu.evviro.vhoppers.VHoppersPlugin;

import lombok.RequiredArgsConstructor;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;

@RequiredArgsConstructor
public final class ModuleGlowListener implements Listener {

    private final VHoppersPlugin plugin;

    @EventHandler
    public void onHeld(PlayerItemHeldEvent event) {
        refreshNextTick(event.getPlayer());
    }

    @EventHandler
    public void onSwap(PlayerSwapHandItemsEvent event) {
        refreshNextTick(event.getPlayer());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        refreshNextTick(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        this.plugin.moduleGlowManager().clear(event.getPlayer());
        this.plugin.guiManager().closeModuleSessions(event.getPlayer());
    }

    /**
     * Held-item and swap events fire before the inventory actually changes, so the refresh is
     * deferred on the player's entity scheduler to see the new item.
     */
    private void refreshNextTick(Player player) {
        this.plugin.foliaLib().getScheduler().runAtEntity(player, task -> this.plugin.moduleGlowManager().refresh(player));
    }
}
