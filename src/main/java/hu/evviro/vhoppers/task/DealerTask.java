/*
 * Runs the periodic pass for linked-container hoppers: each run picks a bounded, rotating slice of
 * the active dealer hoppers and schedules `process` for each one on the scheduler that owns its
 * location. `process` walks a snapshot of the hopper's module slots and sends each enabled module
 * to one of five routines by its type: move, void, smelt, compress or sell, after checking that
 * both linked containers are reachable. Move, smelt and compress remove from the source before
 * adding to the target. When the target then refuses items, they are put back in the source, and
 * anything that still does not fit is dropped at the hopper. Results are recorded as hopper stats
 * and status text, and moves also raise a `VHopperMoveEvent`.
 */
package hu.evviro.vhoppers.task;

import hu.evviro.vhoppers.VHoppersPlugin;
import hu.evviro.vhoppers.api.VHoppersProvider;
import hu.evviro.vhoppers.api.event.VHopperMoveEvent;
import hu.evviro.vhoppers.hopper.CustomHopper;
import hu.evviro.vhoppers.hopper.HopperUpgradeValues;
import hu.evviro.vhoppers.module.CompressionRecipe;
import hu.evviro.vhoppers.module.ModuleItemFactory;
import hu.evviro.vhoppers.module.ModuleType;
import hu.evviro.vhoppers.util.ContainerUtil;
import hu.evviro.vhoppers.util.ItemUtil;
import hu.evviro.vhoppers.util.LinkedStorage;
import hu.evviro.vhoppers.util.LocationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;

public final class DealerTask implements Runnable {
    private final VHoppersPlugin plugin;
    /**
     * Index into the active dealer list where the next run starts. It is kept between runs so that
     * every hopper gets a turn even when the cycle limit is smaller than the list.
     */
    private int cursor;
    /**
     * Stays null until the first smelt lookup fills it through `ensureSmeltRecipeCache`. After
     * that it is never rebuilt.
     */
    private Map<Material, List<CookingRecipe<?>>> smeltRecipesByMaterial;
    private List<CookingRecipe<?>> fallbackSmeltRecipes;

    @Override
    public void run() {
        List<CustomHopper> hoppers = plugin.hopperManager().activeDealerHoppers();
        if (hoppers.isEmpty()) {
            return;
        }
        // Clamped to at least 1, so a config value of zero or below still processes one hopper per
        // run.
        int limit = Math.max(1, plugin.getConfig().getInt("dealer.max-hoppers-per-cycle", 100));
        int processed = Math.min(limit, hoppers.size());
        // The list can shrink between runs, so the stored cursor is wrapped into range first. For
        // example, cursor 7 with 5 hoppers becomes 2.
        cursor = Math.floorMod(cursor, hoppers.size());
        for (int i = 0; i < processed; i++) {
            // Walks the list circularly from the cursor. With 5 hoppers, cursor 3 and 4 to
            // process, it visits indices 3, 4, 0 and 1.
            CustomHopper hopper = hoppers.get((cursor + i) % hoppers.size());
            if (hopper.location().getWorld() == null) {
                continue;
            }
            // This only queues the work. `process` runs later on the region scheduler for the
            // hopper location, so block and inventory access happens on the thread that owns that
            // area.
            plugin.foliaLib().getScheduler().runAtLocation(hopper.location(), task -> process(hopper));
        }
        // Advances past the hoppers just queued. Continuing the example above, cursor 3 plus 4
        // processed, modulo 5, gives 1 for the next run.
        cursor = (cursor + processed) % hoppers.size();
    }

    /**
     * Holds one output template together with the summed amount of every rolled output that shares
     * its key, so `canFitOutputs` can check the combined room once per distinct item.
     */
    private static final class MergedOutput {
        private final ItemStack template;
        private final int amount;

        private MergedOutput(ItemStack template, int amount) {
            this.template = template;
            this.amount = amount;
        }

        private ItemStack template() {
            return template;
        }

        private int amount() {
            return amount;
        }
    }

    /**
     * Records a template and a count that were taken out of or put into a storage, so the step can
     * be undone later by adding or removing the same amount.
     */
    private static final class RollbackEntry {
        private final ItemStack template;
        private final int amount;

