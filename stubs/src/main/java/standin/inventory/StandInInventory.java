// Stand-in server implementation of org.bukkit.inventory.Inventory: a fixed row of slots with Bukkit's
// addItem/removeItem/contains/first/firstEmpty semantics. Stored stacks are copies of what was set; the
// stacks handed out are the live ones, so changing one changes the slot, as on a server.
package standin.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StandInInventory implements Inventory {
    /** Vanilla containers hold up to 99 of an item whose own limit allows it (1.20.5+). */
    private static final int CONTAINER_MAX_STACK = 99;

    private final InventoryHolder holder;
    private final InventoryType type;
    private final ItemStack[] slots;
    private String title;
    private int maxStackSize = CONTAINER_MAX_STACK;

    public StandInInventory(InventoryHolder holder, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        }
        this.holder = holder;
        this.type = InventoryType.CHEST;
        this.slots = new ItemStack[size];
        this.title = title == null ? InventoryType.CHEST.getDefaultTitle() : title;
    }

    public StandInInventory(InventoryHolder holder, InventoryType type, String title) {
        this.holder = holder;
        this.type = type;
        this.slots = new ItemStack[type.getDefaultSize()];
        this.title = title == null ? type.getDefaultTitle() : title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public int getMaxStackSize() {
        return maxStackSize;
    }

    @Override
    public ItemStack getItem(int index) {
        ItemStack item = slots[index];
        if (item != null && (item.getType().isAir() || item.getAmount() <= 0)) {
            slots[index] = null;
            return null;
        }
        return item;
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) {
                throw new IllegalArgumentException("Item cannot be null");
            }
            while (true) {
                int firstPartial = firstPartial(item);
                if (firstPartial == -1) {
                    int firstFree = firstEmptyStorage();
                    if (firstFree == -1) {
                        leftover.put(i, item);
                        break;
                    }
                    int maxStack = maxStackFor(item);
                    if (item.getAmount() > maxStack) {
                        ItemStack stack = item.clone();
                        stack.setAmount(maxStack);
                        setItem(firstFree, stack);
                        item.setAmount(item.getAmount() - maxStack);
                    } else {
                        setItem(firstFree, item);
                        break;
                    }
                } else {
                    ItemStack partial = getItem(firstPartial);
                    int amount = item.getAmount();
                    int partialAmount = partial.getAmount();
                    int maxAmount = maxStackFor(partial);
                    if (amount + partialAmount <= maxAmount) {
                        partial.setAmount(amount + partialAmount);
                        break;
                    }
                    partial.setAmount(maxAmount);
                    item.setAmount(amount + partialAmount - maxAmount);
                }
            }
        }
        return leftover;
    }

    @Override
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) {
                throw new IllegalArgumentException("Item cannot be null");
            }
            int toDelete = item.getAmount();
            while (true) {
                int first = firstSimilar(item);
                if (first == -1) {
                    item.setAmount(toDelete);
                    leftover.put(i, item);
                    break;
                }
                ItemStack stack = getItem(first);
                int amount = stack.getAmount();
                if (amount <= toDelete) {
                    toDelete -= amount;
                    clear(first);
                } else {
                    stack.setAmount(amount - toDelete);
                    toDelete = 0;
                }
                if (toDelete <= 0) {
                    break;
                }
            }
        }
        return leftover;
    }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) {
            contents[i] = getItem(i);
        }
        return contents;
    }

    /** The slots addItem fills; all of them here, the 36 storage slots in a player inventory. */
    @Override
    public ItemStack[] getStorageContents() {
        return getContents();
    }

    @Override
    public int firstEmpty() {
        return firstEmptyStorage();
    }

    @Override
    public void remove(Material material) {
        ItemStack[] items = getStorageContents();
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && items[i].getType() == material) {
                clear(i);
            }
        }
    }

    @Override
    public void remove(ItemStack item) {
        ItemStack[] items = getStorageContents();
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && items[i].equals(item)) {
                clear(i);
            }
        }
    }

    @Override
    public void clear(int index) {
        setItem(index, null);
    }

    @Override
    public void clear() {
        for (int i = 0; i < slots.length; i++) {
            clear(i);
        }
    }

    /** The online players whose open view shows this inventory on top. */
    @Override
    public List<HumanEntity> getViewers() {
        List<HumanEntity> viewers = new ArrayList<>();
        if (Bukkit.getServer() == null) {
            return viewers;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getOpenInventory() != null && player.getOpenInventory().getTopInventory() == this) {
                viewers.add(player);
            }
        }
        return viewers;
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public ListIterator<ItemStack> iterator() {
        return iterator(0);
    }

    public ListIterator<ItemStack> iterator(int index) {
        return new SlotIterator(index);
    }

    @Override
    public Location getLocation() {
        if (holder instanceof BlockState state) {
            return state.getLocation();
        }
        if (holder instanceof Entity entity) {
            return entity.getLocation();
        }
        return null;
    }

    /** True when addItem would store at least one of the item: a similar stack with room, or an empty slot. */
    public boolean hasRoomFor(ItemStack item) {
        return firstPartial(item) != -1 || firstEmptyStorage() != -1;
    }

    /** The most of this item one slot here can hold. */
    protected int maxStackFor(ItemStack item) {
        return Math.min(item.getMaxStackSize(), getMaxStackSize());
    }

    /** The first storage slot holding a stack similar to the item with room left, or -1. */
    protected int firstPartial(ItemStack item) {
        ItemStack[] inventory = getStorageContents();
        for (int i = 0; i < inventory.length; i++) {
            ItemStack stored = inventory[i];
            if (stored != null && stored.getAmount() < maxStackFor(stored) && stored.isSimilar(item)) {
                return i;
            }
        }
        return -1;
    }

    private int firstSimilar(ItemStack item) {
        ItemStack[] inventory = getStorageContents();
        for (int i = 0; i < inventory.length; i++) {
            if (item.isSimilar(inventory[i])) {
                return i;
            }
        }
        return -1;
    }

    private int firstEmptyStorage() {
        ItemStack[] inventory = getStorageContents();
        for (int i = 0; i < inventory.length; i++) {
            if (inventory[i] == null) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        return "StandInInventory{type=" + type + ", title=" + title + ", size=" + slots.length + "}";
    }

    private final class SlotIterator implements ListIterator<ItemStack> {
        private int nextIndex;
        private int lastIndex = -1;

        SlotIterator(int index) {
            // A negative index starts the iterator at getSize() + index, so -1 starts it at the
            // last slot and previous() then returns the slot before it. CraftBukkit adds getSize()
            // + 1 instead, so with -1 its previous() returns the last slot.
            this.nextIndex = index < 0 ? getSize() + index : index;
        }

        @Override
        public boolean hasNext() {
            return nextIndex < getSize();
        }

        @Override
        public ItemStack next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            lastIndex = nextIndex;
            return getItem(nextIndex++);
        }

        @Override
        public boolean hasPrevious() {
            return nextIndex > 0;
        }

        @Override
        public ItemStack previous() {
            if (!hasPrevious()) {
                throw new NoSuchElementException();
            }
            lastIndex = --nextIndex;
            return getItem(nextIndex);
        }

        @Override
        public int nextIndex() {
            return nextIndex;
        }

        @Override
        public int previousIndex() {
            return nextIndex - 1;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Can't change the size of an inventory!");
        }

        @Override
        public void set(ItemStack item) {
            if (lastIndex == -1) {
                throw new IllegalStateException("No current item!");
            }
            setItem(lastIndex, item);
        }

        @Override
        public void add(ItemStack item) {
            throw new UnsupportedOperationException("Can't change the size of an inventory!");
        }
    }
}
