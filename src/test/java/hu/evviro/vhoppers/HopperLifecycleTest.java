/*
 * Follows a VHopper from placement to pickup: registration with its owner, permission and limit
 * checks, menu access, pickup that carries upgrades and modules on the item, link cleanup when a
 * linked container breaks, and keeping plug-in items out of vanilla uses. Tests drive ServerRun
 * with command strings, then inspect state through the plug-in's hopper, module and data managers
 * and through the public VHoppersProvider API. A Spy listener, registered per test where needed,
 * records place events and vetoes pickups on demand. The helpers assume every block of interest
 * sits in world at y 64, z 0, so tests address it by x alone.
 */
package hu.evviro.vhoppers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.evviro.vhoppers.api.VHopper;
import hu.evviro.vhoppers.api.VHopperModule;
import hu.evviro.vhoppers.api.VHoppersProvider;
import hu.evviro.vhoppers.api.event.VHopperPickupEvent;
import hu.evviro.vhoppers.api.event.VHopperPlaceEvent;
import hu.evviro.vhoppers.hopper.CustomHopper;
import hu.evviro.vhoppers.hopper.HopperUpgrade;
import hu.evviro.vhoppers.module.ModuleItemFactory;
import hu.evviro.vhoppers.module.ModuleType;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.type.Hopper;
import org.bukkit.entity.Item;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.entity.StandInPlayer;

class HopperLifecycleTest {
    /** Records the plug-in's place events and cancels pickups while told to. */
    public static final class Spy implements Listener {
        /**
         * Every place event in arrival order; a test compares its size with the placements it
         * made.
         */
        final List<VHopperPlaceEvent> placed = new ArrayList<>();
        /**
         * Read by onPickup on each pickup event, so flipping it between commands lets one test see
         * both a vetoed and an allowed pickup.
         */
        boolean cancelPickup;

        @EventHandler
        public void onPlace(VHopperPlaceEvent event) {
            placed.add(event);
        }

        @EventHandler
        public void onPickup(VHopperPickupEvent event) {
            // Sets the flag both ways, so while cancelPickup is false an event cancelled earlier
            // by another listener becomes uncancelled.
            event.setCancelled(cancelPickup);
        }
    }

    /**
     * The cast reaches the concrete plug-in's managers, which the public VHoppersProvider API does
     * not expose.
     */
    private static VHoppersPlugin plugin(ServerRun run) {
        return (VHoppersPlugin) run.console.plugin();
    }

    private static Block block(ServerRun run, int x) {
        return run.console.server().getWorld("world").getBlockAt(x, 64, 0);
    }

    private static CustomHopper hopper(ServerRun run, int x) {
        // Returns null for a block that is not a registered VHopper, as the plain-hopper checks
        // rely on.
        return plugin(run).hopperManager().get(block(run, x));
    }

    private static Spy spy(ServerRun run) {
        Spy spy = new Spy();
        // Registered under VHoppers; events fired before this call are not recorded, so tests
        // create the spy before placing anything.
        run.console.server().getPluginManager().registerEvents(spy, run.console.plugin());
        return spy;
    }

    @Test
    void placingRegistersOwnedDisabledHopperWithHologramAndPlainHopperStaysVanilla(@TempDir Path dir) throws Exception {
        try (ServerRun run = new ServerRun(dir)) {
            Spy spy = spy(run);
            // Slot 0 holds the VHopper item and slot 1 a plain hopper.
            run.run("join Alex", "vhopperadmin give Alex 1", "give-item Alex HOPPER");
            String out = run.run("place Alex world 0 64 0", "print Alex", "entities");
            assertTrue(out.contains("VHopper placed."), out);
            assertTrue(out.contains("Owner: Alex"), out);
            CustomHopper hopper = hopper(run, 0);
            assertEquals(run.console.player("Alex").getUniqueId(), hopper.owner());
            // A VHopper's block is left disabled, while the plain hopper below stays enabled.
            assertFalse(((Hopper) block(run, 0).getBlockData()).isEnabled());
            assertEquals(1, spy.placed.size());
            // The event carries the same owner as the registered hopper.
            assertEquals(hopper.owner(), spy.placed.get(0).hopper().owner());

            // Slot 1 places the plain hopper, which gives the vanilla placement message and no
            // VHopper registration.
            out = run.run("slot Alex 1", "place Alex world 2 64 0", "print Alex");
            assertTrue(out.contains("placed HOPPER at world 2 64 0") && !out.contains("VHopper placed."), out);
            assertNull(hopper(run, 2));
            assertTrue(((Hopper) block(run, 2).getBlockData()).isEnabled());
        }
    }

