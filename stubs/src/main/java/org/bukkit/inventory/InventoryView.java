// Stand-in for the Bukkit API interface org.bukkit.inventory.InventoryView (an interface since 1.21).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface InventoryView {
    int OUTSIDE = -999;

    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    void setItem(int slot, ItemStack item);

    ItemStack getItem(int slot);

    void setCursor(ItemStack item);

    ItemStack getCursor();

    /** The inventory a raw slot belongs to; null for OUTSIDE or an unknown slot. */
    Inventory getInventory(int rawSlot);

    /** The raw slot's index within its own inventory. */
    int convertSlot(int rawSlot);

    InventoryType.SlotType getSlotType(int slot);

    void close();

    int countSlots();

    String getTitle();
}
