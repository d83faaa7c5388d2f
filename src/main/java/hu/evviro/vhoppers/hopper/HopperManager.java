/*
 * Manages custom hoppers: building the hopper item and restoring its upgrades and modules when
 * placed, creating and removing hoppers, keeping their world block present and its vanilla
 * transfer switched off, enforcing per-player placement limits, and keeping lookup indexes.
 * Upgrade levels and module slots go onto the item as JSON strings in its persistent data, and
 * `create(Block, UUID, ItemStack)` reads them back. The indexes group hoppers by chunk and flag
 * those with enabled collector or dealer-type modules. The mutable index maps are changed only
 * inside the synchronized index methods. Other threads read the volatile immutable snapshots that
 * `publishIndexes` rebuilds after every change.
 */
package hu.evviro.vhoppers.hopper;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import hu.evviro.vhoppers.VHoppersPlugin;
import hu.evviro.vhoppers.module.ModuleItemFactory;
import hu.evviro.vhoppers.module.ModuleType;
import hu.evviro.vhoppers.util.ItemUtil;
import hu.evviro.vhoppers.util.LocationUtil;
import hu.evviro.vhoppers.util.PermissionUtil;
import hu.evviro.vhoppers.util.TextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Hopper;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.persistence.PersistentDataType;

/**
 * Mutable index maps are keyed by `LocationUtil.key` of the hopper location and are touched only
 * from the three synchronized index methods, which then publish fresh snapshots into the volatile
 * fields.
 */
public final class HopperManager {
    private final VHoppersPlugin plugin;
    private final LinkedBlockIndex linkedBlockIndex;
    private final Map<String, CustomHopper> activeCollectors = new HashMap<>();
    private final Map<String, CustomHopper> activeDealers = new HashMap<>();
    private final Map<String, List<CustomHopper>> chunkIndex = new HashMap<>();
    /**
     * Remembers which chunk list each hopper was added to, so removal can find that list without
     * recomputing the chunk from the location.
     */
    private final Map<String, String> chunkKeyByHopper = new HashMap<>();
    /**
     * Immutable snapshots replaced wholesale by `publishIndexes`; `volatile` lets readers on other
     * threads see each new copy without taking the manager lock.
     */
    private volatile List<CustomHopper> activeCollectorHoppers = List.of();
    private volatile List<CustomHopper> activeDealerHoppers = List.of();
    private volatile Map<String, List<CustomHopper>> hoppersByChunk = Map.of();
    public final NamespacedKey hopperItemKey;
    public final NamespacedKey hopperUpgradesKey;
    public final NamespacedKey hopperModulesKey;

    /**
     * The three keys are namespaced by the plugin; renaming their strings would make data already
     * written on existing items unreadable.
     */
    public HopperManager(VHoppersPlugin plugin) {
        this.plugin = plugin;
        this.linkedBlockIndex = new LinkedBlockIndex(plugin);
        this.hopperItemKey = new NamespacedKey(plugin, "vhoppers_item");
        this.hopperUpgradesKey = new NamespacedKey(plugin, "vhoppers_upgrades");
        this.hopperModulesKey = new NamespacedKey(plugin, "vhoppers_modules");
    }

    public ItemStack createHopperItem() {
        return this.createHopperItem((Player) null);
    }

    /**
     * Marks the configured item with integer 1 under `hopperItemKey`, which is the exact value
     * `isHopperItem` checks for.
     */
    public ItemStack createHopperItem(Player viewer) {
        ItemStack item = ItemUtil.configured(this.plugin, this.plugin.getConfig().getConfigurationSection("hopper-item"), Material.HOPPER, "&bVHopper", List.of("&7An upgradeable custom hopper.", "&7Can be expanded with modules.", "", "&eRight-click after placing: &fOpen menu"), viewer);
        ItemMeta meta = item.getItemMeta();
        meta.getPersistentDataContainer().set(this.hopperItemKey, PersistentDataType.INTEGER, 1);
        item.setItemMeta(meta);
        return item;
    }