    @Test
    void placementNeedsPermissionAndRespectsLimitAndLimitPermissions(@TempDir Path dir) throws Exception {
        try (ServerRun run = new ServerRun(dir, "settings:\n  default-hopper-limit: 1\n", "", new String[0])) {
            // Five items are given so that refused placements can be told apart from consumed
            // ones.
            run.run("join Alex", "vhopperadmin give Alex 5", "perm Alex vhoppers.place false");
            String out = run.run("place Alex world 0 64 0", "print Alex");
            assertTrue(out.contains("You do not have permission"), out);
            assertEquals(Material.AIR, block(run, 0).getType());
            // A refused placement leaves the block as air and the stack at five.
            assertEquals(5, run.console.player("Alex").getInventory().getItemInMainHand().getAmount());

            run.run("perm Alex vhoppers.place unset", "place Alex world 0 64 0");
            // With the permission unset, the first placement succeeds and the default limit of 1
            // refuses the second.
            out = run.run("place Alex world 1 64 0", "print Alex");
            assertTrue(out.contains("reached your VHopper limit"), out);
            assertEquals(Material.AIR, block(run, 1).getType());
            assertNull(hopper(run, 1));

            // vhoppers.limit.2 raises the limit to two: x 1 is placed as the second hopper and x 2
            // is refused as the third, until vhoppers.limit.unlimited lifts the limit, giving 3
            // placed.
            run.run("perm Alex vhoppers.limit.2 true");
            assertTrue(run.run("place Alex world 1 64 0", "print Alex").contains("VHopper placed."));
            assertTrue(run.run("place Alex world 2 64 0", "print Alex").contains("reached your VHopper limit"));
            run.run("perm Alex vhoppers.limit.unlimited true");
            assertTrue(run.run("place Alex world 2 64 0", "print Alex").contains("VHopper placed."));
            assertEquals(3, VHoppersProvider.get().getPlacedHopperCount());
        }
    }

    @Test
    void rightClickOpensMenuForOwnerAndTrustedOnlyWhilePlainHopperOpensVanilla(@TempDir Path dir) throws Exception {
        try (ServerRun run = new ServerRun(dir)) {
            run.run("join Alex", "join Bob", "vhopperadmin give Alex 1", "place Alex world 0 64 0", "setblock world 2 64 0 HOPPER");
            // The owner's menu is a 27-slot inventory titled VHopper.
            assertTrue(run.run("rightclick Alex world 0 64 0", "print Alex").contains("menu: 'VHopper' (27 slots)"));

            String out = run.run("rightclick Bob world 0 64 0", "print Bob");
            assertTrue(out.contains("(denied)") && out.contains("You do not have access") && out.contains("menu: none"), out);

            // The trust command acts on the hopper Alex is looking at, so he looks at it first.
            run.run("look Alex world 0 64 0", "as Alex vhopper trust Bob");
            assertTrue(run.run("rightclick Bob world 0 64 0", "print Bob").contains("menu: 'VHopper'"));
            // Denying vhoppers.open shuts Bob out even though he is trusted.
            run.run("close Bob", "perm Bob vhoppers.open false");
            out = run.run("rightclick Bob world 0 64 0", "print Bob");
            assertTrue(out.contains("You do not have access") && out.contains("menu: none"), out);

            // A plain hopper opens its vanilla inventory for Bob, who neither owns it nor is
            // trusted with it.
            assertTrue(run.run("rightclick Bob world 2 64 0").contains("opened HOPPER"));
        }
    }

