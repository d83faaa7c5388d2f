// Stand-in for the Bukkit/Paper API interface org.bukkit.command.CommandSender. As in Paper it is an Adventure
// Audience, so Component messages arrive through Audience#sendMessage(Component).
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

import org.bukkit.permissions.Permissible;

public interface CommandSender extends Audience, Permissible {
    void sendMessage(String message);

    String getName();
}
