/*
 * Keeps the signed-in user's Firestore record and the app's local copies in step.
 * checkUserAuthorization is the main read path: it loads "users/<uid>", caches it as
 * SpeechState.userProfile, copies voice and tolerance settings into SharedPreferences, merges
 * correction exemptions into SpeechState.wordCorrections, then reads "devices/<ANDROID_ID>" before
 * replying. The write methods delete or set single fields, or whole maps, on the user document.
 * updateUserProfile also refreshes the cached profile and rewrites both stored objects.
 * setSelectedContent stores the choice in a field that updateUserProfile reads, then calls
 * updateUserProfile itself. Results reach callers as Handler messages or, for some writes, only as
 * log lines.
 */
package llc.planeenglish.planeenglish.Data;

import app.model.NamedCounter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import llc.planeenglish.planeenglish.PlaneEnglish;
import llc.planeenglish.planeenglish.R;

import app.generator.SpeechState;

/**
 * Singleton that reads and writes the signed-in user's Firestore document under "users/<uid>". It
 * mirrors parts of that document into SpeechState.userProfile, the local FileObjectStore and
 * SharedPreferences. Results go back to callers as Handler messages carrying Bundles.
 */
public class UserManager {
    private final String logTag = "UserManager";
    /**
     * Field read by checkUserAuthorization to lock the account; it may hold a Boolean or a String
     * such as "true".
     */
    private final String bannedKey = "User Banned";
    private final String deviceIdKey = "Device ID";
    /**
     * Field of "devices/<id>" documents: written as false for a device seen for the first time and
     * read back as a Boolean.
     */
    private final String deviceBannedKey = "Device Banned";
    private final String institutionKey = "Institution";
    private final String accessCodeKey = "AccessCode";
    /**
     * Its Boolean value is copied into PlaneEnglish.initialized and into the debug preference.
     */
    private final String debugFeaturesKey = "Enable Debug Features";
    /**
     * Holds the user's chosen content name; setSelectedContent deletes it when the general content
     * is chosen.
     */
    private final String activeContentKey = "Active Content";

    /**
     * Always the application context, set once by getInstance.
     */
    private Context context;
    private static UserManager instance;
    private FirebaseFirestore firestore;
    private StorageReference storageRef;

    /**
     * Last value given to setSelectedContent; it starts empty, so updateUserProfile applies no
     * content override until that method has run.
     */
    private String selectedContent = "";
    /**
     * Private preferences file named by the PE_PREFERENCES resource; settings copied from the user
     * document are written here.
     */
    private SharedPreferences prefs;

    /**
     * Reached only through getInstance, so the Firestore, Storage and preference handles are
     * fetched once per process.
     */
    private UserManager(Context context) {
        this.context = context;
        this.firestore = FirebaseFirestore.getInstance();
        this.storageRef = FirebaseStorage.getInstance().getReference();
        this.prefs = context.getSharedPreferences(context.getString(R.string.PE_PREFERENCES), Context.MODE_PRIVATE);
    }

