// Stand-in for Oraxen's io.th0rgal.oraxen.items.ItemBuilder (builds a copy of a registered item).
package io.th0rgal.oraxen.items;

import org.bukkit.inventory.ItemStack;

public class ItemBuilder {

    private final ItemStack itemStack;

    public ItemBuilder(ItemStack itemStack) {
        this.itemStack = itemStack.clone();
    }

    public ItemStack build() {
        return itemStack.clone();
    }
}
