/*
 * Sells items out of a linked storage on an owner's behalf and pays them through an economy
 * deposit. Prices come either from a configured price list or from one of two external shop
 * plugins. External prices are never fetched inline: a lookup is queued for the next tick and
 * fills a time-limited cache, so a given item is sold on a later cycle. Each sale is journaled to
 * a JSON file, first as RESERVED before any item is removed, then as ITEMS_REMOVED once removal
 * succeeds. The entry is deleted once the deposit succeeds or the items are put back. The
 * constructor loads that journal and the price list, and resumePendingSales completes entries left
 * from an earlier run.
 */
package hu.evviro.vhoppers.module;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import hu.evviro.vhoppers.VHoppersPlugin;
import hu.evviro.vhoppers.api.VHoppersProvider;
import hu.evviro.vhoppers.api.event.VHopperSellEvent;
import hu.evviro.vhoppers.hopper.CustomHopper;
import hu.evviro.vhoppers.util.ContainerUtil;
import hu.evviro.vhoppers.util.EconomyUtil;
import hu.evviro.vhoppers.util.ItemUtil;
import hu.evviro.vhoppers.util.LinkedStorage;
import hu.evviro.vhoppers.util.LocationUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.gypopo.economyshopgui.api.EconomyShopGUIHook;
import me.gypopo.economyshopgui.api.objects.SellPrice;

