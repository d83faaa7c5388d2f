/*
 * Builds display items from configuration sections, and compares, checks and serializes item
 * stacks. The configured method picks a material, which can be a HeadDatabase head looked up by
 * reflection. It then fills one ItemMeta with name, lore, flags, enchantments, attributes and
 * potion data and writes it back before any head texture is applied, because applyTexture reads
 * and writes its own meta copy. Each setting is read under several alias keys through the first*
 * helpers, and the first alias present wins. The matchesFilter method accepts items whose material
 * and persistent data match a sample, and the Base64 methods round-trip a stack through Bukkit
 * object streams, returning null on failure.
 */
package hu.evviro.vhoppers.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import hu.evviro.vhoppers.VHoppersPlugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

public final class ItemUtil {
    private ItemUtil() {
    }

    /**
     * The name and each lore line pass through TextUtil.color, and lore must not be null. If the
     * material yields no meta, the bare stack is returned with no name or lore.
     */
    public static ItemStack named(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(TextUtil.color(name));
            meta.setLore(lore.stream().map(TextUtil::color).toList());
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Passes a null viewer, so placeholders() returns the text as written and never expands
     * placeholders.
     */
    public static ItemStack configured(VHoppersPlugin plugin, ConfigurationSection section, Material fallbackMaterial,
                                       String fallbackName, List<String> fallbackLore) {
        return configured(plugin, section, fallbackMaterial, fallbackName, fallbackLore, null);
    }

    /**
     * A null section falls back to named(). Otherwise defaults are applied per setting: no name
     * key gives fallbackName, no lore list gives fallbackLore, and a missing flag or number leaves
     * that feature off.
     */
    public static ItemStack configured(VHoppersPlugin plugin, ConfigurationSection section, Material fallbackMaterial,
                                       String fallbackName, List<String> fallbackLore, Player viewer) {
        if (section == null) {
            return named(fallbackMaterial, fallbackName, fallbackLore);
        }
        // The lookup is nested: "material" wins, then "Material", then the fallback material's
        // name, so a section with neither key still yields fallbackMaterial.
        ItemStack item = materialItem(plugin,
                section.getString("material", section.getString("Material", fallbackMaterial.name())),
                fallbackMaterial);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        String name = firstString(section, fallbackName, "display-name", "display_name", "Name", "name");
        meta.setDisplayName(TextUtil.color(placeholders(plugin, viewer, name)));
        List<String> lore = firstStringList(section, fallbackLore, "lore", "Lore");
        meta.setLore(lore.stream().map(line -> TextUtil.color(placeholders(plugin, viewer, line))).toList());
        boolean unbreakable = firstBoolean(section, false, "unbreakable", "Unbreakable");
        meta.setUnbreakable(unbreakable);
        int modelData = firstInt(section, -1, "custom-model-data", "custom_model_data", "CustomModelData", "model_data");
        // The default -1, and any negative value, passes null, which clears custom model data
        // rather than setting it.
        meta.setCustomModelData(modelData < 0 ? null : modelData);
        int maxStackSize = firstInt(section, -1, "max-stack-size", "max_stack_size", "MaxStackSize");
        // Only positive values are applied and they are clamped to at most 99, so 150 becomes 99
        // and 0 leaves the stack size unchanged.
        if (maxStackSize > 0) {
            meta.setMaxStackSize(Math.max(1, Math.min(99, maxStackSize)));
        }
        // Only a true value sets the glint override; false or a missing key leaves the meta's
        // glint untouched.
        if (firstBoolean(section, false, "glow", "Glow")) {
            meta.setEnchantmentGlintOverride(true);
        }
        applyTooltipStyle(meta, firstString(section, "", "tooltip-style", "tooltip_style", "TooltipStyle"));
        applyItemFlags(meta, section);
        applyEnchantments(meta, section);
        applyAttributes(plugin, meta, section);
        applyPotion(meta, section);
        // The meta must be written back here, before applyTexture, which fetches a fresh meta from
        // the item and sets it again. Setting this meta afterwards would overwrite the skull
        // profile.
        item.setItemMeta(meta);
        String texture = firstString(section, "", "texture", "Texture");
        // A texture is only applied when the final item is a player head, including the plain head
        // returned when an HDB lookup fails.
        if (!texture.isBlank() && item.getType() == Material.PLAYER_HEAD) {
            applyTexture(plugin, item, texture);
        }
        return item;
    }

    /**
     * A null raw value uses the fallback's name, and other values are trimmed. The "HDB-" prefix
     * is matched case-insensitively and substring(4) strips it, so "hdb-123" asks HeadDatabase for
     * id "123". A failed head lookup still gives a plain player head, and an unmatched material
     * name gives fallbackMaterial.
     */
    private static ItemStack materialItem(VHoppersPlugin plugin, String rawMaterial, Material fallbackMaterial) {
        String raw = rawMaterial == null ? fallbackMaterial.name() : rawMaterial.trim();
        if (raw.toUpperCase(Locale.ROOT).startsWith("HDB-")) {
            ItemStack head = headDatabaseItem(plugin, raw.substring(4));
            if (head != null) {
                return head;
            }
            return new ItemStack(Material.PLAYER_HEAD);
        }
        Material material = Material.matchMaterial(raw);
        return new ItemStack(material == null ? fallbackMaterial : material);
    }

    /**
     * Goes through reflection, so the HeadDatabase classes are only loaded when the plugin is
     * enabled. It returns null when the plugin is disabled, when the call returns something other
     * than an ItemStack, or when any reflective step throws, and that last case is logged through
     * plugin.debug. A new API instance is created on every call.
     */
    private static ItemStack headDatabaseItem(VHoppersPlugin plugin, String id) {
        if (!Bukkit.getPluginManager().isPluginEnabled("HeadDatabase")) {
            return null;
        }
        try {
            Class<?> apiClass = Class.forName("me.arcaniax.hdb.api.HeadDatabaseAPI");
            Object api = apiClass.getConstructor().newInstance();
            Method method = apiClass.getMethod("getItemHead", String.class);
            Object result = method.invoke(api, id);
            return result instanceof ItemStack item ? item : null;
        } catch (Exception ex) {
            plugin.debug("HeadDatabase item lookup failed for HDB-" + id + ": " + ex.getMessage());
            return null;
        }
    }

    /**
     * Does nothing unless the item's meta is a SkullMeta. The Base64 value is decoded to JSON and
     * textures.SKIN.url is read. That URL is set as the skin of a profile with a random UUID. Bad
     * Base64, a missing JSON field or a malformed URL is caught and logged, and the item keeps the
     * meta it had.
     */
    private static void applyTexture(VHoppersPlugin plugin, ItemStack item, String base64) {
        if (!(item.getItemMeta() instanceof SkullMeta skullMeta)) {
            return;
        }
        try {
            String decoded = new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
            JsonObject root = JsonParser.parseString(decoded).getAsJsonObject();
            String url = root.getAsJsonObject("textures")
                    .getAsJsonObject("SKIN")
                    .get("url")
                    .getAsString();
            PlayerProfile profile = Bukkit.createPlayerProfile(UUID.randomUUID());
            PlayerTextures textures = profile.getTextures();
            textures.setSkin(new URL(url));
            profile.setTextures(textures);
            skullMeta.setOwnerProfile(profile);
            item.setItemMeta(skullMeta);
        } catch (Exception ex) {
            plugin.debug("Custom head texture failed: " + ex.getMessage());
        }
    }

    /**
     * Looks up setTooltipStyle reflectively on the meta's runtime class, so a server without that
     * method just skips the style. A tooltip string that NamespacedKey.fromString cannot parse
     * gives null and is skipped.
     */
    private static void applyTooltipStyle(ItemMeta meta, String tooltipStyle) {
        if (tooltipStyle == null || tooltipStyle.isBlank()) {
            return;
        }
        try {
            Method method = meta.getClass().getMethod("setTooltipStyle", NamespacedKey.class);
            NamespacedKey key = NamespacedKey.fromString(tooltipStyle);
            if (key != null) {
                method.invoke(meta, key);
            }
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * Names are upper-cased before ItemFlag.valueOf, so "hide_enchants" works, and unknown names
     * are skipped one by one without stopping the loop.
     */
    private static void applyItemFlags(ItemMeta meta, ConfigurationSection section) {
        List<String> flags = firstStringList(section, List.of(), "item-flags", "item_flags", "ItemFlags");
        for (String raw : flags) {
            try {
                meta.addItemFlags(ItemFlag.valueOf(raw.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Each key is tried first as a legacy enchantment name, upper-cased, and then as a minecraft:
     * key, lower-cased, and keys matching neither are skipped. Levels below 1 become 1, and the
     * true flag lets levels exceed the enchantment's normal maximum.
     */
    private static void applyEnchantments(ItemMeta meta, ConfigurationSection section) {
        ConfigurationSection enchantments = firstSection(section, "enchantments", "Enchantments");
        if (enchantments == null) {
            return;
        }
        for (String key : enchantments.getKeys(false)) {
            Enchantment enchantment = Enchantment.getByName(key.toUpperCase(Locale.ROOT));
            if (enchantment == null) {
                enchantment = Enchantment.getByKey(NamespacedKey.minecraft(key.toLowerCase(Locale.ROOT)));
            }
            if (enchantment == null) {
                continue;
            }
            meta.addEnchant(enchantment, Math.max(1, enchantments.getInt(key, 1)), true);
        }
    }

    /**
     * Each child key must name an Attribute and hold its own section, and non-section children are
     * skipped. Defaults are value 0, operation ADD_NUMBER and slot group ANY, and an unknown slot
     * name also falls back to ANY. The modifier key is "item_attr_" plus the lower-cased attribute
     * key in the plugin's namespace. Any exception, such as an unknown attribute or operation, is
     * logged and skips only that entry.
     */
    private static void applyAttributes(VHoppersPlugin plugin, ItemMeta meta, ConfigurationSection section) {
        ConfigurationSection attributes = firstSection(section, "attributes", "Attributes");
        if (attributes == null) {
            return;
        }
        for (String key : attributes.getKeys(false)) {
            ConfigurationSection attributeSection = attributes.getConfigurationSection(key);
            if (attributeSection == null) {
                continue;
            }
            try {
                Attribute attribute = Attribute.valueOf(key.toUpperCase(Locale.ROOT));
                double value = firstDouble(attributeSection, 0.0D, "value", "Value", "amount", "Amount");
                String operationName = firstString(attributeSection, "ADD_NUMBER", "operation", "Operation");
                AttributeModifier.Operation operation =
                        AttributeModifier.Operation.valueOf(operationName.toUpperCase(Locale.ROOT));
                String slotName = firstString(attributeSection, "ANY", "equipment-slot", "equipment_slot",
                        "EquipmentSlot", "slot", "Slot");
                EquipmentSlotGroup slotGroup = EquipmentSlotGroup.getByName(slotName.toLowerCase(Locale.ROOT));
                if (slotGroup == null) {
                    slotGroup = EquipmentSlotGroup.ANY;
                }
                NamespacedKey namespacedKey = new NamespacedKey(plugin, "item_attr_" + key.toLowerCase(Locale.ROOT));
                meta.addAttributeModifier(attribute, new AttributeModifier(namespacedKey, value, operation, slotGroup));
            } catch (Exception ex) {
                plugin.debug("Invalid item attribute " + key + ": " + ex.getMessage());
            }
        }
    }

    /**
     * Only applies to potion meta with a potion section whose type resolves through
     * PotionEffectType.getByName, and anything else leaves the meta unchanged.
     */
    private static void applyPotion(ItemMeta meta, ConfigurationSection section) {
        if (!(meta instanceof PotionMeta potionMeta)) {
            return;
        }
        ConfigurationSection potion = firstSection(section, "potion", "Potion");
        if (potion == null) {
            return;
        }
        PotionEffectType type = PotionEffectType.getByName(firstString(potion, "", "type", "Type"));
        if (type == null) {
            return;
        }
        // Level and duration are at least 1. The level is 1-based and the duration is in seconds,
        // so level 2 for 30 seconds becomes amplifier 1 for 600 ticks. The true flag replaces any
        // existing custom effect of that type.
        int level = Math.max(1, firstInt(potion, 1, "level", "Level"));
        int durationSeconds = Math.max(1, firstInt(potion, 1, "duration", "Duration"));
        potionMeta.addCustomEffect(new PotionEffect(type, durationSeconds * 20, level - 1), true);
    }

    /**
     * Returns the text unchanged, with null as "", when there is no viewer, the text is blank or
     * PlaceholderAPI is disabled. The static setPlaceholders is invoked with a null receiver, and
     * on any failure the raw text is returned after a debug log.
     */
    private static String placeholders(VHoppersPlugin plugin, Player viewer, String text) {
        if (viewer == null || text == null || text.isBlank() || !Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            return text == null ? "" : text;
        }
        try {
            Class<?> placeholderApi = Class.forName("me.clip.placeholderapi.PlaceholderAPI");
            Method setPlaceholders = placeholderApi.getMethod("setPlaceholders", OfflinePlayer.class, String.class);
            return String.valueOf(setPlaceholders.invoke(null, viewer, text));
        } catch (Exception ex) {
            plugin.debug("PlaceholderAPI item parse failed: " + ex.getMessage());
            return text;
        }
    }

    /**
     * Key order sets precedence, so the first key present ends the search even when a later alias
     * is also set.
     */
    private static String firstString(ConfigurationSection section, String fallback, String... keys) {
        for (String key : keys) {
            if (section.contains(key)) {
                return section.getString(key, fallback);
            }
        }
        return fallback;
    }

    /**
     * Uses isList rather than contains, so an alias holding a non-list value is passed over and
     * later aliases are still tried.
     */
    private static List<String> firstStringList(ConfigurationSection section, List<String> fallback, String... keys) {
        for (String key : keys) {
            if (section.isList(key)) {
                return section.getStringList(key);
            }
        }
        return fallback;
    }

    /**
     * Same first-present rule as firstString, and a present key's value is read through getBoolean
     * with the same fallback.
     */
    private static boolean firstBoolean(ConfigurationSection section, boolean fallback, String... keys) {
        for (String key : keys) {
            if (section.contains(key)) {
                return section.getBoolean(key, fallback);
            }
        }
        return fallback;
    }

    /**
     * Same first-present rule, and callers use -1 as the fallback to mean "not configured".
     */
    private static int firstInt(ConfigurationSection section, int fallback, String... keys) {
        for (String key : keys) {
            if (section.contains(key)) {
                return section.getInt(key, fallback);
            }
        }
        return fallback;
    }

    /**
     * Same first-present rule as the other scalar helpers, used for attribute amounts.
     */
    private static double firstDouble(ConfigurationSection section, double fallback, String... keys) {
        for (String key : keys) {
            if (section.contains(key)) {
                return section.getDouble(key, fallback);
            }
        }
        return fallback;
    }

    /**
     * Unlike the scalar helpers, an alias holding a non-section value is passed over, and null
     * means no alias held a section.
     */
    private static ConfigurationSection firstSection(ConfigurationSection section, String... keys) {
        for (String key : keys) {
            ConfigurationSection child = section.getConfigurationSection(key);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /**
     * Only STRING and INTEGER values count, so a key stored under any other data type reports
     * false.
     */
    public static boolean hasKey(ItemStack item, NamespacedKey key) {
        if (item == null || !item.hasItemMeta()) {
            return false;
        }
        PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
        return pdc.has(key, PersistentDataType.STRING) || pdc.has(key, PersistentDataType.INTEGER);
    }

    /**
     * Returns null for a null item or for any serialization error, so callers must handle null
     * instead of an exception.
     */
    public static String toBase64(ItemStack item) {
        if (item == null) {
            return null;
        }
        try (ByteArrayOutputStream out = new ByteArrayOutputStream();
             BukkitObjectOutputStream data = new BukkitObjectOutputStream(out)) {
            data.writeObject(item);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Null or blank input, invalid Base64 and failed deserialization all give null, and a
     * non-ItemStack object is also caught and gives null.
     */
    public static ItemStack fromBase64(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try (ByteArrayInputStream in = new ByteArrayInputStream(Base64.getDecoder().decode(value));
             BukkitObjectInputStream data = new BukkitObjectInputStream(in)) {
            return (ItemStack) data.readObject();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Null or air items never match. A null or empty filter accepts every other item, and null or
     * air samples are ignored. A match needs the same material and equal persistent data, so name,
     * lore and damage play no part.
     */
    public static boolean matchesFilter(ItemStack item, List<ItemStack> filter) {
        if (item == null || item.getType().isAir()) {
            return false;
        }
        if (filter == null || filter.isEmpty()) {
            return true;
        }
        for (ItemStack sample : filter) {
            if (sample == null || sample.getType().isAir()) {
                continue;
            }
            if (item.getType() == sample.getType() && persistentKeysMatch(item, sample)) {
                return true;
            }
        }
        return false;
    }

    /** Compares persistent data keys and values, ignoring other item metadata such as damage. */
    private static boolean persistentKeysMatch(ItemStack item, ItemStack sample) {
        // When either stack lacks meta, only key sets are compared. Two stacks without meta both
        // give empty sets and match, and so does a stack whose meta has no persistent keys against
        // one without meta.
        if (item == null || sample == null || !item.hasItemMeta() || !sample.hasItemMeta()) {
            return persistentKeys(item).equals(persistentKeys(sample));
        }
        PersistentDataContainer itemPdc = item.getItemMeta().getPersistentDataContainer();
        PersistentDataContainer samplePdc = sample.getItemMeta().getPersistentDataContainer();
        Set<NamespacedKey> itemKeys = itemPdc.getKeys();
        // Key sets must be equal before values are compared, so an extra key on either side
        // rejects the match.
        if (!itemKeys.equals(samplePdc.getKeys())) {
            return false;
        }
        for (NamespacedKey key : itemKeys) {
            if (!samePersistentValue(itemPdc, samplePdc, key)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies the keys into a new HashSet, and returns an empty set when there is no meta.
     */
    private static Set<NamespacedKey> persistentKeys(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return Set.of();
        }
        return new HashSet<>(item.getItemMeta().getPersistentDataContainer().getKeys());
    }

    /**
     * Types are tried in a fixed order: STRING, INTEGER, LONG, DOUBLE, BYTE. The first type that
     * either container holds under the key decides the result. A key whose value is none of these
     * five types counts as equal.
     */
    private static boolean samePersistentValue(PersistentDataContainer first,
                                               PersistentDataContainer second, NamespacedKey key) {
        if (first.has(key, PersistentDataType.STRING) || second.has(key, PersistentDataType.STRING)) {
            return Objects.equals(first.get(key, PersistentDataType.STRING), second.get(key, PersistentDataType.STRING));
        }
        if (first.has(key, PersistentDataType.INTEGER) || second.has(key, PersistentDataType.INTEGER)) {
            return Objects.equals(first.get(key, PersistentDataType.INTEGER), second.get(key, PersistentDataType.INTEGER));
        }
        if (first.has(key, PersistentDataType.LONG) || second.has(key, PersistentDataType.LONG)) {
            return Objects.equals(first.get(key, PersistentDataType.LONG), second.get(key, PersistentDataType.LONG));
        }
        if (first.has(key, PersistentDataType.DOUBLE) || second.has(key, PersistentDataType.DOUBLE)) {
            return Objects.equals(first.get(key, PersistentDataType.DOUBLE), second.get(key, PersistentDataType.DOUBLE));
        }
        if (first.has(key, PersistentDataType.BYTE) || second.has(key, PersistentDataType.BYTE)) {
            return Objects.equals(first.get(key, PersistentDataType.BYTE), second.get(key, PersistentDataType.BYTE));
        }
        return true;
    }
}
