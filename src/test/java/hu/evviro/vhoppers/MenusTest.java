/*
 * Drives the hopper menus by feeding command lines to a ServerRun, then checks the printed text a
 * player sees, the plugin's stored hopper state and the API events fired on the way. The helpers
 * build a run with Alex joined, optionally with a VHopper placed at world 0 64 0. They read back
 * the CustomHopper at that spot, add Bob as a trusted player without rights and register test
 * listeners. Clicks are followed by a few ticks before printing so that queued menu work has run.
 * Some tests close a run and start another on the same temp directory, which checks that trust and
 * hopper state survive a restart.
 */
package hu.evviro.vhoppers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.evviro.vhoppers.api.event.VHopperModuleInstallEvent;
import hu.evviro.vhoppers.api.event.VHopperModuleRemoveEvent;
import hu.evviro.vhoppers.api.event.VHopperModuleToggleEvent;
import hu.evviro.vhoppers.api.event.VHopperUpgradeEvent;
import hu.evviro.vhoppers.hopper.CustomHopper;
import hu.evviro.vhoppers.hopper.HopperUpgrade;
import hu.evviro.vhoppers.hopper.TrustedAccess;
import hu.evviro.vhoppers.module.ModuleType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Alex owns a VHopper at world 0 64 0; menus are driven with the console's click verbs. */
class MenusTest {

    /**
     * Passes the config text, an empty second string and the extra plugin names to ServerRun; Alex
     * joins first because every later command names him.
     */
    private static ServerRun start(Path dir, String config, String... with) throws Exception {
        ServerRun run = new ServerRun(dir, config, "", with);
        run.run("join Alex");
        return run;
    }

    /**
     * Alex gets one VHopper item and places it at world 0 64 0, the only location the hopper
     * helper reads.
     */
    private static ServerRun withHopper(Path dir, String config, String... with) throws Exception {
        ServerRun run = start(dir, config, with);
        run.run("vhopperadmin give Alex 1", "place Alex world 0 64 0");
        return run;
    }

    private static CustomHopper hopper(ServerRun run) {
        // Looks the hopper up by block location in the plugin's hopper manager; the pickup test
        // relies on this returning null once the block is gone.
        return ((VHoppersPlugin) run.console.plugin()).hopperManager().get(new Location(run.console.server().getWorld("world"), 0, 64, 0));
    }

    /** Bob joins, Alex trusts him (no rights) and Bob opens the hopper's main menu. */
    private static void trustBob(ServerRun run) {
        // The trust command is sent while Alex looks at the hopper, and Bob's right-click leaves
        // him in the main menu, where the tests click next.
        run.run("join Bob", "look Alex world 0 64 0", "as Alex vhopper trust Bob", "rightclick Bob world 0 64 0");
    }

    private static void listen(ServerRun run, Listener listener) {
        // Registering under the plugin lets the anonymous test listeners record or cancel the
        // plugin's events like any other listener.
        run.console.server().getPluginManager().registerEvents(listener, run.console.plugin());
    }

    /** Clicks in the open menu, lets the queued work run and prints what the player sees. */
    private static String click(ServerRun run, String who, String slotAndKind) {
        // Returns the joined output of all three commands, so callers can assert on chat messages
        // from the click as well as on the menu print.
        return run.run("click " + who + " " + slotAndKind, "tick 3", "print " + who);
    }

    /**
     * Each pair maps a main-menu slot to the title of the screen it opens; the menu is reopened
     * before every click because each button leaves the main menu. Bob, trusted with no rights, is
     * refused on Players and Upgrades and stays in the main menu, and being op lets him through.
     */
    @Test
    void mainMenuButtonsOpenTheirScreensAndOnlyOwnerOrBypassManages(@TempDir Path dir) throws Exception {
        try (ServerRun run = withHopper(dir, "")) {
            String[][] buttons = {{"10", "VHopper Players"}, {"12", "VHopper Modules"}, {"13", "VHopper | Upgrades"},
                    {"14", "VHopper Analytics"}, {"16", "Pick Up VHopper"}};
            for (String[] button : buttons) {
                run.run("rightclick Alex world 0 64 0");
                assertTrue(click(run, "Alex", button[0]).contains("menu: '" + button[1] + "'"), button[1]);
            }
            trustBob(run);
            String denied = click(run, "Bob", "10") + click(run, "Bob", "13");
            // Splitting with limit -1 keeps trailing empty pieces, so the count of pieces minus
            // one is the number of matches even when a message ends the text; two refusals give
            // three pieces, hence 2.
            assertEquals(2, denied.split("not allowed to do that", -1).length - 1, denied);
            assertTrue(denied.contains("menu: 'VHopper'"), denied);
            run.run("op Bob");
            assertTrue(click(run, "Bob", "10").contains("menu: 'VHopper Players'"));
        }
    }

