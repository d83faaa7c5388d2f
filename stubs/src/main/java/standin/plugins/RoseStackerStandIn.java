// Stand-in for the RoseStacker plug-in: the stack sizes per dropped item RoseStackerAPI reads and writes.
// Console: plugin RoseStacker stack <world> x y z <amount> | set <uuid> <amount> | unstack <uuid> | auto on|off | print
package standin.plugins;

import org.bukkit.plugin.java.JavaPlugin;

public final class RoseStackerStandIn extends JavaPlugin implements StandInPlugin {

    private final StackAmounts stacks = new StackAmounts();

    @Override
    public StackAmounts state() {
        return stacks;
    }
}
