// Stand-in for WorldGuard's Bukkit player wrapper com.sk89q.worldguard.bukkit.BukkitPlayer.
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldguard.LocalPlayer;

import java.util.UUID;

import org.bukkit.entity.Player;

public class BukkitPlayer implements LocalPlayer {

    private final Player player;

    /**
     * The plugin argument goes unused in this stub, while WorldGuard's wrapper keeps it.
     */
    public BukkitPlayer(WorldGuardPlugin plugin, Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    @Override
    public UUID getUniqueId() {
        return player.getUniqueId();
    }

    @Override
    public String getName() {
        return player.getName();
    }
}
