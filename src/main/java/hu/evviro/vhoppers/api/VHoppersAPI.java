/*
 * Operations other plugins call on placed hoppers: snapshot lookups by location, counts and
 * per-player limits, and the storage backend name. It also reads module items and toggles a module
 * asynchronously; that call's future reports whether the change was applied.
 */
package hu.evviro.vhoppers.api;

import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface VHoppersAPI {
    Optional<VHopper> getHopper(Location location);
    Collection<VHopper> getHoppers();
    boolean isVHopper(Location location);
    int getPlacedHopperCount();
    int getHopperLimit(Player player);
    String getStorageBackend();
    Optional<ItemStack> getModuleItem(Location location, int slot);
    CompletableFuture<Boolean> setModuleEnabled(Location location, int slot, boolean enabled);
}
