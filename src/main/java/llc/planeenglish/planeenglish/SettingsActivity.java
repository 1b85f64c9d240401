/*
 * Runs the settings screen: onCreate reads stored choices from the app's SharedPreferences into
 * spinners, switches, chips and text fields, and each listener writes a change back through one
 * shared editor, many of them also pushing it to the user profile through
 * PlaneEnglish.courseStore. Voice lists depend on the TextToSpeech engine, whose onInit callback
 * fills voiceNames before populateVoiceSpinners binds the ATC and pilot spinners. Airport slots
 * open AirportActivity with request code 1, and onActivityResult stores the pick in
 * SpeechState.scenarioChoices and redraws the slot with addAirportRow, while onBackPressed turns
 * the callsign and airport choices into preferences. History, correction and logout actions start
 * work in shared managers and finish on main-thread Handlers that dismiss the progress HUD, and
 * several actions restart the app at SplashActivity with a cleared task.
 */
package llc.planeenglish.planeenglish;

import app.model.Airport;
import app.model.AirportIdent;
import app.model.ChartData;
import app.model.Station;
import app.model.Navaid;
import app.model.ScenarioState;
import app.model.SearchFilter;
import app.model.Airspace;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.chip.ChipGroup;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import de.hdodenhof.circleimageview.CircleImageView;

import io.github.rupinderjeet.kprogresshud.KProgressHUD;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import llc.planeenglish.planeenglish.Adapters.ContentSelectionAdapter;
import llc.planeenglish.planeenglish.Data.AndroidContentManager;
import llc.planeenglish.planeenglish.Data.FileObjectStore;
import llc.planeenglish.planeenglish.Data.UserManager;
import llc.planeenglish.planeenglish.Data.AppLogger;
import llc.planeenglish.planeenglish.Data.TokenManager;

import app.generator.SpeechState;
import app.generator.SpokenText;

public class SettingsActivity extends AppCompatActivity implements TextToSpeech.OnInitListener {
    /**
     * Tag passed to AppLogger; the only logging in this class is the engine status line in onInit.
     */
    private final String logTag = "GenSettingsFrag";
    private Context context;
    private SharedPreferences prefs;
    /**
     * Read only when the help switch is set up: when it is non-null and its allowsHelp is false,
     * the switch is forced off and disabled and gets no listener.
     */
    private Navaid subscription;
    private TableRow radioChatterRow;
    private TableRow interruptionRow;
    /**
     * Holds "On Device" or "High Quality". onCreate reads it from PREF_CHOSEN_VOICE_TYPE with
     * "High Quality" as the default, the voice type spinner replaces it, and populateVoiceSpinners
     * branches on it case-insensitively to choose which voice list to show.
     */
    private String voiceType;
    private Switch dynamicAtcVoiceSwitch;
    private android.widget.Spinner atcVoiceSpinner;
    private android.widget.Spinner speechStandardSpinner;
    private ChipGroup speechRecognitionGroup;
    private android.widget.Spinner pilotVoiceSpinner;
    private android.widget.Spinner voiceTypeSpinner;
    private android.widget.Spinner personalitySpinner;
    private Switch allowInterruptionSwitch;
    private ChipGroup lessonScoringGroup;
    private TextView lessonScoringDescription;
    private EditText callsignEdit;
    private EditText callsignPronounceEdit;
    /**
     * The standard read from PREF_SPEECH_STANDARD_KEY when the standards spinner is filled;
     * onPause compares the stored preference against this value to decide whether the app must
     * restart.
     */
    private String speechStandard;
    private TextToSpeech tts;
    private final Locale englishLocale = new Locale("en", "US");
    /**
     * Extras for each demo utterance: the music audio stream at volume 0.5, built once in
     * onCreate.
     */
    private Bundle speechParams;
    /**
     * Maps an engine voice name to a display name; onInit uses it to give known voices a readable
     * key in voiceNames.
     */
    private Map<String, String> voiceAliases;
    /**
     * Maps the text shown in the on-device spinners to the engine voice name. It starts empty and
     * is filled only in onInit, so before the engine reports ready the "On Device" list has no
     * entries.
     */
    private Map<String, String> voiceNames;
    private Switch showTimerSwitch;
    private Switch helpSwitch;
    private RelativeLayout dropHandle;
    private LinearLayout expandLayout;
    /**
     * Whether expandLayout is open; it starts false and only the drop handle listener flips it.
     */
    private boolean isExpanded = false;
    private String feedbackType;

    private android.widget.Spinner selectContentSpinner;
    private LinearLayout selectContentLayout;
    private android.widget.Spinner backgroundSpinner;
    private androidx.appcompat.widget.SwitchCompat verbalFeedbackSwitch;

    /**
     * One editor shared by every listener and handler here. Because all writes go through the same
     * editor, an apply or commit in one listener also saves any puts another path has left
     * pending.
     */
    private SharedPreferences.Editor prefsEditor;
    private LinearLayout fromDetailLayout;
    private LinearLayout toDetailLayout;
    private Button randomFromButton;
    private Button randomToButton;
    private LinearLayout enrouteLayout;
    private LinearLayout fromOneDetailLayout;
    private LinearLayout fromTwoDetailLayout;
    private LinearLayout fromThreeDetailLayout;
    private Button fromOneButton;
    private Button fromTwoButton;
    private Button fromThreeButton;
    private LinearLayout profileParentLayout;
    private CircleImageView profileImage;
    private TextView profileName;
    private TextView profileInstitution;
    private TokenManager dataStore;
    private KProgressHUD progressHud;
    /**
     * A Handler built without a Looper binds to the thread that constructs the activity, which is
     * the main thread, so these callbacks can touch views and show toasts. The HUD is dismissed
     * and the toast shown only when SpeechState.userProfile is non-null.
     */
    private Handler resetCorrectionsHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (SpeechState.userProfile != null) {
                if (progressHud != null && progressHud.isShowing()) {
                    progressHud.dismiss();
                }
                Toast.makeText(context, getString(R.string.settings_reset_corrected_keywords_done), Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Receives the completion message of metricsManager.deleteMetrics started in
     * resetHistoryState. Like resetCorrectionsHandler it dismisses the HUD and shows its toast
     * only while SpeechState.userProfile is non-null.
     */
    private Handler deleteHistoryHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (SpeechState.userProfile != null) {
                if (progressHud != null && progressHud.isShowing()) {
                    progressHud.dismiss();
                }
                Toast.makeText(context, getString(R.string.settings_delete_history_done), Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Receives the completion message of metricsManager.reloadMetrics started by the
     * restore-history row, after the shared collections have been refilled. It writes three of
     * them to disk, each failure only printed, before dismissing the HUD.
     */
    private Handler restoreHistoryHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                FileObjectStore.writeObject(context, getString(R.string.PREF_ASSIGNMENT_STATS_KEY), PlaneEnglish.assignmentStats);
                FileObjectStore.writeObject(context, getString(R.string.PREF_ASSIGNMENT_HISTORY_KEY), PlaneEnglish.assignmentHistory);
                FileObjectStore.writeObject(context, getString(R.string.PREF_FLY_STATS_KEY), PlaneEnglish.flyStats);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (progressHud != null && progressHud.isShowing()) {
                progressHud.dismiss();
            }
            Toast.makeText(context, getString(R.string.settings_restore_history_done), Toast.LENGTH_SHORT).show();
            // Restarts at SplashActivity with NEW_TASK and CLEAR_TASK so every screen is rebuilt
            // from the restored data rather than returning to stale activities.
            Bundle b = new Bundle();
            b.putString("parse_json", "");
            Intent intent = new Intent(context, SplashActivity.class);
            intent.putExtras(b);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    };
    private LinearLayout debugLayout;
    private LinearLayout accountLayout;
    /**
     * Runs once courseStore.clearLoggedInDevice reports back from the logout dialog. It marks
     * content as updating, drops the signed-in user, empties the shared in-memory state, writes
     * the emptied state to disk, signs out and opens SplashActivity.
     */
    private Handler logoutHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (progressHud != null && progressHud.isShowing()) {
                progressHud.dismiss();
            }
            PlaneEnglish.contentManager.markUpdating();
            PlaneEnglish.currentUser = null;
            // All clearing and writing share one try with an empty catch, so a failure part way
            // skips the remaining steps but sign-out and the restart below still run.
            try {
                SpeechState.userProfile.clear();
                PlaneEnglish.dataStore.clearInstitutions();
                PlaneEnglish.subscriptionPlans.clear();
                PlaneEnglish.assignmentStats.clear();
                PlaneEnglish.planUnits.clear();
                PlaneEnglish.resourceUnits.clear();
                PlaneEnglish.assignmentHistory.clear();
                PlaneEnglish.airportStats.clear();
                PlaneEnglish.flyStats.clear();
                PlaneEnglish.pendingItems.clear();
                SpeechState.wordCorrections.clear();

                // Removes the loaded-metrics flag through the shared editor; apply is needed here
                // because the handler runs after the dialog listener's own apply.
                prefsEditor.remove(getString(R.string.PREF_LOADED_METRICS));
                prefsEditor.apply();

                // Writes each cleared collection under its key so the copies on disk are empty too
                // and a later launch does not reload the previous user's data.
                FileObjectStore.writeObject(context, getString(R.string.PREF_USER_INFO_KEY), SpeechState.userProfile);
                FileObjectStore.writeObject(context, getString(R.string.PREF_CURRENT_SUBSCRIPTION_KEY), PlaneEnglish.pendingItems);
                FileObjectStore.writeObject(context, getString(R.string.PREF_LICENSES_KEY), PlaneEnglish.pendingItems);
                FileObjectStore.writeObject(context, getString(R.string.PREF_ASSIGNMENT_STATS_KEY), PlaneEnglish.assignmentStats);
                FileObjectStore.writeObject(context, getString(R.string.PREF_ASSIGNMENT_HISTORY_KEY), PlaneEnglish.assignmentHistory);
                FileObjectStore.writeObject(context, getString(R.string.PREF_AIRPORT_STATS_KEY), PlaneEnglish.airportStats);
                FileObjectStore.writeObject(context, getString(R.string.PREF_FLY_STATS_KEY), PlaneEnglish.flyStats);
                FileObjectStore.writeObject(context, getString(R.string.PREF_USER_WORD_CORRECTIONS_KEY), SpeechState.wordCorrections);
            } catch (Exception e1) {
            }
            // Signs out of FirebaseAuth first, then passes the stored refresh token to
            // dataStore.logout, and only then starts SplashActivity.
            FirebaseAuth.getInstance().signOut();
            dataStore.logout(dataStore.getRefreshToken(), null);
            Intent intent = new Intent(context, SplashActivity.class);
            startActivity(intent);
        }
    };
    private LinearLayout logoutLayout;
    private LinearLayout signInLayout;
    private LinearLayout signInOptionsLayout;
    private LinearLayout deleteHistoryLayout;
    private LinearLayout resetTutorialsLayout;
    private LinearLayout resetCorrectedWordsLayout;
    private LinearLayout restoreHistoryLayout;
    private LinearLayout viewCertificatesLayout;
    private SwitchCompat comprehensionSwitch;
    private SwitchCompat recordSwitch;
    private ImageView atcVoiceHearButton;
    private ImageView pilotVoiceHearButton;
    private LinearLayout viewAirportsLayout;

    /**
     * Static accessors that take the activity as an argument; the listeners and anonymous classes
     * below reach the activity's private fields and methods through them.
     */
    static Spinner getAtcVoiceSpinner(SettingsActivity activity) {
        return activity.atcVoiceSpinner;
    }

    static Spinner getBackgroundSpinner(SettingsActivity activity) {
        return activity.backgroundSpinner;
    }

    static EditText getCallsignEdit(SettingsActivity activity) {
        return activity.callsignEdit;
    }

    static EditText getCallsignPronounceEdit(SettingsActivity activity) {
        return activity.callsignPronounceEdit;
    }

    static Context getContext(SettingsActivity activity) {
        return activity.context;
    }

    static Handler getResetCorrectionsHandler(SettingsActivity activity) {
        return activity.resetCorrectionsHandler;
    }

    static RelativeLayout getDropHandle(SettingsActivity activity) {
        return activity.dropHandle;
    }

    static SharedPreferences.Editor getPrefsEditor(SettingsActivity activity) {
        return activity.prefsEditor;
    }

    static Switch getHelpSwitch(SettingsActivity activity) {
        return activity.helpSwitch;
    }

    static LinearLayout getExpandLayout(SettingsActivity activity) {
        return activity.expandLayout;
    }

    static boolean isExpanded(SettingsActivity activity) {
        return activity.isExpanded;
    }

    static TextView getLessonScoringDescription(SettingsActivity activity) {
        return activity.lessonScoringDescription;
    }

    static KProgressHUD getProgressHud(SettingsActivity activity) {
        return activity.progressHud;
    }

    static Handler getLogoutHandler(SettingsActivity activity) {
        return activity.logoutHandler;
    }

    static Handler getRestoreHistoryHandler(SettingsActivity activity) {
        return activity.restoreHistoryHandler;
    }

    static TokenManager getDataStore(SettingsActivity activity) {
        return activity.dataStore;
    }

    static Spinner getPilotVoiceSpinner(SettingsActivity activity) {
        return activity.pilotVoiceSpinner;
    }

    static Spinner getSelectContentSpinner(SettingsActivity activity) {
        return activity.selectContentSpinner;
    }

    static Switch getShowTimerSwitch(SettingsActivity activity) {
        return activity.showTimerSwitch;
    }

    static Spinner getSpeechStandardSpinner(SettingsActivity activity) {
        return activity.speechStandardSpinner;
    }

    static String getVoiceType(SettingsActivity activity) {
        return activity.voiceType;
    }

    static void setExpanded(SettingsActivity activity, boolean expanded) {
        activity.isExpanded = expanded;
    }

    static void setVoiceType(SettingsActivity activity, String type) {
        activity.voiceType = type;
    }

    /**
     * Used by the delete-history dialog to run resetHistoryState.
     */
    static void reloadHistory(SettingsActivity activity) {
        activity.resetHistoryState();
    }

    /**
     * Called by the voice type listener after voiceType changes, so both voice spinners are
     * rebuilt for the new type.
     */
    static void refreshVoiceSpinners(SettingsActivity activity) {
        activity.populateVoiceSpinners();
    }

    /**
     * Maps an on-device spinner entry to the engine voice name stored in preferences.
     */
    static String findVoiceNameFor(SettingsActivity activity, String key) {
        return activity.voiceNameForKey(key);
    }

    static void playVoiceDemoFor(SettingsActivity activity, String key) {
        activity.playVoiceDemo(key);
    }

    /**
     * Clears the learner's history: shows the HUD, asks metricsManager to delete remote metrics
     * with deleteHistoryHandler as the completion target, replaces the shared collections with
     * empty ones, and writes them to disk. Any exception is swallowed, so the HUD's dismissal
     * depends on the handler message.
     */
    private void resetHistoryState() {
        try {
            progressHud.show();
            PlaneEnglish.metricsManager.deleteMetrics(deleteHistoryHandler);
            // New empty objects are assigned rather than clearing the old ones, so any other code
            // still holding the previous collections keeps their contents.
            PlaneEnglish.assignmentHistory = new ArrayList<>();
            PlaneEnglish.assignmentStats = new HashMap<>();
            PlaneEnglish.planUnits = new ArrayList<>();
            PlaneEnglish.resourceUnits = new ArrayList<>();
            PlaneEnglish.airportStats = new HashMap<>();
            PlaneEnglish.flyStats = new HashMap<>();

            // Each write has its own try so one failed write does not stop the ones after it.
            try {
                FileObjectStore.writeObject(context, getString(R.string.PREF_ASSIGNMENT_STATS_KEY), PlaneEnglish.assignmentStats);
            } catch (Exception exc) {
            }
            try {
                FileObjectStore.writeObject(context, getString(R.string.PREF_ASSIGNMENT_HISTORY_KEY), PlaneEnglish.assignmentHistory);
            } catch (Exception exc) {
            }
            try {
                FileObjectStore.writeObject(context, getString(R.string.PREF_FLY_STATS_KEY), PlaneEnglish.flyStats);
            } catch (Exception exc) {
            }
            // This last write has no inner try; a failure here lands in the outer empty catch,
            // after the other writes have already run.
            FileObjectStore.writeObject(context, getString(R.string.PREF_AIRPORT_STATS_KEY), PlaneEnglish.airportStats);
        } catch (Exception e) {
        }
    }

    /**
     * Fills both voice spinners from one shared adapter for the current voiceType and restores the
     * stored choices. "On Device" lists the sorted display keys of voiceNames, while the
     * preference holds the engine voice name and is mapped back through keyForVoiceName. The other
     * type lists the keys of SpeechState.voices, stores them as they are, and falls back to
     * "Emma". This runs from onInit and again on every voice type change.
     */
    private void populateVoiceSpinners() {
        // The display keys are sorted because Arrays.binarySearch below only returns a correct
        // index on a sorted array.
        String[] values = new String[voiceNames.size()];
        values = voiceNames.keySet().toArray(values);
        Arrays.sort(values);
        ArrayList<String> highQualityKeys = new ArrayList<>();
        ArrayAdapter<String> aa;
        String chosenAtcVoice;
        String chosenPilotVoice;
        // For "On Device" there is no default voice, so a null preference means nothing was chosen
        // yet and the first entry is selected.
        if (voiceType.equalsIgnoreCase("On Device")) {
            aa = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, values);
            aa.notifyDataSetChanged();
            chosenAtcVoice = prefs.getString(getString(R.string.PREF_ATC_VOICE_KEY), null);
            chosenPilotVoice = prefs.getString(getString(R.string.PREF_PILOT_VOICE_KEY), null);
        } else {
            // The High Quality list follows the key order of SpeechState.voices; the stored
            // preference is the key itself, with "Emma" as the default when none is stored.
            highQualityKeys = new ArrayList<String>(SpeechState.voices.keySet());
            aa = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, highQualityKeys);
            aa.notifyDataSetChanged();
            chosenAtcVoice = prefs.getString(getString(R.string.PREF_ATC_VOICE_KEY), "Emma");
            chosenPilotVoice = prefs.getString(getString(R.string.PREF_PILOT_VOICE_KEY), "Emma");
        }
        // One adapter serves both spinners, so they always list the same voices.
        atcVoiceSpinner.setAdapter(aa);
        pilotVoiceSpinner.setAdapter(aa);