    public ItemStack createHopperItem(CustomHopper hopper) {
        return this.createHopperItem(hopper, null);
    }

    /**
     * Stores upgrade levels as a JSON object keyed by `HopperUpgrade.key()`, so a hopper at
     * module-slots level 2 yields a property "module-slots":2. The modules go in as the array from
     * `encodeModules`. With a null hopper, or an item without meta, the plain marked item is
     * returned.
     */
    public ItemStack createHopperItem(CustomHopper hopper, Player viewer) {
        ItemStack item = this.createHopperItem(viewer);
        if (hopper == null || !item.hasItemMeta()) {
            return item;
        }
        ItemMeta meta = item.getItemMeta();
        JsonObject upgrades = new JsonObject();
        for (HopperUpgrade upgrade : HopperUpgrade.values()) {
            upgrades.addProperty(upgrade.key(), hopper.level(upgrade));
        }
        meta.getPersistentDataContainer().set(this.hopperUpgradesKey, PersistentDataType.STRING, upgrades.toString());
        meta.getPersistentDataContainer().set(this.hopperModulesKey, PersistentDataType.STRING, this.encodeModules(hopper));
        item.setItemMeta(meta);
        return item;
    }

    public boolean isHopperItem(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return false;
        }
        Integer value = item.getItemMeta().getPersistentDataContainer().get(this.hopperItemKey, PersistentDataType.INTEGER);
        return value != null && value == 1;
    }

    /**
     * Registers the hopper with the data manager, indexes it and turns off vanilla transfer on the
     * block before spawning its hologram.
     */
    public CustomHopper create(Block block, UUID owner) {
        CustomHopper hopper = new CustomHopper(block.getLocation(), owner);
        this.plugin.dataManager().put(hopper);
        this.updateIndexes(hopper);
        this.disableVanillaBehavior(block);
        this.plugin.hologramManager().spawn(hopper);
        return hopper;
    }

    /**
     * Restores upgrades and modules after the base `create`, then stores and re-indexes again so
     * the collector and dealer snapshots reflect the restored modules rather than the empty ones
     * indexed first.
     */
    public CustomHopper create(Block block, UUID owner, ItemStack sourceItem) {
        CustomHopper hopper = this.create(block, owner);
        this.applyStoredUpgrades(sourceItem, hopper);
        this.applyStoredModules(sourceItem, hopper);
        this.plugin.dataManager().put(hopper);
        this.updateIndexes(hopper);
        return hopper;
    }

    /**
     * Only keys present in the JSON are applied, in `HopperUpgrade` declaration order. A
     * non-numeric value throws inside the loop and is logged, and the levels already set before it
     * stay applied.
     */
    public void applyStoredUpgrades(ItemStack item, CustomHopper hopper) {
        if (item == null || hopper == null || !item.hasItemMeta()) {
            return;
        }
        String raw = item.getItemMeta().getPersistentDataContainer().get(this.hopperUpgradesKey, PersistentDataType.STRING);
        if (raw == null || raw.isBlank()) {
            return;
        }
        try {
            JsonObject upgrades = JsonParser.parseString(raw).getAsJsonObject();
            for (HopperUpgrade upgrade : HopperUpgrade.values()) {
                if (!upgrades.has(upgrade.key())) continue;
                hopper.setLevel(upgrade, upgrades.get(upgrade.key()).getAsInt());
            }
        }
        catch (Exception ex) {
            this.plugin.getLogger().warning("Failed to restore VHopper upgrades from item: " + ex.getMessage());
        }
    }

    /**
     * Restores slots by position, up to whichever is shorter, the stored array or the hopper's
     * slot array. Extra entries are ignored, and slots beyond a shorter array keep their current
     * contents.
     */
    public void applyStoredModules(ItemStack item, CustomHopper hopper) {
        if (item == null || hopper == null || !item.hasItemMeta()) {
            return;
        }
        String raw = item.getItemMeta().getPersistentDataContainer().get(this.hopperModulesKey, PersistentDataType.STRING);
        if (raw == null || raw.isBlank()) {
            return;
        }
        try {
            JsonArray modules = JsonParser.parseString(raw).getAsJsonArray();
            synchronized (hopper) {
                for (int i = 0; i < Math.min(modules.size(), hopper.modules().length); ++i) {
                    ItemStack module;
                    // A JSON null clears the slot and skips the enabled flag, mirroring how
                    // `encodeModules` writes empty slots.
                    if (modules.get(i).isJsonNull()) {
                        hopper.modules()[i] = null;
                        continue;
                    }
                    String encoded = "";
                    boolean enabled = true;
                    // An entry may be an object with "item" and "enabled", or a bare string that
                    // is taken as the encoded item with enabled left true.
                    if (modules.get(i).isJsonObject()) {
                        JsonObject moduleObject = modules.get(i).getAsJsonObject();
                        if (moduleObject.has("item")) {
                            encoded = moduleObject.get("item").getAsString();
                        }
                        if (moduleObject.has("enabled")) {
                            enabled = moduleObject.get("enabled").getAsBoolean();
                        }
                    } else {
                        encoded = modules.get(i).getAsString();
                    }
                    hopper.modules()[i] = module = ItemUtil.fromBase64(encoded);
                    // An item that does not decode, or decodes to air, leaves the slot empty, but
                    // the enabled flag is still written for that index.
                    if (module == null || module.getType().isAir()) {
                        hopper.modules()[i] = null;
                    }
                    hopper.setModuleEnabled(i, enabled);
                }
            }
        }
        catch (Exception ex) {
            this.plugin.getLogger().warning("Failed to restore VHopper modules from item: " + ex.getMessage());
        }
    }

    /**
     * Writes one array entry per slot, so positions line up with the slot indexes that
     * `applyStoredModules` reads back. The lock on the hopper keeps the slot array from changing
     * during the walk.
     */
    private String encodeModules(CustomHopper hopper) {
        JsonArray modules = new JsonArray();
        synchronized (hopper) {
            for (int i = 0; i < hopper.modules().length; ++i) {
                ItemStack module = hopper.modules()[i];
                if (module == null || module.getType().isAir()) {
                    modules.add(JsonNull.INSTANCE);
                    continue;
                }
                JsonObject moduleObject = new JsonObject();
                moduleObject.addProperty("item", ItemUtil.toBase64(module));
                moduleObject.addProperty("enabled", hopper.isModuleEnabled(i));
                modules.add(moduleObject);
            }
        }
        return modules.toString();
    }

    public CustomHopper get(Location location) {
        return this.plugin.dataManager().get(LocationUtil.key(location));
    }

    public CustomHopper get(Block block) {
        return this.plugin.dataManager().get(LocationUtil.key(block));
    }

    /**
     * Removes the hologram first, then storage and index entries, and finally closes any open
     * module GUI sessions for this hopper.
     */
    public void remove(CustomHopper hopper) {
        this.plugin.hologramManager().remove(hopper);
        this.plugin.dataManager().remove(LocationUtil.key(hopper.location()));
        this.removeFromIndexes(hopper);
        this.plugin.guiManager().closeModuleSessions(hopper);
    }

    public Collection<CustomHopper> all() {
        return this.plugin.dataManager().all();
    }

    /**
     * Rebuilds the linked-block index and all chunk and active indexes from every stored hopper,
     * then publishes one consistent snapshot.
     */
    public synchronized void rebuildIndexes() {
        this.linkedBlockIndex.rebuild();
        this.rebuildActiveAndChunkIndexes();
    }

    public synchronized void updateIndexes(CustomHopper hopper) {
        this.linkedBlockIndex.update(hopper);
        this.updateActiveAndChunkIndexes(hopper);
        this.publishIndexes();
    }

    public synchronized void removeFromIndexes(CustomHopper hopper) {
        this.linkedBlockIndex.remove(hopper);
        this.removeActiveAndChunkIndexes(hopper);
        this.publishIndexes();
    }

    public List<LinkedModuleReference> linkedModulesAt(Location location) {
        return this.linkedBlockIndex.at(location);
    }

    /**
     * Returns the immutable published list for the chunk, or an empty list when the chunk or its
     * world is null or no hopper is indexed there.
     */
    public List<CustomHopper> hoppersInChunk(Chunk chunk) {
        if (chunk == null || chunk.getWorld() == null) {
            return List.of();
        }
        return this.hoppersByChunk.getOrDefault(this.chunkKey(chunk.getWorld().getName(), chunk.getX(), chunk.getZ()), List.of());
    }

    public List<CustomHopper> activeCollectorHoppers() {
        return this.activeCollectorHoppers;
    }

    public List<CustomHopper> activeDealerHoppers() {
        return this.activeDealerHoppers;
    }

    public boolean hasAccess(Player player, CustomHopper hopper) {
        return PermissionUtil.has(player, "vhoppers.bypass") || hopper.canAccess(player.getUniqueId());
    }

    /**
     * Returns true only when a hopper block stands at the stored location afterwards. Unloaded
     * chunks are skipped by converting block coordinates to chunk coordinates with `>> 4`. Air is
     * replaced with a hopper without physics, and any other block is left untouched and logged.
     */
    public boolean ensurePlacedBlock(CustomHopper hopper) {
        if (hopper == null || hopper.location().getWorld() == null) {
            return false;
        }
        Location location = hopper.location();
        if (!location.getWorld().isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4)) {
            return false;
        }
        Block block = location.getBlock();
        if (block.getType() == Material.HOPPER) {
            this.disableVanillaBehavior(block);
            return true;
        }
        if (block.getType().isAir()) {
            block.setType(Material.HOPPER, false);
            this.disableVanillaBehavior(block);
            this.plugin.getLogger().info("Restored missing VHopper block from storage at " + LocationUtil.key(location) + ".");
            return true;
        }
        this.plugin.getLogger().warning("VHopper exists in storage at " + LocationUtil.key(location) + " but the block there is " + block.getType() + ". VHoppers will not overwrite this block. Please inspect this location.");
        return false;
    }

    /**
     * The unlimited permission skips counting; otherwise placement is allowed while the owned
     * count is strictly below the limit, so at limit 5 the sixth hopper is refused.
     */
    public boolean canPlaceMore(Player player) {
        if (PermissionUtil.has(player, "vhoppers.limit.unlimited")) {
            return true;
        }
        return this.ownedCount(player.getUniqueId()) < this.hopperLimit(player);
    }

    /**
     * The larger of the configured default, floored at 0, and the best numeric limit permission.
     * With a default of 5 and permissions `vhoppers.limit.10` and `vhoppers.limit.3`, the limit is
     * 10.
     */
    public int hopperLimit(Player player) {
        int base = Math.max(0, this.plugin.getConfig().getInt("settings.default-hopper-limit", 5));
        int permissionLimit = this.permissionLimit(player);
        return Math.max(base, permissionLimit);
    }

    /**
     * Takes the highest upgraded link distance among all hoppers the player owns, scanning every
     * stored hopper. A player with none falls back to the configured value, and the result is
     * never below that configured value.
     */
    public int linkDistance(Player player) {
        int configured = this.plugin.getConfig().getInt("settings.max-link-distance", 64);
        int upgraded = this.all().stream().filter(hopper -> hopper.owner().equals(player.getUniqueId())).map(hopper -> HopperUpgradeValues.linkDistance(this.plugin, hopper)).max(Comparator.naturalOrder()).orElse(configured);
        return Math.max(configured, upgraded);
    }

    public int ownedCount(UUID owner) {
        return (int)this.all().stream().filter(hopper -> hopper.owner().equals(owner)).count();
    }

    /**
     * Writes block data only when the hopper is currently enabled, without physics, so repeated
     * calls on a disabled hopper change nothing.
     */
    public void disableVanillaBehavior(Block block) {
        if (block == null || block.getType() != Material.HOPPER) {
            return;
        }
        BlockData data = block.getBlockData();
        if (data instanceof Hopper) {
            Hopper hopper = (Hopper)data;
            if (hopper.isEnabled()) {
                hopper.setEnabled(false);
                block.setBlockData(hopper, false);
                this.plugin.debug("Disabled vanilla hopper behavior at " + block.getLocation());
            }
        }
    }

    /**
     * Acts only when the world exists and the hopper's chunk is loaded.
     */
    public void disableVanillaBehavior(CustomHopper hopper) {
        if (hopper.location().getWorld() == null) {
            return;
        }
        if (!hopper.location().getWorld().isChunkLoaded(hopper.location().getBlockX() >> 4, hopper.location().getBlockZ() >> 4)) {
            return;
        }
        this.disableVanillaBehavior(hopper.location().getBlock());
    }

    /**
     * `addItem` returns the amounts that did not fit, and each of them is dropped at the player's
     * feet.
     */
    public void giveOrDrop(Player player, ItemStack item) {
        if (item == null) {
            return;
        }
        HashMap<Integer, ItemStack> leftovers = player.getInventory().addItem(item);
        leftovers.values().forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
    }

    /**
     * Walks hotbar slots 0 to 8 in order. The first empty slot takes the whole remainder and ends
     * the method, while matching stacks are topped up along the way. For example, 40 items against
     * a slot holding 50 of a 64 stack moves 14 and carries 26 on. Anything left after slot 8 is
     * dropped.
     */
    public void giveToHotbarOrDrop(Player player, ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return;
        }
        ItemStack remaining = item.clone();
        for (int slot = 0; slot <= 8 && remaining.getAmount() > 0; ++slot) {
            ItemStack content = player.getInventory().getItem(slot);
            if (content == null || content.getType().isAir()) {
                player.getInventory().setItem(slot, remaining);
                return;
            }
            if (!content.isSimilar(remaining) || content.getAmount() >= content.getMaxStackSize()) continue;
            int move = Math.min(remaining.getAmount(), content.getMaxStackSize() - content.getAmount());
            content.setAmount(content.getAmount() + move);
            remaining.setAmount(remaining.getAmount() - move);
        }
        if (remaining.getAmount() > 0) {
            player.getWorld().dropItemNaturally(player.getLocation(), remaining);
        }
    }

    public String debug(CustomHopper hopper) {
        return TextUtil.color("&bVHopper &7owner=&f" + hopper.owner() + " &7trusted=&f" + hopper.trusted().size() + " &7modules=&f" + Arrays.stream(hopper.modules()).filter(module -> module != null && !module.getType().isAir()).count());
    }

    /**
     * Only permissions whose value is true are considered. Numeric suffixes compete for the
     * maximum, non-numeric ones are ignored, and "unlimited" in any letter case returns a fixed
     * constant at once.
     */
    private int permissionLimit(Player player) {
        int best = 0;
        for (String permission : player.getEffectivePermissions().stream().filter(PermissionAttachmentInfo::getValue).map(PermissionAttachmentInfo::getPermission).toList()) {
            if (!permission.startsWith("vhoppers.limit.")) continue;
            String raw = permission.substring("vhoppers.limit.".length());
            if (raw.equalsIgnoreCase("unlimited")) {
                return 536870911;
            }
            try {
                best = Math.max(best, Integer.parseInt(raw));
            }
            catch (NumberFormatException numberFormatException) {}
        }
        return best;
    }

    /**
     * Clears every mutable index before re-adding each stored hopper, and fetches the module item
     * factory once for the whole pass.
     */
    private void rebuildActiveAndChunkIndexes() {
        this.activeCollectors.clear();
        this.activeDealers.clear();
        this.chunkIndex.clear();
        this.chunkKeyByHopper.clear();
        ModuleItemFactory factory = this.plugin.moduleManager().items();
        for (CustomHopper hopper : this.all()) {
            this.updateActiveAndChunkIndexes(factory, hopper);
        }
        this.publishIndexes();
    }

    private void updateActiveAndChunkIndexes(CustomHopper hopper) {
        this.updateActiveAndChunkIndexes(this.plugin.moduleManager().items(), hopper);
    }

    /**
     * Drops the hopper's old entries first, so a hopper whose modules changed does not stay
     * flagged or sit twice in a chunk list.
     */
    private void updateActiveAndChunkIndexes(ModuleItemFactory factory, CustomHopper hopper) {
        this.removeActiveAndChunkIndexes(hopper);
        String hopperKey = LocationUtil.key(hopper.location());
        boolean collector = false;
        boolean dealer = false;
        ItemStack[] modules;
        // The slot array is copied under the hopper's lock, and module types are then read from
        // that copy.
        synchronized (hopper) {
            modules = hopper.modules().clone();
        }
        // Only enabled slots count. A collector module flags the hopper as a collector, and
        // dealer, void, smelter, compressor or seller modules flag it as a dealer. The scan stops
        // once both flags are set.
        for (int i = 0; i < modules.length; ++i) {
            if (!hopper.isModuleEnabled(i)) continue;
            ItemStack module = modules[i];
            ModuleType type = factory.typeOf(module);
            if (type == ModuleType.COLLECTOR) {
                collector = true;
            }
            if (type == ModuleType.DEALER || type == ModuleType.VOID || type == ModuleType.SMELTER || type == ModuleType.COMPRESSOR || type == ModuleType.SELLER) {
                dealer = true;
            }
            if (collector && dealer) break;
        }
        if (collector) {
            this.activeCollectors.put(hopperKey, hopper);
        }
        if (dealer) {
            this.activeDealers.put(hopperKey, hopper);
        }
        // Block X and Z shifted right by 4 give chunk coordinates and round toward negative
        // infinity, so X -17 falls in chunk -2 and X 31 in chunk 1, giving a key like
        // "world;1;-2".
        if (hopper.location().getWorld() != null) {
            String chunkKey = this.chunkKey(hopper.location().getWorld().getName(), hopper.location().getBlockX() >> 4, hopper.location().getBlockZ() >> 4);
            this.chunkKeyByHopper.put(hopperKey, chunkKey);
            this.chunkIndex.computeIfAbsent(chunkKey, ignored -> new ArrayList<>()).add(hopper);
        }
    }

    /**
     * Works from the remembered chunk key rather than the current location, and removes a chunk's
     * list once it becomes empty so stale keys do not pile up.
     */
    private void removeActiveAndChunkIndexes(CustomHopper hopper) {
        String hopperKey = LocationUtil.key(hopper.location());
        this.activeCollectors.remove(hopperKey);
        this.activeDealers.remove(hopperKey);
        String chunkKey = this.chunkKeyByHopper.remove(hopperKey);
        if (chunkKey == null) {
            return;
        }
        List<CustomHopper> indexed = this.chunkIndex.get(chunkKey);
        if (indexed == null) {
            return;
        }
        indexed.removeIf(value -> LocationUtil.key(value.location()).equals(hopperKey));
        if (indexed.isEmpty()) {
            this.chunkIndex.remove(chunkKey);
        }
    }

    // Replaces the volatile snapshots read by other threads with immutable copies.
    private void publishIndexes() {
        this.activeCollectorHoppers = List.copyOf(this.activeCollectors.values());
        this.activeDealerHoppers = List.copyOf(this.activeDealers.values());
        // Each chunk list is copied as well as the map, so later edits to the mutable lists cannot
        // show through a published snapshot.
        Map<String, List<CustomHopper>> copied = new HashMap<>();
        this.chunkIndex.forEach((key, value) -> copied.put(key, List.copyOf(value)));
        this.hoppersByChunk = Map.copyOf(copied);
    }

    private String chunkKey(String worldName, int chunkX, int chunkZ) {
        return worldName + ";" + chunkX + ";" + chunkZ;
    }
}
