// Stand-in support: the sell-price table behind the ShopGUI+ and EconomyShopGUI stand-ins. A price is
// per item of a material, optionally only for items with a given display name (a shop sells exactly
// the items it lists, so a renamed item does not match the plain one).
package standin.plugins;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class PriceTable implements StandInState {

    private static final String USAGE = "price <MATERIAL> <unit price> [display name] | remove <MATERIAL> [display name] | print";

    private final Map<String, Double> unitPrices = new TreeMap<>();

    /** Price of the whole stack, or -1 when the shop does not buy the item. */
    public synchronized double sellPrice(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return -1;
        }
        Double unit = unitPrices.get(key(item));
        return unit == null ? -1 : unit * item.getAmount();
    }

    private static String key(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        String name = meta != null && meta.hasDisplayName() ? meta.getDisplayName() : "";
        return key(item.getType().name(), name);
    }

    private static String key(String material, String name) {
        return name.isEmpty() ? material : material + " '" + name + "'";
    }

    @Override
    public synchronized String command(List<String> args) {
        switch (ConsoleArgs.verb(args)) {
            case "price" -> {
                String material = ConsoleArgs.material(ConsoleArgs.arg(args, 1, USAGE)).name();
                double unit = ConsoleArgs.number(ConsoleArgs.arg(args, 2, USAGE));
                String key = key(material, ConsoleArgs.rest(args, 3));
                unitPrices.put(key, unit);
                return "sells " + key + " for " + unit + " each";
            }
            case "remove" -> {
                String material = ConsoleArgs.material(ConsoleArgs.arg(args, 1, USAGE)).name();
                String key = key(material, ConsoleArgs.rest(args, 2));
                return unitPrices.remove(key) == null ? "no price for " + key : "removed price for " + key;
            }
            case "print" -> {
                return unitPrices.isEmpty() ? "no prices" : unitPrices.toString();
            }
            default -> throw new IllegalArgumentException("usage: " + USAGE);
        }
    }
}
