// Stand-in server implementation of the parts of org.bukkit.entity.Entity every stand-in entity shares: identity,
// position, custom name, persistence, removal and the Paper entity scheduler.
package standin.entity;

import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;

import standin.scheduler.StandInScheduler;
import standin.world.StandInWorld;

public abstract class StandInEntity implements Entity {
    private final UUID uuid;
    private Location location;
    private boolean removed;
    private boolean persistent = true;
    private Component customName;
    private boolean customNameVisible;

    protected StandInEntity(UUID uuid, Location location) {
        this.uuid = uuid;
        this.location = location.clone();
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public boolean teleport(Location location) {
        if (location.getWorld() instanceof StandInWorld world) {
            world.touch(location.getBlockX() >> 4, location.getBlockZ() >> 4);
        }
        this.location = location.clone();
        // Always true here, even for a removed entity, whereas a real server refuses to teleport
        // one.
        return true;
    }

    @Override
    public void remove() {
        removed = true;
        if (getWorld() instanceof StandInWorld world) {
            world.removeEntity(this);
        }
    }

    /**
     * Called by the world when a chunk unload discards this (non-persistent) entity.
     */
    public void markRemoved() {
        removed = true;
    }

    @Override
    public boolean isDead() {
        return removed;
    }

    @Override
    public boolean isValid() {
        return !removed && getWorld() instanceof StandInWorld world && world.isLoaded(this);
    }

    @Override
    public boolean isPersistent() {
        return persistent;
    }

    @Override
    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    @Override
    public Component customName() {
        return customName;
    }

    @Override
    public void customName(Component customName) {
        this.customName = customName;
    }

    @Override
    public String getCustomName() {
        return customName == null ? null : LegacyComponentSerializer.legacySection().serialize(customName);
    }

    @Override
    public void setCustomNameVisible(boolean flag) {
        this.customNameVisible = flag;
    }

    @Override
    public EntityScheduler getScheduler() {
        return StandInScheduler.get().entityScheduler(this);
    }
}
