// Stand-in support: the registry of custom items behind the ItemsAdder, Oraxen, MythicMobs and
// HeadDatabase stand-ins (id -> item template; each template carries its display name and, as those
// plug-ins do, its id in its persistent data, so it neither stacks nor matches with the vanilla item).
package standin.plugins;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class CustomItems implements StandInState {

    private final String namespace;
    private final Material fixedMaterial;
    private final Map<String, ItemStack> items = new TreeMap<>();

    /**
     * namespace keys the id in each item's persistent data; fixedMaterial is the material of every
     * item (HeadDatabase heads), or null to name it per item.
     */
    public CustomItems(String namespace, Material fixedMaterial) {
        this.namespace = namespace;
        this.fixedMaterial = fixedMaterial;
    }

    /**
     * A copy of the item with this id, or null. An id without a namespace also finds the one item
     * registered as "namespace:id".
     */
    public synchronized ItemStack find(String id) {
        if (id == null) {
            return null;
        }
        ItemStack item = items.get(id);
        if (item == null && !id.contains(":")) {
            List<ItemStack> matches = items.entrySet().stream()
                    .filter(entry -> entry.getKey().endsWith(":" + id))
                    .map(Map.Entry::getValue)
                    .toList();
            item = matches.size() == 1 ? matches.get(0) : null;
        }
        return item == null ? null : item.clone();
    }

    private String usage() {
        return fixedMaterial == null
                ? "add <id> <MATERIAL> [display name] | remove <id> | put <world> x y z <id> [n] | print"
                : "add <id> [display name] | remove <id> | put <world> x y z <id> [n] | print";
    }

    @Override
    public synchronized String command(List<String> args) {
        switch (ConsoleArgs.verb(args)) {
            case "add" -> {
                String id = ConsoleArgs.arg(args, 1, usage());
                Material material = fixedMaterial != null ? fixedMaterial : ConsoleArgs.material(ConsoleArgs.arg(args, 2, usage()));
                String name = ConsoleArgs.rest(args, fixedMaterial != null ? 2 : 3);
                ItemStack item = ConsoleArgs.item(material, 1, name.isBlank() ? id : name);
                ItemMeta meta = item.getItemMeta();
                meta.getPersistentDataContainer().set(new NamespacedKey(namespace, "id"), PersistentDataType.STRING, id);
                item.setItemMeta(meta);
                items.put(id, item);
                return "registered " + id + " = " + ConsoleArgs.describe(item);
            }
            case "remove" -> {
                String id = ConsoleArgs.arg(args, 1, usage());
                return items.remove(id) == null ? "no item " + id : "removed " + id;
            }
            case "put" -> {
                // Puts a registered item into a container, as a player or another plug-in would.
                Block block = ConsoleArgs.block(args, 1, usage());
                ItemStack item = find(ConsoleArgs.arg(args, 5, usage()));
                if (item == null || !(block.getState() instanceof Container container)) {
                    return item == null ? "no item " + args.get(5) : block.getType() + " is not a container";
                }
                item.setAmount(args.size() > 6 ? ConsoleArgs.integer(args.get(6)) : 1);
                return container.getInventory().addItem(item).isEmpty() ? "put " + ConsoleArgs.describe(item) : "did not fit";
            }
            case "print" -> {
                if (items.isEmpty()) {
                    return "no items";
                }
                StringBuilder text = new StringBuilder();
                items.forEach((id, item) -> text.append(text.isEmpty() ? "" : ", ").append(id).append(" = ")
                        .append(ConsoleArgs.describe(item)));
                return text.toString();
            }
            default -> throw new IllegalArgumentException("usage: " + usage());
        }
    }
}
