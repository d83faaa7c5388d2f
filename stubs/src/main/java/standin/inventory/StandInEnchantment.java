// Stand-in server implementation of org.bukkit.enchantments.Enchantment: one vanilla enchantment.
package standin.inventory;

import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;

public final class StandInEnchantment extends Enchantment {
    private final NamespacedKey key;
    private final String legacyName;
    private final int maxLevel;

    public StandInEnchantment(NamespacedKey key, String legacyName, int maxLevel) {
        this.key = key;
        this.legacyName = legacyName;
        this.maxLevel = maxLevel;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public int getMaxLevel() {
        return maxLevel;
    }

    @Override
    public int getStartLevel() {
        return 1;
    }

    @Override
    public String getName() {
        return legacyName;
    }
}
