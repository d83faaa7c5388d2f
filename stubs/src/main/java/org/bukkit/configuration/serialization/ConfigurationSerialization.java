// Stand-in for the Bukkit API class org.bukkit.configuration.serialization.ConfigurationSerialization:
// turns a ConfigurationSerializable into a map tagged with "==" and back, through the class's static
// deserialize(Map) method.
package org.bukkit.configuration.serialization;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ConfigurationSerialization {
    public static final String SERIALIZED_TYPE_KEY = "==";

    /**
     * Nothing in this stub adds to this map, so getAlias always gives the class name. Bukkit also
     * honours aliases from registerClass and from the SerializableAs annotation.
     */
    private static final Map<String, Class<? extends ConfigurationSerializable>> ALIASES = new HashMap<>();

    protected ConfigurationSerialization(Class<? extends ConfigurationSerializable> clazz) {
    }

    public static String getAlias(Class<? extends ConfigurationSerializable> clazz) {
        for (Map.Entry<String, Class<? extends ConfigurationSerializable>> entry : ALIASES.entrySet()) {
            if (entry.getValue() == clazz) {
                return entry.getKey();
            }
        }
        return clazz.getName();
    }

    @SuppressWarnings("unchecked")
    public static Class<? extends ConfigurationSerializable> getClassByAlias(String alias) {
        Class<? extends ConfigurationSerializable> clazz = ALIASES.get(alias);
        if (clazz != null) {
            return clazz;
        }
        try {
            Class<?> found = Class.forName(alias);
            return ConfigurationSerializable.class.isAssignableFrom(found)
                    ? (Class<? extends ConfigurationSerializable>) found : null;
        } catch (ClassNotFoundException ex) {
            return null;
        }
    }

    /** The object's map with its alias under "==" (what Bukkit writes to YAML and object streams). */
    public static Map<String, Object> serializeObject(ConfigurationSerializable object) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put(SERIALIZED_TYPE_KEY, getAlias(object.getClass()));
        result.putAll(object.serialize());
        return result;
    }

    public static ConfigurationSerializable deserializeObject(Map<String, ?> args) {
        Object alias = args.get(SERIALIZED_TYPE_KEY);
        if (alias == null) {
            throw new IllegalArgumentException("Args doesn't contain type key ('" + SERIALIZED_TYPE_KEY + "')");
        }
        Class<? extends ConfigurationSerializable> clazz = getClassByAlias(alias.toString());
        if (clazz == null) {
            throw new IllegalArgumentException("Specified class does not exist ('" + alias + "')");
        }
        return deserializeObject(args, clazz);
    }

    public static ConfigurationSerializable deserializeObject(Map<String, ?> args,
                                                              Class<? extends ConfigurationSerializable> clazz) {
        try {
            // Only a static deserialize(Map) is tried here, and any failure throws
            // IllegalArgumentException. Bukkit also tries a static valueOf(Map) and a Map
            // constructor, and it logs a failed attempt and returns null.
            Method method = clazz.getDeclaredMethod("deserialize", Map.class);
            if (!Modifier.isStatic(method.getModifiers())) {
                throw new IllegalArgumentException(clazz + " has no static deserialize(Map)");
            }
            method.setAccessible(true);
            return (ConfigurationSerializable) method.invoke(null, args);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("Could not deserialize " + clazz.getName() + ": " + ex, ex);
        }
    }
}
