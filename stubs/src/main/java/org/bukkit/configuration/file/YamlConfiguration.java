// Stand-in for the Bukkit API class org.bukkit.configuration.file.YamlConfiguration: parsing and writing
// are handed to SnakeYAML; nested maps become sections, maps tagged "==" become serialisable objects.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    private static final String BLANK_CONFIG = "{}\n";

    @Override
    public String saveToString() {
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setIndent(options().indent());
        dumperOptions.setWidth(options().width());
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // Comment processing is off and only the header lines are written, as "# " lines ahead of
        // the dump. Bukkit also writes comments attached to keys and reads comments back when it
        // loads.
        dumperOptions.setProcessComments(false);
        Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(dumperOptions), dumperOptions);
        StringBuilder header = new StringBuilder();
        for (String line : options().getHeader()) {
            header.append("# ").append(line).append('\n');
        }
        String dump = yaml.dump(toPlain(this));
        if (dump.equals(BLANK_CONFIG)) {
            dump = "";
        }
        return header + dump;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        LoaderOptions loaderOptions = new LoaderOptions();
        loaderOptions.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loaderOptions.setCodePointLimit(Integer.MAX_VALUE);
        Yaml yaml = new Yaml(new SafeConstructor(loaderOptions));
        Object input;
        try {
            input = yaml.load(contents);
        } catch (YAMLException ex) {
            throw new InvalidConfigurationException(ex);
        } catch (ClassCastException ex) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        map.clear();
        if (input == null) {
            return;
        }
        if (!(input instanceof Map<?, ?> values)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        convertMapsToSections(values, this);
    }

    @Override
    public YamlConfigurationOptions options() {
        if (options == null) {
            options = new YamlConfigurationOptions(this);
        }
        return (YamlConfigurationOptions) options;
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
        } catch (IOException | InvalidConfigurationException ex) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, ex);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException ex) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load configuration from stream", ex);
        }
        return config;
    }

    private void convertMapsToSections(Map<?, ?> input, ConfigurationSection section) {
        for (Map.Entry<?, ?> entry : input.entrySet()) {
            String key = String.valueOf(entry.getKey());
            Object value = fromPlain(entry.getValue());
            if (value instanceof Map<?, ?> child) {
                convertMapsToSections(child, section.createSection(key));
            } else {
                section.set(key, value);
            }
        }
    }

    /** Rebuilds serialised objects (maps tagged "==") inside lists and maps, innermost first. */
    private static Object fromPlain(Object value) {
        if (value instanceof Map<?, ?> child) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : child.entrySet()) {
                copy.put(String.valueOf(entry.getKey()), fromPlain(entry.getValue()));
            }
            if (copy.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY)) {
                try {
                    return ConfigurationSerialization.deserializeObject(copy);
                } catch (IllegalArgumentException ex) {
                    // An unknown alias or a failing deserialize leaves the plain map in place
                    // here. Bukkit instead turns that failure into an
                    // InvalidConfigurationException when it loads.
                    return copy;
                }
            }
            return copy;
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>();
            for (Object element : list) {
                copy.add(fromPlain(element));
            }
            return copy;
        }
        return value;
    }

    private static Object toPlain(Object value) {
        if (value instanceof ConfigurationSection section) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : section.getValues(false).entrySet()) {
                result.put(entry.getKey(), toPlain(entry.getValue()));
            }
            return result;
        }
        if (value instanceof ConfigurationSerializable serializable) {
            return toPlain(ConfigurationSerialization.serializeObject(serializable));
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                result.put(String.valueOf(entry.getKey()), toPlain(entry.getValue()));
            }
            return result;
        }
        if (value instanceof List<?> list) {
            List<Object> result = new ArrayList<>();
            for (Object element : list) {
                result.add(toPlain(element));
            }
            return result;
        }
        return value;
    }
}
