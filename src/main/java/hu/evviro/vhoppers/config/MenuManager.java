package hu.evviro.vhoppers.config;

import dev.triumphteam.gui.guis.Gui;
import dev.triumphteam.gui.guis.GuiItem;

import hu.evviro.vhoppers.VHoppersPlugin;
import hu.evviro.vhoppers.util.ItemUtil;
import hu.evviro.vhoppers.util.TextUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Menu layouts from menus.yml. Each top-level key is a menu with a title, rows, decorations and
 * items; an item is an ItemUtil item section plus "slot" or "slots" and an optional "action".
 */
public final class MenuManager {
    private static final String FILE = "menus.yml";

    private final VHoppersPlugin plugin;
    private volatile FileConfiguration menus;

    public MenuManager(VHoppersPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * The file is only copied when missing, never merged: a button shows only while its key is in
     * the file, so deleting a key is how an owner hides it, and a merge would put it back.
     */
    public void reload() {
        File file = new File(plugin.getDataFolder(), FILE);
        if (!file.exists()) {
            plugin.saveResource(FILE, false);
        }
        menus = YamlConfiguration.loadConfiguration(file);
    }

    public String title(String menu, String fallbackTitle) {
        return menus.getString(menu + ".title", fallbackTitle);
    }

    /**
     * A chest menu has 1 to 6 rows, so other values are clamped into that range.
     */
    public int rows(String menu, int fallbackRows) {
        return Math.max(1, Math.min(6, menus.getInt(menu + ".rows", fallbackRows)));
    }

    public boolean hasItem(String menu, String key) {
        return menus.isConfigurationSection(itemPath(menu, key));
    }

    /**
     * An item given only a "slots" list sits in the first of them.
     */
    public int slot(String menu, String key, int fallback) {
        ConfigurationSection section = menus.getConfigurationSection(itemPath(menu, key));
        if (section == null) {
            return fallback;
        }
        if (section.contains("slot")) {
            return section.getInt("slot", fallback);
        }
        List<Integer> slots = section.getIntegerList("slots");
        return slots.isEmpty() ? fallback : slots.get(0);
    }

    /**
     * An item given only a single "slot" answers with that one slot.
     */
    public List<Integer> slots(String menu, String key, List<Integer> fallback) {
        ConfigurationSection section = menus.getConfigurationSection(itemPath(menu, key));
        if (section == null) {
            return fallback;
        }
        if (section.isList("slots")) {
            return List.copyOf(section.getIntegerList("slots"));
        }
        if (section.contains("slot")) {
            return List.of(section.getInt("slot"));
        }
        return fallback;
    }

    /**
     * "" when the item has no action, so callers can compare without a null check.
     */
    public String action(String menu, String key) {
        return menus.getString(itemPath(menu, key) + ".action", "");
    }

    /**
     * Builds a new stack each call, since callers change the one they get. Fields the item
     * section leaves out come from the fallback, and {name} tokens are replaced in the name and
     * lore from either source.
     */
    public ItemStack item(String menu, String key, Map<String, String> placeholders, ItemStack fallback) {
        ConfigurationSection section = menus.getConfigurationSection(itemPath(menu, key));
        ItemStack item;
        if (section == null) {
            item = fallback.clone();
        } else {
            ItemMeta fallbackMeta = fallback.getItemMeta();
            String fallbackName = fallbackMeta != null && fallbackMeta.hasDisplayName() ? fallbackMeta.getDisplayName() : "";
            List<String> fallbackLore = fallbackMeta != null && fallbackMeta.hasLore() ? fallbackMeta.getLore() : List.of();
            item = ItemUtil.configured(plugin, section, fallback.getType(), fallbackName, fallbackLore);
        }
        if (placeholders == null || placeholders.isEmpty()) {
            return item;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        // The texts are already coloured. Colouring again after the replacement also colours the
        // '&' codes that placeholder values such as the permission state bring in.
        if (meta.hasDisplayName()) {
            meta.setDisplayName(TextUtil.color(replace(meta.getDisplayName(), placeholders)));
        }
        if (meta.hasLore()) {
            List<String> lore = new ArrayList<>();
            for (String line : meta.getLore()) {
                lore.add(TextUtil.color(replace(line, placeholders)));
            }
            meta.setLore(lore);
        }
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Each entry under "decorations" is an item section. With a "slots" list it fills those
     * slots, without one every slot; the buttons set afterwards replace it where they sit.
     */
    public void applyDecorations(Gui gui, String menu) {
        ConfigurationSection decorations = menus.getConfigurationSection(menu + ".decorations");
        if (decorations == null) {
            return;
        }
        int size = gui.getRows() * 9;
        for (String key : decorations.getKeys(false)) {
            ConfigurationSection section = decorations.getConfigurationSection(key);
            if (section == null) {
                continue;
            }
            ItemStack stack = ItemUtil.configured(plugin, section, Material.GRAY_STAINED_GLASS_PANE, " ", List.of());
            // Decorations only cancel the click, so they can never be taken out of the menu.
            GuiItem decoration = new GuiItem(stack, event -> event.setCancelled(true));
            List<Integer> slots = new ArrayList<>();
            if (section.isList("slots")) {
                slots.addAll(section.getIntegerList("slots"));
            } else {
                for (int slot = 0; slot < size; slot++) {
                    slots.add(slot);
                }
            }
            for (int slot : slots) {
                if (slot >= 0 && slot < size) {
                    gui.setItem(slot, decoration);
                }
            }
        }
    }

    private String itemPath(String menu, String key) {
        return menu + ".items." + key;
    }

    private String replace(String text, Map<String, String> placeholders) {
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            text = text.replace("{" + entry.getKey() + "}", entry.getValue() == null ? "" : entry.getValue());
        }
        return text;
    }
}
