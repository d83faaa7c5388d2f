// Stand-in server implementation of org.bukkit.Server: worlds, online players, the plugin and services
// managers, the scheduler, the command map and the factories, for a plug-in running without Minecraft.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;

import standin.entity.StandInConsoleSender;
import standin.entity.StandInPlayer;
import standin.inventory.StandInInventory;
import standin.inventory.StandInItemFactory;
import standin.inventory.StandInPlayerProfile;
import standin.inventory.VanillaRecipes;
import standin.plugin.StandInPluginManager;
import standin.plugin.StandInServicesManager;
import standin.scheduler.StandInScheduler;
import standin.world.StandInWorld;
import standin.world.VanillaTicks;

public final class StandInServer implements Server {
    public static final String BUKKIT_VERSION = "1.21.4-R0.1-SNAPSHOT";

    private final File serverFolder;
    private final Logger logger;
    private final Handler logHandler;
    private final StandInPluginManager pluginManager;
    private final StandInServicesManager servicesManager = new StandInServicesManager();
    private final StandInConsoleSender console = new StandInConsoleSender();
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<UUID, StandInPlayer> players = new LinkedHashMap<>();
    // The names of players who have joined, kept in usercache.txt across restarts as a server's user cache.
    private final Map<UUID, String> knownNames = new HashMap<>();
    private final Path userCache;
    private final Map<String, Command> commands = new HashMap<>();

