// Stand-in for VortexStacker's stacked dropped item
// net.vortexdevelopment.vortexstacker.api.modules.stack.item.StackedItem (amount kept in
// standin.plugins.VortexStackerStandIn's state).
package net.vortexdevelopment.vortexstacker.api.modules.stack.item;

import java.math.BigInteger;

import org.bukkit.entity.Item;

import standin.plugins.StackAmounts;
import standin.plugins.StandInPlugins;

public class StackedItem {

    private final Item item;

    public StackedItem(Item item) {
        this.item = item;
    }

    public BigInteger getAmount() {
        Integer amount = stacks().amount(item);
        return BigInteger.valueOf(amount == null ? 0 : amount);
    }

    /** Zero or less ends the stack; otherwise the item's name shows the new amount. */
    public void setAmount(BigInteger amount) {
        if (amount.signum() <= 0) {
            stacks().unregister(item);
            return;
        }
        int value = amount.min(BigInteger.valueOf(Integer.MAX_VALUE)).intValue();
        stacks().register(item, value);
        StackAmounts.showAmount(item, value);
    }

    private static StackAmounts stacks() {
        return StandInPlugins.state("VortexStacker", StackAmounts.class);
    }
}
