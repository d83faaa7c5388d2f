/*
 * Keeps every hopper in an unbounded in-memory cache keyed by location key, and tracks what
 * changed since the last confirmed flush so storage writes can be incremental. Each mutator
 * records keys in a dirty set or a removed set and increments a version counter. A flush plan
 * snapshots the cache together with those sets and the version, and confirmFlush clears only what
 * the plan covered, and only if nothing changed in between. The batch methods encode hoppers to
 * JSON for write(), which passes them to the storage backend. All mutating methods synchronize on
 * the manager.
 */
package hu.evviro.vhoppers.data;

import com.google.gson.JsonObject;

import hu.evviro.vhoppers.VHoppersPlugin;
import hu.evviro.vhoppers.hopper.CustomHopper;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import hu.evviro.vhoppers.util.LocationUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class HopperDataManager {

    private final VHoppersPlugin plugin;
    private final HopperStorage storage;
    private final Cache<String, CustomHopper> cache = Caffeine.newBuilder().build();
    /**
     * Keys whose hoppers must be upserted on the next incremental flush. A key never stays in both
     * this set and removedKeys, because each mutator moves it out of the other set.
     */
    private final Set<String> dirtyKeys = new HashSet<>();
    private final Set<String> removedKeys = new HashSet<>();
    /**
     * Set by save() to mean that every cached hopper must be written, whatever dirtyKeys holds.
     */
    private boolean dirtyAll;
    /**
     * Set by closeStorage and reset by load. While it is set, write() refuses every batch.
     */
    private boolean closed;
    /**
     * Incremented on every change. confirmFlush compares it with the plan's version to detect
     * edits made after the plan was taken.
     */
    private long dirtyVersion;

    /**
     * Replaces the whole cache with the storage contents and starts clean, since the loaded state
     * is already persisted.
     */
    public synchronized void load()
    {
        this.cache.invalidateAll();
        this.cache.putAll(this.storage.load());
        this.closed = false;
        this.clearDirty();
    }

    /**
     * Marks every loaded hopper as dirty and rebuilds the linked index.
     */
    public synchronized void save()
    {
        this.dirtyAll = true;
        this.dirtyVersion++;
        if(this.plugin.hopperManager() != null) this.plugin.hopperManager().rebuildIndexes();
    }

    /**
     * Marks one hopper as dirty and updates its indexes.
     *
     * @param hopper hopper to persist
     */
    public synchronized void save(final CustomHopper hopper)
    {
        if(hopper == null) return;

        final String key = LocationUtil.key(hopper.location());
        this.cache.put(key,hopper);
        this.dirtyKeys.add(key);
        this.removedKeys.remove(key);
        this.dirtyVersion++;
        if(this.plugin.hopperManager() != null) this.plugin.hopperManager().updateIndexes(hopper);
    }

    /**
     * Same bookkeeping as save(hopper) but leaves the hopper manager's indexes alone, for changes
     * that only touch statistics.
     */
    public synchronized void touchStats(final CustomHopper hopper)
    {
        if(hopper == null) return;
        final String key = LocationUtil.key(hopper.location());
        this.cache.put(key,hopper);
        this.dirtyKeys.add(key);
        this.removedKeys.remove(key);
        this.dirtyVersion++;
    }

    /**
     * Returns null when nothing changed. Dirty state is not cleared here; only confirmFlush or
     * load clears it.
     */
    public synchronized HopperSaveBatch prepareFlush()
    {
        if(!this.isDirty()) return null;

        return this.createBatch(false);
    }

    public synchronized HopperFlushPlan prepareFlushPlan()
    {
        if(!this.isDirty()) return null;
        return this.createPlan(false);
    }

    /**
     * Skips the dirty check and always builds a full batch, so even an empty cache produces a
     * batch that is not empty.
     */
    public synchronized HopperSaveBatch prepareForceFlush()
    {
        return this.createBatch(true);
    }

    public synchronized boolean write(final HopperSaveBatch batch)
    {
        if(this.closed || batch == null) return false;
        // An empty batch counts as success without touching storage.
        if(batch.isEmpty()) return true;

        return this.storage.save(batch);
    }

    public synchronized void confirmFlush(final HopperFlushPlan plan)
    {
        // Any change after the plan was taken (e.g. plan version 7, then a put bumps the version
        // to 8) leaves all dirty state in place, so the next flush writes it again.
        if(plan == null || this.dirtyVersion != plan.version()) return;
        // dirtyAll cannot have changed since the plan, because setting it also bumps the version,
        // so clearing everything here is safe only after the version check.
        if(plan.full() || this.dirtyAll) this.clearDirty();
        else
        {
            // Only the keys the plan actually carried are cleared.
            this.dirtyKeys.removeAll(plan.upsertKeys());
            this.removedKeys.removeAll(plan.deletes());
        }
    }

    public synchronized void closeStorage()
    {
        this.closed = true;
        this.storage.close();
    }

    public CustomHopper get(final String key) {return this.cache.getIfPresent(key);}
    /**
     * Unlike touchStats there is no null check, so the hopper must be non-null.
     */
    public synchronized void put(final CustomHopper hopper)
    {
        final String key = LocationUtil.key(hopper.location());
        this.cache.put(key,hopper);
        this.dirtyKeys.add(key);
        this.removedKeys.remove(key);
        this.dirtyVersion++;
    }

    public synchronized void remove(final String key)
    {
        this.cache.invalidate(key);
        // Dropped from the dirty set so a deleted key is not also upserted.
        this.dirtyKeys.remove(key);
        this.removedKeys.add(key);
        this.dirtyVersion++;
    }
    /**
     * Returns the live cache view, not a copy, and is not synchronized.
     */
    public Collection<CustomHopper> all() {return this.cache.asMap().values();}

    private Map<String, CustomHopper> snapshot() {return new HashMap<>(this.cache.asMap());}

    /**
     * Three modes. A full batch encodes every hopper into both fullSnapshot and upserts. With
     * dirtyAll it encodes every hopper into upserts only. Otherwise it encodes just the dirty
     * keys.
     */
    private HopperSaveBatch createBatch(final boolean full)
    {
        final Map<String, CustomHopper> current = this.snapshot();
        final Map<String, JsonObject> fullSnapshot = full ? this.encode(current) : Map.of();
        final Map<String, JsonObject> upserts = new HashMap<>();

        if(full) upserts.putAll(fullSnapshot);
        else if(this.dirtyAll)
        {
            for(final Map.Entry<String, CustomHopper> entry : current.entrySet())
                upserts.put(entry.getKey(),JsonHopperCodec.encode(this.plugin,entry.getValue()));
        }
        else
        {
            for(final String key : this.dirtyKeys)
            {
                final CustomHopper hopper = current.get(key);
                // A dirty key no longer in the cache is skipped; its deletion travels in the
                // removed set.
                if(hopper != null) upserts.put(key,JsonHopperCodec.encode(this.plugin,hopper));
            }
        }

        // The removed keys are copied so later removals do not alter a batch already handed out.
        return new HopperSaveBatch(fullSnapshot,upserts,new HashSet<>(this.removedKeys),full);
    }

    private HopperFlushPlan createPlan(final boolean full)
    {
        final Map<String, CustomHopper> current = this.snapshot();
        final Set<String> upsertKeys = new HashSet<>();

        // With dirtyAll, every cached key is upserted; otherwise only the dirty keys are.
        if(full || this.dirtyAll) upsertKeys.addAll(current.keySet());
        else upsertKeys.addAll(this.dirtyKeys);

        return new HopperFlushPlan(current,upsertKeys,new HashSet<>(this.removedKeys),full,this.dirtyVersion);
    }

    private Map<String, JsonObject> encode(final Map<String, CustomHopper> hoppers)
    {
        final Map<String, JsonObject> encoded = new HashMap<>();
        for(final Map.Entry<String, CustomHopper> entry : hoppers.entrySet())
            encoded.put(entry.getKey(),JsonHopperCodec.encode(this.plugin,entry.getValue()));
        return encoded;
    }

    private boolean isDirty() {return this.dirtyAll || !this.dirtyKeys.isEmpty() || !this.removedKeys.isEmpty();}
    private void clearDirty()
    {
        this.dirtyAll = false;
        this.dirtyKeys.clear();
        this.removedKeys.clear();
    }
}
