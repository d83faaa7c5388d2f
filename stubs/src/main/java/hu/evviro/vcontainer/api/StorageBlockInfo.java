// Stand-in for VContainer's storage-block description hu.evviro.vcontainer.api.StorageBlockInfo.
package hu.evviro.vcontainer.api;

import java.util.UUID;

public record StorageBlockInfo(String key, StorageBlockType type, UUID ownerId) {
}
