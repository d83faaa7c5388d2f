// Stand-in for the Bukkit API interface org.bukkit.profile.PlayerProfile.
package org.bukkit.profile;

import java.util.UUID;

import org.bukkit.configuration.serialization.ConfigurationSerializable;

public interface PlayerProfile extends Cloneable, ConfigurationSerializable {
    UUID getUniqueId();

    String getName();

    /** A copy of the textures; changes apply only after setTextures. */
    PlayerTextures getTextures();

    void setTextures(PlayerTextures textures);

    PlayerProfile clone();
}
