// Stand-in for the Bukkit/Paper API interface org.bukkit.entity.TextDisplay (hologram text).
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;

public interface TextDisplay extends Display {
    Component text();

    void text(Component text);

    void setShadowed(boolean shadow);

    void setSeeThrough(boolean seeThrough);

    void setDefaultBackground(boolean defaultBackground);

    void setBackgroundColor(Color color);
}
