/*
 * Checks each module type's work on real containers by advancing the scheduler to chosen ticks,
 * then counting items, reading balances, events, status text and the seller's pending file.
 * install places a hopper, links the module with sneak clicks, optionally fills its filter and
 * installs it through the modules menu, the same path a player takes. count and at turn container
 * or entity listings into totals, tickTo moves time to an absolute tick, and hopper reads the
 * CustomHopper at x 64 0. The tick numbers in the tests follow the timer schedule in the class
 * comment.
 */
package hu.evviro.vhoppers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


import hu.evviro.vhoppers.api.VHoppersProvider;
import hu.evviro.vhoppers.api.event.VHopperCollectEvent;
import hu.evviro.vhoppers.api.event.VHopperSellEvent;
import hu.evviro.vhoppers.hopper.CustomHopper;
import hu.evviro.vhoppers.hopper.HopperUpgrade;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.scheduler.StandInScheduler;

/**
 * Each module sits alone in a VHopper at x 64 0 with a CHEST at x+2 (source) and a BARREL at x+4
 * (target or link). The task timers start at tick 40: collector every 20 ticks, the others every
 * 8, and each pass works one tick later.
 */
class ModulesTest {

    /** Places a hopper, links a module (with an optional filter sample) and installs it through the modules menu. */
    static void install(ServerRun run, int x, String type, String multiplier, String filter) {
        // Uses the barrel at x+4 as the target, the layout most tests expect.
        install(run, x, type, multiplier, filter, x + 4);
    }

    private static void install(ServerRun run, int x, String type, String multiplier, String filter, int target) {
        // Collector, void and seller take one link, set by a sneak right-click on the barrel at
        // x+4. The other modules get the chest at x+2 as source by right-click and then a target
        // by left-click.
        boolean oneLink = type.equals("collector") || type.equals("void") || type.equals("seller");
        // Alex stands at x 64 2, and the VHopper given lands in hotbar slot 0, which is selected
        // before placing; the module is given with the multiplier argument.
        List<String> lines = new ArrayList<>(List.of("tp Alex world " + x + " 64 2", "vhopperadmin give Alex 1", "slot Alex 0",
                "place Alex world " + x + " 64 0", "setblock world " + (x + 2) + " 64 0 CHEST", "setblock world " + (x + 4) + " 64 0 BARREL",
                "vhopperadmin module give Alex " + type + " 1 " + multiplier, "sneak Alex on", "rightclick Alex world " + (x + (oneLink ? 4 : 2)) + " 64 0"));
        if (!oneLink) {
            // For a target away from x+4 a barrel is placed there and Alex goes next to it for the
            // left-click, then returns beside the hopper to open its menu.
            lines.addAll(List.of("tp Alex world " + target + " 64 2", "setblock world " + target + " 64 0 BARREL",
                    "leftclick Alex world " + target + " 64 0", "tp Alex world " + x + " 64 2"));
        }
        if (filter != null) {
            // Right-clicking the air opens the filter; the samples are clicked from hotbar slot 1 on.
            String[] samples = filter.split(" ");
            for (String sample : samples) {
                lines.add("give-item Alex " + sample + " 1");
            }
            lines.add("rightclick Alex");
            for (int i = 0; i < samples.length; i++) {
                lines.add("click Alex " + (37 + i));
            }
            lines.add("close Alex");
        }
        // Sneaking is turned off so the right-click opens the hopper menu instead of linking; slot
        // 12 opens the modules screen, 54 installs the module, and two ticks let the install
        // apply.
        lines.addAll(List.of("sneak Alex off", "rightclick Alex world " + x + " 64 0", "click Alex 12", "click Alex 54", "tick 2", "close Alex"));
        run.run(lines.toArray(String[]::new));
    }