    /**
     * Slot 49 of the Players screen lists the online players other than the owner, starting at
     * slot 10 in join order. Clicking Bob's head trusts him and opens his page with every right
     * disabled. Toggling slots 10, 12, 14 and 16 turns all four on, and a second click on 10 turns
     * the upgrade right off again. The result is the mixed set checked both in the menu lore and
     * on the stored TrustedAccess.
     */
    @Test
    void trustedPlayersAreAddedFromTheListToggledAndRemoved(@TempDir Path dir) throws Exception {
        try (ServerRun run = withHopper(dir, "")) {
            run.run("join Bob", "join Cara", "rightclick Alex world 0 64 0", "click Alex 10");
            String list = click(run, "Alex", "49");
            assertTrue(list.contains("menu: 'Add VHopper Player'") && list.contains("slot 10: 1x PLAYER_HEAD \"Bob\"")
                    && list.contains("slot 11: 1x PLAYER_HEAD \"Cara\"") && !list.contains("\"Alex\""), list);
            String page = click(run, "Alex", "10");
            assertTrue(page.contains("Trusted Player: Bob") && page.contains("State: Disabled"), page);
            for (String slot : new String[] {"10", "12", "14", "16"}) {
                click(run, "Alex", slot);
            }
            page = click(run, "Alex", "10");
            assertTrue(page.contains("Upgrade Permission\" lore=[State: Disabled") && page.contains("Pickup Permission\" lore=[State: Enabled"), page);
            TrustedAccess access = hopper(run).trusted().get(run.console.player("Bob").getUniqueId());
            assertTrue(!access.canUpgrade() && access.canModuleInsert() && access.canModuleRemove() && access.canPickup());
            // Slot 18 on Bob's page goes back to the Players screen, which now lists him as a
            // trusted head next to the owner line.
            String players = click(run, "Alex", "18");
            assertTrue(players.contains("Owner: Alex") && players.contains("slot 10: 1x PLAYER_HEAD \"Trusted Player: Bob\""), players);
        }
        // A second run on the same directory places no hopper, so finding one with Bob's rights
        // intact shows both were saved; Bob joins only so his UUID can be looked up.
        try (ServerRun run = start(dir, "")) {
            run.run("join Bob");
            TrustedAccess access = hopper(run).trusted().get(run.console.player("Bob").getUniqueId());
            assertTrue(!access.canUpgrade() && access.canModuleInsert() && access.canPickup(), "saved");
            // Players screen, then Bob's head, then slot 22 on his page removes him; the empty
            // trusted map proves it was not just hidden from the menu.
            run.run("rightclick Alex world 0 64 0", "click Alex 10", "click Alex 10");
            String players = click(run, "Alex", "22");
            assertTrue(players.contains("menu: 'VHopper Players'") && !players.contains("Bob"), players);
            assertTrue(hopper(run).trusted().isEmpty());
        }
    }

