// Stand-in server implementation of org.bukkit.inventory.meta.PotionMeta: item meta plus custom effects.
package standin.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;

public final class StandInPotionMeta extends CraftMetaItem implements PotionMeta {
    private List<PotionEffect> effects = new ArrayList<>();

    @Override
    public boolean addCustomEffect(PotionEffect effect, boolean overwrite) {
        for (int i = 0; i < effects.size(); i++) {
            if (effects.get(i).getType().equals(effect.getType())) {
                if (!overwrite) {
                    return false;
                }
                // With overwrite, the effect is replaced and true returned even when the old
                // effect has the same amplifier, duration and ambient flag; CraftBukkit returns
                // false in that case and keeps the old one.
                effects.set(i, effect);
                return true;
            }
        }
        effects.add(effect);
        return true;
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && effects.isEmpty();
    }

    @Override
    public StandInPotionMeta clone() {
        StandInPotionMeta clone = (StandInPotionMeta) super.clone();
        clone.effects = new ArrayList<>(effects);
        return clone;
    }

    @Override
    protected String metaType() {
        return "POTION";
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> data = super.serialize();
        if (!effects.isEmpty()) {
            data.put("custom-effects", new ArrayList<>(effects));
        }
        return data;
    }

    public static CraftMetaItem deserialize(Map<String, Object> args) {
        return fromMap(args);
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && effects.equals(((StandInPotionMeta) obj).effects);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + effects.hashCode();
    }
}
