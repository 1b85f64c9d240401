/*
 * Unlike the library, every call finishes at once on the device with no server, and a refusal
 * comes back as a plain FirebaseAuthException with the error code in its message, not as the
 * library's more specific subclasses.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.LocalBackend;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the unserved Firebase Auth library: a plain account list kept on the device in
 * files/stub-auth.json ({"current": uid, "accounts": {uid: {email, passwordHash, anonymous,
 * verified, verificationSent}}}); passwords are kept as salted SHA-256 hashes. It signs in
 * anonymous users, email/password accounts and custom tokens (a JWT whose payload holds "uid",
 * as the sign-on replacement issues; the signature is not checked). No mail is sent: a reset mail
 * is only logged, and a verification mail counts as followed at the user's next reload().
 * Calls answer with completed play-services Tasks; state listeners run on the main thread, once
 * when added and on every sign-in and sign-out. The application context comes from LocalBackend.
 */
public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth instance;

    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private Map<String, Object> state;
    private File stateFile;

    private FirebaseAuth() {}

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        String uid = (String) state().get("current");
        return uid == null || account(uid) == null ? null : new FirebaseUser(this, uid);
    }

    /**
     * The library hands back the signed-in user when an anonymous user is already signed in; here
     * each call makes a new anonymous account and signs it in.
     */
    public synchronized Task<AuthResult> signInAnonymously() {
        String uid = newUid();
        Map<String, Object> account = new HashMap<>();
        account.put("anonymous", true);
        accounts().put(uid, account);
        return signedIn(uid);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String uid = findByEmail(email);
        if (uid == null)
            return Tasks.forException(new FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier."));
        if (!hash(uid, password).equals(account(uid).get("passwordHash")))
            return Tasks.forException(new FirebaseAuthException("ERROR_WRONG_PASSWORD", "The password is invalid."));
        return signedIn(uid);
    }

    public synchronized Task<AuthResult> signInWithCustomToken(String token) {
        String uid = null;
        try {
            // Only the payload's uid is read. The library's server checks the token, but here the
            // signature and expiry are never checked.
            String payload = new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), StandardCharsets.UTF_8);
            uid = new JSONObject(payload).optString("uid", null);
        } catch (Exception e) {
            // not a JWT
        }
        if (uid == null || uid.isEmpty())
            return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_CUSTOM_TOKEN", "The custom token format is incorrect."));
        if (account(uid) == null) {
            Map<String, Object> account = new HashMap<>();
            account.put("anonymous", false);
            accounts().put(uid, account);
        }
        return signedIn(uid);
    }

    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (findByEmail(email) == null)
            return Tasks.forException(new FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier."));
        // The library sends the reset mail; here the request is only logged.
        Log.i("FirebaseAuth", "Password reset mail for " + email + " (stand-in: no mail is sent)");
        return Tasks.forResult(null);
    }

    public synchronized void signOut() {
        setCurrent(null);
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        mainThread.post(() -> listener.onAuthStateChanged(this));
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    // The account list, for FirebaseUser.

    synchronized Map<String, Object> account(String uid) {
        return (Map<String, Object>) accounts().get(uid);
    }

    synchronized String findByEmail(String email) {
        for (Map.Entry<String, Object> e : accounts().entrySet()) {
            Object stored = ((Map<?, ?>) e.getValue()).get("email");
            if (stored != null && email != null && stored.toString().equalsIgnoreCase(email.trim())) return e.getKey();
        }
        return null;
    }

    synchronized void remove(String uid) {
        accounts().remove(uid);
        if (uid.equals(state().get("current"))) setCurrent(null);
        else save();
    }

    synchronized void save() {
        LocalBackend.writeJson(file(), state());
    }

    static String hash(String uid, String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((uid + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Task<AuthResult> signedIn(String uid) {
        setCurrent(uid);
        FirebaseUser user = new FirebaseUser(this, uid);
        return Tasks.forResult(() -> user);
    }

    private void setCurrent(String uid) {
        boolean changed = uid == null ? state().get("current") != null : !uid.equals(state().get("current"));
        state().put("current", uid);
        save();
        if (changed)
            for (AuthStateListener listener : listeners) mainThread.post(() -> listener.onAuthStateChanged(this));
    }

    private Map<String, Object> accounts() {
        if (!(state().get("accounts") instanceof Map)) state().put("accounts", new HashMap<String, Object>());
        return (Map<String, Object>) state().get("accounts");
    }

    private Map<String, Object> state() {
        if (state == null || !file().equals(stateFile)) {
            stateFile = file();
            state = LocalBackend.readJson(stateFile, null);
        }
        return state;
    }

    private static File file() {
        return LocalBackend.file("stub-auth.json");
    }

    private static String newUid() {
        String characters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 28; i++) uid.append(characters.charAt(random.nextInt(characters.length())));
        return uid.toString();
    }
}
