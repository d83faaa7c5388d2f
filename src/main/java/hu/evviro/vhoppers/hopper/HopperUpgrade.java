/*
 * Lists the hopper upgrade kinds, each with the string key used as its JSON property name when
 * upgrade levels are stored on a hopper item.
 */
package hu.evviro.vhoppers.hopper;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
@AllArgsConstructor
public enum HopperUpgrade {
    MODULE_SLOTS("module-slots"),
    LINK_DISTANCE("link-distance"),
    COLLECTOR_RANGE("collector-range"),
    COLLECTOR_CAPACITY("collector-capacity"),
    DEALER_SPEED("dealer-speed"),
    DEALER_CAPACITY("dealer-capacity"),
    SELLER_CAPACITY("seller-capacity"),
    SMELTER_CAPACITY("smelter-capacity"),
    COMPRESSOR_CAPACITY("compressor-capacity"),
    VOID_CAPACITY("void-capacity"),
    OFFLINE_WORKING("offline-working");

    private final String key;
}
