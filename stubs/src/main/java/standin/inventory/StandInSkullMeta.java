// Stand-in server implementation of org.bukkit.inventory.meta.SkullMeta: item meta plus an owner profile.
package standin.inventory;

import java.util.Map;
import java.util.Objects;

import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;

public final class StandInSkullMeta extends CraftMetaItem implements SkullMeta {
    private PlayerProfile profile;

    @Override
    public boolean setOwner(String owner) {
        // Names longer than 16 characters are accepted and true is returned; CraftBukkit returns
        // false for them and leaves the owner as it was.
        this.profile = owner == null || owner.isEmpty() ? null : new StandInPlayerProfile(null, owner);
        return true;
    }

    @Override
    public boolean setOwningPlayer(OfflinePlayer owner) {
        this.profile = owner == null ? null : new StandInPlayerProfile(owner.getUniqueId(), owner.getName());
        return true;
    }

    @Override
    public void setOwnerProfile(PlayerProfile profile) {
        this.profile = profile == null ? null : profile.clone();
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && profile == null;
    }

    @Override
    public StandInSkullMeta clone() {
        StandInSkullMeta clone = (StandInSkullMeta) super.clone();
        clone.profile = profile == null ? null : profile.clone();
        return clone;
    }

    @Override
    protected String metaType() {
        return "SKULL";
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> data = super.serialize();
        if (profile != null) {
            data.put("skull-owner", profile.clone());
        }
        return data;
    }

    public static CraftMetaItem deserialize(Map<String, Object> args) {
        return fromMap(args);
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && Objects.equals(profile, ((StandInSkullMeta) obj).profile);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(profile);
    }
}
