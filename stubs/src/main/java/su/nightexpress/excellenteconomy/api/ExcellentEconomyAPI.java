// Stand-in for the CoinsEngine (ExcellentEconomy) service interface su.nightexpress.excellenteconomy.api.ExcellentEconomyAPI
// (the members VHoppers calls; the provider is standin.plugins.CoinsEngineStandIn's ledger).
package su.nightexpress.excellenteconomy.api;

import org.bukkit.entity.Player;

import su.nightexpress.excellenteconomy.api.currency.operation.OperationContext;

public interface ExcellentEconomyAPI {

    boolean canPerformOperations();

    boolean hasCurrency(String currencyId);

    double getBalance(Player player, String currencyId);

    boolean withdraw(Player player, String currencyId, double amount, OperationContext context);

    boolean deposit(Player player, String currencyId, double amount, OperationContext context);
}
