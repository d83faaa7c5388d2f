package hu.evviro.vhoppers.protection;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.protection.flags.Flags;
import com.sk89q.worldguard.protection.regions.RegionContainer;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public final class WorldGuardProtectionHook implements ProtectionHook {
    /**
     * Resolved here rather than on first use, so a missing or incompatible WorldGuard fails in the
     * constructor, where ProtectionManager catches it and skips this hook.
     */
    private final WorldGuardPlugin worldGuard = WorldGuardPlugin.inst();
    private final RegionContainer regions = WorldGuard.getInstance().getPlatform().getRegionContainer();

    @Override
    public String name() {
        return "WorldGuard";
    }

    /**
     * Linking is allowed where the player may open chests: testBuild passes when the player can
     * build there or the region's chest-access flag allows it.
     */
    @Override
    public boolean canLink(Player player, Block block) {
        return regions.createQuery().testBuild(BukkitAdapter.adapt(block.getLocation()), worldGuard.wrapPlayer(player), Flags.CHEST_ACCESS);
    }
}
