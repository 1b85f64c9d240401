package com.google.firebase.auth;

/**
 * Stand-in for AuthResult of the unserved Firebase Auth library: the user a sign-in or link gave.
 */
public interface AuthResult {
    FirebaseUser getUser();
}
