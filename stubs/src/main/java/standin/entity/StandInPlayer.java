// Stand-in server implementation of org.bukkit.entity.Player: a joined player with an inventory, a cursor, an
// open menu, permissions and op, sneaking, a location, the block they look at and the messages they were sent.
package standin.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.profile.PlayerProfile;

import standin.StandInServer;
import standin.inventory.StandInCraftingInventory;
import standin.inventory.StandInInventory;
import standin.inventory.StandInInventoryView;
import standin.inventory.StandInPlayerInventory;

public final class StandInPlayer extends StandInEntity implements Player {
    private static final double EYE_HEIGHT = 1.62;

    private final StandInServer server;
    private final String name;
    private final PlayerInventory inventory;
    // The player's own 2x2 crafting grid: the top of the view a player has open when no menu is.
    private final Inventory crafting;
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();
    private final List<String> messages = new ArrayList<>();
    private boolean op;
    private boolean sneaking;
    private InventoryView openView;
    private ItemStack cursor;
    private Block target;
    private PlayerProfile profile;

    public StandInPlayer(StandInServer server, String name, UUID uuid, Location location) {
        super(uuid, location);
        this.server = server;
        this.name = name;
        this.inventory = new StandInPlayerInventory(this);
        this.crafting = new StandInInventory(this, InventoryType.CRAFTING, InventoryType.CRAFTING.getDefaultTitle());
        teleport(location);
    }

    @Override
    public EntityType getType() {
        return EntityType.PLAYER;
    }

    @Override
    public String getName() {
        return name;
    }

    // OfflinePlayer

    @Override
    public boolean isOnline() {
        return Bukkit.getServer() != null && Bukkit.getPlayer(getUniqueId()) == this;
    }

    @Override
    public Player getPlayer() {
        return isOnline() ? this : null;
    }

    @Override
    public synchronized PlayerProfile getPlayerProfile() {
        if (profile == null) {
            profile = Bukkit.createPlayerProfile(getUniqueId(), name);
        }
        return profile;
    }

    // Messages

