// Stand-in for the Bukkit API interface org.bukkit.profile.PlayerTextures (skin and cape URLs).
package org.bukkit.profile;

import java.net.URL;

public interface PlayerTextures {
    boolean isEmpty();

    void clear();

    URL getSkin();

    void setSkin(URL skinUrl);

    URL getCape();

    void setCape(URL capeUrl);
}
