/*
 * Stand-in for Amplify, whose S3 storage plugin is not served here: the app's storage calls
 * answer from files seeded on the class path under "stubdata/s3/".
 */
package com.amplifyframework.storage;

public class StorageItem {
    private final String key;
    private final String eTag;

    StorageItem(String key, String eTag) {
        this.key = key;
        this.eTag = eTag;
    }

    public String getKey() {
        return key;
    }

    public String getETag() {
        return eTag;
    }
}