    /** Starts the server in the folder (plug-ins get plugins/<name>), with the world "world". */
    public StandInServer(File serverFolder) {
        this.serverFolder = serverFolder;
        this.logger = Logger.getLogger("StandIn-" + UUID.randomUUID());
        this.logger.setUseParentHandlers(false);
        this.logHandler = new ConsoleLogHandler();
        this.logger.addHandler(logHandler);
        this.pluginManager = new StandInPluginManager(this, new File(serverFolder, "plugins"));
        Bukkit.setServer(this);
        this.userCache = serverFolder.toPath().resolve("usercache.txt");
        try {
            for (String line : Files.exists(userCache) ? Files.readAllLines(userCache) : List.<String>of()) {
                knownNames.put(UUID.fromString(line.substring(0, line.indexOf(' '))), line.substring(line.indexOf(' ') + 1));
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        VanillaTicks blockTicks = new VanillaTicks();
        StandInScheduler.get().onServerTick(tick -> blockTicks.tick(getWorlds(), tick));
        createWorld("world");
        // A default Paper server also has a nether world (a second world for cross-world cases).
        createWorld("world_nether");
    }

    /** Disables the plug-ins, drops every task and lets Bukkit take another server. */
    public void shutdown() {
        pluginManager.disablePlugins();
        StandInScheduler.reset();
        logger.removeHandler(logHandler);
        Bukkit.setServer(null);
    }

    // Worlds and players

    public synchronized StandInWorld createWorld(String name) {
        return worlds.computeIfAbsent(name.toLowerCase(Locale.ROOT), ignored -> new StandInWorld(name));
    }

    @Override
    public synchronized List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    @Override
    public synchronized World getWorld(String name) {
        return name == null ? null : worlds.get(name.toLowerCase(Locale.ROOT));
    }

    /** Puts the player online; the caller fires PlayerJoinEvent. */
    public synchronized void addPlayer(StandInPlayer player) {
        players.put(player.getUniqueId(), player);
        if (!player.getName().equals(knownNames.put(player.getUniqueId(), player.getName()))) {
            try {
                Files.write(userCache, knownNames.entrySet().stream().map(known -> known.getKey() + " " + known.getValue()).toList());
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
    }

    /** Takes the player offline; the caller fires PlayerQuitEvent first. */
    public synchronized void removePlayer(StandInPlayer player) {
        players.remove(player.getUniqueId());
    }

    /** The id an offline-mode server gives the name. */
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public synchronized Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public synchronized Player getPlayer(UUID id) {
        return players.get(id);
    }

    @Override
    public synchronized Player getPlayerExact(String name) {
        for (StandInPlayer player : players.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public synchronized OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayerExact(name);
        if (online != null) {
            return online;
        }
        for (Map.Entry<UUID, String> known : knownNames.entrySet()) {
            if (known.getValue().equalsIgnoreCase(name)) {
                return StandInOfflinePlayer.create(known.getKey(), known.getValue());
            }
        }
        return StandInOfflinePlayer.create(offlineId(name), name);
    }

    @Override
    public synchronized OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = players.get(id);
        return online != null ? online : StandInOfflinePlayer.create(id, knownNames.get(id));
    }

    @Override
    public Entity getEntity(UUID uuid) {
        Player player = getPlayer(uuid);
        if (player != null) {
            return player;
        }
        for (World world : getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity.getUniqueId().equals(uuid)) {
                    return entity;
                }
            }
        }
        return null;
    }

    // Managers and schedulers

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return StandInScheduler.get();
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return StandInScheduler.get();
    }

    @Override
    public RegionScheduler getRegionScheduler() {
        return StandInScheduler.get();
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return StandInScheduler.get();
    }

    @Override
    public boolean isOwnedByCurrentRegion(Location location) {
        return !StandInScheduler.isAsyncThread();
    }

    // Commands

    /** Registers the command under prefix:label always and under its label and aliases when free. */
    public synchronized void registerCommand(String fallbackPrefix, Command command) {
        String label = command.getName().toLowerCase(Locale.ROOT).trim();
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        commands.put(prefix + ":" + label, command);
        commands.putIfAbsent(label, command);
        for (String alias : command.getAliases()) {
            String name = alias.toLowerCase(Locale.ROOT).trim();
            commands.put(prefix + ":" + name, command);
            commands.putIfAbsent(name, command);
        }
        command.setLabel(label);
    }

    public synchronized Command getCommand(String label) {
        return commands.get(label.toLowerCase(Locale.ROOT));
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return getCommand(name) instanceof PluginCommand command ? command : null;
    }

    /** True when the command exists (its executor's answer aside), as Bukkit's command map says. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        // Paper's async catcher: commands run on the main thread only.
        if (StandInScheduler.isAsyncThread()) {
            throw new IllegalStateException("Command Dispatched Async: " + commandLine);
        }
        String[] args = commandLine.split(" ");
        if (args.length == 0 || args[0].isEmpty()) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String label = args[0].toLowerCase(Locale.ROOT);
        Command target = getCommand(label);
        if (target == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String[] rest = new String[args.length - 1];
        System.arraycopy(args, 1, rest, 0, rest.length);
        try {
            target.execute(sender, label, rest);
        } catch (CommandException ex) {
            logger.log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "' in " + target, ex.getCause() == null ? ex : ex.getCause());
            sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
            return false;
        } catch (RuntimeException ex) {
            logger.log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "' in " + target, ex);
            sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
            return false;
        }
        return true;
    }

    /** What pressing Tab after the partial line offers; command labels while there is no space yet. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        int space = commandLine.indexOf(' ');
        if (space == -1) {
            String prefix = commandLine.toLowerCase(Locale.ROOT);
            TreeSet<String> labels = new TreeSet<>();
            synchronized (this) {
                for (Map.Entry<String, Command> entry : commands.entrySet()) {
                    if (entry.getKey().startsWith(prefix) && entry.getValue().testPermissionSilent(sender)) {
                        labels.add(entry.getKey());
                    }
                }
            }
            return new ArrayList<>(labels);
        }
        Command target = getCommand(commandLine.substring(0, space));
        if (target == null || !target.testPermissionSilent(sender)) {
            return null;
        }
        String[] args = commandLine.substring(space + 1).split(" ", -1);
        return target.tabComplete(sender, commandLine.substring(0, space).toLowerCase(Locale.ROOT), args);
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public StandInConsoleSender console() {
        return console;
    }

    // Factories

    @Override
    public String getBukkitVersion() {
        // This is a fixed string, while a real server reports the API version of the build it is
        // running.
        return BUKKIT_VERSION;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public ItemFactory getItemFactory() {
        return StandInItemFactory.instance();
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, InventoryType type, String title) {
        return new StandInInventory(owner, type, title);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        return new StandInInventory(owner, size, title);
    }

    @Override
    public Iterator<Recipe> recipeIterator() {
        // Only the furnace recipes from VanillaRecipes are returned, while a real server's
        // iterator covers every registered recipe, including crafting recipes.
        return new ArrayList<Recipe>(VanillaRecipes.furnaceRecipes()).iterator();
    }

    @Override
    public PlayerProfile createPlayerProfile(UUID uniqueId, String name) {
        return new StandInPlayerProfile(uniqueId, name);
    }

    @Override
    public PlayerProfile createPlayerProfile(UUID uniqueId) {
        return new StandInPlayerProfile(uniqueId, null);
    }

    /** Server log lines as a console shows them: "[12:00:00 INFO]: message". */
    private static final class ConsoleLogHandler extends Handler {
        private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

        ConsoleLogHandler() {
            setFormatter(new Formatter() {
                @Override
                public String format(LogRecord record) {
                    StringBuilder line = new StringBuilder("[").append(LocalTime.now().format(TIME)).append(' ')
                            .append(record.getLevel().getName()).append("]: ").append(formatMessage(record));
                    if (record.getThrown() != null) {
                        StringWriter trace = new StringWriter();
                        record.getThrown().printStackTrace(new PrintWriter(trace));
                        line.append(System.lineSeparator()).append(trace.toString().stripTrailing());
                    }
                    return line.append(System.lineSeparator()).toString();
                }
            });
        }

        @Override
        public synchronized void publish(LogRecord record) {
            if (isLoggable(record)) {
                System.out.print(getFormatter().format(record));
                System.out.flush();
            }
        }

        @Override
        public void flush() {
            System.out.flush();
        }

        @Override
        public void close() {
        }
    }
}
