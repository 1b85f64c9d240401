package com.google.firebase.firestore;

import java.util.Map;

/**
 * Stand-in for QueryDocumentSnapshot of the unserved Firestore library: a document found by a
 * query, so it always exists.
 */
public class QueryDocumentSnapshot extends DocumentSnapshot {
    QueryDocumentSnapshot(String id, Map<String, Object> data) {
        super(id, data);
    }
}
