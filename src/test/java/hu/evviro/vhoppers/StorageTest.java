/*
 * Integration tests of hopper persistence, each run on a fresh server folder through ServerRun.
 * keepsHoppersAcrossRestart runs once per backend. It places two hoppers, gives one of them trust,
 * upgrades and two modules (one disabled) and lets the periodic flush write them. It then breaks
 * the other hopper and raises an upgrade, and after a restart checks that describe matches this
 * later state. stored reads the backend through a second HopperStorage built from the same
 * settings, so it shows what was written rather than what the running plugin holds in memory. The
 * second test checks that a truncated hoppers.json is kept aside under a broken- name and the file
 * is written again.
 */
package hu.evviro.vhoppers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaxxer.hikari.HikariDataSource;

import hu.evviro.vhoppers.api.VHopper;
import hu.evviro.vhoppers.api.VHopperModule;
import hu.evviro.vhoppers.api.VHoppersAPI;
import hu.evviro.vhoppers.data.HopperStorage;
import hu.evviro.vhoppers.data.HopperStorageFactory;
import hu.evviro.vhoppers.hopper.CustomHopper;
import hu.evviro.vhoppers.hopper.HopperUpgrade;
import hu.evviro.vhoppers.module.ModuleItemFactory;
import hu.evviro.vhoppers.util.LocationUtil;

import java.lang.reflect.Field;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Each backend keeps a hopper's trust, upgrades and modules across a restart (needs bash .ci/mariadb for SQL). */
class StorageTest {
    /**
     * Credentials and database shared by MYSQL and MARIADB, indented two spaces so they land under
     * storage:. LOCAL and H2 get none of these keys.
     */
    private static final String SQL = "  Database: vhoppers_test\n  Username: vhoppers\n  Password: vhoppers\n";

