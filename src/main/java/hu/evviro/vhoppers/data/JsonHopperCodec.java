/*
 * Converts hoppers to and from Gson JSON trees. Encoding writes the location, owner, trusted
 * permissions, every upgrade level, the occupied module slots and the stats. Decoding rebuilds a
 * CustomHopper field by field, logging and skipping bad entries instead of failing the whole
 * hopper; only an unparsable location or owner makes it return null. Module items are stored as a
 * type key plus per-type locations, filter and multiplier. On decode a fresh factory item receives
 * those values, which fall back to a legacy base64 "item" when a field is missing.
 */
package hu.evviro.vhoppers.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hu.evviro.vhoppers.VHoppersPlugin;
import hu.evviro.vhoppers.hopper.CustomHopper;
import hu.evviro.vhoppers.hopper.HopperStats;
import hu.evviro.vhoppers.hopper.HopperUpgrade;
import hu.evviro.vhoppers.hopper.TrustedAccess;
import hu.evviro.vhoppers.module.ModuleItemFactory;
import hu.evviro.vhoppers.module.ModuleType;
import hu.evviro.vhoppers.util.ItemUtil;
import hu.evviro.vhoppers.util.LocationUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;

public final class JsonHopperCodec {

    private JsonHopperCodec() {}

    public static JsonObject encode(final VHoppersPlugin plugin, final CustomHopper hopper)
    {
        final JsonObject root = new JsonObject();
        // The location is stored inside the object as well, so decode does not depend on the
        // caller's fallback key.
        root.addProperty("location",LocationUtil.key(hopper.location()));
        root.addProperty("owner",hopper.owner().toString());

        final JsonObject trusted = new JsonObject();
        for(final Map.Entry<UUID, TrustedAccess> entry : hopper.trusted().entrySet())
        {
            final TrustedAccess access = entry.getValue();
            final JsonObject node = new JsonObject();
            node.addProperty("upgrade",access.canUpgrade());
            node.addProperty("module-insert",access.canModuleInsert());
            node.addProperty("module-remove",access.canModuleRemove());
            node.addProperty("pickup",access.canPickup());
            trusted.add(entry.getKey().toString(),node);
        }
        root.add("trusted",trusted);

        final JsonObject upgrades = new JsonObject();
        // Every upgrade is written, including zero levels, keyed by upgrade.key().
        for(final HopperUpgrade upgrade : HopperUpgrade.values())
            upgrades.addProperty(upgrade.key(),hopper.level(upgrade));
        root.add("upgrades",upgrades);

        final JsonObject modules = new JsonObject();
        final ModuleItemFactory factory = plugin.moduleManager().items();
        // Slots are keyed by their index as a string, e.g. "0" or "3".
        for(int i = 0; i < hopper.modules().length; i++)
        {
            final ItemStack item = hopper.modules()[i];
            final JsonObject module = encodeModule(factory,item);
            // Slots whose item the factory does not recognise as a module are left out, so decode
            // leaves those slots as the CustomHopper constructor set them.
            if(module == null) continue;
            module.addProperty("enabled",hopper.isModuleEnabled(i));
            modules.add(String.valueOf(i),module);
        }
        root.add("modules",modules);

        final JsonObject stats = new JsonObject();
        stats.addProperty("collected-items",hopper.stats().collectedItems());
        stats.addProperty("moved-items",hopper.stats().movedItems());
        stats.addProperty("sold-items",hopper.stats().soldItems());
        stats.addProperty("earned-money",hopper.stats().earnedMoney());
        stats.addProperty("last-active-at",hopper.stats().lastActiveAt());
        stats.addProperty("last-status",hopper.stats().lastStatus());

        final JsonObject activity = new JsonObject();
        // Keyed by enum constant name; decode only reads names that still exist, so renaming a
        // constant drops its stored activity.
        for(final ModuleType type : ModuleType.values())
            activity.addProperty(type.name(),hopper.stats().moduleActivity(type));
        stats.add("module-activity",activity);
        root.add("stats",stats);

        return root;
    }

