package hu.evviro.vhoppers.gui;

import hu.evviro.vhoppers.VHoppersPlugin;
import hu.evviro.vhoppers.api.VHoppersProvider;
import hu.evviro.vhoppers.api.event.VHopperModuleInstallEvent;
import hu.evviro.vhoppers.api.event.VHopperModuleRemoveEvent;
import hu.evviro.vhoppers.api.event.VHopperModuleToggleEvent;
import hu.evviro.vhoppers.api.event.VHopperPickupEvent;
import hu.evviro.vhoppers.api.event.VHopperUpgradeEvent;
import hu.evviro.vhoppers.hopper.CustomHopper;
import hu.evviro.vhoppers.hopper.HopperUpgrade;
import hu.evviro.vhoppers.hopper.TrustedAccess;
import dev.triumphteam.gui.builder.item.ItemBuilder;
import dev.triumphteam.gui.components.GuiAction;
import dev.triumphteam.gui.guis.Gui;
import dev.triumphteam.gui.guis.GuiItem;
import hu.evviro.vhoppers.module.ModuleType;
import hu.evviro.vhoppers.util.EconomyUtil;
import hu.evviro.vhoppers.util.ItemUtil;
import hu.evviro.vhoppers.util.LocationUtil;
import hu.evviro.vhoppers.util.PermissionUtil;
import hu.evviro.vhoppers.util.TextUtil;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;

/**
 * Lombok's RequiredArgsConstructor builds a constructor only for final fields without an
 * initializer, which here means just plugin; every other field is created inline.
 */
@SuppressWarnings("deprecation")
@RequiredArgsConstructor
public final class GuiManager {

    /**
     * Uses grouping and at most two decimals. 1234.5 shows as 1,234.5, and 1000 shows as 1,000.
     * Both formatters are kept per thread, since menus open on several region threads at once.
     */
    private static final ThreadLocal<DecimalFormat> MONEY = ThreadLocal.withInitial(() -> new DecimalFormat("#,##0.##"));
    /**
     * SimpleDateFormat keeps mutable parse state, so sharing one instance between threads could
     * garble output. This pattern formats in the JVM's default time zone.
     */
    private static final ThreadLocal<SimpleDateFormat> DATE = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

    private final VHoppersPlugin plugin;
    private final ItemStack filler = ItemUtil.named(Material.GRAY_STAINED_GLASS_PANE, " ", List.of());
    // Open module menus, keyed by hopper location and then by viewer
    private final Map<String, Map<UUID, ModuleMenuSession>> moduleMenuSessions = new ConcurrentHashMap<>();
    // Paid upgrades (hopper location and upgrade key) whose level change still waits for the hopper's thread
    private final Set<String> queuedUpgrades = ConcurrentHashMap.newKeySet();

    /**
     * Only two of the buttons check access before opening: Trusted Players needs ownership and
     * Upgrades needs canUpgrade, and vhoppers.bypass lifts either check. Pickup, Analytics and
     * Modules open for anyone who reached this menu; their real checks run on the confirm click or
     * on each module-slot click.
     */
    public void openMain(Player player, CustomHopper hopper) {
        Gui gui = chest("main", "&8VHopper", 3);
        setMenuItem(gui, "main", "trusted_players", Material.PLAYER_HEAD,
                "&aTrusted Players", List.of("&7Manage who can access this VHopper."),
                event -> {
                    if (!hopper.isOwner(player.getUniqueId()) && !PermissionUtil.has(player, "vhoppers.bypass")) {
                        plugin.messages().send(player, "not-owner");
                        return;
                    }
                    openPlayers(player, hopper);
                });
        setMenuItem(gui, "main", "pickup", Material.HOPPER, "&ePick Up VHopper",
                List.of("&7Safely pick up this hopper."), event -> openPickup(player, hopper));
        setMenuItem(gui, "main", "analytics", Material.SPYGLASS, "&bAnalytics",
                List.of("&7View hopper statistics and status."), event -> openAnalytics(player, hopper));
        setMenuItem(gui, "main", "modules", Material.REDSTONE, "&bModules",
                List.of("&7Manage this hopper's modules."), event -> openModules(player, hopper));
        setMenuItem(gui, "main", "upgrades", Material.ANVIL, "&6Upgrades",
                List.of("&7Upgrade this VHopper's abilities."), event -> {
                    if (!hopper.canUpgrade(player.getUniqueId()) && !PermissionUtil.has(player, "vhoppers.bypass")) {
                        plugin.messages().send(player, "not-owner");
                        return;
                    }
                    openUpgrades(player, hopper);
                });
        gui.open(player);
    }

    /**
     * Shows the owner's head, then one head per trusted UUID, filling the configured
     * trusted_player slots in the order the trusted map iterates. When the config has no
     * trusted_player item, the slot list is empty and no trusted heads are placed.
     */
    public void openPlayers(Player player, CustomHopper hopper) {
        Gui gui = chest("players", "&8VHopper Players", 6);
        setHeadItem(gui, "players", "owner", hopper.owner(), playerPlaceholders(hopper.owner()),
                "&6&lOwner: &f{owner-name}", List.of());
        List<Integer> playerSlots = plugin.menus().hasItem("players", "trusted_player")
                ? plugin.menus().slots("players", "trusted_player", List.of())
                : List.of();
        int index = 0;
        for (UUID uuid : hopper.trusted().keySet()) {
            // With 7 configured slots and 9 trusted players, the last 2 in iteration order are not
            // shown at all; there is no paging.
            if (index >= playerSlots.size()) break;
            gui.setItem(playerSlots.get(index++), item(
                    head("players", "trusted_player", uuid, playerPlaceholders(uuid),
                            "&aTrusted Player: &f{player-name}", List.of()),
                    event -> openTrustedPermissions(player, hopper, uuid)));
        }
        setMenuItem(gui, "players", "back", Material.ARROW, "&eBack", List.of(), event -> openMain(player, hopper));
        // The lore names the trust command, but the click opens the in-menu picker of online
        // players.
        setMenuItem(gui, "players", "add_player", Material.EMERALD, "&aAdd Player",
                List.of("&7Use: &f/vhopper trust <player>"), event -> openPlayerSelect(player, hopper));
        gui.open(player);
    }

    /**
     * Lists online players who are neither owner nor trusted. A click runs on the hopper's thread:
     * it calls hopper.access for that UUID, saves the hopper, and then opens that player's
     * permission screen back on the clicker's thread.
     */
    public void openPlayerSelect(Player player, CustomHopper hopper) {
        Gui gui = chest("player_select", "&8Add VHopper Player", 6);
        List<Integer> slots = plugin.menus().hasItem("player_select", "player")
                ? plugin.menus().slots("player_select", "player", List.of())
                : List.of();
        int index = 0;
        for (Player online : Bukkit.getOnlinePlayers()) {
            // Skipped players are filtered out before the slot-limit check, so they never use up a
            // slot. The index only advances for heads that are actually placed.
            if (online.getUniqueId().equals(hopper.owner()) || hopper.trusted().containsKey(online.getUniqueId())) continue;
            if (index >= slots.size()) break;
            UUID uuid = online.getUniqueId();
            gui.setItem(slots.get(index++), item(head("player_select", "player", uuid,
                    playerPlaceholders(uuid), "&aAdd Player", List.of()), event -> mutateHopper(hopper, () -> {
                        hopper.access(uuid);
                        plugin.dataManager().save(hopper);
                        plugin.foliaLib().getScheduler().runAtEntity(player, task -> openTrustedPermissions(player, hopper, uuid));
                    })));
        }
        setMenuItem(gui, "player_select", "back", Material.ARROW, "&eBack", List.of(), event -> openPlayers(player, hopper));
        gui.open(player);
    }

