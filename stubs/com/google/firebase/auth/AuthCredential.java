package com.google.firebase.auth;

/**
 * Stand-in for AuthCredential of the unserved Firebase Auth library: an email and password that
 * the local account list checks or links.
 */
public class AuthCredential {
    final String email;
    final String password;

    AuthCredential(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
