package com.google.firebase.firestore;

import com.google.firebase.LocalBackend;
import com.google.firebase.Timestamp;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the unserved Cloud Firestore library: a small working document store kept on the
 * device in files/stub-firestore.json, seeded on first use from stubs/data/firestore.json
 * ({"collection": {"documentId": {"field": value}}}, a date written as {"$timestamp": "..."}).
 * Values are stored as the real store keeps them: whole numbers as Long, other numbers as Double,
 * a java.util.Date as a com.google.firebase.Timestamp, maps and lists as HashMap and ArrayList.
 * Every call answers with a completed play-services Task, whose listeners run on the main thread.
 * The application context comes from LocalBackend (FirebaseApp, else the current application).
 */
public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    private Map<String, Object> collections;
    /** The file the collections were read from: another app (a new device) reads its own. */
    private File readFrom;

    private FirebaseFirestore() {}

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {}

    /** The documents of a collection, by id in id order (the order queries return). */
    synchronized TreeMap<String, Map<String, Object>> documents(String collection) {
        if (collections == null || !file().equals(readFrom)) {
            readFrom = file();
            collections = LocalBackend.readJson(readFrom, "firestore.json");
        }
        TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
        Object stored = collections.get(collection);
        if (stored instanceof Map)
            for (Map.Entry<?, ?> e : ((Map<?, ?>) stored).entrySet())
                documents.put(e.getKey().toString(), (Map<String, Object>) e.getValue());
        return documents;
    }

    /** Stores or, with null data, removes a document, then saves the whole store. */
    synchronized void write(String collection, String id, Map<String, Object> data) {
        TreeMap<String, Map<String, Object>> documents = documents(collection);
        if (data == null) documents.remove(id);
        else documents.put(id, data);
        collections.put(collection, new HashMap<String, Object>(documents));
        LocalBackend.writeJson(file(), collections);
    }

    private static File file() {
        return LocalBackend.file("stub-firestore.json");
    }

    /** A value as the store keeps it; FieldValue and types the store can't hold are refused. */
    static Object toStored(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Timestamp)
            return value;
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte)
            return ((Number) value).longValue();
        if (value instanceof Date) return new Timestamp((Date) value);
        if (value instanceof Enum) return ((Enum<?>) value).name();
        if (value instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) map.put(e.getKey().toString(), toStored(e.getValue()));
            return map;
        }
        if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) list.add(toStored(item));
            return list;
        }
        throw new IllegalArgumentException("Could not serialize object. Unsupported type: " + value.getClass().getName());
    }

    /** A copy the caller may change; Timestamps are immutable and shared. */
    static Object copy(Object value) {
        if (value instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) map.put(e.getKey().toString(), copy(e.getValue()));
            return map;
        }
        if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) list.add(copy(item));
            return list;
        }
        return value;
    }
}
