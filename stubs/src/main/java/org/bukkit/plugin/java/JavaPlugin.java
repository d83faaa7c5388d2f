// Stand-in for the Bukkit API class org.bukkit.plugin.java.JavaPlugin: data folder, config.yml with
// the jar's defaults, resources, commands from plugin.yml and the enabled flag. The stand-in plugin
// manager creates the instance, then hands it its context through init().
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLogger;

public abstract class JavaPlugin implements Plugin {
    private boolean isEnabled = false;
    private Server server;
    private File file;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader classLoader;
    private FileConfiguration newConfig;
    private File configFile;
    private Logger logger;

    /**
     * Unlike Bukkit's constructor, which throws IllegalStateException unless a plug-in class
     * loader loaded the class, this one does nothing, so every field stays null until init runs
     * and getName or getCommand throw NullPointerException before that.
     */
    public JavaPlugin() {
    }

    /** Called once by the plugin manager before onLoad. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, File file, ClassLoader classLoader) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
        this.classLoader = classLoader;
        this.configFile = new File(dataFolder, "config.yml");
        this.logger = new PluginLogger(this);
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final boolean isEnabled() {
        return isEnabled;
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public FileConfiguration getConfig() {
        if (newConfig == null) {
            reloadConfig();
        }
        return newConfig;
    }

    @Override
    public void reloadConfig() {
        newConfig = YamlConfiguration.loadConfiguration(configFile);
        InputStream defConfigStream = getResource("config.yml");
        if (defConfigStream != null) {
            newConfig.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defConfigStream, StandardCharsets.UTF_8)));
        }
    }

    @Override
    public void saveDefaultConfig() {
        if (!configFile.exists()) {
            saveResource("config.yml", false);
        }
    }

    @Override
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null) {
            throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in " + file);
        }
        File outFile = new File(dataFolder, resourcePath);
        try (in) {
            if (outFile.exists() && !replace) {
                logger.log(Level.WARNING, "Could not save " + outFile.getName() + " to " + outFile + " because " + outFile.getName() + " already exists.");
                return;
            }
            Files.createDirectories(outFile.getParentFile().toPath());
            try (OutputStream out = Files.newOutputStream(outFile.toPath())) {
                in.transferTo(out);
            }
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, ex);
        }
    }

    @Override
    public InputStream getResource(String filename) {
        if (filename == null) {
            throw new IllegalArgumentException("Filename cannot be null");
        }
        try {
            URL url = getClassLoader().getResource(filename);
            if (url == null) {
                return null;
            }
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException ex) {
            return null;
        }
    }

    protected final ClassLoader getClassLoader() {
        return classLoader;
    }

    /** Called by the plugin manager; runs onEnable or onDisable when the flag changes. */
    protected final void setEnabled(boolean enabled) {
        if (isEnabled != enabled) {
            isEnabled = enabled;
            if (isEnabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    /** The command of this plug-in declared in plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        String alias = name.toLowerCase(java.util.Locale.ROOT);
        PluginCommand command = getServer().getPluginCommand(alias);
        if (command == null || command.getPlugin() != this) {
            command = getServer().getPluginCommand(description.getName().toLowerCase(java.util.Locale.ROOT) + ":" + alias);
        }
        if (command != null && command.getPlugin() == this) {
            return command;
        }
        return null;
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public String toString() {
        return description.getFullName();
    }

    /**
     * The plug-in whose class loader loaded the class. Where several plug-ins share one class
     * loader (the stand-ins, or a plug-in loaded from a classes directory already on the class
     * path), the plug-in whose main class's package holds the class wins, then the only plug-in
     * that is not a stand-in.
     */
    public static JavaPlugin getProvidingPlugin(Class<?> clazz) {
        // Bukkit takes the plug-in straight from the class's plug-in class loader and throws for
        // any other loader; this stub instead searches the plug-ins the manager lists, in the
        // order it lists them.
        List<JavaPlugin> sameLoader = new ArrayList<>();
        List<JavaPlugin> loaded = new ArrayList<>();
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            if (!(plugin instanceof JavaPlugin javaPlugin)) {
                continue;
            }
            loaded.add(javaPlugin);
            String mainPackage = javaPlugin.getClass().getPackageName();
            // A package match returns at once, ahead of any loader match: with main class
            // a.b.Main, class a.b.util.C gives that plug-in, while a.bc.D does not, because of the
            // added dot.
            if (clazz.getName().startsWith(mainPackage + ".")) {
                return javaPlugin;
            }
            if (javaPlugin.getClassLoader() == clazz.getClassLoader()) {
                sameLoader.add(javaPlugin);
            }
        }
        if (sameLoader.size() == 1) {
            return sameLoader.get(0);
        }
        // Bukkit has no such fallback: here, when not exactly one plug-in shares the loader, the
        // lone plug-in whose class lies outside the standin package wins, among all listed
        // plug-ins if none of the same-loader ones qualify.
        Predicate<JavaPlugin> notStandIn = plugin -> !plugin.getClass().getName().startsWith("standin.");
        List<JavaPlugin> notStandIns = sameLoader.stream().filter(notStandIn).toList();
        if (notStandIns.isEmpty()) {
            notStandIns = loaded.stream().filter(notStandIn).toList();
        }
        if (notStandIns.size() == 1) {
            return notStandIns.get(0);
        }
        throw new IllegalArgumentException(clazz + " is not provided by a plug-in");
    }
}
