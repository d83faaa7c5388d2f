/*
 * One occupied module slot: its index, lowercased type name or "unknown", enabled flag and cloned
 * item.
 */
package hu.evviro.vhoppers.api;

import org.bukkit.inventory.ItemStack;

public record VHopperModule(int slot, String type, boolean enabled, ItemStack item) {
}
