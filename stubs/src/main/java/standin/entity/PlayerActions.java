// Stand-in server: what a player's hands do in the world (place, break, click), each firing the Bukkit event a
// real server fires and carrying out the vanilla result unless a listener cancelled it. Each returns one line
// saying what happened.
package standin.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityPlaceEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

import standin.inventory.StandInCraftingInventory;

public final class PlayerActions {
    // Blocks that drop something other than themselves when broken by hand (the common ones only).
    private static final Map<String, String> DROPS = Map.ofEntries(
            Map.entry("STONE", "COBBLESTONE"),
            Map.entry("GRASS_BLOCK", "DIRT"),
            Map.entry("COAL_ORE", "COAL"),
            Map.entry("IRON_ORE", "RAW_IRON"),
            Map.entry("GOLD_ORE", "RAW_GOLD"),
            Map.entry("COPPER_ORE", "RAW_COPPER"),
            Map.entry("DIAMOND_ORE", "DIAMOND"),
            Map.entry("EMERALD_ORE", "EMERALD"),
            Map.entry("REDSTONE_ORE", "REDSTONE"),
            Map.entry("LAPIS_ORE", "LAPIS_LAZULI"),
            Map.entry("GLASS", ""),
            Map.entry("GLASS_PANE", ""));

    private PlayerActions() {
    }

    private static String at(Block block) {
        return block.getWorld().getName() + " " + block.getX() + " " + block.getY() + " " + block.getZ();
    }

    private static void call(Event event) {
        Bukkit.getPluginManager().callEvent(event);
    }

