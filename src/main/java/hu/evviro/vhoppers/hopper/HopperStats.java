/*
 * Holds per-hopper activity counters: totals for collected, moved and sold items, money earned, a
 * per-module-type activity tally, the last activity time and a status text. The `add*` methods
 * ignore non-positive amounts, increase their own total and pass the amount to `record`, which
 * adds it to the module tally and stamps the current time. The plain setters clamp negative values
 * to zero. Nothing here synchronizes, so callers must coordinate concurrent updates.
 */
package hu.evviro.vhoppers.hopper;

import hu.evviro.vhoppers.module.ModuleType;

import java.util.EnumMap;

public final class HopperStats {
    private long collectedItems;
    private long movedItems;
    private long soldItems;
    private double earnedMoney;
    private long lastActiveAt;
    private String lastStatus = "Idle";
    private final EnumMap<ModuleType, Long> moduleActivity = new EnumMap<>(ModuleType.class);

    public long collectedItems() {
        return this.collectedItems;
    }

    public long movedItems() {
        return this.movedItems;
    }

    public long soldItems() {
        return this.soldItems;
    }

    public double earnedMoney() {
        return this.earnedMoney;
    }

    public long lastActiveAt() {
        return this.lastActiveAt;
    }

    public String lastStatus() {
        return this.lastStatus;
    }

    public long moduleActivity(ModuleType type) {
        return this.moduleActivity.getOrDefault(type, 0L);
    }

    /**
     * Returns the live map rather than a copy, so changes made through it alter this object's
     * tallies.
     */
    public EnumMap<ModuleType, Long> moduleActivity() {
        return this.moduleActivity;
    }

    /**
     * Null types and amounts of zero or less are ignored entirely, leaving the timestamp
     * unchanged.
     */
    public void record(ModuleType type, long amount) {
        if (type == null || amount <= 0L) {
            return;
        }
        this.moduleActivity.merge(type, amount, Long::sum);
        this.lastActiveAt = System.currentTimeMillis();
    }

    public void addCollected(long amount) {
        if (amount <= 0L) {
            return;
        }
        this.collectedItems += amount;
        this.record(ModuleType.COLLECTOR, amount);
    }

    public void addMoved(ModuleType type, long amount) {
        if (amount <= 0L) {
            return;
        }
        this.movedItems += amount;
        this.record(type, amount);
    }

    /**
     * Negative earnings are counted as zero while the items are still counted, so `addSold(5,
     * -2.0)` adds 5 sold and 5 seller activity but no money.
     */
    public void addSold(long amount, double earned) {
        if (amount <= 0L) {
            return;
        }
        this.soldItems += amount;
        this.earnedMoney += Math.max(0.0, earned);
        this.record(ModuleType.SELLER, amount);
    }

    /**
     * Null or blank text keeps the previous status, which starts as "Idle".
     */
    public void status(String status) {
        if (status == null || status.isBlank()) {
            return;
        }
        this.lastStatus = status;
    }

    public void collectedItems(long collectedItems) {
        this.collectedItems = Math.max(0L, collectedItems);
    }

    public void movedItems(long movedItems) {
        this.movedItems = Math.max(0L, movedItems);
    }

    public void soldItems(long soldItems) {
        this.soldItems = Math.max(0L, soldItems);
    }

    public void earnedMoney(double earnedMoney) {
        this.earnedMoney = Math.max(0.0, earnedMoney);
    }

    public void lastActiveAt(long lastActiveAt) {
        this.lastActiveAt = Math.max(0L, lastActiveAt);
    }
}