    /**
     * Takes the player_info head's click behaviour from the configured action. When that action is
     * "remove-player" (case-insensitive), clicking the head removes the player, just like the
     * separate remove_player button. Otherwise the head is display only.
     */
    public void openTrustedPermissions(Player player, CustomHopper hopper, UUID target) {
        Gui gui = chest("trusted_permissions", "&8Trusted Permissions", 3);
        if (plugin.menus().action("trusted_permissions", "player_info").equalsIgnoreCase("remove-player")) {
            setHeadItem(gui, "trusted_permissions", "player_info", target, playerPlaceholders(target),
                    "&aTrusted Player", List.of(), event -> removeTrustedPlayer(player, hopper, target));
        } else {
            setHeadItem(gui, "trusted_permissions", "player_info", target, playerPlaceholders(target),
                    "&aTrusted Player", List.of());
        }
        // The menu key uses underscores to find the config item, while the access key uses
        // hyphens. The hyphenated form is what permissionButton switches on and passes to toggle.
        permissionButton(gui, player, hopper, target, "upgrade", "upgrade", 10, Material.ANVIL, "&6Upgrade Permission");
        permissionButton(gui, player, hopper, target, "module_insert", "module-insert", 12, Material.HOPPER_MINECART, "&bModule Insert Permission");
        permissionButton(gui, player, hopper, target, "module_remove", "module-remove", 14, Material.MINECART, "&dModule Remove Permission");
        permissionButton(gui, player, hopper, target, "pickup", "pickup", 16, Material.HOPPER, "&ePickup Permission");
        setMenuItem(gui, "trusted_permissions", "remove_player", Material.REDSTONE_BLOCK, "&cRemove Player",
                List.of("&7Remove this player from the VHopper."), event -> removeTrustedPlayer(player, hopper, target));
        setMenuItem(gui, "trusted_permissions", "back", Material.ARROW, "&eBack", List.of(), event -> openPlayers(player, hopper));
        gui.open(player);
    }

    /**
     * The confirm click needs the vhoppers.pickup permission in every case. On top of that, it
     * needs the trusted pickup right or vhoppers.bypass. Bypass does not replace vhoppers.pickup.
     */
    public void openPickup(Player player, CustomHopper hopper) {
        Gui gui = chest("pickup", "&8Pick Up VHopper", 3);
        setMenuItem(gui, "pickup", "confirm", Material.LIME_WOOL, "&aYes, Pick It Up", List.of(
                "&7The VHopper will return as an item.",
                "&7Installed modules will also be returned."
        ), event -> {
            if (!PermissionUtil.has(player, "vhoppers.pickup") || (!hopper.canPickup(player.getUniqueId()) && !PermissionUtil.has(player, "vhoppers.bypass"))) {
                plugin.messages().send(player, "not-owner");
                return;
            }
            if (!isStillPlacedHopper(hopper)) {
                player.closeInventory();
                plugin.messages().send(player, "invalid-container");
                return;
            }
            // The menu closes before the task is queued, so the player cannot click confirm a
            // second time while the removal is waiting for the region thread.
            player.closeInventory();
            plugin.foliaLib().getScheduler().runAtLocation(hopper.location(), task -> {
                // The block may have changed before the region thread picked this up
                if (!isStillPlacedHopper(hopper)) {
                    plugin.foliaLib().getScheduler().runAtEntity(player, entityTask -> plugin.messages().send(player, "invalid-container"));
                    return;
                }
                // When the API finds no snapshot for this location, no event is fired and the
                // pickup goes ahead without any listener veto.
                VHopperPickupEvent pickupEvent = VHoppersProvider.get().getHopper(hopper.location())
                        .map(snapshot -> new VHopperPickupEvent(snapshot, player))
                        .orElse(null);
                if (pickupEvent != null) {
                    plugin.getServer().getPluginManager().callEvent(pickupEvent);
                    if (pickupEvent.isCancelled()) return;
                }
                // The returned item is built while the hopper is still registered and its block
                // still exists. Its contents therefore reflect the hopper's state before removal,
                // including installed modules, as the confirm lore promises.
                ItemStack hopperItem = plugin.hopperManager().createHopperItem(hopper, player);
                // The block is cleared first and then the hopper is unregistered. The item is
                // handed over later on the player's thread, where giveOrDrop places it.
                hopper.location().getBlock().setType(Material.AIR);
                plugin.hopperManager().remove(hopper);
                plugin.foliaLib().getScheduler().runAtEntity(player, entityTask -> {
                    plugin.hopperManager().giveOrDrop(player, hopperItem);
                    plugin.messages().send(player, "hopper-picked-up");
                });
            });
        });
        setMenuItem(gui, "pickup", "cancel", Material.RED_WOOL, "&cCancel", List.of(), event -> openMain(player, hopper));
        setMenuItem(gui, "pickup", "back", Material.ARROW, "&eBack", List.of(), event -> openMain(player, hopper));
        gui.open(player);
    }

