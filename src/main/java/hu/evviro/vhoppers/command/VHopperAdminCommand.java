/*
 * Handles the admin command by sending the first argument to a handler for give, module, reload,
 * debug or inspect, matched without regard to case. Each handler checks its own permission nodes
 * first and replies through message keys in plugin.messages(). The give and module paths build an
 * item, set its stack size and pass it to giveOrDrop. The debug and inspect paths act only for
 * players and read the hopper block the player is looking at. The module path first parses its
 * flexible arguments into a ModuleGiveRequest and then checks that request one field at a time.
 */
package hu.evviro.vhoppers.command;

import hu.evviro.vhoppers.VHoppersPlugin;
import hu.evviro.vhoppers.hopper.CustomHopper;
import hu.evviro.vhoppers.module.ModuleItemFactory;
import hu.evviro.vhoppers.module.ModuleType;
import hu.evviro.vhoppers.util.LocationUtil;
import hu.evviro.vhoppers.util.PermissionUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

@RequiredArgsConstructor
public final class VHopperAdminCommand implements CommandExecutor {
    private final VHoppersPlugin plugin;

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String[] args) {
        // With no subcommand the help text is sent, with the alias the sender typed filled into
        // it.
        if (args.length == 0) { plugin.messages().send(sender, "admin-help", Map.of("label", label)); return true; }
        switch (args[0].toLowerCase()) {
            case "give" -> give(sender, args, label);
            case "module" -> module(sender, args, label);
            case "reload" -> reload(sender);
            case "debug" -> debug(sender);
            case "inspect" -> inspect(sender);
            default -> plugin.messages().send(sender, "admin-unknown-command", Map.of("label", label));
        }
        // Returning true in every case stops Bukkit from also printing the usage line from the
        // plugin description.
        return true;
    }

    private void give(CommandSender sender, String[] args, String label) {
        if (!PermissionUtil.hasAny(sender, "vhoppers.command.admin.give", "vhoppers.give")) { plugin.messages().send(sender, "no-permission"); return; }
        // The target is null for a console sender that gives no name, or for an offline name; in
        // that case the sender gets both player-not-online and the usage message.
        Player target = resolveGiveTarget(sender, args);
        if (target == null) { plugin.messages().send(sender, "admin-give-usage", Map.of("label", label)); return; }
        ItemStack item = plugin.hopperManager().createHopperItem(target);
        // The amount comes from args[2] and is clamped to 1..64: "100" gives 64, and "0" or "abc"
        // gives 1.
        item.setAmount(parseAmount(resolveGiveAmount(args)));
        plugin.hopperManager().giveOrDrop(target, item);
        plugin.messages().send(sender, "admin-hopper-item-sent");
    }

    private void module(CommandSender sender, String[] args, String label) {
        if (!PermissionUtil.hasAny(sender, "vhoppers.command.admin.module.give", "vhoppers.give")) { plugin.messages().send(sender, "no-permission"); return; }
        // At least "module give <x>" is required, because resolveModuleGive reads args[2] without
        // checking the length.
        if (args.length < 3 || !args[1].equalsIgnoreCase("give")) { plugin.messages().send(sender, "admin-module-give-usage", Map.of("label", label)); return; }
        ModuleGiveRequest request = resolveModuleGive(sender, args);
        // A null request means the arguments could not be laid out, for example a console sender
        // with no player name. A null target or type inside the request is reported separately
        // below.
        if (request == null) { plugin.messages().send(sender, "admin-module-give-usage", Map.of("label", label)); return; }
        Player target = request.target();
        if (target == null) { plugin.messages().send(sender, "player-not-online"); return; }
        ModuleType type = request.type();
        if (type == null) { plugin.messages().send(sender, "unknown-module"); return; }
        ItemStack item = plugin.moduleManager().items().create(type, target);
        // Only seller items carry a multiplier; for other types the parsed multiplier is dropped.
        if (type == ModuleType.SELLER) plugin.moduleManager().items().setMultiplier(item, request.multiplier());
        item.setAmount(request.amount());
        plugin.hopperManager().giveOrDrop(target, item);
        plugin.messages().send(sender, "admin-module-item-sent");
    }

    private void reload(CommandSender sender) { if (!PermissionUtil.hasAny(sender, "vhoppers.command.admin.reload", "vhoppers.reload")) { plugin.messages().send(sender, "no-permission"); return; } plugin.reloadPlugin(); plugin.messages().send(sender, "admin-reloaded"); }
    private void debug(CommandSender sender) {
        // Console senders get no reply, because these commands need the player's line of sight.
        if (!(sender instanceof Player player)) return;
        if (!PermissionUtil.has(player, "vhoppers.command.admin.debug")) { plugin.messages().send(player, "no-permission"); return; }
        CustomHopper hopper = lookedHopper(player);
        if (hopper == null) { plugin.messages().send(player, "not-looking-at-hopper"); return; }
        // The module count includes only slots that hold a real item, so null and air slots are
        // left out.
        plugin.messages().send(player, "debug-summary", Map.of("owner", String.valueOf(hopper.owner()), "trusted", String.valueOf(hopper.trusted().size()), "modules", String.valueOf(Arrays.stream(hopper.modules()).filter(i -> i != null && !i.getType().isAir()).count())));
    }

    private void inspect(CommandSender sender) {
        if (!(sender instanceof Player player)) return;
        if (!PermissionUtil.hasAny(player, "vhoppers.command.admin.inspect", "vhoppers.command.admin.debug")) { plugin.messages().send(player, "no-permission"); return; }
        CustomHopper hopper = lookedHopper(player);
        if (hopper == null) { plugin.messages().send(player, "not-looking-at-hopper"); return; }
        ModuleItemFactory factory = plugin.moduleManager().items();
        plugin.messages().send(player, "inspect-header");
        plugin.messages().send(player, "inspect-owner", Map.of("owner", String.valueOf(hopper.owner())));
        // The location key has its ';' separators turned into ',' for display.
        plugin.messages().send(player, "inspect-location", Map.of("location", LocationUtil.key(hopper.location()).replace(';', ',')));
        plugin.messages().send(player, "inspect-storage-backend", Map.of("backend", plugin.databaseConfig().type().name()));
        plugin.messages().send(player, "inspect-last-status", Map.of("status", String.valueOf(hopper.stats().lastStatus())));
        plugin.messages().send(player, "inspect-stats", Map.of(
            "collected", String.valueOf(hopper.stats().collectedItems()),
            "moved", String.valueOf(hopper.stats().movedItems()),
            "sold", String.valueOf(hopper.stats().soldItems()),
            "earned", new DecimalFormat("#,##0.##").format(hopper.stats().earnedMoney())
        ));
        // These checks show whether this hopper is currently held in the manager's collector and
        // dealer sets and in its chunk index.
        boolean activeCollector = plugin.hopperManager().activeCollectorHoppers().contains(hopper);
        boolean activeDealer = plugin.hopperManager().activeDealerHoppers().contains(hopper);
        plugin.messages().send(player, "inspect-indexes", Map.of("collector", String.valueOf(activeCollector), "dealer", String.valueOf(activeDealer), "chunk", String.valueOf(plugin.hopperManager().hoppersInChunk(hopper.location().getChunk()).contains(hopper))));
        // These are the total sizes of the active sets across all hoppers, not figures for this
        // hopper alone.
        plugin.messages().send(player, "inspect-task-shard", Map.of("collector", String.valueOf(plugin.hopperManager().activeCollectorHoppers().size()), "dealer", String.valueOf(plugin.hopperManager().activeDealerHoppers().size())));
        for (int i = 0; i < hopper.modules().length; i++) {
            ItemStack module = hopper.modules()[i];
            ModuleType type = factory.typeOf(module);
            // Slots whose item is not a recognised module are skipped, so the reported slot
            // numbers can have gaps.
            if (type == null) continue;
            plugin.messages().send(player, "inspect-module", Map.of("slot", String.valueOf(i), "module", type.name(), "enabled", String.valueOf(hopper.isModuleEnabled(i)), "activity", String.valueOf(hopper.stats().moduleActivity(type))));
            linkedLocations(factory, module).forEach(line -> plugin.messages().send(player, "inspect-linked-location", Map.of("line", line)));
        }
        plugin.messages().send(player, "inspect-footer");
    }

    /**
     * Builds one display line for each stored location role of the module, such as source and
     * target; a type with no case gets an empty list.
     */
    private List<String> linkedLocations(ModuleItemFactory factory, ItemStack module) {
        ModuleType type = factory.typeOf(module);
        if (type == null) return List.of();
        List<String> lines = new ArrayList<>();
        switch (type) {
            case COLLECTOR -> addLocation(lines, "target", factory.getLocation(module, factory.collectorLinkedKey));
            case DEALER -> {
                addLocation(lines, "source", factory.getLocation(module, factory.dealerSourceKey));
                addLocation(lines, "target", factory.getLocation(module, factory.dealerTargetKey));
            }
            case VOID -> addLocation(lines, "target", factory.getLocation(module, factory.voidTargetKey));
            case SMELTER -> {
                addLocation(lines, "source", factory.getLocation(module, factory.smelterSourceKey));
                addLocation(lines, "target", factory.getLocation(module, factory.smelterTargetKey));
            }
            case COMPRESSOR -> {
                addLocation(lines, "source", factory.getLocation(module, factory.compressorSourceKey));
                addLocation(lines, "target", factory.getLocation(module, factory.compressorTargetKey));
            }
            case SELLER -> addLocation(lines, "target", factory.getLocation(module, factory.sellerTargetKey));
        }
        return lines;
    }

    private void addLocation(List<String> lines, String role, Location location) {
        // A role with no stored location shows the raw module-target-not-set text instead of
        // coordinates.
        lines.add(role + ": " + (location == null ? plugin.messages().raw("module-target-not-set") : LocationUtil.key(location).replace(';', ',')));
    }

    /**
     * Only a hopper block within 5 blocks counts; the manager may still return null if that block
     * is not a registered custom hopper.
     */
    private CustomHopper lookedHopper(Player player) { Block block = player.getTargetBlockExact(5); return block != null && block.getType() == Material.HOPPER ? plugin.hopperManager().get(block) : null; }
    private int parseAmount(String raw) { try { return Math.max(1, Math.min(64, Integer.parseInt(raw))); } catch (NumberFormatException ex) { return 1; } }

    /**
     * With a name in args[1], that exact online player is the target, and the sender is told if
     * that player is offline. Without a name, the sender is the target if it is a player.
     */
    private Player resolveGiveTarget(CommandSender sender, String[] args) {
        if (args.length >= 2) {
            Player target = Bukkit.getPlayerExact(args[1]);
            if (target == null) plugin.messages().send(sender, "player-not-online");
            return target;
        }
        return sender instanceof Player player ? player : null;
    }

    private String resolveGiveAmount(String[] args) { return args.length >= 3 ? args[2] : "1"; }

    private ModuleType parseModuleType(String raw) {
        // Type names are matched without regard to case, so "seller" resolves to SELLER; an
        // unknown name gives null.
        try { return ModuleType.valueOf(raw.toUpperCase()); }
        catch (IllegalArgumentException ex) { return null; }
    }

    private double parseMultiplier(String raw) {
        // Negative values are raised to 0, so "-2" gives 0.0; text that is not a number gives 1.0.
        try { return Math.max(0D, Double.parseDouble(raw)); }
        catch (NumberFormatException ex) { return 1D; }
    }

    // Accepts "give <type> ..." for the sender or "give <player> <type> ..."; a seller may take the multiplier in place of the amount.
    private ModuleGiveRequest resolveModuleGive(CommandSender sender, String[] args) {
        // args[2] is tried as a type first. If it is not one, args[2] is taken as a player name
        // and the type is read from args[3].
        int index = 2;
        ModuleType type = parseModuleType(args[index]);
        Player target;
        if (type != null) {
            target = sender instanceof Player player ? player : null;
        } else {
            target = Bukkit.getPlayerExact(args[index]);
            index++;
            if (index >= args.length) return null;
            type = parseModuleType(args[index]);
        }
        // A named player who is offline, or an unknown type, is answered by module() itself.
        if (target == null && index == 2) return null;

        // Example: "give seller 5 2" gives index 2, amountRaw "5" and multiplierRaw "2". Example:
        // "give Steve seller 2.5" gives index 3, amountRaw "2.5" and multiplierRaw "1".
        String amountRaw = index + 1 < args.length ? args[index + 1] : "1";
        String multiplierRaw = index + 2 < args.length ? args[index + 2] : "1";
        int amount = parseAmount(amountRaw);
        double multiplier = 1D;
        // For a seller with only one number after the type, a value that is not an integer is read
        // as the multiplier. So "2.5" becomes amount 1 with multiplier 2.5, while "8" stays amount
        // 8 with multiplier 1.
        if (type == ModuleType.SELLER) {
            if (index + 2 < args.length) multiplier = parseMultiplier(multiplierRaw);
            else if (index + 1 < args.length && !isInteger(amountRaw)) {
                amount = 1;
                multiplier = parseMultiplier(amountRaw);
            }
        }
        return new ModuleGiveRequest(target, type, amount, multiplier);
    }

    private boolean isInteger(String raw) {
        try { Integer.parseInt(raw); return true; }
        catch (NumberFormatException ex) { return false; }
    }

    /**
     * target or type can be null here, and module() checks each of them in turn.
     */
    private record ModuleGiveRequest(Player target, ModuleType type, int amount, double multiplier) {}
}
