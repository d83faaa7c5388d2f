// Stand-in for VortexStacker's dropped-item stack manager
// net.vortexdevelopment.vortexstacker.api.modules.stack.item.StackedItemManager.
package net.vortexdevelopment.vortexstacker.api.modules.stack.item;

import java.math.BigInteger;
import java.util.Map;

import org.bukkit.entity.Item;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import standin.plugins.StackAmounts;
import standin.plugins.StandInPlugins;

public class StackedItemManager {

    public StackedItem getStackedItem(Item item) {
        return stacks().amount(item) == null ? null : new StackedItem(item);
    }

    public StackedItem createStackedItem(Item item, BigInteger amount) {
        StackedItem stackedItem = new StackedItem(item);
        stacks().register(item, 1);
        stackedItem.setAmount(amount);
        return stackedItem;
    }

    /**
     * Moves as much of the stack as fits into the inventory, one full item stack at a time; the
     * entity is removed once nothing is left on it.
     */
    public void handleItemPickup(Inventory inventory, Item item) {
        StackedItem stackedItem = getStackedItem(item);
        if (stackedItem == null) {
            return;
        }
        int left = stackedItem.getAmount().min(BigInteger.valueOf(Integer.MAX_VALUE)).intValue();
        ItemStack template = item.getItemStack();
        int max = Math.max(1, template.getType().getMaxStackSize());
        while (left > 0) {
            ItemStack part = template.clone();
            part.setAmount(Math.min(max, left));
            Map<Integer, ItemStack> leftover = inventory.addItem(part);
            int refused = leftover.values().stream().mapToInt(ItemStack::getAmount).sum();
            left -= part.getAmount() - refused;
            if (refused > 0) {
                break;
            }
        }
        stackedItem.setAmount(BigInteger.valueOf(left));
        if (left <= 0) {
            item.remove();
        }
    }

    private static StackAmounts stacks() {
        return StandInPlugins.state("VortexStacker", StackAmounts.class);
    }
}
