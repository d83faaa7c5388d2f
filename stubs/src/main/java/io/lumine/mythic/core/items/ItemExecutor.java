// Stand-in for MythicMobs' item manager io.lumine.mythic.core.items.ItemExecutor (items from
// standin.plugins.MythicMobsStandIn).
package io.lumine.mythic.core.items;

import java.util.Optional;

import org.bukkit.inventory.ItemStack;

import standin.plugins.CustomItems;
import standin.plugins.StandInPlugins;

public class ItemExecutor {

    public Optional<MythicItem> getItem(String name) {
        ItemStack item = StandInPlugins.state("MythicMobs", CustomItems.class).find(name);
        return item == null ? Optional.empty() : Optional.of(new MythicItem(item));
    }
}
