// Stand-in for the Bukkit API class org.bukkit.command.PluginCommandYamlParser: the commands a
// plug-in declares in plugin.yml (description, usage, aliases, permission).
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;

public class PluginCommandYamlParser {

    public static List<Command> parse(Plugin plugin) {
        List<Command> pluginCmds = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : plugin.getDescription().getCommands().entrySet()) {
            if (entry.getKey().contains(":")) {
                plugin.getLogger().severe("Could not load command " + entry.getKey() + " for plugin " + plugin.getName() + ": Illegal Characters");
                continue;
            }
            PluginCommand newCmd = new PluginCommand(entry.getKey(), plugin);
            Object description = entry.getValue().get("description");
            Object usage = entry.getValue().get("usage");
            Object aliases = entry.getValue().get("aliases");
            Object permission = entry.getValue().get("permission");
            if (description != null) {
                newCmd.setDescription(description.toString());
            }
            if (usage != null) {
                newCmd.setUsage(usage.toString());
            }
            List<String> aliasList = new ArrayList<>();
            if (aliases instanceof List<?> list) {
                for (Object alias : list) {
                    // An alias containing ':' is dropped silently here, whereas Bukkit also logs a
                    // severe "Illegal Characters" message for it.
                    if (!alias.toString().contains(":")) {
                        aliasList.add(alias.toString());
                    }
                }
            } else if (aliases != null && !aliases.toString().contains(":")) {
                aliasList.add(aliases.toString());
            }
            newCmd.setAliases(aliasList);
            if (permission != null) {
                newCmd.setPermission(permission.toString());
            }
            pluginCmds.add(newCmd);
        }
        return pluginCmds;
    }
}