    /**
     * Makes a session that fixes the visible slot count once, when the menu opens. Example:
     * maxModuleSlots 5, a modules array of length 9 and 10 configured slots give 5 visible slots.
     * With MODULE_SLOTS at level 2, indexes 0 and 1 are usable and indexes 2 to 4 render as
     * locked.
     */
    public void openModules(Player player, CustomHopper hopper) {
        plugin.debug("Opening module GUI for " + player.getName() + " at " + hopper.location());
        Gui gui = chest("modules", "&8VHopper Modules", 3);
        List<Integer> moduleSlots = plugin.menus().hasItem("modules", "module_slot")
                ? plugin.menus().slots("modules", "module_slot", List.of())
                : List.of();
        // Taking the minimum of all three limits is what lets renderModuleSlots index both
        // hopper.modules() and moduleSlots up to visibleSlots without going past either one.
        int visibleSlots = Math.min(plugin.configManager().maxModuleSlots(), Math.min(hopper.modules().length, moduleSlots.size()));
        plugin.debug("Module GUI visible slots=" + visibleSlots + ", configured slots=" + moduleSlots);
        ModuleMenuSession session = new ModuleMenuSession(player.getUniqueId(), gui, hopper, moduleSlots, visibleSlots);
        renderModuleSlots(session);
        // Clicking a module stack in the player's own inventory installs one copy into the first
        // empty hopper slot. The click is cancelled, so nothing moves until the queued task takes
        // the item away.
        gui.setPlayerInventoryAction(event -> {
            event.setCancelled(true);
            ItemStack clicked = event.getCurrentItem();
            plugin.debug("Module GUI player inventory click item=" + describe(clicked));
            if (!hopper.canInsertModule(player.getUniqueId()) && !PermissionUtil.has(player, "vhoppers.bypass")) {
                plugin.debug("Module insert blocked by trusted permission.");
                return;
            }
            if (!plugin.moduleManager().items().isModule(clicked)) {
                plugin.debug("Clicked player inventory item is not a VHoppers module.");
                return;
            }
            int index = firstEmptyModuleSlot(hopper);
            int activeSlots = activeModuleSlots(session);
            // firstEmptyModuleSlot scans the whole array, so it can return an index past the
            // active range. Example: level 2 with slots 0 and 1 full returns 2, which is rejected
            // here because only indexes 0 and 1 are active.
            if (index < 0 || index >= activeSlots) {
                plugin.debug("No empty active module slot available. firstEmpty=" + index + ", active=" + activeSlots);
                return;
            }
            // The copy has amount 1 and is what gets installed. The player's real stack stays
            // untouched until removeOneSimilar runs on their thread.
            ItemStack placed = clicked.clone();
            placed.setAmount(1);
            mutateHopper(hopper, () -> {
                VHopperModuleInstallEvent installEvent = moduleInstallEvent(hopper, player, index, placed);
                if (installEvent != null && installEvent.isCancelled()) return;
                // Another insert may have filled this index between the click and this task, so
                // the slot is checked again under the hopper lock before writing. When it is
                // taken, only the menus are re-rendered and nothing is charged from the player.
                synchronized (hopper) {
                    if (index >= hopper.modules().length || hopper.modules()[index] != null) {
                        plugin.foliaLib().getScheduler().runAtEntity(player, task -> refreshModuleMenus(hopper));
                        return;
                    }
                    hopper.modules()[index] = placed;
                }
                // The save and the menu refresh happen before the player's item is taken. If that
                // item has since disappeared, rollbackModuleInsert clears the slot and saves
                // again.
                plugin.dataManager().save(hopper);
                refreshModuleMenus(hopper);
                // Take the item from the player afterwards; undo the insert if it is gone
                plugin.foliaLib().getScheduler().runAtEntity(player, task -> {
                    if (!removeOneSimilar(player, placed)) {
                        rollbackModuleInsert(hopper, index, placed, "player inventory item was no longer available");
                        return;
                    }
                    player.updateInventory();
                    refreshModuleGlow(player);
                });
            });
            plugin.debug("Queued module insert from player inventory into slot index=" + index + ", guiSlot=" + moduleSlots.get(index));
        });
        setMenuItem(gui, "modules", "back", Material.ARROW, "&eBack", List.of(), event -> openMain(player, hopper));
        // On close, this viewer's session is dropped so later refreshes stop drawing into a menu
        // that is gone, and the module glow is recomputed.
        gui.setCloseGuiAction(event -> {
            unregisterModuleMenu(player, hopper);
            refreshModuleGlow(player);
        });
        // The session is registered before the menu opens, so a change made by another viewer in
        // between still reaches this one.
        registerModuleMenu(player, hopper, session);
        gui.open(player);
    }

    /**
     * The numeric slot passed to each addUpgrade call is not where the button is placed. Each
     * button appears only when the upgrades menu config defines its key with a non-negative slot.
     */
    public void openUpgrades(Player player, CustomHopper hopper) {
        Gui gui = chest("upgrades", "&8VHopper &7| &6Upgrades", 5);
        addUpgrade(gui, player, hopper, "module_slots", 10, Material.CHEST, "Module Slots", HopperUpgrade.MODULE_SLOTS);
        addUpgrade(gui, player, hopper, "link_distance", 11, Material.COMPASS, "Link Distance", HopperUpgrade.LINK_DISTANCE);
        addUpgrade(gui, player, hopper, "collector_range", 19, Material.ENDER_PEARL, "Collector Range", HopperUpgrade.COLLECTOR_RANGE);
        addUpgrade(gui, player, hopper, "collector_capacity", 20, Material.HOPPER_MINECART, "Collector Capacity", HopperUpgrade.COLLECTOR_CAPACITY);
        addUpgrade(gui, player, hopper, "dealer_speed", 21, Material.CLOCK, "Dealer Speed", HopperUpgrade.DEALER_SPEED);
        addUpgrade(gui, player, hopper, "dealer_capacity", 22, Material.MINECART, "Dealer Capacity", HopperUpgrade.DEALER_CAPACITY);
        addUpgrade(gui, player, hopper, "seller_capacity", 23, Material.EMERALD, "Seller Capacity", HopperUpgrade.SELLER_CAPACITY);
        addUpgrade(gui, player, hopper, "smelter_capacity", 24, Material.BLAST_FURNACE, "Smelter Capacity", HopperUpgrade.SMELTER_CAPACITY);
        addUpgrade(gui, player, hopper, "compressor_capacity", 25, Material.PISTON, "Compressor Capacity", HopperUpgrade.COMPRESSOR_CAPACITY);
        addUpgrade(gui, player, hopper, "void_capacity", 30, Material.LAVA_BUCKET, "Void Capacity", HopperUpgrade.VOID_CAPACITY);
        addUpgrade(gui, player, hopper, "offline_working", 32, Material.REDSTONE_TORCH, "Offline Working", HopperUpgrade.OFFLINE_WORKING);
        setMenuItem(gui, "upgrades", "back", Material.ARROW, "&eBack", List.of(), event -> openMain(player, hopper));
        gui.open(player);
    }

    public void openAnalytics(Player player, CustomHopper hopper) {
        Gui gui = chest("analytics", "&8VHopper Analytics", 4);
        // The chunk coordinates come from an arithmetic shift, which floors. Block x -17 gives
        // chunk -2, and block x 31 gives chunk 1. isChunkLoaded only checks the state and does not
        // load the chunk.
        boolean chunkLoaded = hopper.location().getWorld() != null && hopper.location().getWorld().isChunkLoaded(
                hopper.location().getBlockX() >> 4, hopper.location().getBlockZ() >> 4);
        Map<String, String> placeholders = analyticsPlaceholders(hopper, chunkLoaded);
        setMenuItem(gui, "analytics", "item_flow", placeholders, Material.HOPPER, "&bItem Flow",
                List.of("&7Collected: &f{collected_items}", "&7Moved/Processed: &f{moved_items}", "&7Sold: &f{sold_items}", "&7Earned: &a{earned_money}"));
        // The loaded and unloaded states use separate config items, so each can have its own slot
        // and look. Only one of the two is placed.
        String chunkKey = chunkLoaded ? "chunk_loaded" : "chunk_unloaded";
        setMenuItem(gui, "analytics", chunkKey, placeholders,
                chunkLoaded ? Material.LIME_DYE : Material.GRAY_DYE,
                chunkLoaded ? "&aChunk Loaded" : "&7Chunk Unloaded",
                List.of("&7Location: &f{chunk_location}"));
        setMenuItem(gui, "analytics", "activity", placeholders, Material.CLOCK, "&eActivity",
                List.of("&7Last active: &f{last_active}", "&7Last status: &f{last_status}"));
        setMenuItem(gui, "analytics", "module_activity", placeholders, Material.COMPARATOR, "&dModule Activity",
                List.of("&7Collector: &f{collector_activity}", "&7Dealer: &f{dealer_activity}", "&7Void: &f{void_activity}",
                        "&7Smelter: &f{smelter_activity}", "&7Compressor: &f{compressor_activity}", "&7Seller: &f{seller_activity}"));
        setMenuItem(gui, "analytics", "back", Material.ARROW, "&eBack", List.of(), event -> openMain(player, hopper));
        gui.open(player);
    }

    /**
     * Places a single upgrade button only when the upgrades menu defines the key with a slot of 0
     * or more. The fallback slot argument does not affect placement.
     */
    private void addUpgrade(Gui gui, Player player, CustomHopper hopper, String menuKey, int fallbackSlot, Material fallbackMaterial, String title, HopperUpgrade hopperUpgrade) {
        if (!plugin.menus().hasItem("upgrades", menuKey)) return;
        int slot = slot("upgrades", menuKey, -1);
        if (slot < 0) return;
        gui.setItem(slot, item(upgradeItem(menuKey, fallbackMaterial, title, hopperUpgrade, hopper),
                event -> upgrade(player, hopper, hopperUpgrade)));
    }

