// Stand-in for the Bukkit API interface org.bukkit.attribute.Attribute (an interface since 1.21.3): the
// item attributes by key, with the deprecated valueOf accepting both current and legacy GENERIC_ names.
package org.bukkit.attribute;

import org.bukkit.Keyed;

import standin.inventory.StandInAttribute;

public interface Attribute extends Keyed {
    Attribute MAX_HEALTH = StandInAttribute.register("max_health");
    Attribute FOLLOW_RANGE = StandInAttribute.register("follow_range");
    Attribute KNOCKBACK_RESISTANCE = StandInAttribute.register("knockback_resistance");
    Attribute MOVEMENT_SPEED = StandInAttribute.register("movement_speed");
    Attribute FLYING_SPEED = StandInAttribute.register("flying_speed");
    Attribute ATTACK_DAMAGE = StandInAttribute.register("attack_damage");
    Attribute ATTACK_KNOCKBACK = StandInAttribute.register("attack_knockback");
    Attribute ATTACK_SPEED = StandInAttribute.register("attack_speed");
    Attribute ARMOR = StandInAttribute.register("armor");
    Attribute ARMOR_TOUGHNESS = StandInAttribute.register("armor_toughness");
    Attribute LUCK = StandInAttribute.register("luck");
    Attribute SCALE = StandInAttribute.register("scale");
    Attribute STEP_HEIGHT = StandInAttribute.register("step_height");
    Attribute GRAVITY = StandInAttribute.register("gravity");
    Attribute SAFE_FALL_DISTANCE = StandInAttribute.register("safe_fall_distance");
    Attribute BLOCK_INTERACTION_RANGE = StandInAttribute.register("block_interaction_range");
    Attribute ENTITY_INTERACTION_RANGE = StandInAttribute.register("entity_interaction_range");
    Attribute BLOCK_BREAK_SPEED = StandInAttribute.register("block_break_speed");
    Attribute MINING_EFFICIENCY = StandInAttribute.register("mining_efficiency");

    /** The constant's name, e.g. "MAX_HEALTH". */
    String name();

    /** Throws IllegalArgumentException for an unknown name, like an enum's valueOf. */
    @Deprecated
    static Attribute valueOf(String name) {
        return StandInAttribute.valueOf(name);
    }
}
