// Stand-in server implementation of org.bukkit.block.Block: one position of a StandInWorld with its material,
// block data and, for containers, a persistent container state and inventory.
package standin.world;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

public final class StandInBlock implements Block {
    private final StandInWorld world;
    private final int x;
    private final int y;
    private final int z;
    private Material type = Material.AIR;
    private BlockData data = StandInBlockData.of(Material.AIR);
    private StandInContainerState container;

    StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Material getType() {
        return type;
    }

    @Override
    public void setType(Material type) {
        setType(type, true);
    }

    /**
     * Like Bukkit: the data goes back to the material's default; a container keeps its inventory only while the
     * material stays the same, otherwise the contents vanish without dropping.
     */
    @Override
    public void setType(Material type, boolean applyPhysics) {
        if (!type.isBlock()) {
            throw new IllegalArgumentException("Cannot set block to non-block material " + type);
        }
        world.touch(x >> 4, z >> 4);
        boolean changed = this.type != type;
        this.type = type;
        this.data = StandInBlockData.of(type);
        if (changed) {
            this.container = StandInContainerState.create(this, type);
        }
    }

    @Override
    public BlockData getBlockData() {
        return data.clone();
    }

    @Override
    public void setBlockData(BlockData data) {
        setBlockData(data, true);
    }

    @Override
    public void setBlockData(BlockData data, boolean applyPhysics) {
        if (data.getMaterial() != type) {
            setType(data.getMaterial(), applyPhysics);
        }
        this.data = data.clone();
    }

    /**
     * Container blocks hand out their one live state (its inventory is the block's); other blocks a snapshot.
     */
    @Override
    public BlockState getState() {
        return container != null ? container : new StandInBlockState(this);
    }

    @Override
    public Block getRelative(int modX, int modY, int modZ) {
        return world.getBlockAt(x + modX, y + modY, z + modZ);
    }

    @Override
    public Block getRelative(BlockFace face) {
        return getRelative(face.getModX(), face.getModY(), face.getModZ());
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInBlock other && other.world == world && other.x == x && other.y == y && other.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getName(), x, y, z);
    }

    @Override
    public String toString() {
        return "StandInBlock{world=" + world.getName() + ",x=" + x + ",y=" + y + ",z=" + z + ",data=" + data.getAsString() + "}";
    }
}
