/*
 * Loads compression recipes from the compress config's recipes section into an in-memory list, and
 * checks stacks against recipe ingredients. Each recipe gives its input and output either as one
 * item id with an amount key or as a section of several items. Ids are resolved through
 * CustomItemResolver, and unresolved items are dropped. A recipe left with no input or no output
 * is skipped with a warning. The constructor loads once; reload clears and refills the same list.
 */
package hu.evviro.vhoppers.module;

import hu.evviro.vhoppers.VHoppersPlugin;
import hu.evviro.vhoppers.util.ItemUtil;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

public final class CompressionManager {
    private final VHoppersPlugin plugin;
    private final CustomItemResolver resolver;
    private final List<CompressionRecipe> recipes = new ArrayList<>();

    public CompressionManager(VHoppersPlugin plugin) {
        this.plugin = plugin;
        this.resolver = new CustomItemResolver(plugin);
        reload();
    }

    /**
     * Clearing first means a missing recipes section leaves zero recipes rather than keeping the
     * old ones.
     */
    public void reload() {
        recipes.clear();
        ConfigurationSection root = plugin.configManager().compress().getConfigurationSection("recipes");
        if (root == null) {
            return;
        }

        for (String key : root.getKeys(false)) {
            String path = "recipes." + key + ".";
            List<CompressionRecipe.CompressionIngredient> inputs = loadInputs(path);
            List<CompressionRecipe.CompressionOutput> outputs = loadOutputs(path);
            if (inputs.isEmpty() || outputs.isEmpty()) {
                plugin.getLogger().warning("Skipped compression recipe '" + key + "' because no valid input/output items were found.");
                continue;
            }
            recipes.add(new CompressionRecipe(key, List.copyOf(inputs), List.copyOf(outputs)));
        }
        plugin.debug("Loaded compression recipes: " + recipes.size());
    }

    /**
     * Returns the live backing list, so holders see reload's clear and refill rather than a
     * snapshot.
     */
    public List<CompressionRecipe> recipes() {
        return recipes;
    }

    /**
     * Compares by ItemUtil.matchesFilter against the single sample; the ingredient's required
     * amount is not checked here.
     */
    public boolean matches(ItemStack item, CompressionRecipe.CompressionIngredient ingredient) {
        return item != null && ItemUtil.matchesFilter(item, List.of(ingredient.sample()));
    }

    private List<CompressionRecipe.CompressionIngredient> loadInputs(String path) {
        ConfigurationSection section = plugin.configManager().compress().getConfigurationSection(path + "input");
        // Shorthand form: input is a plain id string. A missing input-amount means 9, and 0 or a
        // negative value becomes 1.
        if (section == null) {
            String inputId = plugin.configManager().compress().getString(path + "input", "");
            int inputAmount = Math.max(1, plugin.configManager().compress().getInt(path + "input-amount", 9));
            CompressionRecipe.CompressionIngredient ingredient = ingredient(inputId, inputAmount);
            return ingredient == null ? List.of() : List.of(ingredient);
        }

        List<CompressionRecipe.CompressionIngredient> inputs = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            String itemPath = path + "input." + key + ".";
            // The material key wins over item; if both are missing the id is empty, which resolves
            // to null, so the entry is skipped.
            String inputId = plugin.configManager().compress().getString(itemPath + "material",
                    plugin.configManager().compress().getString(itemPath + "item", ""));
            // In the section form the amount defaults to 1, unlike the shorthand default of 9.
            int amount = Math.max(1, plugin.configManager().compress().getInt(itemPath + "amount", 1));
            CompressionRecipe.CompressionIngredient ingredient = ingredient(inputId, amount);
            if (ingredient != null) {
                inputs.add(ingredient);
            }
        }
        return inputs;
    }

    private List<CompressionRecipe.CompressionOutput> loadOutputs(String path) {
        ConfigurationSection section = plugin.configManager().compress().getConfigurationSection(path + "output");
        if (section == null) {
            String outputId = plugin.configManager().compress().getString(path + "output", "");
            int outputAmount = Math.max(1, plugin.configManager().compress().getInt(path + "output-amount", 1));
            // Shorthand outputs always have a 100 percent chance and no permission.
            CompressionRecipe.CompressionOutput output = output(outputId, outputAmount, 100D, "");
            return output == null ? List.of() : List.of(output);
        }

        List<CompressionRecipe.CompressionOutput> outputs = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            String itemPath = path + "output." + key + ".";
            String outputId = plugin.configManager().compress().getString(itemPath + "material",
                    plugin.configManager().compress().getString(itemPath + "item", ""));
            int amount = Math.max(1, plugin.configManager().compress().getInt(itemPath + "amount", 1));
            // Chance is clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
            double chance = Math.max(0D, Math.min(100D, plugin.configManager().compress().getDouble(itemPath + "chance", 100D)));
            String permission = plugin.configManager().compress().getString(itemPath + "permission", "");
            // A null from the config is normalised to an empty permission string.
            CompressionRecipe.CompressionOutput output = output(outputId, amount, chance, permission == null ? "" : permission);
            if (output != null) {
                outputs.add(output);
            }
        }
        return outputs;
    }

    /**
     * The sample is cut to a single item so it serves only for matching; the required count lives
     * in the record's amount.
     */
    private CompressionRecipe.CompressionIngredient ingredient(String identifier, int amount) {
        ItemStack input = resolver.resolve(identifier);
        if (input == null) {
            return null;
        }
        input.setAmount(1);
        return new CompressionRecipe.CompressionIngredient(identifier, amount, input);
    }

    /**
     * The output stack is given the configured amount, so the stored item already carries the
     * quantity to produce.
     */
    private CompressionRecipe.CompressionOutput output(String identifier, int amount, double chance, String permission) {
        ItemStack output = resolver.resolve(identifier);
        if (output == null) {
            return null;
        }
        output.setAmount(amount);
        return new CompressionRecipe.CompressionOutput(identifier, amount, output, chance, permission);
    }
}