    /**
     * Places the main-hand block item at the block, as a right-click against the block below would: the block is
     * set, BlockPlaceEvent fires, a cancelled placement is undone, otherwise one item is used up.
     */
    public static String place(StandInPlayer player, Block block) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand == null || hand.getType().isAir() || !hand.getType().isBlock()) {
            return player.getName() + " holds no block to place";
        }
        if (!block.getType().isAir()) {
            return "cannot place at " + at(block) + ": " + block.getType() + " is there";
        }
        Material material = hand.getType();
        BlockState replaced = block.getState();
        block.setType(material);
        BlockPlaceEvent event = new BlockPlaceEvent(block, replaced, block.getRelative(BlockFace.DOWN), hand.clone(), player, true, EquipmentSlot.HAND);
        call(event);
        if (event.isCancelled() || !event.canBuild()) {
            block.setType(replaced.getType());
            block.setBlockData(replaced.getBlockData());
            return player.getName() + " could not place " + material + " at " + at(block) + " (cancelled)";
        }
        ItemStack current = player.getInventory().getItemInMainHand();
        if (current != null && current.getType() == material) {
            if (current.getAmount() <= 1) {
                player.getInventory().setItemInMainHand(null);
            } else {
                current.setAmount(current.getAmount() - 1);
                player.getInventory().setItemInMainHand(current);
            }
        }
        return player.getName() + " placed " + material + " at " + at(block);
    }

    /**
     * Breaks the block: BlockBreakEvent fires; unless cancelled, a container's contents spill, the block's own drop
     * falls when drops are allowed, and the block becomes air. A listener that already changed the block (e.g. set
     * it to air itself) leaves nothing to drop, as on a real server.
     */
    public static String breakBlock(StandInPlayer player, Block block) {
        Material material = block.getType();
        if (material.isAir()) {
            return "nothing to break at " + at(block);
        }
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        call(event);
        if (event.isCancelled()) {
            return player.getName() + " could not break " + material + " at " + at(block) + " (cancelled)";
        }
        if (block.getType() != material) {
            return player.getName() + " broke " + material + " at " + at(block) + " (a listener handled the block)";
        }
        List<ItemStack> drops = new ArrayList<>();
        if (block.getState() instanceof Container container) {
            Inventory inventory = container.getInventory();
            for (ItemStack item : inventory.getStorageContents()) {
                if (item != null && !item.getType().isAir()) {
                    drops.add(item.clone());
                }
            }
            inventory.clear();
        }
        if (event.isDropItems()) {
            ItemStack drop = vanillaDrop(material);
            if (drop != null) {
                drops.add(drop);
            }
        }
        block.setType(Material.AIR);
        for (ItemStack drop : drops) {
            block.getWorld().dropItemNaturally(block.getLocation(), drop);
        }
        return player.getName() + " broke " + material + " at " + at(block) + (drops.isEmpty() ? "" : ", dropped " + describe(drops));
    }

    private static ItemStack vanillaDrop(Material material) {
        String name = DROPS.getOrDefault(material.name(), material.name());
        Material dropped = name.isEmpty() ? null : Material.matchMaterial(name);
        return dropped == null || !dropped.isItem() ? null : new ItemStack(dropped);
    }

    private static String describe(List<ItemStack> items) {
        List<String> parts = new ArrayList<>();
        for (ItemStack item : items) {
            parts.add(item.getType() + "x" + item.getAmount());
        }
        return String.join(", ", parts);
    }

    /**
     * Fires PlayerInteractEvent for the main hand (clicked face UP). A right-click on a container block that no
     * listener denied, while no listener opened a menu, opens the container as vanilla does (unless the player
     * sneaks with an item in hand, which vanilla treats as using the item).
     */
    public static String interact(StandInPlayer player, Action action, Block block) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        ItemStack item = hand == null || hand.getType().isAir() ? null : hand;
        InventoryView before = player.openMenu();
        PlayerInteractEvent event = new PlayerInteractEvent(player, action, item, block, block == null ? null : BlockFace.UP, EquipmentSlot.HAND);
        call(event);
        String what = player.getName() + " " + action + (block == null ? "" : " on " + block.getType() + " at " + at(block));
        // A listener that opens its own menu cancels the event; clicks on the air are always "denied".
        InventoryView after = player.openMenu();
        if (after != null && after != before) {
            return what + ", menu '" + org.bukkit.ChatColor.stripColor(after.getTitle()) + "' opened";
        }
        if (block != null && event.useInteractedBlock() == Event.Result.DENY) {
            return what + " (denied)";
        }
        if (action == Action.RIGHT_CLICK_BLOCK && block != null && !(player.isSneaking() && item != null)) {
            Inventory menu = block.getState() instanceof Container container ? container.getInventory()
                    : block.getType() == Material.CRAFTING_TABLE ? new StandInCraftingInventory() : null;
            if (menu != null) {
                InventoryView view = player.openInventory(menu);
                return what + (view == null ? " (opening cancelled)" : ", opened " + block.getType());
            }
        }
        if (action == Action.RIGHT_CLICK_BLOCK && block != null && item != null && event.useItemInHand() != Event.Result.DENY) {
            return what + useItem(player, item, block);
        }
        return what;
    }

    /**
     * The held item's use against a block: a water or lava bucket is emptied above it (PlayerBucketEmptyEvent) and
     * becomes a BUCKET; a minecart item on a rail becomes a minecart entity (EntityPlaceEvent) and is used up.
     */
    private static String useItem(StandInPlayer player, ItemStack item, Block block) {
        Material type = item.getType();
        Block above = block.getRelative(BlockFace.UP);
        if ((type == Material.WATER_BUCKET || type == Material.LAVA_BUCKET) && above.getType().isAir()) {
            PlayerBucketEmptyEvent event = new PlayerBucketEmptyEvent(player, above, block, BlockFace.UP, type, item.clone(), EquipmentSlot.HAND);
            call(event);
            if (event.isCancelled()) {
                return ", " + type + " not emptied (cancelled)";
            }
            above.setType(type == Material.WATER_BUCKET ? Material.WATER : Material.LAVA);
            player.getInventory().setItemInMainHand(new ItemStack(Material.BUCKET));
            return ", emptied " + type + " at " + at(above);
        }
        if (type.name().endsWith("MINECART") && block.getType().name().endsWith("RAIL")) {
            Entity cart = block.getWorld().spawnEntity(block.getLocation().add(0.5, 0, 0.5), EntityType.valueOf(type.name()));
            EntityPlaceEvent event = new EntityPlaceEvent(cart, player, block, BlockFace.UP, EquipmentSlot.HAND);
            call(event);
            if (event.isCancelled()) {
                cart.remove();
                return ", " + type + " not placed (cancelled)";
            }
            item.setAmount(item.getAmount() - 1);
            player.getInventory().setItemInMainHand(item.getAmount() > 0 ? item : null);
            return ", placed " + type + " on " + block.getType();
        }
        return "";
    }
}
