/*
 * Handle for a scheduled task: cancel it, or ask its state, owning plugin and threading.
 */
package hu.evviro.vhoppers.libs.folialib.wrapper.task;

import org.bukkit.plugin.Plugin;

public interface WrappedTask {
   void cancel();

   boolean isCancelled();

   Plugin getOwningPlugin();

   boolean isAsync();
}
