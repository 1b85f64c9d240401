/*
 * Stand-in for Amplify, whose S3 storage plugin is not served here: the app's storage calls
 * answer from files seeded on the class path under "stubdata/s3/".
 */
package com.amplifyframework.storage.result;

import java.io.File;

public class StorageDownloadFileResult {
    private final File file;

    public StorageDownloadFileResult(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
