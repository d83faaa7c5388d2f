/*
 * Suggests arguments for the admin command or the player command, chosen by the admin flag passed
 * in at construction. Each argument position mirrors how the matching executor reads args,
 * including the two layouts of "module give". An empty list is returned wherever nothing fits.
 */
package hu.evviro.vhoppers.command;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@RequiredArgsConstructor
public final class VHopperTabCompleter implements TabCompleter {
    private final boolean admin;

    @Override @Nullable public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, String[] args) {
        return admin ? adminCompletions(args) : playerCompletions(args);
    }

    private List<String> playerCompletions(String[] args) {
        if (args.length == 1) return List.of("trust", "untrust", "list");
        if (args.length == 2 && (args[0].equalsIgnoreCase("trust") || args[0].equalsIgnoreCase("untrust"))) return Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
        return List.of();
    }

    private List<String> adminCompletions(String[] args) {
        if (args.length == 1) return List.of("give", "module", "reload", "debug", "inspect");
        if (args.length == 2 && args[0].equalsIgnoreCase("give")) return Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
        if (args.length == 2 && args[0].equalsIgnoreCase("module")) return List.of("give");
        // Past this point only "module give ..." has further suggestions.
        if (!args[0].equalsIgnoreCase("module") || args.length < 3 || !args[1].equalsIgnoreCase("give")) return List.of();
        // Both player names and module names are offered, because either may come third.
        if (args.length == 3) return concat(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(), modules());
        // If args[2] was a module name, amounts come next. Otherwise args[2] was a player name and
        // the module names are suggested.
        if (args.length == 4) return modules().contains(args[2].toLowerCase()) ? List.of("1", "8", "16", "64") : modules();
        // Seller multipliers follow the amount: at position 5 when the type came third, and at
        // position 6 when a player name came first.
        if (args.length == 5 && args[2].equalsIgnoreCase("seller")) return List.of("1", "1.5", "2", "5.5");
        if (args.length == 6 && args[3].equalsIgnoreCase("seller")) return List.of("1", "1.5", "2", "5.5");
        return List.of();
    }

    private List<String> modules() { return List.of("collector", "dealer", "void", "smelter", "compressor", "seller"); }

    private List<String> concat(List<String> first, List<String> second) {
        // Builds a new list so neither input list is changed.
        ArrayList<String> result = new ArrayList<>(first);
        result.addAll(second);
        return result;
    }
}
