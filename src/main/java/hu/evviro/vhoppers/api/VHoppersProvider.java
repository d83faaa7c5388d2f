/*
 * Static holder for the active API: register sets it, unregister clears it, and get throws
 * IllegalStateException while none is registered.
 */
package hu.evviro.vhoppers.api;

public final class VHoppersProvider {
    private static VHoppersAPI api;
    private VHoppersProvider() {}
    public static VHoppersAPI get() { if (api == null) throw new IllegalStateException("VHoppers API is not loaded yet."); return api; }
    public static boolean isLoaded() { return api != null; }
    public static void register(VHoppersAPI api) { VHoppersProvider.api = api; }
    public static void unregister() { api = null; }
}
