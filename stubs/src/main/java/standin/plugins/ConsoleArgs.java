// Stand-in support: parses the arguments of the other plug-ins' stand-in console commands.
package standin.plugins;

import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

final class ConsoleArgs {

    private ConsoleArgs() {
    }

    static String arg(List<String> args, int index, String usage) {
        if (index >= args.size()) {
            throw new IllegalArgumentException("usage: " + usage);
        }
        return args.get(index);
    }

    static String verb(List<String> args) {
        return args.isEmpty() ? "print" : args.get(0).toLowerCase(Locale.ROOT);
    }

    static String rest(List<String> args, int from) {
        return from >= args.size() ? "" : String.join(" ", args.subList(from, args.size()));
    }

    static OfflinePlayer player(String name) {
        Player online = Bukkit.getPlayerExact(name);
        return online != null ? online : Bukkit.getOfflinePlayer(name);
    }

    static double number(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("not a number: " + text);
        }
    }

    static int integer(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("not a whole number: " + text);
        }
    }

    static Material material(String text) {
        Material material = Material.matchMaterial(text);
        if (material == null) {
            throw new IllegalArgumentException("unknown material: " + text);
        }
        return material;
    }

    static World world(String name) {
        World world = Bukkit.getServer().getWorld(name);
        if (world == null) {
            throw new IllegalArgumentException("unknown world: " + name);
        }
        return world;
    }

    /** Reads `world x y z` starting at index. */
    static Block block(List<String> args, int index, String usage) {
        World world = world(arg(args, index, usage));
        return world.getBlockAt(integer(arg(args, index + 1, usage)), integer(arg(args, index + 2, usage)),
                integer(arg(args, index + 3, usage)));
    }

    /** Reads `world x y z` starting at index, as the centre of that block. */
    static Location location(List<String> args, int index, String usage) {
        World world = world(arg(args, index, usage));
        return new Location(world, integer(arg(args, index + 1, usage)) + 0.5, integer(arg(args, index + 2, usage)) + 0.5,
                integer(arg(args, index + 3, usage)) + 0.5);
    }

    static String key(Block block) {
        return block.getWorld().getName() + ";" + block.getX() + ";" + block.getY() + ";" + block.getZ();
    }

    /** A stack of the material, named when a name is given (how custom items tell themselves apart). */
    static ItemStack item(Material material, int amount, String displayName) {
        ItemStack item = new ItemStack(material, amount);
        if (displayName != null && !displayName.isBlank()) {
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(displayName);
            item.setItemMeta(meta);
        }
        return item;
    }

    static String describe(ItemStack item) {
        if (item == null) {
            return "nothing";
        }
        ItemMeta meta = item.getItemMeta();
        String name = meta != null && meta.hasDisplayName() ? " '" + meta.getDisplayName() + "'" : "";
        return item.getType() + name + " x" + item.getAmount();
    }
}
