// Stand-in server implementation of org.bukkit.profile.PlayerProfile (and PlayerTextures): a player's id,
// name and skin URL, as Bukkit.createPlayerProfile hands out.
package standin.inventory;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

public final class StandInPlayerProfile implements PlayerProfile {
    private final UUID uniqueId;
    private final String name;
    private Textures textures = new Textures();

    public StandInPlayerProfile(UUID uniqueId, String name) {
        if (uniqueId == null && (name == null || name.isBlank())) {
            throw new IllegalArgumentException("Either the UUID or the name has to be provided");
        }
        this.uniqueId = uniqueId;
        this.name = name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public PlayerTextures getTextures() {
        // This returns a copy, so changes to it reach this profile only through setTextures;
        // CraftBukkit returns the profile's own textures object, whose changes apply at once.
        return textures.copy();
    }

    @Override
    public void setTextures(PlayerTextures textures) {
        Textures copy = new Textures();
        if (textures != null) {
            copy.skin = textures.getSkin();
            copy.cape = textures.getCape();
        }
        this.textures = copy;
    }

    @Override
    public StandInPlayerProfile clone() {
        StandInPlayerProfile copy = new StandInPlayerProfile(uniqueId, name);
        copy.textures = textures.copy();
        return copy;
    }

    @Override
    public Map<String, Object> serialize() {
        // Skin and cape get keys of their own here, a layout unlike CraftBukkit's, which writes
        // the textures inside a properties list.
        Map<String, Object> data = new LinkedHashMap<>();
        if (uniqueId != null) {
            data.put("uniqueId", uniqueId.toString());
        }
        if (name != null) {
            data.put("name", name);
        }
        if (textures.skin != null) {
            data.put("skin", textures.skin.toString());
        }
        if (textures.cape != null) {
            data.put("cape", textures.cape.toString());
        }
        return data;
    }

    public static StandInPlayerProfile deserialize(Map<String, Object> args) {
        Object id = args.get("uniqueId");
        StandInPlayerProfile profile = new StandInPlayerProfile(id == null ? null : UUID.fromString(id.toString()),
                (String) args.get("name"));
        try {
            if (args.get("skin") != null) {
                profile.textures.skin = new URL(args.get("skin").toString());
            }
            if (args.get("cape") != null) {
                profile.textures.cape = new URL(args.get("cape").toString());
            }
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException(ex);
        }
        return profile;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof StandInPlayerProfile other && Objects.equals(uniqueId, other.uniqueId)
                && Objects.equals(name, other.name) && textures.equals(other.textures);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uniqueId, name, textures);
    }

    @Override
    public String toString() {
        return "PlayerProfile{uniqueId=" + uniqueId + ", name=" + name + ", skin=" + textures.skin + "}";
    }

    private static final class Textures implements PlayerTextures {
        private URL skin;
        private URL cape;

        Textures copy() {
            Textures copy = new Textures();
            copy.skin = skin;
            copy.cape = cape;
            return copy;
        }

        @Override
        public URL getSkin() {
            return skin;
        }

        @Override
        public void setSkin(URL skinUrl) {
            this.skin = skinUrl;
        }

        @Override
        public URL getCape() {
            return cape;
        }

        // URLs are compared by text: URL.equals would resolve host names.
        @Override
        public boolean equals(Object obj) {
            return obj instanceof Textures other && Objects.equals(text(skin), text(other.skin))
                    && Objects.equals(text(cape), text(other.cape));
        }

        @Override
        public int hashCode() {
            return Objects.hash(text(skin), text(cape));
        }

        private static String text(URL url) {
            return url == null ? null : url.toString();
        }
    }
}
