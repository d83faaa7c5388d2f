package hu.evviro.vhoppers.hopper;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;

/**
 * One link of a module to a block: the module in the given slot of the hopper stores a location
 * under key, in the named role (e.g. "dealer source"). module is the live stack in
 * hopper.modules()[slot], not a copy, so unlinking through it changes what the hopper saves.
 */
public record LinkedModuleReference(CustomHopper hopper, int slot, ItemStack module, NamespacedKey key, String role) {
}
