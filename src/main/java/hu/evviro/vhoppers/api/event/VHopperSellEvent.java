/*
 * Event that cannot be cancelled, reporting a hopper sale: the owner, the item sold, its amount,
 * the payout and the currency name.
 */
package hu.evviro.vhoppers.api.event;

import hu.evviro.vhoppers.api.VHopper;

import org.bukkit.OfflinePlayer;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public final class VHopperSellEvent extends VHopperEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final OfflinePlayer owner;
    private final ItemStack item;
    private final int amount;
    private final double payout;
    private final String currency;

    public VHopperSellEvent(VHopper hopper, OfflinePlayer owner, ItemStack item, int amount, double payout, String currency) {
        // Only the item is cloned, here and in item(). The owner is an OfflinePlayer, so the event
        // can describe a sale while the owner is not online. Payout and currency are stored
        // exactly as given.
        super(hopper); this.owner = owner; this.item = item == null ? null : item.clone(); this.amount = amount; this.payout = payout; this.currency = currency;
    }
    public OfflinePlayer owner() { return owner; }
    public ItemStack item() { return item == null ? null : item.clone(); }
    public int amount() { return amount; }
    public double payout() { return payout; }
    public String currency() { return currency; }
    public HandlerList getHandlers() { return HANDLERS; }
    /**
     * Bukkit calls this static method by reflection; it must return the same list as getHandlers.
     */
    public static HandlerList getHandlerList() { return HANDLERS; }
}
