/*
 * Unlike the real library, which sends the call to the server, call runs the local callable at
 * once and returns a Task that is already finished.
 */
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for HttpsCallableReference of the unserved Cloud Functions library: calls one of
 * LocalCallables with the request turned into plain maps and lists (as the real library's JSON
 * encoding would), and answers with a completed Task; an unknown name fails with "NOT_FOUND".
 */
public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        Object request = plain(data);
        Map<String, Object> fields = request instanceof Map ? (Map<String, Object>) request : new HashMap<>();
        switch (name) {
            case "aviationGPT":
                return Tasks.forResult(new HttpsCallableResult(LocalCallables.aviationGpt(fields)));
            case "tts":
                return Tasks.forResult(new HttpsCallableResult(LocalCallables.tts(fields)));
            default:
                // The real library fails with a FirebaseFunctionsException whose code is
                // NOT_FOUND; here only the message says so.
                return Tasks.forException(new FirebaseException("NOT_FOUND: no callable named " + name));
        }
    }

    private static Object plain(Object value) {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(((JSONObject) value).opt(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(plain(((JSONArray) value).opt(i)));
            return list;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) map.put(String.valueOf(e.getKey()), plain(e.getValue()));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) list.add(plain(item));
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
