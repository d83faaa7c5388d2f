package hu.evviro.vhoppers.stacker;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Item;

public final class StackedItemNameUtil {

    /**
     * Trailing "x" or "×" in any case, optional spaces, then digits that may be grouped by , . _
     * or space, at the end of the name. For example, "Iron Ingot x1,024" captures "1,024".
     */
    private static final Pattern STACK_AMOUNT = Pattern.compile("(?i)(?:x|×)\\s*([0-9][0-9,._ ]*)\\s*$");
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private StackedItemNameUtil() {
    }

    public static int readAmount(Item item) {
        String plain = plainName(item);
        if (plain == null || plain.isBlank()) {
            return item.getItemStack().getAmount();
        }

        Matcher matcher = STACK_AMOUNT.matcher(plain);
        if (!matcher.find()) {
            return item.getItemStack().getAmount();
        }

        // Separators are stripped, so "1,024" becomes 1024; a value above Integer.MAX_VALUE fails
        // to parse and falls back to the stack count.
        String raw = matcher.group(1).replaceAll("[,._ ]", "");
        try {
            // Floored at 1, so "x0" reads as 1.
            return Math.max(1, Integer.parseInt(raw));
        } catch (NumberFormatException e) {
            return item.getItemStack().getAmount();
        }
    }

    /**
     * Returns {@code true} when the visible item name looks like a stacked item name, for example
     * {@code "Iron Ingot x64"} or {@code "Diamond x2"}.
     *
     * <p>It only inspects the displayed plain-text name and does not require any soft-dependency
     * API to be loaded.</p>
     */
    public static boolean hasStackAmountName(Item item) {
        String plain = plainName(item);
        return plain != null && STACK_AMOUNT.matcher(plain).find();
    }

    public static void writeAmount(Item item, int amount) {
        if (amount <= 0) {
            item.remove();
            return;
        }

        String plain = plainName(item);
        if (plain == null || plain.isBlank()) {
            return;
        }

        // Replaces the matched suffix with "x" plus the amount, dropping any "×" or spacing. A
        // name with no match is kept unchanged but is still set as a visible custom name.
        String updated = STACK_AMOUNT.matcher(plain).replaceFirst("x" + amount);
        item.customName(Component.text(updated));
        item.setCustomNameVisible(true);
    }

    private static String plainName(Item item) {
        // The component name takes precedence, and the string getter is the fallback; callers
        // handle a null result.
        if (item.customName() != null) {
            return PLAIN.serialize(item.customName());
        }

        return item.getCustomName();
    }
}
