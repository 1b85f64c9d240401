/*
 * Stand-in for the AWS Android SDK (mobile client and SQS), whose calls here would need AWS
 * itself: the client is always signed in as a guest, and a queued message is posted over HTTP
 * to the queue URL, which points at the local replacement server.
 */
package com.amazonaws.mobile.client;

import android.content.Context;

import com.amazonaws.auth.AWSCredentials;

public class AWSMobileClient {
    private static final AWSMobileClient instance = new AWSMobileClient();
    private final AWSCredentials guest = new AWSCredentials() {
    };

    public static AWSMobileClient getInstance() {
        return instance;
    }

    public void initialize(Context context, Callback<UserStateDetails> callback) {
        callback.onResult(new UserStateDetails(UserState.GUEST));
    }

    public AWSCredentials getCredentials() {
        return guest;
    }
}
