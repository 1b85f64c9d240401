/*
 * The library's user keeps a cached profile until reload(). Here each getter reads the account
 * list anew, so changes made through other calls show at once.
 */
package com.google.firebase.auth;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

/**
 * Stand-in for FirebaseUser of the unserved Firebase Auth library: one account of the local
 * account list that FirebaseAuth keeps, read afresh on every call.
 */
public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid;

    FirebaseUser(FirebaseAuth auth, String uid) {
        this.auth = auth;
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        Map<String, Object> account = auth.account(uid);
        return account == null ? null : (String) account.get("email");
    }

    public boolean isAnonymous() {
        Map<String, Object> account = auth.account(uid);
        return account != null && Boolean.TRUE.equals(account.get("anonymous"));
    }

    public boolean isEmailVerified() {
        Map<String, Object> account = auth.account(uid);
        return account != null && Boolean.TRUE.equals(account.get("verified"));
    }

    /** A verification mail sent before counts as followed now. */
    public Task<Void> reload() {
        synchronized (auth) {
            Map<String, Object> account = auth.account(uid);
            if (account == null) return Tasks.forException(userNotFound());
            // The library asks the server whether the link was followed; here any verification
            // mail sent before counts as followed, so verified turns true.
            if (Boolean.TRUE.equals(account.get("verificationSent"))) account.put("verified", true);
            auth.save();
            return Tasks.forResult(null);
        }
    }

    public Task<Void> sendEmailVerification() {
        synchronized (auth) {
            Map<String, Object> account = auth.account(uid);
            if (account == null) return Tasks.forException(userNotFound());
            if (account.get("email") == null)
                return Tasks.forException(new FirebaseAuthException("ERROR_MISSING_EMAIL", "The user has no email address."));
            account.put("verificationSent", true);
            auth.save();
            Log.i("FirebaseAuth", "Verification mail for " + account.get("email") + " (stand-in: no mail is sent)");
            return Tasks.forResult(null);
        }
    }

    /** Gives the account the credential's email and password, unless another account has the email. */
    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        synchronized (auth) {
            Map<String, Object> account = auth.account(uid);
            if (account == null) return Tasks.forException(userNotFound());
            if (account.get("email") != null)
                return Tasks.forException(new FirebaseAuthException("ERROR_PROVIDER_ALREADY_LINKED", "User has already been linked to the given provider."));
            if (auth.findByEmail(credential.email) != null)
                return Tasks.forException(new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account."));
            account.put("email", credential.email.trim());
            account.put("passwordHash", FirebaseAuth.hash(uid, credential.password));
            account.put("anonymous", false);
            account.put("verified", false);
            auth.save();
            return Tasks.forResult(() -> this);
        }
    }

    public Task<Void> delete() {
        synchronized (auth) {
            // The library may refuse with a recent-login error; here deletion never asks for one.
            if (auth.account(uid) == null) return Tasks.forException(userNotFound());
            auth.remove(uid);
            return Tasks.forResult(null);
        }
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        synchronized (auth) {
            Map<String, Object> account = auth.account(uid);
            if (account == null) return Tasks.forException(userNotFound());
            if (!uid.equals(auth.findByEmail(credential.email)))
                return Tasks.forException(new FirebaseAuthException("ERROR_USER_MISMATCH", "The supplied credentials do not correspond to the previously signed in user."));
            if (!FirebaseAuth.hash(uid, credential.password).equals(account.get("passwordHash")))
                return Tasks.forException(new FirebaseAuthException("ERROR_WRONG_PASSWORD", "The password is invalid."));
            return Tasks.forResult(null);
        }
    }

    public Task<Void> updatePassword(String password) {
        synchronized (auth) {
            Map<String, Object> account = auth.account(uid);
            if (account == null) return Tasks.forException(userNotFound());
            // No weak-password or recent-login check is made, unlike the library.
            account.put("passwordHash", FirebaseAuth.hash(uid, password));
            auth.save();
            return Tasks.forResult(null);
        }
    }

    private static FirebaseAuthException userNotFound() {
        return new FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.");
    }
}