    /**
     * Creates the singleton lazily. Only the first caller's context is used; context arguments on
     * later calls are ignored.
     */
    public static UserManager getInstance(Context context) {
        if (instance == null) {
            synchronized (UserManager.class) {
                if (instance == null) {
                    // Use the application context
                    instance = new UserManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /** Answers checkUserAuthorization on its handler. */
    private static void replyAuthorized(Handler handler, boolean authorized) {
        // obtainMessage targets this handler, so the reply is processed on the handler's own
        // thread, not on the Firestore callback thread.
        Message msg = handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putBoolean("user_authorized", authorized);
        bundle.putSerializable("state", AndroidContentManager.UpdateState.USER_DEVICE);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Replies with "user_authorized" and "state" = USER_DEVICE. Anonymous users are authorized
     * without a network call. Other users need both the user document and the
     * "devices/<ANDROID_ID>" document read, and pass only if neither is banned. A failed read is
     * logged and answered as a read that found no ban: authorized for the user document, and by
     * the user's ban flag alone for the device document.
     */
    public void checkUserAuthorization(final Handler handler, final Map extras) {
        // With no signed-in user the answer is false and no network read is made.
        if (PlaneEnglish.currentUser == null) {
            replyAuthorized(handler, false);
            return;
        }

        if (PlaneEnglish.currentUser != null) {
            if (PlaneEnglish.currentUser.isAnonymous()) {
                // Consider anonymous user valid and return workspace access as true
                if (SpeechState.userProfile == null) {
                    SpeechState.userProfile = new HashMap<>();

                    try {
                        FileObjectStore.writeObject(context, context.getString(R.string.PREF_USER_INFO_KEY), SpeechState.userProfile);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }

                replyAuthorized(handler, true);
                return;
            }

            // The read is asynchronous: every reply on the signed-in path is sent from inside
            // these callbacks, so callers must not expect it before this method returns.
            firestore.collection("users").document(PlaneEnglish.currentUser.getUid()).get().addOnCompleteListener(new OnCompleteListener() {
                @Override
                public void onComplete(Task task) {
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = (DocumentSnapshot) task.getResult();
                        // A missing user document denies access, and nothing is cached or written
                        // to preferences.
                        if (document == null || !document.exists()) {
                            // Return workspace access as false
                            replyAuthorized(handler, false);
                            return;
                        }

                        // This map becomes SpeechState.userProfile, so the entries put into it below
                        // also land in the cached settings.
                        Map<String, Object> documentMap = ((DocumentSnapshot)task.getResult()).getData();
                        // Preference writes collected here are committed by the apply further
                        // down; the tolerance block also applies early.
                        SharedPreferences.Editor editor = prefs.edit();

                        // Update canonical account creation time from Firestore Timestamp
                        try {
                            // Firestore returns a Timestamp, which is stored as a java.util.Date
                            // in the cached profile. getTimestamp throws if the field has another
                            // type; that exception is ignored and the field keeps the value as
                            // read.
                            com.google.firebase.Timestamp createdTs = document.getTimestamp("Account Creation Time");
                            if (createdTs != null) {
                                documentMap.put("Account Creation Time", createdTs.toDate());
                            }
                        } catch (Exception ignored) { }

                        // Re-reading with getString keeps these values typed as Strings in the
                        // cached profile.
                        if (document.contains(institutionKey))
                            documentMap.put(institutionKey, document.getString(institutionKey));

                        if (document.contains(activeContentKey))
                            documentMap.put(activeContentKey, document.getString(activeContentKey));

                        // The value is copied under the key "AgreeEmailCommunications"; the
                        // original key stays in the map too.
                        if (document.contains("Agreed To Email Communications"))
                            documentMap.put("AgreeEmailCommunications", document.getBoolean("Agreed To Email Communications"));

                        // Save the user info
                        SpeechState.userProfile = documentMap;

                        // The profile is written before the extras are merged below, so extras
                        // exist only in memory and are not in the stored copy.
                        try {
                            FileObjectStore.writeObject(context, context.getString(R.string.PREF_USER_INFO_KEY), SpeechState.userProfile);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }

                        // Extras overwrite profile fields of the same name in the cached userProfile.
                        if (extras != null && !extras.isEmpty()) {
                            Iterator<Map.Entry<String, Object>> iterator = extras.entrySet().iterator();
                            while (iterator.hasNext()) {
                                Map.Entry<String, Object> entry = iterator.next();
                                SpeechState.userProfile.put(entry.getKey(), entry.getValue());
                            }
                        }

                        // Each setting found in the document is stored as its toString; for
                        // example a numeric speech rate of 1.2 becomes the preference string
                        // "1.2". Settings missing from the document leave the existing preference
                        // untouched.
                        if (documentMap.containsKey(context.getString(R.string.PREF_MATCH_TOLERANCE_KEY))) {
                            editor.putString(context.getString(R.string.PREF_MATCH_TOLERANCE_KEY), documentMap.
                                    get(context.getString(R.string.PREF_MATCH_TOLERANCE_KEY)).toString());
                            editor.apply();
                        }

                        if (documentMap.containsKey(context.getString(R.string.PREF_SPEECH_RATE_KEY))) {
                            editor.putString(context.getString(R.string.PREF_SPEECH_RATE_KEY), documentMap.
                                    get(context.getString(R.string.PREF_SPEECH_RATE_KEY)).toString());
                        }

                        if (documentMap.containsKey(context.getString(R.string.PREF_SPEECH_PITCH_KEY))) {
                            editor.putString(context.getString(R.string.PREF_SPEECH_PITCH_KEY),
                                    documentMap.get(context.getString(R.string.PREF_SPEECH_PITCH_KEY)).toString());
                        }

                        if (documentMap.containsKey(context.getString(R.string.PREF_ATC_EFFECTS_KEY))) {
                            editor.putString(context.getString(R.string.PREF_ATC_EFFECTS_KEY),
                                    documentMap.get(context.getString(R.string.PREF_ATC_EFFECTS_KEY)).toString());
                        }

                        if (documentMap.containsKey(context.getString(R.string.PREF_ATC_VOICE_KEY))) {
                            editor.putString(context.getString(R.string.PREF_ATC_VOICE_KEY),
                                    documentMap.get(context.getString(R.string.PREF_ATC_VOICE_KEY)).toString());
                        }

                        if (documentMap.containsKey(context.getString(R.string.PREF_PILOT_VOICE_KEY))) {
                            editor.putString(context.getString(R.string.PREF_PILOT_VOICE_KEY),
                                    documentMap.get(context.getString(R.string.PREF_PILOT_VOICE_KEY)).toString());
                        }

                        // One apply commits every setting collected above.
                        editor.apply();

                        // Check for correction exemptions
                        if (documentMap.containsKey("correctionExemptions")) {
                            // Entries are expected to be maps holding "keyword" and, optionally,
                            // "markedCorrectCount". Non-map entries and entries without a keyword
                            // are skipped. An entry whose count cast fails is dropped whole,
                            // because the exception fires before the put. Entries are merged into
                            // wordCorrections by name, so a repeated keyword replaces the earlier one.
                            ArrayList objs = (ArrayList)documentMap.get("correctionExemptions");

                            // Example: an entry {keyword: "niner", markedCorrectCount: 3} becomes
                            // wordCorrections["niner"] with a count of 3. Firestore returns whole
                            // numbers as Long, which is what the cast expects.
                            for (Object obj : objs) {
                                if (obj instanceof Map) {
                                    try {
                                        Map<String, Object> map = (Map<String, Object>) obj;
                                        NamedCounter nc = null;

                                        if (map.containsKey("keyword")) {
                                            nc = new NamedCounter(map.get("keyword").toString());
                                        }

                                        if (nc != null) {
                                            if (map.containsKey("markedCorrectCount")) {
                                                nc.setCount((Long)map.get("markedCorrectCount"));
                                            }

                                            // Add the correction exempted word to the digit map
                                            SpeechState.wordCorrections.put(nc.getName(), nc);
                                        }
                                    } catch (Exception ex) {
                                        // Ignore exception and move to next item
                                    }
                                }
                            }

                            // The merged wordCorrections is persisted whether or not any entry was added.
                            // Write errors are swallowed.
                            try {
                                FileObjectStore.writeObject(context, context.getString(R.string.PREF_USER_WORD_CORRECTIONS_KEY), SpeechState.wordCorrections);
                            } catch (Exception exception) { }
                        }

                        // Stays false unless the field is present and readable, so a document
                        // without the ban field never locks the account.
                        boolean userAccountLocked = false;

                        if (documentMap.containsKey(bannedKey)) {
                            try {
                                // A Boolean is used as is. A String is parsed with
                                // Boolean.valueOf, so "TRUE" or "true" locks the account and any
                                // other text does not. Other types leave the account unlocked.
                                if (documentMap.get(bannedKey) instanceof  Boolean) {
                                    userAccountLocked = (Boolean)documentMap.get(bannedKey);
                                } else if (documentMap.get(bannedKey) instanceof String) {
                                    userAccountLocked = Boolean.valueOf(documentMap.get(bannedKey).toString());
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        // The debug flag is copied into both the static field and the preference,
                        // so the setting is kept across launches.
                        if (documentMap.containsKey(debugFeaturesKey)) {
                            PlaneEnglish.initialized = (Boolean)documentMap.get(debugFeaturesKey);
                            editor.putBoolean(context.getString(R.string.PREF_DEBUG_KEY), PlaneEnglish.initialized);
                            editor.apply();

                            AppLogger.log(logTag, debugFeaturesKey + ": " + PlaneEnglish.initialized);
                        }

                        // Get the android device ID
                        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        // The anonymous listener below can only capture an effectively final
                        // variable, so the flag is copied here.
                        boolean finalUserAccountLocked = userAccountLocked;

                        firestore.collection("devices").document(deviceId).get().addOnCompleteListener(new OnCompleteListener() {
                            @Override
                            public void onComplete(Task task) {
                                if (task.isSuccessful()) {
                                    DocumentSnapshot document = (DocumentSnapshot) task.getResult();
                                    // A device seen for the first time gets a record marked as not
                                    // banned. The write is not awaited, and the reply depends only
                                    // on the user's ban flag.
                                    if (document == null || !document.exists()) {
                                        Map<String, Object> map = new HashMap<>();
                                        map.put(deviceBannedKey, false);
                                        firestore.collection("devices").document(deviceId).set(map);

                                        replyAuthorized(handler, !finalUserAccountLocked);
                                    } else {
                                        // For a known device, access needs both the account and
                                        // the device to be unbanned; for example, an unbanned user
                                        // on a banned device gets false.
                                        Map<String, Object> deviceMap = (Map<String, Object>) ((DocumentSnapshot) task.getResult()).getData();
                                        boolean deviceLocked = (Boolean)deviceMap.get(deviceBannedKey);
                                        replyAuthorized(handler, !finalUserAccountLocked && !deviceLocked);
                                    }
                                } else {
                                    // The read failed: as for a device not seen before, the
                                    // reply depends only on the user's ban flag.
                                    Log.e(logTag, "Error checking device permissions");
                                    task.getException().printStackTrace();

                                    replyAuthorized(handler, !finalUserAccountLocked);
                                }
                            }
                        });
                    }
                    else {
                        // If the user document cannot be read, access is granted, and nothing is
                        // cached or copied into preferences.
                        Log.e(logTag, "Error checking user permissions");
                        task.getException().printStackTrace();

                        replyAuthorized(handler, true);
                    }
                }
            });
        }
        else {
            // Return workspace access as false
            replyAuthorized(handler, false);
        }
    }

    /**
     * Deletes only the Firestore field. The in-memory wordCorrections and its saved copy are left as they
     * are. The handler gets what == 0 on completion and on failure alike, so the message says
     * nothing about the outcome. With no current user, the exception is printed and nothing is
     * sent.
     */
    public void clearCorrectionExemptions(final Handler callbackHandler) {
        try {
            DocumentReference userDocRef = firestore.collection("users").document(PlaneEnglish.currentUser.getUid());
            Map<String, Object> updates = new HashMap<>();
            updates.put("correctionExemptions", FieldValue.delete());

            // Remove the correction exemptions from Firestore
            userDocRef.update(updates).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    // A null handler is allowed; the update still runs and nothing is sent.
                    if (callbackHandler != null) {
                        callbackHandler.sendEmptyMessage(0);
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                // A completion listener also runs when the task fails, so on failure the handler
                // receives two what == 0 messages.
                @Override public void onFailure(@NonNull Exception e) {
                    if (callbackHandler != null) {
                        callbackHandler.sendEmptyMessage(0);
                    }
                }});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes only the "Institution" field; "AccessCode" is left in place, and the cached profile
     * is not changed. The handler gets what == 0 when the update completes and a second one if it
     * fails. With no current user the exception is printed and nothing is sent.
     */
    public void removeInstitution(final Handler callbackHandler) {
        try {
            // Update user profile for institution
            DocumentReference userDocRef = firestore.collection("users").document(PlaneEnglish.currentUser.getUid());
            Map<String, Object> updates = new HashMap<>();
            updates.put("Institution", FieldValue.delete());

            userDocRef.update(updates).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (callbackHandler != null) {
                        callbackHandler.sendEmptyMessage(0);
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override public void onFailure(@NonNull Exception e) {
                    if (callbackHandler != null) {
                        callbackHandler.sendEmptyMessage(0);
                    }
                }});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes the "Logged In Device" field of the user document. The handler is told as in the
     * methods above: what == 0 on completion and again on failure, and nothing if there is no
     * current user.
     */
    public void clearLoggedInDevice(final Handler callbackHandler) {
        try {
            DocumentReference userDocRef = firestore.collection("users").document(PlaneEnglish.currentUser.getUid());
            Map<String, Object> updates = new HashMap<>();
            updates.put("Logged In Device", FieldValue.delete());

            // Remove the logged in device from Firestore
            userDocRef.update(updates).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (callbackHandler != null) {
                        callbackHandler.sendEmptyMessage(0);
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override public void onFailure(@NonNull Exception e) {
                    if (callbackHandler != null) {
                        callbackHandler.sendEmptyMessage(0);
                    }
                }});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replies with "userId" and "success". On success "user_exists" reflects whether the document
     * exists; on failure "error" carries the exception message.
     */
    public void checkUserExists(final String userId, final Handler handler) {
        firestore.collection("users").document(userId).get().addOnCompleteListener(new OnCompleteListener() {
            public void onComplete(Task task) {
                Message msg = handler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putString("userId", userId);

                // "success" means only that the read completed; a missing user still gives success
                // true with user_exists false.
                if (task.isSuccessful()) {
                    DocumentSnapshot document = (DocumentSnapshot) task.getResult();
                    bundle.putBoolean("success", true);
                    bundle.putBoolean("user_exists", document.exists());

                    AppLogger.log(logTag, String.format("User %s exists!", userId));
                } else {
                    bundle.putBoolean("success", false);
                    bundle.putString("error", task.getException().getMessage());

                    AppLogger.log(logTag, String.format("User %s does not exist!", userId));
                }

                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Files a deletion request in "user_deletion_requests", keyed by uid, so a second request
     * replaces the first. The email comes from the cached profile, so checkUserAuthorization must
     * have filled it. A failed write sends success false twice, once from each listener. With no
     * user or no cached profile the exception is printed and nothing is sent.
     */
    public void requestAccountDeletion(final Handler handler) {
        try {
            DocumentReference docRef = firestore.collection("user_deletion_requests").document(PlaneEnglish.currentUser.getUid());
            Map<String, Object> userDeletionRequestMap = new HashMap<>();
            userDeletionRequestMap.put("Email", SpeechState.userProfile.get("Email"));
            userDeletionRequestMap.put("Platform", "Android");
            userDeletionRequestMap.put("Request_Date", new Date());
            userDeletionRequestMap.put("Status", "NEW");

            docRef.set(userDeletionRequestMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        Message msg = handler.obtainMessage();
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("success", true);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    } else {
                        Message msg = handler.obtainMessage();
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("success", false);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure( @NonNull Exception e) {
                    Message msg = handler.obtainMessage();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("success", false);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Both arguments null deletes both fields. Otherwise both fields are written as given, so a
     * single null argument stores a null value rather than deleting that field. The two updates
     * are separate writes, and one can succeed while the other fails; callers learn the outcome
     * only from log lines.
     */
    public void updateInstitution(final String institution, final String accessCode) {
        DocumentReference userDocRef = firestore.collection("users").document(PlaneEnglish.currentUser.getUid());

        if (institution == null && accessCode == null) {
            // Remove institution info from user profile
            userDocRef.update(institutionKey, FieldValue.delete()).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    AppLogger.log(logTag, "Removed user institution");
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.e(logTag, "Error removing user institution", e);
                }
            });


            // Remove access code info from user profile
            userDocRef.update(accessCodeKey, FieldValue.delete()).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    AppLogger.log(logTag, "Removed user institution");
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.e(logTag, "Error removing user institution", e);
                }
            });
        } else {
            // Update institution info for user profile
            userDocRef.update(institutionKey, institution).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    AppLogger.log(logTag, "Updated user institution: " + institution);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.e(logTag, "Error updating user institution", e);
                }
            });

            // Update access code info for user profile
            userDocRef.update(accessCodeKey, accessCode).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    AppLogger.log(logTag,"Updated user institution: " + institution);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.e(logTag,"Error updating user institution", e);
                }
            });
        }
    }

    /**
     * Links a redeemed license to the current user: fetchLicenses finds a user's licenses by
     * their "User" field. Callers get no result, only log lines.
     */
    public void addLicense(final String licenseId) {
        // Replaces any earlier owner of the license document with the current user's uid.
        firestore.collection("licenses").document(licenseId).update("User", PlaneEnglish.currentUser.getUid()).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                AppLogger.log(logTag, "Added user license: " + licenseId);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e(logTag, "Error adding user license", e);
            }
        });
    }

    /**
     * Firebase requires a recent sign-in before a password change, so the user is reauthenticated
     * with the current password first. The handler gets success true, or success false with
     * "message" set either to "auth" when reauthentication failed or to the update's exception
     * text. If building the credential throws, for example with no current user, nothing is sent.
     */
    public void changePassword(String currentPassword, final String newPassword, final Handler handler) {
        try {
            AuthCredential credential = EmailAuthProvider.getCredential(PlaneEnglish.currentUser.getEmail(), currentPassword);

            PlaneEnglish.currentUser.reauthenticate(credential).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        // Update the user's password
                        PlaneEnglish.currentUser.updatePassword(newPassword).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                Message msg2 = handler.obtainMessage();
                                Bundle bundle2 = new Bundle();
                                bundle2.putBoolean("success", true);
                                msg2.setData(bundle2);
                                handler.sendMessage(msg2);
                            } else {
                                Message msg2 = handler.obtainMessage();
                                Bundle bundle2 = new Bundle();
                                bundle2.putBoolean("success", false);
                                bundle2.putString("message", task.getException().getMessage());
                                msg2.setData(bundle2);
                                handler.sendMessage(msg2);
                                }
                            }});} else {
                        Message msg2 = handler.obtainMessage();
                        Bundle bundle2 = new Bundle();
                        bundle2.putBoolean("success", false);
                        bundle2.putString("message", "auth");
                        msg2.setData(bundle2);
                        handler.sendMessage(msg2);
                        }
                    }
            });
        } catch (Exception ex) {
            // Ignore
        }
    }

    /**
     * Writes the given fields to Firestore and into the cached profile, then rewrites the stored
     * profile and word corrections. Anonymous users are skipped entirely. With no current user
     * both Firestore steps throw and are caught, but the local writes below still run.
     */
    public void updateUserProfile(final Map updatedAttributes) {
        // Don't update anonymous profile
        try {
            if (PlaneEnglish.currentUser.isAnonymous()) {
                AppLogger.log(logTag, "Anonymous user. Not proceeding with profile update.");
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // Update user profile
            DocumentReference userDocRef = firestore.collection("users").document(PlaneEnglish.currentUser.getUid());
            // The update is not awaited and its outcome is not observed. Firestore's update fails
            // if the user document does not exist.
            userDocRef.update(updatedAttributes);

            if (SpeechState.userProfile != null) {
                // Update cached user info
                SpeechState.userProfile.putAll(updatedAttributes);
            }

            // When the general content was chosen, setSelectedContent sends a delete marker for
            // the field, and this line replaces that marker in the cached profile with the content
            // name.
            if (selectedContent != null && !selectedContent.isEmpty() && selectedContent.equalsIgnoreCase("ARSim Lessons")) {
                SpeechState.userProfile.put(activeContentKey, selectedContent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // For accounts whose "Source" matches this value, the stored copy leaves out the name
            // and profile image data; the in-memory profile still holds them.
            if (SpeechState.userProfile != null && SpeechState.userProfile.containsKey("Source") && SpeechState.userProfile.get("Source").toString().equals("MOTAR")) {
                // Don't save the user name for MOTAR accounts
                Map<String, Object> map = new HashMap<>();

                for (Map.Entry<String, Object> mapEntry : SpeechState.userProfile.entrySet()) {
                    // Don't copy the name or profile image data
                    if (!mapEntry.getKey().equals("Name") && !mapEntry.getKey().equals("MOTARProfileImageData")) {
                        map.put(mapEntry.getKey(), mapEntry.getValue());
                    }
                }

                // Update local user info
                FileObjectStore.writeObject(context, context.getString(R.string.PREF_USER_INFO_KEY), map);
            } else {
                // Update local user info
                FileObjectStore.writeObject(context, context.getString(R.string.PREF_USER_INFO_KEY), SpeechState.userProfile);
            }
        } catch (Exception exception) { }

        // Word corrections are saved on every profile update, whether or not they changed.
        try {
            // Save correction exemptions
            FileObjectStore.writeObject(context, context.getString(R.string.PREF_USER_WORD_CORRECTIONS_KEY), SpeechState.wordCorrections);
        } catch (Exception exception) { }
    }

    /**
     * Stores the choice in the preferences and in the user document's active-content field.
     * selectedContent is set before the early return, so updateUserProfile sees the latest choice
     * even when nothing is saved.
     */
    public void setSelectedContent(String content) {
        try {
            // Track selected content for later profile updates
            selectedContent = content;
            
            // Check if the active content has not changed before saving
            if (prefs.getString(context.getString(R.string.PREF_CONTENT_DISPLAY_KEY), "").equals(content)  &&
                    (SpeechState.userProfile == null || !SpeechState.userProfile.containsKey(activeContentKey) ||
                    SpeechState.userProfile.get(activeContentKey).toString().equals(content))) {
                return;
            }

            // Save the active content
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(context.getString(R.string.PREF_CONTENT_DISPLAY_KEY), content);
            editor.apply();

            // Update the user profile
            Map<String, Object> updatedProfile = new HashMap<>();

            // Empty, null or the general content name deletes the field, so a user with no choice
            // and one on general content look the same in Firestore.
            if (content == null || content.isEmpty() || content.equals("ARSim Lessons")) {
                AppLogger.log(logTag, "Updating selected user content to general content");
                updatedProfile.put(activeContentKey, FieldValue.delete());
            } else {
                AppLogger.log(logTag, String.format("Updating selected user content '%s'", content));
                updatedProfile.put(activeContentKey, content);
            }

            updateUserProfile(updatedProfile);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
