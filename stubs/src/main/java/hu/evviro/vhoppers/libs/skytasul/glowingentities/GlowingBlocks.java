// Stand-in for GlowingEntities' GlowingBlocks (fr.skytasul.glowingentities.GlowingBlocks as relocated into the
// VHoppers jar). The real one sends packets through a running Paper server's internals; this one remembers
// which block glows for which player in which colour (printed by `plugin GlowingBlocks print`).
package hu.evviro.vhoppers.libs.skytasul.glowingentities;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import standin.plugins.GlowState;

public class GlowingBlocks {

    private final Plugin plugin;
    /** player -> "world;x;y;z" -> colour */
    private final Map<UUID, Map<String, ChatColor>> glowing = new ConcurrentHashMap<>();
    private final Map<UUID, String> names = new ConcurrentHashMap<>();
    private volatile boolean enabled = true;

    public GlowingBlocks(Plugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        GlowState.register(this);
    }

    /**
     * The declared ReflectiveOperationException is never thrown in this stub; the library's own
     * method may throw it when its reflection fails.
     */
    public void setGlowing(Location block, Player receiver, ChatColor color) throws ReflectiveOperationException {
        check(block, receiver);
        Objects.requireNonNull(color, "color");
        names.put(receiver.getUniqueId(), receiver.getName());
        glowing.computeIfAbsent(receiver.getUniqueId(), id -> new ConcurrentHashMap<>()).put(key(block), color);
    }

    public void unsetGlowing(Location block, Player receiver) throws ReflectiveOperationException {
        check(block, receiver);
        Map<String, ChatColor> blocks = glowing.get(receiver.getUniqueId());
        if (blocks != null) {
            blocks.remove(key(block));
            if (blocks.isEmpty()) {
                glowing.remove(receiver.getUniqueId());
            }
        }
    }

    public void disable() {
        enabled = false;
        glowing.clear();
        GlowState.unregister(this);
    }

    /** What the console prints: each player's glowing blocks and colours. */
    public Map<String, Map<String, ChatColor>> glowing() {
        Map<String, Map<String, ChatColor>> byName = new ConcurrentHashMap<>();
        glowing.forEach((id, blocks) -> byName.put(names.getOrDefault(id, id.toString()), Map.copyOf(blocks)));
        return byName;
    }

    public Plugin plugin() {
        return plugin;
    }

    private void check(Location block, Player receiver) {
        if (!enabled) {
            throw new IllegalStateException("GlowingBlocks has been disabled");
        }
        Objects.requireNonNull(block, "block");
        Objects.requireNonNull(block.getWorld(), "block world");
        Objects.requireNonNull(receiver, "receiver");
    }

    private static String key(Location block) {
        return block.getWorld().getName() + ";" + block.getBlockX() + ";" + block.getBlockY() + ";" + block.getBlockZ();
    }
}