    public void openDealerFilter(Player player, ItemStack dealerItem) {
        // With a null hand, the edited item is not put back into either hand when the menu closes.
        openModuleFilter(player, dealerItem, null);
    }

    public void openDealerFilter(Player player, ItemStack dealerItem, EquipmentSlot hand) {
        openModuleFilter(player, dealerItem, hand);
    }

    /**
     * Edits the filter stored on a module item through a single row of nine sample slots, with no
     * decorations. The samples list mirrors the GUI slot for slot, and only this list is written
     * back on close. When the stored filter has more than nine entries, only the first nine are
     * loaded, so the rest are dropped at the next save.
     */
    public void openModuleFilter(Player player, ItemStack moduleItem, EquipmentSlot hand) {
        Gui gui = chest("filter", "&8Module Filter", 1, false);
        // Wrapping nine nulls from Arrays.asList in an ArrayList gives a list of exactly nine
        // entries that set() can change. Every index a slot action uses is therefore valid.
        List<ItemStack> samples = new ArrayList<>(Arrays.asList(new ItemStack[9]));
        List<ItemStack> filter = plugin.moduleManager().items().getFilter(moduleItem);
        for (int i = 0; i < Math.min(9, filter.size()); i++) {
            samples.set(i, filter.get(i));
            gui.setItem(i, item(filter.get(i)));
        }
        for (int i = 0; i < 9; i++) {
            int slot = i;
            // The click is cancelled, so the cursor stack is never used up. An empty cursor clears
            // the sample; otherwise a one-item copy of the cursor becomes the sample. Example: a
            // cursor holding 64 of an item stores that item with amount 1.
            gui.addSlotAction(slot, event -> {
                event.setCancelled(true);
                ItemStack cursor = event.getCursor();
                if (cursor == null || cursor.getType().isAir()) {
                    samples.set(slot, null);
                    gui.removeItem(slot);
                    gui.update();
                    player.updateInventory();
                    plugin.debug("Module filter sample cleared at slot=" + slot);
                    return;
                }
                ItemStack sample = cursor.clone();
                sample.setAmount(1);
                samples.set(slot, sample);
                gui.updateItem(slot, item(sample));
                player.updateInventory();
                plugin.debug("Module filter sample set from cursor at slot=" + slot + ", item=" + describe(sample));
            });
        }
        // Clicking a stack in the player's inventory copies one of it into the first empty sample
        // slot. The same item can be added more than once, and once all nine slots are filled
        // further clicks are ignored.
        gui.setPlayerInventoryAction(event -> {
            event.setCancelled(true);
            ItemStack clicked = event.getCurrentItem();
            plugin.debug("Module filter player inventory click item=" + describe(clicked));
            if (clicked == null || clicked.getType().isAir()) return;
            int slot = firstEmptyFilterSlot(samples);
            if (slot < 0) {
                plugin.debug("Module filter is full.");
                return;
            }
            ItemStack sample = clicked.clone();
            sample.setAmount(1);
            samples.set(slot, sample);
            gui.updateItem(slot, item(sample));
            gui.update();
            player.updateInventory();
            plugin.debug("Module filter sample added from player inventory at slot=" + slot + ", item=" + describe(sample));
        });
        gui.setCloseGuiAction(event -> {
            // Nulls and air are dropped, which packs the list together. Samples in slots 0 and 4
            // are saved as a two-entry list and show in slots 0 and 1 the next time the menu
            // opens.
            List<ItemStack> saved = samples.stream()
                    .filter(item -> item != null && !item.getType().isAir())
                    .toList();
            plugin.moduleManager().items().setFilter(moduleItem, saved);
            // setFilter works on the moduleItem reference, and that stack is then set back into
            // the hand it was opened from, so the hand ends up holding the edited stack.
            if (hand == EquipmentSlot.HAND) {
                player.getInventory().setItemInMainHand(moduleItem);
            } else if (hand == EquipmentSlot.OFF_HAND) {
                player.getInventory().setItemInOffHand(moduleItem);
            }
            plugin.debug("Module filter saved with samples=" + saved.size());
        });
        gui.open(player);
    }

    private Gui chest(String menuName, String fallbackTitle, int fallbackRows) {
        return chest(menuName, fallbackTitle, fallbackRows, true);
    }

    /**
     * Title and rows come from config with the given fallbacks. All interactions are disabled, and
     * default clicks and drags are cancelled too, so no menu lets items be taken or placed by
     * hand. Only the filter editor passes fill as false and skips configured decorations.
     */
    private Gui chest(String menuName, String fallbackTitle, int fallbackRows, boolean fill) {
        Gui gui = Gui.gui()
                .title(title(plugin.menus().title(menuName, fallbackTitle)))
                .rows(plugin.menus().rows(menuName, fallbackRows))
                .disableAllInteractions()
                .create();
        gui.setDefaultClickAction(event -> event.setCancelled(true));
        gui.setDragAction(event -> event.setCancelled(true));
        if (fill) {
            plugin.menus().applyDecorations(gui, menuName);
        }
        return gui;
    }

    private GuiItem item(ItemStack item) {
        return ItemBuilder.from(item).asGuiItem(event -> event.setCancelled(true));
    }

    /**
     * The event is cancelled before the action runs, so the click itself never moves an item.
     * Actions can still read the cursor and the clicker from the event.
     */
    private GuiItem item(ItemStack item, GuiAction<InventoryClickEvent> action) {
        return ItemBuilder.from(item).asGuiItem(event -> {
            event.setCancelled(true);
            action.execute(event);
        });
    }

