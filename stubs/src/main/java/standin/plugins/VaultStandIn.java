// Stand-in for the Vault plug-in (with an economy provider behind it): on enable it registers a
// net.milkbowl.vault.economy.Economy service backed by a balance ledger.
// Console: plugin Vault set|give <player> <amount> | balance <player> | print
package standin.plugins;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Balances live in the Ledger under the currency name Vault. The Economy registered on enable
 * reads and changes them through that ledger. A negative amount, or a change the ledger refuses,
 * gets a FAILURE response that carries the resulting balance.
 */
public final class VaultStandIn extends JavaPlugin implements StandInPlugin {

    private static final String CURRENCY = "Vault";

    private final Ledger ledger = new Ledger(CURRENCY);

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(Economy.class, new LedgerEconomy(), this, ServicePriority.Normal);
    }

    @Override
    public Ledger state() {
        return ledger;
    }

    private final class LedgerEconomy implements Economy {

        @Override
        public boolean has(OfflinePlayer player, double amount) {
            return ledger.balance(player, CURRENCY) >= amount;
        }

        @Override
        public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            if (amount < 0) {
                return response(player, amount, "Cannot withdraw negative funds");
            }
            return response(player, amount, ledger.change(player, CURRENCY, -amount) ? null : "Insufficient funds");
        }

        @Override
        public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            if (amount < 0) {
                return response(player, amount, "Cannot deposit negative funds");
            }
            return response(player, amount, ledger.change(player, CURRENCY, amount) ? null : "Deposit refused");
        }

        private EconomyResponse response(OfflinePlayer player, double amount, String error) {
            return new EconomyResponse(amount, ledger.balance(player, CURRENCY),
                    error == null ? EconomyResponse.ResponseType.SUCCESS : EconomyResponse.ResponseType.FAILURE,
                    error == null ? "" : error);
        }
    }
}
