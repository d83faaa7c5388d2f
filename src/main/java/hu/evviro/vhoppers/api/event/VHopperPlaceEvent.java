/*
 * Event that cannot be cancelled, reporting that a player placed a hopper, with that player and
 * its snapshot.
 */
package hu.evviro.vhoppers.api.event;

import hu.evviro.vhoppers.api.VHopper;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public final class VHopperPlaceEvent extends VHopperEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;

    public VHopperPlaceEvent(VHopper hopper, Player player) { super(hopper); this.player = player; }
    public Player player() { return player; }
    public HandlerList getHandlers() { return HANDLERS; }
    /**
     * Bukkit calls this static method by reflection; it must return the same list as getHandlers.
     */
    public static HandlerList getHandlerList() { return HANDLERS; }
}
