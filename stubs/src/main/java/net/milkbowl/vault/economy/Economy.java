// Stand-in for Vault's economy service interface net.milkbowl.vault.economy.Economy (the members
// VHoppers calls; the provider is standin.plugins.VaultStandIn's ledger).
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {

    boolean has(OfflinePlayer player, double amount);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
