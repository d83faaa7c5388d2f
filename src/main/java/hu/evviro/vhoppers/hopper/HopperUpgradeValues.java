package hu.evviro.vhoppers.hopper;

import hu.evviro.vhoppers.VHoppersPlugin;

/**
 * Turns a hopper's upgrade levels into the numbers the tasks use. Each number is the one the
 * upgrade menu shows for that level, read from the upgrades config.
 */
public final class HopperUpgradeValues {
    private HopperUpgradeValues() {
    }

    /**
     * Blocks between the hopper and a linked container, never below settings.max-link-distance
     * (the distance a player may link at); 0 or less means unlimited.
     */
    public static int linkDistance(VHoppersPlugin plugin, CustomHopper hopper) {
        return Math.max(value(plugin, hopper, HopperUpgrade.LINK_DISTANCE), plugin.getConfig().getInt("settings.max-link-distance", 64));
    }

    public static int collectorCapacity(VHoppersPlugin plugin, CustomHopper hopper) {
        return value(plugin, hopper, HopperUpgrade.COLLECTOR_CAPACITY);
    }

    public static int dealerCapacity(VHoppersPlugin plugin, CustomHopper hopper) {
        return value(plugin, hopper, HopperUpgrade.DEALER_CAPACITY);
    }

    public static int voidCapacity(VHoppersPlugin plugin, CustomHopper hopper) {
        return value(plugin, hopper, HopperUpgrade.VOID_CAPACITY);
    }

    public static int smelterCapacity(VHoppersPlugin plugin, CustomHopper hopper) {
        return value(plugin, hopper, HopperUpgrade.SMELTER_CAPACITY);
    }

    public static int compressorCapacity(VHoppersPlugin plugin, CustomHopper hopper) {
        return value(plugin, hopper, HopperUpgrade.COMPRESSOR_CAPACITY);
    }

    public static int sellerCapacity(VHoppersPlugin plugin, CustomHopper hopper) {
        return value(plugin, hopper, HopperUpgrade.SELLER_CAPACITY);
    }

    /**
     * An on/off upgrade: level 1 (the starting level) is off, any bought level is on. It needs no
     * config, which is why it takes no plugin.
     */
    public static boolean offlineWorking(CustomHopper hopper) {
        return hopper.level(HopperUpgrade.OFFLINE_WORKING) > 1;
    }

    private static int value(VHoppersPlugin plugin, CustomHopper hopper, HopperUpgrade upgrade) {
        // A level missing from the config reads as 0: that capacity then moves nothing (void and
        // seller are raised to 1 by their callers), and a link distance falls back to the setting.
        return (int) plugin.configManager().getUpgradeNumber(upgrade.key(), hopper.level(upgrade));
    }
}