    public static CustomHopper decode(final VHoppersPlugin plugin, final String fallbackKey, final JsonObject root)
    {
        // fallbackKey is used when "location" is absent or JSON null.
        final String locationKey = JsonHopperCodec.string(root,"location",fallbackKey);
        final Location location = LocationUtil.fromKey(locationKey);
        if(location == null) return null;

        final UUID owner;
        try
        {
            // A missing owner becomes an empty string, which UUID.fromString rejects, so a missing
            // or malformed owner drops the whole hopper with a warning.
            owner = UUID.fromString(JsonHopperCodec.string(root,"owner",""));
        }
        catch(final Exception exception)
        {
            plugin.getLogger().warning("Skipped hopper at " + locationKey + " because owner UUID is invalid.");
            return null;
        }

        final CustomHopper hopper = new CustomHopper(location,owner);

        final JsonObject trusted = JsonHopperCodec.object(root,"trusted");
        for(final Map.Entry<String, JsonElement> entry : trusted.entrySet())
        {
            // Non-object values are skipped silently, while bad UUID keys are logged.
            if(!entry.getValue().isJsonObject()) continue;

            final UUID trustedId;
            try
            {
                trustedId = UUID.fromString(entry.getKey());
            }
            catch(final Exception exception)
            {
                plugin.getLogger().warning("Skipped invalid trusted UUID '" + entry.getKey() + "' for hopper at " + locationKey + ".");
                continue;
            }

            // Each of the four flags is set from the node; an absent flag reads as false.
            final TrustedAccess access = hopper.access(trustedId);
            final JsonObject node = entry.getValue().getAsJsonObject();
            access.setUpgrade(JsonHopperCodec.bool(node,"upgrade"));
            access.setModuleInsert(JsonHopperCodec.bool(node,"module-insert"));
            access.setModuleRemove(JsonHopperCodec.bool(node,"module-remove"));
            access.setPickup(JsonHopperCodec.bool(node,"pickup"));
        }

        final JsonObject upgrades = JsonHopperCodec.object(root,"upgrades");
        // Only upgrades present in the JSON are set; any others keep their constructor level.
        for(final HopperUpgrade upgrade : HopperUpgrade.values())
            if(upgrades.has(upgrade.key())) hopper.setLevel(upgrade,upgrades.get(upgrade.key()).getAsInt());

        final JsonObject modules = JsonHopperCodec.object(root,"modules");
        for(final Map.Entry<String, JsonElement> entry : modules.entrySet())
        {
            if(!entry.getValue().isJsonObject()) continue;

            final int index;
            try
            {
                index = Integer.parseInt(entry.getKey());
            }
            catch(final NumberFormatException exception)
            {
                plugin.getLogger().warning("Skipped invalid module index '" + entry.getKey() + "' for hopper at " + locationKey + ".");
                continue;
            }

            // Indices outside the slot array are dropped silently, e.g. key "7" when the array has
            // length 5.
            if(index < 0 || index >= hopper.modules().length) continue;
            // A failure in one slot loses only that slot. The item is placed before the enabled
            // flag is read, and an absent flag keeps the slot's default.
            try
            {
                final JsonObject module = entry.getValue().getAsJsonObject();
                hopper.modules()[index] = decodeModule(plugin,module);
                if(module.has("enabled")) hopper.setModuleEnabled(index,module.get("enabled").getAsBoolean());
            }
            catch(final Exception exception)
            {
                plugin.getLogger().warning("Skipped corrupt module index '" + entry.getKey() + "' for hopper at " + locationKey + ": " + exception.getMessage());
            }
        }

        // A missing stats object decodes as an empty one: zero counters, and the status already on
        // the stats.
        decodeStats(hopper,JsonHopperCodec.object(root,"stats"));

        return hopper;
    }

    /**
     * Counters and money are clamped to zero or more, e.g. a stored -5 becomes 0.
     */
    private static void decodeStats(final CustomHopper hopper, final JsonObject root)
    {
        final HopperStats stats = hopper.stats();
        stats.collectedItems(JsonHopperCodec.longValue(root,"collected-items"));
        stats.movedItems(JsonHopperCodec.longValue(root,"moved-items"));
        stats.soldItems(JsonHopperCodec.longValue(root,"sold-items"));
        stats.earnedMoney(JsonHopperCodec.doubleValue(root,"earned-money"));
        stats.lastActiveAt(JsonHopperCodec.longValue(root,"last-active-at"));
        // Falls back to the status the stats object already holds.
        stats.status(JsonHopperCodec.string(root,"last-status",stats.lastStatus()));
        final JsonObject activity = JsonHopperCodec.object(root,"module-activity");
        for(final ModuleType type : ModuleType.values())
            if(activity.has(type.name())) stats.moduleActivity().put(type,Math.max(0L,activity.get(type.name()).getAsLong()));
    }

