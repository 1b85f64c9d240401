package com.google.firebase.functions;

/**
 * Stand-in for the unserved Cloud Functions library. The callables run on the device, in
 * LocalCallables: "aviationGPT" and "tts".
 */
public class FirebaseFunctions {
    private static FirebaseFunctions instance;

    private FirebaseFunctions() {}

    public static synchronized FirebaseFunctions getInstance() {
        if (instance == null) instance = new FirebaseFunctions();
        return instance;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
