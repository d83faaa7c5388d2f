/*
 * Cancellable event describing a player removing a module item from a given hopper slot.
 */
package hu.evviro.vhoppers.api.event;

import hu.evviro.vhoppers.api.VHopper;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public final class VHopperModuleRemoveEvent extends VHopperCancellableEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final int slot;
    private final ItemStack module;

    public VHopperModuleRemoveEvent(VHopper hopper, Player player, int slot, ItemStack module) {
        // The module stack is cloned on construction and on every read. Edits to a returned stack
        // never reach the event or the caller's item, so listeners can only allow or cancel the
        // removal.
        super(hopper); this.player = player; this.slot = slot; this.module = module == null ? null : module.clone();
    }
    public Player player() { return player; }
    public int slot() { return slot; }
    public ItemStack module() { return module == null ? null : module.clone(); }
    public HandlerList getHandlers() { return HANDLERS; }
    /**
     * Bukkit calls this static method by reflection to register listeners; it shares HANDLERS with
     * getHandlers.
     */
    public static HandlerList getHandlerList() { return HANDLERS; }
}
