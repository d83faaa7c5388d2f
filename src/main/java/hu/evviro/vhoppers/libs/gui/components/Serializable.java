package hu.evviro.vhoppers.libs.gui.components;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * encodeGui gives the gui as a list of strings, and decodeGui restores state from such a list.
 */
public interface Serializable {
   List<String> encodeGui();

   void decodeGui(@NotNull List<String> encodedGui);
}
