// Stand-in for the Bukkit API interface org.bukkit.permissions.Permissible.
package org.bukkit.permissions;

import java.util.Set;

public interface Permissible extends ServerOperator {
    boolean hasPermission(String name);

    boolean hasPermission(Permission perm);

    Set<PermissionAttachmentInfo> getEffectivePermissions();
}
