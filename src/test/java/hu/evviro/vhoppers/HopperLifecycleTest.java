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
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.block.data.type.Hopper;
import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPlaceEvent;
import org.bukkit.event.inventory.FurnaceBurnEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.entity.StandInPlayer;

class HopperLifecycleTest {
    /** Records the plug-in's place events and cancels pickups while told to. */
    public static final class Spy implements Listener {
        final List<VHopperPlaceEvent> placed = new ArrayList<>();
        boolean cancelPickup;

        @EventHandler
        public void onPlace(VHopperPlaceEvent event) {
            placed.add(event);
        }

        @EventHandler
        public void onPickup(VHopperPickupEvent event) {
            event.setCancelled(cancelPickup);
        }
    }

    private static VHoppersPlugin plugin(ServerRun run) {
        return (VHoppersPlugin) run.console.plugin();
    }

    private static Block block(ServerRun run, int x) {
        return run.console.server().getWorld("world").getBlockAt(x, 64, 0);
    }

    private static CustomHopper hopper(ServerRun run, int x) {
        return plugin(run).hopperManager().get(block(run, x));
    }

    private static boolean fire(ServerRun run, Event event) {
        run.console.server().getPluginManager().callEvent(event);
        return ((Cancellable) event).isCancelled();
    }

    private static Spy spy(ServerRun run) {
        Spy spy = new Spy();
        run.console.server().getPluginManager().registerEvents(spy, run.console.plugin());
        return spy;
    }

    @Test
    void placingRegistersOwnedDisabledHopperWithHologramAndPlainHopperStaysVanilla(@TempDir Path dir) throws Exception {
        try (ServerRun run = new ServerRun(dir)) {
            Spy spy = spy(run);
            run.run("join Alex", "vhopperadmin give Alex 1", "give-item Alex HOPPER");
            String out = run.run("place Alex world 0 64 0", "print Alex", "entities");
            assertTrue(out.contains("VHopper placed."), out);
            assertTrue(out.contains("Owner: Alex"), out);
            CustomHopper hopper = hopper(run, 0);
            assertEquals(run.console.player("Alex").getUniqueId(), hopper.owner());
            assertFalse(((Hopper) block(run, 0).getBlockData()).isEnabled());
            assertEquals(1, spy.placed.size());
            assertEquals(hopper.owner(), spy.placed.get(0).hopper().owner());

            out = run.run("slot Alex 1", "place Alex world 2 64 0", "print Alex");
            assertTrue(out.contains("placed HOPPER at world 2 64 0") && !out.contains("VHopper placed."), out);
            assertNull(hopper(run, 2));
            assertTrue(((Hopper) block(run, 2).getBlockData()).isEnabled());
        }
    }

    @Test
    void placementNeedsPermissionAndRespectsLimitAndLimitPermissions(@TempDir Path dir) throws Exception {
        try (ServerRun run = new ServerRun(dir, "settings:\n  default-hopper-limit: 1\n", "", new String[0])) {
            run.run("join Alex", "vhopperadmin give Alex 5", "perm Alex vhoppers.place false");
            String out = run.run("place Alex world 0 64 0", "print Alex");
            assertTrue(out.contains("You do not have permission"), out);
            assertEquals(Material.AIR, block(run, 0).getType());
            assertEquals(5, run.console.player("Alex").getInventory().getItemInMainHand().getAmount());

            run.run("perm Alex vhoppers.place unset", "place Alex world 0 64 0");
            out = run.run("place Alex world 1 64 0", "print Alex");
            assertTrue(out.contains("reached your VHopper limit"), out);
            assertEquals(Material.AIR, block(run, 1).getType());
            assertNull(hopper(run, 1));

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
            assertTrue(run.run("rightclick Alex world 0 64 0", "print Alex").contains("menu: 'VHopper' (27 slots)"));

            String out = run.run("rightclick Bob world 0 64 0", "print Bob");
            assertTrue(out.contains("(denied)") && out.contains("You do not have access") && out.contains("menu: none"), out);

            run.run("look Alex world 0 64 0", "as Alex vhopper trust Bob");
            assertTrue(run.run("rightclick Bob world 0 64 0", "print Bob").contains("menu: 'VHopper'"));
            run.run("close Bob", "perm Bob vhoppers.open false");
            out = run.run("rightclick Bob world 0 64 0", "print Bob");
            assertTrue(out.contains("You do not have access") && out.contains("menu: none"), out);

            assertTrue(run.run("rightclick Bob world 2 64 0").contains("opened HOPPER"));
        }
    }

