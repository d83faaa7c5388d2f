/*
 * Reads the storage settings from the "storage" section of database.yml in the plugin data folder,
 * loaded with Configurate. Each accessor reads one key and substitutes its own default when the
 * key is absent. A load failure is logged and leaves an empty tree, so every accessor then returns
 * its default.
 */
package hu.evviro.vhoppers.data;

import hu.evviro.vhoppers.VHoppersPlugin;
import hu.evviro.vhoppers.config.YamlDefaults;
import org.spongepowered.configurate.ConfigurationNode;
import org.spongepowered.configurate.yaml.YamlConfigurationLoader;

import java.io.File;
import java.nio.file.Path;

public final class DatabaseConfig {

    private final VHoppersPlugin plugin;
    /**
     * Replaced as a whole on each reload. It is never null after construction because the failure
     * path also assigns a node.
     */
    private ConfigurationNode root;

    public DatabaseConfig(final VHoppersPlugin plugin) {this.plugin = plugin; reload();}

    public void reload()
    {
        final File file = new File(this.plugin.getDataFolder(),"database.yml");
        // YamlDefaults.merge runs before the loader is built, so anything it writes to the file is
        // part of what gets loaded.
        YamlDefaults.merge(this.plugin,"database.yml",file);

        final Path path = file.toPath();
        final YamlConfigurationLoader loader = YamlConfigurationLoader.builder().path(path).build();

        try
        {
            this.root = loader.load();
        }
        catch(final Exception exception)
        {
            this.plugin.getLogger().severe("Failed to load database.yml with Configurate: " + exception.getMessage());
            // An empty node lets node() and string() keep working, so every accessor yields its
            // fallback.
            this.root = loader.createNode();
        }
    }

    public StorageType type() {return StorageType.from(this.string("Type","LOCAL"));}

    public String hostname() {return this.string("Hostname","127.0.0.1");}
    public int port() {return this.node("Port").getInt(3306);}
    public String username() {return this.string("Username","minecraft");}
    public String password() {return this.string("Password","");}
    public String database() {return this.string("Database","minecraft");}
    /**
     * Clamped to at least one connection, e.g. a configured 0 or -3 gives 1.
     */
    public int poolSize() {return Math.max(1,this.node("Pool Size").getInt(5));}

    public boolean useSsl() {return this.node("Use SSL").getBoolean(false);}
    public String jdbcUrl() {return this.string("Jdbc Url","");}
    public String driverClass() {return this.string("Driver Class","");}

    public String prefix() {return this.string("Prefix","vhoppers_");}

    /**
     * All keys are looked up under the top-level "storage" section, e.g. storage -> "Pool Size".
     */
    private ConfigurationNode node(final String key) {return this.root.node("storage",key);}
    private String string(final String key,final String fallback)
    {
        final String value = this.node(key).getString();
        // Only an absent key yields null, so a key that is present but set to an empty string is
        // returned as-is and the fallback is not used.
        return value == null ? fallback : value;
    }
}