    static ServerRun start(Path dir, String... with) throws Exception {
        // This ServerRun constructor takes only the extra plugin names, so these runs use the
        // default config.
        ServerRun run = new ServerRun(dir, with);
        // Alex is op so permission checks do not block module work; the compressor test deops him
        // to test recipe permissions.
        run.run("join Alex", "op Alex");
        return run;
    }

    /** Sums the amounts of one material in a container listing or the entity list. */
    static int count(String listing, String material) {
        // The count must directly follow "x " and the name must end at whitespace or end of text,
        // so STONE never counts COBBLESTONE and DIAMOND never counts DIAMOND_BLOCK; "64x
        // COBBLESTONE" and "10x COBBLESTONE" sum to 74.
        Matcher m = Pattern.compile("(\\d+)x " + material + "(\\s|$)").matcher(listing);
        int total = 0;
        while (m.find()) {
            total += Integer.parseInt(m.group(1));
        }
        return total;
    }

    static int at(ServerRun run, int x, String material) {
        return count(run.run("container world " + x + " 64 0"), material);
    }

    static void tickTo(ServerRun run, long tick) {
        // The tick command takes a step count, so the target is turned into a delta from the
        // scheduler's current tick; at tick 42, tickTo 50 sends "tick 8".
        run.run("tick " + (tick - StandInScheduler.get().currentTick()));
    }

    static CustomHopper hopper(ServerRun run, int x) {
        VHoppersPlugin plugin = (VHoppersPlugin) run.console.plugin();
        return plugin.hopperManager().get(new Location(run.console.server().getWorld("world"), x, 64, 0));
    }

    private static void listen(ServerRun run, Listener listener) {
        run.console.server().getPluginManager().registerEvents(listener, run.console.plugin());
    }

    /**
     * The collector pass at tick 40 works at 41 and takes the 64 stack, leaving the 10 stack on
     * the ground. The pass at 60 takes the 10, reaching 74 in the barrel. Stone at 9 64 9 is out
     * of range throughout, and each pass fires one collect event with its amount.
     */
    @Test
    void collectorTakesDroppedItemsInRangeUpToItsCapacityAndCounts(@TempDir Path dir) throws Exception {
        try (ServerRun run = start(dir)) {
            List<Integer> events = new ArrayList<>();
            listen(run, new Listener() {
                @EventHandler
                public void on(VHopperCollectEvent event) {
                    events.add(event.amount());
                }
            });
            install(run, 0, "collector", "1", null);
            run.run("drop world 1 64 1 COBBLESTONE 64", "drop world 1 64 0 COBBLESTONE 10", "drop world 9 64 9 STONE 5");
            tickTo(run, 45);
            assertEquals(64, at(run, 4, "COBBLESTONE"));
            assertEquals(10, count(run.run("entities"), "COBBLESTONE"));
            tickTo(run, 65);
            assertEquals(74, at(run, 4, "COBBLESTONE"));
            assertEquals(5, count(run.run("entities"), "STONE"), "out of range");
            assertEquals(List.of(64, 10), events);
            String inspect = run.run("look Alex world 0 64 0", "as Alex vhopperadmin inspect", "print Alex");
            // The inspect output shows the running total and the last pass's status, and the
            // provider's module activity map holds the same 74 under "collector".
            assertTrue(inspect.contains("Collected: 74") && inspect.contains("Collector active: collected 10 items"), inspect);
            assertEquals(74, VHoppersProvider.get().getHopper(hopper(run, 0).location()).orElseThrow().stats().moduleActivity().get("collector"));
        }
    }

    @Test
    void collectorLeavesWhatDoesNotFitOnTheGround(@TempDir Path dir) throws Exception {
        try (ServerRun run = start(dir)) {
            install(run, 0, "collector", "1", null);
            // 1664 dirt is 26 full stacks and the 60 cobblestone a 27th slot, filling the barrel,
            // so only 4 of the 10 dropped items fit; 6 stay as entities.
            run.run("put world 4 64 0 DIRT 1664", "put world 4 64 0 COBBLESTONE 60", "drop world 1 64 1 COBBLESTONE 10");
            tickTo(run, 65);
            assertEquals(64, at(run, 4, "COBBLESTONE"));
            assertEquals(6, count(run.run("entities"), "COBBLESTONE"));
        }
    }

