// Stand-in for the Bukkit/Paper API interface org.bukkit.entity.Entity.
package org.bukkit.entity;

import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import org.bukkit.Location;
import org.bukkit.Nameable;
import org.bukkit.World;

public interface Entity extends Nameable {
    UUID getUniqueId();

    EntityType getType();

    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    void remove();

    boolean isDead();

    boolean isValid();

    boolean isPersistent();

    void setPersistent(boolean persistent);

    void setCustomNameVisible(boolean flag);

    EntityScheduler getScheduler();
}
