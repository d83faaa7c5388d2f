/*
 * Declares a final, member-free class that can never be instantiated.
 */
package hu.evviro.vhoppers.gui;

public final class DealerFilterGui {
    private DealerFilterGui() {}
}
