/*
 * Carries one incremental flush: the cache snapshot, the keys to write, the keys to delete, and
 * the dirty version it was taken at, which HopperDataManager.confirmFlush checks.
 */
package hu.evviro.vhoppers.data;

import hu.evviro.vhoppers.hopper.CustomHopper;

import java.util.Map;
import java.util.Set;

public record HopperFlushPlan(
        Map<String, CustomHopper> snapshot,
        Set<String> upsertKeys,
        Set<String> deletes,
        boolean full,
        long version
)
{

    /**
     * Tests the snapshot rather than upsertKeys, so a non-empty cache makes the plan non-empty
     * even when no key needs writing.
     */
    public boolean isEmpty() {return this.snapshot.isEmpty() && this.deletes.isEmpty();}

    public boolean shouldUpsert(final String key)
    {
        return this.full || this.upsertKeys.contains(key);
    }
}
