// Stand-in for the Bukkit/Paper API interface org.bukkit.Server: only the members the plug-in, the
// shaded libraries and the stand-ins call.
package org.bukkit;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getBukkitVersion();

    Collection<? extends Player> getOnlinePlayers();

    /** Null when no player with that id is online. */
    Player getPlayer(UUID id);

    /** The online player with exactly that name (case-insensitive), or null. */
    Player getPlayerExact(String name);

    OfflinePlayer getOfflinePlayer(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    Entity getEntity(UUID uuid);

    List<World> getWorlds();

    World getWorld(String name);

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    BukkitScheduler getScheduler();

    GlobalRegionScheduler getGlobalRegionScheduler();

    RegionScheduler getRegionScheduler();

    AsyncScheduler getAsyncScheduler();

    /** On Paper: whether this is the main thread. */
    boolean isOwnedByCurrentRegion(Location location);

    PluginCommand getPluginCommand(String name);

    boolean dispatchCommand(CommandSender sender, String commandLine);

    ConsoleCommandSender getConsoleSender();

    Logger getLogger();

    ItemFactory getItemFactory();

    Inventory createInventory(InventoryHolder owner, InventoryType type, String title);

    Inventory createInventory(InventoryHolder owner, int size, String title);

    Iterator<Recipe> recipeIterator();

    PlayerProfile createPlayerProfile(UUID uniqueId, String name);

    PlayerProfile createPlayerProfile(UUID uniqueId);
}
