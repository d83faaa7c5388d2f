/*
 * Picks one stacker hook from the "stacker" config value and forwards every stack query and change
 * to it. reload swaps the hook and falls back to the entity-based NoneStackerHook when the chosen
 * plugin is not available. The constructor runs reload once, so a hook is always set before any
 * call.
 */
package hu.evviro.vhoppers.stacker;

import hu.evviro.vhoppers.VHoppersPlugin;

import org.bukkit.entity.Item;
import org.bukkit.inventory.Inventory;

public final class StackerManager {

    private final VHoppersPlugin plugin;
    private StackerHook hook = new NoneStackerHook();

    public StackerManager(VHoppersPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        StackerType configured = StackerType.fromConfig(plugin.getConfig().getString("stacker", "none"));
        // The switch covers every StackerType, so no default branch is needed; unknown config text
        // already maps to NONE.
        hook = switch (configured) {
            case VORTEXSTACKER -> new VortexStackerHook(plugin);
            case ROSESTACKER -> new RoseStackerHook(plugin);
            case WILDSTACKER -> new WildStackerHook(plugin);
            case NONE -> new NoneStackerHook();
        };

        if (!hook.isAvailable()) {
            plugin.getLogger().warning("Configured stacker '" + configured + "' is not available. Falling back to none.");
            hook = new NoneStackerHook();
        }

        plugin.debug("Active stacker hook: " + hook.name());
    }

    public String activeHookName() {
        return hook.name();
    }

    public int getAmount(Item item) {
        // Takes the larger of the hook's amount and the name-derived amount, so a visible "x500"
        // name still counts when the hook reports less.
        return Math.max(hook.getAmount(item), StackedItemNameUtil.readAmount(item));
    }

    public boolean canSetAmount(Item item) {
        return hook.canSetAmount(item);
    }

    public boolean setAmount(Item item, int amount) {
        return hook.setAmount(item, amount);
    }

    public void remove(Item item) {
        hook.remove(item);
    }

    /** See {@link StackerHook#canPickupIntoInventory(Item)}. */
    public boolean canPickupIntoInventory(Item item) {
        return hook.canPickupIntoInventory(item);
    }

    /** See {@link StackerHook#pickupIntoInventory(Inventory, Item)}. */
    public boolean pickupIntoInventory(Inventory target, Item item) {
        return hook.pickupIntoInventory(target, item);
    }
}
