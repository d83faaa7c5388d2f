// Stand-in for the Bukkit API interface org.bukkit.block.data.type.Chest (a chest's facing and half).
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;

public interface Chest extends Directional {
    Type getType();

    void setType(Type type);

    enum Type {
        SINGLE,
        LEFT,
        RIGHT
    }
}
