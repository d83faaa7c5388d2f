package hu.evviro.vhoppers.libs.gui.builder.gui;

import hu.evviro.vhoppers.libs.gui.guis.StorageGui;

import java.util.function.Consumer;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public final class StorageBuilder extends BaseChestGuiBuilder<StorageGui, StorageBuilder> {
   @Override
   @Contract(" -> new")
   public @NotNull StorageGui create() {
      final StorageGui gui = new StorageGui(this.createContainer(), this.getModifiers());
      final Consumer<StorageGui> consumer = this.getConsumer();
      // The consumer is optional and runs once on the new storage gui before it is returned.
      if (consumer != null) {
         consumer.accept(gui);
      }

      return gui;
   }
}
