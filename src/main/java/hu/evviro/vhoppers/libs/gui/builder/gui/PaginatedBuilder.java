package hu.evviro.vhoppers.libs.gui.builder.gui;

import hu.evviro.vhoppers.libs.gui.guis.PaginatedGui;

import java.util.function.Consumer;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public class PaginatedBuilder extends BaseChestGuiBuilder<PaginatedGui, PaginatedBuilder> {
   /**
    * Stays 0 unless pageSize() is called, and is passed to PaginatedGui unchanged.
    */
   private int pageSize = 0;

   @Contract("_ -> this")
   public @NotNull PaginatedBuilder pageSize(final int pageSize) {
      // There is no range check, so zero or negative values are stored as given.
      this.pageSize = pageSize;
      return this;
   }

   @Override
   @Contract(" -> new")
   public @NotNull PaginatedGui create() {
      final PaginatedGui gui = new PaginatedGui(this.createContainer(), this.pageSize, this.getModifiers());
      final Consumer<PaginatedGui> consumer = this.getConsumer();
      // The consumer is optional. When set, it runs once on the new paginated gui before it is
      // returned.
      if (consumer != null) {
         consumer.accept(gui);
      }

      return gui;
   }
}
