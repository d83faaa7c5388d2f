/*
 * Turns an identifier string into an ItemStack. It dispatches on the lower-cased namespace to
 * vanilla materials or to the ItemsAdder, Oraxen or MythicMobs APIs. Blank identifiers, unknown
 * namespaces and failed lookups all give null. Each third-party lookup first checks that the
 * plugin is enabled and catches any Throwable, logging it at debug level, so an absent or failing
 * plugin yields null instead of an exception.
 */
package hu.evviro.vhoppers.module;

import dev.lone.itemsadder.api.CustomStack;

import hu.evviro.vhoppers.VHoppersPlugin;

import io.lumine.mythic.api.adapters.AbstractItemStack;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.bukkit.adapters.BukkitItemStack;
import io.lumine.mythic.core.items.MythicItem;
import io.th0rgal.oraxen.api.OraxenItems;
import io.th0rgal.oraxen.items.ItemBuilder;

import java.util.Locale;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public final class CustomItemResolver {
    private final VHoppersPlugin plugin;

    public CustomItemResolver(VHoppersPlugin plugin) {
        this.plugin = plugin;
    }

    public ItemStack resolve(String identifier) {
        if (identifier == null || identifier.isBlank()) {
            return null;
        }

        // Identifiers without a namespace are treated as vanilla materials
        String[] split = identifier.split(":", 2);
        // The split limit of 2 keeps later colons in the id, so "oraxen:a:b" gives namespace
        // oraxen and id "a:b"; only the namespace is case-folded.
        String namespace = split.length == 2 ? split[0].toLowerCase(Locale.ROOT) : "minecraft";
        String id = split.length == 2 ? split[1] : split[0];

        return switch (namespace) {
            case "minecraft" -> vanilla(id);
            case "itemsadder" -> itemsAdder(id);
            case "oraxen" -> oraxen(id);
            case "mythicmobs" -> mythicMobs(id);
            default -> null;
        };
    }

    private ItemStack vanilla(String id) {
        // The id is upper-cased before matching, so "stone" resolves like "STONE".
        Material material = Material.matchMaterial(id.toUpperCase(Locale.ROOT));
        return material == null ? null : new ItemStack(material);
    }

    private ItemStack itemsAdder(String id) {
        // Catching Throwable also covers linkage errors when the ItemsAdder classes are not on the
        // classpath.
        try {
            if (!isPluginEnabled("ItemsAdder")) {
                return null;
            }
            CustomStack customStack = CustomStack.getInstance(id);
            return customStack == null ? null : customStack.getItemStack();
        } catch (Throwable ex) {
            plugin.debug("Could not resolve ItemsAdder item '" + id + "': " + ex.getMessage());
            return null;
        }
    }

    private ItemStack oraxen(String id) {
        try {
            // The exists check runs before getItemById, so unknown ids return null without
            // building anything.
            if (!isPluginEnabled("Oraxen") || !OraxenItems.exists(id)) {
                return null;
            }
            ItemBuilder builder = OraxenItems.getItemById(id);
            return builder == null ? null : builder.build();
        } catch (Throwable ex) {
            plugin.debug("Could not resolve Oraxen item '" + id + "': " + ex.getMessage());
            return null;
        }
    }

    private ItemStack mythicMobs(String id) {
        try {
            if (!isPluginEnabled("MythicMobs")) {
                return null;
            }
            Optional<MythicItem> mythicItem = MythicBukkit.inst().getItemManager().getItem(id);
            if (mythicItem.isEmpty()) {
                return null;
            }
            // Generates a single item; only Bukkit-adapter results can be unwrapped, so any other
            // adapter type gives null.
            AbstractItemStack generated = mythicItem.get().generateItemStack(1);
            if (!(generated instanceof BukkitItemStack bukkitItemStack)) {
                return null;
            }
            return bukkitItemStack.getItemStack();
        } catch (Throwable ex) {
            plugin.debug("Could not resolve MythicMobs item '" + id + "': " + ex.getMessage());
            return null;
        }
    }

    private boolean isPluginEnabled(String name) {
        return plugin.getServer().getPluginManager().isPluginEnabled(name);
    }
}
