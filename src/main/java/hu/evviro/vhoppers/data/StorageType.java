package hu.evviro.vhoppers.data;

import java.util.Locale;

public enum StorageType {

    LOCAL,
    MYSQL,
    MARIADB,
    H2;

    /**
     * Never null: the storage switches have no default branch, so unknown or blank values fall
     * back to LOCAL. Case is ignored, so "MariaDB" gives MARIADB.
     */
    public static StorageType from(String value) {
        if (value == null) {
            return LOCAL;
        }

        try {
            return StorageType.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return LOCAL;
        }
    }
}