        // In "On Device" mode the preference holds an engine name; keyForVoiceName turns it back
        // into a display key and binarySearch finds its position in the sorted array, and any
        // exception there falls back to the first entry.
        if (chosenAtcVoice != null && voiceType.equalsIgnoreCase("On Device")) {
            try {
                String key = keyForVoiceName(chosenAtcVoice);
                atcVoiceSpinner.setSelection(Arrays.binarySearch(values, key));
            } catch (Exception exc) {
                atcVoiceSpinner.setSelection(0);
            }
        } else {
            atcVoiceSpinner.setSelection(0);
        }
        // In "High Quality" mode the stored key is selected at its list position when it is
        // listed; otherwise the position of "Emma" is used.
        if (highQualityKeys.contains(chosenAtcVoice) && voiceType.equalsIgnoreCase("High Quality")) {
            {
                try {
                    atcVoiceSpinner.setSelection(highQualityKeys.indexOf(chosenAtcVoice));
                } catch (Exception exc) {
                    atcVoiceSpinner.setSelection(highQualityKeys.indexOf("Emma"));
                }
            }
        } else {
            atcVoiceSpinner.setSelection(highQualityKeys.indexOf("Emma"));
        }

        if (chosenPilotVoice != null && voiceType.equalsIgnoreCase("On Device")) {
            try {
                String key = keyForVoiceName(chosenPilotVoice);
                pilotVoiceSpinner.setSelection(Arrays.binarySearch(values, key));
            } catch (Exception exc) {
                pilotVoiceSpinner.setSelection(0);
            }
        } else {
            pilotVoiceSpinner.setSelection(0);
        }
        if (highQualityKeys.contains(chosenPilotVoice) && voiceType.equalsIgnoreCase("High Quality")) {
            {
                try {
                    pilotVoiceSpinner.setSelection(highQualityKeys.indexOf(chosenPilotVoice));
                } catch (Exception exc) {
                    pilotVoiceSpinner.setSelection(highQualityKeys.indexOf("Emma"));
                }
            }
        } else {
            pilotVoiceSpinner.setSelection(highQualityKeys.indexOf("Emma"));
        }

