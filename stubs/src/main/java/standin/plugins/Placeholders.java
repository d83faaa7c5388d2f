// Stand-in support: the placeholder values behind the PlaceholderAPI stand-in (a global value per
// placeholder, optionally overridden per player; %player_name% is built in).
package standin.plugins;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.OfflinePlayer;

public final class Placeholders implements StandInState {

    private static final String USAGE = "set <placeholder> <value...> | setfor <player> <placeholder> <value...> "
            + "| unset <placeholder> [player] | parse <player> <text...> | print";
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%\\s]+)%");

    /** placeholder (without %) -> player name or "" for everyone -> value */
    private final Map<String, Map<String, String>> values = new TreeMap<>();

    public synchronized String apply(OfflinePlayer player, String text) {
        if (text == null) {
            return null;
        }
        String name = player == null ? null : player.getName();
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String value = value(matcher.group(1), name);
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /**
     * Looks up one console-set string for the whole placeholder, a player's own value before the
     * global one. The real PlaceholderAPI instead splits %identifier_params% at the first
     * underscore and asks the expansion registered for that identifier, and there %player_name%
     * needs the Player expansion.
     */
    private String value(String placeholder, String playerName) {
        Map<String, String> byPlayer = values.get(placeholder.toLowerCase(Locale.ROOT));
        if (byPlayer != null) {
            if (playerName != null && byPlayer.containsKey(playerName.toLowerCase(Locale.ROOT))) {
                return byPlayer.get(playerName.toLowerCase(Locale.ROOT));
            }
            if (byPlayer.containsKey("")) {
                return byPlayer.get("");
            }
        }
        return placeholder.equalsIgnoreCase("player_name") ? playerName : null;
    }

    private static String strip(String placeholder) {
        return placeholder.replace("%", "").toLowerCase(Locale.ROOT);
    }

    @Override
    public synchronized String command(List<String> args) {
        switch (ConsoleArgs.verb(args)) {
            case "set" -> {
                String placeholder = strip(ConsoleArgs.arg(args, 1, USAGE));
                String value = ConsoleArgs.rest(args, 2);
                values.computeIfAbsent(placeholder, key -> new TreeMap<>()).put("", value);
                return "%" + placeholder + "% = '" + value + "'";
            }
            case "setfor" -> {
                String player = ConsoleArgs.arg(args, 1, USAGE);
                String placeholder = strip(ConsoleArgs.arg(args, 2, USAGE));
                String value = ConsoleArgs.rest(args, 3);
                values.computeIfAbsent(placeholder, key -> new TreeMap<>()).put(player.toLowerCase(Locale.ROOT), value);
                return "%" + placeholder + "% = '" + value + "' for " + player;
            }
            case "unset" -> {
                String placeholder = strip(ConsoleArgs.arg(args, 1, USAGE));
                Map<String, String> byPlayer = values.get(placeholder);
                String who = args.size() > 2 ? args.get(2).toLowerCase(Locale.ROOT) : "";
                if (byPlayer == null || byPlayer.remove(who) == null) {
                    return "%" + placeholder + "% was not set" + (who.isEmpty() ? "" : " for " + who);
                }
                return "unset %" + placeholder + "%" + (who.isEmpty() ? "" : " for " + who);
            }
            case "parse" -> {
                OfflinePlayer player = ConsoleArgs.player(ConsoleArgs.arg(args, 1, USAGE));
                return apply(player, ConsoleArgs.rest(args, 2));
            }
            case "print" -> {
                return values.isEmpty() ? "no placeholders" : values.toString();
            }
            default -> throw new IllegalArgumentException("usage: " + USAGE);
        }
    }
}
