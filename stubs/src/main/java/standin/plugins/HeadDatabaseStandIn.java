// Stand-in for the HeadDatabase plug-in: the heads (PLAYER_HEAD items by id) HeadDatabaseAPI answers with.
// Console: plugin HeadDatabase add <id> [display name] | remove <id> | put <world> x y z <id> [n] | print
package standin.plugins;

import org.bukkit.Material;
import org.bukkit.plugin.java.JavaPlugin;

public final class HeadDatabaseStandIn extends JavaPlugin implements StandInPlugin {

    private final CustomItems heads = new CustomItems("headdatabase", Material.PLAYER_HEAD);

    @Override
    public CustomItems state() {
        return heads;
    }
}
