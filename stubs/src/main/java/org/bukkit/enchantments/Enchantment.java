// Stand-in for the Bukkit API abstract class org.bukkit.enchantments.Enchantment: the vanilla
// enchantments by key, with the legacy names getByName still accepts.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

import standin.inventory.StandInEnchantment;

public abstract class Enchantment implements Keyed {
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new LinkedHashMap<>();
    private static final Map<String, Enchantment> BY_NAME = new LinkedHashMap<>();

    /**
     * Only these 28 enchantments are known here. The server's registry also holds others, such as
     * depth_strider and frost_walker, and getByKey and getByName give null for those in this stub.
     */
    public static final Enchantment PROTECTION = register("protection", "PROTECTION_ENVIRONMENTAL", 4);
    public static final Enchantment FIRE_PROTECTION = register("fire_protection", "PROTECTION_FIRE", 4);
    public static final Enchantment FEATHER_FALLING = register("feather_falling", "PROTECTION_FALL", 4);
    public static final Enchantment BLAST_PROTECTION = register("blast_protection", "PROTECTION_EXPLOSIONS", 4);
    public static final Enchantment PROJECTILE_PROTECTION = register("projectile_protection", "PROTECTION_PROJECTILE", 4);
    public static final Enchantment RESPIRATION = register("respiration", "OXYGEN", 3);
    public static final Enchantment AQUA_AFFINITY = register("aqua_affinity", "WATER_WORKER", 1);
    public static final Enchantment THORNS = register("thorns", "THORNS", 3);
    public static final Enchantment SHARPNESS = register("sharpness", "DAMAGE_ALL", 5);
    public static final Enchantment SMITE = register("smite", "DAMAGE_UNDEAD", 5);
    public static final Enchantment BANE_OF_ARTHROPODS = register("bane_of_arthropods", "DAMAGE_ARTHROPODS", 5);
    public static final Enchantment KNOCKBACK = register("knockback", "KNOCKBACK", 2);
    public static final Enchantment FIRE_ASPECT = register("fire_aspect", "FIRE_ASPECT", 2);
    public static final Enchantment LOOTING = register("looting", "LOOT_BONUS_MOBS", 3);
    public static final Enchantment SWEEPING_EDGE = register("sweeping_edge", "SWEEPING_EDGE", 3);
    public static final Enchantment EFFICIENCY = register("efficiency", "DIG_SPEED", 5);
    public static final Enchantment SILK_TOUCH = register("silk_touch", "SILK_TOUCH", 1);
    public static final Enchantment UNBREAKING = register("unbreaking", "DURABILITY", 3);
    public static final Enchantment FORTUNE = register("fortune", "LOOT_BONUS_BLOCKS", 3);
    public static final Enchantment POWER = register("power", "ARROW_DAMAGE", 5);
    public static final Enchantment PUNCH = register("punch", "ARROW_KNOCKBACK", 2);
    public static final Enchantment FLAME = register("flame", "ARROW_FIRE", 1);
    public static final Enchantment INFINITY = register("infinity", "ARROW_INFINITE", 1);
    public static final Enchantment LUCK_OF_THE_SEA = register("luck_of_the_sea", "LUCK", 3);
    public static final Enchantment LURE = register("lure", "LURE", 3);
    public static final Enchantment MENDING = register("mending", "MENDING", 1);
    public static final Enchantment VANISHING_CURSE = register("vanishing_curse", "VANISHING_CURSE", 1);
    public static final Enchantment BINDING_CURSE = register("binding_curse", "BINDING_CURSE", 1);

    public abstract int getMaxLevel();

    public abstract int getStartLevel();

    @Deprecated
    public abstract String getName();

    public static Enchantment getByKey(NamespacedKey key) {
        return key == null ? null : BY_KEY.get(key);
    }

    /** Legacy Bukkit names (DAMAGE_ALL, DURABILITY, ...) and the key names upper-cased; null when unknown. */
    @Deprecated
    public static Enchantment getByName(String name) {
        if (name == null) {
            return null;
        }
        Enchantment byName = BY_NAME.get(name);
        if (byName != null) {
            return byName;
        }
        NamespacedKey key = NamespacedKey.fromString(name.toLowerCase(Locale.ROOT));
        return key == null ? null : BY_KEY.get(key);
    }

    private static Enchantment register(String key, String legacyName, int maxLevel) {
        Enchantment enchantment = new StandInEnchantment(NamespacedKey.minecraft(key), legacyName, maxLevel);
        BY_KEY.put(enchantment.getKey(), enchantment);
        BY_NAME.put(legacyName, enchantment);
        return enchantment;
    }

    @Override
    public String toString() {
        return "Enchantment[" + getKey() + ", " + getName() + "]";
    }
}
