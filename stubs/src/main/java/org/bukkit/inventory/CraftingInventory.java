// Stand-in for the Bukkit API interface org.bukkit.inventory.CraftingInventory.
package org.bukkit.inventory;

public interface CraftingInventory extends Inventory {
    ItemStack[] getMatrix();

    void setResult(ItemStack newResult);
}
