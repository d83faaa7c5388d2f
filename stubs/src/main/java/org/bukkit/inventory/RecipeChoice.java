// Stand-in for the Bukkit API interface org.bukkit.inventory.RecipeChoice (material and exact choices).
package org.bukkit.inventory;

import java.util.List;
import java.util.function.Predicate;

import org.bukkit.Material;

public interface RecipeChoice extends Predicate<ItemStack> {
    @Override
    boolean test(ItemStack itemStack);

    class MaterialChoice implements RecipeChoice {
        private final List<Material> choices;

        public MaterialChoice(Material... choices) {
            if (choices.length == 0) {
                throw new IllegalArgumentException("Must have at least one choice");
            }
            this.choices = List.of(choices);
        }

        @Override
        public boolean test(ItemStack itemStack) {
            return itemStack != null && choices.contains(itemStack.getType());
        }

        public List<Material> getChoices() {
            return choices;
        }
    }

    // The stand-in's vanilla recipes are all material choices; the plug-in only tests for this kind.
    class ExactChoice implements RecipeChoice {
        private final List<ItemStack> choices;

        public ExactChoice(List<ItemStack> choices) {
            // An empty list is accepted here, and test then gives false for every item; Bukkit's
            // ExactChoice throws IllegalArgumentException for an empty list.
            this.choices = choices.stream().map(ItemStack::clone).toList();
        }

        public List<ItemStack> getChoices() {
            return choices;
        }

        @Override
        public boolean test(ItemStack itemStack) {
            return choices.stream().anyMatch(match -> match.isSimilar(itemStack));
        }
    }
}
