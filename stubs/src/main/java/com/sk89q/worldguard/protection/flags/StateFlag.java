// Stand-in for WorldGuard's allow/deny region flag com.sk89q.worldguard.protection.flags.StateFlag.
package com.sk89q.worldguard.protection.flags;

public class StateFlag {

    public enum State {
        ALLOW,
        DENY
    }

    private final String name;
    private final boolean def;

    public StateFlag(String name, boolean def) {
        this.name = name;
        this.def = def;
    }

    public String getName() {
        return name;
    }

    public boolean getDefault() {
        return def;
    }
}
