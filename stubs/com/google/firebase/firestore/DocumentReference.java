package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for DocumentReference of the unserved Firestore library: one document of the local
 * store. set() replaces the document; update() changes the named fields of an existing document
 * (FieldValue.delete() removes one) and fails with "NOT_FOUND" when there is no document.
 */
public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String collection;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collection, String id) {
        this.firestore = firestore;
        this.collection = collection;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(id, firestore.documents(collection).get(id)));
    }

    public Task<Void> set(Map<String, Object> data) {
        firestore.write(collection, id, (Map<String, Object>) FirebaseFirestore.toStored(data));
        return Tasks.forResult(null);
    }

    public Task<Void> update(Map<String, Object> data) {
        synchronized (firestore) {
            Map<String, Object> document = firestore.documents(collection).get(id);
            if (document == null)
                return Tasks.forException(new FirebaseException("NOT_FOUND: No document to update: " + collection + "/" + id));
            Map<String, Object> updated = new HashMap<>(document);
            for (Map.Entry<String, Object> field : data.entrySet()) {
                if (field.getValue() instanceof FieldValue) updated.remove(field.getKey());
                else updated.put(field.getKey(), FirebaseFirestore.toStored(field.getValue()));
            }
            firestore.write(collection, id, updated);
            return Tasks.forResult(null);
        }
    }

    /**
     * In both update forms, a dotted field name is stored as one top-level key, not as the
     * library's nested path. An odd trailing argument is dropped here, where the library refuses
     * it.
     */
    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> data = new HashMap<>();
        data.put(field, value);
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2)
            data.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        return update(data);
    }
}
