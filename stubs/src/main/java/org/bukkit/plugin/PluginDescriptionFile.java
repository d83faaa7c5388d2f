// Stand-in for the Bukkit API class org.bukkit.plugin.PluginDescriptionFile: plugin.yml read with
// SnakeYAML (name, version, main, description, depend/softdepend, commands, permissions).
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private String name;
    private String main;
    private String version;
    private String description;
    private List<String> depend = List.of();
    private List<String> softDepend = List.of();
    private Map<String, Map<String, Object>> commands = Map.of();
    private List<Permission> permissions = List.of();

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        this(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }

    public PluginDescriptionFile(Reader reader) throws InvalidDescriptionException {
        Object loaded;
        try {
            loaded = new Yaml().load(reader);
        } catch (RuntimeException ex) {
            throw new InvalidDescriptionException(ex, "plugin.yml is not valid YAML");
        }
        if (!(loaded instanceof Map<?, ?> map)) {
            throw new InvalidDescriptionException("plugin.yml is not a map");
        }
        loadMap(map);
    }

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        this.name = pluginName.replace(' ', '_');
        this.version = pluginVersion;
        this.main = mainClass;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }

    public String getFullName() {
        return name + " v" + version;
    }

    /**
     * Only name, version, main, description, depend, softdepend, commands and permissions are
     * read; Bukkit also reads other keys, such as api-version, load, authors and prefix, which
     * this stub ignores.
     */
    private void loadMap(Map<?, ?> map) throws InvalidDescriptionException {
        name = required(map, "name").replace(' ', '_');
        if (!name.matches("^[A-Za-z0-9 _.-]+$")) {
            throw new InvalidDescriptionException("name '" + name + "' contains invalid characters.");
        }
        version = required(map, "version");
        main = required(map, "main");
        if (main.startsWith("org.bukkit.")) {
            throw new InvalidDescriptionException("main may not be within the org.bukkit namespace");
        }
        description = map.get("description") == null ? null : String.valueOf(map.get("description"));
        depend = stringList(map.get("depend"));
        softDepend = stringList(map.get("softdepend"));
        commands = readCommands(map.get("commands"));
        permissions = readPermissions(map.get("permissions"));
    }

    private static String required(Map<?, ?> map, String key) throws InvalidDescriptionException {
        Object value = map.get(key);
        if (value == null) {
            throw new InvalidDescriptionException(key + " is not defined");
        }
        return String.valueOf(value);
    }

    private static List<String> stringList(Object value) {
        if (value == null) {
            return List.of();
        }
        // A single scalar becomes a one-name list in this stub, and a null list entry becomes the
        // name "null"; Bukkit requires a list of names and throws InvalidDescriptionException in
        // both cases.
        if (value instanceof List<?> list) {
            List<String> result = new ArrayList<>();
            for (Object entry : list) {
                result.add(String.valueOf(entry).replace(' ', '_'));
            }
            return Collections.unmodifiableList(result);
        }
        return List.of(String.valueOf(value).replace(' ', '_'));
    }

    private static Map<String, Map<String, Object>> readCommands(Object value) throws InvalidDescriptionException {
        if (value == null) {
            return Map.of();
        }
        if (!(value instanceof Map<?, ?> map)) {
            throw new InvalidDescriptionException("commands are of wrong type");
        }
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Map<String, Object> command = new LinkedHashMap<>();
            if (entry.getValue() instanceof Map<?, ?> properties) {
                for (Map.Entry<?, ?> property : properties.entrySet()) {
                    command.put(String.valueOf(property.getKey()), property.getValue());
                }
            }
            result.put(String.valueOf(entry.getKey()), Collections.unmodifiableMap(command));
        }
        return Collections.unmodifiableMap(result);
    }

    private static List<Permission> readPermissions(Object value) throws InvalidDescriptionException {
        if (value == null) {
            return List.of();
        }
        if (!(value instanceof Map<?, ?> map)) {
            throw new InvalidDescriptionException("permissions are of the wrong type");
        }
        List<Permission> result = new ArrayList<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String node = String.valueOf(entry.getKey());
            Map<?, ?> properties = entry.getValue() instanceof Map<?, ?> m ? m : Map.of();
            String description = properties.get("description") == null ? "" : String.valueOf(properties.get("description"));
            PermissionDefault def = Permission.DEFAULT_PERMISSION;
            if (properties.get("default") != null) {
                def = parseDefault(String.valueOf(properties.get("default")), node);
            }
            result.add(new Permission(node, description, def, children(properties.get("children"))));
        }
        return Collections.unmodifiableList(result);
    }

    private static PermissionDefault parseDefault(String value, String node) throws InvalidDescriptionException {
        switch (value.toLowerCase(Locale.ROOT).replaceAll("[^a-z!]", "")) {
            case "true":
                return PermissionDefault.TRUE;
            case "false":
                return PermissionDefault.FALSE;
            case "op":
            case "isop":
            case "operator":
            case "isoperator":
            case "admin":
            case "isadmin":
                return PermissionDefault.OP;
            case "!op":
            case "notop":
            case "!operator":
            case "notoperator":
            case "!admin":
            case "notadmin":
                return PermissionDefault.NOT_OP;
            default:
                throw new InvalidDescriptionException("'default' key contained unknown value in permission " + node);
        }
    }

    private static Map<String, Boolean> children(Object value) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        if (value instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // A child whose value is not a Boolean counts as granted in this stub; Bukkit
                // reads a map value as a nested permission definition, which it also loads as a
                // permission of its own, and rejects values of other types.
                result.put(String.valueOf(entry.getKey()), !(entry.getValue() instanceof Boolean b) || b);
            }
        } else if (value instanceof List<?> list) {
            for (Object entry : list) {
                result.put(String.valueOf(entry), true);
            }
        }
        return result;
    }
}
