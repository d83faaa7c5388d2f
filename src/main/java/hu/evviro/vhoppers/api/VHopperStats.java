/*
 * Hopper statistics copied at snapshot time: item counters, earned money, last activity and
 * status, and activity per lowercased module type name.
 */
package hu.evviro.vhoppers.api;

import java.util.Map;

public record VHopperStats(long collectedItems,
                           long movedItems,
                           long soldItems,
                           double earnedMoney,
                           long lastActiveAt,
                           String lastStatus,
                           Map<String, Long> moduleActivity) {
}
