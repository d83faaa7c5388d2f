/*
 * Contract each protection check implements to allow or veto container linking.
 */
package hu.evviro.vhoppers.protection;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public interface ProtectionHook {

    String name();

    boolean canLink(Player player, Block block);
}
