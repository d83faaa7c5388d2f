// Stand-in for the MythicMobs plug-in: the item registry MythicBukkit.inst().getItemManager() reads.
// Console: plugin MythicMobs add <id> <MATERIAL> [display name] | remove <id> | put <world> x y z <id> [n] | print
package standin.plugins;

import io.lumine.mythic.bukkit.MythicBukkit;

public final class MythicMobsStandIn extends MythicBukkit implements StandInPlugin {

    private final CustomItems items = new CustomItems("mythicmobs", null);

    @Override
    public CustomItems state() {
        return items;
    }
}
