/*
 * Helpers that find and fill block storage without loading chunks. storageAt wraps a location
 * either as a VContainer personal storage owned by a player or as a plain container inventory, and
 * returns null for unloaded chunks or non-containers. linkedContainerBlocks finds the partner half
 * of a double chest. The add and count helpers work with Bukkit's Inventory.addItem on cloned
 * stacks, so the caller's ItemStack keeps its amount.
 */
package hu.evviro.vhoppers.util;

import hu.evviro.vhoppers.VHoppersPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class ContainerUtil {
    private ContainerUtil() {
    }

    /**
     * Both checks must pass: the material must be listed in the plugin config and the block's
     * state must really be a container.
     */
    public static boolean isSupported(VHoppersPlugin plugin, Block block) {
        return block != null
                && plugin.configManager().isSupportedContainer(block.getType())
                && block.getState() instanceof Container;
    }

    public static Inventory inventoryAt(Location location) {
        if (location == null || location.getWorld() == null) return null;
        // Unloaded chunks are treated as missing storage instead of being loaded synchronously.
        if (!location.getWorld().isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4)) return null;
        BlockState state = location.getBlock().getState();
        return state instanceof Container container ? container.getInventory() : null;
    }

    public static LinkedStorage storageAt(VHoppersPlugin plugin, Location location) {
        // The verify flag comes from vcontainer.verify-adds; when that key is absent it takes the
        // debug setting, which defaults to false.
        return storageAt(plugin, location, plugin.getConfig().getBoolean("vcontainer.verify-adds", plugin.getConfig().getBoolean("debug", false)));
    }

    public static LinkedStorage storageAt(VHoppersPlugin plugin, Location location, boolean verifyVContainerAdds) {
        if (location == null || location.getWorld() == null) return null;
        if (!location.getWorld().isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4)) return null;
        // A VContainer personal storage block takes priority over the block's own inventory; only
        // when the hook finds none is the ordinary container inventory used.
        return plugin.vContainerHook().personalStorageBlock(location.getBlock())
                .<LinkedStorage>map(info -> new VContainerLinkedStorage(plugin.vContainerHook().api(), info.ownerId(), verifyVContainerAdds))
                .orElseGet(() -> {
                    Inventory inventory = inventoryAt(location);
                    return inventory == null ? null : new InventoryLinkedStorage(inventory);
                });
    }

    public static boolean isSameChunk(Location first, Location second) {
        if (first == null || second == null || first.getWorld() == null || second.getWorld() == null) return false;
        return first.getWorld().equals(second.getWorld())
                && (first.getBlockX() >> 4) == (second.getBlockX() >> 4)
                && (first.getBlockZ() >> 4) == (second.getBlockZ() >> 4);
    }

    public static List<Location> linkedContainerBlocks(Location location) {
        if (location == null || location.getWorld() == null) return List.of();
        Block block = location.getBlock();
        List<Location> result = new ArrayList<>();
        result.add(block.getLocation());

        if (!(block.getState() instanceof Chest)) return result;
        if (!(block.getBlockData() instanceof org.bukkit.block.data.type.Chest chestData)) return result;
        if (chestData.getType() == org.bukkit.block.data.type.Chest.Type.SINGLE) return result;

        // The partner half sits to the side given by facing and half type, e.g. a LEFT half facing
        // NORTH has its partner to the EAST and a RIGHT half facing NORTH to the WEST.
        BlockFace other = switch (chestData.getFacing()) {
            case NORTH -> chestData.getType() == org.bukkit.block.data.type.Chest.Type.LEFT ? BlockFace.EAST : BlockFace.WEST;
            case SOUTH -> chestData.getType() == org.bukkit.block.data.type.Chest.Type.LEFT ? BlockFace.WEST : BlockFace.EAST;
            case EAST -> chestData.getType() == org.bukkit.block.data.type.Chest.Type.LEFT ? BlockFace.SOUTH : BlockFace.NORTH;
            case WEST -> chestData.getType() == org.bukkit.block.data.type.Chest.Type.LEFT ? BlockFace.NORTH : BlockFace.SOUTH;
            default -> null;
        };
        if (other == null) return result;

        Block otherBlock = block.getRelative(other);
        // The neighbour is added only if it is itself a chest block that is part of a double
        // chest.
        if (otherBlock.getState() instanceof Chest && otherBlock.getBlockData() instanceof org.bukkit.block.data.type.Chest otherData
                && otherData.getType() != org.bukkit.block.data.type.Chest.Type.SINGLE) {
            result.add(otherBlock.getLocation());
        }
        return result;
    }

    public static List<String> linkedContainerBlockKeys(Location location) {
        if (location == null || location.getWorld() == null) return List.of();
        // Always a single key for the given block, even when it is half of a double chest.
        return List.of(hu.evviro.vhoppers.util.LocationUtil.key(location));
    }

    /**
     * Returns the item unchanged when there is nothing to add, null when everything fitted,
     * otherwise the stack that did not fit.
     */
    public static ItemStack addAndReturnLeftover(Inventory inventory, ItemStack item) {
        if (inventory == null || item == null || item.getType().isAir()) return item;
        Map<Integer, ItemStack> leftovers = inventory.addItem(item.clone());
        if (leftovers.isEmpty()) return null;
        return leftovers.values().iterator().next();
    }



    /**
     * Adds amount copies of template in pieces no bigger than a max stack and returns how many
     * could not be placed. Example: 100 with a max stack of 64 tries 64 then 36; if only 20 of the
     * 36 fit, 16 remain and one more piece of 16 is tried.
     */
    public static int addAmountAndReturnLeftover(Inventory inventory, ItemStack template, int amount) {
        if (inventory == null || template == null || template.getType().isAir() || amount <= 0) {
            return amount;
        }

        int remaining = amount;
        int maxStack = Math.max(1, template.getMaxStackSize());

        while (remaining > 0) {
            ItemStack part = template.clone();
            part.setAmount(Math.min(maxStack, remaining));
            // addItem lowers part to what did not fit, so the chunk's size is taken before.
            int chunk = part.getAmount();

            Map<Integer, ItemStack> leftovers = inventory.addItem(part);

            int leftoverAmount = leftovers.values().stream()
                    .mapToInt(ItemStack::getAmount)
                    .sum();

            int moved = chunk - leftoverAmount;
            remaining -= moved;

            // A piece that moved nothing means the inventory is full for this item, so the loop
            // stops instead of spinning forever.
            if (moved <= 0) {
                break;
            }
        }

        return remaining;
    }


    /**
     * Counts room without changing the inventory: each empty slot counts as a full template stack
     * and each similar stack adds its unused space. Example: one empty slot, max stack 64 and
     * maxAmount 50 returns 50.
     */
    public static int countInsertableAmount(Inventory inventory, ItemStack template, int maxAmount) {
        if (inventory == null || template == null || template.getType().isAir() || maxAmount <= 0) return 0;

        int insertable = 0;
        int maxStack = Math.max(1, template.getMaxStackSize());
        for (ItemStack content : inventory.getStorageContents()) {
            if (content == null || content.getType().isAir()) {
                insertable += maxStack;
            } else if (content.isSimilar(template)) {
                insertable += Math.max(0, content.getMaxStackSize() - content.getAmount());
            }
            if (insertable >= maxAmount) return maxAmount;
        }
        return Math.min(insertable, maxAmount);
    }

    /**
     * Tests by really adding a clone and then removing what went in. If only part fitted, that
     * part is removed again and the result is false; true means the whole stack fitted.
     */
    public static boolean canFit(Inventory inventory, ItemStack item) {
        if (inventory == null || item == null || item.getType().isAir()) return false;
        Map<Integer, ItemStack> leftover = new HashMap<>(inventory.addItem(item.clone()));
        if (leftover.isEmpty()) {
            inventory.removeItem(item.clone());
            return true;
        }
        int accepted = item.getAmount() - leftover.values().stream().mapToInt(ItemStack::getAmount).sum();
        if (accepted > 0) {
            ItemStack rollback = item.clone();
            rollback.setAmount(accepted);
            inventory.removeItem(rollback);
        }
        return leftover.isEmpty();
    }
}
