/*
 * Drives the /vhopper and /vhopperadmin commands through scripted console lines and checks the
 * chat output, the inventories and the hopper state read back through the API. Most tests start
 * from withHopper, where Alex owns one VHopper at 1 64 1 and Bob is online. Player actions are
 * given as command strings to run.run, whose returned text the assertions search. Several tests
 * restart the run to prove a change was saved, and the last test counts permission refusals across
 * both commands.
 */
package hu.evviro.vhoppers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.evviro.vhoppers.api.VHopper;
import hu.evviro.vhoppers.api.VHoppersAPI;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandsTest {
    /**
     * The refusal text; the permission test counts how often it appears.
     */
    private static final String NO_PERMISSION = "You do not have permission to do that.";

    /** Alex (op) owns a VHopper at world 1 64 1 and looks at it; Bob is online too. */
    private static ServerRun withHopper(Path dir) throws Exception {
        ServerRun run = new ServerRun(dir);
        run.run("join Alex", "join Bob", "op Alex", "vhopperadmin give Alex 1", "place Alex world 1 64 1", "print Alex");
        return run;
    }

    /**
     * Reads the hopper at 1 64 1 through the API and throws if no VHopper stands there.
     */
    private static VHopper hopper(ServerRun run) {
        VHoppersAPI api = run.console.server().getServicesManager().load(VHoppersAPI.class);
        return api.getHopper(new Location(run.console.server().getWorld("world"), 1, 64, 1)).orElseThrow();
    }

    /**
     * Sums every HOPPER stack in the inventory; the VHopper item is a HOPPER underneath, as the
     * dropped-item check shows.
     */
    private static int hopperItems(ServerRun run, String player) {
        return Arrays.stream(run.console.player(player).getInventory().getContents())
                .filter(Objects::nonNull).filter(i -> i.getType() == Material.HOPPER).mapToInt(ItemStack::getAmount).sum();
    }

    private static long count(String text, String part) {
        // Counts literal occurrences: Pattern.quote keeps '.', '[' and '/' from acting as regex,
        // and the -1 limit keeps trailing empty parts, so "a.b." split on "." gives 3 parts and a
        // count of 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void helpAndUnknownSubcommandUseTheLabel(@TempDir Path dir) throws Exception {
        try (ServerRun run = new ServerRun(dir)) {
            // The help and the unknown-command hint name the label the player typed, so "vh" shows
            // "/vh trust" while "vha" points to "/vha".
            String out = run.run("join Bob", "as Bob vh", "as Bob vhopper foo", "print Bob");
            assertTrue(out.contains("/vh trust <player>"), out);
            assertTrue(out.contains("Unknown command. Use /vhopper for help."), out);
            assertTrue(run.run("vha nope").contains("Use /vha for help."));
        }
    }

    @Test
    void trustAndUntrustChangeTheLookedAtOwnHopperAndAreSaved(@TempDir Path dir) throws Exception {
        try (ServerRun run = withHopper(dir)) {
            UUID bob = run.console.player("Bob").getUniqueId();
            // Only the first trust comes before the look command; the bare trust and untrust print
            // their usage, and the last trust succeeds.
            String out = run.run("as Alex vhopper trust Bob", "look Alex world 1 64 1", "as Alex vhopper trust",
                    "as Alex vhopper untrust", "as Alex vhopper trust Bob", "print Alex");
            assertTrue(out.contains("You are not allowed to do that on this VHopper."), out);
            assertTrue(out.contains("Usage: /vhopper trust <player>") && out.contains("Usage: /vhopper untrust <player>"), out);
            assertTrue(out.contains("Player trusted on this VHopper."), out);
            // The trust is checked after a restart, so it must have been saved.
            run.restart();
            assertTrue(hopper(run).trustedPlayers().containsKey(bob));

            // Bob, trusted but not the owner, may not trust others; vhoppers.bypass lets him.
            out = run.run("join Alex", "join Bob", "look Bob world 1 64 1", "as Bob vhopper untrust Bob", "print Bob");
            assertTrue(out.contains("You are not allowed to do that on this VHopper."), out);
            assertTrue(hopper(run).trustedPlayers().containsKey(bob));
            // With vhoppers.bypass the same command passes the owner check.
            out = run.run("perm Bob vhoppers.bypass true", "as Bob vhopper untrust Bob", "print Bob");
            assertTrue(out.contains("Player removed from this VHopper."), out);
            assertFalse(hopper(run).trustedPlayers().containsKey(bob));
        }
    }

    @Test
    void listCountsOwnHoppers(@TempDir Path dir) throws Exception {
        try (ServerRun run = withHopper(dir)) {
            assertTrue(run.run("as Alex vhopper list", "print Alex").contains("You have 1 VHoppers."));
            // Bob owns nothing, so the count is 0 rather than an error.
            assertTrue(run.run("as Bob vhopper list", "print Bob").contains("You have 0 VHoppers."));
        }
    }

    @Test
    void tabCompletesBothCommands(@TempDir Path dir) throws Exception {
        try (ServerRun run = new ServerRun(dir)) {
            run.run("join Alex", "join Bob");
            assertTrue(run.run("tab Alex vhopper ").contains("[trust, untrust, list]"));
            assertTrue(run.run("tab Alex vhopper untrust ").contains("[Alex, Bob]"));
            assertTrue(run.run("tab Alex vhopper list ").contains("[]"));
            assertTrue(run.run("tab console vhopperadmin ").contains("[give, module, reload, debug, inspect]"));
            assertTrue(run.run("tab console vhopperadmin give ").contains("[Alex, Bob]"));
            assertTrue(run.run("tab console vhopperadmin module ").contains("[give]"));
            // Because the player argument is optional, the first argument of module give offers
            // both online players and module types.
            assertTrue(run.run("tab console vhopperadmin module give ")
                    .contains("[Alex, Bob, collector, dealer, void, smelter, compressor, seller]"));
            // An amount is suggested from a fixed list after the type.
            assertTrue(run.run("tab console vhopperadmin module give void ").contains("[1, 8, 16, 64]"));
            assertTrue(run.run("tab console vhopperadmin module give Bob ").contains("[collector, dealer, void, smelter, compressor, seller]"));
            // Only the seller type gets multiplier suggestions, with or without a player first;
            // void gets none at that position.
            assertTrue(run.run("tab console vhopperadmin module give seller 1 ").contains("[1, 1.5, 2, 5.5]"));
            assertTrue(run.run("tab console vhopperadmin module give Bob seller 1 ").contains("[1, 1.5, 2, 5.5]"));
            assertTrue(run.run("tab console vhopperadmin module give Bob void 1 ").contains("[]"));
        }
    }

    @Test
    void adminGiveClampsAmountsAndHandlesTargets(@TempDir Path dir) throws Exception {
        try (ServerRun run = new ServerRun(dir)) {
            run.run("join Alex", "join Bob", "op Alex");
            // 100 yields 64 items.
            assertTrue(run.run("vhopperadmin give Bob 100").contains("VHopper item given."));
            assertEquals(64, hopperItems(run, "Bob"));
            run.run("vhopperadmin give Bob 0", "vhopperadmin give Bob abc");
            // An amount of 0 and a non-number "abc" each still give one item: 64 + 1 + 1 = 66.
            assertEquals(66, hopperItems(run, "Bob"));
            run.run("as Alex vhopperadmin give");
            // With no target, the sending player receives one item.
            assertEquals(1, hopperItems(run, "Alex"));

            String out = run.run("vhopperadmin give Zed 3");
            // An offline target gets both the not-online message and the usage line.
            assertTrue(out.contains("That player is not online.") && out.contains("Usage: /vhopperadmin give [player] [amount]"), out);
            assertTrue(run.run("vhopperadmin give").contains("Usage: /vhopperadmin give [player] [amount]"));

            // A full inventory: the items fall at the player's feet.
            run.run("join Carl", "give-item Carl STONE 2304", "vhopperadmin give Carl 3");
            assertEquals(0, hopperItems(run, "Carl"));
            assertTrue(run.run("entities").contains("3x HOPPER \"VHopper\""));
        }
    }

    @Test
    void moduleGiveForEachTypeWithSellerMultiplier(@TempDir Path dir) throws Exception {
        try (ServerRun run = new ServerRun(dir)) {
            run.run("join Bob");
            for (String type : new String[] {"collector", "dealer", "void", "smelter", "compressor"}) {
                assertTrue(run.run("vhopperadmin module give Bob " + type).contains("Module item given."), type);
            }
            // The second command writes the type in upper case and still gives a seller, shown by
            // its x1.5 multiplier in the lore.
            run.run("vhopperadmin module give Bob seller 1 2.5", "vhopperadmin module give Bob SELLER 1.5");
            String out = run.run("print Bob");
            for (String name : new String[] {"Collector", "Dealer", "Void", "Smelter", "Compressor", "Seller"}) {
                assertTrue(out.contains("\"" + name + " Module\""), name);
            }
            assertTrue(out.contains("Multiplier: x2.5") && out.contains("Multiplier: x1.5"), out);

            String usage = "Usage: /vhopperadmin module give [player] <type> [amount] [multiplier]";
            out = run.run("vhopperadmin module", "vhopperadmin module take seller", "vhopperadmin module give seller",
                    "vhopperadmin module give Bob", "vhopperadmin module give Bob nope");
            // Four of the five malformed commands print the usage line; the last one names a valid
            // player with an unknown type and ends with the list of types instead.
            assertEquals(4, count(out, usage), out);
            assertTrue(out.endsWith("Unknown module type. Types: collector, dealer, void, smelter, compressor, seller.\n"), out);
        }
    }

    @Test
    void reloadReadsChangedFilesAtOnce(@TempDir Path dir) throws Exception {
        try (ServerRun run = new ServerRun(dir)) {
            run.run("join Alex");
            Path data = dir.resolve("plugins/VHoppers");
            // The edited message files and the raised default limit must all take effect on reload
            // without a restart.
            Files.writeString(data.resolve("messages.yml"), Files.readString(data.resolve("messages.yml"))
                    .replace("&aVHoppers reloaded.", "&aFresh texts.").replace("&7You have", "&7Now you own"));
            Files.writeString(data.resolve("config.yml"), Files.readString(data.resolve("config.yml"))
                    .replace("default-hopper-limit: 5", "default-hopper-limit: 9"));
            assertTrue(run.run("vhopperadmin reload").contains("Fresh texts."));
            assertTrue(run.run("as Alex vhopper list", "print Alex").contains("Now you own 0 VHoppers."));
            VHoppersAPI api = run.console.server().getServicesManager().load(VHoppersAPI.class);
            // The default limit raised to 9 in config.yml is what the API now reports.
            assertEquals(9, api.getHopperLimit(run.console.player("Alex")));
        }
    }

    @Test
    void debugAndInspectTheLookedAtHopper(@TempDir Path dir) throws Exception {
        try (ServerRun run = withHopper(dir)) {
            // Install a dealer module through the menu, as a player does.
            run.run("vhopperadmin module give Alex dealer", "rightclick Alex world 1 64 1", "click Alex 12", "click Alex 54",
                    "tick 2", "close Alex");
            // The first debug runs before the look command and is refused; trusting Bob before the
            // second debug makes Trusted read 1.
            String out = run.run("as Alex vhopperadmin debug", "look Alex world 1 64 1", "as Alex vhopper trust Bob",
                    "as Alex vhopperadmin debug", "as Alex vhopperadmin inspect", "print Alex");
            String owner = run.console.player("Alex").getUniqueId().toString();
            assertTrue(out.contains("Look at a VHopper first."), out);
            assertTrue(out.contains("Owner: " + owner + " | Trusted: 1 | Modules: 1"), out);
            // Both modules' index flags, the storage backend and the empty stats all appear in the
            // inspect output.
            for (String line : new String[] {"Owner: " + owner, "Location: world,1,64,1", "Storage: LOCAL", "Last status: Idle",
                    "Collected: 0 | Moved: 0 | Sold: 0 | Earned: 0", "Indexed - collector: false, dealer: true, chunk: true",
                    "Slot 0: DEALER (enabled: true, activity: 0)", "- source: Not set", "- target: Not set"}) {
                assertTrue(out.contains(line), line + " in " + out);
            }
            // Looking at a block that has no VHopper gives the same refusal as looking at nothing.
            out = run.run("look Alex world 9 64 9", "as Alex vhopperadmin inspect", "print Alex");
            assertTrue(out.contains("Look at a VHopper first."), out);
        }
    }

    @Test
    void everySubcommandRefusesASenderWithoutItsPermission(@TempDir Path dir) throws Exception {
        try (ServerRun run = withHopper(dir)) {
            // Bob is not op: five vhopperadmin commands are refused, then three vhopper commands
            // after their permissions are set false, so eight refusals in all.
            String out = run.run("look Bob world 1 64 1", "as Bob vhopperadmin give", "as Bob vhopperadmin module give seller",
                    "as Bob vhopperadmin reload", "as Bob vhopperadmin debug", "as Bob vhopperadmin inspect",
                    "perm Bob vhoppers.command.trust false", "perm Bob vhoppers.command.untrust false", "perm Bob vhoppers.trust false",
                    "perm Bob vhoppers.command.list false", "as Bob vhopper trust Carl", "as Bob vhopper untrust Carl",
                    "as Bob vhopper list", "print Bob");
            assertEquals(8, count(out, NO_PERMISSION), out);
            // The refused give must not hand Bob any item.
            assertEquals(0, hopperItems(run, "Bob"));
            // The older vhoppers.trust name alone still allows trusting.
            out = run.run("perm Bob vhoppers.trust true", "as Bob vhopper trust Carl", "print Bob");
            assertTrue(out.contains("You are not allowed to do that on this VHopper."), out);
        }
    }
}
