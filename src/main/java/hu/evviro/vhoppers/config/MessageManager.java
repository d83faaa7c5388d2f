package hu.evviro.vhoppers.config;

import hu.evviro.vhoppers.VHoppersPlugin;
import hu.evviro.vhoppers.util.TextUtil;

import java.io.File;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Chat texts from messages.yml. A message is a string or a list of lines (joined by newlines),
 * {name} tokens are replaced from the caller's map, and '&' codes are turned into colours only
 * when the text is sent.
 */
public final class MessageManager {
    private static final String FILE = "messages.yml";

    private final VHoppersPlugin plugin;
    private volatile FileConfiguration messages;

    public MessageManager(VHoppersPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        // New message keys from an update are added to the owner's file before it is read.
        YamlDefaults.merge(plugin, FILE);
        messages = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), FILE));
    }

    public void send(CommandSender sender, String key) {
        send(sender, key, Map.of());
    }

    /**
     * An empty message in messages.yml switches that message off.
     */
    public void send(CommandSender sender, String key, Map<String, String> placeholders) {
        String text = raw(key, placeholders);
        if (text.isEmpty()) {
            return;
        }
        sender.sendMessage(TextUtil.color(prefix() + text));
    }

    /**
     * The template with '&' codes left in, for callers that colour it themselves or put it into a
     * longer text. A missing key gives the key itself, so the gap shows instead of a null.
     */
    public String raw(String key) {
        return raw(key, Map.of());
    }

    public String raw(String key, Map<String, String> placeholders) {
        String text = template(key);
        if (placeholders == null) {
            return text;
        }
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            text = text.replace("{" + entry.getKey() + "}", entry.getValue() == null ? "" : entry.getValue());
        }
        return text;
    }

    /**
     * The same text send would deliver, for callers that send it themselves.
     */
    public String prefixed(String key) {
        return TextUtil.color(prefix() + raw(key));
    }

    private String prefix() {
        return messages.getString("prefix", "");
    }

    private String template(String key) {
        if (messages.isList(key)) {
            return String.join("\n", messages.getStringList(key));
        }
        return messages.getString(key, key);
    }
}
