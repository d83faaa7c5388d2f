// Stand-in for the Bukkit API enum org.bukkit.event.EventPriority: handlers run from LOWEST to MONITOR.
package org.bukkit.event;

public enum EventPriority {
    NORMAL,
    HIGHEST,
    MONITOR
}
