// Stand-in server's inventory clicks: works out the InventoryAction a click on a raw slot of the player's
// open view means, fires InventoryClickEvent, and when no listener cancels it does what the game does
// (pick up, place, swap with the cursor, shift-move between the top and the player's inventory, drop).
package standin.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public final class MenuClicks {
    private MenuClicks() {
    }

    /** Clicks a raw slot (InventoryView.OUTSIDE drops from the cursor); returns one line saying what happened. */
    public static String click(Player player, int rawSlot, ClickType click) {
        InventoryView view = player.getOpenInventory();
        if (rawSlot != InventoryView.OUTSIDE && (rawSlot < 0 || rawSlot >= view.countSlots())) {
            return "Raw slot " + rawSlot + " is outside " + player.getName() + "'s open view (0-"
                    + (view.countSlots() - 1) + ")";
        }
        InventoryType.SlotType slotType = rawSlot == InventoryView.OUTSIDE
                ? InventoryType.SlotType.OUTSIDE : view.getSlotType(rawSlot);
        InventoryAction action = action(view, rawSlot, click);
        InventoryClickEvent event = new InventoryClickEvent(view, slotType, rawSlot, click, action);
        Bukkit.getPluginManager().callEvent(event);
        String prefix = player.getName() + " " + click.name().toLowerCase() + "-clicked raw slot " + rawSlot
                + " of '" + org.bukkit.ChatColor.stripColor(view.getTitle()) + "' (" + action + ")";
        if (event.isCancelled()) {
            return prefix + ": cancelled";
        }
        // Listeners may have changed the slot or the cursor, so the click works on the state they left.
        perform(player, player.getOpenInventory(), rawSlot, click);
        if (player.getOpenInventory().getTopInventory() instanceof StandInCraftingInventory crafting) {
            crafting.prepare(player.getOpenInventory());
        }
        return prefix + ": cursor " + describe(player.getItemOnCursor());
    }

    /** Closes the player's open menu (its close event is the player's). */
    public static String close(Player player) {
        InventoryView view = player.getOpenInventory();
        if (view.getTopInventory().getType() == InventoryType.CRAFTING) {
            return player.getName() + " has no menu open";
        }
        String title = org.bukkit.ChatColor.stripColor(view.getTitle());
        player.closeInventory();
        return player.getName() + " closed '" + title + "'";
    }

    /** The action the game reports for this click, from the slot and cursor as they are now. */
    static InventoryAction action(InventoryView view, int rawSlot, ClickType click) {
        ItemStack cursor = view.getCursor();
        boolean hasCursor = !isEmpty(cursor);
        if (rawSlot == InventoryView.OUTSIDE) {
            if (!hasCursor) {
                return InventoryAction.NOTHING;
            }
            return click.isRightClick() ? InventoryAction.DROP_ONE_CURSOR : InventoryAction.DROP_ALL_CURSOR;
        }
        ItemStack current = view.getItem(rawSlot);
        boolean hasCurrent = !isEmpty(current);
        if (click.isShiftClick()) {
            return hasCurrent ? InventoryAction.MOVE_TO_OTHER_INVENTORY : InventoryAction.NOTHING;
        }
        if (!hasCurrent && !hasCursor) {
            return InventoryAction.NOTHING;
        }
        Inventory inventory = view.getInventory(rawSlot);
        if (!hasCurrent) {
            if (click.isRightClick()) {
                return InventoryAction.PLACE_ONE;
            }
            return cursor.getAmount() <= maxStack(inventory, cursor) ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_SOME;
        }
        if (!hasCursor) {
            return click.isRightClick() ? InventoryAction.PICKUP_HALF : InventoryAction.PICKUP_ALL;
        }
        if (!current.isSimilar(cursor)) {
            return InventoryAction.SWAP_WITH_CURSOR;
        }
        int room = maxStack(inventory, current) - current.getAmount();
        if (room <= 0) {
            return InventoryAction.NOTHING;
        }
        if (click.isRightClick()) {
            return InventoryAction.PLACE_ONE;
        }
        return cursor.getAmount() <= room ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_SOME;
    }

    private static void perform(Player player, InventoryView view, int rawSlot, ClickType click) {
        ItemStack cursor = isEmpty(view.getCursor()) ? null : view.getCursor().clone();
        if (rawSlot == InventoryView.OUTSIDE) {
            if (cursor == null) {
                return;
            }
            ItemStack dropped = cursor.clone();
            if (click.isRightClick()) {
                dropped.setAmount(1);
                cursor.setAmount(cursor.getAmount() - 1);
            } else {
                cursor = null;
            }
            player.getWorld().dropItemNaturally(player.getLocation(), dropped);
            view.setCursor(isEmpty(cursor) ? null : cursor);
            return;
        }
        Inventory inventory = view.getInventory(rawSlot);
        ItemStack current = isEmpty(view.getItem(rawSlot)) ? null : view.getItem(rawSlot).clone();
        if (click.isShiftClick()) {
            if (current != null) {
                view.setItem(rawSlot, shiftMove(view, rawSlot, current));
            }
            return;
        }
        boolean right = click.isRightClick();
        if (current == null && cursor == null) {
            return;
        }
        if (current == null) {
            int moved = right ? 1 : Math.min(cursor.getAmount(), maxStack(inventory, cursor));
            ItemStack placed = cursor.clone();
            placed.setAmount(moved);
            cursor.setAmount(cursor.getAmount() - moved);
            view.setItem(rawSlot, placed);
        } else if (cursor == null) {
            int taken = right ? (current.getAmount() + 1) / 2 : current.getAmount();
            cursor = current.clone();
            cursor.setAmount(taken);
            current.setAmount(current.getAmount() - taken);
            view.setItem(rawSlot, isEmpty(current) ? null : current);
        } else if (current.isSimilar(cursor)) {
            int room = Math.max(0, maxStack(inventory, current) - current.getAmount());
            int moved = Math.min(right ? 1 : cursor.getAmount(), room);
            current.setAmount(current.getAmount() + moved);
            cursor.setAmount(cursor.getAmount() - moved);
            view.setItem(rawSlot, current);
        } else {
            view.setItem(rawSlot, cursor);
            cursor = current;
        }
        view.setCursor(isEmpty(cursor) ? null : cursor);
    }

    /**
     * Moves a stack to the other side of the view as the game does: into similar stacks first, then
     * empty slots; into the player's inventory from the hotbar's end backwards; returns what is left.
     */
    private static ItemStack shiftMove(InventoryView view, int rawSlot, ItemStack stack) {
        int topSize = view.getTopInventory().getSize();
        List<Integer> targets = new ArrayList<>();
        // With no menu open, stacks only move between the main inventory (raw 9-35) and the hotbar
        // (raw 36-44); the game also sends armour into the armour slots on a shift-click.
        if (view.getTopInventory().getType() == InventoryType.CRAFTING) {
            boolean fromHotbar = rawSlot >= 36 && rawSlot <= 44;
            for (int raw = fromHotbar ? 9 : 36; raw <= (fromHotbar ? 35 : 44); raw++) {
                targets.add(raw);
            }
        } else if (rawSlot < topSize) {
            for (int raw = view.countSlots() - 1; raw >= topSize; raw--) {
                targets.add(raw);
            }
        } else {
            for (int raw = 0; raw < topSize; raw++) {
                if (view.getSlotType(raw) != InventoryType.SlotType.RESULT) {
                    targets.add(raw);
                }
            }
        }
        for (int pass = 0; pass < 2 && !isEmpty(stack); pass++) {
            for (int raw : targets) {
                if (isEmpty(stack)) {
                    break;
                }
                ItemStack there = view.getItem(raw);
                int max = maxStack(view.getInventory(raw), stack);
                if (pass == 0 && !isEmpty(there) && there.isSimilar(stack) && there.getAmount() < max) {
                    int moved = Math.min(stack.getAmount(), max - there.getAmount());
                    ItemStack merged = there.clone();
                    merged.setAmount(there.getAmount() + moved);
                    view.setItem(raw, merged);
                    stack.setAmount(stack.getAmount() - moved);
                } else if (pass == 1 && isEmpty(there)) {
                    int moved = Math.min(stack.getAmount(), max);
                    ItemStack placed = stack.clone();
                    placed.setAmount(moved);
                    view.setItem(raw, placed);
                    stack.setAmount(stack.getAmount() - moved);
                }
            }
        }
        return isEmpty(stack) ? null : stack;
    }

    private static int maxStack(Inventory inventory, ItemStack item) {
        int max = item.getMaxStackSize();
        return inventory == null ? max : Math.min(max, inventory.getMaxStackSize());
    }

    private static boolean isEmpty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }

    static String describe(ItemStack item) {
        return isEmpty(item) ? "empty" : item.getAmount() + "x " + item.getType().name();
    }
}