    @ParameterizedTest
    @ValueSource(strings = {"LOCAL", "H2", "MYSQL", "MARIADB"})
    void keepsHoppersAcrossRestart(String type, @TempDir Path dir) throws Exception {
        // The nanoTime in base 36 gives each run its own table prefix, so runs that share one SQL
        // database count only their own rows at the COUNT query below.
        String prefix = "t" + Long.toString(System.nanoTime(), 36) + "_";
        // Pool Size 3 is what assertSqlSettings later expects as the pool's maximum size.
        String yml = "storage:\n  Type: " + type + "\n  Prefix: " + prefix + "\n  Pool Size: 3\n" + switch (type) {
            case "MYSQL" -> SQL + "  Hostname: 127.0.0.1\n  Port: 3306\n";
            // Only the URL leads to the server: the host keys point nowhere.
            case "MARIADB" -> SQL + "  Hostname: 192.0.2.1\n  Port: 1\n  Jdbc Url: jdbc:mariadb://127.0.0.1:3306/vhoppers_test\n";
            default -> "";
        };
        // An empty config.yml leaves only the update-checker line that ServerRun adds. The empty
        // array loads no other plug-ins.
        ServerRun run = new ServerRun(dir, "", yml, new String[0]);
        try {
            // Two hopper items are given for the hoppers at x=0 and x=2. The chest at x=5 is the
            // location both modules link to below.
            run.run("join Alex", "join Bob", "op Alex", "vhopperadmin give Alex 2", "setblock world 5 64 0 CHEST",
                    "place Alex world 0 64 0", "place Alex world 2 64 0", "look Alex world 0 64 0", "as Alex vhopper trust Bob");
            VHoppersPlugin plugin = (VHoppersPlugin) run.console.plugin();
            Location at = new Location(run.console.server().getWorld("world"), 0, 64, 0);
            Location picked = at.clone().add(2, 0, 0);
            assertEquals(type, api(run).getStorageBackend());
            assertTrue(run.run("as Alex vhopperadmin inspect", "print Alex").contains("Storage: " + type));
            // The flush has not run yet, so a fresh reader of the backend finds no keys.
            assertTrue(stored(plugin).isEmpty(), "nothing written before the first flush");

            // These changes are made straight on the in-memory hopper, not through commands.
            CustomHopper hopper = plugin.hopperManager().get(at);
            hopper.access(run.console.player("Bob").getUniqueId()).setUpgrade(true);
            hopper.access(run.console.player("Bob").getUniqueId()).setPickup(true);
            hopper.setLevel(HopperUpgrade.MODULE_SLOTS, 3);
            ModuleItemFactory factory = plugin.moduleManager().items();
            Location chest = at.clone().add(5, 0, 0);
            // The seller links to the chest with multiplier 2.5 and a wheat filter. The dealer
            // links from the chest to the second hopper's spot with two filter items. describe
            // prints each of these values.
            ItemStack seller = factory.seller();
            factory.setLocation(seller, factory.sellerTargetKey, chest);
            factory.setMultiplier(seller, 2.5);
            factory.setFilter(seller, List.of(new ItemStack(Material.WHEAT)));
            ItemStack dealer = factory.dealer();
            factory.setLocation(dealer, factory.dealerSourceKey, chest);
            factory.setLocation(dealer, factory.dealerTargetKey, picked);
            factory.setFilter(dealer, List.of(new ItemStack(Material.IRON_INGOT), new ItemStack(Material.COAL)));
            hopper.modules()[0] = seller;
            hopper.modules()[2] = dealer;
            plugin.dataManager().save(hopper);
            // The future is only read after a tick: getNow(false) gives false while it is still
            // pending, so without the tick the assertion would fail.
            var disabled = api(run).setModuleEnabled(at, 2, false);
            run.run("tick");
            assertTrue(disabled.getNow(false));
            String before = describe(run, at);

            // The periodic flush writes both placed hoppers; later changes wait for onDisable.
            run.run("tick 6000");
            assertEquals(Set.of("world;0;64;0", "world;2;64;0"), stored(plugin));
            // The break comes after the flush, so the backend still lists x=2 until the shutdown
            // write.
            assertTrue(run.run("break Alex world 2 64 0", "print Alex").contains("picked up"));
            // This level change also comes after the flush, so only the write on shutdown can
            // carry link-distance=4 across the restart.
            hopper.setLevel(HopperUpgrade.LINK_DISTANCE, 4);
            String after = describe(run, at);
            // LOCAL has no SQL pool to inspect.
            if (!type.equals("LOCAL")) {
                assertSqlSettings(plugin, prefix, type);
            }

            run.restart();
            // The restart creates a new plugin instance, so the reference is fetched again.
            plugin = (VHoppersPlugin) run.console.plugin();
            assertEquals(after, describe(run, at));
            // The TreeMap's toString prints upgrades as key=value. This proves that the late
            // change survived and that the state differs from the one taken before the flush.
            assertTrue(after.contains("link-distance=4") && !after.equals(before));
            // The broken hopper must be gone from the API, the manager, the count and the backend
            // alike.
            assertTrue(api(run).getHopper(picked).isEmpty());
            assertNull(plugin.hopperManager().get(picked));
            assertEquals(1, api(run).getPlacedHopperCount());
            assertEquals(Set.of("world;0;64;0"), stored(plugin));
        } finally {
            run.close();
        }
    }

