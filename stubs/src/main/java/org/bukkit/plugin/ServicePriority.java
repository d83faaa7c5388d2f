// Stand-in for the Bukkit API enum org.bukkit.plugin.ServicePriority.
package org.bukkit.plugin;

public enum ServicePriority {
    Normal
}
