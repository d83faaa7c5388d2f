package hu.evviro.vhoppers.protection;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.protection.flags.Flags;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public final class WorldGuardProtectionHook implements ProtectionHook {
    /**
     * Resolved here rather than on first use, so a missing or incompatible WorldGuard fails in the
     * constructor, where ProtectionManager catches it and skips this hook.
     */
    private final WorldGuardPlugin worldGuardPlugin = WorldGuardPlugin.inst();
    private final WorldGuard worldGuard = WorldGuard.getInstance();

    @Override
    public String name() {
        return "WorldGuard";
    }

    /**
     * Linking is allowed where the player may open chests: testBuild passes when the player can
     * build there or the region's chest-access flag allows it. A fresh query per check, so no
     * region lookup is reused from an earlier click.
     */
    @Override
    public boolean canLink(Player player, Block block) {
        return worldGuard.getPlatform().getRegionContainer().createQuery()
                .testBuild(BukkitAdapter.adapt(block.getLocation()), worldGuardPlugin.wrapPlayer(player), Flags.CHEST_ACCESS);
    }
}
