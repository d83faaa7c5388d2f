// Stand-in server implementation of org.bukkit.inventory.meta.ItemMeta: name, lore, custom model data,
// enchantments, flags, unbreakable, glint, max stack size, tooltip style, attribute modifiers and
// persistent data, compared and hashed by value.
// Named CraftMetaItem because triumph-gui looks up <server package>.inventory.CraftMetaItem and its
// displayName and lore fields by reflection, as on a CraftBukkit server.
package standin.inventory;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.potion.PotionEffect;
import org.bukkit.profile.PlayerProfile;

public class CraftMetaItem implements ItemMeta {
    private String displayName;
    private List<String> lore;
    private Integer customModelData;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private boolean unbreakable;
    private Boolean glintOverride;
    private Integer maxStackSize;
    private NamespacedKey tooltipStyle;
    private Map<Attribute, List<AttributeModifier>> attributes = new LinkedHashMap<>();
    private StandInPersistentDataContainer container = new StandInPersistentDataContainer();

    @Override
    public boolean hasDisplayName() {
        return displayName != null && !displayName.isEmpty();
    }

    @Override
    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name == null || name.isEmpty() ? null : name;
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    @Override
    public boolean hasCustomModelData() {
        return customModelData != null;
    }

    @Override
    public int getCustomModelData() {
        if (customModelData == null) {
            throw new IllegalStateException("We don't have CustomModelData! Check hasCustomModelData first!");
        }
        return customModelData;
    }

    @Override
    public void setCustomModelData(Integer data) {
        this.customModelData = data;
    }

    @Override
    public int getEnchantLevel(Enchantment ench) {
        return enchants.getOrDefault(ench, 0);
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        return Map.copyOf(enchants);
    }