    @Test
    void anUnreadableLocalFileIsKeptAsideInsteadOfOverwritten(@TempDir Path dir) throws Exception {
        Path storage = Files.createDirectories(dir.resolve("plugins/VHoppers/storage"));
        String broken = "{\"hoppers\": {\"world;0;64;0\": {";
        Files.writeString(storage.resolve("hoppers.json"), broken);
        // Closing the run stops the server, which writes the hopper placed at x=5.
        try (ServerRun run = new ServerRun(dir)) {
            run.run("join Alex", "vhopperadmin give Alex 1", "place Alex world 5 64 0");
        }
        List<String> kept = new ArrayList<>();
        // The suffix after broken- is not fixed, so a glob collects every kept copy.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(storage, "hoppers.json.broken-*")) {
            for (Path file : files) {
                kept.add(Files.readString(file));
            }
        }
        // Exactly one copy is kept, and its content is the original text unchanged.
        assertEquals(List.of(broken), kept);
        assertTrue(Files.readString(storage.resolve("hoppers.json")).contains("world;5;64;0"));
    }

    private static VHoppersAPI api(ServerRun run) {
        // getRegistration gives null when no provider is registered, so a missing API shows up as
        // a NullPointerException here.
        return run.console.server().getServicesManager().getRegistration(VHoppersAPI.class).getProvider();
    }

    /** Keys in the backend as a fresh reader of the same settings sees them. */
    private static Set<String> stored(VHoppersPlugin plugin) {
        // A separate storage is created and always closed, even when load throws, so the read
        // leaves nothing open behind it.
        HopperStorage storage = HopperStorageFactory.create(plugin, plugin.databaseConfig());
        try {
            return storage.load().keySet();
        } finally {
            storage.close();
        }
    }

    private static String describe(ServerRun run, Location at) {
        VHoppersPlugin plugin = (VHoppersPlugin) run.console.plugin();
        ModuleItemFactory factory = plugin.moduleManager().items();
        VHopper hopper = api(run).getHopper(at).orElseThrow();
        // Upgrades go into a TreeMap so their order is the same on each run and the before/after
        // strings compare exactly.
        StringBuilder out = new StringBuilder(hopper.owner() + " " + hopper.trustedPlayers() + " " + new TreeMap<>(hopper.upgrades()));
        for (VHopperModule module : hopper.modules()) {
            ItemStack item = module.item();
            out.append('\n').append(module.slot()).append(' ').append(module.type()).append(' ').append(module.enabled())
                    .append(" x").append(factory.getMultiplier(item))
                    .append(' ').append(factory.getFilter(item).stream().map(i -> i.getType().name()).collect(Collectors.joining(",")));
            // All three link keys are printed for every module, so a key the module does not use
            // shows as "-".
            for (var key : List.of(factory.sellerTargetKey, factory.dealerSourceKey, factory.dealerTargetKey)) {
                Location link = factory.getLocation(item, key);
                out.append(' ').append(link == null ? "-" : LocationUtil.key(link));
            }
        }
        return out.toString();
    }

    /** The running pool follows Pool Size, Jdbc Url and the type's driver; the table carries the prefix. */
    private static void assertSqlSettings(VHoppersPlugin plugin, String prefix, String type) throws Exception {
        // Reaches the private fields "storage" and then "dataSource" by name; renaming either
        // field breaks this test.
        HikariDataSource pool = (HikariDataSource) field(field(plugin.dataManager(), "storage"), "dataSource");
        assertEquals(3, pool.getMaximumPoolSize());
        assertEquals(switch (type) {
            case "H2" -> "org.h2.Driver";
            case "MYSQL" -> "com.mysql.cj.jdbc.Driver";
            default -> "org.mariadb.jdbc.Driver";
        }, pool.getDriverClassName());
        String url = pool.getJdbcUrl();
        // The MARIADB URL must equal Jdbc Url exactly even though Hostname and Port point nowhere.
        // The H2 URL sits under the plugin's data folder, and the MYSQL URL is built from
        // Hostname, Port and Database with parameters after "?".
        assertTrue(type.equals("MARIADB") ? url.equals("jdbc:mariadb://127.0.0.1:3306/vhoppers_test")
                : url.startsWith(type.equals("H2") ? "jdbc:h2:" + plugin.getDataFolder().getAbsolutePath() : "jdbc:mysql://127.0.0.1:3306/vhoppers_test?"), url);
        try (Connection connection = pool.getConnection();
             ResultSet rows = connection.createStatement().executeQuery("SELECT COUNT(*) FROM " + prefix + "hoppers")) {
            assertTrue(rows.next());
            // The count is 2, not 1, because the hopper broken after the flush is still stored
            // until shutdown.
            assertEquals(2, rows.getInt(1), "the pickup waits for the next flush");
        }
        // Neither stored's reader nor this connection may close the plugin's own pool.
        assertFalse(pool.isClosed());
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass gives NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
