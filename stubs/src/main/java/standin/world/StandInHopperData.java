// Stand-in server implementation of org.bukkit.block.data.type.Hopper: facing plus the enabled flag that lets
// vanilla transfers run.
package standin.world;

import java.util.EnumSet;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Hopper;

/**
 * Starts enabled and facing down, with the five faces a hopper may face.
 */
public final class StandInHopperData extends StandInDirectionalData implements Hopper {
    private boolean enabled = true;

    StandInHopperData(Material material) {
        super(material, BlockFace.DOWN, EnumSet.of(BlockFace.DOWN, BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST));
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    protected String properties() {
        return "[enabled=" + enabled + ",facing=" + getFacing().name().toLowerCase(Locale.ROOT) + "]";
    }
}
