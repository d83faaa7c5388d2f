/*
 * Creates the one ModuleItemFactory for the plugin and returns that same instance from items().
 */
package hu.evviro.vhoppers.module;

import hu.evviro.vhoppers.VHoppersPlugin;

public final class ModuleManager {
    private final ModuleItemFactory itemFactory;

    public ModuleManager(VHoppersPlugin plugin) {
        this.itemFactory = new ModuleItemFactory(plugin);
    }

    public ModuleItemFactory items() {
        return itemFactory;
    }
}
