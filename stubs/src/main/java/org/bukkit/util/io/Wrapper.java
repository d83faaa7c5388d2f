// Stand-in for the Bukkit API class org.bukkit.util.io.Wrapper: the serialisable stand-in an object stream
// writes for a ConfigurationSerializable (its map, tagged with "==").
package org.bukkit.util.io;

import java.io.Serializable;
import java.util.Map;

import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;

class Wrapper<T extends Map<String, ?> & Serializable> implements Serializable {
    private static final long serialVersionUID = -986209235411767547L;

    final T map;

    static Wrapper<java.util.LinkedHashMap<String, Object>> newWrapper(ConfigurationSerializable obj) {
        return new Wrapper<>(new java.util.LinkedHashMap<>(ConfigurationSerialization.serializeObject(obj)));
    }

    private Wrapper(T map) {
        this.map = map;
    }
}
