// Stand-in for WildStacker's static API com.bgsoftware.wildstacker.api.WildStackerAPI (amounts from
// standin.plugins.WildStackerStandIn).
package com.bgsoftware.wildstacker.api;

import com.bgsoftware.wildstacker.api.objects.StackedItem;

import org.bukkit.entity.Item;

import standin.plugins.StackAmounts;
import standin.plugins.StandInPlugins;

public final class WildStackerAPI {

    private WildStackerAPI() {
    }

    public static int getItemAmount(Item item) {
        Integer amount = stacks().amount(item);
        return amount == null ? item.getItemStack().getAmount() : amount;
    }

    /** WildStacker wraps every dropped item; null only for an item it does not stack. */
    public static StackedItem getStackedItem(Item item) {
        return stacks().amount(item) == null ? null : new WildStackedItem(item);
    }

    private static StackAmounts stacks() {
        return StandInPlugins.state("WildStacker", StackAmounts.class);
    }

    private record WildStackedItem(Item item) implements StackedItem {

        @Override
        public void setStackAmount(int stackAmount, boolean updateName) {
            stacks().register(item, stackAmount);
            if (updateName) {
                StackAmounts.showAmount(item, stackAmount);
            }
        }

        @Override
        public void remove() {
            stacks().unregister(item);
            item.remove();
        }
    }
}
