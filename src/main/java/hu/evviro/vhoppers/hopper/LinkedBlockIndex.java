package hu.evviro.vhoppers.hopper;

import hu.evviro.vhoppers.VHoppersPlugin;
import hu.evviro.vhoppers.module.ModuleItemFactory;
import hu.evviro.vhoppers.module.ModuleType;
import hu.evviro.vhoppers.util.ContainerUtil;
import hu.evviro.vhoppers.util.LocationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import lombok.RequiredArgsConstructor;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;

/**
 * Finds the module links pointing at a block, so breaking that block can clear them. rebuild,
 * update and remove run under HopperManager's lock; at() is called from any region thread without
 * it, so the index is a concurrent map whose lists are immutable and replaced, never changed in
 * place.
 */
@RequiredArgsConstructor
final class LinkedBlockIndex {
    /**
     * Built inside HopperManager's constructor, when plugin.hopperManager() is still null, so the
     * hoppers are read from plugin.dataManager().
     */
    private final VHoppersPlugin plugin;
    private final Map<String, List<LinkedModuleReference>> referencesByBlock = new ConcurrentHashMap<>();
    /**
     * The block keys each hopper (by its location key) was indexed under, so remove finds its
     * entries without reading the modules again. Only touched under HopperManager's lock.
     */
    private final Map<String, List<String>> blockKeysByHopper = new HashMap<>();

    /**
     * Builds the whole index aside and then swaps entries in, so a concurrent reader never sees
     * an empty index in between.
     */
    void rebuild() {
        ModuleItemFactory factory = plugin.moduleManager().items();
        Map<String, List<LinkedModuleReference>> rebuilt = new HashMap<>();
        blockKeysByHopper.clear();
        for (CustomHopper hopper : plugin.dataManager().all()) {
            index(factory, hopper, (blockKey, reference) -> rebuilt.computeIfAbsent(blockKey, ignored -> new ArrayList<>()).add(reference));
        }
        referencesByBlock.keySet().retainAll(rebuilt.keySet());
        rebuilt.forEach((blockKey, references) -> referencesByBlock.put(blockKey, List.copyOf(references)));
    }

    /**
     * Drops the hopper's old entries and adds its current links, so calling it twice is harmless.
     */
    void update(CustomHopper hopper) {
        remove(hopper);
        index(plugin.moduleManager().items(), hopper, (blockKey, reference) -> referencesByBlock.merge(blockKey, List.of(reference), (current, added) -> {
            List<LinkedModuleReference> merged = new ArrayList<>(current);
            merged.addAll(added);
            return List.copyOf(merged);
        }));
    }

    void remove(CustomHopper hopper) {
        // Entries are matched by the hopper's location key, as HopperManager's other indexes do.
        String hopperKey = LocationUtil.key(hopper.location());
        List<String> blockKeys = blockKeysByHopper.remove(hopperKey);
        if (blockKeys == null) {
            return;
        }
        for (String blockKey : blockKeys) {
            // Returning null from computeIfPresent drops a block left with no links.
            referencesByBlock.computeIfPresent(blockKey, (ignored, references) -> {
                List<LinkedModuleReference> kept = references.stream()
                        .filter(reference -> !LocationUtil.key(reference.hopper().location()).equals(hopperKey))
                        .toList();
                return kept.isEmpty() ? null : kept;
            });
        }
    }

    List<LinkedModuleReference> at(Location location) {
        if (location == null || location.getWorld() == null) {
            return List.of();
        }
        return referencesByBlock.getOrDefault(LocationUtil.key(location), List.of());
    }

    /**
     * Hands every (block key, reference) pair of the hopper to sink and remembers the block keys
     * for remove. Every slot counts, disabled modules included: a broken container must be
     * unlinked from them too. The slot array is copied under the hopper's lock; the copy still
     * holds the live stacks.
     */
    private void index(ModuleItemFactory factory, CustomHopper hopper, BiConsumer<String, LinkedModuleReference> sink) {
        ItemStack[] modules;
        synchronized (hopper) {
            modules = hopper.modules().clone();
        }
        List<String> blockKeys = new ArrayList<>();
        for (int slot = 0; slot < modules.length; ++slot) {
            ItemStack module = modules[slot];
            ModuleType type = factory.typeOf(module);
            if (type == null) continue;
            for (Map.Entry<NamespacedKey, String> link : links(factory, type).entrySet()) {
                Location linked = factory.getLocation(module, link.getKey());
                if (linked == null) continue;
                LinkedModuleReference reference = new LinkedModuleReference(hopper, slot, module, link.getKey(), link.getValue());
                for (String blockKey : ContainerUtil.linkedContainerBlockKeys(linked)) {
                    sink.accept(blockKey, reference);
                    blockKeys.add(blockKey);
                }
            }
        }
        blockKeysByHopper.put(LocationUtil.key(hopper.location()), blockKeys);
    }

    /**
     * The link keys of each module type with the role names the tasks use, e.g. "dealer source".
     */
    private static Map<NamespacedKey, String> links(ModuleItemFactory factory, ModuleType type) {
        return switch (type) {
            case COLLECTOR -> Map.of(factory.collectorLinkedKey, "collector target");
            case DEALER -> Map.of(factory.dealerSourceKey, "dealer source", factory.dealerTargetKey, "dealer target");
            case VOID -> Map.of(factory.voidTargetKey, "void target");
            case SMELTER -> Map.of(factory.smelterSourceKey, "smelter source", factory.smelterTargetKey, "smelter target");
            case COMPRESSOR -> Map.of(factory.compressorSourceKey, "compressor source", factory.compressorTargetKey, "compressor target");
            case SELLER -> Map.of(factory.sellerTargetKey, "seller target");
        };
    }
}
