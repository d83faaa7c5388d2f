/*
 * Checks permissions so that vhoppers.admin or vhoppers.bypass grants every node. Use has for one
 * node and hasAny when any of several nodes suffices.
 */
package hu.evviro.vhoppers.util;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class PermissionUtil {
    private PermissionUtil() {
    }

    /**
     * Casting to CommandSender sends Player callers to the general check below.
     */
    public static boolean has(Player player, String permission) {
        return has((CommandSender) player, permission);
    }

    public static boolean has(CommandSender sender, String permission) {
        return sender.hasPermission("vhoppers.admin")
                || sender.hasPermission("vhoppers.bypass")
                || sender.hasPermission(permission);
    }

    /**
     * With no permissions passed, only admin or bypass holders pass.
     */
    public static boolean hasAny(CommandSender sender, String... permissions) {
        if (sender.hasPermission("vhoppers.admin") || sender.hasPermission("vhoppers.bypass")) {
            return true;
        }
        for (String permission : permissions) {
            if (sender.hasPermission(permission)) {
                return true;
            }
        }
        return false;
    }
}
