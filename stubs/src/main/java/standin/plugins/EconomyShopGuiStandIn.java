// Stand-in for the EconomyShopGUI plug-in: holds the sell-price table that
// me.gypopo.economyshopgui.api.EconomyShopGUIHook answers from.
// Console: plugin EconomyShopGUI price <MATERIAL> <unit> [name] | remove <MATERIAL> [name] | print
package standin.plugins;

import org.bukkit.plugin.java.JavaPlugin;

public final class EconomyShopGuiStandIn extends JavaPlugin implements StandInPlugin {

    private final PriceTable prices = new PriceTable();

    @Override
    public PriceTable state() {
        return prices;
    }
}
