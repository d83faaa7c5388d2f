/*
 * Common view of a module: its type and its backing item stack.
 */
package hu.evviro.vhoppers.module;

import org.bukkit.inventory.ItemStack;

public interface HopperModule {
    ModuleType type();
    ItemStack item();
}
