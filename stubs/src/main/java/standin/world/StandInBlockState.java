// Stand-in server implementation of org.bukkit.block.BlockState: a snapshot of a block's type and data.
package standin.world;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

/**
 * Copies the block's type and data once, at construction, so later block changes do not show.
 */
public class StandInBlockState implements BlockState {
    private final Block block;
    private final Material type;
    private final BlockData data;

    StandInBlockState(Block block) {
        this.block = block;
        this.type = block.getType();
        this.data = block.getBlockData();
    }

    @Override
    public Block getBlock() {
        return block;
    }

    @Override
    public Material getType() {
        return type;
    }

    @Override
    public BlockData getBlockData() {
        return data.clone();
    }

    @Override
    public Location getLocation() {
        return block.getLocation();
    }
}
