/*
 * Base class for the hopper events, holding the VHopper snapshot that each event concerns.
 */
package hu.evviro.vhoppers.api.event;

import hu.evviro.vhoppers.api.VHopper;

import org.bukkit.event.Event;

public abstract class VHopperEvent extends Event {
    private final VHopper hopper;
    protected VHopperEvent(VHopper hopper) { this.hopper = hopper; }
    public VHopper hopper() { return hopper; }
}
