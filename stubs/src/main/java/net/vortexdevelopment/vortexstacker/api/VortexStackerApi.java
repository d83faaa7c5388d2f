// Stand-in for VortexStacker's static API net.vortexdevelopment.vortexstacker.api.VortexStackerApi (stacks from
// standin.plugins.VortexStackerStandIn).
package net.vortexdevelopment.vortexstacker.api;

import net.vortexdevelopment.vortexstacker.api.modules.stack.item.StackedItemManager;

import standin.plugins.StackAmounts;
import standin.plugins.StandInPlugins;

public final class VortexStackerApi {

    private static final StackedItemManager ITEM_MANAGER = new StackedItemManager();

    private VortexStackerApi() {
    }

    /** Throws while VortexStacker is not loaded. */
    public static StackedItemManager getItemManager() {
        StandInPlugins.state("VortexStacker", StackAmounts.class);
        return ITEM_MANAGER;
    }
}
