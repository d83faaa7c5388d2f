/*
 * Each run picks up to a configured number of active collector hoppers in round-robin order and
 * schedules each one on the region thread that owns its location. For every enabled collector
 * module, the hopper's linked container must pass the distance rule and, on Folia, the same-chunk
 * rule. Nearby dropped item entities are then pulled into that container, up to the hopper's
 * capacity. A move first debits the source stack through the stacker manager, then inserts, then
 * rolls back whatever the target refused; a whole-stack move into a plain inventory may use the
 * stacker's pickup instead.
 */
package hu.evviro.vhoppers.task;

import hu.evviro.vhoppers.VHoppersPlugin;
import hu.evviro.vhoppers.api.VHoppersProvider;
import hu.evviro.vhoppers.api.event.VHopperCollectEvent;
import hu.evviro.vhoppers.hopper.CustomHopper;
import hu.evviro.vhoppers.hopper.HopperUpgrade;
import hu.evviro.vhoppers.hopper.HopperUpgradeValues;
import hu.evviro.vhoppers.module.ModuleItemFactory;
import hu.evviro.vhoppers.module.ModuleType;
import hu.evviro.vhoppers.util.ContainerUtil;
import hu.evviro.vhoppers.util.InventoryLinkedStorage;
import hu.evviro.vhoppers.util.LinkedStorage;
import hu.evviro.vhoppers.util.LocationUtil;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/**
 * Lombok builds a constructor taking only the plugin, since the cooldown map is initialised in
 * place and the cursor is not final.
 */
@RequiredArgsConstructor
public final class CollectorTask implements Runnable {

    private final VHoppersPlugin plugin;
    /**
     * Maps an item entity UUID to the epoch millisecond before which no further partial-skip debug
     * line is written for it.
     */
    private final Map<UUID, Long> partialSkipDebugCooldowns = new ConcurrentHashMap<>();
    /**
     * Round-robin start index into the active collector list, read and advanced only by run.
     */
    private int cursor;

    @Override
    public void run() {
        List<CustomHopper> hoppers = plugin.hopperManager().activeCollectorHoppers();
        if (hoppers.isEmpty()) return;
        // A configured value below 1 is raised to 1, so each run handles at least one hopper.
        int limit = Math.max(1, plugin.getConfig().getInt("collector.max-hoppers-per-cycle", 100));
        int processed = Math.min(limit, hoppers.size());
        // Wraps the cursor back into range if the list shrank since the last run, e.g. cursor 7
        // with 5 hoppers becomes 2.
        cursor = Math.floorMod(cursor, hoppers.size());
        for (int i = 0; i < processed; i++) {
            // Example: 5 hoppers, cursor 3, limit 4 visits indices 3, 4, 0, 1, and the next cursor
            // becomes (3+4)%5 = 2.
            CustomHopper hopper = hoppers.get((cursor + i) % hoppers.size());
            // Hoppers with no world still count toward processed, so the cursor moves past them.
            if (hopper.location().getWorld() == null) {
                continue;
            }
            // process runs later on the location's region thread, not inside this loop.
            plugin.foliaLib().getScheduler().runAtLocation(hopper.location(), task -> process(hopper));
        }
        cursor = (cursor + processed) % hoppers.size();
    }

    private void process(CustomHopper hopper) {
        ModuleItemFactory factory = plugin.moduleManager().items();
        Location location = hopper.location();
        World world = location.getWorld();
        if (world == null) return;
        // Shifting block coordinates by 4 gives chunk coordinates, so a hopper in an unloaded
        // chunk is skipped without loading it.
        if (!world.isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4)) return;
        if (!plugin.hopperManager().ensurePlacedBlock(hopper)) return;