    @Test
    void pickupKeepsUpgradesAndModulesWhileOthersAndCancelledEventsKeepTheBlock(@TempDir Path dir) throws Exception {
        try (ServerRun run = new ServerRun(dir)) {
            Spy spy = spy(run);
            run.run("join Alex", "join Bob", "vhopperadmin give Alex 1", "place Alex world 0 64 0");
            CustomHopper hopper = hopper(run, 0);
            // The upgrade level and a disabled void module in slot 1 are set in memory, so the
            // pickup item must carry them without any save.
            hopper.setLevel(HopperUpgrade.DEALER_SPEED, 3);
            hopper.modules()[1] = plugin(run).moduleManager().items().create(ModuleType.VOID);
            hopper.setModuleEnabled(1, false);

            // Bob is neither owner nor trusted, so his break is refused.
            String out = run.run("break Bob world 0 64 0", "print Bob");
            assertTrue(out.contains("could not break") && out.contains("Only the owner or a trusted player"), out);
            spy.cancelPickup = true;
            // With the spy vetoing, the block and its registration both survive.
            assertTrue(run.run("break Alex world 0 64 0").contains("(cancelled)"));
            assertEquals(Material.HOPPER, block(run, 0).getType());
            assertNotNull(hopper(run, 0));

            spy.cancelPickup = false;
            assertTrue(run.run("break Alex world 0 64 0", "print Alex").contains("VHopper picked up."));
            // A successful pickup drops no item entity; the hopper goes straight into Alex's
            // inventory, slot 0.
            assertTrue(block(run, 0).getWorld().getEntities().stream().noneMatch(entity -> entity instanceof Item));
            assertEquals(Material.AIR, block(run, 0).getType());
            assertFalse(VHoppersProvider.get().isVHopper(block(run, 0).getLocation()));
            StandInPlayer alex = run.console.player("Alex");
            assertTrue(plugin(run).hopperManager().isHopperItem(alex.getInventory().getItem(0)));

            // Bob, trusted with pickup rights, picks up the hopper Alex placed again from that item.
            run.run("place Alex world 0 64 0");
            // Placing from the picked-up item brings back the upgrade level, the module's type and
            // its disabled state.
            VHopper restored = VHoppersProvider.get().getHopper(block(run, 0).getLocation()).orElseThrow();
            assertEquals(3, restored.upgrades().get("dealer-speed"));
            VHopperModule module = restored.modules().stream().filter(m -> m.slot() == 1).findFirst().orElseThrow();
            assertEquals("void", module.type());
            assertFalse(module.enabled());
            // toggle flips the right, so this grants pickup only if Bob's access entry starts
            // without it.
            hopper(run, 0).access(run.console.player("Bob").getUniqueId()).toggle("pickup");
            // The picked-up item lands in Bob's slot 0.
            assertTrue(run.run("break Bob world 0 64 0", "print Bob").contains("VHopper picked up."));
            assertTrue(plugin(run).hopperManager().isHopperItem(run.console.player("Bob").getInventory().getItem(0)));
        }
    }

