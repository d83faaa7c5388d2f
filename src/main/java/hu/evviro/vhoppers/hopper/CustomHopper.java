/*
 * Holds the state of one custom hopper: its fixed location and owner, per-player trusted access, a
 * level per upgrade, ten module slots with on/off flags, and stats. Permission checks always pass
 * for the owner; other players pass only through the flags of their TrustedAccess entry.
 */
package hu.evviro.vhoppers.hopper;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.Getter;
import lombok.experimental.Accessors;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

@Getter
@Accessors(fluent = true)
public final class CustomHopper {
    /**
     * Size of both the module array and its flag array, which share indexes.
     */
    public static final int MODULE_CAPACITY = 10;

    private final Location location;
    private final UUID owner;
    private final Map<UUID, TrustedAccess> trusted = new HashMap<>();
    private final EnumMap<HopperUpgrade, Integer> upgrades = new EnumMap<>(HopperUpgrade.class);
    private final ItemStack[] modules = new ItemStack[MODULE_CAPACITY];
    private final boolean[] moduleEnabled = new boolean[MODULE_CAPACITY];
    private final HopperStats stats = new HopperStats();

    public CustomHopper(Location location, UUID owner) {
        this.location = location;
        this.owner = owner;
        // Every upgrade starts at level 1 and every module slot starts enabled.
        for (HopperUpgrade upgrade : HopperUpgrade.values()) {
            this.upgrades.put(upgrade, 1);
        }
        Arrays.fill(this.moduleEnabled, true);
    }

    public boolean canAccess(UUID uuid) {
        // Any entry in the trusted map grants access, whatever its flags.
        return this.owner.equals(uuid) || this.trusted.containsKey(uuid);
    }

    public boolean isOwner(UUID uuid) {
        return this.owner.equals(uuid);
    }

    public TrustedAccess access(UUID uuid) {
        // Creates a default entry when absent, so calling it alone makes the player pass
        // canAccess.
        return this.trusted.computeIfAbsent(uuid, ignored -> new TrustedAccess());
    }

    public boolean canUpgrade(UUID uuid) {
        // A player with no entry is checked against a fresh default TrustedAccess that is not
        // stored, so the result depends on its defaults.
        return this.isOwner(uuid) || this.trusted.getOrDefault(uuid, new TrustedAccess()).canUpgrade();
    }

    public boolean canInsertModule(UUID uuid) {
        return this.isOwner(uuid) || this.trusted.getOrDefault(uuid, new TrustedAccess()).canModuleInsert();
    }

    public boolean canRemoveModule(UUID uuid) {
        return this.isOwner(uuid) || this.trusted.getOrDefault(uuid, new TrustedAccess()).canModuleRemove();
    }

    public boolean canPickup(UUID uuid) {
        return this.isOwner(uuid) || this.trusted.getOrDefault(uuid, new TrustedAccess()).canPickup();
    }

    public int level(HopperUpgrade upgrade) {
        // Falls back to level 1 when no level is stored.
        return this.upgrades.getOrDefault(upgrade, 1);
    }

    public void setLevel(HopperUpgrade upgrade, int level) {
        // Clamps to a minimum of 1; 0 or -3 is stored as 1.
        this.upgrades.put(upgrade, Math.max(1, level));
    }

    public EnumMap<HopperUpgrade, Integer> upgrades() {
        // Returns the live map, so changes made by callers write through to this hopper.
        return this.upgrades;
    }

    public boolean isModuleEnabled(int index) {
        // An index outside 0..9 reads as disabled rather than throwing.
        return index >= 0 && index < this.moduleEnabled.length && this.moduleEnabled[index];
    }

    public void setModuleEnabled(int index, boolean enabled) {
        // An index outside the array is ignored silently.
        if (index < 0 || index >= this.moduleEnabled.length) {
            return;
        }
        this.moduleEnabled[index] = enabled;
    }
}
