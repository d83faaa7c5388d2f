// Stand-in for the PlaceholderAPI plug-in: the placeholder values PlaceholderAPI.setPlaceholders fills in.
// Console: plugin PlaceholderAPI set <placeholder> <value> | setfor <player> <placeholder> <value>
//          | unset <placeholder> [player] | parse <player> <text> | print
package standin.plugins;

import org.bukkit.plugin.java.JavaPlugin;

public final class PlaceholderApiStandIn extends JavaPlugin implements StandInPlugin {

    private final Placeholders placeholders = new Placeholders();

    @Override
    public Placeholders state() {
        return placeholders;
    }
}
