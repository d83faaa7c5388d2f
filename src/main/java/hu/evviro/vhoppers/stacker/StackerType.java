/*
 * Names the supported stacker plugins and parses the config value: dashes and underscores are
 * dropped and case is ignored, so "rose-stacker" maps to ROSESTACKER, while null or unknown text
 * gives NONE.
 */
package hu.evviro.vhoppers.stacker;

public enum StackerType {

    NONE,
    VORTEXSTACKER,
    ROSESTACKER,
    WILDSTACKER;

    public static StackerType fromConfig(String value) {
        if (value == null) {
            return NONE;
        }

        try {
            return StackerType.valueOf(value.replace("-", "").replace("_", "").toUpperCase());
        } catch (IllegalArgumentException ignored) {
            return NONE;
        }
    }
}
