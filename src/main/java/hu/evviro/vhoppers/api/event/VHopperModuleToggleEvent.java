/*
 * Cancellable event describing a player switching one hopper module slot on or off.
 */
package hu.evviro.vhoppers.api.event;

import hu.evviro.vhoppers.api.VHopper;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public final class VHopperModuleToggleEvent extends VHopperCancellableEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final int slot;
    private final boolean enabled;

    public VHopperModuleToggleEvent(VHopper hopper, Player player, int slot, boolean enabled) {
        // enabled keeps the state passed in. Unlike the install and remove events, no item is
        // carried, so listeners look up the module through the hopper snapshot's modules.
        super(hopper); this.player = player; this.slot = slot; this.enabled = enabled;
    }
    public Player player() { return player; }
    public int slot() { return slot; }
    public boolean enabled() { return enabled; }
    public HandlerList getHandlers() { return HANDLERS; }
    /**
     * Bukkit calls this static method by reflection; it must return the same list as getHandlers.
     */
    public static HandlerList getHandlerList() { return HANDLERS; }
}
