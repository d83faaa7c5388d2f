// Stand-in for the Oraxen plug-in: the custom-item registry io.th0rgal.oraxen.api.OraxenItems reads.
// Console: plugin Oraxen add <id> <MATERIAL> [display name] | remove <id> | put <world> x y z <id> [n] | print
package standin.plugins;

import org.bukkit.plugin.java.JavaPlugin;

public final class OraxenStandIn extends JavaPlugin implements StandInPlugin {

    private final CustomItems items = new CustomItems("oraxen", null);

    @Override
    public CustomItems state() {
        return items;
    }
}
