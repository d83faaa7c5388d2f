package hu.evviro.vhoppers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import hu.evviro.vhoppers.data.StorageType;

import org.junit.jupiter.api.Test;

class RulesTest {
    @Test
    void storageTypeIgnoresCaseAndFallsBackToLocal() {
        assertEquals(StorageType.MARIADB, StorageType.from(" MariaDB "));
        assertEquals(StorageType.LOCAL, StorageType.from("postgres"));
        assertEquals(StorageType.LOCAL, StorageType.from(null));
    }
}
