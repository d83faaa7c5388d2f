// Stand-in server: what blocks do on their own on the ticks, every 8 ticks (a hopper's cooldown). An enabled hopper
// pushes one item into the container it faces and pulls one from the container above it, or else picks up an item
// lying in the block above it; a furnace, blast furnace or smoker burns fuel and smelts its input with the stand-in's
// furnace recipes. Each fires the Bukkit event a real server fires and does nothing when it is cancelled.
package standin.world;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.block.data.type.Hopper;
import org.bukkit.entity.Item;
import org.bukkit.event.Event;
import org.bukkit.event.inventory.FurnaceBurnEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import standin.entity.StandInEntity;
import standin.inventory.StandInInventory;
import standin.inventory.VanillaRecipes;

public final class VanillaTicks {
    private static final int PERIOD = 8;
    private static final List<FurnaceRecipe> RECIPES = VanillaRecipes.furnaceRecipes();
    // Burn ticks of the common fuels.
    private static final Map<Material, Integer> FUELS = Map.of(Material.COAL, 1600, Material.CHARCOAL, 1600,
            Material.COAL_BLOCK, 16000, Material.LAVA_BUCKET, 20000, Material.BLAZE_ROD, 2400, Material.STICK, 100,
            Material.OAK_PLANKS, 300, Material.OAK_LOG, 300);

    // Per furnace block: burn ticks left and cooking ticks done.
    private final Map<Block, int[]> furnaces = new HashMap<>();

    public void tick(List<World> worlds, long now) {
        if (now % PERIOD != 0) {
            return;
        }
        for (World world : worlds) {
            for (Block block : ((StandInWorld) world).loadedBlocks()) {
                switch (block.getType()) {
                    case HOPPER -> hopper(block);
                    case FURNACE, BLAST_FURNACE, SMOKER -> furnace(block);
                    default -> { }
                }
            }
        }
    }

    private static void hopper(Block block) {
        if (!(block.getBlockData() instanceof Hopper data) || !data.isEnabled()) {
            return;
        }
        StandInInventory hopper = inventory(block);
        StandInInventory facing = inventory(block.getRelative(data.getFacing()));
        if (facing != null) {
            move(hopper, facing, true);
        }
        StandInInventory above = inventory(block.getRelative(BlockFace.UP));
        if (above != null) {
            move(above, hopper, false);
        } else {
            pickUp(block, hopper);
        }
    }

    private static StandInInventory inventory(Block block) {
        return block.getState() instanceof Container container ? (StandInInventory) container.getInventory() : null;
    }

    /** Moves one item of the first stack that fits (from a furnace only its result), through InventoryMoveItemEvent. */
    private static void move(Inventory source, StandInInventory destination, boolean sourceInitiates) {
        boolean furnace = source.getType() == InventoryType.FURNACE || source.getType() == InventoryType.BLAST_FURNACE
                || source.getType() == InventoryType.SMOKER;
        for (int slot = furnace ? 2 : 0; slot < source.getSize(); slot++) {
            ItemStack item = source.getItem(slot);
            if (item == null || !destination.hasRoomFor(item)) {
                continue;
            }
            ItemStack one = item.clone();
            one.setAmount(1);
            InventoryMoveItemEvent event = new InventoryMoveItemEvent(source, one, destination, sourceInitiates);
            call(event);
            if (!event.isCancelled()) {
                destination.addItem(event.getItem());
                item.setAmount(item.getAmount() - 1);
                source.setItem(slot, item);
            }
            return;
        }
    }

    private static void pickUp(Block block, StandInInventory hopper) {
        for (StandInEntity entity : ((StandInWorld) block.getWorld()).entities()) {
            Location at = entity.getLocation();
            if (entity instanceof Item item && at.getBlockX() == block.getX() && at.getBlockY() == block.getY() + 1
                    && at.getBlockZ() == block.getZ() && hopper.hasRoomFor(item.getItemStack())) {
                InventoryPickupItemEvent event = new InventoryPickupItemEvent(hopper, item);
                call(event);
                if (!event.isCancelled()) {
                    ItemStack left = hopper.addItem(item.getItemStack()).values().stream().findFirst().orElse(null);
                    if (left == null) {
                        item.remove();
                    } else {
                        item.setItemStack(left);
                    }
                }
                return;
            }
        }
    }

    /** A new fuel burns (FurnaceBurnEvent) when the last one is out and the input can smelt; a lava bucket leaves a BUCKET. */
    private void furnace(Block block) {
        Inventory furnace = inventory(block);
        int[] state = furnaces.computeIfAbsent(block, key -> new int[2]);
        ItemStack input = furnace.getItem(0);
        ItemStack result = input == null ? null : RECIPES.stream()
                .filter(recipe -> recipe.getInputChoice().test(input)).map(FurnaceRecipe::getResult).findFirst().orElse(null);
        ItemStack done = furnace.getItem(2);
        boolean canSmelt = result != null && (done == null || done.isSimilar(result) && done.getAmount() < done.getMaxStackSize());
        ItemStack fuel = furnace.getItem(1);
        if (state[0] <= 0 && canSmelt && fuel != null && FUELS.containsKey(fuel.getType())) {
            FurnaceBurnEvent event = new FurnaceBurnEvent(block, fuel.clone(), FUELS.get(fuel.getType()));
            call(event);
            if (!event.isCancelled()) {
                state[0] = FUELS.get(fuel.getType());
                fuel.setAmount(fuel.getAmount() - 1);
                furnace.setItem(1, fuel.getType() == Material.LAVA_BUCKET ? new ItemStack(Material.BUCKET) : fuel);
            }
        }
        state[1] = state[0] > 0 && canSmelt ? state[1] + PERIOD : 0;
        state[0] = Math.max(0, state[0] - PERIOD);
        if (state[1] >= (block.getType() == Material.FURNACE ? 200 : 100)) {
            state[1] = 0;
            input.setAmount(input.getAmount() - 1);
            furnace.setItem(0, input);
            result.setAmount(done == null ? 1 : done.getAmount() + 1);
            furnace.setItem(2, result);
        }
    }

    private static void call(Event event) {
        Bukkit.getPluginManager().callEvent(event);
    }
}
