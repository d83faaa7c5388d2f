package hu.evviro.vhoppers.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.ChatColor;

/**
 * Turns config text written with '&' colour codes into what the server shows: a '§' legacy String
 * for item names, lore and chat, or an Adventure Component for GUI titles.
 */
public final class TextUtil {
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

    private TextUtil() {
    }

    /**
     * "&aHi" becomes "§aHi". A null text gives "", so lore lists and messages never carry null.
     */
    public static String color(String text) {
        return text == null ? "" : ChatColor.translateAlternateColorCodes('&', text);
    }

    public static Component component(String text) {
        return text == null ? Component.empty() : LEGACY.deserialize(text);
    }
}
