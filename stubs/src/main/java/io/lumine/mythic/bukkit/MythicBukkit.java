// Stand-in for MythicMobs' main plug-in class io.lumine.mythic.bukkit.MythicBukkit (its static inst() and item
// manager); standin.plugins.MythicMobsStandIn is the stand-in's main class.
package io.lumine.mythic.bukkit;

import io.lumine.mythic.core.items.ItemExecutor;

import org.bukkit.plugin.java.JavaPlugin;

public class MythicBukkit extends JavaPlugin {

    private static volatile MythicBukkit plugin;

    private final ItemExecutor itemManager = new ItemExecutor();

    public MythicBukkit() {
        plugin = this;
    }

    public static MythicBukkit inst() {
        return plugin;
    }

    public ItemExecutor getItemManager() {
        return itemManager;
    }
}
