// Stand-in server implementation of org.bukkit.OfflinePlayer for players who are not online: the id
// and name, with isOnline/getPlayer looked up live. A proxy, so every other member answers plainly
// (false, 0 or null) whatever the interface declares.
package standin;

import java.lang.reflect.Proxy;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

final class StandInOfflinePlayer {

    private StandInOfflinePlayer() {
    }

    static OfflinePlayer create(UUID uuid, String name) {
        return (OfflinePlayer) Proxy.newProxyInstance(OfflinePlayer.class.getClassLoader(), new Class<?>[] {OfflinePlayer.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getUniqueId":
                    return uuid;
                case "getName":
                    return name;
                case "isOnline":
                    return Bukkit.getPlayer(uuid) != null;
                case "getPlayer":
                    return Bukkit.getPlayer(uuid);
                case "getPlayerProfile":
                    return Bukkit.createPlayerProfile(uuid, name);
                case "equals":
                    return args[0] instanceof OfflinePlayer other && uuid.equals(other.getUniqueId());
                case "hashCode":
                    return uuid.hashCode();
                case "toString":
                    return "StandInOfflinePlayer{name=" + name + ", uuid=" + uuid + "}";
                // Members not handled above, such as hasPlayedBefore, isBanned or getFirstPlayed,
                // answer false, 0 or null here, while a real server answers them from the player's
                // saved data.
                default:
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) {
                        return false;
                    }
                    if (type == int.class || type == long.class || type == short.class || type == byte.class) {
                        return type == long.class ? (Object) 0L : type == int.class ? (Object) 0 : type == short.class ? (Object) (short) 0 : (Object) (byte) 0;
                    }
                    if (type == double.class || type == float.class) {
                        return type == double.class ? (Object) 0.0 : (Object) 0.0f;
                    }
                    return null;
            }
        });
    }
}
