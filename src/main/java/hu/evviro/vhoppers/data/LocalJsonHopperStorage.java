/*
 * Keeps all custom hoppers in one pretty-printed JSON file under the plugin data folder, as an
 * object whose "hoppers" member maps each location key to its encoded hopper. Loading parses the
 * file and hands each entry to JsonHopperCodec, skipping entries that are not objects or fail to
 * decode. Saving builds the whole node set in memory, either from the batch's full snapshot alone
 * or by re-reading the file and applying the batch's deletes and then its upserts. It writes that
 * set to a sibling .tmp file and moves it over the real file.
 */
package hu.evviro.vhoppers.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import hu.evviro.vhoppers.VHoppersPlugin;
import hu.evviro.vhoppers.hopper.CustomHopper;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

/**
 * Local JSON hopper storage.
 *
 * This backend is intended for small servers. Every save rewrites the whole
 * JSON file; SQL/H2 is recommended for servers with many hoppers.
 */
public final class LocalJsonHopperStorage implements HopperStorage {
    /**
     * Used only for writing; pretty printing keeps the saved file readable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final VHoppersPlugin plugin;
    private final File file;

    public LocalJsonHopperStorage(VHoppersPlugin plugin) {
        this.plugin = plugin;
        // The path is relative to the plugin data folder; the storage folder is created on demand
        // by save, not here.
        this.file = new File(plugin.getDataFolder(), "storage/hoppers.json");
        plugin.getLogger().warning("VHoppers is using LOCAL JSON storage. This is fine for small servers, but SQL/H2 is recommended for production with many hoppers.");
    }

    @Override
    public Map<String, CustomHopper> load() {
        Map<String, CustomHopper> hoppers = new HashMap<>();
        // A missing file is a normal first start and yields an empty map rather than an error.
        if (!file.exists()) return hoppers;
        try (FileReader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            // A root with no "hoppers" member, or one that is not an object, is read as holding no
            // hoppers; a root that is not itself an object throws and falls into the outer catch.
            JsonObject nodes = root.has("hoppers") && root.get("hoppers").isJsonObject()
                ? root.getAsJsonObject("hoppers")
                : new JsonObject();

            for (Map.Entry<String, JsonElement> entry : nodes.entrySet()) {
                // Non-object values are dropped without a log line, unlike decode failures, which
                // are logged.
                if (!entry.getValue().isJsonObject()) {
                    continue;
                }
                // The per-entry try keeps one bad entry from aborting the rest of the load.
                try {
                    CustomHopper hopper = JsonHopperCodec.decode(plugin, entry.getKey(), entry.getValue().getAsJsonObject());
                    // A null from the codec discards the entry without a warning.
                    if (hopper != null) {
                        hoppers.put(entry.getKey(), hopper);
                    }
                } catch (Exception ex) {
                    plugin.getLogger().warning("Skipped corrupt local JSON hopper entry '" + entry.getKey() + "': " + ex.getMessage());
                }
            }
        } catch (Exception ex) {
            // A failure to read or parse the file is logged, never thrown, and the map built so
            // far is returned. The file is moved aside first, so the next save, which writes only
            // the loaded hoppers, cannot overwrite the ones it still holds.
            File broken = new File(file.getParentFile(), file.getName() + ".broken-" + System.currentTimeMillis());
            plugin.getLogger().severe("Failed to load local JSON hopper storage: " + ex.getMessage()
                    + (file.renameTo(broken) ? " (kept as " + broken.getName() + ")" : ""));
        }
        return hoppers;
    }

    /**
     * Returns true only once the new file is in place; every failure path logs and returns false,
     * and the previous file stays as it was because only the temp file is written before the final
     * move.
     */
    @Override
    public boolean save(HopperSaveBatch batch) {
        File parent = file.getParentFile();
        if (!parent.exists() && !parent.mkdirs()) {
            plugin.getLogger().severe("Failed to create storage directory: " + parent);
            return false;
        }

        JsonObject root = new JsonObject();
        JsonObject nodes;
        // A full batch starts from an empty object, so any key not in the snapshot disappears from
        // the file; an incremental batch starts from what is on disk, so untouched hoppers
        // survive.
        if (batch.full()) {
            nodes = new JsonObject();
        } else {
            nodes = loadRawNodes();
            // An unreadable existing file stops the save instead of writing just this batch's
            // changes over it, which would drop every other stored hopper.
            if (nodes == null) {
                return false;
            }
        }
        if (batch.full()) {
            for (Map.Entry<String, JsonObject> entry : batch.fullSnapshot().entrySet()) {
                nodes.add(entry.getKey(), entry.getValue());
            }
        } else {
            // Deletes run before upserts, so a key present in both ends up stored with its new
            // data.
            for (String key : batch.deletes()) {
                nodes.remove(key);
            }
            for (Map.Entry<String, JsonObject> entry : batch.upserts().entrySet()) {
                nodes.add(entry.getKey(), entry.getValue());
            }
        }
        root.add("hoppers", nodes);

        // Writing to a temp file and then moving it into place means a crash mid-write leaves the
        // old hoppers.json as it was.
        File temp = new File(parent, file.getName() + ".tmp");
        if (temp.exists() && !temp.delete()) {
            plugin.getLogger().warning("Could not delete stale temp hopper storage file before save: " + temp);
        }
        try (FileWriter writer = new FileWriter(temp, StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
            writer.flush();
        } catch (Exception ex) {
            plugin.getLogger().severe("Failed to write local JSON hopper storage temp file: " + ex.getMessage());
            return false;
        }

        try {
            // With ATOMIC_MOVE, readers see either the old file or the new one; file systems that
            // cannot do this throw AtomicMoveNotSupportedException and get a plain replacing move
            // instead.
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (AtomicMoveNotSupportedException ex) {
            try {
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return true;
            } catch (Exception moveEx) {
                plugin.getLogger().severe("Failed to replace local JSON hopper storage after non-atomic fallback: " + moveEx.getMessage());
                return false;
            }
        } catch (Exception ex) {
            plugin.getLogger().severe("Failed to save local JSON hopper storage: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Reads the current "hoppers" object without decoding it, for incremental saves. It returns an
     * empty object when no file exists or the file lacks a "hoppers" object, and null only on a
     * read or parse failure, which save treats as a signal to stop.
     */
    private JsonObject loadRawNodes() {
        if (!file.exists()) {
            return new JsonObject();
        }
        try (FileReader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            return root.has("hoppers") && root.get("hoppers").isJsonObject()
                ? root.getAsJsonObject("hoppers")
                : new JsonObject();
        } catch (Exception ex) {
            plugin.getLogger().severe("Failed to read existing local JSON hopper storage before incremental save: " + ex.getMessage());
            return null;
        }
    }

    /**
     * Nothing to release: each call opens and closes the file itself.
     */
    @Override
    public void close() {
    }
}
