package hu.evviro.vhoppers.libs.gui.builder.item;

import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes a display name and lore onto item meta.
 */
public interface NameLoreHandler {
   void name(@NotNull ItemMeta meta, @NotNull Component name);

   void lore(@NotNull ItemMeta meta, @NotNull List<Component> lore);

   /**
    * In this variant, the lore entries passed to the consumer may be null.
    */
   void lore(@NotNull ItemMeta meta, @NotNull Consumer<List<@Nullable Component>> consumer);
}