        private RollbackEntry(ItemStack template, int amount) {
            this.template = template;
            this.amount = amount;
        }

        private ItemStack template() {
            return template;
        }

        private int amount() {
            return amount;
        }
    }


    /**
     * Stops early when the world is gone, the hopper's chunk is unloaded or `ensurePlacedBlock`
     * rejects the hopper. Each module is then handled on its own. A blocked or unavailable link
     * only writes a status and moves on to the next module slot, so one broken module does not
     * stop the others.
     */
    private void process(CustomHopper hopper) {
        ModuleItemFactory factory = plugin.moduleManager().items();
        Location location = hopper.location();
        World world = location.getWorld();
        if (world == null) {
            return;
        }
        // Shifting right by 4 turns block coordinates into chunk coordinates. For example, block x
        // 37 is in chunk 2, and block x -1 is in chunk -1.
        if (!world.isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4)) {
            return;
        }
        if (!plugin.hopperManager().ensurePlacedBlock(hopper)) {
            return;
        }

        // Worked out once per pass, and each dealer module on this hopper may move up to this
        // amount on its own.
        int dealerCapacity = HopperUpgradeValues.dealerCapacity(plugin, hopper);
        ItemStack[] modules;
        // The slot array is copied while holding the hopper's lock, so the loop runs over a fixed
        // copy even if the module slots change during the pass.
        synchronized (hopper) {
            modules = hopper.modules().clone();
        }

