// Stand-in for the CoinsEngine (ExcellentEconomy) plug-in: on enable it registers a
// su.nightexpress.excellenteconomy.api.ExcellentEconomyAPI service backed by a multi-currency ledger.
// Like CoinsEngine, each currency gets a command: /<id> give|take <player> <amount>.
// Console: plugin CoinsEngine currency <id> | set|give <player> <currency> <amount>
//          | balance <player> <currency> | operations on|off | print
package standin.plugins;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInServer;
import su.nightexpress.excellenteconomy.api.ExcellentEconomyAPI;
import su.nightexpress.excellenteconomy.api.currency.operation.OperationContext;

public final class CoinsEngineStandIn extends JavaPlugin implements StandInPlugin {

    private final Ledger ledger = new Ledger(null);

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(ExcellentEconomyAPI.class, new LedgerApi(), this, ServicePriority.Normal);
        ledger.onNewCurrency(id -> ((StandInServer) getServer()).registerCommand("coinsengine", new CurrencyCommand(id)));
    }

    private final class CurrencyCommand extends Command {
        private CurrencyCommand(String currency) {
            super(currency);
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            if (args.length != 3 || !(args[0].equals("give") || args[0].equals("take"))) {
                sender.sendMessage("Usage: /" + getName() + " give|take <player> <amount>");
                return false;
            }
            OfflinePlayer player = ConsoleArgs.player(args[1]);
            double amount = ConsoleArgs.number(args[2]);
            boolean done = ledger.change(player, getName(), args[0].equals("give") ? amount : -amount);
            sender.sendMessage(done ? player.getName() + " has " + ledger.balance(player, getName()) + " " + getName() : "Not enough " + getName());
            return done;
        }
    }

    @Override
    public Ledger state() {
        return ledger;
    }

    private final class LedgerApi implements ExcellentEconomyAPI {

        @Override
        public boolean canPerformOperations() {
            return ledger.operations();
        }

        @Override
        public boolean hasCurrency(String currencyId) {
            return ledger.hasCurrency(currencyId);
        }

        @Override
        public double getBalance(Player player, String currencyId) {
            return ledger.balance(player, currencyId);
        }

        @Override
        public boolean withdraw(Player player, String currencyId, double amount, OperationContext context) {
            return ledger.operations() && amount >= 0 && ledger.change(player, currencyId, -amount);
        }

        @Override
        public boolean deposit(Player player, String currencyId, double amount, OperationContext context) {
            return ledger.operations() && amount >= 0 && ledger.change(player, currencyId, amount);
        }
    }
}