    @Override
    public void sendMessage(String message) {
        synchronized (messages) {
            messages.add(message);
        }
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(LegacyComponentSerializer.legacySection().serialize(message));
    }

    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, MessageType type) {
        sendMessage(message);
    }

    /**
     * The messages sent since the last call, oldest first, in legacy section-sign form.
     */
    public List<String> takeMessages() {
        synchronized (messages) {
            List<String> taken = List.copyOf(messages);
            messages.clear();
            return taken;
        }
    }

    // Permissions, worked out as Bukkit's PermissibleBase does: plugin.yml defaults for the op status, then the
    // permissions set on the player, each with its children.

    public synchronized void setPermission(String node, boolean value) {
        permissions.put(node.toLowerCase(Locale.ENGLISH), value);
    }

    public synchronized void unsetPermission(String node) {
        permissions.remove(node.toLowerCase(Locale.ENGLISH));
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void setOp(boolean value) {
        this.op = value;
    }

    private static PluginManager pluginManager() {
        return Bukkit.getServer() == null ? null : Bukkit.getPluginManager();
    }

    private synchronized Map<String, Boolean> effective() {
        Map<String, Boolean> result = new LinkedHashMap<>();
        PluginManager manager = pluginManager();
        if (manager != null) {
            // Bukkit's getDefaultPermissions(op): the registered permissions of the plug-ins whose default grants
            // them to a player with this op status.
            for (Plugin plugin : manager.getPlugins()) {
                for (Permission declared : plugin.getDescription().getPermissions()) {
                    Permission permission = manager.getPermission(declared.getName().toLowerCase(Locale.ENGLISH));
                    if (permission != null && permission.getDefault().getValue(op)) {
                        result.put(permission.getName().toLowerCase(Locale.ENGLISH), true);
                        addChildren(manager, permission.getChildren(), false, result);
                    }
                }
            }
        }
        for (Map.Entry<String, Boolean> entry : permissions.entrySet()) {
            result.put(entry.getKey(), entry.getValue());
            Permission permission = manager == null ? null : manager.getPermission(entry.getKey());
            if (permission != null) {
                addChildren(manager, permission.getChildren(), !entry.getValue(), result);
            }
        }
        return result;
    }

    private static void addChildren(PluginManager manager, Map<String, Boolean> children, boolean invert, Map<String, Boolean> result) {
        for (Map.Entry<String, Boolean> child : children.entrySet()) {
            boolean value = child.getValue() ^ invert;
            String node = child.getKey().toLowerCase(Locale.ENGLISH);
            result.put(node, value);
            Permission permission = manager.getPermission(node);
            if (permission != null) {
                addChildren(manager, permission.getChildren(), !value, result);
            }
        }
    }

    @Override
    public boolean hasPermission(String name) {
        String node = name.toLowerCase(Locale.ENGLISH);
        Boolean value = effective().get(node);
        if (value != null) {
            return value;
        }
        PluginManager manager = pluginManager();
        Permission permission = manager == null ? null : manager.getPermission(node);
        return permission != null ? permission.getDefault().getValue(op) : Permission.DEFAULT_PERMISSION.getValue(op);
    }

    @Override
    public boolean hasPermission(Permission permission) {
        Boolean value = effective().get(permission.getName().toLowerCase(Locale.ENGLISH));
        return value != null ? value : permission.getDefault().getValue(op);
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<PermissionAttachmentInfo> result = new HashSet<>();
        effective().forEach((node, value) -> result.add(new PermissionAttachmentInfo(this, node, null, value)));
        return result;
    }

    // Movement and looking

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    @Override
    public void setSneaking(boolean sneak) {
        this.sneaking = sneak;
    }

    /**
     * Turns the player towards a block; getTargetBlockExact reports it while it is in reach and not air.
     */
    public void lookAt(Block block) {
        this.target = block;
    }

    /**
     * Instead of tracing a ray along the player's facing as a real server does, this returns the
     * block last given to lookAt if it is in this world, not air, and the nearest point of its
     * cube is within maxDistance of the eye; e.g. a player at y 64 looking at a block at y 70
     * gives a height gap of 70 - 65.62 = 4.38.
     */
    @Override
    public Block getTargetBlockExact(int maxDistance) {
        Block block = target;
        if (block == null || block.getWorld() != getWorld() || block.getType().isAir()) {
            return null;
        }
        Location at = getLocation();
        double eyeY = at.getY() + EYE_HEIGHT;
        double dx = Math.max(0, Math.max(block.getX() - at.getX(), at.getX() - (block.getX() + 1)));
        double dy = Math.max(0, Math.max(block.getY() - eyeY, eyeY - (block.getY() + 1)));
        double dz = Math.max(0, Math.max(block.getZ() - at.getZ(), at.getZ() - (block.getZ() + 1)));
        return Math.sqrt(dx * dx + dy * dy + dz * dz) <= maxDistance ? block : null;
    }

    // Inventories

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public synchronized InventoryView getOpenInventory() {
        return openView != null ? openView : new StandInInventoryView(this, crafting);
    }

    /**
     * The menu the player has open, or null when only their own inventory is.
     */
    public synchronized InventoryView openMenu() {
        return openView;
    }

    /**
     * Closes the open menu first (InventoryCloseEvent), then fires InventoryOpenEvent; a cancelled open leaves no
     * menu open and returns null.
     */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        if (openMenu() != null) {
            closeInventory();
        }
        InventoryView view = new StandInInventoryView(this, inventory);
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return null;
        }
        synchronized (this) {
            openView = view;
        }
        return view;
    }

    /**
     * Fires InventoryCloseEvent for the open menu, then puts the cursor (and a crafting grid) back into the
     * inventory (what does not fit drops at the player's feet), as a client closing a container does.
     */
    @Override
    public void closeInventory() {
        InventoryView view;
        synchronized (this) {
            view = openView;
            openView = null;
        }
        if (view == null) {
            return;
        }
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(view));
        if (view.getTopInventory() instanceof StandInCraftingInventory crafting) {
            crafting.giveBack(this);
        }
        ItemStack held = getItemOnCursor();
        if (held != null && !held.getType().isAir()) {
            setItemOnCursor(null);
            for (ItemStack left : inventory.addItem(held).values()) {
                getWorld().dropItemNaturally(getLocation(), left);
            }
        }
    }

    /**
     * An empty cursor reads as null here, where CraftBukkit hands back an air stack.
     */
    @Override
    public synchronized ItemStack getItemOnCursor() {
        return cursor;
    }

    @Override
    public synchronized void setItemOnCursor(ItemStack item) {
        this.cursor = item == null || item.getType().isAir() ? null : item;
    }

    @Override
    public void updateInventory() {
        // Nothing to resend: the stand-in has no client.
    }

    /**
     * Always false here because no bed state is kept, unlike a real player lying in a bed.
     */
    @Override
    public boolean isSleeping() {
        return false;
    }

    @Override
    public boolean performCommand(String command) {
        return Bukkit.dispatchCommand(this, command);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Player other && other.getUniqueId().equals(getUniqueId());
    }

    @Override
    public int hashCode() {
        return getUniqueId().hashCode();
    }

    @Override
    public String toString() {
        return "StandInPlayer{name=" + name + "}";
    }
}
