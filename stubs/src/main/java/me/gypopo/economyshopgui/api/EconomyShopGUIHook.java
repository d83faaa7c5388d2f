// Stand-in for EconomyShopGUI's static API me.gypopo.economyshopgui.api.EconomyShopGUIHook (prices from
// standin.plugins.EconomyShopGuiStandIn).
package me.gypopo.economyshopgui.api;

import java.util.Map;
import java.util.Optional;

import me.gypopo.economyshopgui.api.objects.SellPrice;

import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.ItemStack;

import standin.plugins.PriceTable;
import standin.plugins.StandInPlugins;

public final class EconomyShopGUIHook {

    private EconomyShopGUIHook() {
    }

    /** Empty when the shop does not sell the item; otherwise the price of the whole stack. */
    public static Optional<SellPrice> getSellPrice(OfflinePlayer player, ItemStack item) {
        double price = StandInPlugins.state("EconomyShopGUI", PriceTable.class).sellPrice(item);
        return price < 0 ? Optional.empty() : Optional.of(new SellPrice(Map.of("VAULT", price)));
    }
}
