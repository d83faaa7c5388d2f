// Stand-in server implementation of org.bukkit.inventory.InventoryView: a top inventory over the player's
// own. Raw slots below the top's size are the top; the rest are the player's slots 9-35 then the hotbar
// 0-8 (the player's own crafting view also has armour at raw 5-8 and the off hand at 45). The cursor is
// the player's item on cursor.
package standin.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class StandInInventoryView implements InventoryView {
    private final HumanEntity player;
    private final Inventory top;
    private final String originalTitle;
    private String title;

    public StandInInventoryView(HumanEntity player, Inventory top) {
        this.player = player;
        this.top = top;
        this.originalTitle = top instanceof StandInInventory standIn ? standIn.getTitle() : top.getType().getDefaultTitle();
        this.title = originalTitle;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public Inventory getBottomInventory() {
        return player.getInventory();
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    private boolean isOwnCraftingView() {
        return top.getType() == InventoryType.CRAFTING;
    }

    @Override
    public int countSlots() {
        return isOwnCraftingView() ? 46 : top.getSize() + StandInPlayerInventory.STORAGE_SIZE;
    }

    @Override
    public Inventory getInventory(int rawSlot) {
        if (rawSlot == OUTSIDE || rawSlot < 0 || rawSlot >= countSlots()) {
            return null;
        }
        return rawSlot < top.getSize() ? top : getBottomInventory();
    }

    @Override
    public int convertSlot(int rawSlot) {
        int numInTop = top.getSize();
        if (rawSlot < numInTop) {
            return rawSlot;
        }
        if (isOwnCraftingView()) {
            if (rawSlot <= 8) {
                return 44 - rawSlot;
            }
            if (rawSlot == 45) {
                return 40;
            }
            return rawSlot >= 36 ? rawSlot - 36 : rawSlot;
        }
        int slot = rawSlot - numInTop;
        return slot >= 27 ? slot - 27 : slot + 9;
    }

    @Override
    public InventoryType.SlotType getSlotType(int slot) {
        if (slot < 0 || slot >= countSlots()) {
            return InventoryType.SlotType.OUTSIDE;
        }
        if (slot < top.getSize()) {
            return switch (top.getType()) {
                case FURNACE, BLAST_FURNACE, SMOKER -> slot == 2 ? InventoryType.SlotType.RESULT
                        : slot == 1 ? InventoryType.SlotType.FUEL : InventoryType.SlotType.CRAFTING;
                case WORKBENCH, CRAFTING -> slot == 0 ? InventoryType.SlotType.RESULT : InventoryType.SlotType.CRAFTING;
                // Every other top type falls to CONTAINER in this stub, brewing stands included,
                // whereas Bukkit gives a brewing stand's slots the FUEL and INGREDIENT types.
                default -> InventoryType.SlotType.CONTAINER;
            };
        }
        if (isOwnCraftingView() && slot <= 8) {
            return InventoryType.SlotType.ARMOR;
        }
        int converted = convertSlot(slot);
        return converted < 9 ? InventoryType.SlotType.QUICKBAR : InventoryType.SlotType.CONTAINER;
    }

    @Override
    public ItemStack getItem(int slot) {
        Inventory inventory = getInventory(slot);
        return inventory == null ? null : inventory.getItem(convertSlot(slot));
    }

    /** Sets the raw slot; an item set outside the view is dropped at the player's feet. */
    @Override
    public void setItem(int slot, ItemStack item) {
        Inventory inventory = getInventory(slot);
        if (inventory != null) {
            inventory.setItem(convertSlot(slot), item);
        } else if (item != null && !item.getType().isAir()) {
            player.getWorld().dropItemNaturally(player.getLocation(), item);
        }
    }

    @Override
    public void setCursor(ItemStack item) {
        player.setItemOnCursor(item);
    }

    @Override
    public ItemStack getCursor() {
        return player.getItemOnCursor();
    }

    @Override
    public void close() {
        player.closeInventory();
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "StandInInventoryView{player=" + player.getName() + ", top=" + top + "}";
    }
}
