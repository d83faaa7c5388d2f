package hu.evviro.vhoppers.stacker;

import org.bukkit.entity.Item;
import org.bukkit.inventory.Inventory;

/**
 * VHoppers-owned stacker API.
 *
 * It answers:
 * 1. How big is this stack?
 * 2. Can this stack be changed directly?
 * 3. Can this stack be handled by the external stacker plugin?
 * 4. Remove this stack entity safely.
 */
public interface StackerHook {

    String name();

    boolean isAvailable();

    int getAmount(Item item);

    /**
     * False means setAmount is not expected to apply a new amount to this item.
     */
    boolean canSetAmount(Item item);

    /**
     * Zero or less removes the item and returns true; false means the amount was left unchanged.
     */
    boolean setAmount(Item item, int amount);

    void remove(Item item);

    /**
     * Whether the stacker should be asked to collect this item into an inventory.
     * Returns false unless the hook overrides it.
     */
    default boolean canPickupIntoInventory(Item item) {
        return false;
    }

    /**
     * Lets the stacker move the item into the target inventory.
     * Returns true when the stack has been fully consumed.
     */
    default boolean pickupIntoInventory(Inventory target, Item item) {
        return false;
    }
}
