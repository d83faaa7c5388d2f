// Stand-in for the Bukkit API class org.bukkit.util.io.BukkitObjectInputStream: reads back what
// BukkitObjectOutputStream wrote, rebuilding ConfigurationSerializable objects from their maps.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

import org.bukkit.configuration.serialization.ConfigurationSerialization;

public class BukkitObjectInputStream extends ObjectInputStream {
    public BukkitObjectInputStream(InputStream in) throws IOException {
        super(in);
        super.enableResolveObject(true);
    }

    @Override
    protected Object resolveObject(Object obj) throws IOException {
        if (obj instanceof Wrapper<?> wrapper) {
            try {
                // A null result goes on unchanged here, whereas Bukkit turns it, and any other
                // throwable, into an IOException.
                obj = ConfigurationSerialization.deserializeObject(wrapper.map);
            } catch (IllegalArgumentException ex) {
                throw new IOException("Failed to deserialize object", ex);
            }
        }
        return super.resolveObject(obj);
    }
}
