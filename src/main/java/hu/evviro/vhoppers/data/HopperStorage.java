/*
 * Defines a storage backend: load returns hoppers by location key, save applies a batch and
 * reports success, and close does nothing by default.
 */
package hu.evviro.vhoppers.data;

import hu.evviro.vhoppers.hopper.CustomHopper;

import java.util.Map;

public interface HopperStorage {
    Map<String, CustomHopper> load();
    boolean save(HopperSaveBatch batch);
    default void close() {}
}
