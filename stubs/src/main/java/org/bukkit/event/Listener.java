// Stand-in for the Bukkit API marker interface org.bukkit.event.Listener.
package org.bukkit.event;

public interface Listener {
}
