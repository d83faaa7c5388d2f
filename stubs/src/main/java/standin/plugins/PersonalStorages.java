// Stand-in support: the VContainer stand-in's state and its VContainerAPI service: storage blocks
// (block -> key -> owner and kind, plus players granted access) and each player's personal storage
// (similar items merged into one entry, with an optional capacity in items).
package standin.plugins;

import hu.evviro.vcontainer.api.StorageBlockInfo;
import hu.evviro.vcontainer.api.StorageBlockType;
import hu.evviro.vcontainer.api.VContainerAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class PersonalStorages implements StandInState, VContainerAPI {

    private static final String USAGE = "block <world> x y z <owner> [personal|shared] | unblock <world> x y z "
            + "| grant <key> <player> | revoke <key> <player> | give <player> <MATERIAL> [n] [display name] "
            + "| capacity <player> <items|none> | print [player]";

    private final Map<String, String> keysByBlock = new HashMap<>();
    private final Map<String, StorageBlockInfo> blocks = new HashMap<>();
    private final Map<String, Set<UUID>> access = new HashMap<>();
    private final Map<UUID, List<ItemStack>> storages = new HashMap<>();
    private final Map<UUID, Integer> capacities = new HashMap<>();
    private final Map<UUID, String> names = new HashMap<>();

    @Override
    public synchronized Optional<StorageBlockInfo> getStorageBlock(Block block) {
        String key = getStorageBlockKey(block);
        return key == null ? Optional.empty() : getStorageBlock(key);
    }

    @Override
    public synchronized Optional<StorageBlockInfo> getStorageBlock(String key) {
        return Optional.ofNullable(blocks.get(key));
    }

    @Override
    public synchronized boolean isStorageBlock(Block block) {
        return getStorageBlockKey(block) != null;
    }

    @Override
    public synchronized String getStorageBlockKey(Block block) {
        return block == null ? null : keysByBlock.get(ConsoleArgs.key(block));
    }

    @Override
    public synchronized boolean isStorageBlockOwner(Player player, String key) {
        StorageBlockInfo info = blocks.get(key);
        return info != null && player.getUniqueId().equals(info.ownerId());
    }

    @Override
    public synchronized boolean canAccessStorageBlock(Player player, String key) {
        return isStorageBlockOwner(player, key) || access.getOrDefault(key, Set.of()).contains(player.getUniqueId());
    }

    @Override
    public synchronized List<ItemStack> getItems(UUID ownerId) {
        return storages.getOrDefault(ownerId, List.of()).stream().map(ItemStack::clone).toList();
    }

    @Override
    public synchronized void addItem(UUID ownerId, ItemStack item) {
        if (item == null || item.getType().isAir() || item.getAmount() <= 0) {
            return;
        }
        List<ItemStack> storage = storages.computeIfAbsent(ownerId, id -> new ArrayList<>());
        int stored = storage.stream().mapToInt(ItemStack::getAmount).sum();
        int room = capacities.containsKey(ownerId) ? Math.max(0, capacities.get(ownerId) - stored) : Integer.MAX_VALUE;
        int amount = Math.min(room, item.getAmount());
        if (amount <= 0) {
            return;
        }
        for (ItemStack entry : storage) {
            if (entry.isSimilar(item)) {
                entry.setAmount(entry.getAmount() + amount);
                return;
            }
        }
        ItemStack entry = item.clone();
        entry.setAmount(amount);
        storage.add(entry);
    }

    @Override
    public synchronized int takeItem(UUID ownerId, ItemStack template, int amount) {
        List<ItemStack> storage = storages.getOrDefault(ownerId, new ArrayList<>());
        int taken = 0;
        for (ItemStack entry : new ArrayList<>(storage)) {
            if (taken >= amount || !entry.isSimilar(template)) {
                continue;
            }
            int part = Math.min(amount - taken, entry.getAmount());
            taken += part;
            if (part == entry.getAmount()) {
                storage.remove(entry);
            } else {
                entry.setAmount(entry.getAmount() - part);
            }
        }
        return taken;
    }

    private UUID id(String playerName) {
        OfflinePlayer player = ConsoleArgs.player(playerName);
        names.put(player.getUniqueId(), player.getName() == null ? playerName : player.getName());
        return player.getUniqueId();
    }

    private String name(UUID id) {
        return names.getOrDefault(id, String.valueOf(id));
    }

    @Override
    public synchronized String command(List<String> args) {
        switch (ConsoleArgs.verb(args)) {
            case "block" -> {
                Block block = ConsoleArgs.block(args, 1, USAGE);
                UUID owner = id(ConsoleArgs.arg(args, 5, USAGE));
                StorageBlockType type = args.size() > 6
                        ? StorageBlockType.valueOf(args.get(6).toUpperCase(Locale.ROOT)) : StorageBlockType.PERSONAL;
                String key = ConsoleArgs.key(block);
                keysByBlock.put(key, key);
                blocks.put(key, new StorageBlockInfo(key, type, owner));
                return "storage block " + key + " (" + type + ") owned by " + name(owner);
            }
            case "unblock" -> {
                String key = keysByBlock.remove(ConsoleArgs.key(ConsoleArgs.block(args, 1, USAGE)));
                if (key == null) {
                    return "no storage block there";
                }
                blocks.remove(key);
                access.remove(key);
                return "removed storage block " + key;
            }
            case "grant", "revoke" -> {
                String key = ConsoleArgs.arg(args, 1, USAGE);
                if (!blocks.containsKey(key)) {
                    return "no storage block " + key;
                }
                UUID player = id(ConsoleArgs.arg(args, 2, USAGE));
                if (ConsoleArgs.verb(args).equals("grant")) {
                    access.computeIfAbsent(key, k -> new HashSet<>()).add(player);
                    return name(player) + " may use " + key;
                }
                access.getOrDefault(key, new HashSet<>()).remove(player);
                return name(player) + " may no longer use " + key;
            }
            case "give" -> {
                UUID owner = id(ConsoleArgs.arg(args, 1, USAGE));
                int amount = args.size() > 3 ? ConsoleArgs.integer(args.get(3)) : 1;
                ItemStack item = ConsoleArgs.item(ConsoleArgs.material(ConsoleArgs.arg(args, 2, USAGE)), amount,
                        ConsoleArgs.rest(args, 4));
                addItem(owner, item);
                return name(owner) + "'s storage: " + contents(owner);
            }
            case "capacity" -> {
                UUID owner = id(ConsoleArgs.arg(args, 1, USAGE));
                String value = ConsoleArgs.arg(args, 2, USAGE);
                if (value.equalsIgnoreCase("none")) {
                    capacities.remove(owner);
                } else {
                    capacities.put(owner, ConsoleArgs.integer(value));
                }
                return name(owner) + "'s capacity: " + capacities.getOrDefault(owner, -1) + " (-1 = unlimited)";
            }
            case "print" -> {
                if (args.size() > 1) {
                    UUID owner = id(args.get(1));
                    return name(owner) + "'s storage: " + contents(owner);
                }
                List<String> parts = new ArrayList<>();
                blocks.values().forEach(info -> parts.add("block " + info.key() + " " + info.type() + " owner "
                        + name(info.ownerId()) + " access " + access.getOrDefault(info.key(), Set.of()).stream().map(this::name).toList()));
                storages.keySet().forEach(owner -> parts.add(name(owner) + "'s storage: " + contents(owner)));
                return parts.isEmpty() ? "no storage blocks, no storages" : String.join("; ", parts);
            }
            default -> throw new IllegalArgumentException("usage: " + USAGE);
        }
    }

    private String contents(UUID owner) {
        List<ItemStack> storage = storages.getOrDefault(owner, List.of());
        return storage.isEmpty() ? "empty" : storage.stream().map(ConsoleArgs::describe).toList().toString();
    }
}
