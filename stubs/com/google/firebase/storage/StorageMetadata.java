package com.google.firebase.storage;

/**
 * Stand-in for StorageMetadata of the unserved Firebase Storage library: the update time and size
 * of a local stand-in file.
 */
public class StorageMetadata {
    private final long updatedTimeMillis;
    private final long sizeBytes;

    StorageMetadata(long updatedTimeMillis, long sizeBytes) {
        this.updatedTimeMillis = updatedTimeMillis;
        this.sizeBytes = sizeBytes;
    }

    public long getUpdatedTimeMillis() {
        return updatedTimeMillis;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }
}
