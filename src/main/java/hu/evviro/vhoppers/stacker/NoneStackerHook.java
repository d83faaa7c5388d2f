/*
 * Fallback stacker that changes only the item entity's own ItemStack and also reads any amount
 * shown in its custom name.
 */
package hu.evviro.vhoppers.stacker;

import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public final class NoneStackerHook implements StackerHook {

    @Override
    public String name() {
        return "none";
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public int getAmount(Item item) {
        // A name such as "Diamond x200" on a one-item stack reports max(1, 200) = 200, so the
        // shown count wins when it is larger.
        return Math.max(item.getItemStack().getAmount(), StackedItemNameUtil.readAmount(item));
    }

    @Override
    public boolean canSetAmount(Item item) {
        // Refuses named stacks and stacks already above the material's max size; setAmount
        // separately rejects target amounts above that size.
        return !StackedItemNameUtil.hasStackAmountName(item)
                && item.getItemStack().getAmount() <= item.getItemStack().getMaxStackSize();
    }

    @Override
    public boolean setAmount(Item item, int amount) {
        // Zero or negative removes the entity and counts as success.
        if (amount <= 0) {
            item.remove();
            return true;
        }

        if (StackedItemNameUtil.hasStackAmountName(item)) {
            return false;
        }

        if (amount > item.getItemStack().getMaxStackSize()) {
            return false;
        }

        ItemStack itemStack = item.getItemStack();
        itemStack.setAmount(amount);
        item.setItemStack(itemStack);
        return true;
    }

    @Override
    public void remove(Item item) {
        item.remove();
    }
}