    /**
     * Builds the clickable item for one module index. An occupied slot toggles the module on a
     * right click and takes it out on any other click. An empty slot accepts one module from the
     * cursor. The slot contents are read under the hopper lock when the click happens, not when
     * the item is drawn.
     */
    private GuiItem moduleSlotItem(Gui gui, CustomHopper hopper, int index, int slot, ItemStack displayItem) {
        return item(displayItem, event -> {
            ItemStack current;
            synchronized (hopper) {
                current = hopper.modules()[index];
            }
            ItemStack cursor = event.getCursor();
            plugin.debug("Module slot click index=" + index + ", guiSlot=" + slot + ", current=" + describe(current) + ", cursor=" + describe(cursor));
            if (current != null && !current.getType().isAir()) {
                Player player = (Player) event.getWhoClicked();
                // Right click toggles the module, any other click takes it out
                if (event.isRightClick()) {
                    // Toggling is gated by the insert right, not the remove right, so a trusted
                    // player who can insert modules can also pause them.
                    if (!hopper.canInsertModule(player.getUniqueId()) && !PermissionUtil.has(player, "vhoppers.bypass")) {
                        plugin.debug("Module toggle blocked by trusted permission.");
                        return;
                    }
                    mutateHopper(hopper, () -> {
                        // The next state is worked out inside the hopper-thread task, not at click
                        // time. Two quick right clicks therefore flip the module twice and end up
                        // back where they started.
                        boolean nextState = !hopper.isModuleEnabled(index);
                        VHopperModuleToggleEvent toggleEvent = VHoppersProvider.get().getHopper(hopper.location())
                                .map(snapshot -> new VHopperModuleToggleEvent(snapshot, player, index, nextState))
                                .orElse(null);
                        if (toggleEvent != null) {
                            plugin.getServer().getPluginManager().callEvent(toggleEvent);
                            if (toggleEvent.isCancelled()) return;
                        }
                        hopper.setModuleEnabled(index, nextState);
                        plugin.dataManager().save(hopper);
                        refreshModuleMenus(hopper);
                    });
                    refreshModuleGlow(player);
                    return;
                }
                if (!hopper.canRemoveModule(player.getUniqueId()) && !PermissionUtil.has(player, "vhoppers.bypass")) {
                    plugin.debug("Module removal blocked by trusted permission.");
                    return;
                }
                // Removal needs an empty cursor, because the module is handed over through
                // giveOrDrop rather than being placed on the cursor.
                if (cursor != null && !cursor.getType().isAir()) {
                    plugin.debug("Module removal blocked because cursor is not empty.");
                    return;
                }
                // This room check happens at click time, but giveOrDrop is still used later. If
                // the inventory fills up in between, the module is dropped rather than lost.
                if (!canFit(player, current)) {
                    plugin.debug("Module removal blocked because player inventory is full.");
                    return;
                }
                mutateHopper(hopper, () -> {
                    // The event carries the stack that was read at click time. The slot is then
                    // read again under the lock, and if it has been emptied meanwhile, only the
                    // menus are refreshed.
                    VHopperModuleRemoveEvent removeEvent = VHoppersProvider.get().getHopper(hopper.location())
                            .map(snapshot -> new VHopperModuleRemoveEvent(snapshot, player, index, current))
                            .orElse(null);
                    if (removeEvent != null) {
                        plugin.getServer().getPluginManager().callEvent(removeEvent);
                        if (removeEvent.isCancelled()) return;
                    }
                    ItemStack removed;
                    synchronized (hopper) {
                        removed = hopper.modules()[index];
                        if (removed == null || removed.getType().isAir()) {
                            refreshModuleMenus(hopper);
                            return;
                        }
                        hopper.modules()[index] = null;
                    }
                    plugin.dataManager().save(hopper);
                    refreshModuleMenus(hopper);
                    plugin.foliaLib().getScheduler().runAtEntity(player, task -> {
                        plugin.hopperManager().giveOrDrop(player, removed);
                        player.updateInventory();
                        refreshModuleGlow(player);
                    });
                });
                plugin.debug("Queued module removal from slot index=" + index + " to player inventory.");
                return;
            }
            // This is only reached for an empty slot, and the cursor must hold a recognised module
            // item. Any other cursor, including an empty one, does nothing.
            if ((current != null && !current.getType().isAir()) || !plugin.moduleManager().items().isModule(cursor)) {
                plugin.debug("Module slot click did not insert/remove. Cursor module=" + plugin.moduleManager().items().isModule(cursor));
                return;
            }
            Player player = (Player) event.getWhoClicked();
            if (!hopper.canInsertModule(player.getUniqueId()) && !PermissionUtil.has(player, "vhoppers.bypass")) {
                plugin.debug("Module insert blocked by trusted permission.");
                return;
            }
            // One copy is installed, and the cursor loses one item only later, on the player's
            // thread. Example: a cursor of 3 modules drops to 2 after a successful insert.
            ItemStack placed = cursor.clone();
            placed.setAmount(1);
            mutateHopper(hopper, () -> {
                VHopperModuleInstallEvent installEvent = moduleInstallEvent(hopper, player, index, placed);
                if (installEvent != null && installEvent.isCancelled()) return;
                synchronized (hopper) {
                    if (index >= hopper.modules().length || hopper.modules()[index] != null) {
                        refreshModuleMenus(hopper);
                        return;
                    }
                    hopper.modules()[index] = placed;
                }
                plugin.dataManager().save(hopper);
                refreshModuleMenus(hopper);
                plugin.foliaLib().getScheduler().runAtEntity(player, task -> {
                    // When the cursor no longer holds a matching item by the time this runs, the
                    // installed copy is taken back out of the slot.
                    if (!decrementCursor(player, placed)) {
                        rollbackModuleInsert(hopper, index, placed, "cursor item was no longer available");
                        return;
                    }
                    player.updateInventory();
                    refreshModuleGlow(player);
                });
            });
            plugin.debug("Queued module insert from cursor into slot index=" + index + ".");
        });
    }

    /**
     * Returns the lowest index that is null or air, or -1 when every entry is filled. It reads
     * under the hopper lock so that it sees writes made by the install tasks.
     */
    private int firstEmptyModuleSlot(CustomHopper hopper) {
        synchronized (hopper) {
            for (int i = 0; i < hopper.modules().length; i++) {
                ItemStack item = hopper.modules()[i];
                if (item == null || item.getType().isAir()) return i;
            }
            return -1;
        }
    }

    private List<Integer> defaultModuleSlots() {
        return List.of(11, 12, 13, 14, 15, 20, 21, 22, 23, 24);
    }

    /**
     * Returns the first null or air sample index, or -1 once all nine are set.
     */
    private int firstEmptyFilterSlot(List<ItemStack> samples) {
        for (int i = 0; i < samples.size(); i++) {
            ItemStack item = samples.get(i);
            if (item == null || item.getType().isAir()) return i;
        }
        return -1;
    }

    /**
     * There is room when the inventory has any free slot, or when a similar stack in storage is
     * below its maximum size. Example: 63 of an item that stacks to 64 still takes one more of the
     * same item.
     */
    private boolean canFit(Player player, ItemStack item) {
        return player.getInventory().firstEmpty() != -1 || canStackIntoExistingSlot(player, item);
    }

    /**
     * Takes exactly one matching item from the first slot that holds one, scanning from index 0 up
     * to getSize(). A stack of 3 becomes 2, and a stack of 1 empties its slot. Returns false when
     * no slot matches or when the arguments are null or air.
     */
    private boolean removeOneSimilar(Player player, ItemStack template) {
        if (player == null || template == null || template.getType().isAir()) return false;
        for (int slot = 0; slot < player.getInventory().getSize(); slot++) {
            ItemStack item = player.getInventory().getItem(slot);
            if (item == null || item.getType().isAir() || !item.isSimilar(template)) continue;
            item.setAmount(item.getAmount() - 1);
            player.getInventory().setItem(slot, item.getAmount() <= 0 ? null : item);
            return true;
        }
        return false;
    }

    /**
     * Takes one item from the cursor only when it is still similar to the installed copy. A cursor
     * of 1 is cleared, and a missing or changed cursor returns false so the caller can undo the
     * insert.
     */
    private boolean decrementCursor(Player player, ItemStack template) {
        if (player == null || template == null || template.getType().isAir()) return false;
        ItemStack cursor = player.getItemOnCursor();
        if (cursor == null || cursor.getType().isAir() || !cursor.isSimilar(template) || cursor.getAmount() <= 0) return false;
        cursor.setAmount(cursor.getAmount() - 1);
        player.setItemOnCursor(cursor.getAmount() <= 0 ? null : cursor);
        return true;
    }

    /**
     * Clears the slot only when it still holds a stack similar to the one installed. If something
     * else was put there in the meantime, it is left alone. The save, the refresh and the warning
     * happen in both cases.
     */
    private void rollbackModuleInsert(CustomHopper hopper, int index, ItemStack expected, String reason) {
        mutateHopper(hopper, () -> {
            synchronized (hopper) {
                ItemStack current = index >= 0 && index < hopper.modules().length ? hopper.modules()[index] : null;
                if (current != null && current.isSimilar(expected)) {
                    hopper.modules()[index] = null;
                }
            }
            plugin.dataManager().save(hopper);
            refreshModuleMenus(hopper);
            plugin.getLogger().warning("Rolled back VHopper module insert because " + reason + ".");
        });
    }

