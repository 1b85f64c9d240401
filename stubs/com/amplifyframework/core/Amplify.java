/*
 * Stand-in for Amplify, whose S3 storage plugin is not served here: the app's storage calls
 * answer from files seeded on the class path under "stubdata/s3/".
 */
package com.amplifyframework.core;

import android.content.Context;

import com.amplifyframework.storage.StorageCategory;

public final class Amplify {
    public static final StorageCategory Storage = new StorageCategory();

    public static void addPlugin(Object plugin) {
    }

    public static void configure(Context context) {
    }
}
