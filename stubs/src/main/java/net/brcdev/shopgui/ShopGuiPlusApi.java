// Stand-in for ShopGUI+'s static API net.brcdev.shopgui.ShopGuiPlusApi (prices from standin.plugins.ShopGuiPlusStandIn).
package net.brcdev.shopgui;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import standin.plugins.PriceTable;
import standin.plugins.StandInPlugins;

public final class ShopGuiPlusApi {

    private ShopGuiPlusApi() {
    }

    /** Price of the whole stack; -1 when the shop does not buy the item, as ShopGUI+ answers. */
    public static double getItemStackPriceSell(Player player, ItemStack item) {
        return StandInPlugins.state("ShopGUIPlus", PriceTable.class).sellPrice(item);
    }
}