import net.brcdev.shopgui.ShopGuiPlusApi;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class SellerManager {

    private final VHoppersPlugin plugin;

    /**
     * Turns configured item ids into sample stacks for the local price list.
     */
    private final CustomItemResolver resolver;
    /**
     * Keyed by priceKey; each entry holds an absolute expiry time in epoch milliseconds, and zero
     * prices are cached like any other.
     */
    private final Map<String, CachedPrice> priceCache = new ConcurrentHashMap<>();
    /**
     * Keys with a lookup already queued, so repeated sell cycles for the same key schedule only
     * one scheduler task.
     */
    private final Set<String> priceLookupsInFlight = ConcurrentHashMap.newKeySet();

    /**
     * Sale keys held from reservation until removeThenPay finishes. While a task is queued, a
     * second stack with the same owner, location, type, amount, model data and name is skipped in
     * that pass.
     */
    private final Set<String> salesInFlight = ConcurrentHashMap.newKeySet();
    /**
     * Journal of sales by id, written whole to pendingFile by every savePendingSales call.
     */
    private final Map<String, PendingSale> pendingSales = new ConcurrentHashMap<>();
    private final File pendingFile;

    public SellerManager(VHoppersPlugin plugin) {
        this.plugin = plugin;
        this.resolver = new CustomItemResolver(plugin);
        this.pendingFile = new File(plugin.getDataFolder(), "seller-pending.json");
        loadPendingSales();
        // The resolver must already exist here, because reload resolves every configured item
        // through it.
        reload();
    }

    /**
     * Accepts two entry forms: a section with "item" and "price", or a plain number whose key is
     * the item id. For example, "diamond: 12.5" gives item "diamond" at 12.5 per unit. Entries
     * priced at or below zero, or whose item cannot be resolved, are skipped with only unresolved
     * ones logged.
     */
    public void reload() {
        List<LocalSellerPrice> loadedPrices = new ArrayList<>();
        // Dropping cached quotes makes new config prices apply at once instead of after their
        // expiry.
        priceCache.clear();
        priceLookupsInFlight.clear();
        ConfigurationSection root = plugin.configManager().prices().getConfigurationSection("prices");
        if (root == null) {
            this.localPrices = List.of();
            return;
        }

        for (String key : root.getKeys(false)) {
            String itemId;
            double price;
            if (root.isConfigurationSection(key)) {
                itemId = root.getString(key + ".item", "");
                price = root.getDouble(key + ".price", 0.0);
            } else {
                itemId = key;
                price = root.getDouble(key, 0.0);
            }

            if (price <= 0.0) {
                continue;
            }

            ItemStack sample = resolver.resolve(itemId);
            if (sample == null) {
                plugin.getLogger().warning("Skipped seller price '" + key
                        + "' because item '" + itemId + "' could not be resolved.");
                continue;
            }

            // The sample stays at one unit; localPrice treats the configured price as per unit and
            // multiplies by the quoted amount.
            sample.setAmount(1);
            loadedPrices.add(new LocalSellerPrice(key, itemId, sample, price));
        }

        // An immutable copy is swapped into the volatile field in one write, so readers see either
        // the old list or the whole new one.
        this.localPrices = List.copyOf(loadedPrices);

        plugin.debug("Loaded local seller prices: " + localPrices.size());
    }

    private volatile List<LocalSellerPrice> localPrices = List.of();

    /**
     * Returns the number of items scheduled for sale this cycle, not the number confirmed paid,
     * since removal and deposit happen later. Capacity caps the total and is at least one. For
     * example, with capacity 100 and two stacks of 64, the first is quoted at 64 and the second at
     * 36. Returns 0 for a null owner or storage, or a multiplier at or below zero.
     */
    public int sell(
            OfflinePlayer owner,
            LinkedStorage storage,
            Location fallbackLocation,
            List<ItemStack> filter,
            int capacity,
            double multiplier,
            CustomHopper hopper
    ) {
        if (owner == null || storage == null) {
            return 0;
        }

        int remaining = Math.max(1, capacity);
        int sold = 0;
        int priceLookups = 0;
        // Per-call cap on uncached external lookups, read from config each time; at least one,
        // default 16.
        int maxExternalLookups = Math.max(1, plugin.getConfig().getInt("seller.max-price-lookups-per-cycle", 16));
        double safeMultiplier = Math.max(0.0D, multiplier);
        if (safeMultiplier <= 0.0D) {
            return 0;
        }

        SellerBackend backend = backend();

        for (ItemStack item : storage.contents()) {
            if (remaining <= 0) {
                break;
            }
            if (item == null || item.getType().isAir() || !ItemUtil.matchesFilter(item, filter)) {
                continue;
            }

            int amount = Math.min(remaining, item.getAmount());
            ItemStack quoteStack = item.clone();
            quoteStack.setAmount(amount);

            // Only external quotes that are not cached count toward the cap. Reaching it stops the
            // whole loop rather than skipping one item, so later stacks wait for the next cycle.
            if (backend != SellerBackend.LOCAL && !hasCachedPrice(owner, quoteStack, backend)) {
                if (priceLookups >= maxExternalLookups) {
                    plugin.debug("Seller skipped remaining external price lookups because per-cycle limit was reached. limit=" + maxExternalLookups);
                    break;
                }
                priceLookups++;
            }

            // Null means a lookup is queued or already running; the stack stays in storage and is
            // retried on a later cycle.
            Double price = priceOrSchedule(owner, quoteStack, backend);
            if (price == null) {
                recordStatus(hopper, "Seller waiting: price lookup queued");
                continue;
            }
            if (price <= 0.0D) {
                recordStatus(hopper, "Seller waiting: no sell price for " + quoteStack.getType());
                continue;
            }

            // The price already covers the whole quoted amount. For example, 12.5 per unit × 64 =
            // 800, and with multiplier 1.5 the payout is 1200.
            double payout = price * safeMultiplier;
            String currency = plugin.getConfig().getString("seller.currency", "Vault");

            String saleKey = saleKey(owner, fallbackLocation, quoteStack);
            // A duplicate key means an identical sale is still queued, so this stack is left for a
            // later pass.
            if (!salesInFlight.add(saleKey)) {
                continue;
            }
            // Stores the full stack as the item template; the sold count lives in amount. Without
            // a fallback location the location key is null, and resumePendingSales cannot place
            // such an entry.
            PendingSale pendingSale = new PendingSale(UUID.randomUUID().toString(), saleKey, owner.getUniqueId(), currency, payout, item.clone(), amount, fallbackLocation == null ? null : LocationUtil.key(fallbackLocation), PendingState.RESERVED);
            pendingSales.put(pendingSale.id(), pendingSale);
            // Written to disk before any removal, so a restart between removal and payout still
            // leaves a record.
            savePendingSales();
            Runnable removeThenPay = () -> {
                try {
                    int removed = storage.remove(item, amount);
                    // A short removal drops the journal entry, puts back whatever units were
                    // taken, and pays nothing.
                    if (removed < amount) {
                        pendingSales.remove(pendingSale.id());
                        savePendingSales();
                        if (removed > 0) {
                            rollback(storage, item, removed, fallbackLocation, "partial seller reserve");
                        }
                        plugin.getLogger().severe("Seller sale aborted because item removal was incomplete before payout. expected="
                                + amount + ", removed=" + removed + ", type=" + quoteStack.getType());
                        recordStatus(hopper, "Seller sale aborted: item removal failed");
                        return;
                    }

                    // ITEMS_REMOVED is persisted before the deposit, so a resumed entry in this
                    // state is paid without removing items a second time.
                    PendingSale removedSale = pendingSale.withState(PendingState.ITEMS_REMOVED);
                    pendingSales.put(removedSale.id(), removedSale);
                    savePendingSales();
                    payPendingSale(removedSale, storage, fallbackLocation, hopper, amount, price, safeMultiplier);
                } finally {
                    // Releases the sale key whether removal aborted or the deposit was started;
                    // the deposit itself is still pending here.
                    salesInFlight.remove(saleKey);
                }
            };

            // With a location, removal and payout run on that location's region scheduler; without
            // one, they run inline on the calling thread.
            if (fallbackLocation != null) {
                plugin.foliaLib().getScheduler().runAtLocation(fallbackLocation, task -> removeThenPay.run());
            } else {
                removeThenPay.run();
            }

            // Counted as sold as soon as it is scheduled, before removal has run.
            remaining -= amount;
            sold += amount;
        }

        return sold;
    }

    /**
     * LOCAL prices are answered at once. External prices come from an unexpired cache entry;
     * otherwise one next-tick lookup is queued and null is returned. A lookup that throws caches
     * nothing, so the next cycle queues it again.
     */
    private Double priceOrSchedule(OfflinePlayer player, ItemStack stack, SellerBackend backend) {
        if (backend == SellerBackend.LOCAL) {
            return localPrice(stack);
        }

        String key = priceKey(player, stack, backend);
        CachedPrice cached = priceCache.get(key);
        long now = System.currentTimeMillis();
        if (cached != null && cached.expiresAt() > now) {
            return cached.price();
        }

        if (priceLookupsInFlight.add(key)) {
            plugin.foliaLib().getScheduler().runNextTick(task -> {
                try {
                    double price = directExternalPrice(player, stack, backend);
                    // The cache lifetime comes from seller.price-cache-millis (default 5000, at
                    // least 1) and is measured from when the lookup finishes.
                    priceCache.put(key, new CachedPrice(price, System.currentTimeMillis() + Math.max(1L, plugin.getConfig().getLong("seller.price-cache-millis", 5000L))));
                } catch (Throwable throwable) {
                    plugin.debug("Seller price lookup failed on scheduler: " + throwable.getMessage());
                } finally {
                    priceLookupsInFlight.remove(key);
                }
            });
        }
        return null;
    }

    private double directExternalPrice(OfflinePlayer player, ItemStack stack, SellerBackend backend) {
        return switch (backend) {
            case LOCAL -> localPrice(stack);
            case SHOPGUI_PLUS -> shopGuiPlusPrice(player, stack);
            case ECONOMY_SHOP_GUI -> economyShopGuiPrice(player, stack);
        };
    }

    /**
     * Uses the same expiry test as priceOrSchedule; sell uses it only to decide whether a quote
     * counts toward the lookup cap.
     */
    private boolean hasCachedPrice(OfflinePlayer player, ItemStack stack, SellerBackend backend) {
        CachedPrice cached = priceCache.get(priceKey(player, stack, backend));
        return cached != null && cached.expiresAt() > System.currentTimeMillis();
    }

    /**
     * Only backend, owner, type, amount, model data and the display name's hash enter the key. For
     * example, 64 and 32 of the same item are cached separately, and a stack without meta uses
     * model data 0.
     */
    private String priceKey(OfflinePlayer player, ItemStack stack, SellerBackend backend) {
        String customName = stack.hasItemMeta() && stack.getItemMeta().hasDisplayName() ? stack.getItemMeta().getDisplayName() : "";
        Integer customModelData = stack.hasItemMeta() && stack.getItemMeta().hasCustomModelData() ? stack.getItemMeta().getCustomModelData() : 0;
        return backend + "|" + player.getUniqueId() + "|" + stack.getType() + "|" + stack.getAmount() + "|" + customModelData + "|" + customName.hashCode();
    }

    /**
     * Built on the LOCAL price key, so changing the backend does not change a sale's identity; a
     * null location becomes "unknown".
     */
    private String saleKey(OfflinePlayer player, Location location, ItemStack stack) {
        String locationKey = location == null ? "unknown" : LocationUtil.key(location);
        return player.getUniqueId() + "|" + locationKey + "|" + priceKey(player, stack, SellerBackend.LOCAL);
    }

    /**
     * Units that do not fit back into storage are logged and dropped at the fallback location if
     * possible.
     */
    private void rollback(LinkedStorage storage, ItemStack template, int amount, Location fallbackLocation, String reason) {
        int leftover = storage.addAmountAndReturnLeftover(template, amount);
        if (leftover > 0) {
            plugin.getLogger().severe("Seller rollback failed after " + reason
                    + ". leftover=" + leftover + ", type=" + template.getType()
                    + ". Manual inspection may be required.");
            dropFallback(template, leftover, fallbackLocation, reason);
        }
    }

    /**
     * A null hopper, as used for resumed sales, records nothing.
     */
    private void recordStatus(CustomHopper hopper, String status) {
        if (hopper == null) {
            return;
        }
        hopper.stats().status(status);
        plugin.dataManager().touchStats(hopper);
    }

    private void dropFallback(ItemStack template, int amount, Location fallbackLocation, String reason) {
        if (fallbackLocation == null || fallbackLocation.getWorld() == null || template == null || template.getType().isAir() || amount <= 0) {
            return;
        }
        // Block coordinates shift right by 4 to give chunk coordinates; when that chunk is not
        // loaded, the items are only logged and not dropped.
        if (!fallbackLocation.getWorld().isChunkLoaded(fallbackLocation.getBlockX() >> 4, fallbackLocation.getBlockZ() >> 4)) {
            plugin.getLogger().severe("Seller could not drop rollback fallback because chunk is not loaded after " + reason
                    + ". leftover=" + amount + ", type=" + template.getType()
                    + ", location=" + LocationUtil.key(fallbackLocation));
            return;
        }
        // Drops in stacks of at most the max stack size. For example, 150 items with a max of 64
        // fall as 64, 64 and 22.
        int maxStack = Math.max(1, template.getMaxStackSize());
        int remaining = amount;
        while (remaining > 0) {
            ItemStack drop = template.clone();
            drop.setAmount(Math.min(maxStack, remaining));
            fallbackLocation.getWorld().dropItemNaturally(fallbackLocation, drop);
            remaining -= drop.getAmount();
        }
    }

    /**
     * A bad entry skips only itself. An unreadable file leaves no pending sales loaded and is kept
     * under another name.
     */
    private void loadPendingSales() {
        pendingSales.clear();
        if (!pendingFile.exists()) {
            return;
        }
        try {
            JsonObject root = JsonParser.parseString(Files.readString(pendingFile.toPath(), StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                try {
                    JsonObject object = entry.getValue().getAsJsonObject();
                    PendingSale sale = PendingSale.fromJson(entry.getKey(), object);
                    // A null result from fromJson drops the entry without a warning.
                    if (sale != null) {
                        pendingSales.put(sale.id(), sale);
                    }
                } catch (Exception ex) {
                    plugin.getLogger().warning("Skipped corrupt pending seller transaction '" + entry.getKey() + "': " + ex.getMessage());
                }
            }
        } catch (Exception ex) {
            // The unreadable file is moved aside, so the next save cannot overwrite its sales.
            File broken = new File(pendingFile.getParentFile(), pendingFile.getName() + ".broken-" + System.currentTimeMillis());
            plugin.getLogger().severe("Failed to load seller-pending.json: " + ex.getMessage()
                    + (pendingFile.renameTo(broken) ? " (kept as " + broken.getName() + ")" : ""));
        }
    }

    /**
     * Synchronized, so saves from region tasks and deposit callbacks do not interleave their
     * writes; each call rewrites the whole file from the current map.
     */
    private synchronized void savePendingSales() {
        try {
            if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
                plugin.getLogger().severe("Could not create plugin data folder for seller-pending.json.");
                return;
            }
            JsonObject root = new JsonObject();
            pendingSales.values().forEach(sale -> root.add(sale.id(), sale.toJson()));
            Files.writeString(pendingFile.toPath(), root.toString(), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            plugin.getLogger().severe("Failed to save seller-pending.json: " + ex.getMessage());
        }
    }

    /**
     * Iterates over a copy because the scheduled tasks modify the map. RESERVED entries first
     * remove their items, and a short removal rolls back what was taken and keeps the entry.
     * Entries whose location or storage is unavailable stay in the journal untouched. Resumed
     * sales do not take a sale key in salesInFlight.
     */
    public void resumePendingSales() {
        if (pendingSales.isEmpty()) {
            return;
        }
        plugin.getLogger().warning("Resuming " + pendingSales.size() + " pending seller transaction(s).");
        for (PendingSale sale : List.copyOf(pendingSales.values())) {
            Location location = sale.locationKey() == null ? null : LocationUtil.fromKey(sale.locationKey());
            if (location == null || location.getWorld() == null) {
                plugin.getLogger().severe("Could not resume seller transaction " + sale.id() + " because its storage location is unavailable: " + sale.locationKey());
                continue;
            }
            plugin.foliaLib().getScheduler().runAtLocation(location, task -> {
                PendingSale currentSale = sale;
                LinkedStorage storage = ContainerUtil.storageAt(plugin, location, true);
                if (storage == null) {
                    plugin.getLogger().severe("Could not resume seller transaction " + currentSale.id() + " because storage is unavailable at " + currentSale.locationKey());
                    return;
                }
                if (currentSale.state() == PendingState.RESERVED) {
                    int removed = storage.remove(currentSale.item(), currentSale.amount());
                    if (removed < currentSale.amount()) {
                        if (removed > 0) {
                            rollback(storage, currentSale.item(), removed, location, "partial pending seller reserve");
                        }
                        plugin.getLogger().severe("Pending seller transaction " + currentSale.id() + " could not reserve items after restart. Keeping it pending for manual inspection.");
                        return;
                    }
                    currentSale = currentSale.withState(PendingState.ITEMS_REMOVED);
                    pendingSales.put(currentSale.id(), currentSale);
                    savePendingSales();
                }
                // Price 0 and multiplier 1 only feed the debug line; the amount paid is the payout
                // stored in the entry.
                payPendingSale(currentSale, storage, location, null, currentSale.amount(), 0.0D, 1.0D);
            });
        }
    }

    /**
     * Deposits the stored payout; the returned stage's completion decides the outcome. On an
     * exception or a result other than TRUE, the items go back to storage (or drop) and the entry
     * is removed. On success, the entry is removed and hopper stats and the sell event are
     * updated.
     */
    private void payPendingSale(
            PendingSale sale,
            LinkedStorage storage,
            Location fallbackLocation,
            CustomHopper hopper,
            int soldAmount,
            double soldPrice,
            double multiplier
    ) {
        OfflinePlayer owner = plugin.getServer().getOfflinePlayer(sale.owner());
        EconomyUtil.depositScheduled(plugin, owner, sale.currency(), sale.payout())
                .whenComplete((success, throwable) -> {
                    // A null success value counts as a failure as well.
                    if (throwable != null || !Boolean.TRUE.equals(success)) {
                        plugin.debug("Seller payout failed. player=" + owner.getName()
                                + ", currency=" + sale.currency()
                                + ", amount=" + sale.payout()
                                + ", error=" + (throwable == null ? "none" : throwable.getMessage()));
                        recordStatus(hopper, "Seller payout failed");
                        Runnable rollbackItems = () -> {
                            rollback(storage, sale.item(), sale.amount(), fallbackLocation, "seller payout failure");
                            pendingSales.remove(sale.id());
                            savePendingSales();
                        };
                        // The rollback is sent to the location's region scheduler when a location
                        // is known; otherwise it runs inline in the callback.
                        if (fallbackLocation != null) {
                            plugin.foliaLib().getScheduler().runAtLocation(fallbackLocation, task -> rollbackItems.run());
                        } else {
                            rollbackItems.run();
                        }
                        return;
                    }

                    pendingSales.remove(sale.id());
                    savePendingSales();

                    // The hopper is null for resumed sales, so stats and the VHopperSellEvent
                    // apply only to live sells, and the event fires only when the provider returns
                    // a snapshot.
                    if (hopper != null) {
                        hopper.stats().addSold(soldAmount, sale.payout());
                        hopper.stats().status("Seller active: sold " + soldAmount + " items");
                        plugin.dataManager().touchStats(hopper);
                        VHoppersProvider.get().getHopper(hopper.location()).ifPresent(snapshot -> plugin.getServer().getPluginManager().callEvent(new VHopperSellEvent(snapshot, owner, sale.item(), soldAmount, sale.payout(), sale.currency())));
                    }

                    plugin.debug("Seller sold item type=" + sale.item().getType()
                            + ", amount=" + soldAmount
                            + ", price=" + soldPrice
                            + ", multiplier=" + multiplier
                            + ", payout=" + sale.payout());
                });
    }

    /**
     * Read on every sell call, so a config change applies on the next cycle. Hyphens and
     * underscores are removed and the text lowercased. For example, "EconomyShopGUI-Premium"
     * becomes "economyshopguipremium"; unrecognised values fall back to LOCAL.
     */
    private SellerBackend backend() {
        String raw = plugin.getConfig().getString("seller.backend", "LOCAL");
        if (raw == null) {
            return SellerBackend.LOCAL;
        }
        return switch (raw.replace("-", "").replace("_", "").toLowerCase(Locale.ROOT)) {
            case "shopguiplus", "shopgui+" -> SellerBackend.SHOPGUI_PLUS;
            case "economyshopgui", "economyshopguipremium" -> SellerBackend.ECONOMY_SHOP_GUI;
            default -> SellerBackend.LOCAL;
        };
    }

    /**
     * The first matching entry in config order wins. The result is the per-unit price × amount,
     * for example 12.5 × 64 = 800, or 0 when nothing matches.
     */
    private double localPrice(ItemStack stack) {
        for (LocalSellerPrice price : localPrices) {
            if (ItemUtil.matchesFilter(stack, List.of(price.sample()))) {
                return price.price() * stack.getAmount();
            }
        }
        return 0.0D;
    }

    private double shopGuiPlusPrice(OfflinePlayer player, ItemStack stack) {
        try {
            if (!plugin.getServer().getPluginManager().isPluginEnabled("ShopGUIPlus")) {
                return 0.0D;
            }
            // An owner who is not online gets 0, which sell treats as having no sell price.
            if (!(player instanceof Player online)) {
                return 0.0D;
            }
            return Math.max(0.0D, ShopGuiPlusApi.getItemStackPriceSell(online, stack));
        } catch (Throwable ex) {
            plugin.debug("ShopGUIPlus seller price lookup failed: " + ex.getMessage());
            return 0.0D;
        }
    }

    private double economyShopGuiPrice(OfflinePlayer player, ItemStack stack) {
        try {
            if (!plugin.getServer().getPluginManager().isPluginEnabled("EconomyShopGUI")
                    && !plugin.getServer().getPluginManager().isPluginEnabled("EconomyShopGUI-Premium")) {
                return 0.0D;
            }
            Optional<SellPrice> sellPrice = EconomyShopGUIHook.getSellPrice(player, stack);
            if (sellPrice.isEmpty()) {
                return 0.0D;
            }
            // Takes the first positive value the prices map yields, or 0 when there is none.
            return sellPrice.get().getPrices().values().stream()
                    .filter(value -> value != null && value > 0.0D)
                    .findFirst()
                    .orElse(0.0D);
        } catch (Throwable ex) {
            plugin.debug("EconomyShopGUI seller price lookup failed: " + ex.getMessage());
            return 0.0D;
        }
    }

    private enum SellerBackend {
        LOCAL,
        SHOPGUI_PLUS,
        ECONOMY_SHOP_GUI
    }

    /**
     * RESERVED: journaled but items not yet removed. ITEMS_REMOVED: items removed and payout still
     * owed.
     */
    private enum PendingState { RESERVED, ITEMS_REMOVED }

    private record CachedPrice(double price, long expiresAt) {
    }

    /**
     * payout is the final amount after the multiplier; item is a one-unit template once loaded,
     * amount is the unit count, and locationKey may be null.
     */
    private record PendingSale(String id, String saleKey, UUID owner, String currency, double payout, ItemStack item, int amount, String locationKey, PendingState state) {
        private PendingSale withState(PendingState state) {
            return new PendingSale(this.id, this.saleKey, this.owner, this.currency, this.payout, this.item, this.amount, this.locationKey, state);
        }

        /**
         * The id is not a property here, because it serves as the entry's key in the file's root
         * object.
         */
        private JsonObject toJson() {
            JsonObject object = new JsonObject();
            object.addProperty("sale-key", saleKey);
            object.addProperty("owner", owner.toString());
            object.addProperty("currency", currency);
            object.addProperty("payout", payout);
            object.addProperty("item", ItemUtil.toBase64(item));
            object.addProperty("amount", amount);
            object.addProperty("location", locationKey);
            object.addProperty("state", state.name());
            return object;
        }

        // Returns null when the stored item is missing or air
        private static PendingSale fromJson(String id, JsonObject object) {
            ItemStack item = ItemUtil.fromBase64(object.get("item").getAsString());
            if (item == null || item.getType().isAir()) {
                return null;
            }
            item.setAmount(1);
            return new PendingSale(id, object.has("sale-key") ? object.get("sale-key").getAsString() : id, UUID.fromString(object.get("owner").getAsString()), object.get("currency").getAsString(), object.get("payout").getAsDouble(),
                    item, object.get("amount").getAsInt(), object.has("location") && !object.get("location").isJsonNull() ? object.get("location").getAsString() : null, object.has("state") ? PendingState.valueOf(object.get("state").getAsString()) : PendingState.ITEMS_REMOVED);
        }
    }
}
