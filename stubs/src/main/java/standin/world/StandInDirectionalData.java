// Stand-in server implementation of org.bukkit.block.data.Directional (furnaces, dispensers, chests, hoppers).
package standin.world;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Directional;

public class StandInDirectionalData extends StandInBlockData implements Directional {
    private final Set<BlockFace> faces;
    private BlockFace facing;

    StandInDirectionalData(Material material, BlockFace facing, Set<BlockFace> faces) {
        super(material);
        this.facing = facing;
        this.faces = faces;
    }

    StandInDirectionalData(Material material, BlockFace facing, boolean vertical) {
        this(material, facing, vertical
                ? EnumSet.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST, BlockFace.UP, BlockFace.DOWN)
                : EnumSet.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST));
    }

    @Override
    public BlockFace getFacing() {
        return facing;
    }

    @Override
    public void setFacing(BlockFace facing) {
        if (!faces.contains(facing)) {
            throw new IllegalArgumentException("Invalid face, only " + faces + " are allowed for this BlockData");
        }
        this.facing = facing;
    }

    @Override
    public Set<BlockFace> getFaces() {
        return EnumSet.copyOf(faces);
    }

    /**
     * Only facing is written, while Bukkit's string for a dispenser or barrel also lists triggered
     * or open.
     */
    @Override
    protected String properties() {
        return "[facing=" + facing.name().toLowerCase(Locale.ROOT) + "]";
    }
}
