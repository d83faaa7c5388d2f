// Stand-in support: the stack amount per dropped item entity behind the WildStacker, RoseStacker and
// VortexStacker stand-ins. Like those plug-ins, every live dropped item counts as a stack (of its
// own item amount) once the API asks about it, unless "auto off" is set; a stacked item shows its
// amount in its name ("Iron Ingot x300").
package standin.plugins;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;

/**
 * Two maps keyed by entity UUID are kept in step: register and unregister write both, amounts
 * holding the stack size and items the entity, so that set, unstack and print can find an item by
 * its id. amount() fills them lazily: an unknown item that is still valid, seen while auto is on,
 * is registered with its own item count, so a dropped stack of 12 reads as 12. The stack command
 * registers and renames every dropped item in a box reaching one block each way from the given
 * point.
 */
public final class StackAmounts implements StandInState {

    private static final String USAGE = "stack <world> <x> <y> <z> <amount> | set <entity uuid> <amount> "
            + "| unstack <entity uuid> | auto on|off | print";

    private final Map<UUID, Integer> amounts = new ConcurrentHashMap<>();
    private final Map<UUID, Item> items = new ConcurrentHashMap<>();
    private volatile boolean auto = true;

    /** The stack amount of the item, registering a live unknown item when auto-stacking is on; null if none. */
    public Integer amount(Item item) {
        if (item == null) {
            return null;
        }
        Integer amount = amounts.get(item.getUniqueId());
        if (amount == null && auto && item.isValid()) {
            amount = item.getItemStack().getAmount();
            register(item, amount);
        }
        return amount;
    }

    public void register(Item item, int amount) {
        amounts.put(item.getUniqueId(), amount);
        items.put(item.getUniqueId(), item);
    }

    public void unregister(Item item) {
        amounts.remove(item.getUniqueId());
        items.remove(item.getUniqueId());
    }

    /** Shows the amount in the item's name, as the stacker plug-ins do. */
    public static void showAmount(Item item, int amount) {
        String type = item.getItemStack().getType().name().toLowerCase(Locale.ROOT).replace('_', ' ');
        StringBuilder name = new StringBuilder();
        for (String word : type.split(" ")) {
            name.append(name.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        item.customName(Component.text(name + " x" + amount));
        item.setCustomNameVisible(true);
    }

    @Override
    public String command(List<String> args) {
        switch (ConsoleArgs.verb(args)) {
            case "stack" -> {
                Location at = ConsoleArgs.location(args, 1, USAGE);
                int amount = ConsoleArgs.integer(ConsoleArgs.arg(args, 5, USAGE));
                List<String> done = new ArrayList<>();
                for (Entity entity : at.getWorld().getNearbyEntities(at, 1, 1, 1, e -> e instanceof Item)) {
                    Item item = (Item) entity;
                    register(item, amount);
                    showAmount(item, amount);
                    done.add(item.getUniqueId().toString());
                }
                return done.isEmpty() ? "no dropped item there" : "stack amount " + amount + " for " + done;
            }
            case "set", "unstack" -> {
                UUID id = UUID.fromString(ConsoleArgs.arg(args, 1, USAGE));
                Item item = items.get(id);
                if (item == null) {
                    return "no stacked item " + id + " (use stack <world> x y z <amount>)";
                }
                if (ConsoleArgs.verb(args).equals("unstack")) {
                    unregister(item);
                    return "unstacked " + id;
                }
                int amount = ConsoleArgs.integer(ConsoleArgs.arg(args, 2, USAGE));
                register(item, amount);
                showAmount(item, amount);
                return "stack amount " + amount + " for " + id;
            }
            case "auto" -> {
                auto = ConsoleArgs.arg(args, 1, USAGE).equalsIgnoreCase("on");
                return "auto-stacking " + (auto ? "on" : "off");
            }
            case "print" -> {
                if (amounts.isEmpty()) {
                    return "no stacks" + (auto ? "" : " (auto-stacking off)");
                }
                List<String> lines = new ArrayList<>();
                amounts.forEach((id, amount) -> {
                    Item item = items.get(id);
                    Location at = item.getLocation();
                    lines.add(id + " " + item.getItemStack().getType() + " x" + amount + " at " + at.getWorld().getName()
                            + ";" + at.getBlockX() + ";" + at.getBlockY() + ";" + at.getBlockZ() + (item.isDead() ? " (removed)" : ""));
                });
                return String.join("; ", lines);
            }
            default -> throw new IllegalArgumentException("usage: " + USAGE);
        }
    }
}
