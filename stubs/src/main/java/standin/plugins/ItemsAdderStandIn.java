// Stand-in for the ItemsAdder plug-in: the custom-item registry dev.lone.itemsadder.api.CustomStack reads.
// Console: plugin ItemsAdder add <id> <MATERIAL> [display name] | remove <id> | put <world> x y z <id> [n] | print
package standin.plugins;

import org.bukkit.plugin.java.JavaPlugin;

public final class ItemsAdderStandIn extends JavaPlugin implements StandInPlugin {

    private final CustomItems items = new CustomItems("itemsadder", null);

    @Override
    public CustomItems state() {
        return items;
    }
}
