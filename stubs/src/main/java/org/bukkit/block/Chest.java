// Stand-in for the Bukkit API interface org.bukkit.block.Chest (the chest block state).
package org.bukkit.block;

public interface Chest extends Container {
}
