package com.google.firebase.functions;

/**
 * Stand-in for HttpsCallableResult of the unserved Cloud Functions library: what a callable
 * returned, as maps and lists.
 */
public class HttpsCallableResult {
    private final Object data;

    HttpsCallableResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
