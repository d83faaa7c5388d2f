// Stand-in server implementation of org.bukkit.inventory.CraftingInventory: a crafting table's menu, the result in
// slot 0 and the 3x3 grid in slots 1-9. After each click in it the result of the few vanilla crafting recipes the
// stand-in knows (matched by their ingredients, wherever they lie in the grid) is set and PrepareItemCraftEvent
// fires; taking the result uses up one of each ingredient, and closing the menu gives the grid back.
package standin.inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public final class StandInCraftingInventory extends StandInInventory implements CraftingInventory {
    // Sorted ingredients -> result: the minecarts and the other recipes that take a module's material.
    private static final Map<List<Material>, Material> RECIPES = Map.of(
            List.of(Material.HOPPER, Material.MINECART), Material.HOPPER_MINECART,
            List.of(Material.CHEST, Material.MINECART), Material.CHEST_MINECART,
            List.of(Material.FURNACE, Material.MINECART), Material.FURNACE_MINECART,
            Collections.nCopies(5, Material.IRON_INGOT), Material.MINECART,
            List.of(Material.PISTON, Material.SLIME_BALL), Material.STICKY_PISTON,
            Collections.nCopies(9, Material.EMERALD), Material.EMERALD_BLOCK);

    private ItemStack shown;

    public StandInCraftingInventory() {
        super(null, InventoryType.WORKBENCH, null);
    }

    @Override
    public ItemStack[] getMatrix() {
        ItemStack[] matrix = new ItemStack[9];
        for (int slot = 1; slot <= 9; slot++) {
            matrix[slot - 1] = getItem(slot);
        }
        return matrix;
    }

    @Override
    public void setResult(ItemStack newResult) {
        setItem(0, newResult);
    }

    /** After a click: a result that was taken uses up the grid; then the grid's result is set and the event fires. */
    void prepare(InventoryView view) {
        if (shown != null && getItem(0) == null) {
            for (int slot = 1; slot <= 9; slot++) {
                ItemStack item = getItem(slot);
                if (item != null) {
                    item.setAmount(item.getAmount() - 1);
                    setItem(slot, item);
                }
            }
        }
        List<Material> ingredients = new ArrayList<>();
        for (ItemStack item : getMatrix()) {
            if (item != null) {
                ingredients.add(item.getType());
            }
        }
        Collections.sort(ingredients);
        Material result = RECIPES.get(ingredients);
        setResult(result == null ? null : new ItemStack(result));
        Bukkit.getPluginManager().callEvent(new PrepareItemCraftEvent(this, view, false));
        shown = getItem(0);
    }

    /** On closing: the grid goes back to the player (what does not fit drops at their feet). */
    public void giveBack(Player player) {
        for (ItemStack item : getMatrix()) {
            if (item != null) {
                player.getInventory().addItem(item).values().forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
            }
        }
        clear();
    }
}
