package hu.evviro.vhoppers.libs.gui.components;

/**
 * Declares no fields or methods.
 */
public final class GuiPage {
}
