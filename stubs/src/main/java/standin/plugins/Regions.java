// Stand-in support: the WorldGuard stand-in's protected regions (a box of blocks in a world, its
// members and its allow/deny flags) and the build test RegionQuery answers with.
package standin.plugins;

import com.sk89q.worldedit.bukkit.BukkitWorld;
import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.protection.association.RegionAssociable;
import com.sk89q.worldguard.protection.flags.Flags;
import com.sk89q.worldguard.protection.flags.StateFlag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;

public final class Regions implements StandInState {

    private static final String USAGE = "region <name> <world> x1 y1 z1 x2 y2 z2 | member <region> <player> "
            + "| unmember <region> <player> | flag <region> <flag> allow|deny|none | remove <region> | print";

    private final Map<String, Region> regions = new TreeMap<>();

    private static final class Region {
        private final String world;
        private final int[] min;
        private final int[] max;
        private final Set<UUID> members = new HashSet<>();
        private final Set<String> memberNames = new HashSet<>();
        private final Map<String, StateFlag.State> flags = new HashMap<>();

        private Region(String world, int[] min, int[] max) {
            this.world = world;
            this.min = min;
            this.max = max;
        }

        private boolean contains(String worldName, int x, int y, int z) {
            return world.equals(worldName) && x >= min[0] && x <= max[0] && y >= min[1] && y <= max[1]
                    && z >= min[2] && z <= max[2];
        }

        @Override
        public String toString() {
            return world + " " + min[0] + "," + min[1] + "," + min[2] + " to " + max[0] + "," + max[1] + "," + max[2]
                    + " members " + memberNames + " flags " + flags;
        }
    }

    /**
     * Only region membership and allow/deny flags are weighed here. Unlike WorldGuard, this stub
     * has no region owners, no priorities, no parent regions and no global region.
     */
    public synchronized boolean testBuild(Location location, RegionAssociable associable, StateFlag... flags) {
        String world = ((BukkitWorld) location.getExtent()).getWorld().getName();
        List<Region> here = regions.values().stream()
                .filter(region -> region.contains(world, location.getBlockX(), location.getBlockY(), location.getBlockZ()))
                .toList();
        if (here.isEmpty()) {
            return true;
        }
        UUID player = associable instanceof LocalPlayer local ? local.getUniqueId() : null;
        if (player != null && here.stream().allMatch(region -> region.members.contains(player))) {
            return here.stream().noneMatch(region -> region.flags.get(Flags.BUILD.getName()) == StateFlag.State.DENY);
        }
        List<String> tested = new ArrayList<>();
        tested.add(Flags.BUILD.getName());
        for (StateFlag flag : flags) {
            tested.add(flag.getName());
        }
        for (String flag : tested) {
            boolean allowed = here.stream().anyMatch(region -> region.flags.get(flag) == StateFlag.State.ALLOW);
            boolean denied = here.stream().anyMatch(region -> region.flags.get(flag) == StateFlag.State.DENY);
            if (allowed && !denied) {
                return true;
            }
        }
        return false;
    }

    private Region region(List<String> args) {
        Region region = regions.get(ConsoleArgs.arg(args, 1, USAGE).toLowerCase(Locale.ROOT));
        if (region == null) {
            throw new IllegalArgumentException("no region " + args.get(1));
        }
        return region;
    }

    @Override
    public synchronized String command(List<String> args) {
        switch (ConsoleArgs.verb(args)) {
            case "region" -> {
                String name = ConsoleArgs.arg(args, 1, USAGE).toLowerCase(Locale.ROOT);
                Block corner1 = ConsoleArgs.block(args, 2, USAGE);
                List<String> second = new ArrayList<>(args.subList(0, 3));
                second.addAll(args.subList(Math.min(6, args.size()), args.size()));
                Block corner2 = ConsoleArgs.block(second, 2, USAGE);
                Region region = new Region(corner1.getWorld().getName(),
                        new int[] {Math.min(corner1.getX(), corner2.getX()), Math.min(corner1.getY(), corner2.getY()), Math.min(corner1.getZ(), corner2.getZ())},
                        new int[] {Math.max(corner1.getX(), corner2.getX()), Math.max(corner1.getY(), corner2.getY()), Math.max(corner1.getZ(), corner2.getZ())});
                regions.put(name, region);
                return "region " + name + ": " + region;
            }
            case "member", "unmember" -> {
                Region region = region(args);
                OfflinePlayer player = ConsoleArgs.player(ConsoleArgs.arg(args, 2, USAGE));
                String playerName = player.getName() == null ? args.get(2) : player.getName();
                if (ConsoleArgs.verb(args).equals("member")) {
                    region.members.add(player.getUniqueId());
                    region.memberNames.add(playerName);
                } else {
                    region.members.remove(player.getUniqueId());
                    region.memberNames.remove(playerName);
                }
                return "region " + args.get(1) + ": " + region;
            }
            case "flag" -> {
                Region region = region(args);
                String flag = ConsoleArgs.arg(args, 2, USAGE).toLowerCase(Locale.ROOT);
                String value = ConsoleArgs.arg(args, 3, USAGE).toUpperCase(Locale.ROOT);
                if (value.equals("NONE")) {
                    region.flags.remove(flag);
                } else {
                    region.flags.put(flag, StateFlag.State.valueOf(value));
                }
                return "region " + args.get(1) + ": " + region;
            }
            case "remove" -> {
                return regions.remove(ConsoleArgs.arg(args, 1, USAGE).toLowerCase(Locale.ROOT)) == null
                        ? "no region " + args.get(1) : "removed region " + args.get(1);
            }
            case "print" -> {
                return regions.isEmpty() ? "no regions" : regions.toString();
            }
            default -> throw new IllegalArgumentException("usage: " + USAGE);
        }
    }
}
