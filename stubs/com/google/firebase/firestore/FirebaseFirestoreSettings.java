package com.google.firebase.firestore;

/**
 * Stand-in for the settings of the unserved Firestore library. The local document store has
 * nothing to set, so the settings hold nothing.
 */
public class FirebaseFirestoreSettings {
    private FirebaseFirestoreSettings() {}

    public static class Builder {
        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings();
        }
    }
}
