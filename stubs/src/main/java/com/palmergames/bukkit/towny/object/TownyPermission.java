// Stand-in for Towny's permission class com.palmergames.bukkit.towny.object.TownyPermission (its action kinds).
package com.palmergames.bukkit.towny.object;

public class TownyPermission {

    public enum ActionType {
        BUILD,
        DESTROY,
        SWITCH,
        ITEM_USE
    }
}
