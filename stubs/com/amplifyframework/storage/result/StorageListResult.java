/*
 * Stand-in for Amplify, whose S3 storage plugin is not served here: the app's storage calls
 * answer from files seeded on the class path under "stubdata/s3/".
 */
package com.amplifyframework.storage.result;

import com.amplifyframework.storage.StorageItem;

import java.util.List;

public class StorageListResult {
    private final List<StorageItem> items;

    public StorageListResult(List<StorageItem> items) {
        this.items = items;
    }

    public List<StorageItem> getItems() {
        return items;
    }
}
