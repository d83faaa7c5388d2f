// Stand-in server implementation of a minecart entity (org.bukkit.entity.Entity of a minecart type): one put on a
// rail from a minecart item. It stays where it was put.
package standin.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;

public final class StandInMinecart extends StandInEntity {
    private final EntityType type;

    public StandInMinecart(Location location, EntityType type) {
        super(UUID.randomUUID(), location);
        this.type = type;
    }

    @Override
    public EntityType getType() {
        return type;
    }
}
