/*
 * Keeps one floating text display entity above each custom hopper and tracks it by the hopper's
 * location key so it can be replaced or removed later. refreshAll clears every tracked display,
 * groups the hoppers by world and chunk into batches, and spawns one batch per tick, each on the
 * scheduler region of its chunk. spawn and removeRef run entity work directly on the current
 * thread, or hand it to the owning region when running on Folia from another region. A shared
 * generation counter lets removeAll or a newer refreshAll stop an older refresh timer that is
 * still running.
 */
package hu.evviro.vhoppers.hologram;

import hu.evviro.vhoppers.VHoppersPlugin;
import hu.evviro.vhoppers.hopper.CustomHopper;
import hu.evviro.vhoppers.util.ColorUtil;
import hu.evviro.vhoppers.util.LocationUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.RequiredArgsConstructor;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.TextDisplay;

@RequiredArgsConstructor
public final class HologramManager {
    /**
     * Turns ampersand colour codes in the configured lines into Adventure components.
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

    private final VHoppersPlugin plugin;
    /**
     * The value keeps the entity UUID and the display location, so a removal can be scheduled on
     * the region that owns the entity; a concurrent map is used because region tasks and callers
     * on other threads both touch it.
     */
    private final Map<String, HologramRef> holograms = new ConcurrentHashMap<>();
    /**
     * Each timer captures the value current at its start and cancels itself once the value has
     * moved on.
     */
    private final AtomicInteger refreshGeneration = new AtomicInteger();

    public void refreshAll() {
        this.removeAll();
        // removeAll already bumped the counter; this second increment gives this refresh its own
        // value.
        int generation = this.refreshGeneration.incrementAndGet();
        // The copy fixes the set of hoppers for this run, so later changes to the manager do not
        // alter the batches.
        Collection<CustomHopper> snapshot = List.copyOf(this.plugin.hopperManager().all());
        if (snapshot.isEmpty()) {
            return;
        }
        // Clamped to at least 1 so the slicing step in chunkBatches is positive; a configured 0 or
        // -5 becomes 1.
        int batchSize = Math.max(1, this.plugin.getConfig().getInt("hologram.refresh-batch-size", 50));
        List<List<CustomHopper>> batches = this.chunkBatches(snapshot, batchSize);
        AtomicInteger cursor = new AtomicInteger();
        // Runs every tick after one tick, spawning one batch per run; for example, 120 hoppers in
        // one chunk with size 50 spawn as 50, 50 and 20 on three ticks, and the fourth run
        // cancels.
        this.plugin.foliaLib().getScheduler().runTimer(task -> {
            // A newer refresh or removeAll() makes this run stale
            if (generation != this.refreshGeneration.get()) {
                task.cancel();
                return;
            }
            int batchIndex = cursor.getAndIncrement();
            if (batchIndex >= batches.size()) {
                task.cancel();
                return;
            }
            this.spawnBatch(batches.get(batchIndex));
        }, 1L, 1L);
    }

    /**
     * Batches never mix chunks, so one region task can serve a whole batch; hoppers without a
     * location or world are dropped, and the order of chunks follows HashMap iteration.
     */
    private List<List<CustomHopper>> chunkBatches(Collection<CustomHopper> hoppers, int maxBatchSize) {
        Map<String, List<CustomHopper>> byChunk = new HashMap<>();
        for (CustomHopper hopper : hoppers) {
            Location location = hopper.location();
            if (location == null || location.getWorld() == null) {
                continue;
            }
            byChunk.computeIfAbsent(this.chunkKey(location), ignored -> new ArrayList<>()).add(hopper);
        }
        List<List<CustomHopper>> batches = new ArrayList<>();
        for (List<CustomHopper> chunkHoppers : byChunk.values()) {
            for (int start = 0; start < chunkHoppers.size(); start += maxBatchSize) {
                batches.add(List.copyOf(chunkHoppers.subList(start, Math.min(chunkHoppers.size(), start + maxBatchSize))));
            }
        }
        return batches;
    }

    private void spawnBatch(List<CustomHopper> hoppers) {
        if (hoppers.isEmpty()) {
            return;
        }
        // Every hopper in the batch shares a chunk, so the first one picks the region for all of
        // them.
        Location anchor = hoppers.get(0).location();
        if (anchor == null || anchor.getWorld() == null) {
            return;
        }
        this.plugin.foliaLib().getScheduler().runAtLocation(anchor, task -> {
            for (CustomHopper hopper : hoppers) {
                this.spawnNow(hopper);
            }
        });
    }

    public void spawn(CustomHopper hopper) {
        if (hopper == null) {
            return;
        }
        Location blockLocation = hopper.location();
        if (blockLocation == null || blockLocation.getWorld() == null) {
            return;
        }
        // Off Folia, or already on the owning region, the spawn happens at once on the calling
        // thread.
        if (this.plugin.foliaLib().isFolia() && !this.plugin.foliaLib().getScheduler().isOwnedByCurrentRegion(blockLocation)) {
            this.plugin.foliaLib().getScheduler().runAtLocation(blockLocation, task -> this.spawnNow(hopper));
            return;
        }
        this.spawnNow(hopper);
    }

