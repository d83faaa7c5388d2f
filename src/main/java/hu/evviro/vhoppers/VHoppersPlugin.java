/*
 * Bootstraps the hopper plugin: it builds every manager in a fixed order, loads stored hoppers,
 * publishes the API, registers commands and listeners, and starts repeating tasks. Managers
 * receive this instance and reach each other through the fluent getters, so the construction order
 * in onEnable decides what exists when each constructor runs. A timer periodically asks the data
 * manager for a flush plan, encodes the affected hoppers to JSON on a thread allowed to read them,
 * and writes the batch asynchronously. The plan is confirmed only after a successful write.
 * onDisable instead forces a full flush and writes it directly before closing storage.
 */
package hu.evviro.vhoppers;

import com.google.gson.JsonObject;

import hu.evviro.vhoppers.api.SimpleVHoppersAPI;
import hu.evviro.vhoppers.api.VHoppersAPI;
import hu.evviro.vhoppers.api.VHoppersProvider;
import hu.evviro.vhoppers.command.VHopperAdminCommand;
import hu.evviro.vhoppers.command.VHopperCommand;
import hu.evviro.vhoppers.command.VHopperTabCompleter;
import hu.evviro.vhoppers.config.ConfigManager;
import hu.evviro.vhoppers.config.MenuManager;
import hu.evviro.vhoppers.config.MessageManager;
import hu.evviro.vhoppers.config.YamlDefaults;
import hu.evviro.vhoppers.data.DatabaseConfig;
import hu.evviro.vhoppers.data.HopperDataManager;
import hu.evviro.vhoppers.data.HopperFlushPlan;
import hu.evviro.vhoppers.data.HopperSaveBatch;
import hu.evviro.vhoppers.data.HopperStorageFactory;
import hu.evviro.vhoppers.data.JsonHopperCodec;
import hu.evviro.vhoppers.gui.GuiManager;
import hu.evviro.vhoppers.hologram.HologramManager;
import hu.evviro.vhoppers.hopper.CustomHopper;
import hu.evviro.vhoppers.hopper.HopperManager;
import hu.evviro.vhoppers.libs.folialib.FoliaLib;
import hu.evviro.vhoppers.listener.BlockBreakListener;
import hu.evviro.vhoppers.listener.CustomItemProtectionListener;
import hu.evviro.vhoppers.listener.HologramChunkListener;
import hu.evviro.vhoppers.listener.HopperBreakListener;
import hu.evviro.vhoppers.listener.HopperInteractListener;
import hu.evviro.vhoppers.listener.HopperPlaceListener;
import hu.evviro.vhoppers.listener.ModuleGlowListener;
import hu.evviro.vhoppers.listener.ModuleInteractListener;
import hu.evviro.vhoppers.listener.UpdateNotifyListener;
import hu.evviro.vhoppers.listener.VanillaHopperListener;
import hu.evviro.vhoppers.module.CompressionManager;
import hu.evviro.vhoppers.module.ModuleGlowManager;
import hu.evviro.vhoppers.module.ModuleManager;
import hu.evviro.vhoppers.module.SellerManager;
import hu.evviro.vhoppers.protection.ProtectionManager;
import hu.evviro.vhoppers.stacker.StackerManager;
import hu.evviro.vhoppers.task.CollectorTask;
import hu.evviro.vhoppers.task.DealerTask;
import hu.evviro.vhoppers.update.UpdateChecker;
import hu.evviro.vhoppers.vcontainer.VContainerHook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;
import lombok.experimental.Accessors;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Lombok's fluent accessors make each getter share its field's name, so callers use
 * configManager() rather than getConfigManager().
 */
