/*
 * Checks VHoppers modules against other server plug-ins: shop price backends for the seller,
 * custom item ids in compressor recipes and price entries, stack plug-ins for the collector,
 * protection plug-ins that may refuse a link, per-player storage blocks, and placeholder and head
 * plug-ins for module items. Each test loads the named plug-ins next to VHoppers, builds a module
 * setup with ModulesTest's helpers, advances ticks and reads container contents, balances,
 * entities or chat.
 */
package hu.evviro.vhoppers;

import static hu.evviro.vhoppers.ModulesTest.at;
import static hu.evviro.vhoppers.ModulesTest.count;
import static hu.evviro.vhoppers.ModulesTest.install;
import static hu.evviro.vhoppers.ModulesTest.tickTo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The other plug-ins VHoppers works with, each through its stand-in (set-up as in ModulesTest). */
class IntegrationsTest {

    /**
     * Every test acts as Alex, so he is joined and made operator before the run is returned.
     */
    private static ServerRun start(Path dir, String config, String... with) throws Exception {
        ServerRun run = new ServerRun(dir, config, "", with);
        run.run("join Alex", "op Alex");
        return run;
    }

    @ParameterizedTest
    @ValueSource(strings = {"ShopGUIPlus", "EconomyShopGUI"})
    void sellerTakesShopPricesCachedWithALookupLimitPerPass(String shop, @TempDir Path dir) throws Exception {
        // One price lookup is allowed per pass and prices are cached for ten minutes, so a price
        // change within a test is never seen.
        String config = "seller:\n  backend: " + shop + "\n  max-price-lookups-per-cycle: 1\n  price-cache-millis: 600000\n";
        try (ServerRun run = start(dir, config, shop, "Vault")) {
            install(run, 0, "seller", "1", null);
            run.run("plugin " + shop + " price DIAMOND 7", "plugin " + shop + " price EMERALD 3",
                    "put world 4 64 0 DIAMOND 2", "put world 4 64 0 EMERALD 2");
            // Pass 1 queues the diamond lookup only; pass 2 sells diamonds and queues emeralds; pass 3 sells emeralds.
            tickTo(run, 50);
            assertEquals(0, at(run, 4, "DIAMOND"));
            assertEquals(2, at(run, 4, "EMERALD"));
            // The new diamond price is ignored because the cached 7 is still in force.
            run.run("plugin " + shop + " price DIAMOND 100", "put world 4 64 0 DIAMOND 2");
            tickTo(run, 60);
            assertEquals(0, at(run, 4, "EMERALD") + at(run, 4, "DIAMOND"));
            String balance = run.run("plugin Vault balance Alex");
            // 2 × 7 + 2 × 3 + 2 × 7 gives 34.
            assertTrue(balance.contains("34.0"), "diamonds twice at the cached 7, emeralds at 3: " + balance);
        }
    }

