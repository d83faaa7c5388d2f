// Stand-in for RoseStacker's API dev.rosewood.rosestacker.api.RoseStackerAPI (stacks from
// standin.plugins.RoseStackerStandIn).
package dev.rosewood.rosestacker.api;

import dev.rosewood.rosestacker.stack.StackedItem;

import org.bukkit.entity.Item;

import standin.plugins.StackAmounts;
import standin.plugins.StandInPlugins;

public final class RoseStackerAPI {

    private static final RoseStackerAPI INSTANCE = new RoseStackerAPI();

    private RoseStackerAPI() {
    }

    /** Throws while RoseStacker is not loaded, as the real API does before the plug-in enables. */
    public static RoseStackerAPI getInstance() {
        StandInPlugins.state("RoseStacker", StackAmounts.class);
        return INSTANCE;
    }

    public StackedItem getStackedItem(Item item) {
        Integer amount = stacks().amount(item);
        return amount == null ? null : new StackedItem(amount, item);
    }

    /**
     * tryStack is ignored: a new stack here never merges with nearby items, as RoseStacker may do
     * when it is true.
     */
    public StackedItem createItemStack(Item item, boolean tryStack) {
        if (item == null || !item.isValid()) {
            return null;
        }
        int amount = item.getItemStack().getAmount();
        stacks().register(item, amount);
        return new StackedItem(amount, item);
    }

    public void removeItemStack(StackedItem stackedItem) {
        stacks().unregister(stackedItem.getItem());
    }

    private static StackAmounts stacks() {
        return StandInPlugins.state("RoseStacker", StackAmounts.class);
    }
}
