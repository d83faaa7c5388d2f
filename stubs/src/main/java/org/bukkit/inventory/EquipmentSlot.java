// Stand-in for the Bukkit API enum org.bukkit.inventory.EquipmentSlot.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND,
    OFF_HAND,
    FEET,
    LEGS,
    CHEST,
    HEAD,
    BODY;

    public boolean isHand() {
        return this == HAND || this == OFF_HAND;
    }
}
