// Stand-in for the HeadDatabase plug-in: the heads (PLAYER_HEAD items by id) HeadDatabaseAPI answers with.
// Console: plugin HeadDatabase add <id> [display name] | remove <id> | print
package standin.plugins;

import org.bukkit.Material;
import org.bukkit.plugin.java.JavaPlugin;

public final class HeadDatabaseStandIn extends JavaPlugin implements StandInPlugin {

    private final CustomItems heads = new CustomItems(Material.PLAYER_HEAD);

    @Override
    public CustomItems state() {
        return heads;
    }
}
