// Stand-in for RoseStacker's stacked dropped item dev.rosewood.rosestacker.stack.StackedItem (its size is kept
// in standin.plugins.RoseStackerStandIn's state).
package dev.rosewood.rosestacker.stack;

import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

import standin.plugins.StackAmounts;
import standin.plugins.StandInPlugins;

public class StackedItem {

    private final Item item;
    private int stackSize;

    public StackedItem(int stackSize, Item item) {
        this.stackSize = stackSize;
        this.item = item;
    }

    public Item getItem() {
        return item;
    }

    public int getStackSize() {
        return stackSize;
    }

    public void setStackSize(int size) {
        stackSize = size;
        StandInPlugins.state("RoseStacker", StackAmounts.class).register(item, size);
    }

    /** Makes the entity's own stack show at most one full stack of the size. */
    public void updateItem() {
        ItemStack stack = item.getItemStack().clone();
        stack.setAmount(Math.max(1, Math.min(stackSize, stack.getType().getMaxStackSize())));
        item.setItemStack(stack);
    }

    public void updateDisplay() {
        StackAmounts.showAmount(item, stackSize);
    }
}
