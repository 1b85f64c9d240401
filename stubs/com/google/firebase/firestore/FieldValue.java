package com.google.firebase.firestore;

/**
 * Stand-in for FieldValue of the unserved Firestore library: the marker that, in an update,
 * removes the field from the document.
 */
public class FieldValue {
    private static final FieldValue DELETE = new FieldValue();

    private FieldValue() {}

    public static FieldValue delete() {
        return DELETE;
    }
}