@Accessors(fluent = true)
public final class VHoppersPlugin extends JavaPlugin {
    @Getter private ConfigManager configManager;
    @Getter private MessageManager messageManager;
    @Getter private MenuManager menuManager;
    @Getter private HopperDataManager dataManager;
    @Getter private DatabaseConfig databaseConfig;
    @Getter private FoliaLib foliaLib;
    @Getter private HopperManager hopperManager;
    @Getter private ModuleManager moduleManager;
    @Getter private ModuleGlowManager moduleGlowManager;
    @Getter private CompressionManager compressionManager;
    @Getter private SellerManager sellerManager;
    @Getter private ProtectionManager protectionManager;
    @Getter private GuiManager guiManager;
    @Getter private HologramManager hologramManager;
    @Getter private StackerManager stackerManager;
    @Getter private VContainerHook vContainerHook;
    @Getter private UpdateChecker updateChecker;

    @Override
    public void onEnable() {
        // The defaults are written first and merged, and only then is the config re-read, so
        // getConfig reflects the merged file before any manager reads it.
        saveDefaultConfig();
        YamlDefaults.merge(this, "config.yml");
        reloadConfig();
        foliaLib = new FoliaLib(this);

        configManager = new ConfigManager(this);
        messageManager = new MessageManager(this);
        menuManager = new MenuManager(this);
        databaseConfig = new DatabaseConfig(this);
        moduleManager = new ModuleManager(this);
        moduleGlowManager = new ModuleGlowManager(this);
        compressionManager = new CompressionManager(this);
        sellerManager = new SellerManager(this);
        protectionManager = new ProtectionManager(this);
        vContainerHook = new VContainerHook(this);
        // The storage backend is chosen from databaseConfig, so that field must be built first.
        dataManager = new HopperDataManager(this, HopperStorageFactory.create(this, databaseConfig));
        hopperManager = new HopperManager(this);
        guiManager = new GuiManager(this);
        hologramManager = new HologramManager(this);
        stackerManager = new StackerManager(this);
        updateChecker = new UpdateChecker(this);

        SimpleVHoppersAPI api = new SimpleVHoppersAPI(this);
        // The API is published both through the static provider and through Bukkit's
        // ServicesManager, and onDisable undoes both.
        VHoppersProvider.register(api);
        getServer().getServicesManager().register(VHoppersAPI.class, api, this, ServicePriority.Normal);

        // load must run before the count is logged and before indexes, pending sales, placed
        // blocks and holograms are rebuilt, because all of these read hopperManager.all().
        dataManager.load();
        getLogger().info("Loaded " + hopperManager.all().size() + " placed VHoppers.");
        hopperManager.rebuildIndexes();
        sellerManager.resumePendingSales();
        hopperManager.all().forEach(hopperManager::ensurePlacedBlock);
        hologramManager.refreshAll();

        registerCommands();
        registerListeners();
        updateChecker.checkOnStartup();
        startTasks();
    }

    @Override
    public void onDisable() {
        // Each field is checked for null because onEnable may have stopped partway, leaving later
        // managers unset.
        if (hologramManager != null) hologramManager.removeAll();
        if (moduleGlowManager != null) moduleGlowManager.disable();
        if (guiManager != null) guiManager.clearModuleSessions();
        if (dataManager != null) {
            // The forced flush is written on the current thread rather than through
            // writeRegionSnapshotAsync, so it finishes before closeStorage runs.
            dataManager.write(dataManager.prepareForceFlush());
            dataManager.closeStorage();
        }
        getServer().getServicesManager().unregisterAll(this);
        VHoppersProvider.unregister();
    }

    /**
     * Only configuration-driven state is refreshed. The timers from startTasks are not
     * rescheduled, so changed interval-ticks values take effect only on the next enable.
     */
    public void reloadPlugin() {
        YamlDefaults.merge(this, "config.yml");
        reloadConfig();
        databaseConfig.reload();
        configManager.reload();
        compressionManager.reload();
        sellerManager.reload();
        protectionManager.reload();
        vContainerHook.reload();
        messageManager.reload();
        menuManager.reload();
        stackerManager.reload();
        updateChecker.checkOnStartup();
        hologramManager.refreshAll();
        getServer().getOnlinePlayers().forEach(moduleGlowManager::refresh);
    }

