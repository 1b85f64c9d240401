/*
 * Stand-in for Amplify, whose S3 storage plugin is not served here: the app's storage calls
 * answer from files seeded on the class path under "stubdata/s3/".
 */
package com.amplifyframework.storage.result;

public class StorageTransferProgress {
    private final long currentBytes;
    private final long totalBytes;

    public StorageTransferProgress(long currentBytes, long totalBytes) {
        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
    }

    public long getCurrentBytes() {
        return currentBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }
}
