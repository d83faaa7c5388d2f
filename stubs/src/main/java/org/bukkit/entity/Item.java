// Stand-in for the Bukkit API interface org.bukkit.entity.Item (a dropped item on the ground).
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {
    ItemStack getItemStack();

    void setItemStack(ItemStack stack);
}
