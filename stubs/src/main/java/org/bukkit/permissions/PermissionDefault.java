// Stand-in for the Bukkit API enum org.bukkit.permissions.PermissionDefault (plugin.yml "default:" values).
package org.bukkit.permissions;

import java.util.HashMap;
import java.util.Map;

public enum PermissionDefault {
    TRUE("true"),
    FALSE("false"),
    OP("op", "isop", "operator", "isoperator", "admin", "isadmin"),
    NOT_OP("!op", "notop", "!operator", "notoperator", "!admin", "notadmin");

    /**
     * This stub fills the map but never reads it, unlike Bukkit, whose getByName looks names up
     * here.
     */
    private static final Map<String, PermissionDefault> LOOKUP = new HashMap<>();

    static {
        for (PermissionDefault value : values()) {
            for (String name : value.names) {
                LOOKUP.put(name, value);
            }
        }
    }

    private final String[] names;

    PermissionDefault(String... names) {
        this.names = names;
    }

    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }

    @Override
    public String toString() {
        return names[0];
    }
}