    @Override
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        Objects.requireNonNull(ench, "Enchantment cannot be null");
        if (!ignoreLevelRestriction && (level < ench.getStartLevel() || level > ench.getMaxLevel())) {
            return false;
        }
        Integer old = enchants.put(ench, level);
        return old == null || old != level;
    }

    @Override
    public boolean removeEnchant(Enchantment ench) {
        return enchants.remove(ench) != null;
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        flags.addAll(List.of(itemFlags));
    }

    @Override
    public void setUnbreakable(boolean unbreakable) {
        this.unbreakable = unbreakable;
    }

    @Override
    public void setEnchantmentGlintOverride(Boolean override) {
        this.glintOverride = override;
    }

    @Override
    public boolean hasMaxStackSize() {
        return maxStackSize != null;
    }

    @Override
    public int getMaxStackSize() {
        if (maxStackSize == null) {
            throw new IllegalStateException("We don't have max_stack_size! Check hasMaxStackSize first!");
        }
        return maxStackSize;
    }

    @Override
    public void setMaxStackSize(Integer max) {
        if (max != null && (max < 1 || max > 99)) {
            throw new IllegalArgumentException("Max stack size must be between 1 and 99");
        }
        this.maxStackSize = max;
    }

    @Override
    public void setTooltipStyle(NamespacedKey tooltipStyle) {
        this.tooltipStyle = tooltipStyle;
    }

    /**
     * Duplicate keys are checked only within this attribute's list and null arguments are not
     * rejected; CraftBukkit checks the keys across every attribute's modifiers and refuses a null
     * attribute or modifier.
     */
    @Override
    public boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier) {
        List<AttributeModifier> list = attributes.computeIfAbsent(attribute, key -> new ArrayList<>());
        for (AttributeModifier existing : list) {
            if (existing.getKey().equals(modifier.getKey())) {
                throw new IllegalArgumentException("Cannot register AttributeModifier. Modifier is already applied! " + modifier);
            }
        }
        return list.add(modifier);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return container;
    }

    /** True when nothing is set, so a stack with this meta reports no item meta. */
    public boolean isEmpty() {
        return displayName == null && lore == null && customModelData == null && enchants.isEmpty()
                && flags.isEmpty() && !unbreakable && glintOverride == null && maxStackSize == null
                && tooltipStyle == null && attributes.isEmpty() && container.isEmpty();
    }

    @Override
    public CraftMetaItem clone() {
        try {
            CraftMetaItem clone = (CraftMetaItem) super.clone();
            clone.lore = lore == null ? null : new ArrayList<>(lore);
            clone.enchants = new LinkedHashMap<>(enchants);
            clone.flags = flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : EnumSet.copyOf(flags);
            clone.attributes = new LinkedHashMap<>();
            attributes.forEach((attribute, list) -> clone.attributes.put(attribute, new ArrayList<>(list)));
            clone.container = container.copy();
            return clone;
        } catch (CloneNotSupportedException ex) {
            throw new Error(ex);
        }
    }

    /** Copies the fields every meta has into another (possibly more specific) meta. */
    void copyCommonTo(CraftMetaItem target) {
        CraftMetaItem source = clone();
        target.displayName = source.displayName;
        target.lore = source.lore;
        target.customModelData = source.customModelData;
        target.enchants = source.enchants;
        target.flags = source.flags;
        target.unbreakable = source.unbreakable;
        target.glintOverride = source.glintOverride;
        target.maxStackSize = source.maxStackSize;
        target.tooltipStyle = source.tooltipStyle;
        target.attributes = source.attributes;
        target.container = source.container;
    }

    /** The kind of meta written under "meta-type", as Bukkit does. */
    protected String metaType() {
        return "UNSPECIFIC";
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("meta-type", metaType());
        if (displayName != null) {
            data.put("display-name", displayName);
        }
        if (lore != null) {
            data.put("lore", new ArrayList<>(lore));
        }
        if (customModelData != null) {
            data.put("custom-model-data", customModelData);
        }
        if (!enchants.isEmpty()) {
            Map<String, Integer> byKey = new LinkedHashMap<>();
            enchants.forEach((enchantment, level) -> byKey.put(enchantment.getKey().toString(), level));
            data.put("enchants", byKey);
        }
        if (!flags.isEmpty()) {
            data.put("ItemFlags", new ArrayList<>(flags.stream().map(Enum::name).toList()));
        }
        if (unbreakable) {
            data.put("Unbreakable", true);
        }
        if (glintOverride != null) {
            data.put("enchantment-glint-override", glintOverride);
        }
        if (maxStackSize != null) {
            data.put("max-stack-size", maxStackSize);
        }
        if (tooltipStyle != null) {
            data.put("tooltip-style", tooltipStyle.toString());
        }
        if (!attributes.isEmpty()) {
            Map<String, Object> byName = new LinkedHashMap<>();
            attributes.forEach((attribute, list) -> byName.put(attribute.name(), new ArrayList<>(list)));
            data.put("attribute-modifiers", byName);
        }
        if (!container.isEmpty()) {
            data.put("PublicBukkitValues", container.toMap());
        }
        return data;
    }

    public static CraftMetaItem deserialize(Map<String, Object> args) {
        return fromMap(args);
    }

    /** Rebuilds a meta of the kind named under "meta-type" from a serialised map. */
    public static CraftMetaItem fromMap(Map<?, ?> args) {
        String type = String.valueOf(args.get("meta-type"));
        // Only skull and potion kinds are rebuilt as their own classes; any other meta-type, such
        // as a book or banner, comes back as a plain CraftMetaItem, whereas CraftBukkit has a meta
        // class for each kind.
        CraftMetaItem meta = switch (type) {
            case "SKULL" -> new StandInSkullMeta();
            case "POTION" -> new StandInPotionMeta();
            default -> new CraftMetaItem();
        };
        meta.displayName = (String) args.get("display-name");
        if (args.get("lore") instanceof List<?> list) {
            meta.lore = new ArrayList<>(list.stream().map(String::valueOf).toList());
        }
        if (args.get("custom-model-data") instanceof Number number) {
            meta.customModelData = number.intValue();
        }
        if (args.get("enchants") instanceof Map<?, ?> map) {
            map.forEach((key, level) -> {
                Enchantment enchantment = Enchantment.getByKey(NamespacedKey.fromString(String.valueOf(key)));
                if (enchantment != null && level instanceof Number number) {
                    meta.enchants.put(enchantment, number.intValue());
                }
            });
        }
        if (args.get("ItemFlags") instanceof List<?> list) {
            list.forEach(flag -> meta.flags.add(ItemFlag.valueOf(String.valueOf(flag))));
        }
        meta.unbreakable = Boolean.TRUE.equals(args.get("Unbreakable"));
        if (args.get("enchantment-glint-override") instanceof Boolean glint) {
            meta.glintOverride = glint;
        }
        if (args.get("max-stack-size") instanceof Number number) {
            meta.maxStackSize = number.intValue();
        }
        if (args.get("tooltip-style") != null) {
            meta.tooltipStyle = NamespacedKey.fromString(String.valueOf(args.get("tooltip-style")));
        }
        if (args.get("attribute-modifiers") instanceof Map<?, ?> map) {
            map.forEach((name, list) -> {
                List<AttributeModifier> modifiers = new ArrayList<>();
                for (Object entry : (List<?>) list) {
                    if (entry instanceof AttributeModifier modifier) {
                        modifiers.add(modifier);
                    } else if (entry instanceof Map<?, ?> raw) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> values = (Map<String, Object>) raw;
                        modifiers.add(AttributeModifier.deserialize(values));
                    }
                }
                meta.attributes.put(Attribute.valueOf(String.valueOf(name)), modifiers);
            });
        }
        if (args.get("PublicBukkitValues") instanceof Map<?, ?> map) {
            meta.container = StandInPersistentDataContainer.fromMap(map);
        }
        if (meta instanceof StandInSkullMeta skull && args.get("skull-owner") != null) {
            Object owner = args.get("skull-owner");
            if (owner instanceof PlayerProfile profile) {
                skull.setOwnerProfile(profile);
            } else if (owner instanceof Map<?, ?> raw) {
                @SuppressWarnings("unchecked")
                Map<String, Object> values = (Map<String, Object>) raw;
                skull.setOwnerProfile(StandInPlayerProfile.deserialize(values));
            }
        }
        if (meta instanceof StandInPotionMeta potion && args.get("custom-effects") instanceof List<?> list) {
            for (Object entry : list) {
                if (entry instanceof PotionEffect effect) {
                    potion.addCustomEffect(effect, true);
                } else if (entry instanceof Map<?, ?> raw) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> values = (Map<String, Object>) raw;
                    potion.addCustomEffect(PotionEffect.deserialize(values), true);
                }
            }
        }
        return meta;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        CraftMetaItem other = (CraftMetaItem) obj;
        return Objects.equals(displayName, other.displayName) && Objects.equals(lore, other.lore)
                && Objects.equals(customModelData, other.customModelData) && enchants.equals(other.enchants)
                && flags.equals(other.flags) && unbreakable == other.unbreakable
                && Objects.equals(glintOverride, other.glintOverride) && Objects.equals(maxStackSize, other.maxStackSize)
                && Objects.equals(tooltipStyle, other.tooltipStyle) && attributes.equals(other.attributes)
                && container.equals(other.container);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), displayName, lore, customModelData, enchants, flags, unbreakable,
                glintOverride, maxStackSize, tooltipStyle, attributes, container);
    }

    @Override
    public String toString() {
        return metaType() + "_META:" + serialize();
    }
}
