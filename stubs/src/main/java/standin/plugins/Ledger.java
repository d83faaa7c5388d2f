// Stand-in support: the balance ledger behind the Vault and CoinsEngine stand-ins (per currency,
// per player UUID).
package standin.plugins;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.OfflinePlayer;

public final class Ledger implements StandInState {

    private final String defaultCurrency;
    private final Map<String, Map<UUID, Double>> balances = new ConcurrentHashMap<>();
    private final Map<UUID, String> names = new ConcurrentHashMap<>();
    private final Set<String> currencies = ConcurrentHashMap.newKeySet();
    private volatile boolean operations = true;
    private volatile Consumer<String> onNewCurrency = id -> { };

    /** defaultCurrency is the only currency (Vault) or null when currencies are created (CoinsEngine). */
    public Ledger(String defaultCurrency) {
        this.defaultCurrency = defaultCurrency;
        if (defaultCurrency != null) {
            currencies.add(defaultCurrency);
        }
    }

    public boolean hasCurrency(String currency) {
        return currencies.contains(currency);
    }

    /** Called with each currency the console creates (CoinsEngine gives each its own command). */
    public void onNewCurrency(Consumer<String> listener) {
        onNewCurrency = listener;
    }

    public boolean operations() {
        return operations;
    }

    public double balance(OfflinePlayer player, String currency) {
        remember(player);
        return balances.getOrDefault(currency, Map.of()).getOrDefault(player.getUniqueId(), 0.0);
    }

    /** Adds (or takes, when negative) the amount; refuses to go below zero. */
    public synchronized boolean change(OfflinePlayer player, String currency, double amount) {
        if (!hasCurrency(currency) || Double.isNaN(amount)) {
            return false;
        }
        double balance = balance(player, currency) + amount;
        if (balance < 0) {
            return false;
        }
        balances.computeIfAbsent(currency, key -> new ConcurrentHashMap<>()).put(player.getUniqueId(), balance);
        return true;
    }

    private void remember(OfflinePlayer player) {
        if (player.getName() != null) {
            names.put(player.getUniqueId(), player.getName());
        }
    }

    @Override
    public String command(List<String> args) {
        String usage = defaultCurrency != null
                ? "set <player> <amount> | give <player> <amount> | balance <player> | print"
                : "currency <id> | set <player> <currency> <amount> | give <player> <currency> <amount> | "
                        + "balance <player> <currency> | operations on|off | print";
        String verb = ConsoleArgs.verb(args);
        int amountIndex = defaultCurrency != null ? 2 : 3;
        switch (verb) {
            case "currency" -> {
                if (defaultCurrency != null) {
                    throw new IllegalArgumentException("usage: " + usage);
                }
                String id = ConsoleArgs.arg(args, 1, usage);
                if (currencies.add(id)) {
                    onNewCurrency.accept(id);
                }
                return "currency " + id + " created";
            }
            case "operations" -> {
                operations = ConsoleArgs.arg(args, 1, usage).equalsIgnoreCase("on");
                return "operations " + (operations ? "on" : "off");
            }
            case "set", "give", "balance" -> {
                OfflinePlayer player = ConsoleArgs.player(ConsoleArgs.arg(args, 1, usage));
                String currency = defaultCurrency != null ? defaultCurrency : ConsoleArgs.arg(args, 2, usage);
                if (!hasCurrency(currency)) {
                    return "unknown currency " + currency;
                }
                if (!verb.equals("balance")) {
                    double amount = ConsoleArgs.number(ConsoleArgs.arg(args, amountIndex, usage));
                    double current = balance(player, currency);
                    if (!change(player, currency, verb.equals("set") ? amount - current : amount)) {
                        return "refused: balance may not go below 0";
                    }
                }
                return player.getName() + " has " + balance(player, currency) + " " + currency;
            }
            case "print" -> {
                List<String> lines = new ArrayList<>();
                for (String currency : currencies.stream().sorted().toList()) {
                    Map<UUID, Double> byPlayer = balances.getOrDefault(currency, Map.of());
                    StringBuilder line = new StringBuilder(currency + ":");
                    byPlayer.forEach((uuid, amount) -> line.append(' ').append(names.getOrDefault(uuid, uuid.toString()))
                            .append('=').append(amount));
                    lines.add(line.toString());
                }
                return (operations ? "" : "(operations off) ") + (lines.isEmpty() ? "no currencies" : String.join("; ", lines));
            }
            default -> throw new IllegalArgumentException("usage: " + usage);
        }
    }
}
