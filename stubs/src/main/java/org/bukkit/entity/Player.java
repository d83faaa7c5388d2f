// Stand-in for the Bukkit API interface org.bukkit.entity.Player.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, CommandSender, OfflinePlayer {
    @Override
    String getName();

    boolean isSneaking();

    void setSneaking(boolean sneak);

    void updateInventory();

    boolean performCommand(String command);
}
