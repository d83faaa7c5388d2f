// Stand-in for the Bukkit API enum org.bukkit.entity.EntityType: the kinds the stand-in server spawns.
package org.bukkit.entity;

public enum EntityType {
    ITEM(Item.class),
    TEXT_DISPLAY(TextDisplay.class),
    MINECART(Entity.class),
    HOPPER_MINECART(Entity.class),
    CHEST_MINECART(Entity.class),
    FURNACE_MINECART(Entity.class),
    PLAYER(Player.class);

    private final Class<? extends Entity> clazz;

    EntityType(Class<? extends Entity> clazz) {
        this.clazz = clazz;
    }
}
