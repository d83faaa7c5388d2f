package hu.evviro.vhoppers.config;

import hu.evviro.vhoppers.VHoppersPlugin;
import hu.evviro.vhoppers.hopper.CustomHopper;

import java.io.File;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.experimental.Accessors;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Reads the module, compress, price, currency and upgrade files from the data folder, and the
 * module-slot cap and linkable containers from config.yml. Each reload swaps whole objects in, so
 * a task thread reads either the old files or the new ones.
 */
@Accessors(fluent = true)
public final class ConfigManager {
    private static final List<String> DEFAULT_CONTAINERS = List.of("CHEST", "TRAPPED_CHEST", "BARREL", "HOPPER",
            "DROPPER", "DISPENSER");

    private final VHoppersPlugin plugin;

    @Getter private volatile FileConfiguration modules;
    @Getter private volatile FileConfiguration compress;
    @Getter private volatile FileConfiguration prices;
    @Getter private volatile FileConfiguration currencies;
    private volatile FileConfiguration upgrades;
    /**
     * Never above CustomHopper.MODULE_CAPACITY, because a hopper has no module slot past that.
     */
    @Getter private volatile int maxModuleSlots;
    private volatile Set<Material> supportedContainers = Set.of();

    public ConfigManager(VHoppersPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * config.yml must already be reloaded, because the slot cap and the container list come from
     * it.
     */
    public void reload() {
        modules = load("modules.yml", true);
        // Recipes and prices are the owner's own tables. Merging would bring back every bundled
        // entry the owner deleted, so these two are only copied when missing.
        compress = load("compress.yml", false);
        prices = load("prices.yml", false);
        currencies = load("currencies.yml", true);
        upgrades = load("upgrades.yml", true);

        int slots = plugin.getConfig().getInt("settings.max-module-slots", CustomHopper.MODULE_CAPACITY);
        maxModuleSlots = Math.max(0, Math.min(CustomHopper.MODULE_CAPACITY, slots));

        Set<Material> containers = EnumSet.noneOf(Material.class);
        // Without the key (an old config.yml, or none bundled) linking would refuse every block,
        // so the vanilla storage blocks are taken instead. A list the owner empties stays empty.
        List<String> names = plugin.getConfig().isList("settings.supported-containers")
                ? plugin.getConfig().getStringList("settings.supported-containers")
                : DEFAULT_CONTAINERS;
        for (String name : names) {
            Material material = Material.matchMaterial(name);
            if (material == null) {
                plugin.getLogger().warning("Unknown material '" + name + "' in settings.supported-containers.");
                continue;
            }
            containers.add(material);
        }
        supportedContainers = containers;
    }

    private FileConfiguration load(String name, boolean mergeDefaults) {
        File file = new File(plugin.getDataFolder(), name);
        if (mergeDefaults) {
            // The merge also copies the bundled file when it is missing.
            YamlDefaults.merge(plugin, name);
        } else if (!file.exists()) {
            plugin.saveResource(name, false);
        }
        return YamlConfiguration.loadConfiguration(file);
    }

    public boolean isSupportedContainer(Material material) {
        return material != null && supportedContainers.contains(material);
    }

    /**
     * Levels start at 1, so a missing or lower max-level leaves only the starting level.
     */
    public int getMaxLevel(String upgradeKey) {
        return Math.max(1, upgrades.getInt("upgrades." + upgradeKey + ".max-level", 1));
    }

    /**
     * The price of buying exactly this level. A level without a price costs nothing.
     */
    public double getPrice(String upgradeKey, int level) {
        return upgrades.getDouble("upgrades." + upgradeKey + ".levels." + level + ".price", 0D);
    }

    /**
     * A currency spec as EconomyUtil reads it: Vault, CoinsEngine:id, ExcellentEconomy:id,
     * Custom:id or a bare id.
     */
    public String getCurrency(String upgradeKey) {
        return upgrades.getString("upgrades." + upgradeKey + ".currency", "Vault");
    }

    /**
     * The text shown for a level in the upgrades menu, or "" when the upgrade has no levels.
     */
    public String getUpgradeValue(String upgradeKey, int level) {
        ConfigurationSection section = levelSection(upgradeKey, level);
        return section == null ? "" : section.getString("value", "");
    }

    /**
     * The number behind a level: its "number" key when set, which lets a level show text such as
     * "Yes", otherwise its value read as a number. 0 when neither is there.
     */
    public double getUpgradeNumber(String upgradeKey, int level) {
        ConfigurationSection section = levelSection(upgradeKey, level);
        if (section == null) {
            return 0D;
        }
        if (section.contains("number")) {
            return section.getDouble("number", 0D);
        }
        try {
            return Double.parseDouble(section.getString("value", "").trim());
        } catch (NumberFormatException ex) {
            return 0D;
        }
    }

    /**
     * The highest listed level at or below the asked one. A hopper can sit above the table once
     * the owner shortens it; it then keeps the best level still listed rather than dropping to
     * nothing.
     */
    private ConfigurationSection levelSection(String upgradeKey, int level) {
        ConfigurationSection levels = upgrades.getConfigurationSection("upgrades." + upgradeKey + ".levels");
        if (levels == null) {
            return null;
        }
        ConfigurationSection best = null;
        int bestLevel = 0;
        for (String key : levels.getKeys(false)) {
            int listed;
            try {
                listed = Integer.parseInt(key.trim());
            } catch (NumberFormatException ex) {
                continue;
            }
            ConfigurationSection section = levels.getConfigurationSection(key);
            if (section != null && listed <= level && listed > bestLevel) {
                best = section;
                bestLevel = listed;
            }
        }
        return best;
    }
}
