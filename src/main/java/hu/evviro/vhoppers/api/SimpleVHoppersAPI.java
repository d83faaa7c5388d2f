/*
 * Exposes the plugin's placed hoppers to other code through VHoppersAPI. Lookups find a
 * CustomHopper by location in the hopper manager and turn it into immutable VHopper records
 * through snapshot. Those records copy trusted access, upgrade levels, installed modules and
 * statistics, so callers never hold the live hopper. Module slots are read while holding the
 * hopper's monitor. setModuleEnabled takes the same lock when it changes a slot on the scheduler
 * task for the hopper's location, then saves the hopper and completes its future.
 */
package hu.evviro.vhoppers.api;

import hu.evviro.vhoppers.VHoppersPlugin;
import hu.evviro.vhoppers.hopper.CustomHopper;
import hu.evviro.vhoppers.hopper.TrustedAccess;
import hu.evviro.vhoppers.module.ModuleType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class SimpleVHoppersAPI implements VHoppersAPI {
    private final VHoppersPlugin plugin;

    public SimpleVHoppersAPI(VHoppersPlugin plugin) { this.plugin = plugin; }

    /**
     * Returns empty when the location or its world is null, or when the manager has no hopper
     * there; otherwise returns a fresh snapshot.
     */
    public Optional<VHopper> getHopper(Location location) {
        if (location == null || location.getWorld() == null) return Optional.empty();
        return Optional.ofNullable(plugin.hopperManager().get(location)).map(this::snapshot);
    }
    /**
     * Builds a new snapshot of every hopper on each call, and Stream.toList makes the result
     * unmodifiable.
     */
    public Collection<VHopper> getHoppers() { return plugin.hopperManager().all().stream().map(this::snapshot).toList(); }
    public boolean isVHopper(Location location) { return location != null && location.getWorld() != null && plugin.hopperManager().get(location) != null; }
    public int getPlacedHopperCount() { return plugin.hopperManager().all().size(); }
    public int getHopperLimit(Player player) { return plugin.hopperManager().hopperLimit(player); }
    public String getStorageBackend() { return plugin.databaseConfig().type().name(); }

    /**
     * A slot outside the module array gives empty, as does an empty or air slot; for example, slot
     * 5 on a five-slot hopper. The item is cloned, so callers cannot change the installed module.
     */
    public Optional<ItemStack> getModuleItem(Location location, int slot) {
        CustomHopper hopper = location == null ? null : plugin.hopperManager().get(location);
        if (hopper == null || slot < 0 || slot >= hopper.modules().length) return Optional.empty();
        synchronized (hopper) { ItemStack item = hopper.modules()[slot]; return item == null || item.getType().isAir() ? Optional.empty() : Optional.of(item.clone()); }
    }

    /**
     * Bad input completes the future with false at once and schedules nothing. Otherwise the slot
     * is rechecked on the location's scheduler task, because it may have been emptied in the
     * meantime. The future becomes true only after the toggle and the save.
     */
    public CompletableFuture<Boolean> setModuleEnabled(Location location, int slot, boolean enabled) {
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        CustomHopper hopper = location == null ? null : plugin.hopperManager().get(location);
        if (hopper == null || slot < 0 || slot >= hopper.modules().length || hopper.location().getWorld() == null) { future.complete(false); return future; }
        plugin.foliaLib().getScheduler().runAtLocation(hopper.location(), task -> {
            synchronized (hopper) { ItemStack module = hopper.modules()[slot]; if (module == null || module.getType().isAir()) { future.complete(false); return; } hopper.setModuleEnabled(slot, enabled); }
            // The save runs after the lock is released, so the slot change is not held up by
            // storage work.
            plugin.dataManager().save(hopper);
            future.complete(true);
        });
        return future;
    }

    private VHopper snapshot(CustomHopper hopper) {
        Map<UUID, VHopperTrustedAccess> trusted = new HashMap<>();
        hopper.trusted().forEach((uuid, access) -> trusted.put(uuid, trusted(access)));
        Map<String, Integer> upgrades = new HashMap<>();
        hopper.upgrades().forEach((upgrade, level) -> upgrades.put(upgrade.key(), level));
        List<VHopperModule> modules = new ArrayList<>();
        // Only the module array is read under the lock; trusted players, upgrades and stats are
        // copied outside it.
        synchronized (hopper) {
            for (int i = 0; i < hopper.modules().length; i++) {
                ItemStack item = hopper.modules()[i];
                if (item == null || item.getType().isAir()) continue;
                ModuleType type = plugin.moduleManager().items().typeOf(item);
                // Type names are lowercased, so DEFAULT becomes "default"; an item the module
                // manager cannot identify is reported as "unknown".
                modules.add(new VHopperModule(i, type == null ? "unknown" : type.name().toLowerCase(), hopper.isModuleEnabled(i), item.clone()));
            }
        }
        return new VHopper(hopper.location().clone(), hopper.owner(), Map.copyOf(trusted), Map.copyOf(upgrades), List.copyOf(modules), stats(hopper));
    }

    private VHopperTrustedAccess trusted(TrustedAccess access) {
        return new VHopperTrustedAccess(access.canUpgrade(), access.canModuleInsert(), access.canModuleRemove(), access.canPickup());
    }

    private VHopperStats stats(CustomHopper hopper) {
        Map<String, Long> activity = new HashMap<>();
        // Every ModuleType constant gets a key, so callers can read any type's activity without a
        // missing entry.
        for (ModuleType type : ModuleType.values()) activity.put(type.name().toLowerCase(), hopper.stats().moduleActivity(type));
        return new VHopperStats(hopper.stats().collectedItems(), hopper.stats().movedItems(), hopper.stats().soldItems(), hopper.stats().earnedMoney(), hopper.stats().lastActiveAt(), hopper.stats().lastStatus(), Map.copyOf(activity));
    }
}