        ItemStack[] modules;
        // The array is cloned under the hopper's lock so the loop reads a stable copy; the clone
        // is shallow, so the ItemStack elements are shared.
        synchronized (hopper) {
            modules = hopper.modules().clone();
        }
        // Each enabled collector module gets its own linked target and a fresh full capacity, and
        // scans the same nearby entities.
        for (int i = 0; i < modules.length; i++) {
            ItemStack module = modules[i];
            if (!hopper.isModuleEnabled(i)) continue;
            if (factory.typeOf(module) != ModuleType.COLLECTOR) continue;
            Location linked = factory.getLocation(module, factory.collectorLinkedKey);
            if (!canAccessLinkedInventory(hopper, linked, "collector target")) {
                hopper.stats().status("Collector target blocked by distance/Folia rule");
                plugin.dataManager().touchStats(hopper);
                continue;
            }
            LinkedStorage target = ContainerUtil.storageAt(plugin, linked);
            if (target == null) {
                hopper.stats().status("Collector target unavailable or chunk unloaded");
                plugin.dataManager().touchStats(hopper);
                continue;
            }
            // range gives a horizontal radius at index 0 and a vertical radius at index 1.
            int[] radius = range(hopper.level(HopperUpgrade.COLLECTOR_RANGE));
            int remaining = HopperUpgradeValues.collectorCapacity(plugin, hopper);
            int collected = 0;
            // The search box is centred on the block centre, uses the horizontal radius for x and
            // z, and keeps only item entities.
            for (Entity entity : world.getNearbyEntities(location.clone().add(0.5, 0.5, 0.5), radius[0], radius[1], radius[0], e -> e instanceof Item)) {
                if (remaining <= 0) break;
                int moved = handleItem(target, (Item) entity, remaining);
                remaining -= moved;
                collected += moved;
            }
            if (collected > 0) {
                hopper.stats().addCollected(collected);
                hopper.stats().status("Collector active: collected " + collected + " items");
                plugin.dataManager().touchStats(hopper);
                // An effectively final copy is needed because the lambda below captures it.
                final int collectedAmount = collected;
                // The event fires only when the API returns a snapshot for this location; its
                // second argument is passed as null.
                VHoppersProvider.get().getHopper(hopper.location()).ifPresent(snapshot ->
                        plugin.getServer().getPluginManager().callEvent(new VHopperCollectEvent(snapshot, null, collectedAmount)));
            }
        }
    }

    /**
     * Returns how many items moved from one item entity, reading the real stacked amount from the
     * stacker manager and never moving more than capacity.
     */
    private int handleItem(LinkedStorage target, Item itemEntity, int capacity) {
        int amount = plugin.stackerManager().getAmount(itemEntity);
        ItemStack template = itemEntity.getItemStack().clone();
        template.setAmount(1);
        // Example: a stack of 64 with capacity 10 gives 10; the caller breaks before capacity
        // reaches 0, so the floor of 1 does not raise a spent capacity.
        int limitedAmount = Math.min(amount, Math.max(1, capacity));

        // This is how many of limitedAmount the target can accept, checked before anything is
        // taken from the ground.
        int insertable = target.countInsertableAmount(template, limitedAmount);
        if (insertable <= 0) {
            return 0;
        }

        // A partial move of a stacked entity is only done when the stacker can update
        // the source amount.
        if (insertable < amount || limitedAmount < amount) {
            if (!plugin.stackerManager().canSetAmount(itemEntity)) {
                debugPartialSkip(itemEntity, template, amount, insertable);
                return 0;
            }
        }

        // The pickup path is used only when the whole stack fits and the target is an inventory;
        // the stacker then removes the entity itself.
        if (target instanceof InventoryLinkedStorage inventoryTarget
                && insertable >= amount && limitedAmount >= amount
                && plugin.stackerManager().canPickupIntoInventory(itemEntity)) {
            if (!plugin.stackerManager().pickupIntoInventory(inventoryTarget.inventory(), itemEntity)) {
                plugin.debug("Collector skipped API pickup because stacker did not remove the source safely. stacker="
                        + plugin.stackerManager().activeHookName()
                        + ", type=" + template.getType()
                        + ", amount=" + amount);
                return 0;
            }
            plugin.debug("Collector moved item through stacker pickup stacker="
                    + plugin.stackerManager().activeHookName()
                    + ", type=" + template.getType()
                    + ", amount=" + amount
                    + ", moved=" + amount
                    + ", leftover=0");
            return amount;
        }

        // Example: amount 40, capacity 30, insertable 25 gives requestedMove 25 and
        // expectedLeftover 15; if the insert leaves 5, moved is 20 and the source is restored to
        // 15+5 = 20.
        int requestedMove = Math.min(insertable, limitedAmount);
        int expectedLeftover = amount - requestedMove;

        // The source is debited before the insert; whatever the target rejects is rolled back below.
        if (!debitSource(itemEntity, expectedLeftover)) {
            plugin.debug("Collector skipped item because source stack could not be debited safely. stacker="
                    + plugin.stackerManager().activeHookName()
                    + ", type=" + template.getType()
                    + ", amount=" + amount
                    + ", requestedMove=" + requestedMove);
            return 0;
        }

        int insertLeftover = target.addAmountAndReturnLeftover(template, requestedMove);
        int moved = requestedMove - insertLeftover;
        if (insertLeftover > 0) {
            // The rollback amount is the total that should stay on the ground: the planned
            // leftover plus what the target refused.
            rollbackSource(itemEntity, expectedLeftover + insertLeftover, template);
        }
        if (moved <= 0) {
            return 0;
        }

        int leftover = amount - moved;
        plugin.debug("Collector moved item stacker=" + plugin.stackerManager().activeHookName()
                + ", type=" + template.getType()
                + ", amount=" + amount
                + ", moved=" + moved
                + ", leftover=" + leftover);
        return moved;
    }

    /**
     * With no leftover, the entity is removed and success means it is now dead or invalid;
     * otherwise the new amount is set and then read back to confirm it took.
     */
    private boolean debitSource(Item itemEntity, int leftover) {
        if (leftover <= 0) {
            plugin.stackerManager().remove(itemEntity);
            return itemEntity.isDead() || !itemEntity.isValid();
        }

        if (!plugin.stackerManager().setAmount(itemEntity, leftover)) {
            return false;
        }

        int verified = plugin.stackerManager().getAmount(itemEntity);
        boolean valid = verified == leftover;
        if (!valid) {
            plugin.debug("Source debit verification failed. expectedLeftover=" + leftover + ", verified=" + verified);
        }
        return valid;
    }

    /**
     * If the source entity still exists, only its amount is reset; otherwise a new entity is
     * dropped at its last location.
     */
    private void rollbackSource(Item itemEntity, int rollbackAmount, ItemStack template) {
        Location rollbackLocation = itemEntity.getLocation();
        World rollbackWorld = itemEntity.getWorld();

        if (!itemEntity.isDead() && itemEntity.isValid()) {
            if (!plugin.stackerManager().setAmount(itemEntity, rollbackAmount)) {
                plugin.getLogger().severe("Collector rollback failed. Source stack may need manual inspection. amount="
                        + rollbackAmount
                        + ", type=" + template.getType());
            } else {
                plugin.debug("Collector rollback restored source stack amount=" + rollbackAmount);
            }
            return;
        }

        ItemStack rollback = template.clone();
        rollback.setAmount(1);
        // The new item is dropped as a single item and then raised to the stacked amount. If
        // raising fails, the rest is dropped beside it in plain stacks, so no item is lost.
        Item recreated = rollbackWorld.dropItem(rollbackLocation, rollback);
        if (!plugin.stackerManager().setAmount(recreated, rollbackAmount)) {
            int maxStack = Math.max(1, template.getMaxStackSize());
            // Example: rollbackAmount 130 with a stack size of 64 gives the single recreated item
            // plus drops of 64, 64 and 1, which makes 130.
            for (int left = rollbackAmount - 1; left > 0; left -= maxStack) {
                ItemStack part = template.clone();
                part.setAmount(Math.min(maxStack, left));
                rollbackWorld.dropItem(rollbackLocation, part);
            }
            plugin.getLogger().severe("Collector rollback could not restack a removed stacked item, so its items were dropped in plain stacks.");
        }
        plugin.debug("Collector rollback recreated source stack amount=" + rollbackAmount);
    }

    private void debugPartialSkip(Item itemEntity, ItemStack template, int amount, int insertable) {
        long now = System.currentTimeMillis();
        // The configured seconds are floored at 1 and converted to milliseconds.
        long cooldownMillis = Math.max(1L, plugin.getConfig().getLong("collector.partial-skip-debug-cooldown-seconds", 30L)) * 1000L;
        // The cooldown is kept per item entity, so one stuck stack cannot flood the debug log. It
        // is at least one second. The map is shared by the region threads, and expired entries
        // are dropped before a new one is added.
        long nextAllowed = partialSkipDebugCooldowns.getOrDefault(itemEntity.getUniqueId(), 0L);
        if (now < nextAllowed) {
            return;
        }
        // Removing through the values view purges expired entries for every entity, not just this
        // one, so the map does not grow without bound.
        partialSkipDebugCooldowns.values().removeIf(until -> until <= now);
        partialSkipDebugCooldowns.put(itemEntity.getUniqueId(), now + cooldownMillis);
        plugin.debug("Collector skipped partial stacked item move because stacker amount cannot be safely updated. stacker="
                + plugin.stackerManager().activeHookName()
                + ", type=" + template.getType()
                + ", amount=" + amount
                + ", insertable=" + insertable
                + ", cooldownSeconds=" + cooldownMillis / 1000L);
    }

    /**
     * Maps a range upgrade level to {horizontal, vertical} radius; level 1 and any level outside 2
     * to 5 get {2, 1}.
     */
    private int[] range(int level) {
        return switch (level) {
            case 2 -> new int[]{3, 1};
            case 3 -> new int[]{4, 2};
            case 4 -> new int[]{5, 2};
            case 5 -> new int[]{6, 3};
            default -> new int[]{2, 1};
        };
    }

    /**
     * Returns false for a null link, a same-world link beyond the hopper's link distance, or, on
     * Folia with the setting on, a link outside the hopper's chunk.
     */
    private boolean canAccessLinkedInventory(CustomHopper hopper, Location linked, String role) {
        if (linked == null) return false;

        // A positive hopper link distance limits how far a linked container in the same world may be.
        Location hopperLocation = hopper.location();
        int maxDistance = HopperUpgradeValues.linkDistance(plugin, hopper);
        // Squared distances avoid a square root, and the cast to double keeps the product from
        // overflowing int; e.g. maxDistance 8 allows a squared distance of up to 64, and links in
        // another world pass this check.
        if (maxDistance > 0
                && hopperLocation.getWorld() != null
                && hopperLocation.getWorld().equals(linked.getWorld())
                && hopperLocation.distanceSquared(linked) > (double) maxDistance * maxDistance) {
            plugin.debug("Collector skipped " + role + " because linked container is beyond hopper link distance."
                    + " maxDistance=" + maxDistance
                    + ", hopper=" + LocationUtil.key(hopperLocation)
                    + ", linked=" + LocationUtil.key(linked));
            return false;
        }

        // Servers not running Folia skip the same-chunk rule; on Folia it applies unless the
        // config turns it off, and it is on by default.
        if (!plugin.foliaLib().isFolia()) return true;
        if (!plugin.getConfig().getBoolean("settings.folia-require-linked-containers-same-chunk", true)) return true;
        if (ContainerUtil.isSameChunk(hopperLocation, linked)) return true;

        plugin.debug("Collector skipped " + role + " because Folia-safe linked inventories must be in the same chunk as the VHopper."
                + " hopper=" + LocationUtil.key(hopperLocation)
                + ", linked=" + LocationUtil.key(linked));
        return false;
    }
}