        // Effectively final copy for the listeners below; it is empty in "On Device" mode and only
        // the High Quality branch reads it.
        final ArrayList<String> selectableKeys = highQualityKeys;
        // On each selection, "On Device" maps the display key to its engine name and saves that
        // only when the lookup succeeds, while "High Quality" saves the key at the selected
        // position. Both save to preferences with apply and then send the same setting to the user
        // profile.
        atcVoiceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View view, int pos, long id) {
                if (getVoiceType(SettingsActivity.this).equalsIgnoreCase("On Device")) {
                    String v = findVoiceNameFor(SettingsActivity.this, getAtcVoiceSpinner(SettingsActivity.this).getSelectedItem().toString());
                    if (v != null) {
                        getPrefsEditor(SettingsActivity.this).putString(getString(R.string.PREF_ATC_VOICE_KEY), v);
                        getPrefsEditor(SettingsActivity.this).apply();
                        Map<String, Object> u = new HashMap<>();
                        u.put(getString(R.string.PREF_ATC_VOICE_KEY), v);
                        PlaneEnglish.courseStore.updateUserProfile(u);
                    }
                } else {
                    getPrefsEditor(SettingsActivity.this).putString(getString(R.string.PREF_ATC_VOICE_KEY), selectableKeys.get(getAtcVoiceSpinner(SettingsActivity.this).getSelectedItemPosition()));
                    getPrefsEditor(SettingsActivity.this).apply();
                    Map<String, Object> u = new HashMap<>();
                    u.put(getString(R.string.PREF_ATC_VOICE_KEY), getAtcVoiceSpinner(SettingsActivity.this).getSelectedItem().toString());
                    PlaneEnglish.courseStore.updateUserProfile(u);
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // Same rules as the ATC listener, writing PREF_PILOT_VOICE_KEY instead.
        pilotVoiceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View view, int pos, long id) {
                if (getVoiceType(SettingsActivity.this).equalsIgnoreCase("On Device")) {
                    String v = findVoiceNameFor(SettingsActivity.this, getPilotVoiceSpinner(SettingsActivity.this).getSelectedItem().toString());
                    if (v != null) {
                        getPrefsEditor(SettingsActivity.this).putString(getString(R.string.PREF_PILOT_VOICE_KEY), v);
                        getPrefsEditor(SettingsActivity.this).apply();
                        Map<String, Object> u = new HashMap<>();
                        u.put(getString(R.string.PREF_PILOT_VOICE_KEY), v);
                        PlaneEnglish.courseStore.updateUserProfile(u);
                    }
                } else {
                    getPrefsEditor(SettingsActivity.this).putString(getString(R.string.PREF_PILOT_VOICE_KEY), selectableKeys.get(getPilotVoiceSpinner(SettingsActivity.this).getSelectedItemPosition()));
                    getPrefsEditor(SettingsActivity.this).apply();
                    Map<String, Object> u = new HashMap<>();
                    u.put(getString(R.string.PREF_PILOT_VOICE_KEY), getPilotVoiceSpinner(SettingsActivity.this).getSelectedItem().toString());
                    PlaneEnglish.courseStore.updateUserProfile(u);
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Linear scan over voiceNames that returns the engine voice name for a display key, or null
     * when the key is absent; the result matches voiceNames.get for any non-null key.
     */
    private String voiceNameForKey(String key) {
        for (Map.Entry<String, String> entry : voiceNames.entrySet()) {
            if (entry.getKey().equals(key)) {
                return entry.getValue();
            }
        }

        return null;
    }

    /**
     * Reverse lookup from an engine voice name to its display key. It returns the first matching
     * entry in HashMap order, so if two keys ever shared a value the one returned is not fixed;
     * null when no entry matches.
     */
    private String keyForVoiceName(String name) {
        for (Map.Entry<String, String> entry : voiceNames.entrySet()) {
            if (entry.getValue().equals(name)) {
                return entry.getKey();
            }
        }

        return null;
    }

    /**
     * Builds one airport row and places it in the slot named by pos ("from", "from_one",
     * "from_two", "from_three", anything else meaning the destination). Placing it replaces that
     * slot's previous row, hides the slot's pick button and shows the detail layout.
     */
    private void addAirportRow(Airport airport, String pos) {
        LayoutInflater inflater = getLayoutInflater();
        // The row is inflated with no parent, so its layout params are set by hand below; the
        // margins are in pixels.
        final View row = inflater.inflate(R.layout.airport_list_row, null);
        row.setBackground(getDrawable(R.drawable.random_button));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(5, 5, 5, 5);
        row.setLayoutParams(lp);
        final ImageView carat = (ImageView) row.findViewById(R.id.airport_list_row_carat);
        final TextView airportName = (TextView) row.findViewById(R.id.airport_list_row_name);
        final LinearLayout classes = (LinearLayout) row.findViewById(R.id.airport_list_row_classes);
        final LinearLayout supportedAssignments = (LinearLayout) row.findViewById(R.id.airport_list_row_supported_assignments);
        final ImageView airportOverlay = row.findViewById(R.id.airport_list_row_airport_map);
        // Airports whose visible flag is set get a coloured "[Institution]" tag after the short
        // name; both forms show the ident in bold on the first line.
        if (airport.visible) {
            airportName.setText(Html.fromHtml("<b>" + airport.ident + "</b>" +
                    "<br>" +
                    airport.shortName + " <font color=\"#FF4081\">[Institution]</font>"));
        } else {
            airportName.setText(Html.fromHtml("<b>" + airport.ident + "</b>" +
                    "<br>" +
                    airport.shortName));
        }
        // Feature badges go into supportedAssignments in a fixed order: sectional, IFR, then
        // charts. The first two are 75 by 38 pixels and the charts badge is 50 by 50.
        if (airport.hasAirportSectional()) {
            ImageView im = new ImageView(context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(75, 38);
            im.setLayoutParams(layoutParams);
            im.setScaleType(ImageView.ScaleType.FIT_XY);
            Glide.with(im)
                    .load(R.drawable.vfr_icon_text)
                    .into(im);
            supportedAssignments.addView(im);
        }
        if (airport.hasIfr()) {
            ImageView im = new ImageView(context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(75, 38);
            im.setLayoutParams(layoutParams);
            im.setScaleType(ImageView.ScaleType.FIT_XY);
            Glide.with(im)
                    .load(R.drawable.ifr_icon_text)
                    .into(im);
            supportedAssignments.addView(im);
        }
        if (airport.hasCharts()) {
            ImageView im = new ImageView(context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(50, 50);
            im.setLayoutParams(layoutParams);
            im.setScaleType(ImageView.ScaleType.FIT_XY);
            Glide.with(im)
                    .load(R.drawable.icon_georeferenced)
                    .into(im);
            supportedAssignments.addView(im);
        }
        // Each alias is drawn as a 52-pixel letter badge. An empty alias set hides the classes
        // strip with GONE, so the row takes no space for it.
        if (!airport.aliases.isEmpty()) {
            for (String airClass : (Iterable<String>) airport.aliases) {
                ImageView im = new ImageView(context);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(52, 52);
                layoutParams.setMargins(0, 0, 2, 0);
                im.setLayoutParams(layoutParams);
                im.setScaleType(ImageView.ScaleType.FIT_XY);
                // Only A through G (after upper-casing) load an image; any other alias still adds
                // a blank ImageView of the same size, which keeps the badge spacing.
                switch (SpokenText.upperCase(airClass)) {
                    case "A":
                        Glide.with(im)
                                .load(R.drawable.letter_a)
                                .into(im);
                        break;
                    case "B":
                        Glide.with(im)
                                .load(R.drawable.letter_b)
                                .into(im);
                        break;
                    case "C":
                        Glide.with(im)
                                .load(R.drawable.letter_c)
                                .into(im);
                        break;
                    case "D":
                        Glide.with(im)
                                .load(R.drawable.letter_d)
                                .into(im);
                        break;
                    case "E":
                        Glide.with(im)
                                .load(R.drawable.letter_e)
                                .into(im);
                        break;
                    case "F":
                        Glide.with(im)
                                .load(R.drawable.letter_f)
                                .into(im);
                        break;
                    case "G":
                        Glide.with(im)
                                .load(R.drawable.letter_g)
                                .into(im);
                        break;
                }
                classes.addView(im);
            }
            // An "M" alias gets its own badge after the loop. The letter switch has no case for
            // it, so it has already added a blank badge.
            if (airport.aliases.contains("M")) {
                ImageView im = new ImageView(context);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(52, 52);
                im.setLayoutParams(layoutParams);
                im.setScaleType(ImageView.ScaleType.FIT_XY);
                Glide.with(im)
                        .load(R.drawable.letter_m)
                        .into(im);
                classes.addView(im);
            }
            classes.setVisibility(View.VISIBLE);
        } else {
            classes.setVisibility(View.GONE);
        }
        // The airport chart overlay is loaded from a path built from airport.name, "resources" and
        // the chart's query; a failed cast or load is only printed and the row still shows.
        if (airport.charts.containsKey("airport")) {
            try {
                ChartData detail = (ChartData) airport.charts.get("airport");
                Glide.with(row)
                        .load(airport.name + "/" + "resources" + "/" + detail.query)
                        .into(airportOverlay);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        carat.setVisibility(View.GONE);
        // Only the "from" and destination slots are null-checked; the three intermediate slots
        // assume their views were found in onCreate.
        if (pos.equalsIgnoreCase("from")) {
            if (fromDetailLayout != null) {
                fromDetailLayout.removeAllViews();
                fromDetailLayout.addView(row);
                randomFromButton.setVisibility(View.GONE);
                fromDetailLayout.setVisibility(View.VISIBLE);
            }
        } else if (pos.equalsIgnoreCase("from_one")) {
            fromOneDetailLayout.removeAllViews();
            fromOneDetailLayout.addView(row);
            fromOneButton.setVisibility(View.GONE);
            fromOneDetailLayout.setVisibility(View.VISIBLE);
        } else if (pos.equalsIgnoreCase("from_two")) {
            fromTwoDetailLayout.removeAllViews();
            fromTwoDetailLayout.addView(row);
            fromTwoButton.setVisibility(View.GONE);
            fromTwoDetailLayout.setVisibility(View.VISIBLE);
        } else if (pos.equalsIgnoreCase("from_three")) {
            fromThreeDetailLayout.removeAllViews();
            fromThreeDetailLayout.addView(row);
            fromThreeButton.setVisibility(View.GONE);
            fromThreeDetailLayout.setVisibility(View.VISIBLE);
        } else {
            if (toDetailLayout != null) {
                toDetailLayout.removeAllViews();
                toDetailLayout.addView(row);
                randomToButton.setVisibility(View.GONE);
                toDetailLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Puts a slot back into its "random" state and clears the scenario steps that depend on it.
     * Resetting a slot also resets every later numbered slot: "from" clears steps 1 to 3,
     * "from_two" clears 2 and 3, and any other value only touches the destination views.
     */
    private void updateRandomButtons(String pos) {
        if (pos.equalsIgnoreCase("from")) {
            randomFromButton.setVisibility(View.VISIBLE);
            fromDetailLayout.setVisibility(View.GONE);
            fromOneButton.setVisibility(View.VISIBLE);
            fromTwoButton.setVisibility(View.VISIBLE);
            fromThreeButton.setVisibility(View.VISIBLE);
            fromOneDetailLayout.setVisibility(View.GONE);
            fromTwoDetailLayout.setVisibility(View.GONE);
            fromThreeDetailLayout.setVisibility(View.GONE);
            // A cleared departure invalidates all three steps, so their buttons are shown again
            // and their rows hidden.
            SpeechState.scenarioChoices.removeStep(1);
            SpeechState.scenarioChoices.removeStep(2);
            SpeechState.scenarioChoices.removeStep(3);
        } else if (pos.equalsIgnoreCase("from_one")) {
            fromOneButton.setVisibility(View.VISIBLE);
            fromTwoButton.setVisibility(View.VISIBLE);
            fromThreeButton.setVisibility(View.VISIBLE);
            fromOneDetailLayout.setVisibility(View.GONE);
            fromTwoDetailLayout.setVisibility(View.GONE);
            fromThreeDetailLayout.setVisibility(View.GONE);
            SpeechState.scenarioChoices.removeStep(1);
            SpeechState.scenarioChoices.removeStep(2);
            SpeechState.scenarioChoices.removeStep(3);
        } else if (pos.equalsIgnoreCase("from_two")) {
            fromTwoButton.setVisibility(View.VISIBLE);
            fromThreeButton.setVisibility(View.VISIBLE);
            fromTwoDetailLayout.setVisibility(View.GONE);
            fromThreeDetailLayout.setVisibility(View.GONE);
            SpeechState.scenarioChoices.removeStep(2);
            SpeechState.scenarioChoices.removeStep(3);
        } else if (pos.equalsIgnoreCase("from_three")) {
            fromThreeButton.setVisibility(View.VISIBLE);
            fromThreeDetailLayout.setVisibility(View.GONE);
            SpeechState.scenarioChoices.removeStep(3);
        } else {
            randomToButton.setVisibility(View.VISIBLE);
            toDetailLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Acts as a toggle: a tap while the engine is speaking stops it, and otherwise the demo phrase
     * is spoken with the voice for key v.
     */
    private void playVoiceDemo(String v) {
        if (tts.isSpeaking()) {
            tts.stop();
        } else {
            // voiceNames only holds on-device entries, so a key missing from it yields null, no
            // engine voice matches, and the engine keeps its current voice.
            String actualName = voiceNames.get(v);
            for (android.speech.tts.Voice voice : tts.getVoices()) {
                if (voice.getName().equals(actualName)) {
                    tts.setVoice(voice);
                    break;
                }
            }
            // QUEUE_FLUSH drops anything queued so repeated taps do not pile up, and the phrase
            // itself serves as the utterance id.
            tts.speak(getString(R.string.settings_voice_demo_phrase), TextToSpeech.QUEUE_FLUSH, speechParams, getString(R.string.settings_voice_demo_phrase));
        }
    }

    /**
     * Handles the result of AirportActivity, the only activity started here for a result, always
     * with request code 1. The "airport" extra is either an Airport or the string "RANDOM", and
     * "type" names the slot that opened the picker.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                Serializable ss = data.getSerializableExtra("airport");
                String pos = data.getStringExtra("type");
                if (ss != null) {
                    if (ss instanceof Airport) {
                        // A departure pick replaces the from airport in scenarioChoices, and the
                        // row is drawn from the stored value rather than the extra.
                        if (pos.equalsIgnoreCase("from")) {
                            SpeechState.scenarioChoices.setFromAirport((Airport) ss);
                            addAirportRow(SpeechState.scenarioChoices.getFromAirport(), "from");
                        } else if (pos.equalsIgnoreCase("from_one") || pos.equalsIgnoreCase("from_two") || pos.equalsIgnoreCase("from_three")) {
                            if (pos.equalsIgnoreCase("from_one")) {
                                SpeechState.scenarioChoices.putStep(1, (Airport) ss);
                            }
                            if (pos.equalsIgnoreCase("from_two")) {
                                SpeechState.scenarioChoices.putStep(2, (Airport) ss);
                            }
                            if (pos.equalsIgnoreCase("from_three")) {
                                SpeechState.scenarioChoices.putStep(3, (Airport) ss);
                            }
                            addAirportRow((Airport) ss, pos);
                        } else {
                            // A destination pick is stored twice: as the to airport and as the
                            // "destination_airport" property of the scenario.
                            SpeechState.scenarioChoices.setToAirport((Airport) ss);
                            SpeechState.scenarioChoices.putProperty("destination_airport", SpeechState.scenarioChoices.getToAirport());
                            addAirportRow(SpeechState.scenarioChoices.getToAirport(), "to");
                        }
                    } else if (ss instanceof String && ss.toString().equals("RANDOM")) {
                        if (pos.equalsIgnoreCase("from")) {
                            SpeechState.scenarioChoices.setFromAirport(null);
                        } else {
                            SpeechState.scenarioChoices.setToAirport(null);
                        }
                        updateRandomButtons(pos);
                    }
                }
            }
        }
    }

    /**
     * Saves the callsign and airport choices when leaving. super.onBackPressed runs first, but the
     * activity's views and fields are still readable afterwards, so the rest of the method works
     * on the finishing activity.
     */
    public void onBackPressed() {
        super.onBackPressed();
        String callsign = callsignEdit.getText().toString();
        String pronounce = callsignPronounceEdit.getText().toString();
        // Only the callsign is trimmed; the pronunciation is used as typed.
        callsign = callsign.trim();

        // A non-empty callsign becomes the scenario's current step as a numeric AirportIdent and
        // switches off the random-callsign preference.
        if (callsign != null && !callsign.isEmpty()) {
            AirportIdent aId = new AirportIdent(callsign);
            // The spoken override and its preference are written only when a pronunciation was
            // typed; when it is empty the previously stored pronunciation is left as is.
            if (pronounce != null && !pronounce.isEmpty()) {
                aId.spokenOverride = callsignPronounceEdit.getText().toString();
                prefsEditor.putString(context.getString(R.string.PREF_CHOSEN_CALLSIGN_PRONOUNCE), pronounce);
            }
            aId.numeric = true;
            SpeechState.scenarioChoices.setCurrentStep(aId);
            prefsEditor.putBoolean(context.getString(R.string.PREF_RANDOM_CALLSIGN), false);
            prefsEditor.putString(context.getString(R.string.PREF_CHOSEN_CALLSIGN), callsign);
        } else {
            SpeechState.scenarioChoices.setCurrentStep(null);
            prefsEditor.putBoolean(context.getString(R.string.PREF_RANDOM_CALLSIGN), true);
            prefsEditor.remove(context.getString(R.string.PREF_CHOSEN_CALLSIGN));
            prefsEditor.remove(context.getString(R.string.PREF_CHOSEN_CALLSIGN_PRONOUNCE));
        }

        // A chosen departure is stored by its ident and also sets
        // PREF_INSTITUTION_AIRPORT_OVERRIDE; with no departure the random flag is set and the
        // ident removed.
        if (SpeechState.scenarioChoices != null && SpeechState.scenarioChoices.getFromAirport() == null) {
            prefsEditor.putBoolean(context.getString(R.string.PREF_RANDOM_AIRPORT_FROM), true);
            prefsEditor.remove(context.getString(R.string.PREF_CHOSEN_AIRPORT_FROM));
        } else if (SpeechState.scenarioChoices != null) {
            prefsEditor.putBoolean(context.getString(R.string.PREF_RANDOM_AIRPORT_FROM), false);
            prefsEditor.putString(context.getString(R.string.PREF_CHOSEN_AIRPORT_FROM), SpeechState.scenarioChoices.getFromAirport().ident);
            prefsEditor.putBoolean(context.getString(R.string.PREF_INSTITUTION_AIRPORT_OVERRIDE), true);
        }

        // Same rule for the destination; choosing either airport sets the override flag to true.
        if (SpeechState.scenarioChoices != null && SpeechState.scenarioChoices.getToAirport() == null) {
            prefsEditor.putBoolean(context.getString(R.string.PREF_RANDOM_AIRPORT_TO), true);
            prefsEditor.remove(context.getString(R.string.PREF_CHOSEN_AIRPORT_TO));
        } else if (SpeechState.scenarioChoices != null) {
            prefsEditor.putBoolean(context.getString(R.string.PREF_RANDOM_AIRPORT_TO), false);
            prefsEditor.putString(context.getString(R.string.PREF_CHOSEN_AIRPORT_TO), SpeechState.scenarioChoices.getToAirport().ident);
            prefsEditor.putBoolean(context.getString(R.string.PREF_INSTITUTION_AIRPORT_OVERRIDE), true);
        }

        // One apply saves every put and remove above together.
        prefsEditor.apply();
    }

    /**
     * Builds the screen: binds views, restores every stored setting into its control, attaches
     * listeners that save changes, and starts the TextToSpeech engine, which fills the voice
     * spinners later in onInit.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_settings);
        context = this;
        // The shared content manager and course store are created here if the app has not created
        // them yet, because later code in this method calls both.
        if (PlaneEnglish.contentManager == null) {
            PlaneEnglish.contentManager = AndroidContentManager.getInstance(getApplicationContext());
        }
        if (PlaneEnglish.courseStore == null) {
            PlaneEnglish.courseStore = UserManager.getInstance(context.getApplicationContext());
        }
        prefs = context.getSharedPreferences(getString(R.string.PE_PREFERENCES), Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        dataStore = TokenManager.getInstance(context);
        voiceAliases = PlaneEnglish.getVoiceDisplayNames();
        voiceNames = new HashMap<String, String>();
        // The engine starts asynchronously and calls onInit on this activity when ready; until
        // then voiceNames stays empty.
        tts = new TextToSpeech(context, this);
        speechParams = new Bundle();
        speechParams.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC);
        speechParams.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 0.5f);
        radioChatterRow = findViewById(R.id.radio_chatter_row);
        interruptionRow = findViewById(R.id.interruption_row);
        atcVoiceSpinner = findViewById(R.id.voice_atc_spinner);
        voiceTypeSpinner = findViewById(R.id.voice_type_spinner);
        pilotVoiceSpinner = findViewById(R.id.voice_pilot_spinner);
        dynamicAtcVoiceSwitch = findViewById(R.id.settings_dynamic_atc_voice);
        speechStandardSpinner = findViewById(R.id.speech_standard_spinner);

        comprehensionSwitch = findViewById(R.id.comprehensionSwitch);
        recordSwitch = findViewById(R.id.recordSwitch);

        allowInterruptionSwitch = findViewById(R.id.settings_allow_interruption);
        lessonScoringGroup = findViewById(R.id.settings_lesson_scoring_group);
        // Single selection on both chip groups lets their listeners treat the checked list as one
        // choice.
        lessonScoringGroup.setSingleSelection(true);
        lessonScoringDescription = findViewById(R.id.settings_lesson_scoring_description);
        speechRecognitionGroup = findViewById(R.id.settings_speech_recognition_group);
        speechRecognitionGroup.setSingleSelection(true);
        callsignEdit = findViewById(R.id.assignment_options_callsign);
        callsignPronounceEdit = findViewById(R.id.assignment_callsign_pronounce);
        helpSwitch = findViewById(R.id.assignment_options_help);
        showTimerSwitch = findViewById(R.id.assignment_options_show_timer);
        fromDetailLayout = findViewById(R.id.assignment_options_airport_detail_from_layout);
        randomFromButton = findViewById(R.id.airport_random_from_button);
        toDetailLayout = (LinearLayout) findViewById(R.id.assignment_options_airport_detail_to_layout);
        randomToButton = (Button) findViewById(R.id.airport_random_to_button);
        enrouteLayout = findViewById(R.id.assignment_options_airport_enroute_layout);
        // The en route section is hidden on this screen.
        enrouteLayout.setVisibility(View.GONE);
        profileParentLayout = (LinearLayout) findViewById(R.id.profile_parent_layout);
        profileImage = findViewById(R.id.profile_image);
        profileName = findViewById(R.id.profile_name);
        profileInstitution = findViewById(R.id.profile_institution);
        dropHandle = findViewById(R.id.drop);
        fromOneButton = findViewById(R.id.from_option_one);
        fromTwoButton = findViewById(R.id.from_option_two);
        fromThreeButton = findViewById(R.id.from_option_three);
        fromOneDetailLayout = findViewById(R.id.detail_from_option_one_layout);
        fromTwoDetailLayout = findViewById(R.id.detail_from_option_two_layout);
        fromThreeDetailLayout = findViewById(R.id.detail_from_option_three_layout);
        expandLayout = findViewById(R.id.expand_layout);

        selectContentLayout = findViewById(R.id.settings_select_content);
        selectContentSpinner = findViewById(R.id.select_content_spinner);
        backgroundSpinner = findViewById(R.id.background_spinner);
        verbalFeedbackSwitch = findViewById(R.id.verbal_feedback_toggle);

        personalitySpinner = findViewById(R.id.personality_spinner);
        // The list position is the saved value: 0 is "On Device" and 1 is "High Quality"; the
        // listener saves devices.get(pos).
        List<String> devices = new ArrayList<String>();
        devices.add("On Device");
        devices.add("High Quality");
        ArrayAdapter<String> dev = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, devices);
        voiceTypeSpinner.setAdapter(dev);

        List<String> pers = new ArrayList<String>();
        pers.add("Friendly");
        pers.add("Stern");
        pers.add("Funny");
        ArrayAdapter<String> per = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, pers);
        personalitySpinner.setAdapter(per);

        // Voice type defaults to "High Quality" and feedback type to "Friendly" when nothing is
        // stored.
        voiceType = prefs.getString(getString(R.string.PREF_CHOSEN_VOICE_TYPE), "High Quality");
        feedbackType = prefs.getString(getString(R.string.PREF_CHOSEN_FEEDBACK_TYPE), "Friendly");

        if (voiceType.equalsIgnoreCase("On Device")) {
            voiceTypeSpinner.setSelection(0);
        } else {
            voiceTypeSpinner.setSelection(1);
        }

        if (feedbackType.equalsIgnoreCase("Friendly")) {
            voiceTypeSpinner.setSelection(0);
        } else if (feedbackType.equalsIgnoreCase("Stern")) {
            voiceTypeSpinner.setSelection(1);
        } else {
            voiceTypeSpinner.setSelection(3);
        }

        // commit writes synchronously before voiceType is updated and both voice spinners are
        // rebuilt for the new type.
        voiceTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View view, int pos, long id) {
                getPrefsEditor(SettingsActivity.this).putString(getString(R.string.PREF_CHOSEN_VOICE_TYPE), devices.get(pos));
                getPrefsEditor(SettingsActivity.this).commit();
                setVoiceType(SettingsActivity.this, devices.get(pos));
                refreshVoiceSpinners(SettingsActivity.this);
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Selects the stored voice type: position 0 for "On Device", 1 for anything else.
        if (voiceType.equalsIgnoreCase("On Device")) {
            voiceTypeSpinner.setSelection(0);
        } else {
            voiceTypeSpinner.setSelection(1);
        }

        // Friendly is position 0, Stern 1, and any other stored value maps to Funny at 2.
        if (feedbackType.equalsIgnoreCase("Friendly")) {
            personalitySpinner.setSelection(0);
        } else if (feedbackType.equalsIgnoreCase("Stern")) {
            personalitySpinner.setSelection(1);
        } else {
            personalitySpinner.setSelection(2);
        }

        // Saves the personality name at the chosen position with commit.
        personalitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View view, int pos, long id) {
                getPrefsEditor(SettingsActivity.this).putString(getString(R.string.PREF_CHOSEN_FEEDBACK_TYPE), pers.get(pos));
                getPrefsEditor(SettingsActivity.this).commit();
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Toggles the expandable section and turns the handle
        dropHandle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closing rotates the handle to 180 degrees and hides the section; opening shows
                // it and turns the handle back to 0.
                if (isExpanded(SettingsActivity.this)) {
                    setExpanded(SettingsActivity.this, false);
                    getDropHandle(SettingsActivity.this).setRotation(180.0f);
                    getExpandLayout(SettingsActivity.this).setVisibility(View.GONE);
                    return;
                }
                getExpandLayout(SettingsActivity.this).setVisibility(View.VISIBLE);
                setExpanded(SettingsActivity.this, true);
                getDropHandle(SettingsActivity.this).setRotation(0.0f);
            }
        });

        // Later code in this method reads scenarioChoices without further null checks on most
        // paths, so an empty ScenarioState is created when none exists.
        if (SpeechState.scenarioChoices == null) {
            SpeechState.scenarioChoices = new ScenarioState();
        }

        // The HUD cannot be cancelled by the user; only the handlers and the logout path dismiss
        // it.
        progressHud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.data_loading_message))
                .setDetailsLabel(getString(R.string.data_loading_message_long))
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);

        // Every airport slot, whether its button or its detail row, opens AirportActivity with the
        // current airport filter and its slot name as "type", using request code 1 so
        // onActivityResult can route the pick.
        fromOneButton.setOnClickListener(v -> {
            Intent intent = new Intent(context, AirportActivity.class);
            intent.putExtra("filter", getAirportFilter());
            intent.putExtra("type", "from_one");
            startActivityForResult(intent, 1);
            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
        });
        fromOneDetailLayout.setOnClickListener(v -> {
            Intent intent = new Intent(context, AirportActivity.class);
            intent.putExtra("filter", getAirportFilter());
            intent.putExtra("type", "from_one");
            startActivityForResult(intent, 1);
            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
        });
        fromTwoButton.setOnClickListener(v -> {
            Intent intent = new Intent(context, AirportActivity.class);
            intent.putExtra("filter", getAirportFilter());
            intent.putExtra("type", "from_two");
            startActivityForResult(intent, 1);
            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
        });
        fromTwoDetailLayout.setOnClickListener(v -> {
            Intent intent = new Intent(context, AirportActivity.class);
            intent.putExtra("filter", getAirportFilter());
            intent.putExtra("type", "from_two");
            startActivityForResult(intent, 1);
            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
        });
        fromThreeButton.setOnClickListener(v -> {
            Intent intent = new Intent(context, AirportActivity.class);
            intent.putExtra("filter", getAirportFilter());
            intent.putExtra("type", "from_three");
            startActivityForResult(intent, 1);
            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
        });
        fromThreeDetailLayout.setOnClickListener(v -> {
            Intent intent = new Intent(context, AirportActivity.class);
            intent.putExtra("filter", getAirportFilter());
            intent.putExtra("type", "from_three");
            startActivityForResult(intent, 1);
            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
        });
        fromDetailLayout.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(SettingsActivity.this), AirportActivity.class);
            intent.putExtra("filter", getAirportFilter());
            intent.putExtra("type", "from");
            startActivityForResult(intent, 1);
            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
        });
        randomFromButton.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(SettingsActivity.this), AirportActivity.class);
            intent.putExtra("filter", getAirportFilter());
            intent.putExtra("type", "from");
            startActivityForResult(intent, 1);
            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
        });
        toDetailLayout.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(SettingsActivity.this), AirportActivity.class);
            intent.putExtra("filter", getAirportFilter());
            intent.putExtra("type", "to");
            startActivityForResult(intent, 1);
            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
        });
        randomToButton.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(SettingsActivity.this), AirportActivity.class);
            intent.putExtra("filter", getAirportFilter());
            intent.putExtra("type", "to");
            startActivityForResult(intent, 1);
            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
        });

        // Strips characters a callsign may not contain
        callsignEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!getCallsignEdit(SettingsActivity.this).getText().toString().isEmpty()
                        && !SpokenText.alnumDashSpacePattern.matcher(s).matches()) {
                    // Removes every character that is not a letter, digit, whitespace or dash. setText
                    // re-enters this watcher with the stripped text, and the cursor is then moved
                    // to the end because setText resets it.
                    getCallsignEdit(SettingsActivity.this).setText(getCallsignEdit(SettingsActivity.this).getText().toString().replaceAll("[^A-Za-z0-9\\s-]", ""));
                    getCallsignEdit(SettingsActivity.this).setSelection(getCallsignEdit(SettingsActivity.this).getText().length());
                }
            }
        });
        // Applies the same character filter to the pronunciation field.
        callsignPronounceEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!getCallsignPronounceEdit(SettingsActivity.this).getText().toString().isEmpty()
                        && !SpokenText.alnumDashSpacePattern.matcher(s).matches()) {
                    getCallsignPronounceEdit(SettingsActivity.this).setText(getCallsignPronounceEdit(SettingsActivity.this).getText().toString().replaceAll("[^A-Za-z0-9\\s-]", ""));
                    getCallsignPronounceEdit(SettingsActivity.this).setSelection(getCallsignPronounceEdit(SettingsActivity.this).getText().length());
                }
            }
        });

        // Restores the slots from scenarioChoices: no departure shows the random state, otherwise
        // the departure row is drawn and each stored step 1 to 3 gets its row.
        if (SpeechState.scenarioChoices != null && SpeechState.scenarioChoices.getFromAirport() == null) {
            updateRandomButtons("from");
        } else if (SpeechState.scenarioChoices != null) {
            addAirportRow(SpeechState.scenarioChoices.getFromAirport(), "from");
            if (!SpeechState.scenarioChoices.getStepsByIndex().isEmpty() && SpeechState.scenarioChoices.getStepsByIndex() != null) {
                // Steps are keyed by the Integer indexes 1, 2 and 3, matching the keys that
                // putStep uses.
                HashMap steps = SpeechState.scenarioChoices.getStepsByIndex();
                if (steps.containsKey(1)) {
                    addAirportRow((Airport) steps.get(1), "from_one");
                }
                if (steps.containsKey(2)) {
                    addAirportRow((Airport) steps.get(2), "from_two");
                }
                if (steps.containsKey(3)) {
                    addAirportRow((Airport) steps.get(3), "from_three");
                }
            }
        }
        if (SpeechState.scenarioChoices != null && SpeechState.scenarioChoices.getToAirport() == null) {
            updateRandomButtons("to");
        } else if (SpeechState.scenarioChoices != null) {
            addAirportRow(SpeechState.scenarioChoices.getToAirport(), "to");
        }

        // An empty stored value means no callsign was chosen, so the field keeps its hint.
        String chosenCallsign = prefs.getString(getString(R.string.PREF_CHOSEN_CALLSIGN), "");
        String chosenPronounce = prefs.getString(getString(R.string.PREF_CHOSEN_CALLSIGN_PRONOUNCE), "");
        if (!chosenCallsign.isEmpty()) {
            callsignEdit.setText(chosenCallsign);
        }
        if (!chosenPronounce.isEmpty()) {
            callsignPronounceEdit.setText(chosenPronounce);
        }

        // When help is locked off, no listener is attached, so the stored preference is left
        // untouched.
        if (subscription != null && !subscription.allowsHelp) {
            helpSwitch.setChecked(false);
            helpSwitch.setEnabled(false);
        } else {
            helpSwitch.setChecked(prefs.getBoolean(getString(R.string.PREF_ENABLE_HELP), true));
            helpSwitch.setEnabled(true);
            helpSwitch.setOnCheckedChangeListener((button, isChecked) -> {
                getPrefsEditor(SettingsActivity.this).putBoolean(getString(R.string.PREF_ENABLE_HELP), getHelpSwitch(SettingsActivity.this).isChecked());
                getPrefsEditor(SettingsActivity.this).apply();
            });
        }
        // Timer display defaults to on and is saved on each toggle.
        showTimerSwitch.setChecked(prefs.getBoolean(getString(R.string.PREF_SHOW_TIMER), true));
        showTimerSwitch.setOnCheckedChangeListener((button, isChecked) -> {
            getPrefsEditor(SettingsActivity.this).putBoolean(getString(R.string.PREF_SHOW_TIMER), getShowTimerSwitch(SettingsActivity.this).isChecked());
            getPrefsEditor(SettingsActivity.this).apply();
        });

        // Without a loaded content package the profile shows the subscription count and limits the options
        boolean contentShown = false;
        try {
            // Looks up the selected content package by its stored display name through
            // PlaneEnglish.dataStore; any exception in this block leaves contentShown false.
            String contentName = prefs.getString(getString(R.string.PREF_CONTENT_DISPLAY_KEY), "ARSim Lessons");
            Station content = PlaneEnglish.dataStore.findInstitution(contentName);
            if (content != null) {
                // When the profile's "Source" entry equals the literal checked here, the image
                // comes from the profile's stored image data or, failing that, from a bundled
                // logo.
                if (SpeechState.userProfile.containsKey("Source") && SpeechState.userProfile.get("Source").toString().equals("MOTAR")) {
                    if (SpeechState.userProfile.containsKey("MOTARProfileImageData")) {
                        try {
                            Glide.with(profileImage).load(SpeechState.userProfile.get("MOTARProfileImageData")).into(profileImage);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Glide.with(profileImage).load(R.drawable.motar_logo).into(profileImage);
                        }
                    } else {
                        Glide.with(profileImage).load(R.drawable.motar_logo).into(profileImage);
                    }
                } else {
                    String logoPath;
                    // Other profiles use the content's logo file under the app's files directory;
                    // it is loaded only if the file exists, so a missing logo leaves the default
                    // image.
                    if (content.country != null) {
                        logoPath = String.format("%s/%s/%s", context.getFilesDir(), content.folder, content.country);
                    } else {
                        logoPath = String.format("%s/%s/%s", context.getFilesDir(), content.folder, "/resources/header_logo.png");
                    }
                    if (new File(logoPath).exists()) {
                        Glide.with(profileImage).load(logoPath).into(profileImage);
                    }
                }
                // typeId is used as a text colour here, and 0 keeps the layout's colour.
                int brandColor = content.typeId;
                if (brandColor != 0) {
                    profileInstitution.setTextColor(brandColor);
                }
                if (content.code != null) {
                    if (SpeechState.userProfile.containsKey("Source") && SpeechState.userProfile.get("Source").toString().equals("MOTAR")) {
                        profileInstitution.setTextColor(Color.parseColor("#29D198"));
                        profileInstitution.setText("MOTAR");
                    } else {
                        profileInstitution.setText(content.region);
                    }
                } else {
                    profileInstitution.setText(content.region);
                }
                contentShown = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Without a content package the profile line shows the subscription count instead, and the
        // radio chatter and interruption rows are dimmed and made unclickable.
        if (!contentShown) {
            // Picks the singular or plural label for a count of exactly one.
            if (PlaneEnglish.pendingItems.size() == 1) {
                profileInstitution.setText(Html.fromHtml(String.format("<font color=\"#FF4081\">%d</font> %s",
                        Integer.valueOf(PlaneEnglish.pendingItems.size()), getString(R.string.settings_subscription))));
            } else {
                profileInstitution.setText(Html.fromHtml(String.format("<font color=\"#FF4081\">%d</font> %s",
                        Integer.valueOf(PlaneEnglish.pendingItems.size()), getString(R.string.settings_subscriptions))));
            }
            radioChatterRow.setClickable(false);
            radioChatterRow.setAlpha(0.5f);
            interruptionRow.setClickable(false);
            interruptionRow.setAlpha(0.5f);
            // Interruption is forced off in the switch, the preferences and the user profile, so a
            // stored true does not survive without content.
            allowInterruptionSwitch.setEnabled(false);
            allowInterruptionSwitch.setChecked(false);
            Map<String, Object> update = new HashMap<>();
            update.put(getString(R.string.PREF_ALLOW_INTERRUPTION_SWITCH), Boolean.FALSE);
            prefsEditor.putBoolean(getString(R.string.PREF_ALLOW_INTERRUPTION_SWITCH), false);
            PlaneEnglish.courseStore.updateUserProfile(update);
            prefsEditor.apply();
            // Returning true consumes every touch, so the background spinner never opens; each
            // touch shows the subscription prompt, which has only a cancel button.
            backgroundSpinner.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    DialogInterface.OnClickListener cancelListener = (dialogInterface, which) -> {
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext(SettingsActivity.this), R.style.DialogTheme);
                    builder.setMessage(getString(R.string.get_subscription))
                            .setNegativeButton(getString(R.string.dialog_cancel), cancelListener)
                            .setCancelable(true);
                    Dialog dialog = builder.create();
                    dialog.getWindow().setBackgroundDrawable(getContext(SettingsActivity.this).getDrawable(R.drawable.rounded_rectangle));
                    dialog.show();
                    return true;
                }
            });
        }

        accountLayout = findViewById(R.id.assignment_options_account_layout);
        signInOptionsLayout = findViewById(R.id.assignment_options_sign_in_layout);
        // A signed-in, non-anonymous Firebase user gets the account section with logout; anonymous
        // or absent users get the sign-in options.
        FirebaseUser user = PlaneEnglish.currentUser;
        if (user != null && !user.isAnonymous()) {
            accountLayout.setVisibility(View.VISIBLE);
            signInOptionsLayout.setVisibility(View.GONE);
            logoutLayout = findViewById(R.id.action_logout);
            logoutLayout.setOnClickListener(v -> {
                // Both dialog buttons share this listener, so it returns early for anything but
                // the positive button.
                DialogInterface.OnClickListener logoutListener = (dialogInterface, which) -> {
                    if (which != DialogInterface.BUTTON_POSITIVE) {
                        return;
                    }
                    // The HUD is shown only when the network is available; the logout handler
                    // dismisses it when it is showing.
                    if (PlaneEnglish.contentManager.isNetworkAvailable() && getProgressHud(SettingsActivity.this) != null
                            && !getProgressHud(SettingsActivity.this).isShowing()) {
                        getProgressHud(SettingsActivity.this).show();
                    }
                    // Every stored preference is cleared before the device is unregistered, and
                    // clearLoggedInDevice reports back through logoutHandler.
                    getPrefsEditor(SettingsActivity.this).clear();
                    getPrefsEditor(SettingsActivity.this).apply();
                    PlaneEnglish.courseStore.clearLoggedInDevice(getLogoutHandler(SettingsActivity.this));
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(SettingsActivity.this), R.style.DialogTheme);
                builder.setMessage(getString(R.string.logout_dialog_message))
                        .setPositiveButton(getString(R.string.dialog_yes), logoutListener)
                        .setNegativeButton(getString(R.string.dialog_no), logoutListener)
                        .setCancelable(true);
                Dialog dialog = builder.create();
                dialog.getWindow().setBackgroundDrawable(getContext(SettingsActivity.this).getDrawable(R.drawable.rounded_rectangle));
                dialog.show();
            });
        } else {
            accountLayout.setVisibility(View.GONE);
            signInOptionsLayout.setVisibility(View.VISIBLE);
            signInLayout = findViewById(R.id.action_sign_in);
            signInLayout.setOnClickListener(v -> {
                ActivityOptions options = ActivityOptions.makeCustomAnimation(getContext(SettingsActivity.this), R.anim.slide_in_up, R.anim.slide_out_up);
                Intent intent = new Intent(getContext(SettingsActivity.this), LoginActivity.class);
                startActivity(intent, options.toBundle());
            });
        }

        // These switches are set from preferences before their listeners are attached, so
        // restoring them does not push the values to the user profile again.
        verbalFeedbackSwitch.setChecked(prefs.getBoolean(getString(R.string.PREF_VERBAL_FEEDBACK), true));
        comprehensionSwitch.setChecked(prefs.getBoolean(getString(R.string.PREF_COMPREHENSION_SWITCH), false));
        allowInterruptionSwitch.setChecked(prefs.getBoolean(getString(R.string.PREF_ALLOW_INTERRUPTION_SWITCH), false));
        prefsEditor.apply();
        // Each of these switches saves its value locally and sends the same key and value to the
        // user profile.
        verbalFeedbackSwitch.setOnCheckedChangeListener((button, isChecked) -> {
            Map<String, Object> update = new HashMap<>();
            update.put(getString(R.string.PREF_VERBAL_FEEDBACK), isChecked);
            prefsEditor.putBoolean(getString(R.string.PREF_VERBAL_FEEDBACK), isChecked);
            PlaneEnglish.courseStore.updateUserProfile(update);
            prefsEditor.apply();
        });
        comprehensionSwitch.setOnCheckedChangeListener((button, isChecked) -> {
            Map<String, Object> update = new HashMap<>();
            update.put(getString(R.string.PREF_COMPREHENSION_SWITCH), isChecked);
            prefsEditor.putBoolean(getString(R.string.PREF_COMPREHENSION_SWITCH), isChecked);
            PlaneEnglish.courseStore.updateUserProfile(update);
            prefsEditor.apply();
        });
        allowInterruptionSwitch.setOnCheckedChangeListener((button, isChecked) -> {
            Map<String, Object> update = new HashMap<>();
            update.put(getString(R.string.PREF_ALLOW_INTERRUPTION_SWITCH), isChecked);
            prefsEditor.putBoolean(getString(R.string.PREF_ALLOW_INTERRUPTION_SWITCH), isChecked);
            PlaneEnglish.courseStore.updateUserProfile(update);
            prefsEditor.apply();
        });
        recordSwitch.setChecked(prefs.getBoolean(getString(R.string.PREF_RECORD_SWITCH), false));
        prefsEditor.apply();
        recordSwitch.setOnCheckedChangeListener((button, isChecked) -> {
            Map<String, Object> update = new HashMap<>();
            update.put(getString(R.string.PREF_RECORD_SWITCH), isChecked);
            prefsEditor.putBoolean(getString(R.string.PREF_RECORD_SWITCH), isChecked);
            PlaneEnglish.courseStore.updateUserProfile(update);
            prefsEditor.apply();
        });

        // PREF_SPEECH_RECOGNITION_CLOUD true means the high-accuracy chip; false or missing means
        // the fast chip. The description text always follows the chip.
        if (prefs.getBoolean(getString(R.string.PREF_SPEECH_RECOGNITION_CLOUD), false)) {
            lessonScoringGroup.check(R.id.settings_lesson_scoring_high_accuracy);
            lessonScoringDescription.setText(getString(R.string.settings_lesson_scoring_high_accuracy_description));
        } else {
            lessonScoringGroup.check(R.id.settings_lesson_scoring_fast);
            lessonScoringDescription.setText(getString(R.string.settings_lesson_scoring_fast_description));
        }
        lessonScoringGroup.setOnCheckedStateChangeListener(new ChipGroup.OnCheckedStateChangeListener() {
            public void onCheckedChanged(ChipGroup group, List<Integer> checkedIds) {
                if (checkedIds.contains(R.id.settings_lesson_scoring_high_accuracy)) {
                    getLessonScoringDescription(SettingsActivity.this).setText(getString(R.string.settings_lesson_scoring_high_accuracy_description));
                    getPrefsEditor(SettingsActivity.this).putBoolean(getString(R.string.PREF_SPEECH_RECOGNITION_CLOUD), true);
                } else {
                    getLessonScoringDescription(SettingsActivity.this).setText(getString(R.string.settings_lesson_scoring_fast_description));
                    getPrefsEditor(SettingsActivity.this).putBoolean(getString(R.string.PREF_SPEECH_RECOGNITION_CLOUD), false);
                }
                getPrefsEditor(SettingsActivity.this).apply();
            }
        });

        // The debug entry is shown only once the app is initialised.
        if (PlaneEnglish.initialized) {
            debugLayout = findViewById(R.id.settings_debug);
            debugLayout.setOnClickListener(v -> {
                ActivityOptions options = ActivityOptions.makeCustomAnimation(getContext(SettingsActivity.this), R.anim.slide_in_up, R.anim.slide_out_up);
                Intent intent = new Intent(getContext(SettingsActivity.this), DebugActivity.class);
                getContext(SettingsActivity.this).startActivity(intent, options.toBundle());
            });
            debugLayout.setVisibility(View.VISIBLE);
        }

        // Lists every content source in SpeechState.sizes except "Default" whose content has not
        // expired; a lookup that throws just drops that source.
        ArrayList<String> contentNames = new ArrayList<>();
        for (String source : SpeechState.sizes.keySet()) {
            try {
                if (!source.equalsIgnoreCase("Default")) {
                    Station content = PlaneEnglish.dataStore.findInstitution(source);
                    if (!PlaneEnglish.userDataStore.isExpiredFor(content)) {
                        contentNames.add(source);
                    }
                }
            } catch (Exception e) {
            }
        }
        try {
            if (contentNames.size() > 0) {
                String[] names = contentNames.toArray(new String[contentNames.size()]);
                // With no stored choice the first listed name counts as current, and the loop
                // selects its position.
                final String currentContent = prefs.getString(getString(R.string.PREF_CONTENT_DISPLAY_KEY), names[0]);
                ContentSelectionAdapter contentAdapter = new ContentSelectionAdapter(context, names, currentContent);
                selectContentSpinner.setAdapter(contentAdapter);
                for (int i = 0; i < contentAdapter.getCount(); i++) {
                    if (((String) contentAdapter.getItem(i)).equals(currentContent)) {
                        selectContentSpinner.setSelection(i);
                        break;
                    }
                }
                selectContentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> arg0, View view, int pos, long id) {
                        String selected = getSelectContentSpinner(SettingsActivity.this).getSelectedItem().toString();
                        // Only a pick different from the content current at creation acts: it
                        // tells courseStore, saves with commit so the value is on disk before the
                        // restart, and restarts at SplashActivity with a cleared task.
                        if (!selected.equals(currentContent)) {
                            PlaneEnglish.courseStore.setSelectedContent(selected);
                            getPrefsEditor(SettingsActivity.this).putString(getString(R.string.PREF_CONTENT_DISPLAY_KEY), selected);
                            getPrefsEditor(SettingsActivity.this).commit();
                            Intent intent = new Intent(getContext(SettingsActivity.this), SplashActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    }

                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });
            } else {
                selectContentSpinner.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            selectContentSpinner.setVisibility(View.GONE);
            e.printStackTrace();
        }

        // The certificates entry is hidden and its click handler does nothing.
        viewCertificatesLayout = findViewById(R.id.settings_view_certificates);
        viewCertificatesLayout.setVisibility(View.GONE);
        viewCertificatesLayout.setOnClickListener(v -> {
        });

        // Opens AirportActivity as a browser, with no filter, no slot and no result expected.
        viewAirportsLayout = findViewById(R.id.settings_view_airports);
        viewAirportsLayout.setOnClickListener(v -> {
            ActivityOptions options = ActivityOptions.makeCustomAnimation(getContext(SettingsActivity.this), R.anim.slide_in_left, R.anim.slide_out_left);
            Intent intent = new Intent(getContext(SettingsActivity.this), AirportActivity.class);
            getContext(SettingsActivity.this).startActivity(intent, options.toBundle());
        });

        // Sets all six tutorial-complete flags to false so each tutorial shows again.
        resetTutorialsLayout = findViewById(R.id.settings_reset_tutorials);
        resetTutorialsLayout.setOnClickListener(v -> {
            getPrefsEditor(SettingsActivity.this).putBoolean(getString(R.string.PREF_TUTORIAL_NAV_COMPLETE), false);
            getPrefsEditor(SettingsActivity.this).putBoolean(getString(R.string.PREF_TUTORIAL_COURSES_COMPLETE), false);
            getPrefsEditor(SettingsActivity.this).putBoolean(getString(R.string.PREF_TUTORIAL_ASSIGNMENT_COMPLETE), false);
            getPrefsEditor(SettingsActivity.this).putBoolean(getString(R.string.PREF_TUTORIAL_LESSONS_COMPLETE), false);
            getPrefsEditor(SettingsActivity.this).putBoolean(getString(R.string.PREF_TUTORIAL_FLY_MODE_COMPLETE), false);
            getPrefsEditor(SettingsActivity.this).putBoolean(getString(R.string.PREF_TUTORIAL_CUSTOMIZE_SCENARIO_COMPLETE), false);
            getPrefsEditor(SettingsActivity.this).apply();
            Toast.makeText(getContext(SettingsActivity.this), getString(R.string.settings_reset_tutorial_done), Toast.LENGTH_SHORT).show();
        });

        resetCorrectedWordsLayout = findViewById(R.id.settings_reset_corrected_words);
        // After confirmation, empties the local word corrections and writes them, then asks
        // courseStore to clear the correction exemptions; resetCorrectionsHandler dismisses the
        // HUD.
        resetCorrectedWordsLayout.setOnClickListener(v -> {
            DialogInterface.OnClickListener resetListener = (dialogInterface, which) -> {
                if (which != DialogInterface.BUTTON_POSITIVE) {
                    return;
                }
                getProgressHud(SettingsActivity.this).show();
                SpeechState.wordCorrections.clear();
                try {
                    FileObjectStore.writeObject(getContext(SettingsActivity.this), getString(R.string.PREF_USER_WORD_CORRECTIONS_KEY), SpeechState.wordCorrections);
                } catch (Exception e) {
                }
                PlaneEnglish.courseStore.clearCorrectionExemptions(getResetCorrectionsHandler(SettingsActivity.this));
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(SettingsActivity.this), R.style.DialogTheme);
            builder.setMessage(getString(R.string.corrected_keywords_reset_dialog_message))
                    .setPositiveButton(getString(R.string.dialog_yes), resetListener)
                    .setNegativeButton(getString(R.string.dialog_no), resetListener)
                    .setCancelable(true);
            Dialog dialog = builder.create();
            dialog.getWindow().setBackgroundDrawable(getContext(SettingsActivity.this).getDrawable(R.drawable.rounded_rectangle));
            dialog.show();
        });

        restoreHistoryLayout = findViewById(R.id.settings_restore_history);
        // Runs without a confirmation: it empties the shared history collections in place and asks
        // metricsManager to reload them, with restoreHistoryHandler saving and restarting when
        // done.
        restoreHistoryLayout.setOnClickListener(v -> {
            getProgressHud(SettingsActivity.this).show();
            PlaneEnglish.assignmentHistory.clear();
            PlaneEnglish.assignmentStats.clear();
            PlaneEnglish.planUnits.clear();
            PlaneEnglish.resourceUnits.clear();
            PlaneEnglish.flyStats.clear();
            PlaneEnglish.metricsManager.reloadMetrics(getRestoreHistoryHandler(SettingsActivity.this));
        });

        deleteHistoryLayout = findViewById(R.id.settings_delete_history);
        // After confirmation runs resetHistoryState through the static helper.
        deleteHistoryLayout.setOnClickListener(v -> {
            DialogInterface.OnClickListener deleteListener = (dialogInterface, which) -> {
                if (which != DialogInterface.BUTTON_POSITIVE) {
                    return;
                }
                reloadHistory(SettingsActivity.this);
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(SettingsActivity.this), R.style.DialogTheme);
            builder.setMessage(getString(R.string.assignment_history_clear_dialog_message))
                    .setPositiveButton(getString(R.string.dialog_yes), deleteListener)
                    .setNegativeButton(getString(R.string.dialog_no), deleteListener)
                    .setCancelable(true);
            Dialog dialog = builder.create();
            dialog.getWindow().setBackgroundDrawable(getContext(SettingsActivity.this).getDrawable(R.drawable.rounded_rectangle));
            dialog.show();
        });

        // Speech standards come from the loaded content's seenIds in iteration order; with no
        // content or no ids the spinner is hidden and speechStandard stays null.
        if (PlaneEnglish.contentManager.getContent() != null && PlaneEnglish.contentManager.getContent().seenIds != null) {
            String[] standards = new String[PlaneEnglish.contentManager.getContent().seenIds.size()];
            Iterator<?> iterator = PlaneEnglish.contentManager.getContent().seenIds.iterator();
            int index = 0;
            while (iterator.hasNext()) {
                standards[index] = (String) iterator.next();
                index++;
            }
            ArrayAdapter<String> standardsAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, standards);
            speechStandardSpinner.setAdapter(standardsAdapter);
            // The stored standard, or "FAA" when none is stored, is selected when it is listed;
            // otherwise the spinner keeps its first entry.
            speechStandard = prefs.getString(getString(R.string.PREF_SPEECH_STANDARD_KEY), "FAA");
            for (int i = 0; i < standardsAdapter.getCount(); i++) {
                if (standardsAdapter.getItem(i).equals(speechStandard)) {
                    speechStandardSpinner.setSelection(i);
                    break;
                }
            }
        } else {
            speechStandardSpinner.setVisibility(View.GONE);
        }

        SeekBar rateBar = findViewById(R.id.voice_rate);
        rateBar.incrementProgressBy(5);
        Spinner pitchSpinner = findViewById(R.id.voice_pitch_spinner);
        pitchSpinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.settings_speech_pitches)));
        Spinner effectsSpinner = findViewById(R.id.settings_atc_effects);
        effectsSpinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.settings_atc_effect_options)));

        // "Default" is always position 0, followed by the names of active view options in their
        // list order.
        ArrayList<String> viewNames = new ArrayList<>();
        viewNames.add("Default");
        int viewCount = SpeechState.viewOptions.size();
        for (int i = 0; i < viewCount; i++) {
            Airspace option = (Airspace) SpeechState.viewOptions.get(i);
            if (option.active) {
                viewNames.add(option.name);
            }
        }
        Spinner viewsSpinner = findViewById(R.id.views_dropdown);
        viewsSpinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, viewNames));

        // Level names are saved by their text, so their order sets the positions used when
        // restoring: None 0, Minimal 1, Some 2, Complex 3.
        ArrayList<String> backgroundLevels = new ArrayList<>();
        backgroundLevels.add("None");
        backgroundLevels.add("Minimal");
        backgroundLevels.add("Some");
        backgroundLevels.add("Complex");
        ArrayAdapter<String> backgroundAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, backgroundLevels);
        backgroundSpinner.setAdapter(backgroundAdapter);

        // The rate is stored as a string; Float.parseFloat accepts the default "1.5f" with its f
        // suffix.
        String speechRate = prefs.getString(getString(R.string.PREF_SPEECH_RATE_KEY), "1.5f");
        TextView percentText = findViewById(R.id.percent);
        ConstraintLayout seekBarButton = findViewById(R.id.seekBarButton);
        TableRow seekBarRow = findViewById(R.id.seekBarRow);
        // The bar row is hidden and shown by tapping its header.
        seekBarButton.setOnClickListener(v -> {
            if (seekBarRow.getVisibility() != View.VISIBLE) {
                seekBarRow.setVisibility(View.VISIBLE);
                return;
            }
            seekBarRow.setVisibility(View.GONE);
        });
        // The stored speech rate maps linearly to the percentage shown next to the bar
        float ratePercent = (Float.parseFloat(speechRate) + 1.0344f) / 0.0179f;
        // The shown percent is rounded to a multiple of 5. For the default 1.5: (1.5 + 1.0344) /
        // 0.0179 is about 141.59, shown as 140.
        percentText.setText(String.valueOf(Math.round(ratePercent / 5.0f) * 5));
        // Progress is twice the percent above 100, truncated: 141.59 gives (141 - 100) * 2 = 82.
        rateBar.setProgress(((int) ratePercent - 100) * 2);
        rateBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Turns progress back into a percent in steps of 5: progress 82 rounds to 80,
                // halves to 40, adds 100 and rounds to 140. Progress 0 shows 100.
                String value = String.valueOf(Math.round((Math.round(seekBar.getProgress() / 5.0f) * 5 / 2 + 100) / 5.0f) * 5);
                percentText.setText(value);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                Map<String, Object> update = new HashMap<>();
                // Saves only when the drag ends, converting the shown percent back to a rate: 140
                // * 0.0179 - 1.0344 gives about 1.4716, and 100 gives about 0.7556.
                float rate = Integer.parseInt(percentText.getText().toString()) * 0.0179f - 1.0344f;
                update.put(getString(R.string.PREF_SPEECH_RATE_KEY), String.valueOf(rate));
                getPrefsEditor(SettingsActivity.this).putString(getString(R.string.PREF_SPEECH_RATE_KEY), String.valueOf(rate));
                getPrefsEditor(SettingsActivity.this).apply();
                PlaneEnglish.courseStore.updateUserProfile(update);
            }
        });

        // Pitch maps the stored low value to position 0, normal to 1 and any other value to 2,
        // with normal as the default.
        String pitch = prefs.getString(getString(R.string.PREF_SPEECH_PITCH_KEY), getString(R.string.PREF_DEFAULT_SPEECH_PITCH_NORMAL));
        if (pitch.equalsIgnoreCase(getString(R.string.PREF_DEFAULT_SPEECH_PITCH_LOW))) {
            pitchSpinner.setSelection(0);
        } else if (pitch.equalsIgnoreCase(getString(R.string.PREF_DEFAULT_SPEECH_PITCH_NORMAL))) {
            pitchSpinner.setSelection(1);
        } else {
            pitchSpinner.setSelection(2);
        }

        // "none" is position 0, "minimal" is 1, and every other value, including "full", is 2.
        String effects = prefs.getString(getString(R.string.PREF_ATC_EFFECTS_KEY), getString(R.string.PREF_ATC_EFFECTS_DEFAULT));
        if (effects.equalsIgnoreCase("none")) {
            effectsSpinner.setSelection(0);
        } else if (effects.equalsIgnoreCase("minimal")) {
            effectsSpinner.setSelection(1);
        } else {
            effectsSpinner.setSelection(2);
        }

        // The loop has no break, so if two view names match case-insensitively the last one is
        // selected.
        String viewType = prefs.getString(getString(R.string.PREF_VIEW_TYPE), getString(R.string.PREF_VIEWS_DEFAULT));
        if (viewType.equalsIgnoreCase("Default")) {
            viewsSpinner.setSelection(0);
        } else {
            for (int i = 0; i < viewNames.size(); i++) {
                if (viewType.equalsIgnoreCase(viewNames.get(i))) {
                    viewsSpinner.setSelection(i);
                }
            }
        }

        // Restoring the background level also syncs the radio chatter flag: "none" turns it off,
        // and a listed level turns it on; a stored value matching no level changes neither.
        String backgroundType = prefs.getString(getString(R.string.PREF_BACKGROUND_LESSONS_TYPE), getString(R.string.PREF_BACKGROUND_LESSONS_DEFAULT));
        if (backgroundType.equalsIgnoreCase("none")) {
            backgroundSpinner.setSelection(0);
            Map<String, Object> update = new HashMap<>();
            update.put(getString(R.string.PREF_RADIO_CHATTER_SWITCH), Boolean.FALSE);
            prefsEditor.putBoolean(getString(R.string.PREF_RADIO_CHATTER_SWITCH), false);
            PlaneEnglish.courseStore.updateUserProfile(update);
            prefsEditor.apply();
        } else {
            for (int i = 0; i < backgroundLevels.size(); i++) {
                if (backgroundType.equalsIgnoreCase(backgroundLevels.get(i))) {
                    backgroundSpinner.setSelection(i);
                    Map<String, Object> update = new HashMap<>();
                    update.put(getString(R.string.PREF_RADIO_CHATTER_SWITCH), Boolean.TRUE);
                    prefsEditor.putBoolean(getString(R.string.PREF_RADIO_CHATTER_SWITCH), true);
                    PlaneEnglish.courseStore.updateUserProfile(update);
                    prefsEditor.apply();
                }
            }
        }

        // Tolerance maps lenient to the limited chip, normal to the intermediate chip and any
        // other value to the native chip, with lenient as the default.
        String tolerance = prefs.getString(getString(R.string.PREF_MATCH_TOLERANCE_KEY), getString(R.string.PREF_TOLERANCE_LENIENT));
        if (tolerance.equalsIgnoreCase(getString(R.string.PREF_TOLERANCE_LENIENT))) {
            speechRecognitionGroup.check(R.id.settings_speech_recognition_limited);
        } else if (tolerance.equalsIgnoreCase(getString(R.string.PREF_TOLERANCE_NORMAL))) {
            speechRecognitionGroup.check(R.id.settings_speech_recognition_intermediate);
        } else {
            speechRecognitionGroup.check(R.id.settings_speech_recognition_native);
        }
        // The checked chip picks the stored tolerance; when neither the limited nor the
        // intermediate chip is checked, the strict value is saved.
        speechRecognitionGroup.setOnCheckedStateChangeListener(new ChipGroup.OnCheckedStateChangeListener() {
            public void onCheckedChanged(ChipGroup group, List<Integer> checkedIds) {
                Map<String, Object> update = new HashMap<>();
                if (checkedIds.contains(R.id.settings_speech_recognition_limited)) {
                    update.put(getString(R.string.PREF_MATCH_TOLERANCE_KEY), getString(R.string.PREF_TOLERANCE_LENIENT));
                    getPrefsEditor(SettingsActivity.this).putString(getString(R.string.PREF_MATCH_TOLERANCE_KEY), getString(R.string.PREF_TOLERANCE_LENIENT));
                } else if (checkedIds.contains(R.id.settings_speech_recognition_intermediate)) {
                    update.put(getString(R.string.PREF_MATCH_TOLERANCE_KEY), getString(R.string.PREF_TOLERANCE_NORMAL));
                    getPrefsEditor(SettingsActivity.this).putString(getString(R.string.PREF_MATCH_TOLERANCE_KEY), getString(R.string.PREF_TOLERANCE_NORMAL));
                } else {
                    update.put(getString(R.string.PREF_MATCH_TOLERANCE_KEY), getString(R.string.PREF_TOLERANCE_STRICT));
                    getPrefsEditor(SettingsActivity.this).putString(getString(R.string.PREF_MATCH_TOLERANCE_KEY), getString(R.string.PREF_TOLERANCE_STRICT));
                }
                getPrefsEditor(SettingsActivity.this).apply();
                PlaneEnglish.courseStore.updateUserProfile(update);
            }
        });

        // The dynamic ATC voice flag is local only, with no profile update.
        dynamicAtcVoiceSwitch.setChecked(prefs.getBoolean(context.getString(R.string.PREF_DYNAMIC_ATC_VOICE_KEY), false));
        dynamicAtcVoiceSwitch.setOnCheckedChangeListener((button, isChecked) -> {
            getPrefsEditor(SettingsActivity.this).putBoolean(getContext(SettingsActivity.this).getString(R.string.PREF_DYNAMIC_ATC_VOICE_KEY), isChecked);
            getPrefsEditor(SettingsActivity.this).apply();
        });

        // Besides saving the standard, sets PREF_SPEECH_STANDARD_KEY_CHANGED to true; the mismatch
        // with speechStandard is what onPause acts on.
        speechStandardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View view, int pos, long id) {
                Map<String, Object> update = new HashMap<>();
                update.put(getString(R.string.PREF_SPEECH_STANDARD_KEY), getSpeechStandardSpinner(SettingsActivity.this).getSelectedItem().toString());
                getPrefsEditor(SettingsActivity.this).putString(getString(R.string.PREF_SPEECH_STANDARD_KEY), getSpeechStandardSpinner(SettingsActivity.this).getSelectedItem().toString());
                getPrefsEditor(SettingsActivity.this).putBoolean(getString(R.string.PREF_SPEECH_STANDARD_KEY_CHANGED), true);
                getPrefsEditor(SettingsActivity.this).apply();
                PlaneEnglish.courseStore.updateUserProfile(update);
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Position 0, 1 or 2 saves the low, normal or high pitch value; any other position saves
        // nothing to the preference but still sends an empty profile update.
        pitchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View view, int pos, long id) {
                Map<String, Object> update = new HashMap<>();
                int selectedItemPosition = pitchSpinner.getSelectedItemPosition();
                if (selectedItemPosition == 0) {
                    update.put(getString(R.string.PREF_SPEECH_PITCH_KEY), getString(R.string.PREF_DEFAULT_SPEECH_PITCH_LOW));
                    getPrefsEditor(SettingsActivity.this).putString(getString(R.string.PREF_SPEECH_PITCH_KEY), getString(R.string.PREF_DEFAULT_SPEECH_PITCH_LOW));
                } else if (selectedItemPosition == 1) {
                    update.put(getString(R.string.PREF_SPEECH_PITCH_KEY), getString(R.string.PREF_DEFAULT_SPEECH_PITCH_NORMAL));
                    getPrefsEditor(SettingsActivity.this).putString(getString(R.string.PREF_SPEECH_PITCH_KEY), getString(R.string.PREF_DEFAULT_SPEECH_PITCH_NORMAL));
                } else if (selectedItemPosition == 2) {
                    update.put(getString(R.string.PREF_SPEECH_PITCH_KEY), getString(R.string.PREF_DEFAULT_SPEECH_PITCH_HIGH));
                    getPrefsEditor(SettingsActivity.this).putString(getString(R.string.PREF_SPEECH_PITCH_KEY), getString(R.string.PREF_DEFAULT_SPEECH_PITCH_HIGH));
                }
                getPrefsEditor(SettingsActivity.this).apply();
                PlaneEnglish.courseStore.updateUserProfile(update);
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Saves the view name at the selected position, which is "Default" for position 0.
        viewsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View view, int pos, long id) {
                Map<String, Object> update = new HashMap<>();
                int selectedItemPosition = viewsSpinner.getSelectedItemPosition();
                String selected = viewNames.get(selectedItemPosition);
                getPrefsEditor(SettingsActivity.this).putString(getString(R.string.PREF_VIEW_TYPE), selected);
                update.put(getString(R.string.PREF_VIEW_TYPE), selected);
                getPrefsEditor(SettingsActivity.this).apply();
                PlaneEnglish.courseStore.updateUserProfile(update);
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Saves the level name and ties radio chatter to it: "None" turns chatter off and any
        // other level turns it on.
        backgroundSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View view, int pos, long id) {
                Map<String, Object> update = new HashMap<>();
                int selectedItemPosition = getBackgroundSpinner(SettingsActivity.this).getSelectedItemPosition();
                String selected = backgroundLevels.get(selectedItemPosition);
                getPrefsEditor(SettingsActivity.this).putString(getString(R.string.PREF_BACKGROUND_LESSONS_TYPE), selected);
                update.put(getString(R.string.PREF_BACKGROUND_LESSONS_TYPE), selected);
                if (selected.equalsIgnoreCase("none")) {
                    update.put(getString(R.string.PREF_RADIO_CHATTER_SWITCH), Boolean.FALSE);
                    getPrefsEditor(SettingsActivity.this).putBoolean(getString(R.string.PREF_RADIO_CHATTER_SWITCH), false);
                } else {
                    update.put(getString(R.string.PREF_RADIO_CHATTER_SWITCH), Boolean.TRUE);
                    getPrefsEditor(SettingsActivity.this).putBoolean(getString(R.string.PREF_RADIO_CHATTER_SWITCH), true);
                }
                getPrefsEditor(SettingsActivity.this).apply();
                PlaneEnglish.courseStore.updateUserProfile(update);
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Positions 0, 1 and 2 store "none", "minimal" and "full", the same strings read back when
        // the screen is restored.
        effectsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View view, int pos, long id) {
                Map<String, Object> update = new HashMap<>();
                int selectedItemPosition = effectsSpinner.getSelectedItemPosition();
                if (selectedItemPosition == 0) {
                    update.put(getString(R.string.PREF_ATC_EFFECTS_KEY), "none");
                    getPrefsEditor(SettingsActivity.this).putString(getString(R.string.PREF_ATC_EFFECTS_KEY), "none");
                } else if (selectedItemPosition == 1) {
                    update.put(getString(R.string.PREF_ATC_EFFECTS_KEY), "minimal");
                    getPrefsEditor(SettingsActivity.this).putString(getString(R.string.PREF_ATC_EFFECTS_KEY), "minimal");
                } else if (selectedItemPosition == 2) {
                    update.put(getString(R.string.PREF_ATC_EFFECTS_KEY), "full");
                    getPrefsEditor(SettingsActivity.this).putString(getString(R.string.PREF_ATC_EFFECTS_KEY), "full");
                }
                getPrefsEditor(SettingsActivity.this).apply();
                PlaneEnglish.courseStore.updateUserProfile(update);
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Plays or stops the demo for the selected ATC voice; nothing happens while the spinner
        // has no selection.
        atcVoiceHearButton = findViewById(R.id.voice_atc_hear);
        atcVoiceHearButton.setOnClickListener(v -> {
            if (getAtcVoiceSpinner(SettingsActivity.this).getSelectedItem() != null) {
                playVoiceDemoFor(SettingsActivity.this, getAtcVoiceSpinner(SettingsActivity.this).getSelectedItem().toString());
            }
        });
        // Same toggle for the pilot voice spinner.
        pilotVoiceHearButton = findViewById(R.id.voice_pilot_hear);
        pilotVoiceHearButton.setOnClickListener(v -> {
            if (getPilotVoiceSpinner(SettingsActivity.this).getSelectedItem() != null) {
                playVoiceDemoFor(SettingsActivity.this, getPilotVoiceSpinner(SettingsActivity.this).getSelectedItem().toString());
            }
        });
    }

    /**
     * Engine callback: logs the status, sets English, and collects the offline English voices into
     * voiceNames before binding the voice spinners. Any exception, including from a failed engine,
     * shows an initialisation error toast instead.
     */
    public void onInit(int i) {
        try {
            AppLogger.log(logTag, "TTS initialized with status " + i);
            try {
                tts.setLanguage(Locale.ENGLISH);
            } catch (Exception exc) {
            }
            for (android.speech.tts.Voice v : tts.getVoices()) {
                // Keeps only voices that need no network and whose name contains "en-"; a voice
                // with an alias is keyed by that alias, others by their own name.
                if (!v.isNetworkConnectionRequired() && v.getName().contains("en-")) {
                    if (voiceAliases.containsKey(v.getName())) {
                        try {
                            voiceNames.put(voiceAliases.get(v.getName()), v.getName());
                        } catch (Exception exc) {
                        }
                    } else {
                        voiceNames.put(v.getName(), v.getName());
                    }
                }
            }
            populateVoiceSpinners();
        } catch (Exception exc) {
            Toast.makeText(context, getString(R.string.settings_voice_error_init), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * When the stored speech standard differs from the value read in onCreate, marks content as
     * updating and restarts at SplashActivity with a cleared task before pausing.
     */
    public void onPause() {
        if (!prefs.getString(getString(R.string.PREF_SPEECH_STANDARD_KEY), "FAA").equals(speechStandard)) {
            PlaneEnglish.contentManager.markUpdating();
            Intent intent = new Intent(context, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        super.onPause();
    }

    /**
     * Refreshes the profile name and enables the intermediate airport buttons in order: while the
     * departure is random all three are disabled, and each visible button means the slots after it
     * stay disabled until it is filled.
     */
    public void onResume() {
        super.onResume();
        if (SpeechState.userProfile != null && SpeechState.userProfile.get("Name") != null) {
            profileName.setText(SpeechState.userProfile.get("Name").toString());
            profileName.setVisibility(View.VISIBLE);
        } else {
            // Without a stored name the profile shows a generic user label built from a fixed
            // prefix.
            profileName.setText(String.format("%s User", "ARSim"));
            profileName.setVisibility(View.VISIBLE);
        }
        if (randomFromButton.getVisibility() == View.VISIBLE) {
            fromOneButton.setAlpha(0.2f);
            fromTwoButton.setAlpha(0.2f);
            fromThreeButton.setAlpha(0.2f);
            fromOneButton.setEnabled(false);
            fromTwoButton.setEnabled(false);
            fromThreeButton.setEnabled(false);
        } else if (fromOneButton.getVisibility() == View.VISIBLE) {
            fromOneButton.setAlpha(1f);
            fromOneButton.setEnabled(true);
            fromTwoButton.setAlpha(0.2f);
            fromThreeButton.setAlpha(0.2f);
            fromTwoButton.setEnabled(false);
            fromThreeButton.setEnabled(false);
        } else if (fromTwoButton.getVisibility() == View.VISIBLE) {
            fromOneButton.setAlpha(1f);
            fromOneButton.setEnabled(true);
            fromTwoButton.setAlpha(1f);
            fromTwoButton.setEnabled(true);
            fromThreeButton.setAlpha(0.2f);
            fromThreeButton.setEnabled(false);
        } else {
            // Reached when neither the random-departure button nor the first two step buttons are
            // visible; only the third button is re-enabled here.
            fromThreeButton.setAlpha(1f);
            fromThreeButton.setEnabled(true);
        }
    }

    /**
     * Reduces the airport set from buildAirportFilter to a set of idents, the form passed to
     * AirportActivity as the "filter" extra.
     */
    public HashSet getAirportFilter() {
        HashSet<Airport> airports = buildAirportFilter();
        HashSet<String> identifiers = new HashSet<String>();
        for (Airport airport : airports) {
            identifiers.add(airport.ident);
        }
        return identifiers;
    }

    /**
     * Collects every airport the content manager returns for an empty search, excluding airports
     * tagged "ifr" when the current reader matches the "IFR" code.
     */
    public HashSet buildAirportFilter() {
        HashSet<Airport> airports = new HashSet<Airport>();
        SearchFilter filter = new SearchFilter();
        if (SpeechState.reader != null && SpeechState.reader.matchesCode("IFR")) {
            filter.excludeTags.add("ifr");
        }
        airports.addAll(PlaneEnglish.contentManager.findAirports(filter));

        // If that search finds nothing, falls back to a query for one fixed airport ident, so the
        // picker still receives a filter; the result can still be empty if that lookup also fails.
        if (airports.isEmpty()) {
            SearchFilter backup = new SearchFilter();
            backup.query = "KLAF";
            airports.addAll(PlaneEnglish.contentManager.findAirports(backup));
        }
        return airports;
    }
}
