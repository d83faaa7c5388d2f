/*
 * The six module kinds; typeOf reads these constant names back from items.
 */
package hu.evviro.vhoppers.module;

public enum ModuleType {
    COLLECTOR,
    DEALER,
    VOID,
    SMELTER,
    COMPRESSOR,
    SELLER
}
