/*
 * Event that cannot be cancelled, reporting how many items a hopper moved and under which module
 * type.
 */
package hu.evviro.vhoppers.api.event;

import hu.evviro.vhoppers.api.VHopper;

import org.bukkit.event.HandlerList;

public final class VHopperMoveEvent extends VHopperEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final String moduleType;
    private final int amount;

    /**
     * moduleType is stored exactly as given, with no null check and no lowercasing, unlike the
     * type names that snapshot builds.
     */
    public VHopperMoveEvent(VHopper hopper, String moduleType, int amount) { super(hopper); this.moduleType = moduleType; this.amount = amount; }
    public String moduleType() { return moduleType; }
    public int amount() { return amount; }
    public HandlerList getHandlers() { return HANDLERS; }
    /**
     * Bukkit calls this static method by reflection; it must return the same list as getHandlers.
     */
    public static HandlerList getHandlerList() { return HANDLERS; }
}
