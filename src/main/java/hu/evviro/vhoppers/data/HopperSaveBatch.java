/*
 * Carries encoded hopper JSON for one storage write: upserts and deletes, plus a full snapshot
 * when the batch is a full rewrite.
 */
package hu.evviro.vhoppers.data;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Set;

public record HopperSaveBatch(
        Map<String, JsonObject> fullSnapshot,
        Map<String, JsonObject> upserts,
        Set<String> deletes,
        boolean full
)
{

    /**
     * A full batch is never empty, so a full rewrite of an empty cache still reaches storage.
     */
    public boolean isEmpty() {return this.upserts.isEmpty() && this.deletes.isEmpty() && !this.full;}
}
