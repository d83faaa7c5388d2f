package hu.evviro.vhoppers.libs.gui.components;

import net.kyori.adventure.text.Component;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

/**
 * Groups the two inventory factory shapes used by the builders.
 */
public final class InventoryProvider {
   @FunctionalInterface
   public interface Typed {
      /**
       * Builds an inventory of the given InventoryType.
       */
      @NotNull Inventory getInventory(@NotNull Component title, @NotNull InventoryHolder holder, @NotNull InventoryType type);
   }

   @FunctionalInterface
   public interface Chest {
      /**
       * Builds a chest inventory sized by the given row count.
       */
      @NotNull Inventory getInventory(@NotNull Component title, @NotNull InventoryHolder holder, int rows);
   }
}
