// Stand-in server implementation of org.bukkit.inventory.ItemFactory: hands out the meta kind each
// material carries (skull meta for heads, potion meta for potions, plain meta otherwise, none for air).
package standin.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.meta.ItemMeta;

public final class StandInItemFactory implements ItemFactory {
    private static final StandInItemFactory INSTANCE = new StandInItemFactory();

    public StandInItemFactory() {
    }

    public static StandInItemFactory instance() {
        return INSTANCE;
    }

    @Override
    public ItemMeta getItemMeta(Material material) {
        Class<? extends CraftMetaItem> kind = metaKind(material);
        if (kind == null) {
            return null;
        }
        if (kind == StandInSkullMeta.class) {
            return new StandInSkullMeta();
        }
        if (kind == StandInPotionMeta.class) {
            return new StandInPotionMeta();
        }
        return new CraftMetaItem();
    }

    @Override
    public boolean equals(ItemMeta meta1, ItemMeta meta2) {
        if (meta1 == meta2) {
            return true;
        }
        if (meta1 == null) {
            return isEmpty(meta2);
        }
        if (meta2 == null) {
            return isEmpty(meta1);
        }
        return meta1.equals(meta2);
    }

    /** The same meta when it already fits the material, else a new one of the right kind with its common fields. */
    @Override
    public ItemMeta asMetaFor(ItemMeta meta, Material material) {
        if (meta == null) {
            return null;
        }
        Class<? extends CraftMetaItem> kind = metaKind(material);
        if (kind == null) {
            return null;
        }
        if (meta.getClass() == kind) {
            return meta;
        }
        CraftMetaItem target = (CraftMetaItem) getItemMeta(material);
        ((CraftMetaItem) meta).copyCommonTo(target);
        return target;
    }

    public boolean isEmpty(ItemMeta meta) {
        return meta == null || meta instanceof CraftMetaItem standIn && standIn.isEmpty();
    }

    private static Class<? extends CraftMetaItem> metaKind(Material material) {
        if (material == null || material.isAir()) {
            return null;
        }
        return switch (material) {
            case PLAYER_HEAD, PLAYER_WALL_HEAD -> StandInSkullMeta.class;
            case POTION, SPLASH_POTION, LINGERING_POTION, TIPPED_ARROW -> StandInPotionMeta.class;
            default -> CraftMetaItem.class;
        };
    }
}