    private void registerCommands() {
        VHopperCommand command = new VHopperCommand(this);
        PluginCommand pluginCommand = getCommand("vhopper");
        // getCommand returns null for a command that plugin.yml does not declare, and the command
        // is then skipped.
        if (pluginCommand != null) {
            pluginCommand.setExecutor(command);
            // The boolean passed to VHopperTabCompleter is false for the player command and true
            // for the admin command.
            pluginCommand.setTabCompleter(new VHopperTabCompleter(false));
        }
        VHopperAdminCommand adminCommand = new VHopperAdminCommand(this);
        PluginCommand adminPluginCommand = getCommand("vhopperadmin");
        if (adminPluginCommand != null) {
            adminPluginCommand.setExecutor(adminCommand);
            adminPluginCommand.setTabCompleter(new VHopperTabCompleter(true));
        }
    }

    private void registerListeners() {
        getServer().getPluginManager().registerEvents(new HopperPlaceListener(this), this);
        getServer().getPluginManager().registerEvents(new HopperInteractListener(this), this);
        getServer().getPluginManager().registerEvents(new HopperBreakListener(this), this);
        getServer().getPluginManager().registerEvents(new ModuleInteractListener(this), this);
        getServer().getPluginManager().registerEvents(new CustomItemProtectionListener(this), this);
        getServer().getPluginManager().registerEvents(new ModuleGlowListener(this), this);
        getServer().getPluginManager().registerEvents(new BlockBreakListener(this), this);
        getServer().getPluginManager().registerEvents(new HologramChunkListener(this), this);
        getServer().getPluginManager().registerEvents(new VanillaHopperListener(this), this);
        getServer().getPluginManager().registerEvents(new UpdateNotifyListener(this), this);
    }

    private void startTasks() {
        // Both tasks start after 40 ticks. Math.max clamps a zero or negative interval to 1 tick,
        // so a configured 0 runs every tick.
        foliaLib.getScheduler().runTimer(new CollectorTask(this), 40L, Math.max(1L, getConfig().getLong("collector.interval-ticks", 20L)));
        foliaLib.getScheduler().runTimer(new DealerTask(this), 40L, Math.max(1L, getConfig().getLong("dealer.interval-ticks", 8L)));
        // The flush runs every 6000 ticks, and its first run also comes after 6000 ticks.
        foliaLib.getScheduler().runTimer(() -> {
            if (dataManager == null) {
                return;
            }
            HopperFlushPlan plan = dataManager.prepareFlushPlan();
            // A null or empty plan means there is nothing dirty, so no write is scheduled.
            if (plan == null || plan.isEmpty()) {
                return;
            }
            writeRegionSnapshotAsync(plan);
        }, 6000L, 6000L);
    }

