/*
 * Adapts WildStacker's static API to the stacker contract. Availability only checks that
 * WildStacker is enabled, so API failures show up per call. Amount reads then fall back to the
 * entity stack and name, and a failed StackedItem lookup makes canSetAmount false and setAmount
 * fail. Unlike the other hooks, it never creates a StackedItem from a name.
 */
package hu.evviro.vhoppers.stacker;

import com.bgsoftware.wildstacker.api.WildStackerAPI;
import com.bgsoftware.wildstacker.api.objects.StackedItem;

import hu.evviro.vhoppers.VHoppersPlugin;

import lombok.RequiredArgsConstructor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Item;

@RequiredArgsConstructor
public final class WildStackerHook implements StackerHook {

    private final VHoppersPlugin plugin;

    @Override
    public String name() {
        return "WildStacker";
    }

    @Override
    public boolean isAvailable() {
        return Bukkit.getPluginManager().isPluginEnabled("WildStacker");
    }

    @Override
    public int getAmount(Item item) {
        try {
            // A reported amount below 1 is raised to 1; any Throwable from the API falls back to
            // the larger of the ItemStack amount and the name amount.
            return Math.max(1, WildStackerAPI.getItemAmount(item));
        } catch (Throwable throwable) {
            int fallback = Math.max(item.getItemStack().getAmount(), StackedItemNameUtil.readAmount(item));
            plugin.debug("WildStacker returned no item amount, fallback amount=" + fallback);
            return fallback;
        }
    }

    @Override
    public boolean canSetAmount(Item item) {
        return stackedItem(item) != null;
    }

    @Override
    public boolean setAmount(Item item, int amount) {
        // Zero or negative amounts remove the stack and count as success.
        if (amount <= 0) {
            remove(item);
            return true;
        }

        StackedItem stackedItem = stackedItem(item);
        if (stackedItem == null) {
            return false;
        }

        stackedItem.setStackAmount(amount, true);
        plugin.debug("WildStacker set stacked item amount to " + amount);
        return true;
    }

    @Override
    public void remove(Item item) {
        StackedItem stackedItem = stackedItem(item);
        if (stackedItem != null) {
            stackedItem.remove();
        }
        item.remove();
    }

    private StackedItem stackedItem(Item item) {
        try {
            return WildStackerAPI.getStackedItem(item);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
