package com.google.firebase.auth;

/**
 * Stand-in for FirebaseAuthUserCollisionException of the unserved Firebase Auth library: the
 * email is already held by another account.
 */
public class FirebaseAuthUserCollisionException extends FirebaseAuthException {
    public FirebaseAuthUserCollisionException(String errorCode, String detailMessage) {
        super(errorCode, detailMessage);
    }
}
