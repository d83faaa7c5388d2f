// Stand-in for MythicMobs' Bukkit item adapter io.lumine.mythic.bukkit.adapters.BukkitItemStack.
package io.lumine.mythic.bukkit.adapters;

import io.lumine.mythic.api.adapters.AbstractItemStack;

import org.bukkit.inventory.ItemStack;

public class BukkitItemStack implements AbstractItemStack {

    private final ItemStack itemStack;

    public BukkitItemStack(ItemStack itemStack) {
        this.itemStack = itemStack;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }
}