    /**
     * With require-economy off, Alex buys a second module slot for free and installs a seller
     * module before any pickup is tried. The picked-up item must then carry both levels and
     * modules into a fresh placement.
     */
    @Test
    void pickupConfirmReturnsTheHopperWithLevelsAndModulesAndCancelGoesBack(@TempDir Path dir) throws Exception {
        try (ServerRun run = withHopper(dir, "settings:\n  require-economy: false\n")) {
            run.run("vhopperadmin module give Alex seller 1", "rightclick Alex world 0 64 0", "click Alex 13", "click Alex 10", "tick 3",
                    "click Alex 40", "click Alex 12", "click Alex 54", "tick 3", "close Alex");
            trustBob(run);
            // Slot 16 opens the pickup confirm screen even for Bob, but confirming with slot 11
            // needs the pickup right he lacks.
            run.run("click Bob 16");
            assertTrue(click(run, "Bob", "11").contains("not allowed to do that"), "trusted without pickup right");
            run.run("rightclick Alex world 0 64 0", "click Alex 16");
            // On the confirm screen slot 15 cancels and slot 18 goes back; both end in the main
            // menu without removing the hopper.
            assertTrue(click(run, "Alex", "15").contains("menu: 'VHopper'"), "cancel");
            run.run("click Alex 16");
            assertTrue(click(run, "Alex", "18").contains("menu: 'VHopper'"), "back");
            run.run("click Alex 16");
            String after = click(run, "Alex", "11");
            // The pickup message lists the item's stored data keys, one for modules and one for
            // upgrades, which is how the state travels with the item.
            assertTrue(after.contains("VHopper picked up.") && after.contains("vhoppers:vhoppers_modules, vhoppers:vhoppers_upgrades"), after);
            // Pickup both clears the block and drops the manager's entry, so a later placement has
            // to rebuild everything from the item.
            assertTrue(run.run("container world 0 64 0").contains("AIR") && hopper(run) == null);
            run.run("slot Alex 0", "place Alex world 0 64 0");
            // Level 2 and a SELLER in module slot 0 after re-placing show that the earlier upgrade
            // and install were read back from the item.
            assertEquals(2, hopper(run).level(HopperUpgrade.MODULE_SLOTS));
            assertEquals(ModuleType.SELLER, ((VHoppersPlugin) run.console.plugin()).moduleManager().items().typeOf(hopper(run).modules()[0]));
        }
    }

    /**
     * The one-element arrays let the anonymous listener see the flag change after it is
     * registered, since captured locals must stay effectively final. A cancelled install is still
     * recorded, so the final event list shows both install attempts.
     */
    @Test
    void modulesInstallFromInventoryOrCursorPauseResumeAndTakeOutWithEvents(@TempDir Path dir) throws Exception {
        try (ServerRun run = withHopper(dir, "")) {
            List<String> events = new ArrayList<>();
            boolean[] cancel = {true};
            listen(run, new Listener() {
                @EventHandler
                public void on(VHopperModuleInstallEvent event) {
                    events.add("install " + event.slot());
                    event.setCancelled(cancel[0]);
                }

                @EventHandler
                public void on(VHopperModuleToggleEvent event) {
                    events.add("toggle " + event.enabled());
                }

                @EventHandler
                public void on(VHopperModuleRemoveEvent event) {
                    events.add("remove " + event.slot());
                }
            });
            run.run("vhopperadmin module give Alex dealer 2", "rightclick Alex world 0 64 0");
            String menu = click(run, "Alex", "12");
            // At module-slot level 1 only slot 11 is an open module slot; slots 12 to 15 and 20 to
            // 24 show barriers as locked slots.
            assertTrue(menu.contains("slot 11: 1x LIGHT_GRAY_STAINED_GLASS_PANE \"Empty Module Slot\"")
                    && menu.contains("slots 12-15: 1x BARRIER") && menu.contains("slots 20-24: 1x BARRIER"), menu);
            assertTrue(click(run, "Alex", "55").contains("slot 11: 1x LIGHT_GRAY"), "cancelled install");
            cancel[0] = false;
            menu = click(run, "Alex", "55");
            assertTrue(menu.contains("slot 11: 1x MINECART \"Dealer Module\"") && menu.contains("Active"), menu);
            // Two dealer items were given, so two matches mean one sits in the menu and one is
            // still in the inventory listing.
            assertEquals(2, menu.split("MINECART \"Dealer Module\"", -1).length - 1, "one taken from the inventory");
            // A third click finds no free module slot at level 1: the second dealer stays in the
            // inventory and, as the event list shows, no install event fires.
            menu = click(run, "Alex", "55");
            assertTrue(menu.contains("  slot 1: 1x MINECART") && menu.contains("slots 12-15: 1x BARRIER"), menu);
            // A right-click on an installed module toggles it between Active and Paused, firing a
            // toggle event each time without removing it.
            assertTrue(click(run, "Alex", "11 right").contains("Paused"));
            assertFalse(hopper(run).isModuleEnabled(0));
            assertTrue(click(run, "Alex", "11 right").contains("Active") && hopper(run).isModuleEnabled(0));
            // A plain left-click takes the module out, leaving slot 11 empty and the hopper's slot
            // 0 null, and fires the remove event.
            menu = click(run, "Alex", "11");
            assertTrue(menu.contains("slot 11: 1x LIGHT_GRAY") && hopper(run).modules()[0] == null, menu);
            // Moving the module from inventory slot 0 onto the cursor checks the second install
            // path, clicking an empty module slot while holding the item.
            Player alex = run.console.player("Alex");
            ItemStack module = alex.getInventory().getItem(0);
            alex.getInventory().setItem(0, null);
            alex.setItemOnCursor(module);
            menu = click(run, "Alex", "11");
            assertTrue(menu.contains("slot 11: 1x MINECART") && menu.contains("cursor: empty"), menu);
            assertEquals(List.of("install 0", "install 0", "toggle false", "toggle true", "remove 0", "install 0"), events);
        }
    }

