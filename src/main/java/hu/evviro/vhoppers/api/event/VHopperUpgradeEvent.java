/*
 * Cancellable event describing a player buying the next level of a hopper upgrade, named by its
 * key, at a price in a named currency.
 */
package hu.evviro.vhoppers.api.event;

import hu.evviro.vhoppers.api.VHopper;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public final class VHopperUpgradeEvent extends VHopperCancellableEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final String upgrade;
    private final int currentLevel;
    private final int nextLevel;
    private final double price;
    private final String currency;

    public VHopperUpgradeEvent(VHopper hopper, Player player, String upgrade, int currentLevel, int nextLevel, double price, String currency) {
        // Both the current and next level are stored as given, so the event does not tie them
        // together; for example, a listener sees 2 and 3 only if the caller passed those values.
        super(hopper); this.player = player; this.upgrade = upgrade; this.currentLevel = currentLevel; this.nextLevel = nextLevel; this.price = price; this.currency = currency;
    }
    public Player player() { return player; }
    public String upgrade() { return upgrade; }
    public int currentLevel() { return currentLevel; }
    public int nextLevel() { return nextLevel; }
    public double price() { return price; }
    /**
     * The currency is a plain name string, and the price is a double stored without rounding.
     */
    public String currency() { return currency; }
    public HandlerList getHandlers() { return HANDLERS; }
    /**
     * Bukkit calls this static method by reflection; it must return the same list as getHandlers.
     */
    public static HandlerList getHandlerList() { return HANDLERS; }
}
