// Stand-in server implementation of org.bukkit.World: blocks kept per position, chunks that load when first
// touched (a block read or written, a player or entity arriving) and unload on request, and the entities in the
// loaded chunks.
package standin.world;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.ItemStack;

import standin.entity.StandInEntity;
import standin.entity.StandInItem;
import standin.entity.StandInMinecart;
import standin.entity.StandInTextDisplay;

public final class StandInWorld implements World {
    private final String name;
    private final UUID uid;
    private final Map<Long, StandInChunk> chunks = new HashMap<>();
    private final Map<BlockKey, StandInBlock> blocks = new HashMap<>();
    private final List<StandInEntity> entities = new ArrayList<>();

    private record BlockKey(int x, int y, int z) {
    }

    public StandInWorld(String name) {
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    // Blocks

    @Override
    public Block getBlockAt(int x, int y, int z) {
        // Load events run outside the world's lock, so listeners may read other worlds.
        touch(x >> 4, z >> 4);
        synchronized (this) {
            return blocks.computeIfAbsent(new BlockKey(x, y, z), key -> new StandInBlock(this, x, y, z));
        }
    }

    @Override
    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /**
     * The blocks set or read so far that lie in loaded chunks, for the server's own ticks.
     */
    public synchronized List<Block> loadedBlocks() {
        List<Block> loaded = new ArrayList<>();
        for (StandInBlock block : blocks.values()) {
            if (isChunkLoaded(block.getX() >> 4, block.getZ() >> 4)) {
                loaded.add(block);
            }
        }
        return loaded;
    }

    // Chunks

    private static long chunkKey(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    @Override
    public Chunk getChunkAt(int x, int z) {
        touch(x, z);
        synchronized (this) {
            return chunks.get(chunkKey(x, z));
        }
    }

    @Override
    public Chunk getChunkAt(Location location) {
        return getChunkAt(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    @Override
    public synchronized boolean isChunkLoaded(int x, int z) {
        StandInChunk chunk = chunks.get(chunkKey(x, z));
        return chunk != null && chunk.isLoaded();
    }

    /**
     * Loads the chunk if it is not loaded, as a real server does when something reads or writes in it.
     */
    public void touch(int x, int z) {
        if (!isChunkLoaded(x, z)) {
            setChunkLoaded(x, z, true);
        }
    }

    /**
     * Loads or unloads a chunk, firing ChunkLoadEvent / ChunkUnloadEvent. Unloading removes the chunk's
     * non-persistent entities for good and keeps its persistent ones until the chunk loads again.
     * Returns false when the chunk already was in that state.
     */
    public boolean setChunkLoaded(int x, int z, boolean load) {
        StandInChunk chunk;
        boolean created = false;
        synchronized (this) {
            chunk = chunks.get(chunkKey(x, z));
            if (chunk == null) {
                if (!load) {
                    return false;
                }
                chunk = new StandInChunk(this, x, z);
                chunks.put(chunkKey(x, z), chunk);
                created = true;
            } else if (chunk.isLoaded() == load) {
                return false;
            }
        }
        if (load) {
            synchronized (this) {
                chunk.setLoaded(true);
                entities.addAll(chunk.saved);
                chunk.saved.clear();
            }
            call(new ChunkLoadEvent(chunk, created));
        } else {
            call(new ChunkUnloadEvent(chunk));
            synchronized (this) {
                chunk.setLoaded(false);
                for (StandInEntity entity : List.copyOf(entities)) {
                    Location at = entity.getLocation();
                    if ((at.getBlockX() >> 4) == x && (at.getBlockZ() >> 4) == z) {
                        entities.remove(entity);
                        if (entity.isPersistent()) {
                            chunk.saved.add(entity);
                        } else {
                            entity.markRemoved();
                        }
                    }
                }
            }
        }
        return true;
    }

    private static void call(Event event) {
        if (Bukkit.getServer() != null) {
            Bukkit.getPluginManager().callEvent(event);
        }
    }

    // Entities

    /**
     * The non-player entities in loaded chunks.
     */
    public synchronized List<StandInEntity> entities() {
        return List.copyOf(entities);
    }

    /**
     * Called by StandInEntity#remove.
     */
    public synchronized boolean removeEntity(StandInEntity entity) {
        return entities.remove(entity);
    }

    /**
     * True while the entity is in a loaded chunk of this world.
     */
    public synchronized boolean isLoaded(StandInEntity entity) {
        return entities.contains(entity);
    }

    private <T extends StandInEntity> T add(T entity) {
        Location at = entity.getLocation();
        touch(at.getBlockX() >> 4, at.getBlockZ() >> 4);
        synchronized (this) {
            entities.add(entity);
        }
        return entity;
    }

    @Override
    public List<Entity> getEntities() {
        List<Entity> result = new ArrayList<>(entities());
        if (Bukkit.getServer() == null) {
            return result;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getWorld() == this) {
                result.add(player);
            }
        }
        return result;
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z, Predicate<? super Entity> filter) {
        List<Entity> result = new ArrayList<>();
        for (Entity entity : getEntities()) {
            Location at = entity.getLocation();
            if (Math.abs(at.getX() - location.getX()) <= x
                    && Math.abs(at.getY() - location.getY()) <= y
                    && Math.abs(at.getZ() - location.getZ()) <= z
                    && (filter == null || filter.test(entity))) {
                result.add(entity);
            }
        }
        return result;
    }

    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        if (type.name().endsWith("MINECART")) {
            return add(new StandInMinecart(at(location), type));
        }
        if (type != EntityType.TEXT_DISPLAY) {
            throw new IllegalArgumentException("The stand-in server cannot spawn " + type + " this way");
        }
        return add(new StandInTextDisplay(at(location)));
    }

    @Override
    public Item dropItem(Location location, ItemStack item) {
        if (item == null || item.getType().isAir()) {
            throw new IllegalArgumentException("Cannot drop air");
        }
        return add(new StandInItem(at(location), item.clone()));
    }

    /**
     * Vanilla scatters the drop a little; the stand-in puts it at the centre of the block, so runs repeat.
     */
    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        Location centre = new Location(this, location.getBlockX() + 0.5, location.getBlockY() + 0.5, location.getBlockZ() + 0.5);
        return dropItem(centre, item);
    }

    private Location at(Location location) {
        Location copy = location.clone();
        copy.setWorld(this);
        return copy;
    }

    @Override
    public String toString() {
        return "StandInWorld{name=" + name + "}";
    }
}
