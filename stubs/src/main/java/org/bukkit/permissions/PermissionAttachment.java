// Stand-in for the Bukkit API class org.bukkit.permissions.PermissionAttachment: the permissions one plug-in set
// on a Permissible. Present because PermissionAttachmentInfo names it; the stand-in player keeps one.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.plugin.Plugin;

public class PermissionAttachment {
    private final Plugin plugin;
    private final Permissible permissible;
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();

    public PermissionAttachment(Plugin plugin, Permissible permissible) {
        this.plugin = plugin;
        this.permissible = permissible;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public Permissible getPermissible() {
        return permissible;
    }

    public Map<String, Boolean> getPermissions() {
        return new LinkedHashMap<>(permissions);
    }

    public void setPermission(String name, boolean value) {
        permissions.put(name.toLowerCase(java.util.Locale.ENGLISH), value);
    }

    public void unsetPermission(String name) {
        permissions.remove(name.toLowerCase(java.util.Locale.ENGLISH));
    }
}
