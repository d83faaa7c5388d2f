package hu.evviro.vhoppers.libs.gui.components;

import org.bukkit.event.Event;

/**
 * Callback run with the triggering event. Being functional, it can be given as a lambda.
 */
@FunctionalInterface
public interface GuiAction<T extends Event> {
   void execute(T event);
}
