// Stand-in for WorldGuard's flag registry com.sk89q.worldguard.protection.flags.Flags (the flags used here).
package com.sk89q.worldguard.protection.flags;

public final class Flags {

    public static final StateFlag BUILD = new StateFlag("build", true);
    public static final StateFlag CHEST_ACCESS = new StateFlag("chest-access", false);

    private Flags() {
    }
}
