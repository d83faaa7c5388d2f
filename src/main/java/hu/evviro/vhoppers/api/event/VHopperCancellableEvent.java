/*
 * Base class for hopper events that listeners can veto through Bukkit's Cancellable; the flag
 * starts false and only setCancelled changes it.
 */
package hu.evviro.vhoppers.api.event;

import hu.evviro.vhoppers.api.VHopper;

import org.bukkit.event.Cancellable;

public abstract class VHopperCancellableEvent extends VHopperEvent implements Cancellable {
    private boolean cancelled;
    protected VHopperCancellableEvent(VHopper hopper) { super(hopper); }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
