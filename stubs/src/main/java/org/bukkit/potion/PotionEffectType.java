// Stand-in for the Bukkit API abstract class org.bukkit.potion.PotionEffectType: the vanilla effects by
// key, with the legacy names getByName still accepts.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

import standin.inventory.StandInPotionEffectType;

public abstract class PotionEffectType implements Keyed {
    private static final Map<String, PotionEffectType> BY_NAME = new LinkedHashMap<>();
    private static final Map<NamespacedKey, PotionEffectType> BY_KEY = new LinkedHashMap<>();

    public static final PotionEffectType SPEED = register(1, "speed", "SPEED");
    public static final PotionEffectType SLOWNESS = register(2, "slowness", "SLOW");
    public static final PotionEffectType HASTE = register(3, "haste", "FAST_DIGGING");
    public static final PotionEffectType MINING_FATIGUE = register(4, "mining_fatigue", "SLOW_DIGGING");
    public static final PotionEffectType STRENGTH = register(5, "strength", "INCREASE_DAMAGE");
    public static final PotionEffectType INSTANT_HEALTH = register(6, "instant_health", "HEAL");
    public static final PotionEffectType INSTANT_DAMAGE = register(7, "instant_damage", "HARM");
    public static final PotionEffectType JUMP_BOOST = register(8, "jump_boost", "JUMP");
    public static final PotionEffectType NAUSEA = register(9, "nausea", "CONFUSION");
    public static final PotionEffectType REGENERATION = register(10, "regeneration", "REGENERATION");
    public static final PotionEffectType RESISTANCE = register(11, "resistance", "DAMAGE_RESISTANCE");
    public static final PotionEffectType FIRE_RESISTANCE = register(12, "fire_resistance", "FIRE_RESISTANCE");
    public static final PotionEffectType WATER_BREATHING = register(13, "water_breathing", "WATER_BREATHING");
    public static final PotionEffectType INVISIBILITY = register(14, "invisibility", "INVISIBILITY");
    public static final PotionEffectType BLINDNESS = register(15, "blindness", "BLINDNESS");
    public static final PotionEffectType NIGHT_VISION = register(16, "night_vision", "NIGHT_VISION");
    public static final PotionEffectType HUNGER = register(17, "hunger", "HUNGER");
    public static final PotionEffectType WEAKNESS = register(18, "weakness", "WEAKNESS");
    public static final PotionEffectType POISON = register(19, "poison", "POISON");
    public static final PotionEffectType WITHER = register(20, "wither", "WITHER");
    public static final PotionEffectType HEALTH_BOOST = register(21, "health_boost", "HEALTH_BOOST");
    public static final PotionEffectType ABSORPTION = register(22, "absorption", "ABSORPTION");
    public static final PotionEffectType SATURATION = register(23, "saturation", "SATURATION");
    public static final PotionEffectType GLOWING = register(24, "glowing", "GLOWING");
    public static final PotionEffectType LEVITATION = register(25, "levitation", "LEVITATION");
    public static final PotionEffectType LUCK = register(26, "luck", "LUCK");
    public static final PotionEffectType UNLUCK = register(27, "unluck", "UNLUCK");
    /**
     * Bukkit defines further effects after slow falling, such as conduit power and darkness, which
     * are missing here, so getByKey and getByName give null for them.
     */
    public static final PotionEffectType SLOW_FALLING = register(28, "slow_falling", "SLOW_FALLING");

    @Deprecated
    public abstract String getName();

    public static PotionEffectType getByKey(NamespacedKey key) {
        return key == null ? null : BY_KEY.get(key);
    }

    /** Case-insensitive legacy name (SLOW, INCREASE_DAMAGE, ...) or key name; null when unknown. */
    @Deprecated
    public static PotionEffectType getByName(String name) {
        // Bukkit rejects a null name with an IllegalArgumentException, whereas this stub returns
        // null.
        if (name == null) {
            return null;
        }
        PotionEffectType type = BY_NAME.get(name.toLowerCase(Locale.ROOT));
        if (type != null) {
            return type;
        }
        NamespacedKey key = NamespacedKey.fromString(name.toLowerCase(Locale.ROOT));
        return key == null ? null : BY_KEY.get(key);
    }

    private static PotionEffectType register(int id, String key, String legacyName) {
        PotionEffectType type = new StandInPotionEffectType(id, NamespacedKey.minecraft(key), legacyName);
        BY_KEY.put(type.getKey(), type);
        BY_NAME.put(legacyName.toLowerCase(Locale.ROOT), type);
        return type;
    }

    @Override
    public String toString() {
        return "PotionEffectType[" + getKey() + ", " + getName() + "]";
    }
}
