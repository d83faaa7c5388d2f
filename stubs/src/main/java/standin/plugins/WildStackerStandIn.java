// Stand-in for the WildStacker plug-in: the stack amounts per dropped item WildStackerAPI reads and writes.
// Console: plugin WildStacker stack <world> x y z <amount> | set <uuid> <amount> | unstack <uuid> | auto on|off | print
package standin.plugins;

import org.bukkit.plugin.java.JavaPlugin;

public final class WildStackerStandIn extends JavaPlugin implements StandInPlugin {

    private final StackAmounts stacks = new StackAmounts();

    @Override
    public StackAmounts state() {
        return stacks;
    }
}
