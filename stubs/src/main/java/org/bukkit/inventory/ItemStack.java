// Stand-in for the Bukkit API class org.bukkit.inventory.ItemStack: a material, an amount and an optional
// item meta, with Bukkit's equals/isSimilar/clone and map serialisation.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

import standin.inventory.StandInItemFactory;

public class ItemStack implements Cloneable, ConfigurationSerializable {
    private Material type = Material.AIR;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    @Deprecated
    public ItemStack(Material type, int amount, short damage) {
        // The damage argument is dropped in this stub, whereas Bukkit's constructor applies a
        // non-zero damage to the item's meta.
        this(type, amount);
    }

    public ItemStack(ItemStack stack) {
        this.type = stack.getType();
        this.amount = stack.getAmount();
        if (stack.hasItemMeta()) {
            setItemMeta(stack.getItemMeta());
        }
    }

    public Material getType() {
        return type;
    }

    /** Changes the material; the meta is carried over to the kind of meta the new material has. */
    public void setType(Material type) {
        this.type = type;
        if (meta != null) {
            meta = factory().asMetaFor(meta, type);
        }
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    @Deprecated
    public short getDurability() {
        // Always 0 in this stub; Bukkit returns the damage held in the item's Damageable meta.
        return 0;
    }

    public int getMaxStackSize() {
        if (meta != null && meta.hasMaxStackSize()) {
            return meta.getMaxStackSize();
        }
        return type.getMaxStackSize();
    }

    public boolean hasItemMeta() {
        return meta != null && !factory().isEmpty(meta);
    }

    /** A copy of the meta (a fresh one when the stack has none); null for air. */
    public ItemMeta getItemMeta() {
        return meta == null ? factory().getItemMeta(type) : meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        ItemMeta converted = factory().asMetaFor(itemMeta, type);
        if (converted == null) {
            return false;
        }
        meta = converted == itemMeta ? itemMeta.clone() : converted;
        return true;
    }

    public int removeEnchantment(Enchantment enchantment) {
        if (meta == null) {
            return 0;
        }
        int level = meta.getEnchantLevel(enchantment);
        meta.removeEnchant(enchantment);
        return level;
    }

    /** Same material and same meta; the amount is ignored. */
    public boolean isSimilar(ItemStack stack) {
        if (stack == null) {
            return false;
        }
        if (stack == this) {
            return true;
        }
        if (getType() != stack.getType()) {
            return false;
        }
        boolean mine = hasItemMeta();
        boolean theirs = stack.hasItemMeta();
        if (mine != theirs) {
            return false;
        }
        return !mine || Objects.equals(meta, stack.meta);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ItemStack stack)) {
            return false;
        }
        return getAmount() == stack.getAmount() && isSimilar(stack);
    }

    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + getType().hashCode();
        hash = hash * 31 + getAmount();
        hash = hash * 31 + (hasItemMeta() ? meta.hashCode() : 0);
        return hash;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            if (meta != null) {
                copy.meta = meta.clone();
            }
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw new Error(ex);
        }
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("ItemStack{").append(getType().name()).append(" x ").append(getAmount());
        if (hasItemMeta()) {
            text.append(", ").append(meta);
        }
        return text.append('}').toString();
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> result = new LinkedHashMap<>();
        // A fixed data version is written here, where Bukkit writes the running server's data
        // version.
        result.put("v", 4189);
        result.put("type", getType().name());
        if (getAmount() != 1) {
            result.put("amount", getAmount());
        }
        if (hasItemMeta()) {
            result.put("meta", meta.clone());
        }
        return result;
    }

    public static ItemStack deserialize(Map<String, Object> args) {
        // The "v" and "damage" entries are not read in this stub, whereas Bukkit uses the version
        // when looking up the material and applies the damage.
        Material type = Material.getMaterial(String.valueOf(args.get("type")));
        if (type == null) {
            throw new IllegalArgumentException("Unknown item type " + args.get("type"));
        }
        int amount = args.get("amount") instanceof Number number ? number.intValue() : 1;
        ItemStack result = new ItemStack(type, amount);
        Object raw = args.get("meta");
        if (raw instanceof ItemMeta itemMeta) {
            result.setItemMeta(itemMeta);
        } else if (raw instanceof Map<?, ?> map) {
            result.setItemMeta(standin.inventory.CraftMetaItem.fromMap(map));
        }
        return result;
    }

    private static StandInItemFactory factory() {
        return StandInItemFactory.instance();
    }
}