    private void writeRegionSnapshotAsync(HopperFlushPlan plan) {
        // The maps are concurrent because on Folia several region threads fill them at once.
        Map<String, JsonObject> snapshot = new ConcurrentHashMap<>();
        Map<String, JsonObject> upserts = new ConcurrentHashMap<>();
        // A full plan re-encodes every hopper in the snapshot, and any other plan encodes only the
        // upsert keys. Deletes pass through as keys and are never encoded.
        Set<String> encodeKeys = plan.full() ? plan.snapshot().keySet() : plan.upsertKeys();
        // With nothing to encode, the batch may still carry deletes, so it is still sent to the
        // async writer.
        if (encodeKeys.isEmpty()) {
            HopperSaveBatch batch = new HopperSaveBatch(snapshot, upserts, plan.deletes(), plan.full());
            foliaLib.getScheduler().runAsync(task -> finishWrite(plan, batch));
            return;
        }
        // Off Folia, the timer runs on the main thread, so hoppers are encoded inline.
        if (!foliaLib.isFolia()) {
            for (String key : encodeKeys) {
                CustomHopper hopper = plan.snapshot().get(key);
                if (hopper == null) continue;
                JsonObject encoded = JsonHopperCodec.encode(this, hopper);
                if (plan.full()) snapshot.put(key, encoded);
                // In a full plan, one encoded object can go into both maps: into snapshot always,
                // and into upserts when shouldUpsert allows.
                if (plan.shouldUpsert(key)) upserts.put(key, encoded);
            }
            HopperSaveBatch batch = new HopperSaveBatch(snapshot, upserts, plan.deletes(), plan.full());
            foliaLib.getScheduler().runAsync(task -> finishWrite(plan, batch));
            return;
        }
        // On Folia, hoppers are encoded on their own region thread, grouped by chunk
        Map<String, List<String>> keysByChunk = new HashMap<>();
        encodeKeys.forEach(key -> {
            CustomHopper hopper = plan.snapshot().get(key);
            if (hopper == null) return;
            // Hoppers without a world are dropped from the batch, because both chunkKey and
            // runAtLocation need a world.
            if (hopper.location().getWorld() == null) return;
            keysByChunk.computeIfAbsent(chunkKey(hopper), ignored -> new ArrayList<>()).add(key);
        });
        // The counter holds the number of chunk groups, and each region task decrements it once.
        AtomicInteger remaining = new AtomicInteger(keysByChunk.size());
        // Every key was filtered out, so the batch, with any deletes, is written at once.
        if (remaining.get() == 0) {
            HopperSaveBatch batch = new HopperSaveBatch(snapshot, upserts, plan.deletes(), plan.full());
            foliaLib.getScheduler().runAsync(task -> finishWrite(plan, batch));
            return;
        }
        keysByChunk.values().forEach(keys -> {
            // Every key in a group shares one chunk, so the first hopper's location is enough to
            // schedule the group on its owning region thread.
            CustomHopper anchor = plan.snapshot().get(keys.get(0));
            foliaLib.getScheduler().runAtLocation(anchor.location(), task -> {
                for (String key : keys) {
                    CustomHopper hopper = plan.snapshot().get(key);
                    if (hopper == null) continue;
                    JsonObject encoded = JsonHopperCodec.encode(this, hopper);
                    if (plan.full()) snapshot.put(key, encoded);
                    if (plan.shouldUpsert(key)) upserts.put(key, encoded);
                }
                // The last finished chunk hands the batch to the async writer
                if (remaining.decrementAndGet() == 0) {
                    HopperSaveBatch batch = new HopperSaveBatch(snapshot, upserts, plan.deletes(), plan.full());
                    foliaLib.getScheduler().runAsync(asyncTask -> finishWrite(plan, batch));
                }
            });
        });
    }

    private String chunkKey(CustomHopper hopper) {
        // Shifting block coordinates right by 4 gives chunk coordinates and floors negative
        // values. For example, x=33 and z=-1 give "world;2;-1".
        return hopper.location().getWorld().getName() + ";" + (hopper.location().getBlockX() >> 4) + ";" + (hopper.location().getBlockZ() >> 4);
    }

    private void finishWrite(HopperFlushPlan plan, HopperSaveBatch batch) {
        // confirmFlush runs only after a successful write, so a failed write leaves the dirty
        // state for the next timer run.
        if (dataManager.write(batch)) {
            dataManager.confirmFlush(plan);
        } else {
            getLogger().warning("VHoppers storage write failed; dirty changes were kept for retry.");
        }
    }

    /**
     * The debug flag is read on every call, so a reload toggles it without a restart.
     */
    public void debug(String message) {
        if (getConfig().getBoolean("debug", false)) {
            getLogger().info("[Debug] " + message);
        }
    }

    /**
     * messages() and menus() return the same objects as the fluent getters messageManager() and
     * menuManager().
     */
    public MessageManager messages() {
        return messageManager;
    }

    public MenuManager menus() {
        return menuManager;
    }
}
