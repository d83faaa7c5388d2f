/*
 * Data for one compression recipe: its config key, ingredients with required counts and one-item
 * samples, and outputs with amount, percent chance and permission.
 */
package hu.evviro.vhoppers.module;

import java.util.List;

import org.bukkit.inventory.ItemStack;

public record CompressionRecipe(String key, List<CompressionIngredient> inputs, List<CompressionOutput> outputs) {
    public record CompressionIngredient(String identifier, int amount, ItemStack sample) {
    }

    public record CompressionOutput(String identifier, int amount, ItemStack item, double chance, String permission) {
    }
}
