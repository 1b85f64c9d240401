package com.google.firebase.auth;

/**
 * Stand-in for EmailAuthProvider of the unserved Firebase Auth library: makes the email/password
 * credential.
 */
public class EmailAuthProvider {
    private EmailAuthProvider() {}

    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential(email, password);
    }
}
