// Stand-in for PlaceholderAPI's static facade me.clip.placeholderapi.PlaceholderAPI (VHoppers reaches
// setPlaceholders by reflection; values from standin.plugins.PlaceholderApiStandIn).
package me.clip.placeholderapi;

import org.bukkit.OfflinePlayer;

import standin.plugins.Placeholders;
import standin.plugins.StandInPlugins;

public final class PlaceholderAPI {

    private PlaceholderAPI() {
    }

    /** Replaces each known %placeholder% in the text; unknown ones stay as typed. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        return StandInPlugins.state("PlaceholderAPI", Placeholders.class).apply(player, text);
    }
}
