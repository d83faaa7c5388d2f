/*
 * Moves money between players and one of three currency backends chosen by a text spec: a Vault
 * economy, an ExcellentEconomy (CoinsEngine) currency, or a custom currency run through console
 * commands set in the currencies config. CurrencyRef.parse turns the spec into a type and an id,
 * and withdraw, deposit, displayName and formatPrice each switch on that type. Service providers
 * and config values are looked up again on every call, so nothing is cached between calls.
 * depositScheduled runs deposit through the FoliaLib scheduler on the next tick and hands back its
 * outcome as a future.
 */
package hu.evviro.vhoppers.util;

import hu.evviro.vhoppers.VHoppersPlugin;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

import su.nightexpress.excellenteconomy.api.ExcellentEconomyAPI;
import su.nightexpress.excellenteconomy.api.currency.operation.NotificationTarget;
import su.nightexpress.excellenteconomy.api.currency.operation.OperationContext;

public final class EconomyUtil {
    /**
     * This format uses thousands grouping and at most two decimals. For example, 1234.5 becomes
     * "1,234.5" and 3.0 becomes "3". Formatters are kept per thread, since prices are shown and
     * charged on several region threads at once.
     */
    private static final ThreadLocal<DecimalFormat> FORMAT = ThreadLocal.withInitial(() -> new DecimalFormat("#,##0.##"));
    /**
     * Amounts handed to currency commands: no grouping and a dot for decimals whatever the server's
     * locale, e.g. 1234.5.
     */
    private static final ThreadLocal<DecimalFormat> COMMAND_FORMAT = ThreadLocal.withInitial(() -> new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ROOT)));

    private EconomyUtil() {
    }

    /**
     * Returns true without charging anything when the amount is zero or negative, or when
     * settings.require-economy is false (the default is true). Otherwise it returns the backend's
     * own result. Unlike deposit, it accepts only an online Player.
     */
    public static boolean withdraw(VHoppersPlugin plugin, Player player, String currencySpec, double amount) {
        if (amount <= 0) {
            return true;
        }
        if (!plugin.getConfig().getBoolean("settings.require-economy", true)) {
            return true;
        }
        CurrencyRef currency = CurrencyRef.parse(currencySpec);
        return switch (currency.type()) {
            case VAULT -> withdrawVault(plugin, player, amount);
            case COINS_ENGINE -> withdrawCoinsEngine(plugin, player, currency.id(), amount);
            case CUSTOM -> withdrawCustom(plugin, player, currency.id(), amount);
        };
    }

    /**
     * Does not consult settings.require-economy, so payouts still go through the backend when
     * charging is switched off.
     */
    public static boolean deposit(VHoppersPlugin plugin, OfflinePlayer player, String currencySpec, double amount) {
        if (amount <= 0) {
            return true;
        }
        CurrencyRef currency = CurrencyRef.parse(currencySpec);
        return switch (currency.type()) {
            case VAULT -> depositVault(plugin, player, amount);
            // CoinsEngine deposits need an online Player, so an offline player gets false and the
            // API is never called.
            case COINS_ENGINE -> player instanceof Player online && depositCoinsEngine(plugin, online, currency.id(), amount);
            case CUSTOM -> depositCustom(plugin, player, currency.id(), amount);
        };
    }

    public static CompletableFuture<Boolean> depositScheduled(VHoppersPlugin plugin, OfflinePlayer player,
                                                              String currencySpec, double amount) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        // Any Throwable from deposit is caught and the future completes with false, so callers
        // never see an exceptional completion.
        plugin.foliaLib().getScheduler().runNextTick(task -> {
            try {
                result.complete(deposit(plugin, player, currencySpec, amount));
            } catch (Throwable throwable) {
                plugin.debug("Scheduled deposit failed: " + throwable.getMessage());
                result.complete(false);
            }
        });
        return result;
    }

    /**
     * Vault reads "Vault.name" and falls back to "Vault". A CoinsEngine currency falls back to
     * "CoinsEngine:<id>" and a custom one to its id. A bare custom spec has already been
     * lowercased by parse.
     */
    public static String displayName(VHoppersPlugin plugin, String currencySpec) {
        CurrencyRef currency = CurrencyRef.parse(currencySpec);
        return switch (currency.type()) {
            case VAULT -> currencyName(plugin, "Vault", "Vault");
            case COINS_ENGINE -> currencyName(plugin, currency.id(), "CoinsEngine:" + currency.id());
            case CUSTOM -> plugin.configManager().currencies().getString(currency.id() + ".name", currency.id());
        };
    }

    /**
     * With Vault's default format "{amount} $", 1234.5 gives "1,234.5 $". A format without
     * {amount} is a prefix, so "$" gives "$3". A blank format gives the amount, a space, then the
     * display name.
     */
    public static String formatPrice(VHoppersPlugin plugin, String currencySpec, double amount) {
        CurrencyRef currency = CurrencyRef.parse(currencySpec);
        String amountText = FORMAT.get().format(amount);
        String format = currencyFormat(plugin, currency);
        if (format.isBlank()) {
            return amountText + " " + displayName(plugin, currencySpec);
        }
        if (format.contains("{amount}")) {
            return format.replace("{amount}", amountText);
        }
        return format + amountText;
    }

    private static String currencyName(VHoppersPlugin plugin, String id, String fallback) {
        return plugin.configManager().currencies().getString(id + ".name", fallback);
    }

    private static String currencyFormat(VHoppersPlugin plugin, CurrencyRef currency) {
        return switch (currency.type()) {
            // Only Vault has a non-empty default, so the other types drop to the name-based
            // fallback in formatPrice until a prefix is configured.
            case VAULT -> plugin.configManager().currencies().getString("Vault.prefix", "{amount} $");
            case COINS_ENGINE -> plugin.configManager().currencies().getString(currency.id() + ".prefix", "");
            case CUSTOM -> plugin.configManager().currencies().getString(currency.id() + ".prefix", "");
        };
    }

    /**
     * Balance is checked with has() before withdrawPlayer, so a short balance returns false
     * without attempting a transaction.
     */
    private static boolean withdrawVault(VHoppersPlugin plugin, OfflinePlayer player, double amount) {
        RegisteredServiceProvider<Economy> registration = plugin.getServer().getServicesManager().getRegistration(Economy.class);
        if (registration == null) {
            return false;
        }
        Economy economy = registration.getProvider();
        if (economy == null || !economy.has(player, amount)) {
            return false;
        }
        EconomyResponse response = economy.withdrawPlayer(player, amount);
        return response.transactionSuccess();
    }

    private static boolean depositVault(VHoppersPlugin plugin, OfflinePlayer player, double amount) {
        RegisteredServiceProvider<Economy> registration = plugin.getServer().getServicesManager().getRegistration(Economy.class);
        if (registration == null) {
            return false;
        }
        Economy economy = registration.getProvider();
        if (economy == null) {
            return false;
        }
        EconomyResponse response = economy.depositPlayer(player, amount);
        return response.transactionSuccess();
    }

    /**
     * Returns false unless the API is registered, can currently perform operations and knows the
     * currency id. The balance is then compared before withdrawing.
     */
    private static boolean withdrawCoinsEngine(VHoppersPlugin plugin, Player player, String currencyId, double amount) {
        RegisteredServiceProvider<ExcellentEconomyAPI> registration = plugin.getServer().getServicesManager()
                .getRegistration(ExcellentEconomyAPI.class);
        if (registration == null) {
            return false;
        }
        ExcellentEconomyAPI api = registration.getProvider();
        if (api == null || !api.canPerformOperations() || !api.hasCurrency(currencyId)) {
            return false;
        }
        if (api.getBalance(player, currencyId) < amount) {
            return false;
        }
        // The four listed targets get no notification, so the charge stays silent for the player,
        // the executor and both logs.
        OperationContext context = OperationContext.custom("VHoppers").silentFor(
                NotificationTarget.USER,
                NotificationTarget.EXECUTOR,
                NotificationTarget.CONSOLE_LOGGER,
                NotificationTarget.FILE_LOGGER
        );
        return api.withdraw(player, currencyId, amount, context);
    }

    /**
     * Applies the same availability checks as withdrawCoinsEngine but does no balance check before
     * depositing.
     */
    private static boolean depositCoinsEngine(VHoppersPlugin plugin, Player player, String currencyId, double amount) {
        RegisteredServiceProvider<ExcellentEconomyAPI> registration = plugin.getServer().getServicesManager()
                .getRegistration(ExcellentEconomyAPI.class);
        if (registration == null) {
            return false;
        }
        ExcellentEconomyAPI api = registration.getProvider();
        if (api == null || !api.canPerformOperations() || !api.hasCurrency(currencyId)) {
            return false;
        }
        OperationContext context = OperationContext.custom("VHoppers").silentFor(
                NotificationTarget.USER,
                NotificationTarget.EXECUTOR,
                NotificationTarget.CONSOLE_LOGGER,
                NotificationTarget.FILE_LOGGER
        );
        return api.deposit(player, currencyId, amount, context);
    }

    /**
     * Reads "<id>.take-command" and returns false when it is blank. With "eco take %player%
     * %amount%" and 12.5, the console runs "eco take <name> 12.5". The result is whatever
     * dispatchCommand returns.
     */
    private static boolean withdrawCustom(VHoppersPlugin plugin, Player player, String currencyId, double amount) {
        String path = currencyId + ".";
        String command = plugin.configManager().currencies().getString(path + "take-command", "");
        if (command.isBlank()) {
            return false;
        }
        String placeholder = plugin.configManager().currencies().getString(path + "placeholder", "");
        // A failed check stops the command from being dispatched. When the check cannot run, it
        // passes and the command still runs.
        if (!hasEnoughPlaceholderBalance(plugin, player, placeholder, amount)) {
            return false;
        }
        ConsoleCommandSender console = plugin.getServer().getConsoleSender();
        return Bukkit.dispatchCommand(console, command
                .replace("%player%", player.getName())
                .replace("%uuid%", player.getUniqueId().toString())
                .replace("%amount%", COMMAND_FORMAT.get().format(amount)));
    }

    /**
     * Uses "<id>.give-command" with no balance check. Since an offline player's name may be null,
     * %player% falls back to the UUID text.
     */
    private static boolean depositCustom(VHoppersPlugin plugin, OfflinePlayer player, String currencyId, double amount) {
        String path = currencyId + ".";
        String command = plugin.configManager().currencies().getString(path + "give-command", "");
        if (command.isBlank()) {
            return false;
        }
        ConsoleCommandSender console = plugin.getServer().getConsoleSender();
        return Bukkit.dispatchCommand(console, command
                .replace("%player%", player.getName() == null ? player.getUniqueId().toString() : player.getName())
                .replace("%uuid%", player.getUniqueId().toString())
                .replace("%amount%", COMMAND_FORMAT.get().format(amount)));
    }

    /**
     * Returns false only when a number is actually read and it is below the amount. A blank
     * placeholder, PlaceholderAPI being disabled, or any exception during the lookup all count as
     * enough. The API is reached by reflection, so this class has no compile-time reference to
     * PlaceholderAPI.
     */
    private static boolean hasEnoughPlaceholderBalance(VHoppersPlugin plugin, Player player, String placeholder, double amount) {
        if (placeholder == null || placeholder.isBlank()) {
            return true;
        }
        if (!plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            return true;
        }
        try {
            Class<?> placeholderApi = Class.forName("me.clip.placeholderapi.PlaceholderAPI");
            Method setPlaceholders = placeholderApi.getMethod("setPlaceholders", org.bukkit.OfflinePlayer.class, String.class);
            Object value = setPlaceholders.invoke(null, player, placeholder);
            // Text with no digits parses to 0, so any positive amount is then refused.
            double balance = parseNumber(String.valueOf(value));
            return balance >= amount;
        } catch (Exception ex) {
            plugin.debug("Custom currency placeholder check failed for " + placeholder + ": " + ex.getMessage());
            return true;
        }
    }

    private static double parseNumber(String raw) {
        // All characters except digits, comma, dot and minus are dropped. The last mark is the
        // decimal point unless it repeats, and every other mark groups thousands: "12,5 coins"
        // becomes "12.5", "1,234.56" becomes "1234.56" and "1.234.567" becomes "1234567". An empty
        // or unparsable result counts as 0.
        String normalized = raw.replaceAll("[^0-9,.-]", "");
        // Takes the index of whichever mark comes last, comma or dot. It is -1 when neither
        // appears.
        int decimal = Math.max(normalized.lastIndexOf(','), normalized.lastIndexOf('.'));
        // The mark counts as decimal only if this is its sole occurrence. The short-circuit keeps
        // charAt from being called with -1. When it is not decimal, the split point moves to the
        // end so no fraction remains.
        if (decimal < 0 || normalized.indexOf(normalized.charAt(decimal)) != decimal) decimal = normalized.length();
        // "1.234,5" splits at index 5. The head "1.234" loses its marks and the tail ",5" becomes
        // ".5", giving "1234.5". A leading minus stays, so "-3,5" gives "-3.5".
        normalized = normalized.substring(0, decimal).replaceAll("[,.]", "") + normalized.substring(decimal).replace(",", ".");
        // Covers leftovers such as "-" or "." from inputs like "- coins", which parseDouble would
        // reject.
        if (normalized.isBlank() || normalized.equals("-") || normalized.equals(".")) {
            return 0.0;
        }
        try {
            return Double.parseDouble(normalized);
        } catch (NumberFormatException ex) {
            return 0.0;
        }
    }

    /**
     * COINS_ENGINE covers specs with either the CoinsEngine or the ExcellentEconomy prefix.
     */
    private enum CurrencyType {
        VAULT,
        COINS_ENGINE,
        CUSTOM
    }

    private record CurrencyRef(CurrencyType type, String id) {
        /**
         * Null, blank or "vault" in any case maps to Vault. The split is at the first colon only,
         * so "CoinsEngine:gems" gives COINS_ENGINE "gems". "ExcellentEconomy:gems" gives the same.
         * "Custom:Tokens" keeps its case as CUSTOM "Tokens".
         */
        private static CurrencyRef parse(String raw) {
            if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("Vault")) {
                return new CurrencyRef(CurrencyType.VAULT, "Vault");
            }
            String[] split = raw.split(":", 2);
            if (split.length == 2 && split[0].equalsIgnoreCase("CoinsEngine")) {
                return new CurrencyRef(CurrencyType.COINS_ENGINE, split[1]);
            }
            if (split.length == 2 && split[0].equalsIgnoreCase("ExcellentEconomy")) {
                return new CurrencyRef(CurrencyType.COINS_ENGINE, split[1]);
            }
            if (split.length == 2 && split[0].equalsIgnoreCase("Custom")) {
                return new CurrencyRef(CurrencyType.CUSTOM, split[1]);
            }
            // Any other spec becomes a custom currency named by the whole string in lower case.
            // "Tokens" gives "tokens", and "Other:x" gives "other:x".
            return new CurrencyRef(CurrencyType.CUSTOM, raw.toLowerCase(Locale.ROOT));
        }
    }
}