    @Test
    void breakingLinkedContainerClearsTheLinkAndSavesTheHopper(@TempDir Path dir) throws Exception {
        try (ServerRun run = new ServerRun(dir)) {
            run.run("join Alex", "vhopperadmin give Alex 1", "place Alex world 0 64 0", "setblock world 3 64 0 CHEST",
                    "vhopperadmin module give Alex dealer", "sneak Alex on");
            // Sneak-right-clicking the chest with the dealer module selected sets the chest as the
            // module item's source.
            assertTrue(run.run("rightclick Alex world 3 64 0", "print Alex").contains("Source container set."));
            ModuleItemFactory items = plugin(run).moduleManager().items();
            CustomHopper hopper = hopper(run, 0);
            // A copy of the linked module item from Alex's slot 0 is put into module slot 0 and
            // saved, giving the hopper a stored link to the chest.
            hopper.modules()[0] = run.console.player("Alex").getInventory().getItem(0).clone();
            plugin(run).dataManager().save(hopper);
            // Stored and reloaded (a new world), so only the break's own save can write the cleared link.
            run.restart();
            run.run("join Alex", "setblock world 3 64 0 CHEST");
            // After the restart, the saved link is indexed against the chest's location.
            assertEquals(1, plugin(run).hopperManager().linkedModulesAt(block(run, 3).getLocation()).size());

            // Breaking the chest clears the module's source, empties the location index and saves
            // the hopper, which the next restart checks.
            run.run("break Alex world 3 64 0");
            assertNull(items.getLocation(hopper(run, 0).modules()[0], items.dealerSourceKey));
            assertTrue(plugin(run).hopperManager().linkedModulesAt(block(run, 3).getLocation()).isEmpty());
            run.restart();
            assertNull(items.getLocation(VHoppersProvider.get().getModuleItem(block(run, 0).getLocation(), 0).orElseThrow(), items.dealerSourceKey));
        }
    }

    @Test
    void vanillaMovesAndPickupsAreCancelledOnlyForVHoppers(@TempDir Path dir) throws Exception {
        try (ServerRun run = new ServerRun(dir)) {
            // x 0: chest, plain hopper, chest; x 3: a plain hopper under a dropped item; x 6: a VHopper between
            // two plain hoppers above a chest.
            run.run("join Alex", "vhopperadmin give Alex 1", "place Alex world 6 64 0", "put world 6 64 0 STONE",
                    "setblock world 0 65 0 CHEST", "put world 0 65 0 IRON_INGOT 2", "setblock world 0 64 0 HOPPER", "setblock world 0 63 0 CHEST",
                    "setblock world 3 64 0 HOPPER", "drop world 3 65 0 GOLD_INGOT 2",
                    "setblock world 6 65 0 HOPPER", "put world 6 65 0 DIRT 2", "setblock world 6 63 0 HOPPER", "setblock world 6 62 0 CHEST", "tick 40");
            // After 40 ticks the plain hopper at x 0 has moved both ingots into the chest below
            // it.
            assertTrue(run.run("container world 0 63 0").contains("slot 0: 2x IRON_INGOT"));
            // The plain hopper at x 3 has taken in the two dropped ingots.
            assertTrue(run.run("container world 3 64 0").contains("slot 0: 2x GOLD_INGOT"));
            // The plain hopper above the VHopper still holds its dirt, so nothing moved into the
            // VHopper from above.
            assertTrue(run.run("container world 6 65 0").contains("slot 0: 2x DIRT"));
            // The chest below the lower plain hopper stays empty, so the VHopper's stone was not
            // pulled out either.
            assertTrue(run.run("container world 6 62 0").contains("(empty)"));
            // Setting the block to enabled is undone: eight ticks later it reads enabled=false and
            // still holds its single stone.
            String vhopper = run.run("setblock world 6 64 0 HOPPER enabled=true", "tick 8", "container world 6 64 0");
            assertTrue(vhopper.contains("enabled=false") && vhopper.contains("slot 0: 1x STONE"), vhopper);
        }
    }

