// Stand-in for Oraxen's static item API io.th0rgal.oraxen.api.OraxenItems (items from standin.plugins.OraxenStandIn).
package io.th0rgal.oraxen.api;

import io.th0rgal.oraxen.items.ItemBuilder;

import org.bukkit.inventory.ItemStack;

import standin.plugins.CustomItems;
import standin.plugins.StandInPlugins;

public class OraxenItems {

    public static boolean exists(String itemId) {
        return StandInPlugins.state("Oraxen", CustomItems.class).find(itemId) != null;
    }

    public static ItemBuilder getItemById(String id) {
        ItemStack item = StandInPlugins.state("Oraxen", CustomItems.class).find(id);
        return item == null ? null : new ItemBuilder(item);
    }
}
