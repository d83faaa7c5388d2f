// Stand-in server implementation of org.bukkit.block.data.type.Chest: facing plus the SINGLE/LEFT/RIGHT half.
package standin.world;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Chest;

/**
 * Starts single and facing north, but its string leaves out waterlogged, which the server's chest
 * data shows.
 */
public final class StandInChestData extends StandInDirectionalData implements Chest {
    private Type type = Type.SINGLE;

    StandInChestData(Material material) {
        super(material, BlockFace.NORTH, false);
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public void setType(Type type) {
        this.type = type;
    }

    @Override
    protected String properties() {
        return "[facing=" + getFacing().name().toLowerCase(Locale.ROOT) + ",type=" + type.name().toLowerCase(Locale.ROOT) + "]";
    }
}
