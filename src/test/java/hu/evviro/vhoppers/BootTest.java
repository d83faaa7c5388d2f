/*
 * Boots a fresh server with VHoppers and checks the first start: default files written, the API
 * service registered, both commands answering, ticks running, and hopper data saved on stop.
 */
package hu.evviro.vhoppers;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.evviro.vhoppers.api.VHoppersAPI;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BootTest {
    @Test
    void enablesWritesDefaultsAnswersCommandsAndFlushesOnStop(@TempDir Path dir) throws Exception {
        // Nothing has run yet, so the files checked below must have been written while the run was
        // starting.
        ServerRun run = new ServerRun(dir);
        Path data = dir.resolve("plugins/VHoppers");
        for (String file : new String[] {"config.yml", "database.yml", "messages.yml", "menus.yml", "upgrades.yml"}) {
            assertTrue(Files.exists(data.resolve(file)), file);
        }
        assertTrue(Files.readString(data.resolve("config.yml")).contains("default-hopper-limit"));
        assertNotNull(run.console.server().getServicesManager().getRegistration(VHoppersAPI.class));
        assertTrue(run.run("vhopperadmin").contains("/vhopperadmin give"));
        assertTrue(run.run("join Alex", "as Alex vhopper", "print Alex").contains("/vhopper trust"));
        assertTrue(run.run("tick 40").contains("Ticked 40"));
        // Closed by hand, not by try-with-resources, so the storage file can be checked after the
        // stop.
        run.close();
        assertTrue(Files.exists(data.resolve("storage/hoppers.json")));
    }
}
