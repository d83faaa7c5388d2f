// Stand-in for MythicMobs' item definition io.lumine.mythic.core.items.MythicItem.
package io.lumine.mythic.core.items;

import io.lumine.mythic.api.adapters.AbstractItemStack;
import io.lumine.mythic.bukkit.adapters.BukkitItemStack;

import org.bukkit.inventory.ItemStack;

public class MythicItem {

    private final ItemStack template;

    public MythicItem(ItemStack template) {
        this.template = template.clone();
    }

    public AbstractItemStack generateItemStack(int amount) {
        ItemStack item = template.clone();
        item.setAmount(amount);
        return new BukkitItemStack(item);
    }
}
