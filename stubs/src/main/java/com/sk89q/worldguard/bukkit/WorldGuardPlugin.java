// Stand-in for WorldGuard's main plug-in class com.sk89q.worldguard.bukkit.WorldGuardPlugin (inst() and
// wrapPlayer); standin.plugins.WorldGuardStandIn is the stand-in's main class.
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldguard.LocalPlayer;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class WorldGuardPlugin extends JavaPlugin {

    private static volatile WorldGuardPlugin inst;

    public WorldGuardPlugin() {
        inst = this;
    }

    public static WorldGuardPlugin inst() {
        return inst;
    }

    public LocalPlayer wrapPlayer(Player player) {
        return new BukkitPlayer(this, player);
    }
}
