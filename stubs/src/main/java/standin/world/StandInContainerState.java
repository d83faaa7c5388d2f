// Stand-in server implementation of org.bukkit.block.Container: the state of a container block, holder of the
// block's one persistent inventory (kept as long as the block keeps its material).
package standin.world;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.block.Block;
import org.bukkit.block.Container;

import standin.inventory.StandInInventory;

public class StandInContainerState extends StandInBlockState implements Container {
    private final Inventory inventory;

    StandInContainerState(Block block, InventoryType type) {
        super(block);
        this.inventory = new StandInInventory(this, type, type.getDefaultTitle());
    }

    /**
     * The container state for a material, or null when the material holds no inventory.
     */
    static StandInContainerState create(Block block, Material material) {
        return switch (material.name()) {
            case "CHEST", "TRAPPED_CHEST" -> new StandInChestState(block);
            case "BARREL" -> new StandInContainerState(block, InventoryType.BARREL);
            case "HOPPER" -> new StandInContainerState(block, InventoryType.HOPPER);
            case "FURNACE" -> new StandInContainerState(block, InventoryType.FURNACE);
            case "BLAST_FURNACE" -> new StandInContainerState(block, InventoryType.BLAST_FURNACE);
            case "SMOKER" -> new StandInContainerState(block, InventoryType.SMOKER);
            case "DISPENSER" -> new StandInContainerState(block, InventoryType.DISPENSER);
            case "DROPPER" -> new StandInContainerState(block, InventoryType.DROPPER);
            default -> material.name().endsWith("SHULKER_BOX") ? new StandInContainerState(block, InventoryType.SHULKER_BOX) : null;
        };
    }

    // The block's current type and data: the state lives as long as the container does.
    @Override
    public Material getType() {
        return getBlock().getType();
    }

    @Override
    public org.bukkit.block.data.BlockData getBlockData() {
        return getBlock().getBlockData();
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
