// Stand-in server implementation of org.bukkit.inventory.PlayerInventory: slots 0-8 the hotbar, 9-35 the
// rest of the storage, 36-39 boots, leggings, chestplate, helmet, 40 the off hand. addItem and the
// other storage searches cover slots 0-35 only, as on a server.
package standin.inventory;

import java.util.Arrays;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    public static final int STORAGE_SIZE = 36;
    private static final int BOOTS = 36;
    private static final int LEGGINGS = 37;
    private static final int CHESTPLATE = 38;
    private static final int HELMET = 39;
    private static final int OFF_HAND = 40;

    private final HumanEntity owner;
    private int heldItemSlot;

    public StandInPlayerInventory(HumanEntity owner) {
        super(owner, InventoryType.PLAYER, InventoryType.PLAYER.getDefaultTitle());
        this.owner = owner;
    }

    @Override
    public ItemStack[] getStorageContents() {
        return Arrays.copyOfRange(getContents(), 0, STORAGE_SIZE);
    }

    /** The item in the slot; an empty (air) stack rather than null, as Bukkit does for equipment. */
    @Override
    public ItemStack getItem(EquipmentSlot slot) {
        ItemStack item = getItem(index(slot));
        return item == null ? new ItemStack(org.bukkit.Material.AIR, 0) : item;
    }

    @Override
    public ItemStack getItemInMainHand() {
        return getItem(EquipmentSlot.HAND);
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(heldItemSlot, item);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return getItem(EquipmentSlot.OFF_HAND);
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND, item);
    }

    @Override
    public int getHeldItemSlot() {
        return heldItemSlot;
    }

    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot " + slot + " is not between 0 and 8 inclusive");
        }
        // Only the field changes here, whereas a CraftBukkit server also sends the new held slot
        // to the player's client; no client or listener hears of the change in this stub.
        this.heldItemSlot = slot;
    }

    @Override
    public HumanEntity getHolder() {
        return owner;
    }

    private int index(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> heldItemSlot;
            case OFF_HAND -> OFF_HAND;
            case FEET -> BOOTS;
            case LEGS -> LEGGINGS;
            case CHEST -> CHESTPLATE;
            case HEAD -> HELMET;
            case BODY -> throw new IllegalArgumentException("BODY is not valid for players");
        };
    }
}
