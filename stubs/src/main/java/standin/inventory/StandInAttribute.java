// Stand-in server implementation of org.bukkit.attribute.Attribute: one attribute, with the name lookup
// the deprecated Attribute.valueOf does (current names and the pre-1.21.3 GENERIC_/PLAYER_ names).
package standin.inventory;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;

public final class StandInAttribute implements Attribute {
    private static final Map<String, Attribute> BY_NAME = new LinkedHashMap<>();

    private final NamespacedKey key;
    private final String name;

    private StandInAttribute(String key) {
        this.key = NamespacedKey.minecraft(key);
        this.name = key.toUpperCase(Locale.ROOT);
    }

    public static Attribute register(String key) {
        StandInAttribute attribute = new StandInAttribute(key);
        BY_NAME.put(attribute.name, attribute);
        return attribute;
    }

    public static Attribute valueOf(String name) {
        if (name == null) {
            throw new NullPointerException("Name is null");
        }
        Attribute.MAX_HEALTH.getKey();
        Attribute attribute = BY_NAME.get(name);
        if (attribute == null && (name.startsWith("GENERIC_") || name.startsWith("PLAYER_"))) {
            attribute = BY_NAME.get(name.substring(name.indexOf('_') + 1));
        }
        if (attribute == null) {
            throw new IllegalArgumentException("No attribute constant " + name);
        }
        return attribute;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