    @Test
    void customItemIdsResolveForCompressingAndSelling(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("plugins/VHoppers"));
        Files.writeString(dir.resolve("plugins/VHoppers/compress.yml"),
                "recipes:\n  ruby:\n    input: itemsadder:ruby\n    input-amount: 4\n    output: mythicmobs:relic\n");
        Files.writeString(dir.resolve("plugins/VHoppers/prices.yml"), "prices:\n  gem:\n    item: oraxen:gem\n    price: 25.0\n");
        try (ServerRun run = start(dir, "", "ItemsAdder", "Oraxen", "MythicMobs", "Vault")) {
            // Custom items are registered after start, so the reload is what lets the recipe and
            // price ids written before start resolve.
            run.run("plugin ItemsAdder add ruby RED_DYE Ruby", "plugin MythicMobs add relic GOLD_NUGGET Relic",
                    "plugin Oraxen add gem EMERALD Gem", "vhopperadmin reload");
            install(run, 0, "compressor", "1", null);
            install(run, 10, "seller", "1", null);
            run.run("plugin ItemsAdder put world 2 64 0 ruby 8", "put world 2 64 0 RED_DYE 8",
                    "plugin Oraxen put world 14 64 0 gem 2", "put world 14 64 0 EMERALD 2");
            tickTo(run, 58);
            // Eight rubies at four per recipe give two relics in the output container at x 4.
            assertTrue(run.run("container world 4 64 0").contains("2x GOLD_NUGGET \"Relic\""));
            assertEquals(8, at(run, 2, "RED_DYE"), "plain dye is no ruby");
            assertEquals(2, at(run, 14, "EMERALD"), "plain emerald is no gem");
            // Two gems at 25 each give a balance of 50.
            assertTrue(run.run("plugin Vault balance Alex").contains("50.0"));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"WildStacker", "RoseStacker", "VortexStacker"})
    void collectorTakesAWholeStackAndLeavesTheRestStackedWhenFull(String stacker, @TempDir Path dir) throws Exception {
        try (ServerRun run = start(dir, "stacker: " + stacker.toLowerCase() + "\n", stacker)) {
            install(run, 0, "collector", "1", null);
            run.run("drop world 1 64 1 COBBLESTONE 1", "plugin " + stacker + " stack world 1 64 1 40");
            tickTo(run, 45);
            // The whole stack of 40 lands in the container at x 4.
            assertEquals(40, at(run, 4, "COBBLESTONE"));
            run.run("put world 4 64 0 COBBLESTONE 14", "put world 4 64 0 DIRT 1664", "drop world 1 64 1 COBBLESTONE 1",
                    "plugin " + stacker + " stack world 1 64 1 30");
            tickTo(run, 65);
            // The container stops at 64 cobblestone; the rest of the 30-item stack stays on the
            // ground as one stack of 20.
            assertEquals(64, at(run, 4, "COBBLESTONE"));
            assertTrue(run.run("plugin " + stacker + " print").contains("COBBLESTONE x20"));
        }
    }

    @Test
    void collectorDropsWhatAFullStorageRefusesWhenTheStackerCannotRestackIt(@TempDir Path dir) throws Exception {
        // verify-adds checks what the storage really accepted, and automatic stacking is turned
        // off in the next line so the refused items cannot be merged back.
        try (ServerRun run = start(dir, "stacker: wildstacker\nvcontainer:\n  verify-adds: true\n", "WildStacker", "VContainer")) {
            run.run("plugin WildStacker auto off", "setblock world 4 64 0 BARREL", "plugin VContainer block world 4 64 0 Alex",
                    "plugin VContainer capacity Alex 20");
            install(run, 0, "collector", "1", null);
            run.run("drop world 1 64 1 COBBLESTONE 1", "plugin WildStacker stack world 1 64 1 60");
            tickTo(run, 45);
            // Storage capacity 20 takes 20 of the 60.
            assertTrue(run.run("plugin VContainer print Alex").contains("Alex's storage: [COBBLESTONE x20]"));
            // count sees forty separate cobblestone entries, so the refused items lie on the
            // ground unstacked.
            assertEquals(40, count(run.run("entities"), "COBBLESTONE"), "the refused 40 stay on the ground");
        }
    }

    @Test
    void protectionSettingsChooseWhichPluginsMayRefuseALink(@TempDir Path dir) throws Exception {
        try (ServerRun run = start(dir, "", "WorldGuard", "Towny")) {
            // The chest at 3 64 0 is in a WorldGuard region, the one at -3 64 0 in a Towny town; Alex belongs to neither.
            run.run("setblock world 3 64 0 CHEST", "setblock world -3 64 0 CHEST", "plugin WorldGuard region spawn world 0 0 0 3 100 3",
                    "plugin Towny claim town world -1 0", "plugin Towny outsiders town switch off",
                    "vhopperadmin module give Alex collector 1", "slot Alex 0", "sneak Alex on");
            Path config = dir.resolve("plugins/VHoppers/config.yml");
            String defaults = Files.readString(config);
            StringBuilder answers = new StringBuilder();
            for (String setting : new String[] {"none", "worldguard", "towny", "prevent-linking-protected-containers"}) {
                // Each pass starts from the saved defaults, so only one setting is false at a
                // time; a setting whose line is not in the file leaves the defaults in force.
                Files.writeString(config, defaults.replace("  " + setting + ": true", "  " + setting + ": false"));
                run.run("vhopperadmin reload", "print Alex", "rightclick Alex world 3 64 0", "rightclick Alex world -3 64 0");
                Matcher answer = Pattern.compile("Container linked|no access").matcher(run.run("print Alex"));
                while (answer.find()) {
                    // The first letter of each answer is kept, in click order: the chest at x 3
                    // first, then the one at x -3.
                    answers.append(answer.group().charAt(0));
                }
                answers.append(' ');
            }
            // By pass: both refused; WorldGuard off links x 3; Towny off links x -3;
            // prevent-linking-protected-containers off links both.
            assertEquals("nn Cn nC CC ", answers.toString(), "C: linked, n: no access");
        }
    }

    @Test
    void vcontainerOwnerLinksPersonalStorageThatModulesFillAndEmpty(@TempDir Path dir) throws Exception {
        try (ServerRun run = start(dir, "", "VContainer")) {
            // Alex's storage blocks: the dealer's source chest at 2 64 0 and the collector's target at 14 64 0.
            run.run("setblock world 2 64 0 CHEST", "setblock world 14 64 0 BARREL", "plugin VContainer block world 2 64 0 Alex", "plugin VContainer block world 14 64 0 Alex",
                    "plugin VContainer give Alex DIAMOND 5", "join Bob", "op Bob", "vhopperadmin module give Bob collector 1", "slot Bob 0",
                    "sneak Bob on", "rightclick Bob world 2 64 0");
            // Bob cannot link Alex's storage block, even as an operator.
            assertTrue(run.run("print Bob").contains("You cannot link a container you have no access to."));
            install(run, 0, "dealer", "1", "DIAMOND");
            install(run, 10, "collector", "1", null);
            run.run("drop world 11 64 1 COBBLESTONE 7");
            tickTo(run, 45);
            // The dealer moves all five diamonds from Alex's storage at x 2 into x 4.
            assertEquals(5, at(run, 4, "DIAMOND"));
            // The collector's seven cobblestone go into Alex's storage through the barrel at x 14.
            assertTrue(run.run("plugin VContainer print Alex").contains("Alex's storage: [COBBLESTONE x7]"));
        }
    }

    @Test
    void moduleItemsFillPlaceholdersAndTakeHeadDatabaseMaterials(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("plugins/VHoppers"));
        Files.writeString(dir.resolve("plugins/VHoppers/modules.yml"),
                "void:\n  item:\n    material: HDB-1001\n    name: \"&cVoid of %player_name%\"\n    lore: [\"&7Rank: %vault_rank%\"]\n");
        try (ServerRun run = start(dir, "", "PlaceholderAPI", "HeadDatabase")) {
            // The head is registered before the reload so that HDB-1001 resolves when modules.yml
            // is reread.
            run.run("plugin HeadDatabase add 1001 Skull", "vhopperadmin reload", "plugin PlaceholderAPI setfor Alex vault_rank Gold");
            String out = run.run("vhopperadmin module give Alex void 1", "print Alex");
            // The head material becomes a PLAYER_HEAD carrying the head id, and both placeholders
            // are filled for Alex.
            assertTrue(out.contains("1x PLAYER_HEAD \"Void of Alex\" lore=[Rank: Gold] data=[headdatabase:id, vhoppers:module_type]"), out);
        }
    }
}
