/*
 * Module wrapper around a collector item stack, always typed COLLECTOR.
 */
package hu.evviro.vhoppers.module;

import org.bukkit.inventory.ItemStack;

public record CollectorModule(ItemStack item) implements HopperModule {
    @Override
    public ModuleType type() {
        return ModuleType.COLLECTOR;
    }
}
