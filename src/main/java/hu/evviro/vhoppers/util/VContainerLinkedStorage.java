/*
 * Adapts one owner's VContainerAPI storage to the LinkedStorage interface, so all reads, adds and
 * removals go to that owner's UUID. The contents come back as copies without null or air entries.
 * Adds can be checked by counting similar stacks before and after the API call when verifyAdds is
 * set, and otherwise they are assumed to succeed in full. Capacity is never queried, so
 * countInsertableAmount reports the full request. Without verifyAdds, storage that is too full
 * goes unnoticed.
 */
package hu.evviro.vhoppers.util;

import hu.evviro.vcontainer.api.VContainerAPI;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public final class VContainerLinkedStorage implements LinkedStorage {
    private final VContainerAPI api;
    private final UUID ownerId;
    private final boolean verifyAdds;

    public VContainerLinkedStorage(VContainerAPI api, UUID ownerId, boolean verifyAdds) {
        this.api = api;
        this.ownerId = ownerId;
        this.verifyAdds = verifyAdds;
    }

    @Override
    public List<ItemStack> contents() {
        return api.getItems(ownerId).stream()
                .filter(Objects::nonNull)
                .filter(item -> !item.getType().isAir())
                .map(ItemStack::clone)
                .toList();
    }

    /**
     * A null item reports 0 leftover and air reports its own amount. An exception from addItem
     * returns the whole request as leftover. With verification, the leftover is the request minus
     * the measured gain: 10 similar before, 16 requested and 20 after means 10 added and 6 left
     * over.
     */
    @Override
    public int addAndReturnLeftover(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return item == null ? 0 : item.getAmount();
        }
        int before = verifyAdds ? countSimilar(item) : 0;
        int requested = item.getAmount();
        try {
            api.addItem(ownerId, item.clone());
        } catch (RuntimeException ex) {
            return requested;
        }
        if (!verifyAdds) {
            return 0;
        }
        int added = Math.max(0, countSimilar(item) - before);
        return Math.max(0, requested - added);
    }

    /**
     * Does not check free space: any non-air template with a positive maxAmount reports maxAmount
     * as insertable.
     */
    @Override
    public int countInsertableAmount(ItemStack template, int maxAmount) {
        return template == null || template.getType().isAir() || maxAmount <= 0 ? 0 : maxAmount;
    }

    /**
     * Passes a one-item copy of the template as the lookup with the amount to take, and returns
     * whatever count takeItem reports.
     */
    @Override
    public int remove(ItemStack template, int amount) {
        if (template == null || template.getType().isAir() || amount <= 0) {
            return 0;
        }
        ItemStack lookup = template.clone();
        lookup.setAmount(1);
        return api.takeItem(ownerId, lookup, amount);
    }

    /**
     * Uses isSimilar, which ignores stack size, so stacks of the same item with different amounts
     * are all counted.
     */
    private int countSimilar(ItemStack template) {
        int amount = 0;
        for (ItemStack item : api.getItems(ownerId)) {
            if (item != null && !item.getType().isAir() && item.isSimilar(template)) {
                amount += item.getAmount();
            }
        }
        return amount;
    }
}
