package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

/**
 * Stand-in for FirebaseAuthException of the unserved Firebase Auth library: a refused auth call,
 * its message led by the real error code (e.g. "ERROR_WRONG_PASSWORD").
 */
public class FirebaseAuthException extends FirebaseException {
    public FirebaseAuthException(String errorCode, String detailMessage) {
        super(errorCode + ": " + detailMessage);
    }
}
