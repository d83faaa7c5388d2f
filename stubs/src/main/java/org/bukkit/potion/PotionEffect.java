// Stand-in for the Bukkit API class org.bukkit.potion.PotionEffect.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.NamespacedKey;
import org.bukkit.configuration.serialization.ConfigurationSerializable;

public class PotionEffect implements ConfigurationSerializable {
    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean particles;

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles) {
        this.type = Objects.requireNonNull(type, "effect type cannot be null");
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.particles = particles;
    }

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient) {
        this(type, duration, amplifier, ambient, true);
    }

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        // This stub makes the effect ambient by default, whereas Bukkit's three-argument
        // constructor passes false for ambient.
        this(type, duration, amplifier, true);
    }

    public PotionEffectType getType() {
        return type;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("effect", type.getKey().toString());
        data.put("duration", duration);
        data.put("amplifier", amplifier);
        data.put("ambient", ambient);
        // Bukkit also writes a "has-icon" entry, because its effects keep an icon flag that this
        // stub does not have.
        data.put("has-particles", particles);
        return data;
    }

    public static PotionEffect deserialize(Map<String, Object> args) {
        PotionEffectType type = PotionEffectType.getByKey(NamespacedKey.fromString(String.valueOf(args.get("effect"))));
        return new PotionEffect(type, ((Number) args.get("duration")).intValue(),
                ((Number) args.get("amplifier")).intValue(), Boolean.TRUE.equals(args.get("ambient")),
                !Boolean.FALSE.equals(args.get("has-particles")));
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PotionEffect that && type.equals(that.type) && duration == that.duration
                && amplifier == that.amplifier && ambient == that.ambient && particles == that.particles;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, duration, amplifier, ambient, particles);
    }

    @Override
    public String toString() {
        return type.getName() + (ambient ? ":(" : ":") + duration + "t-x" + amplifier + (ambient ? ")" : "");
    }
}
