package hu.evviro.vhoppers.libs.gui.components.nbt;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads and writes keyed values on an item stack. Each setter returns an ItemStack.
 */
public interface NbtWrapper {
   ItemStack setString(@NotNull ItemStack itemStack, String key, String value);

   ItemStack removeTag(@NotNull ItemStack itemStack, String key);

   ItemStack setBoolean(@NotNull ItemStack itemStack, String key, boolean value);

   /**
    * Returns null when nothing can be read for the key.
    */
   @Nullable
   String getString(@NotNull ItemStack itemStack, String key);
}
