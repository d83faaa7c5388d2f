// Stand-in server's recipe book: the furnace recipes of a few vanilla smeltables (raw metals, ores, sand,
// cobblestone, logs, raw food), for Server.recipeIterator.
package standin.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;

public final class VanillaRecipes {
    private VanillaRecipes() {
    }

    public static List<FurnaceRecipe> furnaceRecipes() {
        List<FurnaceRecipe> recipes = new ArrayList<>();
        add(recipes, "iron_ingot_from_smelting_raw_iron", Material.IRON_INGOT, 0.7F, Material.RAW_IRON);
        add(recipes, "gold_ingot_from_smelting_raw_gold", Material.GOLD_INGOT, 1.0F, Material.RAW_GOLD);
        add(recipes, "copper_ingot_from_smelting_raw_copper", Material.COPPER_INGOT, 0.7F, Material.RAW_COPPER);
        add(recipes, "iron_ingot", Material.IRON_INGOT, 0.7F, Material.IRON_ORE, Material.DEEPSLATE_IRON_ORE);
        add(recipes, "gold_ingot", Material.GOLD_INGOT, 1.0F, Material.GOLD_ORE, Material.DEEPSLATE_GOLD_ORE,
                Material.NETHER_GOLD_ORE);
        add(recipes, "copper_ingot", Material.COPPER_INGOT, 0.7F, Material.COPPER_ORE, Material.DEEPSLATE_COPPER_ORE);
        add(recipes, "coal_from_smelting_coal_ore", Material.COAL, 0.1F, Material.COAL_ORE, Material.DEEPSLATE_COAL_ORE);
        add(recipes, "diamond_from_smelting_diamond_ore", Material.DIAMOND, 1.0F, Material.DIAMOND_ORE,
                Material.DEEPSLATE_DIAMOND_ORE);
        add(recipes, "emerald_from_smelting_emerald_ore", Material.EMERALD, 1.0F, Material.EMERALD_ORE,
                Material.DEEPSLATE_EMERALD_ORE);
        add(recipes, "redstone_from_smelting_redstone_ore", Material.REDSTONE, 0.7F, Material.REDSTONE_ORE,
                Material.DEEPSLATE_REDSTONE_ORE);
        add(recipes, "lapis_lazuli_from_smelting_lapis_ore", Material.LAPIS_LAZULI, 0.2F, Material.LAPIS_ORE,
                Material.DEEPSLATE_LAPIS_ORE);
        add(recipes, "quartz", Material.QUARTZ, 0.2F, Material.NETHER_QUARTZ_ORE);
        add(recipes, "netherite_scrap", Material.NETHERITE_SCRAP, 2.0F, Material.ANCIENT_DEBRIS);
        add(recipes, "glass", Material.GLASS, 0.1F, Material.SAND, Material.RED_SAND);
        add(recipes, "stone", Material.STONE, 0.1F, Material.COBBLESTONE);
        add(recipes, "smooth_stone", Material.SMOOTH_STONE, 0.1F, Material.STONE);
        add(recipes, "deepslate", Material.DEEPSLATE, 0.1F, Material.COBBLED_DEEPSLATE);
        add(recipes, "brick", Material.BRICK, 0.3F, Material.CLAY_BALL);
        add(recipes, "terracotta", Material.TERRACOTTA, 0.35F, Material.CLAY);
        // Only these eight log types give charcoal here; the vanilla recipe takes the
        // logs_that_burn tag, which also covers stripped logs and wood blocks.
        add(recipes, "charcoal", Material.CHARCOAL, 0.15F, Material.OAK_LOG, Material.SPRUCE_LOG, Material.BIRCH_LOG,
                Material.JUNGLE_LOG, Material.ACACIA_LOG, Material.DARK_OAK_LOG, Material.MANGROVE_LOG,
                Material.CHERRY_LOG);
        add(recipes, "cooked_beef", Material.COOKED_BEEF, 0.35F, Material.BEEF);
        add(recipes, "cooked_porkchop", Material.COOKED_PORKCHOP, 0.35F, Material.PORKCHOP);
        add(recipes, "cooked_chicken", Material.COOKED_CHICKEN, 0.35F, Material.CHICKEN);
        add(recipes, "cooked_mutton", Material.COOKED_MUTTON, 0.35F, Material.MUTTON);
        add(recipes, "cooked_rabbit", Material.COOKED_RABBIT, 0.35F, Material.RABBIT);
        add(recipes, "cooked_cod", Material.COOKED_COD, 0.35F, Material.COD);
        add(recipes, "cooked_salmon", Material.COOKED_SALMON, 0.35F, Material.SALMON);
        add(recipes, "baked_potato", Material.BAKED_POTATO, 0.35F, Material.POTATO);
        add(recipes, "dried_kelp", Material.DRIED_KELP, 0.1F, Material.KELP);
        return recipes;
    }

    private static void add(List<FurnaceRecipe> recipes, String key, Material result, float experience,
                            Material... inputs) {
        recipes.add(new FurnaceRecipe(NamespacedKey.minecraft(key.toLowerCase(Locale.ROOT)), new ItemStack(result),
                new RecipeChoice.MaterialChoice(inputs), experience, 200));
    }
}
