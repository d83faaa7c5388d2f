// Stand-in for the Bukkit API class org.bukkit.attribute.AttributeModifier (1.21 key-based form).
package org.bukkit.attribute;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.EquipmentSlotGroup;

public class AttributeModifier implements ConfigurationSerializable, Keyed {
    private final NamespacedKey key;
    private final double amount;
    private final Operation operation;
    private final EquipmentSlotGroup slot;

    public AttributeModifier(NamespacedKey key, double amount, Operation operation, EquipmentSlotGroup slot) {
        this.key = Objects.requireNonNull(key, "key");
        this.amount = amount;
        this.operation = Objects.requireNonNull(operation, "operation");
        this.slot = slot == null ? EquipmentSlotGroup.ANY : slot;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("key", key.toString());
        data.put("amount", amount);
        // The operation is written by its name here, whereas Bukkit writes its ordinal number; a
        // map saved that way, with "operation" 0, makes Operation.valueOf("0") in deserialize
        // throw IllegalArgumentException.
        data.put("operation", operation.name());
        data.put("slot", slot.toString());
        return data;
    }

    public static AttributeModifier deserialize(Map<String, Object> args) {
        return new AttributeModifier(NamespacedKey.fromString(String.valueOf(args.get("key"))),
                ((Number) args.get("amount")).doubleValue(), Operation.valueOf(String.valueOf(args.get("operation"))),
                EquipmentSlotGroup.getByName(String.valueOf(args.get("slot"))));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AttributeModifier mod && key.equals(mod.key) && amount == mod.amount
                && operation == mod.operation && slot == mod.slot;
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, amount, operation, slot);
    }

    @Override
    public String toString() {
        return "AttributeModifier{key=" + key + ", operation=" + operation + ", amount=" + amount + ", slot=" + slot + "}";
    }

    public enum Operation {
        ADD_NUMBER,
        ADD_SCALAR,
        MULTIPLY_SCALAR_1
    }
}