    /**
     * Alex starts with 5500 in Vault; eleven upgrade items all show level 1, and the first one,
     * Module Slots, costs $2,500 per level. An upgrade already at its maximum shows "Maximum
     * reached" instead of a next value and a price.
     */
    @Test
    void upgradesShowEveryValueAndBuyWithVaultUntilShortOrAtMax(@TempDir Path dir) throws Exception {
        try (ServerRun run = withHopper(dir, "", "Vault")) {
            boolean[] cancel = {true};
            listen(run, new Listener() {
                @EventHandler
                public void on(VHopperUpgradeEvent event) {
                    event.setCancelled(cancel[0]);
                }
            });
            run.run("plugin Vault set Alex 5500", "rightclick Alex world 0 64 0");
            String menu = click(run, "Alex", "13");
            // Counting the shared lore prefix with split and limit -1 gives the number of upgrade
            // items in the menu, all at level 1.
            assertEquals(11, menu.split("Current level: 1, Maximum level: ", -1).length - 1, menu);
            assertTrue(menu.contains("\"Module Slots\" lore=[Current level: 1, Maximum level: 10, Current value: 1, Next value: 2, Price: $2,500")
                    && menu.contains("\"Dealer Speed\" lore=[Current level: 1, Maximum level: 1, Current value: 1x, Next value: Maximum reached"), menu);
            click(run, "Alex", "10");
            // The listener cancels the first purchase, and the unchanged balance shows that
            // payment is only taken after the event passes.
            assertTrue(run.run("plugin Vault balance Alex").contains("5500.0"), "a cancelled upgrade charges nothing");
            cancel[0] = false;
            // The second click comes before the first click's level change has run.
            run.run("click Alex 10");
            // Only one purchase goes through; the printed level 2 is the result of the two quick
            // clicks together.
            menu = click(run, "Alex", "10");
            assertTrue(menu.contains("Upgrade bought.") && menu.contains("Current level: 2, Maximum level: 10"), menu);
            // The remaining 3000 falls short of the next Module Slots level, so the third click is
            // refused.
            assertTrue(click(run, "Alex", "10").contains("You cannot afford this upgrade."));
            assertTrue(click(run, "Alex", "21").contains("already at its maximum level"));
            // 5500 minus one price of 2500 leaves 3000, so the double click was charged once.
            assertTrue(run.run("plugin Vault balance Alex").contains("3000.0"), "one level is paid once");
            assertEquals(2, hopper(run).level(HopperUpgrade.MODULE_SLOTS));
            trustBob(run);
            // Trusted players without the upgrade right are stopped at the Upgrades button of the
            // main menu.
            assertTrue(click(run, "Bob", "13").contains("not allowed to do that"), "trusted without the upgrade right");
        }
    }

