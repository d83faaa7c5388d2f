// Stand-in for WorldGuard's platform-neutral entry point com.sk89q.worldguard.WorldGuard.
package com.sk89q.worldguard;

import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;

public final class WorldGuard {

    private static final WorldGuard INSTANCE = new WorldGuard();

    private volatile WorldGuardPlatform platform;

    private WorldGuard() {
    }

    public static WorldGuard getInstance() {
        return INSTANCE;
    }

    /** Throws until the WorldGuard plug-in has set its platform, as the real one does. */
    public WorldGuardPlatform getPlatform() {
        if (platform == null) {
            throw new IllegalStateException("WorldGuard is not loaded");
        }
        return platform;
    }

    public void setPlatform(WorldGuardPlatform platform) {
        this.platform = platform;
    }
}