    @Test
    void pickupKeepsUpgradesAndModulesWhileOthersAndCancelledEventsKeepTheBlock(@TempDir Path dir) throws Exception {
        try (ServerRun run = new ServerRun(dir)) {
            Spy spy = spy(run);
            run.run("join Alex", "join Bob", "vhopperadmin give Alex 1", "place Alex world 0 64 0");
            CustomHopper hopper = hopper(run, 0);
            hopper.setLevel(HopperUpgrade.DEALER_SPEED, 3);
            hopper.modules()[1] = plugin(run).moduleManager().items().create(ModuleType.VOID);
            hopper.setModuleEnabled(1, false);

            String out = run.run("break Bob world 0 64 0", "print Bob");
            assertTrue(out.contains("could not break") && out.contains("Only the owner or a trusted player"), out);
            spy.cancelPickup = true;
            assertTrue(run.run("break Alex world 0 64 0").contains("(cancelled)"));
            assertEquals(Material.HOPPER, block(run, 0).getType());
            assertNotNull(hopper(run, 0));

            spy.cancelPickup = false;
            assertTrue(run.run("break Alex world 0 64 0", "print Alex").contains("VHopper picked up."));
            assertTrue(block(run, 0).getWorld().getEntities().stream().noneMatch(entity -> entity instanceof Item));
            assertEquals(Material.AIR, block(run, 0).getType());
            assertFalse(VHoppersProvider.get().isVHopper(block(run, 0).getLocation()));
            StandInPlayer alex = run.console.player("Alex");
            assertTrue(plugin(run).hopperManager().isHopperItem(alex.getInventory().getItem(0)));

            // Bob, trusted with pickup rights, picks up the hopper Alex placed again from that item.
            run.run("place Alex world 0 64 0");
            VHopper restored = VHoppersProvider.get().getHopper(block(run, 0).getLocation()).orElseThrow();
            assertEquals(3, restored.upgrades().get("dealer-speed"));
            VHopperModule module = restored.modules().stream().filter(m -> m.slot() == 1).findFirst().orElseThrow();
            assertEquals("void", module.type());
            assertFalse(module.enabled());
            hopper(run, 0).access(run.console.player("Bob").getUniqueId()).toggle("pickup");
            assertTrue(run.run("break Bob world 0 64 0", "print Bob").contains("VHopper picked up."));
            assertTrue(plugin(run).hopperManager().isHopperItem(run.console.player("Bob").getInventory().getItem(0)));
        }
    }

    @Test
    void breakingLinkedContainerClearsTheLinkAndSavesTheHopper(@TempDir Path dir) throws Exception {
        try (ServerRun run = new ServerRun(dir)) {
            run.run("join Alex", "vhopperadmin give Alex 1", "place Alex world 0 64 0", "setblock world 3 64 0 CHEST",
                    "vhopperadmin module give Alex dealer", "sneak Alex on");
            assertTrue(run.run("rightclick Alex world 3 64 0", "print Alex").contains("Source container set."));
            ModuleItemFactory items = plugin(run).moduleManager().items();
            CustomHopper hopper = hopper(run, 0);
            hopper.modules()[0] = run.console.player("Alex").getInventory().getItem(0).clone();
            plugin(run).dataManager().save(hopper);
            // Stored and reloaded (a new world), so only the break's own save can write the cleared link.
            run.restart();
            run.run("join Alex", "setblock world 3 64 0 CHEST");
            assertEquals(1, plugin(run).hopperManager().linkedModulesAt(block(run, 3).getLocation()).size());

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
            run.run("join Alex", "vhopperadmin give Alex 1", "place Alex world 0 64 0",
                    "setblock world 2 64 0 HOPPER", "setblock world 0 65 0 CHEST", "drop world 0 65 0 DIRT");
            Inventory vhopper = ((Container) block(run, 0).getState()).getInventory();
            Inventory plain = ((Container) block(run, 2).getState()).getInventory();
            Inventory chest = ((Container) block(run, 0).getRelative(BlockFace.UP).getState()).getInventory();
            ItemStack dirt = new ItemStack(Material.DIRT);
            assertTrue(fire(run, new InventoryMoveItemEvent(chest, dirt, vhopper, false)));
            assertTrue(fire(run, new InventoryMoveItemEvent(vhopper, dirt, chest, true)));
            assertFalse(fire(run, new InventoryMoveItemEvent(chest, dirt, plain, false)));
            Item dropped = (Item) run.console.server().getWorld("world").getEntities().stream()
                    .filter(entity -> entity instanceof Item).findFirst().orElseThrow();
            assertTrue(fire(run, new InventoryPickupItemEvent(vhopper, dropped)));
            assertFalse(fire(run, new InventoryPickupItemEvent(plain, dropped)));
        }
    }

    @Test
    void pluginItemsAreNotUsedAsVanillaMaterialWhileModuleLinkingWorks(@TempDir Path dir) throws Exception {
        try (ServerRun run = new ServerRun(dir)) {
            run.run("join Alex", "vhopperadmin module give Alex smelter", "vhopperadmin module give Alex void",
                    "vhopperadmin module give Alex collector", "give-item Alex LAVA_BUCKET");
            StandInPlayer alex = run.console.player("Alex");
            String out = run.run("place Alex world 5 64 0");
            assertTrue(out.contains("(cancelled)") && block(run, 5).getType() == Material.AIR, out);
            assertEquals(1, alex.getInventory().getItem(0).getAmount());

            Block at = block(run, 6);
            ItemStack voidModule = alex.getInventory().getItem(1);
            run.run("slot Alex 1");
            assertTrue(fire(run, new PlayerBucketEmptyEvent(alex, at, at, BlockFace.UP, Material.LAVA_BUCKET, voidModule, EquipmentSlot.HAND)));
            assertTrue(fire(run, new FurnaceBurnEvent(at, voidModule, 20000)));
            run.run("slot Alex 3");
            assertFalse(fire(run, new PlayerBucketEmptyEvent(alex, at, at, BlockFace.UP, Material.LAVA_BUCKET, alex.getInventory().getItem(3), EquipmentSlot.HAND)));
            assertFalse(fire(run, new FurnaceBurnEvent(at, new ItemStack(Material.LAVA_BUCKET), 20000)));
            run.run("slot Alex 2");
            assertTrue(fire(run, new EntityPlaceEvent(null, alex, at, BlockFace.UP, EquipmentSlot.HAND)));

            // Sneak-clicking a container with a module still links it.
            run.run("setblock world 7 64 0 CHEST", "sneak Alex on", "rightclick Alex world 7 64 0");
            ModuleItemFactory items = plugin(run).moduleManager().items();
            assertEquals(block(run, 7).getLocation(), items.getLocation(alex.getInventory().getItem(2), items.collectorLinkedKey));
        }
    }
}
