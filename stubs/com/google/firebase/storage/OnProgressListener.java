package com.google.firebase.storage;

/**
 * Stand-in for OnProgressListener of the unserved Firebase Storage library: told the progress of a
 * download, on the main thread.
 */
public interface OnProgressListener<ProgressT> {
    void onProgress(ProgressT snapshot);
}
