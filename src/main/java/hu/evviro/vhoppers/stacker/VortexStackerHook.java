/*
 * Adapts VortexStacker's item manager to the stacker contract, with amounts held as BigInteger and
 * narrowed to int. Each operation looks up the StackedItem for the entity, creating one from the
 * name's shown amount when VortexStacker does not track it yet. Unlike the other hooks it also
 * handles inventory pickup: canPickupIntoInventory decides which items are handed over, and
 * pickupIntoInventory lets VortexStacker move them and reports whether anything is left.
 */
package hu.evviro.vhoppers.stacker;

import hu.evviro.vhoppers.VHoppersPlugin;

import java.math.BigInteger;

import lombok.RequiredArgsConstructor;

import net.vortexdevelopment.vortexstacker.api.VortexStackerApi;
import net.vortexdevelopment.vortexstacker.api.modules.stack.item.StackedItem;
import net.vortexdevelopment.vortexstacker.api.modules.stack.item.StackedItemManager;

import org.bukkit.Bukkit;
import org.bukkit.entity.Item;
import org.bukkit.inventory.Inventory;

@RequiredArgsConstructor
public final class VortexStackerHook implements StackerHook {

    private final VHoppersPlugin plugin;

    @Override
    public String name() {
        return "VortexStacker";
    }

    @Override
    public boolean isAvailable() {
        return Bukkit.getPluginManager().isPluginEnabled("VortexStacker")
                && itemManager() != null;
    }

    @Override
    public int getAmount(Item item) {
        StackedItem stackedItem = stackedItem(item);
        if (stackedItem == null) {
            int fallback = Math.max(item.getItemStack().getAmount(), StackedItemNameUtil.readAmount(item));
            plugin.debug("VortexStacker returned no StackedItem, fallback amount=" + fallback);
            return fallback;
        }

        // clamp caps huge stacks at Integer.MAX_VALUE and lifts zero or negative amounts to 1.
        return clamp(stackedItem.getAmount());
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

        stackedItem.setAmount(BigInteger.valueOf(amount));
        plugin.debug("VortexStacker set stacked item amount to " + amount);
        return true;
    }

    @Override
    public void remove(Item item) {
        StackedItem stackedItem = stackedItem(item);
        if (stackedItem != null) {
            // The stack amount is set to zero before the entity itself is removed.
            stackedItem.setAmount(BigInteger.ZERO);
        }
        item.remove();
    }

    @Override
    public boolean canPickupIntoInventory(Item item) {
        // Only items VortexStacker currently knows as stacked are handed over to it.
        return stackedItem(item) != null;
    }

    @Override
    public boolean pickupIntoInventory(Inventory inventory, Item item) {
        StackedItemManager itemManager = itemManager();
        // These checks run before the pickup; the stackedItem call may itself create a StackedItem
        // for a named but untracked entity.
        if (itemManager == null || stackedItem(item) == null || inventory == null) {
            return false;
        }

        // Consumed when the entity is gone or no amount is left on it. The stack's own amount is
        // read, since getAmount never reports less than 1.
        itemManager.handleItemPickup(inventory, item);
        plugin.debug("VortexStacker handled stacked item pickup into inventory.");
        StackedItem left = itemManager.getStackedItem(item);
        return item.isDead() || !item.isValid() || (left != null && left.getAmount().signum() <= 0);
    }

    private StackedItem stackedItem(Item item) {
        StackedItemManager manager = itemManager();
        if (manager == null) {
            return null;
        }

        // Like the other lookups, this can create and register a StackedItem; for example, a name
        // "Iron Ingot x64" creates one with amount 64.
        StackedItem stackedItem = manager.getStackedItem(item);
        if (stackedItem == null && StackedItemNameUtil.hasStackAmountName(item)) {
            stackedItem = manager.createStackedItem(item, BigInteger.valueOf(StackedItemNameUtil.readAmount(item)));
            plugin.debug("VortexStacker created missing StackedItem from visible stack amount.");
        }
        return stackedItem;
    }

    private StackedItemManager itemManager() {
        try {
            return VortexStackerApi.getItemManager();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Values above Integer.MAX_VALUE become MAX_VALUE; anything else is narrowed and raised to at
     * least 1, so zero reads as 1.
     */
    private int clamp(BigInteger amount) {
        if (amount.compareTo(BigInteger.valueOf(Integer.MAX_VALUE)) > 0) {
            return Integer.MAX_VALUE;
        }
        return Math.max(1, amount.intValue());
    }
}