    @Test
    void pluginItemsAreNotUsedAsVanillaMaterialWhileModuleLinkingWorks(@TempDir Path dir) throws Exception {
        try (ServerRun run = new ServerRun(dir)) {
            // Hotbar: 0 smelter, 1 void, 2 collector, 3 lava bucket, 4 minecart, 5 VHopper, 6 hopper, 7 minecart.
            run.run("join Alex", "vhopperadmin module give Alex smelter", "vhopperadmin module give Alex void",
                    "vhopperadmin module give Alex collector", "give-item Alex LAVA_BUCKET", "give-item Alex MINECART",
                    "vhopperadmin give Alex 1", "give-item Alex HOPPER", "give-item Alex MINECART");
            StandInPlayer alex = run.console.player("Alex");
            String out = run.run("place Alex world 5 64 0");
            // Placing the selected smelter module item is cancelled, the block stays air and the
            // stack keeps its one item.
            assertTrue(out.contains("(cancelled)") && block(run, 5).getType() == Material.AIR, out);
            assertEquals(1, alex.getInventory().getItem(0).getAmount());

            out = run.run("setblock world 6 64 0 STONE", "setblock world 7 64 0 RAIL", "slot Alex 1", "rightclick Alex world 6 64 0",
                    "slot Alex 3", "rightclick Alex world 6 64 0", "slot Alex 2", "rightclick Alex world 7 64 0",
                    "slot Alex 4", "rightclick Alex world 7 64 0");
            // The void module's LAVA_BUCKET and the collector's HOPPER_MINECART are refused, while
            // the plain lava bucket empties and the plain minecart is placed.
            assertTrue(out.contains("LAVA_BUCKET not emptied (cancelled)") && out.contains("emptied LAVA_BUCKET at world 6 65 0")
                    && out.contains("HOPPER_MINECART not placed (cancelled)") && out.contains("placed MINECART on RAIL"), out);
            assertEquals(Material.BUCKET, alex.getInventory().getItem(3).getType());
            // "HOPPER_MINECART world" also contains "MINECART world", so a count of one shows that
            // only the plain minecart was placed.
            assertEquals(1, run.run("entities").split("MINECART world", -1).length - 1);

            // In a crafting grid the VHopper and a minecart make nothing; a plain hopper and a minecart a hopper minecart.
            run.run("setblock world 8 64 0 CRAFTING_TABLE", "rightclick Alex world 8 64 0", "click Alex 42 shift", "click Alex 44 shift");
            Inventory grid = alex.getOpenInventory().getTopInventory();
            assertNull(grid.getItem(0));
            // Grid slot 1 holds the VHopper, which goes back to hotbar slot 5 (raw 42), and the
            // plain hopper from slot 6 (raw 43) is shift-clicked in.
            run.run("click Alex 1", "click Alex 42", "click Alex 43 shift");
            assertEquals(Material.HOPPER_MINECART, grid.getItem(0).getType());

            // The void module does not burn in a furnace; a plain lava bucket does.
            run.run("close Alex", "setblock world 9 64 0 FURNACE", "put world 9 64 0 RAW_IRON", "rightclick Alex world 9 64 0",
                    "click Alex 31", "click Alex 1", "close Alex", "setblock world 10 64 0 FURNACE", "put world 10 64 0 RAW_IRON",
                    "put world 10 64 0 LAVA_BUCKET", "tick 200");
            // After 200 ticks the raw iron is unsmelted and the void module is still in the fuel
            // slot.
            assertTrue(run.run("container world 9 64 0").contains("slot 0: 1x RAW_IRON\n  slot 1: 1x LAVA_BUCKET \"Void Module\""));
            // The plain lava bucket was burned, leaving an empty bucket and an iron ingot.
            assertTrue(run.run("container world 10 64 0").contains("slot 1: 1x BUCKET\n  slot 2: 1x IRON_INGOT"));

            // Sneak-clicking a container with a module still links it.
            run.run("setblock world 12 64 0 CHEST", "slot Alex 2", "sneak Alex on", "rightclick Alex world 12 64 0");
            ModuleItemFactory items = plugin(run).moduleManager().items();
            // The link is stored on the collector item itself, under its linked-location key.
            assertEquals(block(run, 12).getLocation(), items.getLocation(alex.getInventory().getItem(2), items.collectorLinkedKey));
        }
    }
}
