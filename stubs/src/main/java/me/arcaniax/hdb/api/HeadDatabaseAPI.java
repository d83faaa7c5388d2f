// Stand-in for HeadDatabase's API class me.arcaniax.hdb.api.HeadDatabaseAPI (VHoppers reaches it by reflection;
// heads from standin.plugins.HeadDatabaseStandIn).
package me.arcaniax.hdb.api;

import org.bukkit.inventory.ItemStack;

import standin.plugins.CustomItems;
import standin.plugins.StandInPlugins;

public class HeadDatabaseAPI {

    public HeadDatabaseAPI() {
    }

    /** A copy of the head with this id, or null when the database has none. */
    public ItemStack getItemHead(String id) {
        return StandInPlugins.state("HeadDatabase", CustomItems.class).find(id);
    }
}
