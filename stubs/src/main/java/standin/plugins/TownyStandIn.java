// Stand-in for the Towny plug-in: the towns, claimed chunks and residents PlayerCacheUtil answers from.
// Console: plugin Towny claim <town> <world> <cx> <cz> | unclaim <world> <cx> <cz> | resident|unresident <town> <player>
//          | outsiders <town> <build|destroy|switch|item_use> on|off | print
package standin.plugins;

import org.bukkit.plugin.java.JavaPlugin;

public final class TownyStandIn extends JavaPlugin implements StandInPlugin {

    private final Towns towns = new Towns();

    @Override
    public Towns state() {
        return towns;
    }
}
