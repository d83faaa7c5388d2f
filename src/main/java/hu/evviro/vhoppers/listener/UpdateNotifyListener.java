/*
 * Asks the update checker to notify each joining player if an update is available; MONITOR
 * priority runs it after every other join handler.
 */
package hu.evviro.vhoppers.listener;

import hu.evviro.vhoppers.VHoppersPlugin;

import lombok.RequiredArgsConstructor;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

@RequiredArgsConstructor
public final class UpdateNotifyListener implements Listener {
    private final VHoppersPlugin plugin;

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        plugin.updateChecker().notifyIfAvailable(event.getPlayer());
    }
}
