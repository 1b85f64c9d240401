package com.google.firebase;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Shared by the stand-ins for the unserved Firebase Auth, Firestore and Storage libraries, which
 * keep their data on the device. It finds the application context without app code:
 * android.app.ActivityThread.currentApplication() through reflection (a host that starts a new
 * application, a new device, gets its own files), else the initialized FirebaseApp's context.
 * It opens seed data on the class path under "stubdata/" (stubs/data in the source tree), and
 * reads and writes the JSON files the stand-ins keep in the app's files dir: whole numbers come
 * back as Long, others as Double, and a Timestamp is stored as
 * {"$timestamp": "2026-01-31T12:00:00.000Z"} (an ISO-8601 UTC text, or epoch milliseconds).
 */
public final class LocalBackend {
    private static final Gson gson = new GsonBuilder().serializeNulls()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private LocalBackend() {}

    public static Context context() {
        try {
            Context current = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (current != null) return current;
        } catch (Exception e) {
            // no current application: the initialized FirebaseApp's
        }
        try {
            return FirebaseApp.getInstance().getApplicationContext();
        } catch (IllegalStateException e) {
            throw new IllegalStateException("No application context", e);
        }
    }

    /** A file in the app's files dir. */
    public static File file(String name) {
        return new File(context().getFilesDir(), name);
    }

    /** The seed file at stubs/data/<path>, or null when there is none. */
    public static InputStream openSeed(String path) {
        return LocalBackend.class.getClassLoader().getResourceAsStream("stubdata/" + path);
    }

    /** The JSON object in the file, else in the seed (if one is named), else an empty map. */
    public static Map<String, Object> readJson(File file, String seedPath) {
        try (InputStream in = file.exists() ? new FileInputStream(file) : seedPath == null ? null : openSeed(seedPath)) {
            if (in == null) return new HashMap<>();
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                Object json = gson.fromJson(reader, Object.class);
                return json instanceof Map ? (Map<String, Object>) fromJson(json) : new HashMap<>();
            }
        } catch (Exception e) {
            throw new IllegalStateException("Unreadable " + file, e);
        }
    }

    public static void writeJson(File file, Map<String, Object> data) {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            gson.toJson(toJson(data), writer);
        } catch (Exception e) {
            throw new IllegalStateException("Unwritable " + file, e);
        }
    }

    private static Object fromJson(Object value) {
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            if (map.size() == 1 && map.containsKey("$timestamp")) return new Timestamp(parseDate(map.get("$timestamp")));
            HashMap<String, Object> result = new HashMap<>();
            for (Map.Entry<?, ?> e : map.entrySet()) result.put(e.getKey().toString(), fromJson(e.getValue()));
            return result;
        }
        if (value instanceof List) {
            ArrayList<Object> result = new ArrayList<>();
            for (Object item : (List<?>) value) result.add(fromJson(item));
            return result;
        }
        return value;
    }

    private static Object toJson(Object value) {
        if (value instanceof Timestamp) {
            HashMap<String, Object> result = new HashMap<>();
            result.put("$timestamp", isoFormat().format(((Timestamp) value).toDate()));
            return result;
        }
        if (value instanceof Map) {
            HashMap<String, Object> result = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) result.put(e.getKey().toString(), toJson(e.getValue()));
            return result;
        }
        if (value instanceof List) {
            ArrayList<Object> result = new ArrayList<>();
            for (Object item : (List<?>) value) result.add(toJson(item));
            return result;
        }
        return value;
    }

    private static Date parseDate(Object value) {
        if (value instanceof Number) return new Date(((Number) value).longValue());
        String text = value.toString();
        try {
            return isoFormat().parse(text);
        } catch (Exception withoutMillis) {
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                return format.parse(text);
            } catch (Exception e) {
                throw new IllegalArgumentException("Not a timestamp: " + text);
            }
        }
    }

    private static SimpleDateFormat isoFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
