package hu.evviro.vhoppers.libs.gui.components;

/**
 * Scroll direction. The no-argument scrolling() factory picks VERTICAL.
 */
public enum ScrollType {
   HORIZONTAL,
   VERTICAL;
}
