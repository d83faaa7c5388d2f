// Stand-in for VContainer's service interface hu.evviro.vcontainer.api.VContainerAPI (the members VHoppers
// calls; the provider is standin.plugins.VContainerStandIn's personal storages).
package hu.evviro.vcontainer.api;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface VContainerAPI {

    Optional<StorageBlockInfo> getStorageBlock(Block block);

    Optional<StorageBlockInfo> getStorageBlock(String key);

    boolean isStorageBlock(Block block);

    /** The key of the storage block at the block, or null. */
    String getStorageBlockKey(Block block);

    boolean isStorageBlockOwner(Player player, String key);

    boolean canAccessStorageBlock(Player player, String key);

    /** Copies of the items in the player's personal storage. */
    List<ItemStack> getItems(UUID ownerId);

    /** Stores as much of the item as the storage's capacity allows. */
    void addItem(UUID ownerId, ItemStack item);

    /** Removes up to amount items similar to the template; returns how many were removed. */
    int takeItem(UUID ownerId, ItemStack template, int amount);
}
