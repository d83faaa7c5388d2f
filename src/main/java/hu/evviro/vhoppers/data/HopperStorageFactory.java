/*
 * Picks the storage backend for the configured type: local JSON, or one shared SQL backend for
 * MySQL, MariaDB and H2.
 */
package hu.evviro.vhoppers.data;

import hu.evviro.vhoppers.VHoppersPlugin;

public final class HopperStorageFactory {

    private HopperStorageFactory() {}

    public static HopperStorage create(final VHoppersPlugin plugin, final DatabaseConfig config) {
        // A switch expression without a default must cover every StorageType constant, so adding a
        // constant breaks compilation here until it is mapped.
        return switch(config.type())
        {
            case LOCAL -> new LocalJsonHopperStorage(plugin);
            case MYSQL, MARIADB, H2 -> new SqlHopperStorage(plugin,config);
        };
    }
}
