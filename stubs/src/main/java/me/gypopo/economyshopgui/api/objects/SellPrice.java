// Stand-in for EconomyShopGUI's me.gypopo.economyshopgui.api.objects.SellPrice (prices per economy; keyed by
// economy name here).
package me.gypopo.economyshopgui.api.objects;

import java.util.Map;

public class SellPrice {

    private final Map<String, Double> prices;

    public SellPrice(Map<String, Double> prices) {
        this.prices = prices;
    }

    public Map<String, Double> getPrices() {
        return prices;
    }
}