    /**
     * At level 1 the dealer moves 8 diamonds in the pass at 40. After the level is raised to 2,
     * the pass at 48 moves 16 more, making 24 in the barrel and leaving 16 of 40 in the chest.
     * Dirt does not match the diamond filter and stays put.
     */
    @Test
    void dealerMovesFilteredItemsUpToCapacityThatFollowsTheLevel(@TempDir Path dir) throws Exception {
        try (ServerRun run = start(dir)) {
            install(run, 0, "dealer", "1", "DIAMOND");
            run.run("put world 2 64 0 DIAMOND 40", "put world 2 64 0 DIRT 5");
            tickTo(run, 42);
            assertEquals(8, at(run, 4, "DIAMOND"));
            hopper(run, 0).setLevel(HopperUpgrade.DEALER_CAPACITY, 2);
            tickTo(run, 50);
            assertEquals(24, at(run, 4, "DIAMOND"));
            assertEquals(16, at(run, 2, "DIAMOND"));
            assertEquals(5, at(run, 2, "DIRT"), "filtered out");
            assertEquals(0, at(run, 4, "DIRT"));
        }
    }

    /**
     * One pass at level 1 deletes 64 of the 100 dirt, leaving 36.
     */
    @Test
    void voidDeletesUpToItsCapacity(@TempDir Path dir) throws Exception {
        try (ServerRun run = start(dir)) {
            install(run, 0, "void", "1", null);
            run.run("put world 4 64 0 DIRT 100");
            tickTo(run, 42);
            assertEquals(36, at(run, 4, "DIRT"));
        }
    }

    /**
     * Iron smelts 4 at level 1, then 8 at level 2, then the last 2 of 14, and the 5 sand ends up
     * as glass by tick 58. Dirt is in the filter but has no smelting result and stays in the
     * chest, and cobblestone is not in the filter and is never touched.
     */
    @Test
    void smelterSmeltsUpToItsCapacityFromOneStackAndKeepsWhatItMayNot(@TempDir Path dir) throws Exception {
        try (ServerRun run = start(dir)) {
            install(run, 0, "smelter", "1", "RAW_IRON SAND DIRT");
            run.run("put world 2 64 0 RAW_IRON 14", "put world 2 64 0 SAND 5", "put world 2 64 0 DIRT 3", "put world 2 64 0 COBBLESTONE 2");
            tickTo(run, 42);
            assertEquals(4, at(run, 4, "IRON_INGOT"));
            hopper(run, 0).setLevel(HopperUpgrade.SMELTER_CAPACITY, 2);
            tickTo(run, 50);
            assertEquals(12, at(run, 4, "IRON_INGOT"));
            tickTo(run, 58);
            assertEquals(14, at(run, 4, "IRON_INGOT"));
            assertEquals(5, at(run, 4, "GLASS"));
            assertEquals(3, at(run, 2, "DIRT"));
            assertEquals(2, at(run, 2, "COBBLESTONE"));
        }
    }

