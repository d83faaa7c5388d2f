/*
 * Builds the module items and keeps their state in each item's persistent data container. Each
 * creator builds a configured item, tags it with its ModuleType name, then renders lore; the
 * no-argument variants pass a null viewer, which skips PlaceholderAPI. Linked locations, filters
 * and the seller multiplier are each stored under their own NamespacedKey, and every setter writes
 * the meta back and then re-renders the lore for the item's type. Lore is therefore derived from
 * stored data and must be refreshed after each change. typeOf gates most of this: an item without
 * a valid type name gets no filter key and no lore refresh.
 */
package hu.evviro.vhoppers.module;

import hu.evviro.vhoppers.VHoppersPlugin;
import hu.evviro.vhoppers.util.ItemUtil;
import hu.evviro.vhoppers.util.LocationUtil;
import hu.evviro.vhoppers.util.TextUtil;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class ModuleItemFactory {
    private final VHoppersPlugin plugin;
    /**
     * Holds the ModuleType constant name as a string; typeOf and every type-dependent branch read
     * it.
     */
    public final NamespacedKey moduleKey;
    /**
     * Location keys are public so other classes, such as the glow manager, can read links with
     * getLocation.
     */
    public final NamespacedKey collectorLinkedKey;
    public final NamespacedKey dealerSourceKey;
    public final NamespacedKey dealerTargetKey;
    public final NamespacedKey dealerFilterKey;
    public final NamespacedKey voidTargetKey;
    public final NamespacedKey voidFilterKey;
    public final NamespacedKey smelterSourceKey;
    public final NamespacedKey smelterTargetKey;
    public final NamespacedKey smelterFilterKey;
    public final NamespacedKey compressorSourceKey;
    public final NamespacedKey compressorTargetKey;
    public final NamespacedKey sellerTargetKey;
    public final NamespacedKey sellerFilterKey;
    /**
     * Stored as a DOUBLE, unlike the location and filter keys, which hold strings.
     */
    public final NamespacedKey sellerMultiplierKey;

    public ModuleItemFactory(VHoppersPlugin plugin) {
        this.plugin = plugin;
        this.moduleKey = new NamespacedKey(plugin, "module_type");
        this.collectorLinkedKey = new NamespacedKey(plugin, "collector_linked");
        this.dealerSourceKey = new NamespacedKey(plugin, "dealer_source");
        this.dealerTargetKey = new NamespacedKey(plugin, "dealer_target");
        this.dealerFilterKey = new NamespacedKey(plugin, "dealer_filter");
        this.voidTargetKey = new NamespacedKey(plugin, "void_target");
        this.voidFilterKey = new NamespacedKey(plugin, "void_filter");
        this.smelterSourceKey = new NamespacedKey(plugin, "smelter_source");
        this.smelterTargetKey = new NamespacedKey(plugin, "smelter_target");
        this.smelterFilterKey = new NamespacedKey(plugin, "smelter_filter");
        this.compressorSourceKey = new NamespacedKey(plugin, "compressor_source");
        this.compressorTargetKey = new NamespacedKey(plugin, "compressor_target");
        this.sellerTargetKey = new NamespacedKey(plugin, "seller_target");
        this.sellerFilterKey = new NamespacedKey(plugin, "seller_filter");
        this.sellerMultiplierKey = new NamespacedKey(plugin, "seller_multiplier");
    }

    public ItemStack collector() {
        return collector(null);
    }

    public ItemStack collector(Player viewer) {
        FileConfiguration config = plugin.configManager().modules();
        // The collector takes its unlinked lore straight from config here; setType follows so the
        // item counts as a module.
        ItemStack item = ItemUtil.configured(plugin, config.getConfigurationSection("collector.item"), Material.HOPPER_MINECART, "&bCollector Module", config.getStringList("collector.item.lore.unlinked"), viewer);
        setType(item, ModuleType.COLLECTOR);
        return item;
    }

    public ItemStack dealer() {
        return dealer(null);
    }

    public ItemStack dealer(Player viewer) {
        FileConfiguration config = plugin.configManager().modules();
        // Empty lore is passed because updateDealerLore writes the dealer lore right after, with
        // the viewer's placeholders.
        ItemStack item = ItemUtil.configured(plugin, config.getConfigurationSection("dealer.item"), Material.MINECART, "&dDealer Module", List.of(), viewer);
        setType(item, ModuleType.DEALER);
        updateDealerLore(item, viewer);
        return item;
    }

    public ItemStack voidModule() {
        return voidModule(null);
    }

    public ItemStack voidModule(Player viewer) {
        ItemStack item = moduleItem("void", Material.LAVA_BUCKET, "&cVoid Module", viewer);
        setType(item, ModuleType.VOID);
        updateLinkedLore(item, viewer);
        return item;
    }

    public ItemStack smelter() {
        return smelter(null);
    }

    public ItemStack smelter(Player viewer) {
        ItemStack item = moduleItem("smelter", Material.BLAST_FURNACE, "&6Smelter Module", viewer);
        setType(item, ModuleType.SMELTER);
        updateLinkedLore(item, viewer);
        return item;
    }

    public ItemStack compressor() {
        return compressor(null);
    }

    public ItemStack compressor(Player viewer) {
        ItemStack item = moduleItem("compressor", Material.PISTON, "&5Compressor Module", viewer);
        setType(item, ModuleType.COMPRESSOR);
        updateLinkedLore(item, viewer);
        return item;
    }

    public ItemStack seller() {
        return seller(null);
    }

    public ItemStack seller(Player viewer) {
        ItemStack item = moduleItem("seller", Material.EMERALD, "&aSeller Module", viewer);
        setType(item, ModuleType.SELLER);
        // setMultiplier already re-renders lore with no viewer because the type is set; the next
        // call renders it again with the viewer.
        setMultiplier(item, 1.0D);
        updateLinkedLore(item, viewer);
        return item;
    }

    public boolean isModule(ItemStack item) {
        // Requires both the key and a value that maps to a ModuleType, so an item tagged with an
        // unknown name is not a module.
        return item != null && item.hasItemMeta() && item.getItemMeta().getPersistentDataContainer().has(moduleKey, PersistentDataType.STRING) && typeOf(item) != null;
    }

    public ModuleType typeOf(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return null;
        }
        String type = item.getItemMeta().getPersistentDataContainer().get(moduleKey, PersistentDataType.STRING);
        if (type == null) {
            return null;
        }
        try {
            // valueOf is case-sensitive: "SELLER" maps but "seller" gives null.
            return ModuleType.valueOf(type);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    public Location getLocation(ItemStack item, NamespacedKey key) {
        if (item == null || !item.hasItemMeta()) {
            return null;
        }
        String value = item.getItemMeta().getPersistentDataContainer().get(key, PersistentDataType.STRING);
        // Whether the stored string turns into a Location is decided by LocationUtil.fromKey.
        return value == null ? null : LocationUtil.fromKey(value);
    }

    public void setLocation(ItemStack item, NamespacedKey key, Location location) {
        if (item == null || !item.hasItemMeta()) {
            return;
        }
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(key, PersistentDataType.STRING, LocationUtil.key(location));
        // The meta is written back before the lore refresh, because the update methods read the
        // stored value from the item.
        item.setItemMeta(meta);
        // Collector and dealer have their own lore layouts and the other four share
        // updateLinkedLore; untyped items get no lore update.
        if (typeOf(item) == ModuleType.COLLECTOR) {
            updateCollectorLore(item);
        }
        if (typeOf(item) == ModuleType.DEALER) {
            updateDealerLore(item);
        }
        if (typeOf(item) == ModuleType.VOID || typeOf(item) == ModuleType.SMELTER || typeOf(item) == ModuleType.COMPRESSOR || typeOf(item) == ModuleType.SELLER) {
            updateLinkedLore(item);
        }
    }

    public void removeLocation(ItemStack item, NamespacedKey key) {
        if (item == null || !item.hasItemMeta()) {
            return;
        }
        ItemMeta meta = item.getItemMeta();
        meta.getPersistentDataContainer().remove(key);
        item.setItemMeta(meta);
        // The same lore refresh as setLocation, so the lore shows the not-set text once a link is
        // removed.
        if (typeOf(item) == ModuleType.COLLECTOR) {
            updateCollectorLore(item);
        }
        if (typeOf(item) == ModuleType.DEALER) {
            updateDealerLore(item);
        }
        if (typeOf(item) == ModuleType.VOID || typeOf(item) == ModuleType.SMELTER || typeOf(item) == ModuleType.COMPRESSOR || typeOf(item) == ModuleType.SELLER) {
            updateLinkedLore(item);
        }
    }

    public void setMultiplier(ItemStack item, double multiplier) {
        if (item == null || !item.hasItemMeta()) {
            return;
        }
        ItemMeta meta = item.getItemMeta();
        // Negative values are clamped to 0, so -2.5 stores 0.0.
        meta.getPersistentDataContainer().set(sellerMultiplierKey, PersistentDataType.DOUBLE, Math.max(0D, multiplier));
        item.setItemMeta(meta);
        if (typeOf(item) == ModuleType.SELLER) {
            updateLinkedLore(item);
        }
    }

    public double getMultiplier(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return 1D;
        }
        Double value = item.getItemMeta().getPersistentDataContainer().get(sellerMultiplierKey, PersistentDataType.DOUBLE);
        // Defaults to 1 when nothing is stored and clamps any negative stored value to 0.
        return value == null ? 1D : Math.max(0D, value);
    }

    public void setFilter(ItemStack item, List<ItemStack> filter) {
        ItemMeta meta = item.getItemMeta();
        // Nulls and air stacks are dropped, then each stack is base64-encoded and joined with "|";
        // an empty list stores "", which getFilter reads as no filter.
        List<String> encoded = filter.stream()
                .filter(i -> i != null && !i.getType().isAir())
                .map(ItemUtil::toBase64)
                .toList();
        NamespacedKey key = filterKey(item);
        // Collector, compressor and untyped items have no filter key, so nothing is written for
        // them.
        if (key == null) return;
        meta.getPersistentDataContainer().set(
                key,
                PersistentDataType.STRING,
                String.join("|", encoded)
        );
        item.setItemMeta(meta);
        if (typeOf(item) == ModuleType.DEALER) {
            updateDealerLore(item);
        } else {
            updateLinkedLore(item);
        }
    }

    public List<ItemStack> getFilter(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return List.of();
        }
        NamespacedKey key = filterKey(item);
        if (key == null) {
            return List.of();
        }
        String value = item.getItemMeta().getPersistentDataContainer().get(key, PersistentDataType.STRING);
        if (value == null || value.isBlank()) {
            return List.of();
        }
        List<ItemStack> result = new ArrayList<>();
        // The pipe is escaped because split takes a regex; parts that fail to decode are skipped,
        // so the result can be shorter than what was stored.
        for (String part : value.split("\\|")) {
            ItemStack stack = ItemUtil.fromBase64(part);
            if (stack != null) {
                result.add(stack);
            }
        }
        return result;
    }

    public boolean supportsFilter(ItemStack item) {
        return filterKey(item) != null;
    }
    public void updateCollectorLore(ItemStack item) {
        Location linked = getLocation(item, collectorLinkedKey);
        ItemMeta meta = item.getItemMeta();
        FileConfiguration config = plugin.configManager().modules();
        List<String> lore = linked == null
                ? config.getStringList("collector.item.lore.unlinked")
                : config.getStringList("collector.item.lore.linked");
        // Semicolons in the location key are turned into commas for display; unlinked items use
        // the unlinked lore list with an empty container value.
        String container = linked == null ? "" : LocationUtil.key(linked).replace(';', ',');
        meta.setLore(lore.stream()
                .map(line -> TextUtil.color(line.replace("{container}", container)))
                .toList());
        item.setItemMeta(meta);
    }

    public void updateDealerLore(ItemStack item) {
        updateDealerLore(item, null);
    }

    public void updateDealerLore(ItemStack item, Player viewer) {
        Location source = getLocation(item, dealerSourceKey);
        Location target = getLocation(item, dealerTargetKey);
        // The count comes from getFilter, so only stacks that decode are counted.
        int filterSize = getFilter(item).size();

        ItemMeta meta = item.getItemMeta();
        List<String> lore = plugin.configManager().modules().getStringList("dealer.item.lore");

        String sourceText = locationText(source);
        String targetText = locationText(target);
        String filterText = filterText(filterSize);

        // Built-in placeholders are filled first, then PlaceholderAPI runs only when there is a
        // viewer, then color codes apply, so the "&a" added by locationText is colored too.
        meta.setLore(lore.stream()
                .map(line -> line
                        .replace("{source}", sourceText)
                        .replace("{target}", targetText)
                        .replace("{filter}", filterText))
                .map(line -> parsePlaceholders(viewer, line))
                .map(TextUtil::color)
                .toList());
        item.setItemMeta(meta);
    }

    public void updateLinkedLore(ItemStack item) {
        updateLinkedLore(item, null);
    }

    public void updateLinkedLore(ItemStack item, Player viewer) {
        ModuleType type = typeOf(item);
        if (type == null) {
            return;
        }
        ItemMeta meta = item.getItemMeta();
        // The config section is the lowercase type name, for example SMELTER reads
        // "smelter.item.lore".
        String section = type.name().toLowerCase();

        List<String> lore = plugin.configManager().modules().getStringList(section + ".item.lore");

        // Only smelter and compressor have a source; void and seller get the not-set text for
        // {source}.
        Location source = switch (type) {
            case SMELTER -> getLocation(item, smelterSourceKey);
            case COMPRESSOR -> getLocation(item, compressorSourceKey);
            default -> null;
        };

        Location target = switch (type) {
            case SMELTER -> getLocation(item, smelterTargetKey);
            case COMPRESSOR -> getLocation(item, compressorTargetKey);
            case VOID -> getLocation(item, voidTargetKey);
            case SELLER -> getLocation(item, sellerTargetKey);
            default -> null;
        };

        String sourceText = locationText(source);
        String targetText = locationText(target);
        // "0.##" drops trailing zeros and keeps at most two decimals, so 1.0 shows "1" and 1.5
        // shows "1.5".
        String multiplierText = new DecimalFormat("0.##").format(getMultiplier(item));
        String filterText = filterText(getFilter(item).size());

        meta.setLore(lore.stream()
                .map(line -> line
                        .replace("{source}", sourceText)
                        .replace("{target}", targetText)
                        .replace("{multiplier}", multiplierText)
                        .replace("{filter}", filterText))
                .map(line -> parsePlaceholders(viewer, line))
                .map(TextUtil::color)
                .toList());
        item.setItemMeta(meta);
    }

    /**
     * Calls PlaceholderAPI through reflection, so this class needs no compile-time dependency on
     * it; the text is returned unchanged when there is no viewer, the text is blank, the plugin is
     * not enabled, or the call fails.
     */
    private String parsePlaceholders(Player viewer, String text) {
        if (viewer == null || text == null || text.isBlank()
                || !Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            return text;
        }
        try {
            Class<?> placeholderApi = Class.forName("me.clip.placeholderapi.PlaceholderAPI");
            Method setPlaceholders = placeholderApi.getMethod("setPlaceholders", OfflinePlayer.class, String.class);
            return String.valueOf(setPlaceholders.invoke(null, viewer, text));
        } catch (Exception ex) {
            plugin.debug("PlaceholderAPI module item parse failed: " + ex.getMessage());
            return text;
        }
    }

    private String filterText(int amount) {
        // A zero or negative count shows the empty message; otherwise the count fills {amount}, so
        // 3 gives "3".
        if (amount <= 0) {
            return plugin.messages().raw("module-filter-empty");
        }
        return plugin.messages().raw("module-filter-items", Map.of("amount", String.valueOf(amount)));
    }

    private String locationText(Location location) {
        return location == null
                ? plugin.messages().raw("module-target-not-set")
                : "&a" + LocationUtil.key(location).replace(';', ',');
    }

    public ItemStack create(ModuleType type) {
        return create(type, null);
    }

    public ItemStack create(ModuleType type, Player viewer) {
        // The switch covers all six constants, so each type maps to its creator.
        return switch (type) {
            case SMELTER -> smelter(viewer);
            case COMPRESSOR -> compressor(viewer);
            case VOID -> voidModule(viewer);
            case SELLER -> seller(viewer);
            case COLLECTOR -> collector(viewer);
            case DEALER -> dealer(viewer);
        };
    }

    private ItemStack moduleItem(String path, Material fallbackMaterial, String fallbackName) {
        return moduleItem(path, fallbackMaterial, fallbackName, null);
    }

    /**
     * Passes empty lore because each creator's lore update writes the real lore afterwards.
     */
    private ItemStack moduleItem(String path, Material fallbackMaterial, String fallbackName, Player viewer) {
        FileConfiguration config = plugin.configManager().modules();
        return ItemUtil.configured(plugin, config.getConfigurationSection(path + ".item"), fallbackMaterial, fallbackName, List.of(), viewer);
    }

    /**
     * Must run before any lore update, because those methods pick a layout or return early
     * according to typeOf.
     */
    private void setType(ItemStack item, ModuleType type) {
        ItemMeta meta = item.getItemMeta();
        meta.getPersistentDataContainer().set(moduleKey, PersistentDataType.STRING, type.name());
        item.setItemMeta(meta);
    }

    private NamespacedKey filterKey(ItemStack item) {
        ModuleType type = typeOf(item);
        if (type == null) return null;

        return switch (type) {
            case DEALER -> dealerFilterKey;
            case VOID -> voidFilterKey;
            case SMELTER -> smelterFilterKey;
            case SELLER -> sellerFilterKey;
            // Collector and compressor get null, which makes supportsFilter false and getFilter
            // empty for them.
            case COLLECTOR, COMPRESSOR -> null;
        };
    }
}
