// Stand-in for the Bukkit API class org.bukkit.inventory.EquipmentSlotGroup (named groups of slots).
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

public final class EquipmentSlotGroup implements Predicate<EquipmentSlot> {
    private static final Map<String, EquipmentSlotGroup> BY_NAME = new HashMap<>();

    public static final EquipmentSlotGroup ANY = get("any", slot -> true);
    public static final EquipmentSlotGroup MAINHAND = get("mainhand", slot -> slot == EquipmentSlot.HAND);
    public static final EquipmentSlotGroup OFFHAND = get("offhand", slot -> slot == EquipmentSlot.OFF_HAND);
    public static final EquipmentSlotGroup HAND = get("hand", EquipmentSlot::isHand);
    public static final EquipmentSlotGroup FEET = get("feet", slot -> slot == EquipmentSlot.FEET);
    public static final EquipmentSlotGroup LEGS = get("legs", slot -> slot == EquipmentSlot.LEGS);
    public static final EquipmentSlotGroup CHEST = get("chest", slot -> slot == EquipmentSlot.CHEST);
    public static final EquipmentSlotGroup HEAD = get("head", slot -> slot == EquipmentSlot.HEAD);
    public static final EquipmentSlotGroup ARMOR = get("armor", slot -> slot == EquipmentSlot.FEET
            || slot == EquipmentSlot.LEGS || slot == EquipmentSlot.CHEST || slot == EquipmentSlot.HEAD);
    public static final EquipmentSlotGroup BODY = get("body", slot -> slot == EquipmentSlot.BODY);

    private final String key;
    private final Predicate<EquipmentSlot> predicate;

    private EquipmentSlotGroup(String key, Predicate<EquipmentSlot> predicate) {
        this.key = key;
        this.predicate = predicate;
    }

    @Override
    public boolean test(EquipmentSlot slot) {
        return predicate.test(slot);
    }

    @Override
    public String toString() {
        return key;
    }

    /** The group with this (lower-case) name, or null. */
    public static EquipmentSlotGroup getByName(String name) {
        // A null name gives null in this stub, while Bukkit rejects it with an
        // IllegalArgumentException.
        return name == null ? null : BY_NAME.get(name.toLowerCase(Locale.ROOT));
    }

    private static EquipmentSlotGroup get(String key, Predicate<EquipmentSlot> predicate) {
        EquipmentSlotGroup group = new EquipmentSlotGroup(key, predicate);
        BY_NAME.put(key, group);
        return group;
    }
}
