/*
 * Connects to the VContainer service to recognize personal storage blocks and to check whether a
 * player may open one. reload fetches the registered API and stores it in a shared field, and
 * every query returns empty or false while that field is null. Block lookups try the block itself
 * first, then its key, and keep only personal blocks that have an owner. Runtime failures from the
 * API are logged at debug level and treated as no match.
 */
package hu.evviro.vhoppers.vcontainer;

import hu.evviro.vcontainer.api.StorageBlockInfo;
import hu.evviro.vcontainer.api.StorageBlockType;
import hu.evviro.vcontainer.api.VContainerAPI;
import hu.evviro.vhoppers.VHoppersPlugin;

import java.util.Optional;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class VContainerHook {
    private final VHoppersPlugin plugin;
    /**
     * Null while VContainer is disabled or registers no provider, and only reload sets it, so call
     * reload again after VContainer is enabled or disabled.
     */
    private VContainerAPI api;
    public VContainerHook(VHoppersPlugin plugin) { this.plugin = plugin; reload(); }
    public void reload() {
        if (!plugin.getServer().getPluginManager().isPluginEnabled("VContainer")) {
            api = null;
            plugin.debug("VContainer support disabled because VContainer is not enabled.");
            return;
        }
        RegisteredServiceProvider<VContainerAPI> provider = plugin.getServer().getServicesManager().getRegistration(VContainerAPI.class);
        api = provider == null ? null : provider.getProvider();
        plugin.debug(api == null ? "VContainer API service was not found." : "VContainer support initialized.");
    }
    public boolean isAvailable() { return api != null; }
    public VContainerAPI api() { return api; }
    public boolean isPersonalStorageBlock(Block block) { return personalStorageBlock(block).isPresent(); }
    public Optional<StorageBlockInfo> personalStorageBlock(Block block) {
        if (api == null || block == null) return Optional.empty();
        try {
            Optional<StorageBlockInfo> direct = api.getStorageBlock(block);
            // If the direct lookup finds a block that is not personal, this returns empty without
            // trying the key path.
            if (direct.isPresent()) return personal(direct.get());
            if (!api.isStorageBlock(block)) return Optional.empty();
            // Fall back to resolving the storage block through its key
            String key = api.getStorageBlockKey(block);
            // A null or blank key leaves nothing to look up, so the block counts as not personal.
            if (key == null || key.isBlank()) return Optional.empty();
            return api.getStorageBlock(key).flatMap(this::personal);
        } catch (RuntimeException ex) {
            plugin.debug("VContainer storage block lookup failed: " + ex.getMessage());
            return Optional.empty();
        }
    }
    public boolean canAccess(Player player, Block block) {
        if (api == null || player == null || block == null) return false;
        Optional<StorageBlockInfo> info = personalStorageBlock(block);
        if (info.isEmpty()) return false;
        try {
            String key = info.get().key();
            // The owner check runs first and skips the access check when it passes, and either
            // check alone grants access.
            return api.isStorageBlockOwner(player, key) || api.canAccessStorageBlock(player, key);
        } catch (RuntimeException ex) {
            plugin.debug("VContainer access check failed: " + ex.getMessage());
            return false;
        }
    }
    private Optional<StorageBlockInfo> personal(StorageBlockInfo info) {
        // Keeps the info only when it is PERSONAL and has an owner id, so other storage types and
        // ownerless entries are rejected.
        return info != null && info.type() == StorageBlockType.PERSONAL && info.ownerId() != null
                ? Optional.of(info) : Optional.empty();
    }
}
