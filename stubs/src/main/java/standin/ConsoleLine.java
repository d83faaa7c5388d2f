// Stand-in server support: reads the words of one console line in turn, with a clear message for
// whatever is missing or malformed.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

final class ConsoleLine {
    private final String usage;
    private final List<String> words;
    private int next;

    ConsoleLine(String usage, String[] words, int first) {
        this.usage = usage;
        this.words = new ArrayList<>(Arrays.asList(words).subList(first, words.length));
    }

    /** A line the console answers with instead of carrying on. */
    static final class BadInput extends RuntimeException {
        BadInput(String message) {
            super(message, null, false, false);
        }
    }

    BadInput bad(String message) {
        return new BadInput(message + " (usage: " + usage + ")");
    }

    boolean hasMore() {
        return next < words.size();
    }

    String word(String what) {
        if (!hasMore()) {
            throw bad("Missing " + what);
        }
        return words.get(next++);
    }

    String optional(String fallback) {
        return hasMore() ? words.get(next++) : fallback;
    }

    List<String> rest() {
        List<String> rest = List.copyOf(words.subList(next, words.size()));
        next = words.size();
        return rest;
    }

    int integer(String what) {
        String word = word(what);
        try {
            return Integer.parseInt(word);
        } catch (NumberFormatException ex) {
            throw bad("Not a whole number for " + what + ": '" + word + "'");
        }
    }

    int optionalInteger(String what, int fallback) {
        return hasMore() ? integer(what) : fallback;
    }

    double decimal(String what) {
        String word = word(what);
        try {
            return Double.parseDouble(word);
        } catch (NumberFormatException ex) {
            throw bad("Not a number for " + what + ": '" + word + "'");
        }
    }

    World world() {
        String name = word("world");
        World world = Bukkit.getWorld(name);
        if (world == null) {
            throw bad("No world named '" + name + "'");
        }
        return world;
    }

    Block block() {
        World world = world();
        return world.getBlockAt(integer("x"), integer("y"), integer("z"));
    }

    Material material() {
        String name = word("material");
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw bad("Unknown material '" + name + "'");
        }
        return material;
    }

    void end() {
        if (hasMore()) {
            throw bad("Unexpected '" + String.join(" ", rest()) + "'");
        }
    }

    static String lower(String word) {
        return word.toLowerCase(Locale.ROOT);
    }
}
