package hu.evviro.vhoppers.libs.gui.builder.gui;

import hu.evviro.vhoppers.libs.gui.components.GuiType;
import hu.evviro.vhoppers.libs.gui.guis.Gui;

import java.util.function.Consumer;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public final class ChestGuiBuilder extends BaseChestGuiBuilder<Gui, ChestGuiBuilder> {
   @Contract("_ -> new")
   public @NotNull TypedGuiBuilder type(@NotNull final GuiType guiType) {
      // Passes this builder into the typed builder instead of creating an unrelated one.
      return new TypedGuiBuilder(guiType, this);
   }

   @Override
   @Contract(" -> new")
   public @NotNull Gui create() {
      // Each call builds a new Gui from the container and modifiers set so far.
      final Gui gui = new Gui(this.createContainer(), this.getModifiers());
      final Consumer<Gui> consumer = this.getConsumer();
      // The consumer is optional. When set, it runs once on the new gui before it is returned.
      if (consumer != null) {
         consumer.accept(gui);
      }

      return gui;
   }
}
