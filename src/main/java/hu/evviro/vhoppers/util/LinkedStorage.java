package hu.evviro.vhoppers.util;

import java.util.List;
import java.util.function.Predicate;

import org.bukkit.inventory.ItemStack;

public interface LinkedStorage {
    List<ItemStack> contents();

    /** Adds the source stack and returns how many items could not be stored. */
    int addAndReturnLeftover(ItemStack item);

    /** Counts how much of the template, up to maxAmount, can be inserted. */
    int countInsertableAmount(ItemStack template, int maxAmount);

    /** Removes up to amount items matching the template and returns the number actually removed. */
    int remove(ItemStack template, int amount);

    /** Adds a counted amount as stacks and returns the leftover amount. */
    default int addAmountAndReturnLeftover(ItemStack template, int amount) {
        // Invalid input stores nothing and reports the whole amount as leftover.
        if (template == null || template.getType().isAir() || amount <= 0) {
            return amount;
        }
        int remaining = amount;
        int maxStack = Math.max(1, template.getMaxStackSize());
        // Offers one max-size chunk at a time, so 150 with a stack size of 64 goes in as 64, 64
        // and 22. The loop stops when a chunk moves nothing, which ends it once the storage is
        // full.
        while (remaining > 0) {
            ItemStack part = template.clone();
            part.setAmount(Math.min(maxStack, remaining));
            int leftover = addAndReturnLeftover(part);
            int moved = part.getAmount() - leftover;
            remaining -= moved;
            if (moved <= 0) {
                break;
            }
        }
        return remaining;
    }

    /** Counts the items accepted by the predicate. */
    default int countMatching(Predicate<ItemStack> predicate) {
        int amount = 0;
        for (ItemStack item : contents()) {
            if (item != null && !item.getType().isAir() && predicate.test(item)) {
                amount += item.getAmount();
            }
        }
        return amount;
    }

    default int removeMatching(Predicate<ItemStack> predicate, int amount) {
        int remaining = amount;
        for (ItemStack item : contents()) {
            if (remaining <= 0) {
                break;
            }
            if (item == null || item.getType().isAir() || !predicate.test(item)) {
                continue;
            }
            // Removal uses a one-item copy as the key and is capped at this stack's size. The
            // method returns the total removed.
            ItemStack template = item.clone();
            template.setAmount(1);
            remaining -= remove(template, Math.min(remaining, item.getAmount()));
        }
        return amount - remaining;
    }
}
