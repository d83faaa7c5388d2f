/*
 * Adapts RoseStacker's stacked items to the stacker contract, looking up the StackedItem for a
 * dropped item entity on each call. If RoseStacker does not track the entity but its name shows a
 * stack amount, a StackedItem is created with that amount, so later reads and writes go through
 * RoseStacker. When no StackedItem is found, amount reads fall back to the entity stack and name,
 * and setAmount reports failure.
 */
package hu.evviro.vhoppers.stacker;

import dev.rosewood.rosestacker.api.RoseStackerAPI;
import dev.rosewood.rosestacker.stack.StackedItem;

import hu.evviro.vhoppers.VHoppersPlugin;

import lombok.RequiredArgsConstructor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Item;

@RequiredArgsConstructor
public final class RoseStackerHook implements StackerHook {

    private final VHoppersPlugin plugin;

    @Override
    public String name() {
        return "RoseStacker";
    }

    @Override
    public boolean isAvailable() {
        return Bukkit.getPluginManager().isPluginEnabled("RoseStacker")
                && api() != null;
    }

    @Override
    public int getAmount(Item item) {
        StackedItem stackedItem = stackedItem(item);
        if (stackedItem == null) {
            int fallback = Math.max(item.getItemStack().getAmount(), StackedItemNameUtil.readAmount(item));
            plugin.debug("RoseStacker returned no StackedItem, fallback amount=" + fallback);
            return fallback;
        }

        // Reports at least 1 even if the stored size is zero or negative.
        return Math.max(1, stackedItem.getStackSize());
    }

    @Override
    public boolean canSetAmount(Item item) {
        return stackedItem(item) != null;
    }

    @Override
    public boolean setAmount(Item item, int amount) {
        if (amount <= 0) {
            remove(item);
            return true;
        }

        StackedItem stackedItem = stackedItem(item);
        if (stackedItem == null) {
            return false;
        }

        stackedItem.setStackSize(amount);
        // Item and display are refreshed after resizing so the entity and its shown name follow
        // the new size.
        stackedItem.updateItem();
        stackedItem.updateDisplay();
        plugin.debug("RoseStacker set stacked item amount to " + amount);
        return true;
    }

    @Override
    public void remove(Item item) {
        StackedItem stackedItem = stackedItem(item);
        if (stackedItem != null) {
            api().removeItemStack(stackedItem);
        }
        item.remove();
    }

    /**
     * Because this can create and register a StackedItem, even getAmount and canSetAmount may
     * change RoseStacker state for named but untracked entities.
     */
    private StackedItem stackedItem(Item item) {
        RoseStackerAPI api = api();
        if (api == null) {
            return null;
        }

        StackedItem stackedItem = api.getStackedItem(item);
        if (stackedItem == null && StackedItemNameUtil.hasStackAmountName(item)) {
            stackedItem = api.createItemStack(item, true);
            if (stackedItem != null) {
                stackedItem.setStackSize(StackedItemNameUtil.readAmount(item));
                stackedItem.updateItem();
                stackedItem.updateDisplay();
                plugin.debug("RoseStacker created missing StackedItem from visible stack amount.");
            }
        }

        return stackedItem;
    }

    private RoseStackerAPI api() {
        try {
            // Any Throwable, including a missing class, becomes null, so callers treat RoseStacker
            // as unavailable.
            return RoseStackerAPI.getInstance();
        } catch (Throwable ignored) {
            return null;
        }
    }
}
