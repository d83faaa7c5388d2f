// Stand-in server start: a console program that loads the built plug-in as a server does (data folder
// plugins/<Name> under the working folder), enables it after the other plug-ins' stand-ins it is asked
// for, and then runs one line at a time: a console command as typed on a server, or a verb for what
// players do in the game. Tests drive the same class through start/run/stop.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

import standin.ConsoleLine.BadInput;
import standin.entity.PlayerActions;
import standin.entity.StandInPlayer;
import standin.inventory.MenuClicks;
import standin.plugins.StandInPlugins;
import standin.scheduler.StandInScheduler;
import standin.world.StandInBlockData;
import standin.world.StandInWorld;

/**
 * Holds one server, the plug-in loaded into it (or null) and every player that has joined. Each
 * line given to run is split into words, and its first word, lower-cased, picks a handler in verb.
 * A word that is not a verb sends the whole line to the server as a console command. After stop,
 * no further line does anything.
 */
public final class Console {
    /** How long a line waits for the async tasks it started (storage writes, update checks). */
    private static final long ASYNC_WAIT_MILLIS = 10_000;
    /**
     * Returned unchanged by the help verb. It lists the verbs that the switch in verb handles,
     * apart from help itself.
     */
    private static final String HELP = String.join("\n",
            "Verbs (anything else is a console command):",
            "  join <p> | quit <p> | op <p> | deop <p> | perm <p> <node> [true|false|unset]",
            "  as <p> <command...> | tab <p|console> <partial command line>",
            "  tp <p> <world> x y z | look <p> <world> x y z | sneak <p> [on|off] | slot <p> 0-8 | swap <p>",
            "  give-item <p> MATERIAL [n] | place <p> <world> x y z | break <p> <world> x y z",
            "  rightclick <p> [world x y z] | leftclick <p> [world x y z]",
            "  click <p> <raw|outside> [left|right|shift|shift-right|middle|drop] | close <p>",
            "  setblock <world> x y z MATERIAL [type=left|right facing=north enabled=true|false]",
            "  put <world> x y z MATERIAL [n] | drop <world> x y z MATERIAL [n] | chunk <world> cx cz load|unload",
            "  tick [n] | print <p> | container <world> x y z | entities [world]",
            "  plugin <Name> <args...> | stop");

    private final StandInServer server;
    /**
     * Null when start was given no jar or classes directory.
     */
    private final JavaPlugin plugin;
    /**
     * Keyed by the lower-cased name, so lookups ignore case. Entries stay after a quit, so a
     * player who joins again gets the same object back, with whatever state it holds.
     */
    private final Map<String, StandInPlayer> players = new HashMap<>();
    /**
     * Set only by stop. Once it is true, run refuses every line and the input loop in main ends.
     */
    private boolean stopped;

    /**
     * Only start builds one, and only after all plug-ins have been enabled.
     */
    private Console(StandInServer server, JavaPlugin plugin) {
        this.server = server;
        this.plugin = plugin;
    }

    /**
     * Starts a server in serverDir, enables the named plug-in stand-ins, then loads and enables the
     * plug-in (a jar or a classes directory holding plugin.yml; null for none).
     */
    public static Console start(File serverDir, List<String> withPlugins, File pluginJarOrClassesDir) {
        // Used only for the time in the Done line, e.g. "Done (1.234s)!".
        long started = System.nanoTime();
        serverDir.mkdirs();
        StandInServer server = new StandInServer(serverDir);
        try {
            for (String name : withPlugins) {
                String known = StandInPlugins.names().stream().filter(n -> n.equalsIgnoreCase(name.trim())).findFirst().orElse(null);
                JavaPlugin standIn = known == null ? null : StandInPlugins.create(known);
                // An unknown name and a known name whose create returns null both end here with
                // the same message.
                if (standIn == null) {
                    throw new IllegalArgumentException("No stand-in for plug-in '" + name + "'; known: " + String.join(", ", StandInPlugins.names()));
                }
                server.getPluginManager().enableBuiltIn(standIn, known, "1.0.0");
            }
            JavaPlugin plugin = null;
            if (pluginJarOrClassesDir != null) {
                plugin = server.getPluginManager().loadPlugin(pluginJarOrClassesDir);
                // The plug-in may still fail to enable here; main checks isEnabled afterwards and
                // reports it.
                server.getPluginManager().enablePlugin(plugin);
            }
            Console console = new Console(server, plugin);
            // Lets async work started while enabling finish before the Done line prints and before
            // the first console line runs.
            StandInScheduler.get().awaitAsync(ASYNC_WAIT_MILLIS);
            server.getLogger().info(String.format(Locale.ROOT, "Done (%.3fs)! For help, type \"help\"", (System.nanoTime() - started) / 1e9));
            return console;
        } catch (Exception ex) {
            server.shutdown();
            throw new IllegalStateException("Could not start: " + ex.getMessage(), ex);
        }
    }

