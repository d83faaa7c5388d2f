// Stand-in support: the live GlowingBlocks stand-ins, so the console can print which block glows for
// which player in which colour (`plugin GlowingBlocks print [player]`).
package standin.plugins;

import hu.evviro.vhoppers.libs.skytasul.glowingentities.GlowingBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;

public final class GlowState {

    private static final Set<GlowingBlocks> LIVE = ConcurrentHashMap.newKeySet();

    private GlowState() {
    }

    public static void register(GlowingBlocks blocks) {
        LIVE.add(blocks);
    }

    public static void unregister(GlowingBlocks blocks) {
        LIVE.remove(blocks);
    }

    static String command(List<String> args) {
        if (!ConsoleArgs.verb(args).equals("print")) {
            return "GlowingBlocks: usage: print [player]";
        }
        String only = args.size() > 1 ? args.get(1) : null;
        List<String> lines = new ArrayList<>();
        for (GlowingBlocks blocks : LIVE) {
            for (Map.Entry<String, Map<String, ChatColor>> entry : blocks.glowing().entrySet()) {
                if (only == null || only.equalsIgnoreCase(entry.getKey())) {
                    Map<String, String> colours = new TreeMap<>();
                    entry.getValue().forEach((block, colour) -> colours.put(block, colour.name()));
                    lines.add(entry.getKey() + " sees " + colours + " (" + blocks.plugin().getName() + ")");
                }
            }
        }
        if (LIVE.isEmpty()) {
            return "GlowingBlocks: not in use";
        }
        return "GlowingBlocks: " + (lines.isEmpty() ? "nothing glows" + (only == null ? "" : " for " + only) : String.join("; ", lines));
    }
}
