// Stand-in server implementation of org.bukkit.plugin.PluginManager: loads a plug-in from a jar or a
// classes directory (plugin.yml, a URLClassLoader under the stand-in's own loader), enables and
// disables plug-ins, keeps the permissions they declare, and runs the event bus: @EventHandler
// methods called in priority order, cancelled events skipped where ignoreCancelled asks for it.
package standin.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.zip.ZipEntry;

import org.bukkit.command.Command;
import org.bukkit.command.PluginCommandYamlParser;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInServer;
import standin.scheduler.StandInScheduler;

public final class StandInPluginManager implements PluginManager {
    private final StandInServer server;
    private final File pluginsFolder;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Set<Plugin> builtIn = Collections.newSetFromMap(new HashMap<>());
    private final List<Plugin> enableOrder = new ArrayList<>();
    private final Map<String, Permission> permissions = new HashMap<>();
    private final List<URLClassLoader> loaders = new ArrayList<>();

    public StandInPluginManager(StandInServer server, File pluginsFolder) {
        this.server = server;
        this.pluginsFolder = pluginsFolder;
    }

    // Loading

    /** Loads (onLoad) the plug-in in a jar or a classes directory holding plugin.yml; not enabled yet. */
    public synchronized JavaPlugin loadPlugin(File file) throws InvalidDescriptionException, IOException, ReflectiveOperationException {
        PluginDescriptionFile description = readDescription(file);
        if (getPlugin(description.getName()) != null) {
            throw new IllegalStateException("A plug-in named " + description.getName() + " is already loaded");
        }
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, StandInPluginManager.class.getClassLoader());
        loaders.add(loader);
        // The depend list in plugin.yml is not checked here; Bukkit's Java plug-in loader throws
        // UnknownDependencyException when a listed dependency is not loaded.
        Class<?> mainClass = Class.forName(description.getMain(), true, loader);
        if (!JavaPlugin.class.isAssignableFrom(mainClass)) {
            throw new InvalidDescriptionException("main class `" + description.getMain() + "' does not extend JavaPlugin");
        }
        JavaPlugin plugin = (JavaPlugin) mainClass.getDeclaredConstructor().newInstance();
        register(plugin, description, file, loader);
        return plugin;
    }

    /** Adds and enables one of the other plug-ins' stand-ins under the plug-in's own name. */
    public synchronized JavaPlugin enableBuiltIn(JavaPlugin plugin, String name, String version) {
        PluginDescriptionFile description = new PluginDescriptionFile(name, version, plugin.getClass().getName());
        register(plugin, description, null, plugin.getClass().getClassLoader());
        builtIn.add(plugin);
        enablePlugin(plugin);
        return plugin;
    }

    private void register(JavaPlugin plugin, PluginDescriptionFile description, File file, ClassLoader loader) {
        plugin.init(server, description, new File(pluginsFolder, description.getName()), file, loader);
        plugins.put(description.getName().toLowerCase(Locale.ROOT), plugin);
        // Permissions and commands are registered when the plug-in is loaded, while CraftServer
        // registers them when it enables the plug-in, so here they exist before onEnable runs.
        for (Permission permission : description.getPermissions()) {
            try {
                addPermission(permission);
            } catch (IllegalArgumentException ex) {
                server.getLogger().warning("Plugin " + description.getFullName() + " tried to register permission '" + permission.getName() + "' but it's already registered");
            }
        }
        for (Command command : PluginCommandYamlParser.parse(plugin)) {
            server.registerCommand(description.getName(), command);
        }
        try {
            plugin.onLoad();
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error initializing plugin '" + description.getFullName() + "'", ex);
        }
    }

    private static PluginDescriptionFile readDescription(File file) throws IOException, InvalidDescriptionException {
        if (file.isDirectory()) {
            File yml = new File(file, "plugin.yml");
            if (!yml.isFile()) {
                throw new InvalidDescriptionException("Folder does not contain plugin.yml: " + file);
            }
            try (InputStream in = Files.newInputStream(yml.toPath())) {
                return new PluginDescriptionFile(in);
            }
        }
        try (JarFile jar = new JarFile(file)) {
            ZipEntry entry = jar.getEntry("plugin.yml");
            if (entry == null) {
                throw new InvalidDescriptionException("Jar does not contain plugin.yml: " + file);
            }
            try (InputStream in = jar.getInputStream(entry)) {
                return new PluginDescriptionFile(in);
            }
        }
    }

    // Enabling

    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        server.getLogger().info("[" + plugin.getName() + "] Enabling " + plugin.getDescription().getFullName());
        try {
            // No PluginEnableEvent is called, unlike Bukkit's Java plug-in loader, which calls it
            // after onEnable; and a plug-in whose onEnable throws is disabled again here, while
            // that loader only logs the error and leaves it enabled.
            setEnabled(plugin, true);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName() + " (Is it up to date?)", ex);
            disablePlugin(plugin);
            return;
        }
        synchronized (this) {
            enableOrder.remove(plugin);
            enableOrder.add(plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            server.getLogger().info("[" + plugin.getName() + "] Disabling " + plugin.getDescription().getFullName());
            try {
                // No PluginDisableEvent is called before onDisable, as Bukkit's Java plug-in
                // loader does.
                setEnabled(plugin, false);
            } catch (Throwable ex) {
                server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), ex);
            }
        }
        StandInScheduler.get().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
        synchronized (this) {
            enableOrder.remove(plugin);
        }
    }

    /** Disables every plug-in, the last enabled first, and closes their class loaders. */
    public void disablePlugins() {
        List<Plugin> order;
        synchronized (this) {
            order = new ArrayList<>(enableOrder);
        }
        Collections.reverse(order);
        for (Plugin plugin : order) {
            disablePlugin(plugin);
        }
        synchronized (this) {
            for (URLClassLoader loader : loaders) {
                try {
                    loader.close();
                } catch (IOException ignored) {
                    // Nothing left to run from it.
                }
            }
            loaders.clear();
        }
    }

    /** JavaPlugin#setEnabled is protected, as in Bukkit, where only the plug-in loader calls it. */
    private static void setEnabled(Plugin plugin, boolean enabled) throws Throwable {
        try {
            Method method = JavaPlugin.class.getDeclaredMethod("setEnabled", boolean.class);
            method.setAccessible(true);
            method.invoke(plugin, enabled);
        } catch (InvocationTargetException ex) {
            throw ex.getCause();
        }
    }

    // Lookup

    @Override
    public synchronized Plugin getPlugin(String name) {
        return name == null ? null : plugins.get(name.replace(' ', '_').toLowerCase(Locale.ROOT));
    }

    @Override
    public synchronized Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    // Permissions

    @Override
    public synchronized Permission getPermission(String name) {
        return permissions.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public synchronized void addPermission(Permission perm) {
        String name = perm.getName().toLowerCase(Locale.ROOT);
        if (permissions.containsKey(name)) {
            throw new IllegalArgumentException("The permission " + name + " is already defined!");
        }
        permissions.put(name, perm);
    }

    // Events

    @Override
    public void callEvent(Event event) {
        boolean asyncThread = StandInScheduler.isAsyncThread();
        if (event.isAsynchronous() && !asyncThread) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && asyncThread) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        for (RegisteredListener registration : event.getHandlers().getRegisteredListeners()) {
            if (!registration.getPlugin().isEnabled()) {
                continue;
            }
            try {
                registration.callEvent(event);
            } catch (EventException ex) {
                Throwable cause = ex.getCause() == null ? ex : ex.getCause();
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + registration.getPlugin().getDescription().getFullName(), cause);
            } catch (Throwable ex) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + registration.getPlugin().getDescription().getFullName(), ex);
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                server.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \"" + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> eventClass = parameters[0].asSubclass(Event.class);
            method.setAccessible(true);
            EventExecutor executor = (target, event) -> {
                if (!eventClass.isAssignableFrom(event.getClass())) {
                    return;
                }
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException ex) {
                    throw new EventException(ex.getCause());
                } catch (Throwable ex) {
                    throw new EventException(ex);
                }
            };
            handlerList(eventClass).register(new RegisteredListener(listener, executor, handler.priority(), plugin, handler.ignoreCancelled()));
        }
    }

    /** The HandlerList of the event class or of the nearest superclass declaring getHandlerList(). */
    private static HandlerList handlerList(Class<? extends Event> type) {
        Class<?> clazz = type;
        while (true) {
            try {
                Method method = clazz.getDeclaredMethod("getHandlerList");
                method.setAccessible(true);
                return (HandlerList) method.invoke(null);
            } catch (NoSuchMethodException ex) {
                Class<?> parent = clazz.getSuperclass();
                if (parent == null || parent == Event.class || !Event.class.isAssignableFrom(parent)) {
                    throw new IllegalPluginAccessException("Unable to find handler list for event " + type.getName() + ". Static getHandlerList method required!");
                }
                clazz = parent;
            } catch (ReflectiveOperationException ex) {
                throw new IllegalPluginAccessException("Unable to read the handler list of " + type.getName() + ": " + ex);
            }
        }
    }
}
