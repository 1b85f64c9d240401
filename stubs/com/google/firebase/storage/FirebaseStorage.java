package com.google.firebase.storage;

/**
 * Stand-in for the unserved Firebase Storage library: files kept on the device under
 * files/stub-storage/, each copied there on first use from the seed data at
 * stubs/data/storage/<path>. See StorageReference.
 */
public class FirebaseStorage {
    private static FirebaseStorage instance;

    private FirebaseStorage() {}

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) instance = new FirebaseStorage();
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
