// Stand-in for the Bukkit API interface org.bukkit.Keyed.
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
