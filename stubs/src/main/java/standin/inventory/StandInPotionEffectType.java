// Stand-in server implementation of org.bukkit.potion.PotionEffectType: one vanilla effect.
package standin.inventory;

import org.bukkit.NamespacedKey;
import org.bukkit.potion.PotionEffectType;

public final class StandInPotionEffectType extends PotionEffectType {
    private final NamespacedKey key;
    private final String legacyName;

    public StandInPotionEffectType(int id, NamespacedKey key, String legacyName) {
        this.key = key;
        this.legacyName = legacyName;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String getName() {
        return legacyName;
    }
}