    /**
     * Returns null for items that are not modules. The key is "module:" plus the lower-case type
     * name, e.g. COLLECTOR gives "module:collector", which moduleType reverses. A type with no
     * case here is written with its key only.
     */
    private static JsonObject encodeModule(final ModuleItemFactory factory, final ItemStack item)
    {
        final ModuleType type = factory.typeOf(item);
        if(type == null) return null;

        final JsonObject module = new JsonObject();
        module.addProperty("key","module:" + type.name().toLowerCase());
        switch(type)
        {
            case COLLECTOR -> JsonHopperCodec.putLocation(module,"linked-container",factory.getLocation(item,factory.collectorLinkedKey));
            case DEALER ->
            {
                JsonHopperCodec.putLocation(module,"source",factory.getLocation(item,factory.dealerSourceKey));
                JsonHopperCodec.putLocation(module,"target",factory.getLocation(item,factory.dealerTargetKey));
                JsonHopperCodec.putFilter(factory,item,module);
            }
            case VOID ->
            {
                JsonHopperCodec.putLocation(module,"target",factory.getLocation(item,factory.voidTargetKey));
                JsonHopperCodec.putFilter(factory,item,module);
            }
            case SMELTER ->
            {
                JsonHopperCodec.putLocation(module,"source",factory.getLocation(item,factory.smelterSourceKey));
                JsonHopperCodec.putLocation(module,"target",factory.getLocation(item,factory.smelterTargetKey));
                JsonHopperCodec.putFilter(factory,item,module);
            }
            case COMPRESSOR ->
            {
                JsonHopperCodec.putLocation(module,"source",factory.getLocation(item,factory.compressorSourceKey));
                JsonHopperCodec.putLocation(module,"target",factory.getLocation(item,factory.compressorTargetKey));
            }
            case SELLER ->
            {
                JsonHopperCodec.putLocation(module,"target",factory.getLocation(item,factory.sellerTargetKey));
                module.addProperty("multiplier",factory.getMultiplier(item));
                JsonHopperCodec.putFilter(factory,item,module);
            }
        }
        return module;
    }

    private static ItemStack decodeModule(final VHoppersPlugin plugin, final JsonObject module)
    {
        final ModuleItemFactory factory = plugin.moduleManager().items();

        ModuleType type = JsonHopperCodec.moduleType(module);
        ItemStack oldItem = null;
        // Older entries store the whole module item; its values serve as fallbacks
        if(type == null && module.has("item"))
        {
            oldItem = ItemUtil.fromBase64(JsonHopperCodec.string(module,"item",null));
            type = factory.typeOf(oldItem);
        }
        // With neither a recognisable key nor a recognised legacy item, the legacy item itself is
        // returned, or null if there was none.
        if(type == null) return oldItem;

        // A fresh factory item is filled with only the fields copied below; nothing else from a
        // legacy item carries over.
        final ItemStack item = factory.create(type);
        switch(type)
        {
            case COLLECTOR ->
                    JsonHopperCodec.setLocation(factory,item,factory.collectorLinkedKey,JsonHopperCodec.location(module,"linked-container",oldItem,factory,factory.collectorLinkedKey));
            case DEALER ->
            {
                JsonHopperCodec.setLocation(factory,item,factory.dealerSourceKey,JsonHopperCodec.location(module,"source",oldItem,factory,factory.dealerSourceKey));
                JsonHopperCodec.setLocation(factory,item,factory.dealerTargetKey,JsonHopperCodec.location(module,"target",oldItem,factory,factory.dealerTargetKey));
                factory.setFilter(item,JsonHopperCodec.filter(module,oldItem,factory));
            }
            case VOID ->
            {
                JsonHopperCodec.setLocation(factory,item,factory.voidTargetKey,JsonHopperCodec.location(module,"target",oldItem,factory,factory.voidTargetKey));
                factory.setFilter(item,JsonHopperCodec.filter(module,oldItem,factory));
            }
            case SMELTER ->
            {
                JsonHopperCodec.setLocation(factory,item,factory.smelterSourceKey,JsonHopperCodec.location(module,"source",oldItem,factory,factory.smelterSourceKey));
                JsonHopperCodec.setLocation(factory,item,factory.smelterTargetKey,JsonHopperCodec.location(module,"target",oldItem,factory,factory.smelterTargetKey));
                factory.setFilter(item,JsonHopperCodec.filter(module,oldItem,factory));
            }
            case COMPRESSOR ->
            {
                JsonHopperCodec.setLocation(factory,item,factory.compressorSourceKey,JsonHopperCodec.location(module,"source",oldItem,factory,factory.compressorSourceKey));
                JsonHopperCodec.setLocation(factory,item,factory.compressorTargetKey,JsonHopperCodec.location(module,"target",oldItem,factory,factory.compressorTargetKey));
            }
            case SELLER ->
            {
                JsonHopperCodec.setLocation(factory,item,factory.sellerTargetKey,JsonHopperCodec.location(module,"target",oldItem,factory,factory.sellerTargetKey));
                // The JSON multiplier wins; otherwise the legacy item's multiplier is used.
                factory.setMultiplier(item,module.has("multiplier") ? module.get("multiplier").getAsDouble() : factory.getMultiplier(oldItem));
                factory.setFilter(item,JsonHopperCodec.filter(module,oldItem,factory));
            }
        }
        return item;
    }

