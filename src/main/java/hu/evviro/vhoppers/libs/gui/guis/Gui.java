package hu.evviro.vhoppers.libs.gui.guis;

import hu.evviro.vhoppers.libs.gui.builder.gui.ChestGuiBuilder;
import hu.evviro.vhoppers.libs.gui.builder.gui.PaginatedBuilder;
import hu.evviro.vhoppers.libs.gui.builder.gui.ScrollingBuilder;
import hu.evviro.vhoppers.libs.gui.builder.gui.StorageBuilder;
import hu.evviro.vhoppers.libs.gui.builder.gui.TypedGuiBuilder;
import hu.evviro.vhoppers.libs.gui.components.GuiContainer;
import hu.evviro.vhoppers.libs.gui.components.GuiType;
import hu.evviro.vhoppers.libs.gui.components.InteractionModifier;
import hu.evviro.vhoppers.libs.gui.components.ScrollType;

import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

/**
 * Plain gui. The static factories below are the entry points to each builder kind.
 */
public class Gui extends BaseGui {
   public Gui(@NotNull final GuiContainer guiContainer, @NotNull final Set<InteractionModifier> interactionModifiers) {
      super(guiContainer, interactionModifiers);
   }

   @Contract("_ -> new")
   public static @NotNull TypedGuiBuilder gui(@NotNull final GuiType type) {
      return new TypedGuiBuilder(type);
   }

   /**
    * Every factory returns a new builder, so two calls never share builder state.
    */
   @Contract(" -> new")
   public static @NotNull ChestGuiBuilder gui() {
      return new ChestGuiBuilder();
   }

   @Contract(" -> new")
   public static @NotNull StorageBuilder storage() {
      return new StorageBuilder();
   }

   @Contract(" -> new")
   public static @NotNull PaginatedBuilder paginated() {
      return new PaginatedBuilder();
   }

   /**
    * The scroll direction is fixed when the builder is made.
    */
   @Contract("_ -> new")
   public static @NotNull ScrollingBuilder scrolling(@NotNull final ScrollType scrollType) {
      return new ScrollingBuilder(scrollType);
   }

   /**
    * Defaults to vertical scrolling.
    */
   @Contract(" -> new")
   public static @NotNull ScrollingBuilder scrolling() {
      return scrolling(ScrollType.VERTICAL);
   }
}