        for (int moduleIndex = 0; moduleIndex < modules.length; moduleIndex++) {
            ItemStack module = modules[moduleIndex];
        // The index refers to the slot position in the copied array, which matches the hopper's
        // own slot numbering.
        if (!hopper.isModuleEnabled(moduleIndex)) {
            continue;
        }
            ModuleType type = factory.typeOf(module);
            if (type == ModuleType.DEALER) {
                Location sourceLocation = factory.getLocation(module, factory.dealerSourceKey);
                Location targetLocation = factory.getLocation(module, factory.dealerTargetKey);
                // Both links are checked before either storage is resolved. The first check that
                // fails sets the status and skips this module.
                if (!canAccessLinkedInventory(hopper, sourceLocation, "dealer source")) {
                    updateStatus(hopper, "Dealer source blocked by distance/Folia rule");
                    continue;
                }
                if (!canAccessLinkedInventory(hopper, targetLocation, "dealer target")) {
                    updateStatus(hopper, "Dealer target blocked by distance/Folia rule");
                    continue;
                }

                LinkedStorage source = ContainerUtil.storageAt(plugin, sourceLocation);
                LinkedStorage target = ContainerUtil.storageAt(plugin, targetLocation);
                if (source == null || target == null) {
                    updateStatus(hopper, "Dealer source/target unavailable or chunk unloaded");
                    continue;
                }
                // The hopper's location is passed as the place to drop items that can be returned
                // neither to the target nor to the source.
                int moved = move(source, target, factory.getFilter(module), dealerCapacity, hopper.location());
                if (moved > 0) {
                    // Stats and the move event are only touched when at least one item moved. A
                    // pass that moves nothing leaves the previous status unchanged.
                    updateActivity(hopper, ModuleType.DEALER, moved, "Dealer active: moved " + moved + " items");
                }
            } else if (type == ModuleType.VOID) {
                Location targetLocation = factory.getLocation(module, factory.voidTargetKey);
                if (!canAccessLinkedInventory(hopper, targetLocation, "void target")) {
                    updateStatus(hopper, "Void target blocked by distance/Folia rule");
                    continue;
                }
                LinkedStorage target = ContainerUtil.storageAt(plugin, targetLocation);
                if (target == null) {
                    updateStatus(hopper, "Void target unavailable or chunk unloaded");
                    continue;
                }
                // Void modules use their own capacity upgrade, and only the target inventory is
                // used. Matching items are deleted from it.
                int moved = voidItems(target, factory.getFilter(module), HopperUpgradeValues.voidCapacity(plugin, hopper));
                if (moved > 0) {
                    updateActivity(hopper, ModuleType.VOID, moved, "Void active: deleted " + moved + " items");
                }
            } else if (type == ModuleType.SMELTER) {
                Location sourceLocation = factory.getLocation(module, factory.smelterSourceKey);
                Location targetLocation = factory.getLocation(module, factory.smelterTargetKey);
                if (!canAccessLinkedInventory(hopper, sourceLocation, "smelter source")) {
                    updateStatus(hopper, "Smelter source blocked by distance/Folia rule");
                    continue;
                }
                if (!canAccessLinkedInventory(hopper, targetLocation, "smelter target")) {
                    updateStatus(hopper, "Smelter target blocked by distance/Folia rule");
                    continue;
                }
                LinkedStorage source = ContainerUtil.storageAt(plugin, sourceLocation);
                LinkedStorage target = ContainerUtil.storageAt(plugin, targetLocation);
                if (source == null || target == null) {
                    updateStatus(hopper, "Smelter source/target unavailable or chunk unloaded");
                    continue;
                }
                // Smelter capacity counts input items smelted, not output items produced.
                int moved = smelt(source, target, factory.getFilter(module), HopperUpgradeValues.smelterCapacity(plugin, hopper), hopper);
                if (moved > 0) {
                    updateActivity(hopper, ModuleType.SMELTER, moved, "Smelter active: smelted " + moved + " items");
                }
            } else if (type == ModuleType.COMPRESSOR) {
                Location sourceLocation = factory.getLocation(module, factory.compressorSourceKey);
                Location targetLocation = factory.getLocation(module, factory.compressorTargetKey);
                if (!canAccessLinkedInventory(hopper, sourceLocation, "compressor source")) {
                    updateStatus(hopper, "Compressor source blocked by distance/Folia rule");
                    continue;
                }
                if (!canAccessLinkedInventory(hopper, targetLocation, "compressor target")) {
                    updateStatus(hopper, "Compressor target blocked by distance/Folia rule");
                    continue;
                }
                LinkedStorage source = ContainerUtil.storageAt(plugin, sourceLocation);
                LinkedStorage target = ContainerUtil.storageAt(plugin, targetLocation);
                if (source == null || target == null) {
                    updateStatus(hopper, "Compressor source/target unavailable or chunk unloaded");
                    continue;
                }
                // No filter is passed here, because the compressor chooses its inputs only from
                // the configured compression recipes.
                int moved = compress(source, target, HopperUpgradeValues.compressorCapacity(plugin, hopper), hopper);
                if (moved > 0) {
                    // Here the count is the number of recipe applications, not the number of
                    // items.
                    updateActivity(hopper, ModuleType.COMPRESSOR, moved, "Compressor active: compressed " + moved + " recipes");
                }
            } else if (type == ModuleType.SELLER) {
                Location targetLocation = factory.getLocation(module, factory.sellerTargetKey);
                if (!canAccessLinkedInventory(hopper, targetLocation, "seller target")) {
                    updateStatus(hopper, "Seller target blocked by distance/Folia rule");
                    continue;
                }
                // Unlike the other modules, the seller resolves its storage with the extra `true`
                // argument.
                LinkedStorage target = ContainerUtil.storageAt(plugin, targetLocation, true);
                // `getPlayer` yields null when the owner is not online. That null decides whether
                // selling may go on below.
                Player owner = plugin.getServer().getPlayer(hopper.owner());
                if (target == null) {
                    updateStatus(hopper, "Seller target unavailable or chunk unloaded");
                    continue;
                }
                // An offline owner blocks the seller unless the hopper has offline working
                // enabled.
                if (owner == null && !HopperUpgradeValues.offlineWorking(hopper)) {
                    updateStatus(hopper, "Seller waiting: owner offline and offline working disabled");
                    continue;
                }
                // When the owner is offline, the sale is made for the `OfflinePlayer` with the
                // same id.
                plugin.sellerManager().sell(owner == null ? plugin.getServer().getOfflinePlayer(hopper.owner()) : owner,
                        target, targetLocation, factory.getFilter(module), HopperUpgradeValues.sellerCapacity(plugin, hopper), factory.getMultiplier(module), hopper);
            }
        }
    }

    /**
     * Moves filtered items slot by slot until the capacity is used up. For each slot, it trims the
     * amount to what is left, asks the target how much fits, removes that much from the source,
     * adds it to the target and returns any leftover. Example: 64 left, a slot of 40 and room for
     * 30 in the target gives 30 moved and 34 still left.
     */
    private int move(LinkedStorage source, LinkedStorage target, List<ItemStack> filter, int capacity, Location fallbackLocation) {
        int remaining = capacity;
        int total = 0;
        for (ItemStack sourceItem : source.contents()) {
            if (remaining <= 0) {
                break;
            }
            if (sourceItem == null || sourceItem.getType().isAir()
                    || !ItemUtil.matchesFilter(sourceItem, filter)) {
                continue;
            }
            ItemStack moving = sourceItem.clone();
            moving.setAmount(Math.min(remaining, sourceItem.getAmount()));
            // Asks the target first, so the source is never emptied of items the target would
            // plainly refuse.
            int insertable = target.countInsertableAmount(moving, moving.getAmount());
            if (insertable <= 0) {
                continue;
            }
            moving.setAmount(insertable);
            // Removal can return less than requested if the source changed. Only the amount
            // actually removed is offered to the target.
            int removed = source.remove(sourceItem, moving.getAmount());
            if (removed <= 0) {
                continue;
            }
            moving.setAmount(removed);
            int leftover = target.addAndReturnLeftover(moving);
            int moved = moving.getAmount() - leftover;
            // Whatever the target rejected goes back to the source, so items are not lost. If the
            // source is also full, the rest is dropped at the hopper.
            if (leftover > 0) {
                rollback(source, sourceItem, leftover, fallbackLocation, "dealer target leftover");
            }
            // Only items that really reached the target count against the capacity.
            remaining -= moved;
            total += moved;
        }
        return total;
    }

    /**
     * Smelts one input item at a time. For each item it checks that the target has room for the
     * whole result, removes one input, then adds the result. Capacity limits the total number of
     * inputs, and the status reflects the last slot that could not proceed.
     */
    private int smelt(LinkedStorage source, LinkedStorage target, List<ItemStack> filter, int capacity, CustomHopper hopper) {
        int remaining = capacity;
        int total = 0;
        slots:
        for (ItemStack sourceItem : source.contents()) {
            if (remaining <= 0) {
                break;
            }
            if (sourceItem == null || sourceItem.getType().isAir() || !ItemUtil.matchesFilter(sourceItem, filter)) {
                continue;
            }
            // A slot without a cooking recipe is reported and skipped. Later slots may still
            // smelt.
            ItemStack result = smeltResult(sourceItem);
            if (result == null || result.getType().isAir()) {
                updateStatus(hopper, "Smelter waiting: no recipe for " + sourceItem.getType());
                continue;
            }
            // The same slot is smelted one item at a time while capacity remains.
            for (int left = sourceItem.getAmount(); left > 0 && remaining > 0; left--) {
                // Room is checked before any input is taken. If there is none, only this slot is
                // abandoned, since another slot's result might still fit.
                if (target.countInsertableAmount(result, result.getAmount()) < result.getAmount()) {
                    updateStatus(hopper, "Smelter target full");
                    continue slots;
                }
                // If the single input can no longer be removed, this slot has changed or emptied,
                // so the loop moves on to the next slot.
                if (source.remove(sourceItem, 1) < 1) {
                    continue slots;
                }
                int leftover = target.addAndReturnLeftover(result);
                // A partly added result is taken back out of the target and the one input is
                // returned. Then the whole smelt pass ends, because the target refused an insert
                // it had just reported room for.
                if (leftover > 0) {
                    target.remove(result, result.getAmount() - leftover);
                    rollback(source, sourceItem, 1, hopper.location(), "smelter target leftover");
                    break slots;
                }
                remaining--;
                total++;
            }
        }
        return total;
    }

    /**
     * Looks for a result by first trying the recipes indexed under the item's type, then every
     * fallback recipe. The first recipe whose input choice accepts the item wins, and its result
     * is cloned with an amount of at least 1. Returns null when no recipe matches.
     */
    private ItemStack smeltResult(ItemStack sourceItem) {
        ensureSmeltRecipeCache();
        // Copying into a new list keeps `addAll` from appending the fallback recipes into the
        // cached list for this material.
        List<CookingRecipe<?>> recipes = new ArrayList<>(smeltRecipesByMaterial.getOrDefault(sourceItem.getType(), List.of()));
        recipes.addAll(fallbackSmeltRecipes);
        for (CookingRecipe<?> cooking : recipes) {
            if (cooking.getInputChoice().test(sourceItem)) {
                ItemStack result = cooking.getResult().clone();
                result.setAmount(Math.max(1, result.getAmount()));
                return result;
            }
        }
        return null;
    }

    /**
     * The cache is filled on first use and kept for the life of this task. Exact choices are
     * indexed by their item type and still get tested fully in smeltResult. Any other choice kind
     * goes to the fallback list that is tried for every item. Synchronized, so a smelter on another
     * region thread waits for the filled cache instead of reading it half built.
     */
    private synchronized void ensureSmeltRecipeCache() {
        // Both fields are set together below, so a non-null pair means the cache is complete.
        if (smeltRecipesByMaterial != null && fallbackSmeltRecipes != null) {
            return;
        }
        smeltRecipesByMaterial = new HashMap<>();
        fallbackSmeltRecipes = new ArrayList<>();
        Iterator<Recipe> recipes = plugin.getServer().recipeIterator();
        while (recipes.hasNext()) {
            Recipe recipe = recipes.next();
            // Only cooking recipes are indexed. Crafting and every other recipe kind are skipped.
            if (!(recipe instanceof CookingRecipe<?> cooking)) {
                continue;
            }
            RecipeChoice choice = cooking.getInputChoice();
            // A recipe that accepts several materials is listed under each of them.
            if (choice instanceof RecipeChoice.MaterialChoice materialChoice) {
                for (Material material : materialChoice.getChoices()) {
                    smeltRecipesByMaterial.computeIfAbsent(material, ignored -> new ArrayList<>()).add(cooking);
                }
            } else if (choice instanceof RecipeChoice.ExactChoice exactChoice) {
                for (ItemStack item : exactChoice.getChoices()) {
                    // Null and air entries in an exact choice are skipped, so they never create an
                    // index key.
                    if (item != null && !item.getType().isAir()) {
                        smeltRecipesByMaterial.computeIfAbsent(item.getType(), ignored -> new ArrayList<>()).add(cooking);
                    }
                }
            } else {
                fallbackSmeltRecipes.add(cooking);
            }
        }
        plugin.debug("Cached smelter recipes by material=" + smeltRecipesByMaterial.size() + ", fallback=" + fallbackSmeltRecipes.size());
    }

    /**
     * Each pass of the outer loop applies at most one recipe: the first one, in the manager's
     * order, whose inputs are present, has a permitted output and whose rolled outputs fit. The
     * next pass starts again from the first recipe. The loop ends when the capacity is used up or
     * a pass finds nothing to apply.
     */
    private int compress(LinkedStorage source, LinkedStorage target, int capacity, CustomHopper hopper) {
        int remaining = capacity;
        int total = 0;
        while (remaining > 0) {
            boolean moved = false;
            for (CompressionRecipe recipe : plugin.compressionManager().recipes()) {
                if (!hasInputs(source, recipe)) {
                    continue;
                }

                List<CompressionRecipe.CompressionOutput> eligibleOutputs = eligibleOutputs(hopper, recipe);
                if (eligibleOutputs.isEmpty()) {
                    updateStatus(hopper, "Compressor waiting: no permitted outputs for " + recipe.key());
                    continue;
                }

                // Outputs are rolled before the fit check. If every chance misses, the list is
                // empty, the fit check is skipped and the inputs are still consumed.
                List<ItemStack> outputs = rollOutputs(eligibleOutputs);
                if (!outputs.isEmpty() && !canFitOutputs(target, outputs)) {
                    updateStatus(hopper, "Compressor target full");
                    // A full target only skips this recipe. A later recipe with smaller outputs
                    // may still fit.
                    continue;
                }

                // Removal can fall short if the source changed after `hasInputs`. In that case
                // everything taken so far is put back and the next recipe is tried.
                List<RollbackEntry> removedInputs = removeInputs(source, recipe);
                if (removedInputs.size() < recipe.inputs().size()) {
                    rollbackInputs(source, removedInputs, hopper.location(), "partial compressor input removal");
                    continue;
                }

                // A failed insert has already undone the added outputs and returned the inputs.
                // Breaking leaves `moved` false, so the whole compress call ends.
                if (!insertOutputs(source, target, removedInputs, outputs, hopper.location())) {
                    break;
                }

                moved = true;
                remaining--;
                total++;
                // After one success the recipe scan restarts from the top, so earlier recipes get
                // the first chance again on the next pass.
                break;
            }
            if (!moved) {
                break;
            }
        }
        return total;
    }

    /**
     * Deletes filtered items from the target. The capacity is floored at 1, so a capacity of 0
     * still deletes one item per pass.
     */
    private int voidItems(LinkedStorage target, List<ItemStack> filter, int capacity) {
        int remaining = Math.max(1, capacity);
        int total = 0;
        for (ItemStack item : target.contents()) {
            if (remaining <= 0) {
                break;
            }
            if (item == null || item.getType().isAir() || !ItemUtil.matchesFilter(item, filter)) {
                continue;
            }
            int toRemove = Math.min(remaining, item.getAmount());
            int removed = target.remove(item, toRemove);
            // Counts the amount actually removed, which may be below the request if the storage
            // changed.
            remaining -= removed;
            total += removed;
        }
        return total;
    }

    /**
     * Each ingredient is counted on its own, so an item that matches two ingredients counts toward
     * both. `removeInputs` can therefore still fall short, and `compress` handles that case.
     */
    private boolean hasInputs(LinkedStorage source, CompressionRecipe recipe) {
        for (CompressionRecipe.CompressionIngredient ingredient : recipe.inputs()) {
            if (countMatching(source, ingredient) < ingredient.amount()) {
                return false;
            }
        }
        return true;
    }

    private int countMatching(LinkedStorage source, CompressionRecipe.CompressionIngredient ingredient) {
        return source.countMatching(item -> plugin.compressionManager().matches(item, ingredient));
    }

    /**
     * Removes ingredients in recipe order and stops at the first shortfall. A partly removed
     * ingredient is still recorded so it can be returned. Returned items are built from the
     * ingredient's sample, not from the exact stacks that were taken.
     */
    private List<RollbackEntry> removeInputs(LinkedStorage source, CompressionRecipe recipe) {
        List<RollbackEntry> removedInputs = new ArrayList<>();
        for (CompressionRecipe.CompressionIngredient ingredient : recipe.inputs()) {
            int removed = removeMatching(source, ingredient, ingredient.amount());
            if (removed > 0) {
                removedInputs.add(new RollbackEntry(ingredient.sample(), removed));
            }
            if (removed < ingredient.amount()) {
                return removedInputs;
            }
        }
        return removedInputs;
    }

    private int removeMatching(LinkedStorage source, CompressionRecipe.CompressionIngredient ingredient, int amount) {
        return source.removeMatching(item -> plugin.compressionManager().matches(item, ingredient), amount);
    }

    /**
     * Adds the amount back to the given storage. Anything that does not fit is logged as severe
     * and dropped at the fallback location.
     */
    private void addRollback(LinkedStorage source, ItemStack template, int amount, Location fallbackLocation, String reason) {
        int leftover = source.addAmountAndReturnLeftover(template, amount);
        if (leftover > 0) {
            plugin.getLogger().severe("Dealer rollback failed after " + reason + ". leftover=" + leftover
                    + ", type=" + template.getType() + ". Dropping fallback if possible.");
            dropFallback(template, leftover, fallbackLocation, reason);
        }
    }

    /**
     * Adds the amount back to the given storage. Whatever still does not fit is logged as severe
     * and passed to `dropFallback`.
     */
    private void rollback(LinkedStorage storage, ItemStack template, int amount, Location fallbackLocation, String reason) {
        int leftover = storage.addAmountAndReturnLeftover(template, amount);
        if (leftover > 0) {
            plugin.getLogger().severe("Dealer rollback failed after " + reason + ". leftover=" + leftover
                    + ", type=" + template.getType() + ". Dropping fallback if possible.");
            dropFallback(template, leftover, fallbackLocation, reason);
        }
    }

    /**
     * Returns each recorded input to the source, one entry at a time.
     */
    private void rollbackInputs(LinkedStorage source, List<RollbackEntry> removedInputs, Location fallbackLocation, String reason) {
        for (RollbackEntry entry : removedInputs) {
            addRollback(source, entry.template(), entry.amount(), fallbackLocation, reason);
        }
    }

    /**
     * An output with a non-blank permission is kept only while the owner is online and holds that
     * permission. When the owner is offline, only outputs without a permission remain.
     */
    private List<CompressionRecipe.CompressionOutput> eligibleOutputs(CustomHopper hopper, CompressionRecipe recipe) {
        Player owner = plugin.getServer().getPlayer(hopper.owner());
        List<CompressionRecipe.CompressionOutput> outputs = new ArrayList<>();
        for (CompressionRecipe.CompressionOutput output : recipe.outputs()) {
            if (output.permission() != null && !output.permission().isBlank()
                    && (owner == null || !owner.hasPermission(output.permission()))) {
                continue;
            }
            outputs.add(output);
        }
        return outputs;
    }

    /**
     * Chance is a percentage. A chance of 0 or less never drops, 100 or more always drops, and
     * anything between rolls `nextDouble(100)`. For example, with chance 25, a roll of 24.9 drops
     * the output and a roll of 25.0 does not.
     */
    private List<ItemStack> rollOutputs(List<CompressionRecipe.CompressionOutput> eligibleOutputs) {
        List<ItemStack> outputs = new ArrayList<>();
        for (CompressionRecipe.CompressionOutput output : eligibleOutputs) {
            if (output.chance() <= 0) {
                continue;
            }
            if (output.chance() < 100 && ThreadLocalRandom.current().nextDouble(100.0D) >= output.chance()) {
                continue;
            }
            ItemStack item = output.item().clone();
            // The amount from the output definition replaces whatever amount the stored item had.
            item.setAmount(output.amount());
            outputs.add(item);
        }
        return outputs;
    }

    /**
     * Outputs with the same key are summed before room is checked, so two rolled stacks of 40 of
     * the same item are tested as one request for 80.
     */
    private boolean canFitOutputs(LinkedStorage target, List<ItemStack> outputs) {
        Map<String, MergedOutput> merged = new HashMap<>();
        for (ItemStack output : outputs) {
            String key = outputKey(output);
            merged.compute(key, (ignored, current) -> current == null
                    ? new MergedOutput(output.clone(), output.getAmount())
                    : new MergedOutput(current.template(), current.amount() + output.getAmount()));
        }
        for (MergedOutput output : merged.values()) {
            if (target.countInsertableAmount(output.template(), output.amount()) < output.amount()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds each output and records what went in. On the first leftover, it removes every output
     * added during this call, including the partial one just recorded, then returns the inputs and
     * reports failure.
     */
    private boolean insertOutputs(LinkedStorage source, LinkedStorage target, List<RollbackEntry> removedInputs, List<ItemStack> outputs, Location fallbackLocation) {
        List<RollbackEntry> insertedOutputs = new ArrayList<>();
        for (ItemStack output : outputs) {
            int leftover = target.addAndReturnLeftover(output);
            int inserted = output.getAmount() - leftover;
            if (inserted > 0) {
                // Recorded before the leftover check, so that a partly added output is also
                // removed by the undo loop below.
                insertedOutputs.add(new RollbackEntry(output, inserted));
            }
            if (leftover > 0) {
                for (RollbackEntry insertedOutput : insertedOutputs) {
                    int removed = target.remove(insertedOutput.template(), insertedOutput.amount());
                    if (removed < insertedOutput.amount()) {
                        plugin.getLogger().severe("Dealer output rollback removed fewer items than expected. expected="
                                + insertedOutput.amount() + ", removed=" + removed + ", type=" + insertedOutput.template().getType());
                    }
                }
                rollbackInputs(source, removedInputs, fallbackLocation, "compressor target leftover");
                return false;
            }
        }
        return true;
    }

    /**
     * Does nothing for a null location or world, a null or air template, or an amount of zero or
     * less. Otherwise it drops the amount in stacks no larger than the template's max stack size.
     * For example, 150 with a max of 64 drops 64, 64 and 22.
     */
    private void dropFallback(ItemStack template, int amount, Location fallbackLocation, String reason) {
        if (fallbackLocation == null || fallbackLocation.getWorld() == null
                || template == null || template.getType().isAir() || amount <= 0) {
            return;
        }
        // An unloaded chunk gets only a log entry, and the leftover items are not dropped.
        if (!fallbackLocation.getWorld().isChunkLoaded(fallbackLocation.getBlockX() >> 4, fallbackLocation.getBlockZ() >> 4)) {
            plugin.getLogger().severe("Dealer could not drop rollback fallback because chunk is not loaded after " + reason
                    + ". leftover=" + amount + ", type=" + template.getType() + ", location=" + LocationUtil.key(fallbackLocation));
            return;
        }
        int remaining = amount;
        // Clamped to at least 1, so the loop always makes progress.
        int maxStack = Math.max(1, template.getMaxStackSize());
        while (remaining > 0) {
            ItemStack drop = template.clone();
            drop.setAmount(Math.min(maxStack, remaining));
            fallbackLocation.getWorld().dropItemNaturally(fallbackLocation, drop);
            remaining -= drop.getAmount();
        }
    }

    private String outputKey(ItemStack item) {
        ItemStack normalized = item.clone();
        normalized.setAmount(1);
        // The key is made of the material plus the meta hash, with 0 used when there is no meta.
        // Amount plays no part in it.
        return normalized.getType() + "|" + (normalized.hasItemMeta() ? normalized.getItemMeta().hashCode() : 0);
    }

    /**
     * A null link is refused. The distance limit applies only when it is positive and both
     * locations are in the same world, so a link in another world skips that check. On Folia, with
     * the same-chunk setting on (the default), the link must also be in the hopper's chunk.
     */
    private boolean canAccessLinkedInventory(CustomHopper hopper, Location linked, String role) {
        if (linked == null) {
            return false;
        }
        Location hopperLocation = hopper.location();
        int maxDistance = HopperUpgradeValues.linkDistance(plugin, hopper);
        if (maxDistance > 0 && hopperLocation.getWorld() != null && hopperLocation.getWorld().equals(linked.getWorld())
                && hopperLocation.distanceSquared(linked) > ((double) maxDistance * maxDistance)) {
            plugin.debug("Dealer skipped " + role + " because linked container is beyond hopper link distance."
                    + " maxDistance=" + maxDistance
                    + ", hopper=" + LocationUtil.key(hopperLocation)
                    + ", linked=" + LocationUtil.key(linked));
            return false;
        }
        if (!plugin.foliaLib().isFolia()) {
            return true;
        }
        boolean sameChunkOnly = plugin.getConfig().getBoolean("settings.folia-require-linked-containers-same-chunk", true);
        if (!sameChunkOnly) {
            return true;
        }
        if (ContainerUtil.isSameChunk(hopperLocation, linked)) {
            return true;
        }
        plugin.debug("Dealer skipped " + role + " because Folia-safe linked inventories must be in the same chunk as the VHopper."
                + " hopper=" + LocationUtil.key(hopperLocation)
                + ", linked=" + LocationUtil.key(linked));
        return false;
    }

    /**
     * Adds to the per-type moved total, sets the status and marks the stats as changed. The event
     * is raised only if the provider finds a hopper at this location, and it carries the type name
     * in lower case.
     */
    private void updateActivity(CustomHopper hopper, ModuleType type, int amount, String status) {
        hopper.stats().addMoved(type, amount);
        hopper.stats().status(status);
        plugin.dataManager().touchStats(hopper);
        VHoppersProvider.get().getHopper(hopper.location())
                .ifPresent(snapshot -> plugin.getServer().getPluginManager().callEvent(new VHopperMoveEvent(snapshot, type.name().toLowerCase(), amount)));
    }

    /**
     * Sets only the status text and marks the stats as changed. Moved totals are left as they are.
     */
    private void updateStatus(CustomHopper hopper, String status) {
        hopper.stats().status(status);
        plugin.dataManager().touchStats(hopper);
    }

    /**
     * The cursor starts at 0, and both recipe caches stay null until the first smelt lookup.
     */
    public DealerTask(VHoppersPlugin plugin) {
        this.plugin = plugin;
    }
}
