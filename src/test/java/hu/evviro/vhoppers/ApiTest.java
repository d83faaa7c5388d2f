/*
 * These tests call VHoppers as another plug-in would, through the VHoppersAPI service and the
 * plug-in's events, on a server run built with the ModulesTest helpers. The first test installs a
 * dealer module, lets it move diamonds, then reads the hopper snapshot, counts, limits and module
 * items. It also toggles a module through the API and checks that the change survives a restart.
 * The second test registers a listener that records move events and cancels toggle and remove
 * events, then drives the menu to show the module stays.
 */
package hu.evviro.vhoppers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.evviro.vhoppers.api.VHopper;
import hu.evviro.vhoppers.api.VHopperModule;
import hu.evviro.vhoppers.api.VHopperTrustedAccess;
import hu.evviro.vhoppers.api.VHoppersAPI;
import hu.evviro.vhoppers.api.VHoppersProvider;
import hu.evviro.vhoppers.api.event.VHopperModuleRemoveEvent;
import hu.evviro.vhoppers.api.event.VHopperModuleToggleEvent;
import hu.evviro.vhoppers.api.event.VHopperMoveEvent;
import hu.evviro.vhoppers.hopper.HopperUpgrade;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What another plug-in sees: the VHoppersAPI service and the events (set-up as in ModulesTest). */
class ApiTest {

    /**
     * setModuleEnabled answers with a future, so one tick is run before reading it to give the
     * change a tick in which to complete; the Boolean is true only when a module was toggled.
     */
    private static boolean complete(ServerRun run, CompletableFuture<Boolean> future) throws Exception {
        run.run("tick 1");
        return future.get();
    }

    @Test
    void apiGivesSnapshotsAndCountsAndSetsModulesEnabledUntilDisable(@TempDir Path dir) throws Exception {
        try (ServerRun run = ModulesTest.start(dir)) {
            ModulesTest.install(run, 0, "dealer", "1", null);
            run.run("join Bob", "look Alex world 0 64 0", "as Alex vhopper trust Bob", "put world 2 64 0 DIAMOND 20");
            ModulesTest.hopper(run, 0).setLevel(HopperUpgrade.DEALER_CAPACITY, 2);
            ModulesTest.tickTo(run, 42);

            // The registered service and VHoppersProvider must give the same instance.
            VHoppersAPI api = run.console.server().getServicesManager().load(VHoppersAPI.class);
            assertSame(api, VHoppersProvider.get());
            Location at = new Location(run.console.server().getWorld("world"), 0, 64, 0);
            VHopper hopper = api.getHopper(at).orElseThrow();
            assertEquals(run.console.player("Alex").getUniqueId(), hopper.owner());
            // Bob was trusted with no options, so all four access flags are false.
            assertEquals(Map.of(run.console.player("Bob").getUniqueId(), new VHopperTrustedAccess(false, false, false, false)),
                    hopper.trustedPlayers());
            // The upgrades map is keyed by the upgrade's config name, here holding the level 2 set
            // above.
            assertEquals(2, hopper.upgrades().get("dealer-capacity"));
            VHopperModule module = hopper.modules().get(0);
            assertEquals(List.of(0, "dealer", true, Material.MINECART), List.of(module.slot(), module.type(), module.enabled(), module.item().getType()));
            assertEquals(16, hopper.stats().movedItems());
            assertEquals(16L, hopper.stats().moduleActivity().get("dealer"));

            assertEquals(List.of(hopper), List.copyOf(api.getHoppers()));
            assertTrue(api.isVHopper(at) && !api.isVHopper(at.clone().add(2, 0, 0)));
            assertEquals(1, api.getPlacedHopperCount());
            // Bob's limit is the default of 5, since nothing raises it.
            assertEquals(5, api.getHopperLimit(run.console.player("Bob")));
            assertEquals("LOCAL", api.getStorageBackend());
            assertEquals(Material.MINECART, api.getModuleItem(at, 0).orElseThrow().getType());
            // An empty module slot gives an empty Optional rather than an air item.
            assertEquals(Optional.empty(), api.getModuleItem(at, 1));

            assertTrue(complete(run, api.setModuleEnabled(at, 0, false)));
            // The same call fails on an empty slot and on a block without a VHopper, and neither
            // case throws.
            assertFalse(complete(run, api.setModuleEnabled(at, 1, false)), "empty slot");
            assertFalse(complete(run, api.setModuleEnabled(at.clone().add(2, 0, 0), 0, false)), "no hopper");
            // Reading through VHoppersProvider after the restart proves the disabled state was
            // written to storage, not just held in memory.
            run.restart();
            assertFalse(VHoppersProvider.get().getHopper(at).orElseThrow().modules().get(0).enabled(), "saved");
            run.close();
            // Once the server stops, the provider no longer reports a loaded API.
            assertFalse(VHoppersProvider.isLoaded());
        }
    }

    @Test
    void moveEventReportsDealerMovesAndCancelledToggleOrRemoveKeepsTheModule(@TempDir Path dir) throws Exception {
        try (ServerRun run = ModulesTest.start(dir)) {
            List<String> events = new ArrayList<>();
            run.console.server().getPluginManager().registerEvents(new Listener() {
                @EventHandler
                public void on(VHopperMoveEvent event) {
                    // Each move becomes a line such as "dealer 5 at 0": module type, amount moved,
                    // and the hopper's block x.
                    events.add(event.moduleType() + " " + event.amount() + " at " + event.hopper().location().getBlockX());
                }

                @EventHandler
                public void on(VHopperModuleToggleEvent event) {
                    event.setCancelled(true);
                }

                @EventHandler
                public void on(VHopperModuleRemoveEvent event) {
                    event.setCancelled(true);
                }
            }, run.console.plugin());
            ModulesTest.install(run, 0, "dealer", "1", null);
            run.run("put world 2 64 0 DIAMOND 5");
            ModulesTest.tickTo(run, 42);
            // All 5 diamonds move in a single dealer event.
            assertEquals(List.of("dealer 5 at 0"), events);

            // The clicks on slot 11 raise the toggle and remove events the listener cancels, so
            // the menu still shows the module as Active.
            String menu = run.run("rightclick Alex world 0 64 0", "click Alex 12", "click Alex 11 right", "click Alex 11", "tick 2", "print Alex");
            assertTrue(menu.contains("slot 11: 1x MINECART \"Dealer Module\"") && menu.contains("Active"), menu);
            assertTrue(ModulesTest.hopper(run, 0).isModuleEnabled(0));
        }
    }
}