    @Test
    void compressorUsesRecipesWithChanceAndPermission(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("plugins/VHoppers"));
        // Iron has two outputs, a block at chance 100 and a diamond at chance 0; gold has one
        // output guarded by the test.gold permission.
        Files.writeString(dir.resolve("plugins/VHoppers/compress.yml"), """
                recipes:
                  iron:
                    input: iron_ingot
                    output:
                      a: {material: iron_block, amount: 1, chance: 100}
                      b: {material: diamond, amount: 1, chance: 0}
                  gold:
                    input: gold_ingot
                    output:
                      a: {material: gold_block, amount: 1, permission: "test.gold"}
                """);
        try (ServerRun run = start(dir)) {
            run.run("deop Alex");
            install(run, 0, "compressor", "1", null);
            // After deop, vhoppers.* gives Alex the plugin's own rights but not test.gold, so only
            // the recipe permission is missing.
            run.run("perm Alex vhoppers.* true", "put world 2 64 0 IRON_INGOT 20", "put world 2 64 0 GOLD_INGOT 9");
            tickTo(run, 42);
            assertEquals(1, at(run, 4, "IRON_BLOCK"));
            // One iron block from 20 ingots leaves 11, so the recipe took 9 ingots for the block.
            assertEquals(11, at(run, 2, "IRON_INGOT"));
            assertEquals(0, at(run, 4, "DIAMOND"), "chance 0");
            tickTo(run, 58);
            // The passes at 48 and 56 leave all 9 gold ingots because the hopper owner lacks the
            // output permission; once it is granted, the pass at 64 compresses them.
            assertEquals(9, at(run, 2, "GOLD_INGOT"), "owner lacks the output permission");
            run.run("perm Alex test.gold true");
            tickTo(run, 66);
            assertEquals(1, at(run, 4, "GOLD_BLOCK"));
            assertEquals(0, at(run, 2, "GOLD_INGOT"));
        }
    }

    /**
     * Three diamonds at multiplier 2 pay 600, so the test's price is 100 per diamond, and the sell
     * event reports the same payout. Bedrock has no price and stays. With Alex offline the pass at
     * 56 sells nothing and records why; with OFFLINE_WORKING at level 2 the pass at 64 sells the
     * last diamond for 200, reaching 800.
     */
    @Test
    void sellerPaysPriceTimesMultiplierAndOfflineOnlyWithTheUpgrade(@TempDir Path dir) throws Exception {
        try (ServerRun run = start(dir, "Vault")) {
            List<Double> payouts = new ArrayList<>();
            listen(run, new Listener() {
                @EventHandler
                public void on(VHopperSellEvent event) {
                    payouts.add(event.payout());
                }
            });
            install(run, 0, "seller", "2", null);
            run.run("put world 4 64 0 DIAMOND 3", "put world 4 64 0 BEDROCK 3");
            tickTo(run, 45);
            assertTrue(run.run("plugin Vault balance Alex").contains("600.0"));
            assertEquals(List.of(600.0), payouts);
            assertEquals(3, at(run, 4, "BEDROCK"), "no price");
            run.run("quit Alex", "put world 4 64 0 DIAMOND 1");
            tickTo(run, 61);
            assertEquals(1, at(run, 4, "DIAMOND"));
            assertTrue(hopper(run, 0).stats().lastStatus().contains("owner offline"));
            hopper(run, 0).setLevel(HopperUpgrade.OFFLINE_WORKING, 2);
            tickTo(run, 69);
            assertEquals(0, at(run, 4, "DIAMOND"));
            assertTrue(run.run("plugin Vault balance Alex").contains("800.0"));
        }
    }

    /**
     * Both a bare currency name and the CoinsEngine-prefixed form must pay into the CoinsEngine
     * tokens balance: 2 diamonds at multiplier 1 give 200.
     */
    @ParameterizedTest
    @ValueSource(strings = {"tokens", "CoinsEngine:tokens"})
    void sellerPaysACustomCommandOrCoinsEngineCurrency(String currency, @TempDir Path dir) throws Exception {
        try (ServerRun run = new ServerRun(dir, "seller:\n  currency: " + currency + "\n", "", new String[] {"CoinsEngine"})) {
            run.run("join Alex", "op Alex", "plugin CoinsEngine currency tokens");
            install(run, 0, "seller", "1", null);
            run.run("put world 4 64 0 DIAMOND 2");
            tickTo(run, 45);
            assertEquals(0, at(run, 4, "DIAMOND"));
            assertTrue(run.run("plugin CoinsEngine balance Alex tokens").contains("200.0"));
        }
    }

    @Test
    void sellerWritesTheSaleBeforeItemsLeaveAndFinishesItAtTheNextStart(@TempDir Path dir) throws Exception {
        // The seller records a pending sale before the items leave, and a restart must finish it.
        // The diamonds are removed and paid for once, and the record no longer says RESERVED.
        try (ServerRun run = start(dir, "Vault")) {
            install(run, 0, "seller", "1", null);
            run.run("put world 4 64 0 DIAMOND 2");
            Path pending = dir.resolve("plugins/VHoppers/seller-pending.json");
            // The pass at tick 40 works at 41 and removes the items at 42.
            tickTo(run, 41);
            // At tick 41 the record is written while both diamonds are still in the barrel.
            assertTrue(Files.readString(pending).contains("RESERVED"));
            assertEquals(2, at(run, 4, "DIAMOND"));
            run.restart("Vault");
            // The stand-in keeps no world across starts: the barrel and its items are set again.
            run.run("setblock world 4 64 0 BARREL", "put world 4 64 0 DIAMOND 2", "tick 3");
            assertEquals(0, at(run, 4, "DIAMOND"));
            assertTrue(run.run("plugin Vault balance Alex").contains("200.0"));
            assertFalse(Files.readString(pending).contains("RESERVED"));
        }
    }

    @Test
    void aHopperReachesAsFarAsTheSettingLetsAPlayerLink(@TempDir Path dir) throws Exception {
        // The config raises max-link-distance to 30, so Alex can link a target 20 blocks away and
        // the dealer moves 8 diamonds there. A chest at x 40 stays out of reach.
        try (ServerRun run = new ServerRun(dir, "settings:\n  max-link-distance: 30\n", "", new String[0])) {
            run.run("join Alex", "op Alex");
            install(run, 0, "dealer", "1", null, 20);
            run.run("put world 2 64 0 DIAMOND 40");
            tickTo(run, 42);
            assertEquals(8, at(run, 20, "DIAMOND"));
            String out = run.run("setblock world 40 64 0 CHEST", "vhopperadmin module give Alex dealer 1", "sneak Alex on",
                    "rightclick Alex world 40 64 0", "print Alex");
            assertTrue(out.contains("That container is too far away."), out);
        }
    }

    /**
     * At level 1 the link distance does not reach the barrel at x 20, and the status says so.
     * Level 2 reaches it and the pass at 48 moves 8. After the module is paused with a
     * right-click, the passes at 56, 64 and 72 move nothing. The analytics screen still shows the
     * last active status and the total of 8.
     */
    @Test
    void linkDistanceFollowsTheLevelAndAPausedModuleDoesNothing(@TempDir Path dir) throws Exception {
        try (ServerRun run = start(dir)) {
            install(run, 0, "dealer", "1", null, 20);
            run.run("put world 2 64 0 DIAMOND 40");
            tickTo(run, 42);
            assertEquals(0, at(run, 20, "DIAMOND"));
            assertTrue(hopper(run, 0).stats().lastStatus().contains("blocked by distance"));
            hopper(run, 0).setLevel(HopperUpgrade.LINK_DISTANCE, 2);
            tickTo(run, 50);
            assertEquals(8, at(run, 20, "DIAMOND"));
            run.run("rightclick Alex world 0 64 0", "click Alex 12", "click Alex 11 right", "tick 2", "close Alex");
            assertFalse(VHoppersProvider.get().getHopper(hopper(run, 0).location()).orElseThrow().modules().get(0).enabled());
            tickTo(run, 74);
            assertEquals(8, at(run, 20, "DIAMOND"));
            String analytics = run.run("rightclick Alex world 0 64 0", "click Alex 14", "print Alex");
            assertTrue(analytics.contains("Moved/Processed: 8") && analytics.contains("Last status: Dealer active: moved 8 items"), analytics);
        }
    }
}
