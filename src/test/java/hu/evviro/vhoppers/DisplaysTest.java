/*
 * Drives a scripted server through ServerRun command strings and checks three visible features:
 * text displays placed above VHoppers, the per-player glow on containers that a held module links,
 * and the update check against a metadata URL. Each test writes or edits files under
 * plugins/VHoppers, runs commands, then asserts on the returned text, on plug-in state or on the
 * world's entities. The edit helper changes a file on disk only, so every edit is followed by a
 * vhopperadmin reload or a restart before anything is checked.
 */
package hu.evviro.vhoppers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.entity.TextDisplay;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Holograms above VHoppers, the glow on a held module's linked containers, and the update check. */
class DisplaysTest {

    /**
     * String.replace swaps every occurrence, so a search text must be unique in the file to change
     * just one key; the assertion fails the test, with the missing text as its message, if a
     * changed default config no longer contains it.
     */
    private static void edit(ServerRun run, String file, String from, String to) throws Exception {
        Path path = run.dir.resolve("plugins/VHoppers/" + file);
        String text = Files.readString(path);
        assertTrue(text.contains(from), from);
        Files.writeString(path, text.replace(from, to));
    }

    @Test
    void hologramsFollowTheirHoppersChunksReloadAndDisable(@TempDir Path dir) throws Exception {
        // Only the hologram lines and colour are given here; the background-type and enabled keys
        // that later edits search for must already be in the config.yml on disk by then, or edit
        // fails.
        String config = """
                hologram:
                  lines: ["&eHopper of {owner}"]
                  background-color: "#80112233"
                """;
        try (ServerRun run = new ServerRun(dir, config, "", new String[0])) {
            run.run("join Alex", "vhopperadmin give Alex 2", "place Alex world 0 64 0", "place Alex world 5 64 0");
            String shown = run.run("entities world");
            // The display is centred on the block (0 + 0.5) and stands 1.35 above its y of 64;
            // {owner} is filled with the placer's name and the &e prefix does not appear in the
            // reported text.
            assertTrue(shown.contains("TEXT_DISPLAY world 0.5 65.35 0.5 text=\"Hopper of Alex\" background=#80112233"), shown);
            // Breaking the hopper at x 5 removes its display, leaving two entities.
            assertTrue(run.run("break Alex world 5 64 0", "entities").contains("2 entities:"), "only hopper 0's display and Alex");
            assertFalse(run.run("chunk world 0 0 unload", "entities").contains("TEXT_DISPLAY"));
            // Two ticks pass after the chunk loads before the list is taken, and the display is
            // back with the same text.
            assertTrue(run.run("chunk world 0 0 load", "tick 2", "entities").contains("text=\"Hopper of Alex\""));

            edit(run, "config.yml", "background-type: custom", "background-type: default");
            edit(run, "config.yml", "&eHopper of {owner}", "&7Owned by {owner}");
            shown = run.run("vhopperadmin reload", "tick 2", "entities");
            // The old line must be gone, so a reload replaces the display's text rather than
            // adding a second display.
            assertTrue(shown.contains("text=\"Owned by Alex\" background=default") && !shown.contains("Hopper of"), shown);
            // Pairing enabled with the y-offset line that follows it picks out the hologram
            // section's flag and leaves other enabled keys alone.
            edit(run, "config.yml", "enabled: true\n  y-offset", "enabled: false\n  y-offset");
            assertFalse(run.run("vhopperadmin reload", "tick 2", "entities").contains("TEXT_DISPLAY"));

            edit(run, "config.yml", "enabled: false\n  y-offset", "enabled: true\n  y-offset");
            assertTrue(run.run("vhopperadmin reload", "tick 2", "entities").contains("TEXT_DISPLAY"));
            run.restart();
            // After the restart Alex has not joined, yet {owner} still resolves to his name.
            assertTrue(run.run("chunk world 0 0 load", "tick 2", "entities").contains("text=\"Owned by Alex\""), "the owner's name before he joins");
            // Closing here, inside the try block, lets the next line inspect the world after the
            // plug-in has shut down; no text display may remain.
            run.close();
            assertTrue(run.console.server().getWorld("world").getEntities().stream().noneMatch(TextDisplay.class::isInstance));
        }
    }

