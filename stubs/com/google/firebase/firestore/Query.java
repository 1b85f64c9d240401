package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for Query of the unserved Firestore library: the documents of one collection of the
 * local store whose fields equal the given values (numbers compare by value, so 1 equals 1.0;
 * a document without the field never matches), in document id order.
 */
public class Query {
    final FirebaseFirestore firestore;
    final String collection;
    private final List<Object[]> filters;

    Query(FirebaseFirestore firestore, String collection, List<Object[]> filters) {
        this.firestore = firestore;
        this.collection = collection;
        this.filters = filters;
    }

    public Query whereEqualTo(String field, Object value) {
        List<Object[]> more = new ArrayList<>(filters);
        more.add(new Object[]{field, FirebaseFirestore.toStored(value)});
        return new Query(firestore, collection, more);
    }

    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> found = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> document : firestore.documents(collection).entrySet())
            if (matches(document.getValue()))
                found.add(new QueryDocumentSnapshot(document.getKey(), document.getValue()));
        return Tasks.forResult(new QuerySnapshot(found));
    }

    private boolean matches(Map<String, Object> data) {
        for (Object[] filter : filters) {
            String field = (String) filter[0];
            if (!data.containsKey(field) || !same(data.get(field), filter[1])) return false;
        }
        return true;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number)
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        return Objects.equals(a, b);
    }
}
