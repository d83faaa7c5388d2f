// Stand-in for VContainer's storage-block kind hu.evviro.vcontainer.api.StorageBlockType.
package hu.evviro.vcontainer.api;

public enum StorageBlockType {
    PERSONAL,
    SHARED
}
