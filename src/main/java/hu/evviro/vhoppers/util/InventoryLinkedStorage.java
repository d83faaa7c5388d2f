package hu.evviro.vhoppers.util;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * A linked container's own inventory (for a double chest, the whole double inventory). The
 * inventory helpers in ContainerUtil do the work.
 */
public record InventoryLinkedStorage(Inventory inventory) implements LinkedStorage {

    @Override
    public List<ItemStack> contents() {
        // Returns clones: the inventory hands out live stacks, and callers reuse an element as a
        // template after removing items from the inventory.
        return Arrays.stream(inventory.getStorageContents())
                .filter(Objects::nonNull)
                .filter(item -> !item.getType().isAir())
                .map(ItemStack::clone)
                .toList();
    }

    @Override
    public int addAndReturnLeftover(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            // Same convention as VContainerLinkedStorage: null leaves nothing over, air reports its
            // own amount.
            return item == null ? 0 : item.getAmount();
        }
        // ContainerUtil gives the leftover stack, or null when everything fit.
        ItemStack leftover = ContainerUtil.addAndReturnLeftover(inventory, item);
        return leftover == null ? 0 : leftover.getAmount();
    }

    @Override
    public int addAmountAndReturnLeftover(ItemStack template, int amount) {
        return ContainerUtil.addAmountAndReturnLeftover(inventory, template, amount);
    }

    @Override
    public int countInsertableAmount(ItemStack template, int maxAmount) {
        return ContainerUtil.countInsertableAmount(inventory, template, maxAmount);
    }

    @Override
    public int remove(ItemStack template, int amount) {
        if (template == null || template.getType().isAir() || amount <= 0) {
            return 0;
        }
        // removeItem matches similar stacks whatever their amount and spreads the request over
        // several slots; what it could not find comes back as leftover.
        ItemStack request = template.clone();
        request.setAmount(amount);
        int missing = inventory.removeItem(request).values().stream().mapToInt(ItemStack::getAmount).sum();
        return amount - missing;
    }
}
