/*
 * Checks two rules: StorageType.from trims and ignores case and sends unknown or null names to
 * LOCAL, and ContainerUtil.addAmountAndReturnLeftover counts only what fits into the room left in
 * matching stacks.
 */
package hu.evviro.vhoppers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import hu.evviro.vhoppers.data.StorageType;
import hu.evviro.vhoppers.util.ContainerUtil;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.inventory.StandInInventory;

class RulesTest {
    @Test
    void storageTypeIgnoresCaseAndFallsBackToLocal() {
        assertEquals(StorageType.MARIADB, StorageType.from(" MariaDB "));
        // An unknown name does not fail; it gives LOCAL.
        assertEquals(StorageType.LOCAL, StorageType.from("postgres"));
        assertEquals(StorageType.LOCAL, StorageType.from(null));
    }

    @Test
    void addingAnAmountCountsThePartOfAStackThatFit() {
        Inventory chest = new StandInInventory(null, 9, "Chest");
        for (int slot = 0; slot < 8; slot++) {
            chest.setItem(slot, new ItemStack(Material.STONE, 64));
        }
        chest.setItem(8, new ItemStack(Material.COBBLESTONE, 40));
        // Only slot 8 has room: 64 - 40 = 24 cobblestone fit, so asking for 100 leaves 76 over and
        // the stack ends at 64.
        assertEquals(76, ContainerUtil.addAmountAndReturnLeftover(chest, new ItemStack(Material.COBBLESTONE), 100));
        assertEquals(64, chest.getItem(8).getAmount());
    }
}
