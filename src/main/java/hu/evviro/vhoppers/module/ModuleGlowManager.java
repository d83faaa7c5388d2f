/*
 * Highlights, for one player, the container blocks that the module items in their main and off
 * hand are linked to, using per-player block glowing. refresh clears that player's earlier glows
 * and then, if the modules config allows it, reads each held item's stored locations and glows
 * every linked container block in a configured color. Each glow that succeeds is recorded in the
 * shared active set, and clear later parses those entries back into locations to unset them.
 * disable clears every online player and then shuts down the glow backend, after which each public
 * method returns at once.
 */
package hu.evviro.vhoppers.module;

import hu.evviro.vhoppers.VHoppersPlugin;
import hu.evviro.vhoppers.libs.skytasul.glowingentities.GlowingBlocks;
import hu.evviro.vhoppers.util.ColorUtil;
import hu.evviro.vhoppers.util.ContainerUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class ModuleGlowManager {
    private final VHoppersPlugin plugin;
    private final GlowingBlocks glowingBlocks;
    /**
     * Entries are the player UUID, a pipe, then serialize's form, such as "<uuid>|world;10;64;-5";
     * clear depends on this exact layout to find and rebuild a player's glows.
     */
    private final Set<String> active = ConcurrentHashMap.newKeySet();
    /**
     * Set to false only by disable and never set back, so disabling is permanent for this
     * instance.
     */
    private boolean enabled = true;

    public ModuleGlowManager(VHoppersPlugin plugin) {
        this.plugin = plugin;
        this.glowingBlocks = new GlowingBlocks(plugin);
        plugin.debug("Block glow support initialized.");
    }

    public void refresh(Player player) {
        if (!enabled) {
            return;
        }
        // Clearing comes before the config check, so glows from items no longer held still
        // disappear when glow is turned off in config.
        clear(player);
        if (!plugin.configManager().modules().getBoolean("glow.enabled", true)) {
            return;
        }

        // Both hands are read, so a module in each hand shows both sets of links at once.
        show(player, player.getInventory().getItemInMainHand());
        show(player, player.getInventory().getItemInOffHand());
    }

    public void clear(Player player) {
        if (!enabled) {
            return;
        }
        // The prefix includes the separator, so what is left after it is exactly the serialized
        // location.
        String prefix = player.getUniqueId() + "|";
        // Loops over a copy because keys are removed from active inside the loop.
        for (String key : new HashSet<>(active)) {
            if (!key.startsWith(prefix)) {
                continue;
            }
            // For example, "<uuid>|world;10;64;-5" leaves "world;10;64;-5"; if parse returns null
            // the key is still removed, so it does not linger.
            Location location = parse(key.substring(prefix.length()));
            if (location != null) {
                unset(player, location);
            }
            active.remove(key);
        }
    }

    public void disable() {
        if (!enabled) {
            return;
        }
        // Players are cleared while enabled is still true, because clear and unset return early
        // once it is false.
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            clear(player);
        }
        // The finally block sets enabled to false even if the backend's disable throws.
        try {
            glowingBlocks.disable();
        } finally {
            enabled = false;
        }
    }

    /**
     * Each module type reads its own stored location keys and a color name from the modules
     * config, falling back to the given default; a null item or one with no module type matches no
     * branch and glows nothing.
     */
    private void show(Player player, ItemStack item) {
        ModuleItemFactory factory = plugin.moduleManager().items();
        ModuleType type = factory.typeOf(item);
        if (type == ModuleType.COLLECTOR) {
            glow(player, factory.getLocation(item, factory.collectorLinkedKey), plugin.configManager().modules().getString("glow.collector-target-color", "AQUA"));
        } else if (type == ModuleType.DEALER) {
            // Dealer, smelter and compressor modules glow two points, source and target, each in
            // its own color.
            glow(player, factory.getLocation(item, factory.dealerSourceKey), plugin.configManager().modules().getString("glow.dealer-source-color", "RED"));
            glow(player, factory.getLocation(item, factory.dealerTargetKey), plugin.configManager().modules().getString("glow.dealer-target-color", "GREEN"));
        } else if (type == ModuleType.VOID) {
            glow(player, factory.getLocation(item, factory.voidTargetKey), plugin.configManager().modules().getString("glow.void-target-color", "DARK_GRAY"));
        } else if (type == ModuleType.SMELTER) {
            glow(player, factory.getLocation(item, factory.smelterSourceKey), plugin.configManager().modules().getString("glow.smelter-source-color", "GOLD"));
            glow(player, factory.getLocation(item, factory.smelterTargetKey), plugin.configManager().modules().getString("glow.smelter-target-color", "GREEN"));
        } else if (type == ModuleType.COMPRESSOR) {
            glow(player, factory.getLocation(item, factory.compressorSourceKey), plugin.configManager().modules().getString("glow.compressor-source-color", "DARK_PURPLE"));
            glow(player, factory.getLocation(item, factory.compressorTargetKey), plugin.configManager().modules().getString("glow.compressor-target-color", "AQUA"));
        } else if (type == ModuleType.SELLER) {
            glow(player, factory.getLocation(item, factory.sellerTargetKey), plugin.configManager().modules().getString("glow.seller-target-color", "GREEN"));
        }
    }

    private void glow(Player player, Location location, String colorText) {
        if (!enabled) {
            return;
        }
        // Missing links, unknown worlds and unloaded chunks all return silently without touching
        // active.
        if (location == null || location.getWorld() == null) {
            return;
        }
        // Shifting block coordinates right by 4 gives chunk coordinates, for example x=-5 gives -1
        // and z=37 gives 2, so the check works for negative coordinates too.
        if (!location.getWorld().isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4)) {
            return;
        }
        // On Folia, a block owned by another region is skipped and only logged.
        if (plugin.foliaLib().isFolia() && !plugin.foliaLib().getScheduler().isOwnedByCurrentRegion(location)) {
            plugin.debug("Skipped module glow because linked block is outside the player's current Folia region. player=" + player.getName() + ", location=" + serialize(location));
            return;
        }
        ChatColor color = ColorUtil.chatColor(colorText, ChatColor.WHITE);
        // Each block returned for the linked location is glowed and tracked as its own entry, so
        // clear later unsets each one.
        for (Location blockLocation : ContainerUtil.linkedContainerBlocks(location)) {
            glowBlock(player, blockLocation, color, colorText);
        }
    }

    private void glowBlock(Player player, Location location, ChatColor color, String colorText) {
        try {
            glowingBlocks.setGlowing(location, player, color);
            // The entry is added only after setGlowing succeeds, so clear never tries to unset a
            // block that failed to glow.
            active.add(player.getUniqueId() + "|" + serialize(location));
            plugin.debug("Set module container glow player=" + player.getName() + ", location=" + serialize(location) + ", color=" + color.name() + ", rawColor=" + colorText);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            plugin.debug("Failed to set module container glow: " + ex.getMessage());
        }
    }

    /**
     * Does not touch active; clear removes the key itself, whether or not unsetting succeeds.
     */
    private void unset(Player player, Location location) {
        if (!enabled) {
            return;
        }
        try {
            glowingBlocks.unsetGlowing(location, player);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            plugin.debug("Failed to unset module container glow: " + ex.getMessage());
        }
    }

    private String serialize(Location location) {
        // Uses block coordinates, so x=10.7 becomes 10 and z=-4.2 becomes -5.
        return location.getWorld().getName() + ";" + location.getBlockX() + ";" + location.getBlockY() + ";" + location.getBlockZ();
    }

    /**
     * Reverses serialize; returns null when there are not exactly four parts, no world has that
     * name, or a coordinate is not an integer.
     */
    private Location parse(String value) {
        String[] split = value.split(";");
        if (split.length != 4) {
            return null;
        }
        try {
            World world = plugin.getServer().getWorld(split[0]);
            if (world == null) {
                return null;
            }
            return new Location(world, Integer.parseInt(split[1]), Integer.parseInt(split[2]), Integer.parseInt(split[3]));
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
