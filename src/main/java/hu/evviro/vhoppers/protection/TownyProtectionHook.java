package hu.evviro.vhoppers.protection;

import com.palmergames.bukkit.towny.object.TownyPermission;
import com.palmergames.bukkit.towny.utils.PlayerCacheUtil;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public final class TownyProtectionHook implements ProtectionHook {
    /**
     * Towny counts opening containers as a switch use. Read here rather than on first use, so a
     * missing or incompatible Towny fails in the constructor, where ProtectionManager catches it.
     */
    private final TownyPermission.ActionType action = TownyPermission.ActionType.SWITCH;

    @Override
    public String name() {
        return "Towny";
    }

    @Override
    public boolean canLink(Player player, Block block) {
        return PlayerCacheUtil.getCachePermission(player, block.getLocation(), block.getType(), action);
    }
}
