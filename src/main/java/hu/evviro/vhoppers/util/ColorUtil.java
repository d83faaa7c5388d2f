/*
 * Turns user-supplied colour strings into Bukkit colours. chatColor accepts either a "#RRGGBB" hex
 * value, which nearest maps onto the closest of the sixteen legacy chat colours in CHAT_COLORS, or
 * a ChatColor name. argb parses "#RRGGBB" or "#AARRGGBB" into a Color with alpha. Blank, malformed
 * or unknown input yields the caller's fallback instead of an exception.
 */
package hu.evviro.vhoppers.util;

import java.util.Locale;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Color;

public final class ColorUtil {
    /**
     * RGB values of the sixteen legacy chat colours, used only as nearest-match targets.
     */
    private static final Map<ChatColor, Color> CHAT_COLORS = Map.ofEntries(
            Map.entry(ChatColor.BLACK, Color.fromRGB(0, 0, 0)),
            Map.entry(ChatColor.DARK_BLUE, Color.fromRGB(0, 0, 170)),
            Map.entry(ChatColor.DARK_GREEN, Color.fromRGB(0, 170, 0)),
            Map.entry(ChatColor.DARK_AQUA, Color.fromRGB(0, 170, 170)),
            Map.entry(ChatColor.DARK_RED, Color.fromRGB(170, 0, 0)),
            Map.entry(ChatColor.DARK_PURPLE, Color.fromRGB(170, 0, 170)),
            Map.entry(ChatColor.GOLD, Color.fromRGB(255, 170, 0)),
            Map.entry(ChatColor.GRAY, Color.fromRGB(170, 170, 170)),
            Map.entry(ChatColor.DARK_GRAY, Color.fromRGB(85, 85, 85)),
            Map.entry(ChatColor.BLUE, Color.fromRGB(85, 85, 255)),
            Map.entry(ChatColor.GREEN, Color.fromRGB(85, 255, 85)),
            Map.entry(ChatColor.AQUA, Color.fromRGB(85, 255, 255)),
            Map.entry(ChatColor.RED, Color.fromRGB(255, 85, 85)),
            Map.entry(ChatColor.LIGHT_PURPLE, Color.fromRGB(255, 85, 255)),
            Map.entry(ChatColor.YELLOW, Color.fromRGB(255, 255, 85)),
            Map.entry(ChatColor.WHITE, Color.fromRGB(255, 255, 255))
    );

    private ColorUtil() {
    }

    public static ChatColor chatColor(String input, ChatColor fallback) {
        if (input == null || input.isBlank()) return fallback;
        String value = input.trim();
        // Only the exact "#RRGGBB" form takes the hex path; other strings starting with '#' fall
        // through to the name lookup, fail there and return the fallback.
        if (value.startsWith("#") && value.length() == 7) {
            try {
                Color color = Color.fromRGB(
                        Integer.parseInt(value.substring(1, 3), 16),
                        Integer.parseInt(value.substring(3, 5), 16),
                        Integer.parseInt(value.substring(5, 7), 16)
                );
                return nearest(color);
            } catch (NumberFormatException ex) {
                return fallback;
            }
        }
        try {
            // Names are case-insensitive and hyphens become underscores, so "dark-red" finds
            // DARK_RED. Formatting codes such as BOLD are rejected by isColor.
            ChatColor color = ChatColor.valueOf(value.toUpperCase(Locale.ROOT).replace('-', '_'));
            return color.isColor() ? color : fallback;
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    public static Color argb(String input, Color fallback) {
        if (input == null || input.isBlank()) return fallback;
        String value = input.trim();
        // "#RRGGBB" keeps the fallback's alpha, so fallback must be non-null for that form;
        // "#AARRGGBB" reads alpha from its first two digits, e.g. "#80FF0000" gives alpha 128, red
        // 255.
        if (!value.startsWith("#") || (value.length() != 7 && value.length() != 9)) return fallback;
        try {
            int offset = value.length() == 9 ? 3 : 1;
            int alpha = value.length() == 9 ? Integer.parseInt(value.substring(1, 3), 16) : fallback.getAlpha();
            return Color.fromARGB(
                    alpha,
                    Integer.parseInt(value.substring(offset, offset + 2), 16),
                    Integer.parseInt(value.substring(offset + 2, offset + 4), 16),
                    Integer.parseInt(value.substring(offset + 4, offset + 6), 16)
            );
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    /**
     * Picks the entry with the smallest squared RGB distance. For #FF6600, GOLD scores 68² = 4624
     * and RED 17² + 85² = 7514, so GOLD wins. On an exact tie the first entry met in the map's
     * iteration order is kept.
     */
    private static ChatColor nearest(Color color) {
        ChatColor nearest = ChatColor.WHITE;
        double best = Double.MAX_VALUE;
        for (Map.Entry<ChatColor, Color> entry : CHAT_COLORS.entrySet()) {
            Color candidate = entry.getValue();
            double distance = Math.pow(color.getRed() - candidate.getRed(), 2)
                    + Math.pow(color.getGreen() - candidate.getGreen(), 2)
                    + Math.pow(color.getBlue() - candidate.getBlue(), 2);
            if (distance < best) {
                best = distance;
                nearest = entry.getKey();
            }
        }
        return nearest;
    }
}
