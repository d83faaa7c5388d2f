// Stand-in server implementation of org.bukkit.block.data.BlockData: a material and, in subclasses, its
// properties. Blocks hand out copies, so a change counts only once it is set back with setBlockData.
package standin.world;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.type.Chest;
import org.bukkit.block.data.type.Hopper;

public class StandInBlockData implements BlockData {
    private final Material material;

    protected StandInBlockData(Material material) {
        this.material = material;
    }

    /**
     * The default data of a material, as Material#createBlockData gives it.
     */
    public static BlockData of(Material material) {
        return switch (material.name()) {
            case "CHEST", "TRAPPED_CHEST" -> new StandInChestData(material);
            case "HOPPER" -> new StandInHopperData(material);
            case "FURNACE", "BLAST_FURNACE", "SMOKER" -> new StandInDirectionalData(material, BlockFace.NORTH, false);
            case "DISPENSER", "DROPPER", "BARREL" -> new StandInDirectionalData(material, BlockFace.NORTH, true);
            // Every other material gets data with no properties, so stairs, slabs, leaves and the
            // like give a bare "minecraft:<name>" string, unlike Bukkit, which lists their default
            // properties.
            default -> new StandInBlockData(material);
        };
    }

    /**
     * Sets one property by its vanilla name (facing, type, enabled), as the console's setblock writes it.
     */
    public static void set(BlockData data, String key, String value) {
        String upper = value.toUpperCase(Locale.ROOT);
        switch (key.toLowerCase(Locale.ROOT)) {
            case "facing" -> {
                if (!(data instanceof Directional directional)) {
                    throw new IllegalArgumentException(data.getMaterial() + " has no facing");
                }
                BlockFace face = BlockFace.valueOf(upper);
                if (!directional.getFaces().contains(face)) {
                    throw new IllegalArgumentException(data.getMaterial() + " cannot face " + value);
                }
                directional.setFacing(face);
            }
            case "type" -> {
                if (!(data instanceof Chest chest)) {
                    throw new IllegalArgumentException(data.getMaterial() + " has no chest type");
                }
                chest.setType(Chest.Type.valueOf(upper));
            }
            case "enabled" -> {
                if (!(data instanceof Hopper hopper)) {
                    throw new IllegalArgumentException(data.getMaterial() + " has no enabled flag");
                }
                if (!upper.equals("TRUE") && !upper.equals("FALSE")) {
                    throw new IllegalArgumentException("enabled must be true or false");
                }
                hopper.setEnabled(Boolean.parseBoolean(value));
            }
            default -> throw new IllegalArgumentException("Unknown block property " + key);
        }
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    /**
     * The bracketed properties, e.g. "[facing=north,type=single]", or "" for none.
     */
    protected String properties() {
        return "";
    }

    @Override
    public String getAsString() {
        return "minecraft:" + material.name().toLowerCase(Locale.ROOT) + properties();
    }

    @Override
    public BlockData clone() {
        try {
            return (BlockData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInBlockData other && other.getAsString().equals(getAsString());
    }

    @Override
    public int hashCode() {
        return getAsString().hashCode();
    }

    @Override
    public String toString() {
        return "StandInBlockData{" + getAsString() + "}";
    }
}
