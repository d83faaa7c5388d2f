/*
 * Handles the player command: trust and untrust change who has access to the hopper the player is
 * looking at, and list counts the player's own hoppers. Console senders get no reply, and every
 * path returns true so Bukkit never prints its usage line.
 */
package hu.evviro.vhoppers.command;

import hu.evviro.vhoppers.VHoppersPlugin;
import hu.evviro.vhoppers.hopper.CustomHopper;
import hu.evviro.vhoppers.util.PermissionUtil;

import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

@RequiredArgsConstructor
public final class VHopperCommand implements CommandExecutor {
    private final VHoppersPlugin plugin;

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String[] args) {
        if (args.length == 0) { plugin.messages().send(sender, "player-help", Map.of("label", label)); return true; }
        switch (args[0].toLowerCase()) {
            case "trust" -> trust(sender, args, true);
            case "untrust" -> trust(sender, args, false);
            case "list" -> list(sender);
            default -> plugin.messages().send(sender, "player-unknown-command", Map.of("label", label));
        }
        return true;
    }

    private void trust(CommandSender sender, String[] args, boolean add) {
        if (!(sender instanceof Player player)) return;
        String permission = add ? "vhoppers.command.trust" : "vhoppers.command.untrust";
        if (!PermissionUtil.hasAny(player, permission, "vhoppers.trust")) { plugin.messages().send(player, "no-permission"); return; }
        if (args.length < 2) { plugin.messages().send(player, add ? "trust-usage" : "untrust-usage"); return; }
        // Only the owner, or a player holding vhoppers.bypass, may change trust; in every other
        // case not-owner is sent.
        CustomHopper hopper = lookedOwnHopper(player);
        if (hopper == null) { plugin.messages().send(player, "not-owner"); return; }
        // The name is resolved to a UUID even when that player is offline.
        UUID uuid = Bukkit.getOfflinePlayer(args[1]).getUniqueId();
        // Untrusting removes the UUID straight from the trusted collection, while trusting goes
        // through access.
        if (add) hopper.access(uuid); else hopper.trusted().remove(uuid);
        // The hopper is saved after each change so the trust list is persisted.
        plugin.dataManager().save(hopper);
        plugin.messages().send(player, add ? "player-trusted" : "player-untrusted");
    }

    private void list(CommandSender sender) {
        if (!(sender instanceof Player player)) return;
        if (!PermissionUtil.has(player, "vhoppers.command.list")) { plugin.messages().send(player, "no-permission"); return; }
        // Scans every loaded hopper and counts those whose owner is this player.
        long count = plugin.hopperManager().all().stream().filter(h -> h.owner().equals(player.getUniqueId())).count();
        plugin.messages().send(player, "hopper-list-count", Map.of("count", String.valueOf(count)));
    }

    private CustomHopper lookedOwnHopper(Player player) {
        CustomHopper hopper = lookedHopper(player);
        if (hopper == null) return null;
        return hopper.isOwner(player.getUniqueId()) || PermissionUtil.has(player, "vhoppers.bypass") ? hopper : null;
    }
    private CustomHopper lookedHopper(Player player) { Block block = player.getTargetBlockExact(5); return block != null && block.getType() == Material.HOPPER ? plugin.hopperManager().get(block) : null; }
}
