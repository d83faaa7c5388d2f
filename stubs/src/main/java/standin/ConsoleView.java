// Stand-in server support: how the console prints what a player sees (messages, open menu, inventory,
// cursor), a container's contents and the entities, colour codes left out.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

import standin.entity.StandInPlayer;
import standin.entity.StandInTextDisplay;

final class ConsoleView {
    private static final Pattern COLOUR = Pattern.compile("(?i)§[0-9a-fk-orx]");

    private ConsoleView() {
    }

    static String plain(String text) {
        return text == null ? null : COLOUR.matcher(text).replaceAll("");
    }

    static String plain(Component component) {
        return component == null ? null : PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** "3x IRON_INGOT", with the name, lore and persistent data keys when the item has them. */
    static String item(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return "empty";
        }
        StringBuilder text = new StringBuilder().append(item.getAmount()).append("x ").append(item.getType());
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            if (meta.hasDisplayName()) {
                text.append(" \"").append(plain(meta.getDisplayName())).append('"');
            }
            List<String> lore = meta.getLore();
            if (lore != null && !lore.isEmpty()) {
                text.append(" lore=").append(lore.stream().map(ConsoleView::plain).toList());
            }
            List<String> keys = new ArrayList<>();
            for (NamespacedKey key : meta.getPersistentDataContainer().getKeys()) {
                keys.add(key.toString());
            }
            if (!keys.isEmpty()) {
                keys.sort(null);
                text.append(" data=").append(keys);
            }
        }
        return text.toString();
    }

    /**
     * One line per non-empty slot, "  slot 4: 1x HOPPER"; neighbouring slots holding the same thing share
     * a line ("  slots 0-8: 1x GRAY_STAINED_GLASS_PANE"); "  (empty)" when every slot is empty.
     */
    static void slots(List<String> out, Inventory inventory, int from, int to) {
        int shown = 0;
        int slot = from;
        while (slot < to) {
            ItemStack item = inventory.getItem(slot);
            if (item == null || item.getType().isAir()) {
                slot++;
                continue;
            }
            String text = item(item);
            int last = slot;
            while (last + 1 < to && text.equals(describeOrNull(inventory.getItem(last + 1)))) {
                last++;
            }
            out.add(last == slot ? "  slot " + slot + ": " + text : "  slots " + slot + "-" + last + ": " + text);
            shown++;
            slot = last + 1;
        }
        if (shown == 0) {
            out.add("  (empty)");
        }
    }

    private static String describeOrNull(ItemStack item) {
        return item == null || item.getType().isAir() ? null : item(item);
    }

    static String player(StandInPlayer player) {
        List<String> out = new ArrayList<>();
        List<String> messages = player.takeMessages();
        out.add(player.getName() + (player.isOnline() ? "" : " (offline)") + " at " + location(player.getLocation().getWorld(),
                player.getLocation().getX(), player.getLocation().getY(), player.getLocation().getZ())
                + (player.isOp() ? ", op" : "") + (player.isSneaking() ? ", sneaking" : ""));
        out.add("messages (" + messages.size() + "):");
        for (String message : messages) {
            out.add("  " + plain(message));
        }
        InventoryView menu = player.openMenu();
        if (menu == null) {
            out.add("menu: none");
        } else {
            out.add("menu: '" + plain(menu.getTitle()) + "' (" + menu.getTopInventory().getSize() + " slots)");
            slots(out, menu.getTopInventory(), 0, menu.getTopInventory().getSize());
        }
        PlayerInventory inventory = player.getInventory();
        out.add("inventory (held slot " + inventory.getHeldItemSlot() + "):");
        slots(out, inventory, 0, inventory.getSize());
        out.add("cursor: " + item(player.getItemOnCursor()));
        return String.join("\n", out);
    }

    static String container(Block block) {
        List<String> out = new ArrayList<>();
        out.add(location(block.getWorld(), block.getX(), block.getY(), block.getZ()) + ": " + block.getType() + " " + block.getBlockData().getAsString());
        BlockState state = block.getState();
        if (state instanceof Container container) {
            Inventory inventory = container.getInventory();
            out.add("contents (" + inventory.getSize() + " slots):");
            slots(out, inventory, 0, inventory.getSize());
        } else {
            out.add("not a container");
        }
        return String.join("\n", out);
    }

    static String entities(List<World> worlds) {
        List<String> out = new ArrayList<>();
        for (World world : worlds) {
            for (Entity entity : world.getEntities()) {
                out.add(entity(entity));
            }
        }
        if (out.isEmpty()) {
            return "no entities";
        }
        out.add(0, out.size() + " entities:");
        return String.join("\n", out);
    }

    private static String entity(Entity entity) {
        StringBuilder text = new StringBuilder("  ").append(entity.getType()).append(' ')
                .append(location(entity.getWorld(), entity.getLocation().getX(), entity.getLocation().getY(), entity.getLocation().getZ()));
        if (entity instanceof Item item) {
            text.append(' ').append(item(item.getItemStack()));
        }
        if (entity instanceof TextDisplay display) {
            text.append(" text=\"").append(plain(display.text())).append('"');
            if (display instanceof StandInTextDisplay standIn) {
                text.append(" background=").append(standIn.background());
            }
        }
        Component name = entity.customName();
        if (name != null) {
            text.append(" name=\"").append(plain(name)).append('"');
        }
        text.append(" id=").append(entity.getUniqueId());
        return text.toString();
    }

    static String location(World world, double x, double y, double z) {
        return (world == null ? "?" : world.getName()) + " " + number(x) + " " + number(y) + " " + number(z);
    }

    private static String number(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }
}
