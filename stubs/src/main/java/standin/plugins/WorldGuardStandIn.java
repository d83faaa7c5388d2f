// Stand-in for the WorldGuard plug-in (with WorldEdit's adapter): on enable it becomes WorldGuard's platform,
// whose region container queries the protected regions kept here.
// Console: plugin WorldGuard region <name> <world> x1 y1 z1 x2 y2 z2 | member|unmember <region> <player>
//          | flag <region> <flag> allow|deny|none (flags: build, chest-access) | remove <region> | print
package standin.plugins;

import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;
import com.sk89q.worldguard.protection.regions.RegionContainer;

public final class WorldGuardStandIn extends WorldGuardPlugin implements WorldGuardPlatform, StandInPlugin {

    private final Regions regions = new Regions();
    private final RegionContainer container = new RegionContainer() {
    };

    @Override
    public void onEnable() {
        WorldGuard.getInstance().setPlatform(this);
    }

    @Override
    public void onDisable() {
        WorldGuard.getInstance().setPlatform(null);
    }

    @Override
    public RegionContainer getRegionContainer() {
        return container;
    }

    @Override
    public Regions state() {
        return regions;
    }
}