    private void spawnNow(CustomHopper hopper) {
        // Checks in order: feature enabled, chunk loaded, block still a hopper; failing any one
        // spawns nothing and leaves any existing display.
        if (!this.plugin.getConfig().getBoolean("hologram.enabled", true)) {
            return;
        }
        Location blockLocation = hopper.location();
        World world = blockLocation.getWorld();
        // A shift by 4 turns block coordinates into chunk coordinates, e.g. x 37 gives chunk 2 and
        // x -1 gives chunk -1.
        if (world == null || !world.isChunkLoaded(blockLocation.getBlockX() >> 4, blockLocation.getBlockZ() >> 4)) {
            return;
        }
        if (blockLocation.getBlock().getType() != Material.HOPPER) {
            return;
        }
        String key = LocationUtil.key(blockLocation);
        // Removes any earlier display for this block first, so spawning again does not leave a
        // duplicate.
        this.remove(key);
        // Centres the display over the block in x and z and raises it by the configured offset.
        Location displayLocation = blockLocation.clone().add(0.5, this.plugin.getConfig().getDouble("hologram.y-offset", 1.35), 0.5);
        TextDisplay display = (TextDisplay) world.spawnEntity(displayLocation, EntityType.TEXT_DISPLAY);
        OfflinePlayer owner = this.plugin.getServer().getOfflinePlayer(hopper.owner());
        // Falls back to the UUID text when the server knows no name for the owner.
        String ownerName = owner.getName() == null ? hopper.owner().toString() : owner.getName();
        List<String> lines = new ArrayList<>(this.plugin.getConfig().getStringList("hologram.lines"));
        if (lines.stream().noneMatch(line -> line.contains("{owner}"))) {
            // Adds an owner line when none of the configured lines has the placeholder, at index 1
            // or at 0 for an empty list; [title, stats] becomes [title, owner, stats].
            lines.add(Math.min(1, lines.size()), "&7Owner: &f{owner}");
        }
        display.text(LEGACY.deserialize(String.join("\n", lines).replace("{owner}", ownerName)));
        display.setBillboard(Display.Billboard.CENTER);
        display.setSeeThrough(true);
        display.setShadowed(true);
        // "default" uses the client's default background, "none" a fully transparent colour, and
        // any other value the configured colour parsed by ColorUtil.argb with an ARGB fallback.
        String backgroundType = this.plugin.getConfig().getString("hologram.background-type", "custom");
        if (backgroundType.equalsIgnoreCase("default")) {
            display.setDefaultBackground(true);
        } else if (backgroundType.equalsIgnoreCase("none")) {
            display.setDefaultBackground(false);
            display.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
        } else {
            display.setDefaultBackground(false);
            display.setBackgroundColor(ColorUtil.argb(this.plugin.getConfig().getString("hologram.background-color", "#50000000"), Color.fromARGB(80, 0, 0, 0)));
        }
        // A non-persistent entity is not saved with its chunk, so displays exist only while the
        // server runs and are rebuilt by spawning again.
        display.setPersistent(false);
        this.holograms.put(key, new HologramRef(display.getUniqueId(), displayLocation));
    }

    public void remove(CustomHopper hopper) {
        this.remove(LocationUtil.key(hopper.location()));
    }

    /**
     * An unknown key does nothing; the map entry goes first, then the entity.
     */
    public void remove(String key) {
        HologramRef ref = this.holograms.remove(key);
        if (ref == null) {
            return;
        }
        this.removeRef(ref);
    }

    public void removeAll() {
        // The bump makes any running refresh timer cancel on its next tick.
        this.refreshGeneration.incrementAndGet();
        // The copy lets the map be cleared before the entities are removed.
        List<HologramRef> refs = List.copyOf(this.holograms.values());
        this.holograms.clear();
        refs.forEach(this::removeRef);
    }

    private void removeRef(HologramRef ref) {
        // An entity that cannot be found by its UUID is skipped, both here and in the region task.
        if (this.plugin.foliaLib().isFolia() && !this.plugin.foliaLib().getScheduler().isOwnedByCurrentRegion(ref.location())) {
            this.plugin.foliaLib().getScheduler().runAtLocation(ref.location(), task -> {
                Entity regionEntity = this.plugin.getServer().getEntity(ref.uuid());
                if (regionEntity != null) {
                    regionEntity.remove();
                }
            });
            return;
        }
        Entity entity = this.plugin.getServer().getEntity(ref.uuid());
        if (entity != null) {
            entity.remove();
        }
    }

    /**
     * Yields "world name;chunk x;chunk z", e.g. block (37, y, -5) in world "world" gives
     * "world;2;-1".
     */
    private String chunkKey(Location location) {
        return location.getWorld().getName() + ";" + (location.getBlockX() >> 4) + ";" + (location.getBlockZ() >> 4);
    }

    private record HologramRef(UUID uuid, Location location) {}
}
