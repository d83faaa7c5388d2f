package hu.evviro.vhoppers.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps a config file on disk complete. A missing file is copied from the jar; an existing one
 * gets every key of the bundled file that it lacks, while the values already on disk are kept.
 */
public final class YamlDefaults {
    private YamlDefaults() {
    }

    /**
     * The file on disk has the resource's name and sits in the data folder, as saveResource
     * would put it.
     */
    public static void merge(JavaPlugin plugin, String resource) {
        merge(plugin, resource, new File(plugin.getDataFolder(), resource));
    }

    public static void merge(JavaPlugin plugin, String resource, File target) {
        YamlConfiguration defaults;
        try (InputStream in = plugin.getResource(resource)) {
            // Without a bundled file there is nothing to copy or merge, and the readers use the
            // fallbacks in the code.
            if (in == null) {
                return;
            }
            if (!target.exists()) {
                File parent = target.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                // A fresh copy already holds every key, comments included, so nothing is merged.
                Files.copy(in, target.toPath());
                return;
            }
            Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            defaults = YamlConfiguration.loadConfiguration(reader);
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not copy the bundled " + resource + ": " + ex.getMessage());
            return;
        }

        YamlConfiguration current = new YamlConfiguration();
        try {
            current.load(target);
        } catch (IOException | InvalidConfigurationException ex) {
            // A file that does not parse is left alone. Saving the defaults over it would throw
            // the owner's values away.
            plugin.getLogger().warning("Could not read " + target.getName() + ", so its missing defaults were not added: " + ex.getMessage());
            return;
        }

        boolean changed = false;
        for (String path : defaults.getKeys(true)) {
            // Only values are copied. Setting a value creates its parent sections, so a section
            // the owner removed comes back only with the keys it is missing.
            if (defaults.isConfigurationSection(path) || current.contains(path)) {
                continue;
            }
            current.set(path, defaults.get(path));
            changed = true;
        }
        // An untouched file is not rewritten, so its layout and comments stay as the owner left
        // them.
        if (!changed) {
            return;
        }
        try {
            current.save(target);
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not save the defaults added to " + target.getName() + ": " + ex.getMessage());
        }
    }
}