    @Test
    void upgradesBuyWithACustomCommandCurrency(@TempDir Path dir) throws Exception {
        // The upgrades file switches only the module-slots price to the custom tokens currency, so
        // this test buys through the custom currency path.
        Files.createDirectories(dir.resolve("plugins/VHoppers"));
        Files.writeString(dir.resolve("plugins/VHoppers/upgrades.yml"), "upgrades:\n  module-slots:\n    currency: Custom:tokens\n");
        // A server whose locale writes 2500 as "2.500" still hands the command "2500".
        Locale locale = Locale.getDefault();
        // Germany's locale formats 2500 with a dot grouping separator, which is what makes the
        // amount handed to the command worth checking.
        Locale.setDefault(Locale.GERMANY);
        try (ServerRun run = withHopper(dir, "", "CoinsEngine", "PlaceholderAPI")) {
            run.run("plugin CoinsEngine currency tokens", "plugin CoinsEngine set Alex tokens 3000",
                    "plugin PlaceholderAPI setfor Alex tokens_balance 100", "rightclick Alex world 0 64 0", "click Alex 13");
            // Affordability is read from the tokens_balance placeholder, not from the currency
            // plugin: 100 is below the 2500 price even though the real balance is 3000.
            assertFalse(click(run, "Alex", "10").contains("Upgrade bought."), "the balance placeholder is too low");
            run.run("plugin PlaceholderAPI setfor Alex tokens_balance 3,000.50");
            // "3,000.50" must be read with comma grouping as 3000.5, which covers the price; the
            // currency plugin then drops from 3000 to 500.
            assertTrue(click(run, "Alex", "10").contains("Upgrade bought."));
            assertTrue(run.run("plugin CoinsEngine balance Alex tokens").contains("500.0"));
        } finally {
            // Restoring the default locale keeps the German setting from leaking into later tests
            // in the same JVM.
            Locale.setDefault(locale);
        }
    }

    @Test
    void upgradesAreFreeWithoutRequiredEconomy(@TempDir Path dir) throws Exception {
        try (ServerRun run = withHopper(dir, "settings:\n  require-economy: false\n")) {
            run.run("rightclick Alex world 0 64 0", "click Alex 13");
            // Slot 11 is Link Distance; with no economy required the purchase needs no balance and
            // raises the level from 1 to 2.
            assertTrue(click(run, "Alex", "11").contains("Upgrade bought."));
            assertEquals(2, hopper(run).level(HopperUpgrade.LINK_DISTANCE));
        }
    }

    @Test
    void analyticsShowStatsChunkStateAndModuleActivity(@TempDir Path dir) throws Exception {
        try (ServerRun run = withHopper(dir, "")) {
            CustomHopper hopper = hopper(run);
            // Stats are seeded directly on the hopper so the analytics screen has known numbers to
            // show.
            hopper.stats().addCollected(7);
            hopper.stats().addMoved(ModuleType.DEALER, 4);
            hopper.stats().addSold(3, 1234.5);
            run.run("rightclick Alex world 0 64 0");
            String menu = click(run, "Alex", "14");
            // The sale total 1234.5 is printed with grouping as 1,234.5, the dealer's 4 moved
            // items appear under module activity, and the recorded activity means the never-active
            // text is absent.
            assertTrue(menu.contains("Collected: 7, Moved/Processed: 4, Sold: 3, Earned: 1,234.5")
                    && menu.contains("\"Chunk Loaded\" lore=[Location: world,0,64,0]")
                    && menu.contains("Dealer: 4") && !menu.contains("Last active: Never"), menu);
            // After the chunk is unloaded the reopened analytics screen reports it as unloaded at
            // the same location.
            run.run("click Alex 31", "chunk world 0 0 unload");
            assertTrue(click(run, "Alex", "14").contains("\"Chunk Unloaded\" lore=[Location: world,0,64,0]"));
        }
    }

