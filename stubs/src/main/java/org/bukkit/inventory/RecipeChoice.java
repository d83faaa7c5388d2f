// Stand-in for the Bukkit API interface org.bukkit.inventory.RecipeChoice (material and exact choices).
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.bukkit.Material;

public interface RecipeChoice extends Predicate<ItemStack>, Cloneable {
    RecipeChoice clone();

    @Override
    boolean test(ItemStack itemStack);

    class MaterialChoice implements RecipeChoice {
        private List<Material> choices;

        public MaterialChoice(Material... choices) {
            this(Arrays.asList(choices));
        }

        public MaterialChoice(List<Material> choices) {
            if (choices == null || choices.isEmpty()) {
                throw new IllegalArgumentException("Must have at least one choice");
            }
            this.choices = new ArrayList<>(choices);
        }

        @Override
        public boolean test(ItemStack itemStack) {
            return itemStack != null && choices.contains(itemStack.getType());
        }

        public List<Material> getChoices() {
            return List.copyOf(choices);
        }

        @Override
        public MaterialChoice clone() {
            try {
                MaterialChoice clone = (MaterialChoice) super.clone();
                clone.choices = new ArrayList<>(choices);
                return clone;
            } catch (CloneNotSupportedException ex) {
                throw new AssertionError(ex);
            }
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof MaterialChoice other && choices.equals(other.choices);
        }

        @Override
        public int hashCode() {
            return choices.hashCode();
        }

        @Override
        public String toString() {
            return "MaterialChoice{choices=" + choices + '}';
        }
    }

    class ExactChoice implements RecipeChoice {
        private List<ItemStack> choices;

        public ExactChoice(ItemStack stack) {
            this(List.of(stack));
        }

        public ExactChoice(ItemStack... stacks) {
            this(Arrays.asList(stacks));
        }

        public ExactChoice(List<ItemStack> choices) {
            if (choices == null || choices.isEmpty()) {
                throw new IllegalArgumentException("Must have at least one choice");
            }
            this.choices = new ArrayList<>();
            for (ItemStack choice : choices) {
                this.choices.add(choice.clone());
            }
        }

        public List<ItemStack> getChoices() {
            return List.copyOf(choices);
        }

        @Override
        public boolean test(ItemStack itemStack) {
            for (ItemStack match : choices) {
                if (match.isSimilar(itemStack)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public ExactChoice clone() {
            try {
                ExactChoice clone = (ExactChoice) super.clone();
                clone.choices = new ArrayList<>(choices);
                return clone;
            } catch (CloneNotSupportedException ex) {
                throw new AssertionError(ex);
            }
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof ExactChoice other && choices.equals(other.choices);
        }

        @Override
        public int hashCode() {
            return choices.hashCode();
        }

        @Override
        public String toString() {
            return "ExactChoice{choices=" + choices + '}';
        }
    }
}
