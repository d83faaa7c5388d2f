/*
 * Builds a list of protection hooks from config toggles and from which server plugins are enabled,
 * then asks each hook whether a player may link a container block. The constructor calls reload
 * once, and reload clears and rebuilds the list, so the per-plugin toggles only take effect on
 * reload. canLink reads the master toggle on every call, so that setting applies without a reload.
 */
package hu.evviro.vhoppers.protection;

import hu.evviro.vhoppers.VHoppersPlugin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public final class ProtectionManager {

    private final VHoppersPlugin plugin;
    private final List<ProtectionHook> hooks = new ArrayList<>();

    public ProtectionManager(VHoppersPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        hooks.clear();

        if (plugin.getConfig().getBoolean("protection.worldguard", true)
                && plugin.getServer().getPluginManager().isPluginEnabled("WorldGuard")) {
            // Throwable is caught so that linkage errors, not only exceptions, leave this hook out
            // with a warning instead of aborting the whole reload.
            try {
                hooks.add(new WorldGuardProtectionHook());
                plugin.debug("WorldGuard protection hook enabled.");
            } catch (Throwable throwable) {
                plugin.getLogger().warning("Failed to enable WorldGuard protection hook: " + throwable.getMessage());
            }
        }

        if (plugin.getConfig().getBoolean("protection.towny", true)
                && plugin.getServer().getPluginManager().isPluginEnabled("Towny")) {
            try {
                hooks.add(new TownyProtectionHook());
                plugin.debug("Towny protection hook enabled.");
            } catch (Throwable throwable) {
                plugin.getLogger().warning("Failed to enable Towny protection hook: " + throwable.getMessage());
            }
        }
    }

    public boolean canLink(Player player, Block block) {
        if (!plugin.getConfig().getBoolean("protection.prevent-linking-protected-containers", true)) {
            return true;
        }

        // The first hook that refuses wins and later hooks are not asked; with no hooks loaded,
        // linking is always allowed.
        for (ProtectionHook hook : hooks) {
            if (!hook.canLink(player, block)) {
                plugin.debug("Container link blocked by " + hook.name()
                        + " for player=" + player.getName()
                        + ", location=" + block.getWorld().getName() + ";" + block.getX() + ";" + block.getY() + ";" + block.getZ());
                return false;
            }
        }

        return true;
    }
}
