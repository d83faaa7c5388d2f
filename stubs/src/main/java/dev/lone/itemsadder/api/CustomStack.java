// Stand-in for ItemsAdder's dev.lone.itemsadder.api.CustomStack (items from standin.plugins.ItemsAdderStandIn).
package dev.lone.itemsadder.api;

import org.bukkit.inventory.ItemStack;

import standin.plugins.CustomItems;
import standin.plugins.StandInPlugins;

public class CustomStack {

    private final ItemStack itemStack;

    private CustomStack(ItemStack itemStack) {
        this.itemStack = itemStack;
    }

    /** The registered item with this id ("namespace:id", or "id" when unique), or null. */
    public static CustomStack getInstance(String namespacedId) {
        ItemStack item = StandInPlugins.state("ItemsAdder", CustomItems.class).find(namespacedId);
        return item == null ? null : new CustomStack(item);
    }

    public ItemStack getItemStack() {
        return itemStack.clone();
    }
}
