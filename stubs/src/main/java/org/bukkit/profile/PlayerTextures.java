// Stand-in for the Bukkit API interface org.bukkit.profile.PlayerTextures (skin and cape URLs).
package org.bukkit.profile;

import java.net.URL;

public interface PlayerTextures {
    URL getSkin();

    void setSkin(URL skinUrl);

    URL getCape();
}
