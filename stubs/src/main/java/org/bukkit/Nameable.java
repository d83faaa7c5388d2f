// Stand-in for the Bukkit/Paper API interface org.bukkit.Nameable (custom names, legacy and Adventure).
package org.bukkit;

import net.kyori.adventure.text.Component;

public interface Nameable {
    Component customName();

    void customName(Component customName);

    String getCustomName();
}
