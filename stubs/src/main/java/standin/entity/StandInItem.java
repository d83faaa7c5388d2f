// Stand-in server implementation of org.bukkit.entity.Item: a dropped stack lying in a world.
package standin.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/**
 * Holds the dropped stack, copying it on each read and set, though the constructor keeps the
 * caller's own stack.
 */
public final class StandInItem extends StandInEntity implements Item {
    private ItemStack stack;

    public StandInItem(Location location, ItemStack stack) {
        super(UUID.randomUUID(), location);
        this.stack = stack;
    }

    @Override
    public EntityType getType() {
        return EntityType.ITEM;
    }

    @Override
    public ItemStack getItemStack() {
        return stack == null ? null : stack.clone();
    }

    @Override
    public void setItemStack(ItemStack stack) {
        this.stack = stack == null ? null : stack.clone();
    }

    @Override
    public String toString() {
        Location at = getLocation();
        return "Item{" + (stack == null ? "nothing" : stack.getType() + "x" + stack.getAmount()) + (getCustomName() != null ? " name=" + getCustomName() : "")
                + " at " + at.getWorld().getName() + " " + at.getX() + " " + at.getY() + " " + at.getZ() + "}";
    }
}