    /**
     * Reads "key", falling back to "module". The "module:" prefix is optional and case is ignored,
     * so "dealer" and "module:DEALER" both give DEALER. Unknown names give null.
     */
    private static ModuleType moduleType(final JsonObject module)
    {
        final String key = JsonHopperCodec.string(module,"key",JsonHopperCodec.string(module,"module",null));
        if(key == null) return null;

        final String raw = key.startsWith("module:") ? key.substring("module:".length()) : key;
        try
        {
            return ModuleType.valueOf(raw.toUpperCase());
        }
        catch(final IllegalArgumentException exception)
        {
            return null;
        }
    }

    private static void putLocation(final JsonObject module, final String key, final Location location)
    {
        // A null location writes no property, so decode falls back to the legacy item or leaves
        // the factory default.
        if(location != null) module.addProperty(key,LocationUtil.key(location));
    }

    private static void putFilter(final ModuleItemFactory factory, final ItemStack item, final JsonObject module)
    {
        final JsonArray filter = new JsonArray();
        for(final ItemStack sample : factory.getFilter(item))
        {
            final String encoded = ItemUtil.toBase64(sample);
            // Samples that ItemUtil cannot encode are dropped from the saved filter.
            if(encoded != null) filter.add(encoded);
        }
        module.add("filter",filter);
    }

    /**
     * The JSON location wins; the legacy item is consulted only when the JSON has no parsable
     * location.
     */
    private static Location location(final JsonObject module, final String key, final ItemStack oldItem, final ModuleItemFactory factory, final NamespacedKey oldKey)
    {
        final Location location = LocationUtil.fromKey(JsonHopperCodec.string(module,key,null));
        return location == null && oldItem != null ? factory.getLocation(oldItem,oldKey) : location;
    }

    private static void setLocation(final ModuleItemFactory factory, final ItemStack item, final NamespacedKey key, final Location location)
    {
        if(location != null) factory.setLocation(item,key,location);
    }

    private static List<ItemStack> filter(final JsonObject module, final ItemStack oldItem, final ModuleItemFactory factory)
    {
        // A missing or non-array filter falls back to the legacy item's filter or an empty list. A
        // present but empty array gives an empty filter with no fallback.
        if(!module.has("filter") || !module.get("filter").isJsonArray()) return oldItem == null ? List.of() : factory.getFilter(oldItem);

        final List<ItemStack> result = new ArrayList<>();
        for(final JsonElement element : module.getAsJsonArray("filter"))
        {
            final ItemStack sample = ItemUtil.fromBase64(element.getAsString());
            // Samples that fail to decode are skipped.
            if(sample != null) result.add(sample);
        }
        return result;
    }

    /**
     * Returns a fresh empty object when the key is missing or not an object, so callers can
     * iterate without null checks.
     */
    private static JsonObject object(final JsonObject root, final String key) {return root.has(key) && root.get(key).isJsonObject() ? root.getAsJsonObject(key) : new JsonObject();}
    /**
     * JSON null is treated like a missing key.
     */
    private static String string(final JsonObject root, final String key, final String fallback) {return root.has(key) && !root.get(key).isJsonNull() ? root.get(key).getAsString() : fallback;}
    /**
     * An absent key reads as false.
     */
    private static boolean bool(final JsonObject root, final String key) {return root.has(key) && root.get(key).getAsBoolean();}
    /**
     * An absent key gives 0, and negative values are clamped to 0.
     */
    private static long longValue(final JsonObject root, final String key) {return root.has(key) ? Math.max(0,root.get(key).getAsLong()) : 0L;}
    /**
     * Same rule as longValue, e.g. -2.5 becomes 0.0.
     */
    private static double doubleValue(final JsonObject root, final String key) {return root.has(key) ? Math.max(0.0D,root.get(key).getAsDouble()) : 0.0D;}
}
