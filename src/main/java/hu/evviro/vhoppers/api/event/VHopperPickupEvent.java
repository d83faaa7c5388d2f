/*
 * Cancellable event describing a player picking up a hopper.
 */
package hu.evviro.vhoppers.api.event;

import hu.evviro.vhoppers.api.VHopper;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public final class VHopperPickupEvent extends VHopperCancellableEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;

    /**
     * Only the player and the snapshot are carried; a listener that cancels the event receives no
     * other data to change.
     */
    public VHopperPickupEvent(VHopper hopper, Player player) { super(hopper); this.player = player; }
    public Player player() { return player; }
    public HandlerList getHandlers() { return HANDLERS; }
    /**
     * Bukkit calls this static method by reflection; it must return the same list as getHandlers.
     */
    public static HandlerList getHandlerList() { return HANDLERS; }
}