    public StandInServer server() {
        return server;
    }

    /** The plug-in loaded from the jar or classes directory, or null. */
    public JavaPlugin plugin() {
        return plugin;
    }

    /** The player by name, online or seen before, or null. */
    public StandInPlayer player(String name) {
        // Case-insensitive: "alex" finds a player who joined as Alex.
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    /** Runs one line and returns what it did; bad input gets a clear line, never an exception. */
    public String run(String line) {
        // After stop, every line gets this reply, including another stop.
        if (stopped) {
            return "The server is stopped";
        }
        // Only the start is stripped, because tab needs the trailing spaces; the words come from
        // the fully trimmed text.
        String text = line.stripLeading();
        if (text.isBlank()) {
            return "";
        }
        // Splits on runs of whitespace, so "tp  Alex world 1 2 3" gives six words.
        String[] words = text.trim().split("\\s+");
        String verb = words[0].toLowerCase(Locale.ROOT);
        try {
            return verb(verb, words, text);
        } catch (BadInput ex) {
            return ex.getMessage();
        } catch (RuntimeException ex) {
            // Any other runtime failure, including one thrown by an event or command handler, is
            // logged with its stack trace and answered with "Error: " plus the exception text.
            server.getLogger().log(Level.SEVERE, "Console line '" + line + "' failed", ex);
            return "Error: " + ex;
        } finally {
            // This wait runs after the reply has been built, so a reply does not show the effects
            // of async work, but the next line does. After the stop verb the wait is skipped,
            // because the server is already shut down.
            if (!stopped && !StandInScheduler.get().awaitAsync(ASYNC_WAIT_MILLIS)) {
                server.getLogger().warning("Async tasks still running after " + ASYNC_WAIT_MILLIS + " ms");
            }
        }
    }

    /** Disables the plug-ins (the plug-in first) and stops the server. */
    public void stop() {
        // A second call does nothing, so main can call stop again after a stop line.
        if (stopped) {
            return;
        }
        StandInScheduler.get().awaitAsync(ASYNC_WAIT_MILLIS);
        // Set before shutdown, so no line is accepted while the plug-ins are being disabled.
        stopped = true;
        server.shutdown();
    }

    /**
     * Every case parses its arguments through a ConsoleLine that starts at word 1, after the verb.
     * The usage text handed to it matches the form in HELP.
     */
    private String verb(String verb, String[] words, String text) {
        switch (verb) {
            case "help":
                return HELP;
            case "join":
                return join(new ConsoleLine("join <p>", words, 1));
            case "quit":
                return quit(new ConsoleLine("quit <p>", words, 1));
            case "op":
            case "deop":
                return op(new ConsoleLine(verb + " <p>", words, 1), verb.equals("op"));
            case "perm":
                return perm(new ConsoleLine("perm <p> <node> [true|false|unset]", words, 1));
            case "as":
                return as(new ConsoleLine("as <p> <command...>", words, 1));
            case "tab":
                // Gets the raw text rather than the words, because splitting would drop the
                // trailing space that makes a completion ask for the next argument.
                return tab(text);
            case "tp":
                return tp(new ConsoleLine("tp <p> <world> x y z", words, 1));
            case "look":
                return look(new ConsoleLine("look <p> <world> x y z", words, 1));
            case "sneak":
                return sneak(new ConsoleLine("sneak <p> [on|off]", words, 1));
            case "slot":
                return slot(new ConsoleLine("slot <p> 0-8", words, 1));
            case "swap":
                return swap(new ConsoleLine("swap <p>", words, 1));
            case "give-item":
                return giveItem(new ConsoleLine("give-item <p> MATERIAL [n]", words, 1));
            case "place": {
                ConsoleLine in = new ConsoleLine("place <p> <world> x y z", words, 1);
                StandInPlayer player = online(in);
                Block block = in.block();
                in.end();
                return PlayerActions.place(player, block);
            }
            case "break": {
                ConsoleLine in = new ConsoleLine("break <p> <world> x y z", words, 1);
                StandInPlayer player = online(in);
                Block block = in.block();
                in.end();
                return PlayerActions.breakBlock(player, block);
            }
            case "rightclick":
            case "leftclick":
                return interact(new ConsoleLine(verb + " <p> [world x y z]", words, 1), verb.equals("rightclick"));
            case "click":
                return click(new ConsoleLine("click <p> <raw|outside> [left|right|shift|shift-right|middle|drop]", words, 1));
            case "close": {
                ConsoleLine in = new ConsoleLine("close <p>", words, 1);
                StandInPlayer player = online(in);
                in.end();
                return MenuClicks.close(player);
            }
            case "setblock":
                return setblock(new ConsoleLine("setblock <world> x y z MATERIAL [key=value...]", words, 1));
            case "put":
                return put(new ConsoleLine("put <world> x y z MATERIAL [n]", words, 1));
            case "drop":
                return drop(new ConsoleLine("drop <world> x y z MATERIAL [n]", words, 1));
            case "chunk":
                return chunk(new ConsoleLine("chunk <world> cx cz load|unload", words, 1));
            case "tick":
                return tick(new ConsoleLine("tick [n]", words, 1));
            case "print": {
                ConsoleLine in = new ConsoleLine("print <p>", words, 1);
                StandInPlayer player = known(in);
                in.end();
                return ConsoleView.player(player);
            }
            case "container": {
                ConsoleLine in = new ConsoleLine("container <world> x y z", words, 1);
                Block block = in.block();
                in.end();
                return ConsoleView.container(block);
            }
            case "entities": {
                ConsoleLine in = new ConsoleLine("entities [world]", words, 1);
                // With no world given, the entities of every server world are listed.
                List<World> worlds = in.hasMore() ? List.of(in.world()) : server.getWorlds();
                in.end();
                return ConsoleView.entities(worlds);
            }
            case "plugin": {
                ConsoleLine in = new ConsoleLine("plugin <Name> <args...>", words, 1);
                String name = in.word("plug-in name");
                return StandInPlugins.command(name, in.rest());
            }
            case "stop":
                // This sets stopped, so the finally block in run skips its async wait.
                stop();
                return "Stopped";
            default:
                // The whole trimmed line, verb included, goes to the server. So "say hi" reaches
                // the server, and "/help" reaches the server's own help command, since "/help" is
                // not a verb.
                return consoleCommand(text.trim());
        }
    }

    // Players

    private StandInPlayer known(ConsoleLine in) {
        // Accepts any player that has joined, online or not. Used by the verbs that work on
        // offline players: op, deop, perm, give-item and print.
        String name = in.word("player");
        StandInPlayer player = player(name);
        if (player == null) {
            throw in.bad("No player '" + name + "' has joined");
        }
        return player;
    }

    /**
     * Like known, but the player must also be online right now.
     */
    private StandInPlayer online(ConsoleLine in) {
        String name = in.word("player");
        StandInPlayer player = player(name);
        if (player == null || !player.isOnline()) {
            throw in.bad(name + " is not online");
        }
        return player;
    }

    private String join(ConsoleLine in) {
        String name = in.word("player");
        in.end();
        // Allows 1 to 16 letters, digits or underscores, so "Alex-1" is refused. The check runs
        // only after end has accepted the word count.
        if (!name.matches("[A-Za-z0-9_]{1,16}")) {
            throw in.bad("'" + name + "' is not a player name");
        }
        StandInPlayer player = player(name);
        if (player != null && player.isOnline()) {
            return player.getName() + " is already online";
        }
        if (player == null) {
            // A new player starts in the first world at 0.5, 64, 0.5, the centre of block 0, 64,
            // 0.
            World world = server.getWorlds().get(0);
            player = new StandInPlayer(server, name, StandInServer.offlineId(name), new Location(world, 0.5, 64, 0.5));
            // Stored once; a later join reuses this object.
            players.put(name.toLowerCase(Locale.ROOT), player);
        }
        // The player is added before the join event fires, so handlers run with the player already
        // added. The § code before the message is Minecraft's yellow colour.
        server.addPlayer(player);
        server.getPluginManager().callEvent(new PlayerJoinEvent(player, "§e" + player.getName() + " joined the game"));
        return player.getName() + " joined (" + player.getUniqueId() + ") at "
                + ConsoleView.location(player.getWorld(), player.getLocation().getX(), player.getLocation().getY(), player.getLocation().getZ());
    }

    private String quit(ConsoleLine in) {
        StandInPlayer player = online(in);
        in.end();
        // As on a server: the open menu closes first, then the quit event fires.
        player.closeInventory();
        server.getPluginManager().callEvent(new PlayerQuitEvent(player, "§e" + player.getName() + " left the game"));
        // The player is removed only after the quit event, so quit handlers still run while the
        // player is present.
        server.removePlayer(player);
        return player.getName() + " left";
    }

    private String op(ConsoleLine in, boolean op) {
        StandInPlayer player = known(in);
        in.end();
        player.setOp(op);
        return op ? "Made " + player.getName() + " a server operator" : "Made " + player.getName() + " no longer a server operator";
    }

    private String perm(ConsoleLine in) {
        StandInPlayer player = known(in);
        String node = in.word("permission node");
        // Defaults to true, so "perm Alex some.node" grants the node. The reply shows
        // hasPermission, which is the effective result after the change.
        String value = ConsoleLine.lower(in.optional("true"));
        in.end();
        switch (value) {
            case "true", "false" -> player.setPermission(node, Boolean.parseBoolean(value));
            case "unset" -> player.unsetPermission(node);
            default -> throw in.bad("Value must be true, false or unset, not '" + value + "'");
        }
        return player.getName() + ": " + node + " " + value + " (hasPermission: " + player.hasPermission(node) + ")";
    }

    private String as(ConsoleLine in) {
        StandInPlayer player = online(in);
        // Everything after the player name is the command.
        List<String> command = in.rest();
        if (command.isEmpty()) {
            throw in.bad("Missing command");
        }
        String line = String.join(" ", command);
        // A leading slash is optional, as when players type commands in chat.
        if (line.startsWith("/")) {
            line = line.substring(1);
        }
        boolean ran = player.performCommand(line);
        // The label is the first word. For "as Alex /" the line becomes empty, the label is "",
        // and the reply says unknown command.
        String label = line.split(" ")[0];
        // Tells apart a label the server does not know and a known command whose run returned
        // false.
        String note = ran ? "" : label.isEmpty() || server.getCommand(label) == null ? " (unknown command)" : " (failed, see the log)";
        return player.getName() + " ran /" + line + note;
    }

    /** The partial line is taken as typed, trailing spaces included: "tab Alex vhopper " completes the first argument. */
    private String tab(String text) {
        // With a limit of 3, the partial line stays whole, trailing spaces included: "tab Alex
        // vhopper " gives "tab", "Alex" and "vhopper ".
        String[] head = text.split(" ", 3);
        if (head.length < 3) {
            throw new BadInput("Missing partial command line (usage: tab <p|console> <partial command line>)");
        }
        CommandSender sender;
        // The word console is matched ignoring case.
        if (head[1].equalsIgnoreCase("console")) {
            sender = server.getConsoleSender();
        } else {
            StandInPlayer player = player(head[1]);
            if (player == null || !player.isOnline()) {
                throw new BadInput(head[1] + " is not online (usage: tab <p|console> <partial command line>)");
            }
            sender = player;
        }
        String partial = head[2].startsWith("/") ? head[2].substring(1) : head[2];
        List<String> completions = server.tabComplete(sender, partial);
        // A null list from the server is shown as none.
        return "completions for '" + partial + "': " + (completions == null ? "none" : completions);
    }

    private String tp(ConsoleLine in) {
        StandInPlayer player = online(in);
        World world = in.world();
        Location to = new Location(world, in.decimal("x"), in.decimal("y"), in.decimal("z"));
        in.end();
        player.teleport(to);
        return "Teleported " + player.getName() + " to " + ConsoleView.location(world, to.getX(), to.getY(), to.getZ());
    }

    private String look(ConsoleLine in) {
        StandInPlayer player = online(in);
        Block block = in.block();
        in.end();
        player.lookAt(block);
        // Looks along the new view direction with a reach of 5 blocks. A null result means the
        // block is further away than that or is air.
        Block target = player.getTargetBlockExact(5);
        return player.getName() + " looks at " + block.getType() + " at "
                + ConsoleView.location(block.getWorld(), block.getX(), block.getY(), block.getZ())
                + (target == null ? " (out of reach or air)" : " (in reach)");
    }

    private String sneak(ConsoleLine in) {
        StandInPlayer player = online(in);
        // Defaults to on when no value is given.
        String value = ConsoleLine.lower(in.optional("on"));
        in.end();
        if (!value.equals("on") && !value.equals("off")) {
            throw in.bad("Say on or off, not '" + value + "'");
        }
        player.setSneaking(value.equals("on"));
        return player.getName() + (player.isSneaking() ? " is sneaking" : " stopped sneaking");
    }

    private String slot(ConsoleLine in) {
        StandInPlayer player = online(in);
        int slot = in.integer("slot");
        in.end();
        if (slot < 0 || slot > 8) {
            throw in.bad("Hotbar slot must be 0-8");
        }
        int previous = player.getInventory().getHeldItemSlot();
        // The event fires before the slot changes, with the old and the new slot. If it is
        // cancelled, the held slot stays as it was.
        PlayerItemHeldEvent event = new PlayerItemHeldEvent(player, previous, slot);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return player.getName() + " stays on slot " + previous + " (cancelled)";
        }
        player.getInventory().setHeldItemSlot(slot);
        return player.getName() + " holds slot " + slot + ": " + ConsoleView.item(player.getInventory().getItemInMainHand());
    }

