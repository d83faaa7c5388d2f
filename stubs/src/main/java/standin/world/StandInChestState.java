// Stand-in server implementation of org.bukkit.block.Chest (the state of a chest or trapped chest). Each half of
// a double chest keeps its own 27 slots.
package standin.world;

import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.event.inventory.InventoryType;

public final class StandInChestState extends StandInContainerState implements Chest {
    StandInChestState(Block block) {
        super(block, InventoryType.CHEST);
    }
}
