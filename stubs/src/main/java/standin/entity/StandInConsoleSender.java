// Stand-in server implementation of org.bukkit.command.ConsoleCommandSender: an op with every permission, whose
// messages are kept until taken (and echoed by the console program).
package standin.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachmentInfo;

public final class StandInConsoleSender implements ConsoleCommandSender {
    private final List<String> messages = new ArrayList<>();

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public synchronized void sendMessage(String message) {
        messages.add(message);
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(LegacyComponentSerializer.legacySection().serialize(message));
    }

    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, MessageType type) {
        sendMessage(message);
    }

    /**
     * The messages sent since the last call, oldest first.
     */
    public synchronized List<String> takeMessages() {
        List<String> taken = List.copyOf(messages);
        messages.clear();
        return taken;
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public void setOp(boolean value) {
        throw new UnsupportedOperationException("Cannot change operator status of server console");
    }

    // The console is an op: it has every permission except those whose default is false or not-op.
    @Override
    public boolean hasPermission(String name) {
        Permission permission = Bukkit.getServer() == null ? null : Bukkit.getPluginManager().getPermission(name.toLowerCase(Locale.ENGLISH));
        return permission == null || hasPermission(permission);
    }

    @Override
    public boolean hasPermission(Permission perm) {
        return perm.getDefault().getValue(true);
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return Set.of();
    }
}
