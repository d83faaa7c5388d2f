/*
 * The permissions one trusted player holds on a hopper: upgrading, inserting or removing modules,
 * and picking it up.
 */
package hu.evviro.vhoppers.api;

public record VHopperTrustedAccess(boolean canUpgrade,
                                   boolean canModuleInsert,
                                   boolean canModuleRemove,
                                   boolean canPickup) {
}