    /** The swap-hands key: the held item and the off-hand item change places. */
    private String swap(ConsoleLine in) {
        StandInPlayer player = online(in);
        in.end();
        PlayerInventory inventory = player.getInventory();
        ItemStack main = inventory.getItemInMainHand();
        ItemStack off = inventory.getItemInOffHand();
        // The event gets the items as they will be after the swap: the off-hand item for the main
        // hand and the main-hand item for the off hand. Cancelling it leaves both hands untouched.
        PlayerSwapHandItemsEvent event = new PlayerSwapHandItemsEvent(player, off, main);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return player.getName() + " keeps both hands (cancelled)";
        }
        inventory.setItemInMainHand(off);
        inventory.setItemInOffHand(main);
        return player.getName() + " holds " + ConsoleView.item(off) + ", off hand " + ConsoleView.item(main);
    }

    private String giveItem(ConsoleLine in) {
        StandInPlayer player = known(in);
        Material material = in.material();
        int amount = in.optionalInteger("amount", 1);
        in.end();
        // Refuses materials that are not items and amounts below 1.
        if (!material.isItem() || amount < 1) {
            throw in.bad(material + " x" + amount + " cannot be given");
        }
        // For example, 100 DIAMOND with a stack size of 64 is offered as stacks of 64 and 36.
        // addItem returns what did not fit, so with a full inventory the reply is "Gave Alex 0x
        // DIAMOND (100 did not fit)".
        int left = leftover(player.getInventory().addItem(stacks(material, amount)));
        return "Gave " + player.getName() + " " + (amount - left) + "x " + material + (left > 0 ? " (" + left + " did not fit)" : "");
    }

    private String interact(ConsoleLine in, boolean right) {
        StandInPlayer player = online(in);
        Block block = null;
        if (in.hasMore()) {
            block = in.block();
        }
        in.end();
        // Naming a position that holds air counts as clicking the air: the action becomes the air
        // variant and no block is passed on.
        if (block != null && block.getType().isAir()) {
            block = null;
        }
        Action action = right ? (block == null ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK)
                : (block == null ? Action.LEFT_CLICK_AIR : Action.LEFT_CLICK_BLOCK);
        return PlayerActions.interact(player, action, block);
    }

    private String click(ConsoleLine in) {
        StandInPlayer player = online(in);
        String raw = in.word("raw slot");
        String kind = ConsoleLine.lower(in.optional("left"));
        in.end();
        int slot;
        if (raw.equalsIgnoreCase("outside")) {
            // Bukkit's raw slot number for a click outside the inventory window.
            slot = InventoryView.OUTSIDE;
        } else {
            try {
                slot = Integer.parseInt(raw);
            } catch (NumberFormatException ex) {
                throw in.bad("Not a raw slot: '" + raw + "'");
            }
        }
        ClickType type = switch (kind) {
            case "left" -> ClickType.LEFT;
            case "right" -> ClickType.RIGHT;
            // "shift" is short for shift-left.
            case "shift", "shift-left" -> ClickType.SHIFT_LEFT;
            case "shift-right" -> ClickType.SHIFT_RIGHT;
            case "middle" -> ClickType.MIDDLE;
            case "drop" -> ClickType.DROP;
            default -> throw in.bad("Unknown click '" + kind + "'");
        };
        return MenuClicks.click(player, slot, type);
    }

    // Blocks and the world

    private String setblock(ConsoleLine in) {
        Block block = in.block();
        Material material = in.material();
        // No end() call, because rest takes every remaining word as a property.
        List<String> properties = in.rest();
        if (!material.isBlock()) {
            throw in.bad(material + " is not a block");
        }
        // The false asks for no physics update, as Bukkit's applyPhysics flag does. The type is
        // set before the properties are checked, so a bad property leaves the new type in place
        // with its default data.
        block.setType(material, false);
        if (!properties.isEmpty()) {
            BlockData data = block.getBlockData();
            for (String property : properties) {
                int equals = property.indexOf('=');
                // Refuses a missing '=' (index -1) and an empty key ("=x" gives 0). "facing="
                // passes, with an empty value.
                if (equals <= 0) {
                    throw in.bad("Property must be key=value, not '" + property + "'");
                }
                try {
                    // The property parser's IllegalArgumentException becomes a BadInput, so the
                    // reply is its message rather than an error.
                    StandInBlockData.set(data, property.substring(0, equals), property.substring(equals + 1));
                } catch (IllegalArgumentException ex) {
                    throw in.bad(ex.getMessage());
                }
            }
            // All properties are applied to one BlockData and written back in a single call.
            block.setBlockData(data, false);
        }
        return "Set " + ConsoleView.location(block.getWorld(), block.getX(), block.getY(), block.getZ()) + " to " + block.getBlockData().getAsString();
    }

    private String put(ConsoleLine in) {
        Block block = in.block();
        Material material = in.material();
        int amount = in.optionalInteger("amount", 1);
        in.end();
        // The block is checked before the material, so a wrong spot is reported first.
        if (!(block.getState() instanceof Container container)) {
            throw in.bad(block.getType() + " at " + ConsoleView.location(block.getWorld(), block.getX(), block.getY(), block.getZ()) + " is not a container");
        }
        if (!material.isItem() || amount < 1) {
            throw in.bad(material + " x" + amount + " cannot be put in");
        }
        int left = leftover(container.getInventory().addItem(stacks(material, amount)));
        return "Put " + (amount - left) + "x " + material + " into " + block.getType() + (left > 0 ? " (" + left + " did not fit)" : "");
    }

    private String drop(ConsoleLine in) {
        World world = in.world();
        // Whole block coordinates become the centre of the block across x and z: "drop world 3 64
        // -2" drops at 3.5, 64, -1.5.
        double x = in.integer("x") + 0.5;
        double y = in.integer("y");
        double z = in.integer("z") + 0.5;
        Material material = in.material();
        int amount = in.optionalInteger("amount", 1);
        in.end();
        if (!material.isItem() || amount < 1) {
            throw in.bad(material + " x" + amount + " cannot be dropped");
        }
        List<String> dropped = new ArrayList<>();
        // One item entity per stack, so 130 COBBLESTONE gives stacks of 64, 64 and 2 and three ids
        // in the reply.
        for (ItemStack stack : stacks(material, amount)) {
            dropped.add(world.dropItem(new Location(world, x, y, z), stack).getUniqueId().toString());
        }
        return "Dropped " + amount + "x " + material + " at " + ConsoleView.location(world, x, y, z) + " as " + dropped;
    }

    private String chunk(ConsoleLine in) {
        World world = in.world();
        int cx = in.integer("cx");
        int cz = in.integer("cz");
        String action = ConsoleLine.lower(in.word("load|unload"));
        in.end();
        if (!action.equals("load") && !action.equals("unload")) {
            throw in.bad("Say load or unload, not '" + action + "'");
        }
        boolean load = action.equals("load");
        // Only a StandInWorld can load and unload chunks on demand.
        if (!(world instanceof StandInWorld standIn)) {
            throw in.bad("Not a stand-in world");
        }
        // False when the chunk was already in the state asked for.
        boolean changed = standIn.setChunkLoaded(cx, cz, load);
        return "Chunk " + cx + "," + cz + " in " + world.getName() + (changed ? (load ? " loaded" : " unloaded") : " was already " + (load ? "loaded" : "unloaded"));
    }

    private String tick(ConsoleLine in) {
        int ticks = in.optionalInteger("ticks", 1);
        in.end();
        // Zero is accepted.
        if (ticks < 0) {
            throw in.bad("Ticks must not be negative");
        }
        StandInScheduler.get().tick(ticks);
        return "Ticked " + ticks + " (now at tick " + StandInScheduler.get().currentTick() + ")";
    }

    private String consoleCommand(String line) {
        // A leading slash is optional, so "/say hi" and "say hi" do the same.
        String command = line.startsWith("/") ? line.substring(1) : line;
        // Messages the console got since the last command (e.g. from a plug-in's own dispatches) come too.
        boolean known = server.dispatchCommand(server.getConsoleSender(), command);
        List<String> out = new ArrayList<>();
        for (String message : server.console().takeMessages()) {
            out.add(ConsoleView.plain(message));
        }
        if (out.isEmpty()) {
            // Unknown command is shown only when the server returned false and sent the console no
            // message at all.
            out.add(known ? "(no reply)" : "Unknown command");
        }
        return String.join("\n", out);
    }

    /** The amount split into stacks of the material's size, as a server hands them out. */
    private static ItemStack[] stacks(Material material, int amount) {
        List<ItemStack> stacks = new ArrayList<>();
        // The Math.max keeps the step at least 1, so the loop always ends. A material with a stack
        // size of 1 gives one stack per item.
        int max = Math.max(1, material.getMaxStackSize());
        for (int left = amount; left > 0; left -= max) {
            stacks.add(new ItemStack(material, Math.min(max, left)));
        }
        return stacks.toArray(new ItemStack[0]);
    }

    /**
     * Adds up the amounts that addItem could not store; an empty map gives 0.
     */
    private static int leftover(Map<Integer, ItemStack> notStored) {
        int left = 0;
        for (ItemStack stack : notStored.values()) {
            left += stack.getAmount();
        }
        return left;
    }

    /**
     * java -jar paper-standin-1.0.0-server.jar [--with Vault,WorldGuard,...] VHoppers-1.0.0.jar: runs the
     * lines of standard input until stop or the end of input.
     */
    public static void main(String[] args) throws Exception {
        // Accepts "--with a,b" or "--with=a,b", and both can be repeated. The first other argument
        // is the plug-in file, and any further one exits with code 2. A "--with" at the very end
        // has no value, so it is taken as the file name.
        List<String> with = new ArrayList<>();
        File pluginFile = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--with") && i + 1 < args.length) {
                for (String name : args[++i].split(",")) {
                    if (!name.isBlank()) {
                        with.add(name.trim());
                    }
                }
            } else if (args[i].startsWith("--with=")) {
                with.addAll(Arrays.stream(args[i].substring("--with=".length()).split(",")).filter(s -> !s.isBlank()).map(String::trim).toList());
            } else if (pluginFile == null) {
                pluginFile = new File(args[i]);
            } else {
                System.err.println("Unexpected argument '" + args[i] + "'");
                System.exit(2);
            }
        }
        // Also exits with code 2 when the named file does not exist.
        if (pluginFile == null || !pluginFile.exists()) {
            System.err.println("Usage: java -jar paper-standin-1.0.0-server.jar [--with Vault,WorldGuard,...] <plugin jar or classes dir>");
            System.exit(2);
        }
        Console console;
        try {
            // The working directory becomes the server folder, so the plug-in's data goes under
            // plugins/<Name> there.
            console = start(new File("."), with, pluginFile);
        } catch (IllegalStateException ex) {
            System.err.println(ex.getMessage());
            if (ex.getCause() != null) {
                ex.getCause().printStackTrace();
            }
            System.exit(1);
            // Never reached after System.exit, but it lets the compiler see that console is
            // assigned below.
            return;
        }
        Plugin loaded = console.plugin();
        // A plug-in that loaded but failed to enable still gets a console, so its state can be
        // examined.
        if (loaded != null && !loaded.isEnabled()) {
            System.out.println(loaded.getName() + " did not enable; see the log above");
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        // Reads the field directly, so a stop line ends the loop without waiting for the end of
        // input. Blank lines give an empty reply and print nothing.
        while (!console.stopped && (line = reader.readLine()) != null) {
            String result = console.run(line);
            if (!result.isEmpty()) {
                System.out.println(result);
                // Flushes after each reply so output shows up at once when input and output are
                // piped.
                System.out.flush();
            }
        }
        // Covers the end of input; it does nothing if a stop line already ran.
        console.stop();
    }
}
