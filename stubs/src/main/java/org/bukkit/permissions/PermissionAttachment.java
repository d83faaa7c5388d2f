// Stand-in for the Bukkit API class org.bukkit.permissions.PermissionAttachment. Present because
// PermissionAttachmentInfo names it; the stand-in player reports its permissions with no attachment (null).
package org.bukkit.permissions;

import org.bukkit.plugin.Plugin;

public class PermissionAttachment {
    private final Plugin plugin;

    public PermissionAttachment(Plugin plugin, Permissible permissible) {
        this.plugin = plugin;
    }
}
