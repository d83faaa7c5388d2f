// Stand-in support: the Towny stand-in's towns (claimed chunks, residents, and which actions outsiders
// may take there) and the permission test PlayerCacheUtil answers with.
package standin.plugins;

import com.palmergames.bukkit.towny.object.TownyPermission;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class Towns implements StandInState {

    private static final String USAGE = "claim <town> <world> <chunkX> <chunkZ> | unclaim <world> <chunkX> <chunkZ> "
            + "| resident <town> <player> | unresident <town> <player> | outsiders <town> <build|destroy|switch|item_use> on|off "
            + "| print";

    private final Map<String, Town> towns = new TreeMap<>();
    /** "world;chunkX;chunkZ" -> town name */
    private final Map<String, String> claims = new TreeMap<>();

    private static final class Town {
        private final Set<UUID> residents = new HashSet<>();
        private final Set<String> residentNames = new HashSet<>();
        private final Set<TownyPermission.ActionType> outsiders = EnumSet.noneOf(TownyPermission.ActionType.class);

        @Override
        public String toString() {
            return "residents " + residentNames + " outsiders may " + outsiders;
        }
    }

    /**
     * An unclaimed chunk always permits the action here, and inside a town only residents and the
     * town's outsider switches count. Towny also applies per-world wilderness settings, nation and
     * ally groups, and plot owners.
     */
    public synchronized boolean permits(Player player, Location location, TownyPermission.ActionType action) {
        String townName = claims.get(chunk(location.getWorld().getName(), location.getBlockX() >> 4, location.getBlockZ() >> 4));
        if (townName == null) {
            return true;
        }
        Town town = towns.get(townName);
        return town.residents.contains(player.getUniqueId()) || town.outsiders.contains(action);
    }

    private static String chunk(String world, int chunkX, int chunkZ) {
        return world + ";" + chunkX + ";" + chunkZ;
    }

    private Town town(String name) {
        return towns.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new Town());
    }

    @Override
    public synchronized String command(List<String> args) {
        String verb = ConsoleArgs.verb(args);
        switch (verb) {
            case "claim" -> {
                String name = ConsoleArgs.arg(args, 1, USAGE).toLowerCase(Locale.ROOT);
                String world = ConsoleArgs.world(ConsoleArgs.arg(args, 2, USAGE)).getName();
                String chunk = chunk(world, ConsoleArgs.integer(ConsoleArgs.arg(args, 3, USAGE)),
                        ConsoleArgs.integer(ConsoleArgs.arg(args, 4, USAGE)));
                town(name);
                claims.put(chunk, name);
                return "chunk " + chunk + " belongs to " + name;
            }
            case "unclaim" -> {
                String world = ConsoleArgs.world(ConsoleArgs.arg(args, 1, USAGE)).getName();
                String chunk = chunk(world, ConsoleArgs.integer(ConsoleArgs.arg(args, 2, USAGE)),
                        ConsoleArgs.integer(ConsoleArgs.arg(args, 3, USAGE)));
                return claims.remove(chunk) == null ? "chunk " + chunk + " was wilderness" : "chunk " + chunk + " is wilderness";
            }
            case "resident", "unresident" -> {
                Town town = town(ConsoleArgs.arg(args, 1, USAGE));
                OfflinePlayer player = ConsoleArgs.player(ConsoleArgs.arg(args, 2, USAGE));
                String playerName = player.getName() == null ? args.get(2) : player.getName();
                if (verb.equals("resident")) {
                    town.residents.add(player.getUniqueId());
                    town.residentNames.add(playerName);
                } else {
                    town.residents.remove(player.getUniqueId());
                    town.residentNames.remove(playerName);
                }
                return args.get(1).toLowerCase(Locale.ROOT) + ": " + town;
            }
            case "outsiders" -> {
                Town town = town(ConsoleArgs.arg(args, 1, USAGE));
                TownyPermission.ActionType action = TownyPermission.ActionType.valueOf(
                        ConsoleArgs.arg(args, 2, USAGE).toUpperCase(Locale.ROOT));
                if (ConsoleArgs.arg(args, 3, USAGE).equalsIgnoreCase("on")) {
                    town.outsiders.add(action);
                } else {
                    town.outsiders.remove(action);
                }
                return args.get(1).toLowerCase(Locale.ROOT) + ": " + town;
            }
            case "print" -> {
                return towns.isEmpty() ? "no towns" : "towns " + towns + " claims " + claims;
            }
            default -> throw new IllegalArgumentException("usage: " + USAGE);
        }
    }
}