    /**
     * With no hopper placed, Alex sneaks while holding a dealer. A right-click sets the source
     * chest at x 3, a left-click sets the target barrel at x 4, and chests at x 40 and in the
     * nether are both refused as too far. Stone is refused as not a container, and the module's
     * lore shows the two kept links.
     */
    @Test
    void sneakClickingContainersLinksModulesUnlessTooFarInvalidOrProtected(@TempDir Path dir) throws Exception {
        try (ServerRun run = start(dir, "", "WorldGuard", "Towny")) {
            run.run("vhopperadmin module give Alex dealer 1", "setblock world 3 64 0 CHEST", "setblock world 4 64 0 BARREL",
                    "setblock world 40 64 0 CHEST", "setblock world_nether 3 64 0 CHEST", "setblock world 2 64 2 STONE", "sneak Alex on",
                    "rightclick Alex world 3 64 0", "leftclick Alex world 4 64 0", "rightclick Alex world 40 64 0",
                    "rightclick Alex world_nether 3 64 0", "leftclick Alex world 2 64 2");
            String out = run.run("print Alex");
            assertTrue(out.contains("Source container set.\n  [VHoppers] Target container set.\n  [VHoppers] That container is too far away.\n"
                    + "  [VHoppers] That container is too far away.\n  [VHoppers] That is not a container a module can use."), out);
            assertTrue(out.contains("Source: world,3,64,0, Target: world,4,64,0"), out);
            // The WorldGuard region covers x 0 to 3 and Towny claims chunk 0 0. The first click is
            // blocked by the region, since Alex is not a member. After he joins the region the
            // town's outsider switch is off, so Towny blocks the second click. Once he is a
            // resident, a collector in hotbar slot 1 links the barrel at x 4.
            run.run("plugin WorldGuard region spawn world 0 0 0 3 100 3", "plugin Towny claim town world 0 0", "plugin Towny outsiders town switch on",
                    "rightclick Alex world 3 64 0", "plugin WorldGuard member spawn Alex", "plugin Towny outsiders town switch off",
                    "rightclick Alex world 3 64 0", "plugin Towny resident town Alex", "vhopperadmin module give Alex collector 1",
                    "slot Alex 1", "rightclick Alex world 4 64 0");
            out = run.run("print Alex");
            // Two refusals are counted, one from each protection plugin, before the collector link
            // succeeds.
            assertEquals(2, out.split("You cannot link a container you have no access to.", -1).length - 1, out);
            assertTrue(out.contains("  [VHoppers] Container linked.") && out.contains("Container: world,4,64,0"), out);
        }
        // With cross-world linking allowed, the same nether chest that was too far before is
        // accepted as a source.
        try (ServerRun run = start(dir, "settings:\n  allow-cross-world-linking: true\n")) {
            run.run("vhopperadmin module give Alex dealer 1", "setblock world_nether 3 64 0 CHEST", "sneak Alex on",
                    "rightclick Alex world_nether 3 64 0");
            String out = run.run("print Alex");
            assertTrue(out.contains("Source: world_nether,3,64,0"), out);
        }
    }

    @Test
    void sneakRightClickingTheAirOpensTheFilterOfFilteringModules(@TempDir Path dir) throws Exception {
        try (ServerRun run = start(dir, "")) {
            // The five modules fill hotbar slots 0 to 4 in this order, and the diamonds and
            // cobblestone given next fill slots 5 and 6.
            for (String type : new String[] {"dealer", "void", "smelter", "seller", "compressor"}) {
                run.run("vhopperadmin module give Alex " + type + " 1");
            }
            run.run("give-item Alex DIAMOND 3", "give-item Alex COBBLESTONE 3", "sneak Alex on");
            for (int slot = 0; slot < 4; slot++) {
                assertTrue(run.run("slot Alex " + slot, "rightclick Alex").contains("menu 'Module Filter' opened"));
                // Clicks 41 and 42 add the diamond and cobblestone samples from hotbar slots 5 and
                // 6, and clicking filter slot 1 removes one again, leaving one item.
                run.run("click Alex 41", "click Alex 42", "click Alex 1", "close Alex");
            }
            String out = run.run("print Alex");
            // Four of the five modules (dealer, void, smelter and seller) report a one-item filter
            // after the loop.
            assertEquals(4, out.split("Filter: 1 item\\(s\\)", -1).length - 1, out);
            assertFalse(run.run("slot Alex 4", "rightclick Alex").contains("opened"), "the compressor has no filter");
            // The remaining filter entry of the dealer in slot 0 is the diamond, so the
            // cobblestone was the one removed.
            assertEquals("DIAMOND", ((VHoppersPlugin) run.console.plugin()).moduleManager().items()
                    .getFilter(run.console.player("Alex").getInventory().getItem(0)).get(0).getType().name());
        }
    }
}
