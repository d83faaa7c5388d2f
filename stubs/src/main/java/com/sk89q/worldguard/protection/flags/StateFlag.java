// Stand-in for WorldGuard's allow/deny region flag com.sk89q.worldguard.protection.flags.StateFlag.
package com.sk89q.worldguard.protection.flags;

public class StateFlag {

    public enum State {
        ALLOW,
        DENY
    }

    private final String name;

    /**
     * def is dropped in this stub, while WorldGuard's StateFlag keeps it as the flag's default.
     */
    public StateFlag(String name, boolean def) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
