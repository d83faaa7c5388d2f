/*
 * Module wrapper around a dealer item stack, always typed DEALER.
 */
package hu.evviro.vhoppers.module;

import org.bukkit.inventory.ItemStack;

public record DealerModule(ItemStack item) implements HopperModule {
    @Override
    public ModuleType type() {
        return ModuleType.DEALER;
    }
}
