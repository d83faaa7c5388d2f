// Stand-in for the VortexStacker plug-in: the stack amounts per dropped item VortexStackerApi reads and writes.
// Console: plugin VortexStacker stack <world> x y z <amount> | set <uuid> <amount> | unstack <uuid> | auto on|off | print
package standin.plugins;

import org.bukkit.plugin.java.JavaPlugin;

public final class VortexStackerStandIn extends JavaPlugin implements StandInPlugin {

    private final StackAmounts stacks = new StackAmounts();

    @Override
    public StackAmounts state() {
        return stacks;
    }
}