    @Test
    void moduleInEitherHandMakesItsLinkedContainersGlowForItsHolderUntilPutAwayOrQuit(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("plugins/VHoppers"));
        // Written before the server starts, so GOLD is read as the dealer source colour; the
        // enabled key that a later edit flips is not written here, so it must be present in this
        // file by the time of that edit.
        Files.writeString(dir.resolve("plugins/VHoppers/modules.yml"), "glow:\n  dealer-source-color: GOLD\n");
        try (ServerRun run = new ServerRun(dir)) {
            // Sneak-right-clicking the chest and left-clicking the barrel with the dealer module
            // selected link both containers to that module item.
            run.run("join Alex", "op Alex", "join Bob", "vhopperadmin give Alex 1", "place Alex world 0 64 0",
                    "setblock world 2 64 0 CHEST", "setblock world 4 64 0 BARREL", "vhopperadmin module give Alex dealer 1",
                    "slot Alex 0", "sneak Alex on", "rightclick Alex world 2 64 0", "leftclick Alex world 4 64 0", "sneak Alex off");
            // Switching to slot 1 and back to 0 reselects the module; the chest, linked by
            // right-click, glows GOLD and the barrel, linked by left-click, glows GREEN.
            assertTrue(run.run("slot Alex 1", "slot Alex 0", "tick 2", "plugin GlowingBlocks print").contains(
                    "GlowingBlocks: Alex sees {world;2;64;0=GOLD, world;4;64;0=GREEN}"));
            // Selecting slot 3 leaves no module in either hand, so the glow is cleared.
            assertTrue(run.run("slot Alex 3", "tick 2", "plugin GlowingBlocks print").contains("nothing glows"));
            run.run("slot Alex 0", "swap Alex", "tick 2");
            assertTrue(run.run("plugin GlowingBlocks print").contains("Alex sees {world;2;64;0=GOLD"), "held in the off hand");
            assertTrue(run.run("quit Alex", "tick 2", "plugin GlowingBlocks print").contains("nothing glows"));

            // With glow disabled in modules.yml, even a fresh join and reselecting the module show
            // no glow.
            edit(run, "modules.yml", "enabled: true", "enabled: false");
            run.run("vhopperadmin reload", "join Alex", "slot Alex 1", "slot Alex 0", "tick 2");
            assertTrue(run.run("plugin GlowingBlocks print").contains("nothing glows"));
        }
    }

    @Test
    void updateCheckReadsTheConfiguredMetadataLogsTheOutcomeAndTellsAdminsOnJoin(@TempDir Path dir) throws Exception {
        // A one-element array lets the handler lambda read the body that the test replaces between
        // reloads; an empty string makes the handler answer 404.
        String[] served = {"<metadata><versioning><release>1.2.0</release></versioning></metadata>"};
        // Port 0 lets the system pick a free port, read back below through getAddress.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            byte[] body = served[0].getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends a response with no body.
            exchange.sendResponseHeaders(served[0].isEmpty() ? 404 : 200, served[0].isEmpty() ? -1 : body.length);
            exchange.getResponseBody().write(served[0].isEmpty() ? new byte[0] : body);
            exchange.close();
        });
        http.start();
        List<String> logged = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Only messages containing these phrases are kept, so other server log lines do
                // not reach the list.
                if (record.getMessage().contains("VHoppers update") || record.getMessage().contains("up to date")) {
                    logged.add(record.getMessage());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/releases/maven-metadata.xml";
        try (ServerRun run = new ServerRun(dir, "update-checker:\n  enabled: true\n  url: " + url + "\n", "", new String[0])) {
            // The check's result is already present once the server has started, before any
            // command runs.
            assertTrue(((VHoppersPlugin) run.console.plugin()).updateChecker().status().updateAvailable());
            // Alex gets operator rights after his first join, so only the join after quit notifies
            // him; Bob never gets them.
            String seen = run.run("join Alex", "op Alex", "quit Alex", "join Alex", "join Bob", "tick 2", "print Alex", "print Bob");
            assertTrue(seen.contains("New update available: 1.0.0 -> 1.2.0") && seen.contains("Download/update from: " + url), seen);
            // Splitting with limit -1 keeps trailing empty parts, so the part count minus one
            // counts every match: "a X b X" gives three parts, two matches.
            assertEquals(1, seen.split("New update available", -1).length - 1, "Bob, no admin, is not told");

            // The handler is attached after start, so the start-up check's line is not captured
            // and the list holds exactly the three reload outcomes.
            run.console.server().getLogger().addHandler(handler);
            run.run("vhopperadmin reload");
            // A document giving only a latest of 1.0.0, equal to the running version, is reported
            // as up to date.
            served[0] = "<metadata><versioning><latest>1.0.0</latest></versioning></metadata>";
            run.run("vhopperadmin reload");
            // The empty body makes the handler answer 404, which is logged as a failed check.
            served[0] = "";
            run.run("vhopperadmin reload");
            assertEquals(List.of("[VHoppers] New VHoppers update available: 1.0.0 -> 1.2.0 (" + url + ")",
                    "[VHoppers] VHoppers is up to date (1.0.0).", "[VHoppers] Could not check VHoppers updates: HTTP 404"), logged);

            // A newer release is served while the check is off, so any log line or join notice
            // would prove a check had run.
            served[0] = "<metadata><versioning><release>2.0.0</release></versioning></metadata>";
            edit(run, "config.yml", "enabled: true\n  url", "enabled: false\n  url");
            run.run("vhopperadmin reload", "quit Alex", "join Alex", "tick 2");
            assertEquals(3, logged.size(), "no check while disabled");
            assertFalse(run.run("print Alex").contains("New update"));
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            http.stop(0);
        }
    }
}
