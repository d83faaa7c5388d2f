// Stand-in support: the registry of the other plug-ins' stand-ins (Vault, CoinsEngine, shops, custom
// items, stackers, VContainer, WorldGuard, Towny, PlaceholderAPI, HeadDatabase) and of the glow
// state behind the GlowingBlocks stand-in. The server enables a stand-in by name before VHoppers
// starts; the stand-in APIs read the state of the instance created last.
package standin.plugins;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.bukkit.plugin.java.JavaPlugin;

public final class StandInPlugins {

    private static final Map<String, Supplier<JavaPlugin>> FACTORIES = Map.ofEntries(
            Map.entry("Vault", VaultStandIn::new),
            Map.entry("CoinsEngine", CoinsEngineStandIn::new),
            Map.entry("ShopGUIPlus", ShopGuiPlusStandIn::new),
            Map.entry("EconomyShopGUI", EconomyShopGuiStandIn::new),
            Map.entry("ItemsAdder", ItemsAdderStandIn::new),
            Map.entry("Oraxen", OraxenStandIn::new),
            Map.entry("MythicMobs", MythicMobsStandIn::new),
            Map.entry("WildStacker", WildStackerStandIn::new),
            Map.entry("RoseStacker", RoseStackerStandIn::new),
            Map.entry("VortexStacker", VortexStackerStandIn::new),
            Map.entry("VContainer", VContainerStandIn::new),
            Map.entry("WorldGuard", WorldGuardStandIn::new),
            Map.entry("Towny", TownyStandIn::new),
            Map.entry("PlaceholderAPI", PlaceholderApiStandIn::new),
            Map.entry("HeadDatabase", HeadDatabaseStandIn::new));

    /** Not a plug-in: the relocated GlowingBlocks library, whose state the console prints. */
    public static final String GLOWING_BLOCKS = "GlowingBlocks";

    private static final Map<String, JavaPlugin> CREATED = new ConcurrentHashMap<>();

    private StandInPlugins() {
    }

    /** The plug-in names a stand-in exists for, sorted. */
    public static List<String> names() {
        return FACTORIES.keySet().stream().sorted().toList();
    }

    /** A fresh stand-in (fresh state) for the plug-in, or null for an unknown name. */
    public static JavaPlugin create(String name) {
        String known = canonical(name);
        if (known == null) {
            return null;
        }
        JavaPlugin plugin = FACTORIES.get(known).get();
        CREATED.put(known, plugin);
        return plugin;
    }

    /** Console: `plugin <Name> <args...>`. */
    public static String command(String name, List<String> args) {
        if (GLOWING_BLOCKS.equalsIgnoreCase(name)) {
            return GlowState.command(args);
        }
        if ("list".equalsIgnoreCase(name)) {
            List<String> enabled = names().stream().filter(n -> CREATED.containsKey(n) && CREATED.get(n).isEnabled()).toList();
            return "Stand-ins: " + String.join(", ", names()) + ", " + GLOWING_BLOCKS + "; enabled: " + (enabled.isEmpty() ? "none" : String.join(", ", enabled));
        }
        String known = canonical(name);
        if (known == null) {
            return "Unknown plug-in stand-in '" + name + "'; known: " + String.join(", ", names()) + ", " + GLOWING_BLOCKS;
        }
        JavaPlugin plugin = CREATED.get(known);
        if (plugin == null) {
            return known + " is not loaded (start the server with --with " + known + ")";
        }
        try {
            return known + ": " + ((StandInPlugin) plugin).state().command(args);
        } catch (RuntimeException ex) {
            return known + ": bad input (" + ex.getMessage() + ")";
        }
    }

    /**
     * The state of the plug-in's stand-in, for its API classes. Throws like an API whose plug-in
     * is absent when the stand-in was never created or is not enabled (left over from an earlier
     * server in the same JVM, or disabled).
     */
    public static <T extends StandInState> T state(String name, Class<T> type) {
        JavaPlugin plugin = CREATED.get(name);
        if (plugin == null || !plugin.isEnabled()) {
            throw new IllegalStateException(name + " is not enabled");
        }
        return type.cast(((StandInPlugin) plugin).state());
    }

    private static String canonical(String name) {
        if (name == null) {
            return null;
        }
        for (String known : FACTORIES.keySet()) {
            if (known.toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT))) {
                return known;
            }
        }
        return null;
    }
}
