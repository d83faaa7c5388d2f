// Stand-in for the ShopGUI+ plug-in: holds the sell-price table that
// net.brcdev.shopgui.ShopGuiPlusApi answers from.
// Console: plugin ShopGUIPlus price <MATERIAL> <unit> [name] | remove <MATERIAL> [name] | print
package standin.plugins;

import org.bukkit.plugin.java.JavaPlugin;

public final class ShopGuiPlusStandIn extends JavaPlugin implements StandInPlugin {

    private final PriceTable prices = new PriceTable();

    @Override
    public PriceTable state() {
        return prices;
    }
}
