// Stand-in for the Bukkit API interface org.bukkit.inventory.meta.SkullMeta.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;
import org.bukkit.profile.PlayerProfile;

public interface SkullMeta extends ItemMeta {
    @Deprecated
    boolean setOwner(String owner);

    boolean setOwningPlayer(OfflinePlayer owner);

    void setOwnerProfile(PlayerProfile profile);

    @Override
    SkullMeta clone();
}
