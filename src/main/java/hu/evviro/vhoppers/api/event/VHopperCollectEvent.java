/*
 * Event that cannot be cancelled, reporting an item stack and amount that a hopper collected.
 */
package hu.evviro.vhoppers.api.event;

import hu.evviro.vhoppers.api.VHopper;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public final class VHopperCollectEvent extends VHopperEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final ItemStack item;
    private final int amount;

    /**
     * The item is cloned here and again in item(), so no listener can change the caller's stack or
     * the copy other listeners see.
     */
    public VHopperCollectEvent(VHopper hopper, ItemStack item, int amount) { super(hopper); this.item = item == null ? null : item.clone(); this.amount = amount; }
    public ItemStack item() { return item == null ? null : item.clone(); }
    public int amount() { return amount; }
    public HandlerList getHandlers() { return HANDLERS; }
    /**
     * Bukkit finds listeners through this static method by reflection, so it must return the same
     * list as getHandlers.
     */
    public static HandlerList getHandlerList() { return HANDLERS; }
}