    /**
     * Only storage contents are checked here, so armor and off-hand stacks never count as room for
     * a returned module.
     */
    private boolean canStackIntoExistingSlot(Player player, ItemStack item) {
        for (ItemStack content : player.getInventory().getStorageContents()) {
            if (content != null && !content.getType().isAir() && content.isSimilar(item) && content.getAmount() < content.getMaxStackSize()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the world exists, the chunk is loaded, the block is still a hopper, and the
     * manager maps that block to this very hopper object. The last check uses ==, so a different
     * hopper object at the same spot returns false.
     */
    private boolean isStillPlacedHopper(CustomHopper hopper) {
        if (hopper == null || hopper.location().getWorld() == null) return false;
        if (!hopper.location().getWorld().isChunkLoaded(hopper.location().getBlockX() >> 4, hopper.location().getBlockZ() >> 4)) return false;
        Block block = hopper.location().getBlock();
        return block.getType() == Material.HOPPER && plugin.hopperManager().get(block) == hopper;
    }

    // Runs the change on the thread that owns the hopper's location
    private void mutateHopper(CustomHopper hopper, Runnable mutation) {
        // When the hopper, the mutation or the world is null, the change is dropped without any
        // message.
        if (hopper == null || mutation == null || hopper.location().getWorld() == null) return;
        plugin.foliaLib().getScheduler().runAtLocation(hopper.location(), task -> mutation.run());
    }

    /**
     * The entry is removed on the hopper's thread and saved, and then the players list reopens on
     * the clicker's thread so it no longer shows that player.
     */
    private void removeTrustedPlayer(Player player, CustomHopper hopper, UUID target) {
        mutateHopper(hopper, () -> {
            hopper.trusted().remove(target);
            plugin.dataManager().save(hopper);
            plugin.foliaLib().getScheduler().runAtEntity(player, task -> openPlayers(player, hopper));
        });
    }

    /**
     * Sessions are grouped by LocationUtil.key of the hopper. A second open by the same viewer on
     * the same hopper replaces the earlier session instead of adding another one.
     */
    private void registerModuleMenu(Player player, CustomHopper hopper, ModuleMenuSession session) {
        moduleMenuSessions.computeIfAbsent(LocationUtil.key(hopper.location()), ignored -> new ConcurrentHashMap<>())
                .put(player.getUniqueId(), session);
    }

    /**
     * The whole location entry is removed before the viewers' menus are closed. When the close
     * actions run later, unregisterModuleMenu finds nothing left to remove. Viewers who are
     * offline are skipped.
     */
    public void closeModuleSessions(CustomHopper hopper) {
        Map<UUID, ModuleMenuSession> sessions = moduleMenuSessions.remove(LocationUtil.key(hopper.location()));
        if (sessions == null) return;
        for (UUID uuid : sessions.keySet()) {
            Player viewer = plugin.getServer().getPlayer(uuid);
            if (viewer == null) continue;
            plugin.foliaLib().getScheduler().runAtEntity(viewer, task -> viewer.closeInventory());
        }
    }

    /**
     * Drops this player's session under every hopper, then removes any location maps left empty so
     * none of them linger.
     */
    public void closeModuleSessions(Player player) {
        for (Map<UUID, ModuleMenuSession> sessions : moduleMenuSessions.values()) {
            sessions.remove(player.getUniqueId());
        }
        moduleMenuSessions.entrySet().removeIf(entry -> entry.getValue().isEmpty());
    }

    public void clearModuleSessions() {
        moduleMenuSessions.clear();
    }

    /**
     * Removes the location entry once its last viewer has gone, so refreshModuleMenus can return
     * early for hoppers nobody is watching.
     */
    private void unregisterModuleMenu(Player player, CustomHopper hopper) {
        Map<UUID, ModuleMenuSession> sessions = moduleMenuSessions.get(LocationUtil.key(hopper.location()));
        if (sessions == null) return;
        sessions.remove(player.getUniqueId());
        if (sessions.isEmpty()) moduleMenuSessions.remove(LocationUtil.key(hopper.location()));
    }

    /**
     * Each viewer's menu is redrawn and updated on that viewer's own thread, because the GUI is
     * their open inventory. Sessions of players who are offline are skipped but stay in the map.
     */
    private void refreshModuleMenus(CustomHopper hopper) {
        Map<UUID, ModuleMenuSession> sessions = moduleMenuSessions.get(LocationUtil.key(hopper.location()));
        if (sessions == null || sessions.isEmpty()) return;
        for (ModuleMenuSession session : sessions.values()) {
            Player viewer = plugin.getServer().getPlayer(session.viewerId());
            if (viewer == null) continue;
            plugin.foliaLib().getScheduler().runAtEntity(viewer, task -> {
                renderModuleSlots(session);
                session.gui().update();
            });
        }
    }

    /**
     * For each visible index, the slot shows one of four things. An index at or above the active
     * count shows the locked item, or is cleared when the config has none. Otherwise it shows the
     * installed module with its status lore, the empty-slot item, or is cleared when no empty_slot
     * item is configured.
     */
    private void renderModuleSlots(ModuleMenuSession session) {
        CustomHopper hopper = session.hopper();
        int active = activeModuleSlots(session);
        for (int i = 0; i < session.visibleSlots(); i++) {
            int slot = session.moduleSlots().get(i);
            ItemStack module;
            synchronized (hopper) {
                // Each index is read under the hopper lock, since inserts and removals write the
                // array from the hopper's thread while this runs on the viewer's thread.
                module = hopper.modules()[i];
            }
            if (i >= active) {
                if (plugin.menus().hasItem("modules", "locked_slot")) {
                    session.gui().setItem(slot, item(menuItem("modules", "locked_slot", Material.BARRIER,
                            "&cLocked Module Slot", List.of("&7Upgrade module slots to unlock this."))));
                } else {
                    session.gui().removeItem(slot);
                }
            } else if (module != null) {
                session.gui().setItem(slot, moduleSlotItem(session.gui(), hopper, i, slot, moduleDisplay(module, hopper.isModuleEnabled(i))));
            } else if (plugin.menus().hasItem("modules", "empty_slot")) {
                session.gui().setItem(slot, moduleSlotItem(session.gui(), hopper, i, slot, emptyModuleSlot()));
            } else {
                session.gui().removeItem(slot);
            }
        }
    }

    /**
     * The active count is the upgrade level, capped by the visible slots. Level 7 with 5 visible
     * slots gives 5, and level 0 gives 0, which locks every slot.
     */
    private int activeModuleSlots(ModuleMenuSession session) {
        return Math.min(session.hopper().level(HopperUpgrade.MODULE_SLOTS), session.visibleSlots());
    }

    private void refreshModuleGlow(Player player) {
        plugin.foliaLib().getScheduler().runAtEntity(player, task -> plugin.moduleGlowManager().refresh(player));
    }

    /**
     * Produces debug text such as the material, "x", the amount, and the module type that the
     * module manager reports.
     */
    private String describe(ItemStack item) {
        if (item == null) return "null";
        return item.getType() + "x" + item.getAmount() + ", module=" + plugin.moduleManager().items().typeOf(item);
    }

    private Component title(String title) {
        return TextUtil.component(title);
    }

    private ItemStack emptyModuleSlot() {
        return menuItem("modules", "empty_slot", Material.LIGHT_GRAY_STAINED_GLASS_PANE,
                "&aEmpty Module Slot", List.of("&7Place a module here."));
    }

    /**
     * Works on a clone so the installed stack's lore never gets the status lines. It appends a
     * blank line, the active or paused text, and the toggle hint, keeping any lore the item
     * already had.
     */
    private ItemStack moduleDisplay(ItemStack module, boolean enabled) {
        ItemStack display = module.clone();
        ItemMeta meta = display.getItemMeta();
        List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
        lore.add("");
        lore.add(TextUtil.color(plugin.messages().raw(enabled ? "module-status-active" : "module-status-paused")));
        lore.add(TextUtil.color(plugin.messages().raw("module-toggle-hint")));
        meta.setLore(lore);
        display.setItemMeta(meta);
        return display;
    }

    /**
     * A timestamp of 0 or less means the hopper has never been active, and the configured "never"
     * message is shown instead of a date.
     */
    private String lastActive(long timestamp) {
        return timestamp <= 0 ? plugin.messages().raw("analytics-last-active-never") : DATE.get().format(new Date(timestamp));
    }

    /**
     * Turns an enum constant into readable text. A constant named FOO_BAR becomes "Foo bar": it is
     * lower-cased, underscores become spaces, and only the first letter is capitalised.
     */
    private String nice(ModuleType type) {
        String raw = type.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return raw.substring(0, 1).toUpperCase(Locale.ROOT) + raw.substring(1);
    }

    /**
     * Checks run in this order: the permission and upgrade right, then the max level, then the
     * price of the next level, then the API event, then the queue guard, then the payment, and
     * finally the level change on the hopper's thread. Example: level 2 with a max of 3 charges
     * the level-3 price, while level 3 with a max of 3 only sends the max-level message.
     */
    private void upgrade(Player player, CustomHopper hopper, HopperUpgrade upgrade) {
        if (!PermissionUtil.has(player, "vhoppers.upgrade") || (!hopper.canUpgrade(player.getUniqueId()) && !PermissionUtil.has(player, "vhoppers.bypass"))) {
            plugin.messages().send(player, "not-owner");
            return;
        }
        int current = hopper.level(upgrade);
        int max = plugin.configManager().getMaxLevel(upgrade.key());
        if (current >= max) {
            plugin.messages().send(player, "max-level");
            return;
        }
        int next = current + 1;
        double price = plugin.configManager().getPrice(upgrade.key(), next);
        String currency = plugin.configManager().getCurrency(upgrade.key());
        VHopperUpgradeEvent upgradeEvent = VHoppersProvider.get().getHopper(hopper.location())
                .map(snapshot -> new VHopperUpgradeEvent(snapshot, player, upgrade.key(), current, next, price, currency))
                .orElse(null);
        if (upgradeEvent != null) {
            plugin.getServer().getPluginManager().callEvent(upgradeEvent);
            if (upgradeEvent.isCancelled()) return;
        }
        // A click made while a paid level change is still queued is ignored, so the same level is
        // never paid for twice.
        String queued = LocationUtil.key(hopper.location()) + ":" + upgrade.key();
        if (!queuedUpgrades.add(queued)) return;
        // When the payment fails, the queue key is released, so the player can try again once they
        // have the money.
        if (!EconomyUtil.withdraw(plugin, player, currency, price)) {
            queuedUpgrades.remove(queued);
            plugin.messages().send(player, "not-enough-money");
            return;
        }
        // The level is set first and the key released afterwards, both on the hopper's thread. Any
        // click accepted after that reads the new level and is charged for the level above it. The
        // upgrades menu reopens on the player's thread with the new values.
        mutateHopper(hopper, () -> {
            hopper.setLevel(upgrade, next);
            queuedUpgrades.remove(queued);
            plugin.dataManager().save(hopper);
            plugin.foliaLib().getScheduler().runAtEntity(player, task -> {
                plugin.messages().send(player, "upgraded");
                openUpgrades(player, hopper);
            });
        });
    }

    /**
     * next is capped at max, so a maxed upgrade still looks up a price, for the max level, and
     * shows the configured "max" text as its next value. Example: current 3 and max 3 give next 3.
     * The config item and the fallback lore show the same numbers.
     */
    private ItemStack upgradeItem(String menuKey, Material material, String title, HopperUpgrade upgrade, CustomHopper hopper) {
        int current = hopper.level(upgrade);
        int max = plugin.configManager().getMaxLevel(upgrade.key());
        int next = Math.min(max, current + 1);
        String currency = plugin.configManager().getCurrency(upgrade.key());
        double price = plugin.configManager().getPrice(upgrade.key(), next);
        Map<String, String> placeholders = Map.of(
                "current_level", String.valueOf(current),
                "max_level", String.valueOf(max),
                "current_value", value(upgrade, current),
                "next_value", current >= max ? plugin.messages().raw("upgrade-value-max") : value(upgrade, next),
                "price", EconomyUtil.formatPrice(plugin, currency, price),
                "currency", EconomyUtil.displayName(plugin, currency)
        );
        return plugin.menus().item("upgrades", menuKey, placeholders, ItemUtil.named(material, "&6" + title, List.of(
                "&7Current level: &f" + current,
                "&7Maximum level: &f" + max,
                "&7Current value: &f" + value(upgrade, current),
                current >= max ? "&7Next value: " + plugin.messages().raw("upgrade-value-max") : "&7Next value: &f" + value(upgrade, next),
                "&7Price: &f" + EconomyUtil.formatPrice(plugin, currency, price),
                "&eClick to upgrade"
        )));
    }

    /**
     * The display text for each level comes straight from the config, so it can be a number or any
     * configured wording.
     */
    private String value(HopperUpgrade upgrade, int level) {
        return plugin.configManager().getUpgradeValue(upgrade.key(), level);
    }

    /**
     * The material is forced to PLAYER_HEAD whatever the config says, so the SkullMeta cast always
     * works. A skin is applied only for online players whose profile has skin textures; everyone
     * else keeps the default head.
     */
    private ItemStack head(String menuName, String key, UUID uuid, Map<String, String> placeholders,
                           String fallbackName, List<String> fallbackLore) {
        ItemStack item = plugin.menus().item(menuName, key, placeholders,
                ItemUtil.named(Material.PLAYER_HEAD, fallbackName, fallbackLore));
        if (item.getType() != Material.PLAYER_HEAD) item.setType(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) item.getItemMeta();
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) {
            PlayerProfile profile = online.getPlayerProfile();
            if (profile.getTextures().getSkin() != null) {
                meta.setOwnerProfile(profile);
            }
        }
        item.setItemMeta(meta);
        return item;
    }

    private void setHeadItem(Gui gui, String menuName, String key, UUID uuid, Map<String, String> placeholders,
                             String fallbackName, List<String> fallbackLore) {
        setHeadItem(gui, menuName, key, uuid, placeholders, fallbackName, fallbackLore, null);
    }

    /**
     * Places the head only when the menu defines the key with a slot of 0 or more. A null action
     * gives a display-only item.
     */
    private void setHeadItem(Gui gui, String menuName, String key, UUID uuid, Map<String, String> placeholders,
                             String fallbackName, List<String> fallbackLore, GuiAction<InventoryClickEvent> action) {
        if (!plugin.menus().hasItem(menuName, key)) return;
        int slot = slot(menuName, key, -1);
        if (slot < 0) return;
        ItemStack stack = head(menuName, key, uuid, placeholders, fallbackName, fallbackLore);
        gui.setItem(slot, action == null ? item(stack) : item(stack, action));
    }

    private int slot(String menuName, String key, int fallback) {
        return plugin.menus().slot(menuName, key, fallback);
    }

    private void setMenuItem(Gui gui, String menuName, String key, Material fallbackMaterial, String fallbackName,
                             List<String> fallbackLore) {
        setMenuItem(gui, menuName, key, Map.of(), fallbackMaterial, fallbackName, fallbackLore, null);
    }

    private void setMenuItem(Gui gui, String menuName, String key, Material fallbackMaterial, String fallbackName,
                             List<String> fallbackLore, GuiAction<InventoryClickEvent> action) {
        setMenuItem(gui, menuName, key, Map.of(), fallbackMaterial, fallbackName, fallbackLore, action);
    }

    private void setMenuItem(Gui gui, String menuName, String key, Map<String, String> placeholders,
                             Material fallbackMaterial, String fallbackName, List<String> fallbackLore) {
        setMenuItem(gui, menuName, key, placeholders, fallbackMaterial, fallbackName, fallbackLore, null);
    }

    /**
     * This is the central placement routine: the item must be defined in the menu config with a
     * non-negative slot. It is built from the config with placeholders filled in, or from the
     * fallback, and its clicks are always cancelled.
     */
    private void setMenuItem(Gui gui, String menuName, String key, Map<String, String> placeholders,
                             Material fallbackMaterial, String fallbackName, List<String> fallbackLore,
                             GuiAction<InventoryClickEvent> action) {
        if (!plugin.menus().hasItem(menuName, key)) return;
        int slot = slot(menuName, key, -1);
        if (slot < 0) return;
        ItemStack stack = menuItem(menuName, key, placeholders, fallbackMaterial, fallbackName, fallbackLore);
        gui.setItem(slot, action == null ? item(stack) : item(stack, action));
    }

    private ItemStack menuItem(String menuName, String key, Material fallbackMaterial, String fallbackName,
                               List<String> fallbackLore) {
        return plugin.menus().item(menuName, key, Map.of(), ItemUtil.named(fallbackMaterial, fallbackName, fallbackLore));
    }

    private ItemStack menuItem(String menuName, String key, Map<String, String> placeholders,
                               Material fallbackMaterial, String fallbackName, List<String> fallbackLore) {
        return plugin.menus().item(menuName, key, placeholders, ItemUtil.named(fallbackMaterial, fallbackName, fallbackLore));
    }

    /**
     * Builds every analytics placeholder as text. Money uses the shared grouping format, and the
     * location key has its semicolons swapped for commas. One activity key is added for each
     * ModuleType, named as the lower-cased constant followed by "_activity".
     */
    private Map<String, String> analyticsPlaceholders(CustomHopper hopper, boolean chunkLoaded) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("collected_items", String.valueOf(hopper.stats().collectedItems()));
        placeholders.put("moved_items", String.valueOf(hopper.stats().movedItems()));
        placeholders.put("sold_items", String.valueOf(hopper.stats().soldItems()));
        placeholders.put("earned_money", MONEY.get().format(hopper.stats().earnedMoney()));
        placeholders.put("chunk_status", plugin.messages().raw(chunkLoaded ? "analytics-chunk-loaded" : "analytics-chunk-unloaded"));
        placeholders.put("chunk_location", LocationUtil.key(hopper.location()).replace(';', ','));
        placeholders.put("last_active", lastActive(hopper.stats().lastActiveAt()));
        placeholders.put("last_status", analyticsStatus(hopper.stats().lastStatus()));
        for (ModuleType type : ModuleType.values()) {
            placeholders.put(type.name().toLowerCase(Locale.ROOT) + "_activity", String.valueOf(hopper.stats().moduleActivity(type)));
        }
        return placeholders;
    }

    /**
     * A null, blank, or "Idle" status (matched in any case) shows the configured idle message. Any
     * other status is shown exactly as stored.
     */
    private String analyticsStatus(String status) {
        if (status == null || status.isBlank() || status.equalsIgnoreCase("Idle")) {
            return plugin.messages().raw("analytics-status-idle");
        }
        return status;
    }

    /**
     * The same name is given under both name keys, so a single template works for owner items and
     * for trusted-player items.
     */
    private Map<String, String> playerPlaceholders(UUID uuid) {
        return Map.of(
                "owner-name", playerName(uuid),
                "player-name", playerName(uuid),
                "uuid", uuid.toString()
        );
    }

    /**
     * Players the server knows no name for are shown by their UUID string.
     */
    private String playerName(UUID uuid) {
        String name = Bukkit.getOfflinePlayer(uuid).getName();
        return name == null ? uuid.toString() : name;
    }

    /**
     * Returns null when the API finds no snapshot, and the callers treat null as not cancelled.
     * Otherwise the event is fired here, and the caller checks isCancelled.
     */
    private VHopperModuleInstallEvent moduleInstallEvent(CustomHopper hopper, Player player, int index, ItemStack module) {
        VHopperModuleInstallEvent event = VHoppersProvider.get().getHopper(hopper.location())
                .map(snapshot -> new VHopperModuleInstallEvent(snapshot, player, index, module))
                .orElse(null);
        if (event != null) {
            plugin.getServer().getPluginManager().callEvent(event);
        }
        return event;
    }

    /**
     * Holds one viewer's open module menu and the slot layout fixed when it opened. visibleSlots
     * never exceeds the size of either moduleSlots or the hopper's modules array.
     */
    private record ModuleMenuSession(UUID viewerId, Gui gui, CustomHopper hopper, List<Integer> moduleSlots, int visibleSlots) {
    }

    /**
     * Shows one trusted right with its current state and toggles it on click. The toggle runs on
     * the hopper's thread, then the hopper is saved and the screen reopened so the new state
     * shows. An access key not listed in the switch always shows as disabled.
     */
    private void permissionButton(Gui gui, Player player, CustomHopper hopper, UUID target, String menuKey, String accessKey,
                                  int fallbackSlot, Material fallbackMaterial, String name) {
        if (!plugin.menus().hasItem("trusted_permissions", menuKey)) return;
        TrustedAccess access = hopper.access(target);
        boolean enabled = switch (accessKey) {
            case "upgrade" -> access.canUpgrade();
            case "module-insert" -> access.canModuleInsert();
            case "module-remove" -> access.canModuleRemove();
            case "pickup" -> access.canPickup();
            default -> false;
        };
        String state = plugin.messages().raw(enabled ? "trusted-permission-enabled" : "trusted-permission-disabled");
        Map<String, String> placeholders = Map.of("state", state);
        ItemStack fallback = ItemUtil.named(fallbackMaterial, name, List.of("&7State: " + state, "&eClick to toggle"));
        int slot = slot("trusted_permissions", menuKey, -1);
        if (slot < 0) return;
        gui.setItem(slot, item(plugin.menus().item("trusted_permissions", menuKey, placeholders, fallback),
                event -> mutateHopper(hopper, () -> {
                    hopper.access(target).toggle(accessKey);
                    plugin.dataManager().save(hopper);
                    plugin.foliaLib().getScheduler().runAtEntity(player, task -> openTrustedPermissions(player, hopper, target));
                })));
    }

}
