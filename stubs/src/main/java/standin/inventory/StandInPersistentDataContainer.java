// Stand-in server implementation of org.bukkit.persistence.PersistentDataContainer: typed values by key,
// stored as their primitive Java values.
package standin.inventory;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataAdapterContext;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class StandInPersistentDataContainer implements PersistentDataContainer, PersistentDataAdapterContext {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        Objects.requireNonNull(key, "The NamespacedKey key cannot be null");
        Objects.requireNonNull(type, "The provided type cannot be null");
        Objects.requireNonNull(value, "The provided value cannot be null");
        P primitive = type.toPrimitive(value, this);
        values.put(key, copy(primitive));
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        return value != null && type.getPrimitiveType().isInstance(value);
    }

    /** Null when absent; a value stored with another primitive type is an error, as in Bukkit. */
    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value == null) {
            return null;
        }
        if (!type.getPrimitiveType().isInstance(value)) {
            throw new IllegalArgumentException("The found tag instance (" + value.getClass().getSimpleName()
                    + ") cannot store " + type.getPrimitiveType().getSimpleName());
        }
        return type.fromPrimitive(type.getPrimitiveType().cast(copy(value)), this);
    }

    @Override
    public Set<NamespacedKey> getKeys() {
        return new LinkedHashSet<>(values.keySet());
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    StandInPersistentDataContainer copy() {
        StandInPersistentDataContainer copy = new StandInPersistentDataContainer();
        for (Map.Entry<NamespacedKey, Object> entry : values.entrySet()) {
            copy.values.put(entry.getKey(), copy(entry.getValue()));
        }
        return copy;
    }

    /** Key text to value, for serialisation; nested containers become nested maps. */
    Map<String, Object> toMap() {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<NamespacedKey, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            result.put(entry.getKey().toString(),
                    value instanceof StandInPersistentDataContainer nested ? nested.toMap() : copy(value));
        }
        return result;
    }

    static StandInPersistentDataContainer fromMap(Map<?, ?> map) {
        StandInPersistentDataContainer container = new StandInPersistentDataContainer();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            NamespacedKey key = NamespacedKey.fromString(String.valueOf(entry.getKey()));
            if (key == null || entry.getValue() == null) {
                continue;
            }
            Object value = entry.getValue();
            container.values.put(key, value instanceof Map<?, ?> nested ? fromMap(nested) : value);
        }
        return container;
    }

    private static Object copy(Object value) {
        if (value instanceof byte[] bytes) {
            return bytes.clone();
        }
        if (value instanceof int[] ints) {
            return ints.clone();
        }
        if (value instanceof long[] longs) {
            return longs.clone();
        }
        if (value instanceof StandInPersistentDataContainer nested) {
            return nested.copy();
        }
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        // Map.equals compares stored byte, int and long arrays by reference, so two containers
        // holding arrays with equal contents are unequal here and may hash differently.
        // CraftBukkit compares the underlying NBT tags, which compare arrays by content.
        return obj instanceof StandInPersistentDataContainer other && values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
