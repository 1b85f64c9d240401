/*
 * Robolectric tests that drive the settings and account screens a signed-in pilot opens from the
 * dashboard, against a local server started before each test and stopped after it. Each test
 * clicks a dashboard icon, builds the activity from the captured intent, acts on its views and
 * dialogs, then checks shared preferences and the pilot's Firestore documents. The helpers share
 * one pattern: drain the activity's queue of started intents, act, then read the next one, so the
 * intent they return is the one that action produced. The config shadows GoogleApiAvailability
 * with PlayServicesOnDevice, instruments the gms common package so that shadow can take effect,
 * and fixes the screen size.
 */
package llc.planeenglish.planeenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static llc.planeenglish.planeenglish.AppHost.confirm;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;


import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import com.google.android.material.chip.ChipGroup;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import app.generator.SpeechState;
import app.model.Airport;
import java.util.HashMap;
import java.util.Map;
import localserver.LocalServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** Settings and account, opened from the dashboard's settings and account icons by a signed-in pilot. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesOnDevice.class, instrumentedPackages = "com.google.android.gms.common", qualifiers = "w411dp-h891dp")
public class SettingsTest {
    /**
     * Device context from AppHost, used to start the server, open preferences and resolve resource
     * keys.
     */
    private Context context;
    /**
     * Preferences file named by R.string.PE_PREFERENCES, opened with mode 0 (private).
     */
    private SharedPreferences prefs;
    /**
     * Signed-in pilot's id, used as the document id under users and user_deletion_requests and
     * inside licence and metric ids.
     */
    private String uid;
    /**
     * Reassigned by tests that rebuild the dashboard after changing setup or sign-in.
     */
    private MainActivityDashboard dashboard;

    /**
     * Sign-in comes before the dashboard is built, so it launches as the signed-in pilot.
     */
    @Before
    public void signedInOnTheDashboard() throws Exception {
        context = AppHost.device();
        LocalServer.start(context);
        AppHost.completeSetup(context);
        uid = AppHost.signInPilot();
        dashboard = Robolectric.buildActivity(MainActivityDashboard.class, AppHost.launch()).setup().get();
        AppHost.settle(20);
        prefs = context.getSharedPreferences(context.getString(R.string.PE_PREFERENCES), 0);
    }

    @After
    public void stopServer() {
        LocalServer.stop();
    }

    @Test
    public void settingsAreSavedAndTheHistoryAndAccountRowsWork() throws Exception {
        SettingsActivity settings = (SettingsActivity) open(dashboard, R.id.setting_icon, SettingsActivity.class);
        // The shadow TTS engine never reports ready by itself, so the test calls the screen's init
        // listener with SUCCESS before using the voice spinner.
        Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Spinner pilotVoice = settings.findViewById(R.id.voice_pilot_spinner);
        // Picks "James" by its position in the adapter rather than a fixed index, so the order of
        // voices does not matter.
        pilotVoice.setSelection(((ArrayAdapter) pilotVoice.getAdapter()).getPosition("James"));
        ((ChipGroup) settings.findViewById(R.id.settings_speech_recognition_group)).check(R.id.settings_speech_recognition_native);
        ((ChipGroup) settings.findViewById(R.id.settings_lesson_scoring_group)).check(R.id.settings_lesson_scoring_high_accuracy);
        // The "type" extra on the picker intent tells the settings screen which airport field a
        // result is for.
        Intent picker = tapped(settings, AppHost.showsOnScreen(settings.findViewById(R.id.expand_layout), "Random departure"));
        assertEquals("from", picker.getStringExtra("type"));
        // Both pending airports are used below, so SpeechState.pending must hold at least two
        // entries here.
        Airport airport = SpeechState.pending.get(0);
        Shadows.shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("airport", airport).putExtra("type", "from"));
        // The later check expects the pending(0) ident in the departure preference, so this
        // "from_one" result must not overwrite the "from" choice.
        Shadows.shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("airport", SpeechState.pending.get(1)).putExtra("type", "from_one"));
        picker = tapped(settings, AppHost.showsOnScreen(settings.findViewById(R.id.expand_layout), "Random destination"));
        assertEquals("to", picker.getStringExtra("type"));
        // After the "from" result, the departure detail shows the ident and short name on two
        // lines.
        AppHost.showsOnScreen(settings.findViewById(R.id.assignment_options_airport_detail_from_layout), airport.ident + "\n" + airport.shortName);
        Shadows.shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("airport", SpeechState.pending.get(1)).putExtra("type", "to"));
        // Values are checked only after leaving the screen and settling.
        settings.onBackPressed();
        AppHost.settle(5);

        assertEquals("James", prefs.getString(key(R.string.PREF_PILOT_VOICE_KEY), null));
        // The high-accuracy chip is stored as the strict tolerance key.
        assertEquals(key(R.string.PREF_TOLERANCE_STRICT), prefs.getString(key(R.string.PREF_MATCH_TOLERANCE_KEY), null));
        assertTrue(prefs.getBoolean(key(R.string.PREF_SPEECH_RECOGNITION_CLOUD), false));
        assertEquals(airport.ident, prefs.getString(key(R.string.PREF_CHOSEN_AIRPORT_FROM), null));
        assertEquals(SpeechState.pending.get(1).ident, prefs.getString(key(R.string.PREF_CHOSEN_AIRPORT_TO), null));
        // The same choices also reach the pilot's users document.
        Map<String, Object> profile = userDocument();
        assertEquals("James", profile.get(key(R.string.PREF_PILOT_VOICE_KEY)));
        assertEquals(key(R.string.PREF_TOLERANCE_STRICT), profile.get(key(R.string.PREF_MATCH_TOLERANCE_KEY)));

        settings = (SettingsActivity) open(dashboard, R.id.setting_icon, SettingsActivity.class);
        settings.findViewById(R.id.settings_reset_tutorials).performClick();
        // The default passed is true, so this passes only if the reset writes false, not if the
        // key is merely absent.
        assertFalse(prefs.getBoolean(key(R.string.PREF_TUTORIAL_NAV_COMPLETE), true));
        SpeechState.wordCorrections.put("niner", new app.model.NamedCounter("niner"));
        // Seeds a correction and an exemption so the reset can be seen clearing both the local map
        // and the Firestore field.
        FirebaseFirestore.getInstance().collection("users").document(uid).update("correctionExemptions", new HashMap<>(Map.of("niner", 1)));
        settings.findViewById(R.id.settings_reset_corrected_words).performClick();
        confirm();
        assertTrue(SpeechState.wordCorrections.isEmpty());
        assertFalse(userDocument().containsKey("correctionExemptions"));
        assertEquals(context.getString(R.string.settings_reset_corrected_keywords_done), ShadowToast.getTextOfLatestToast());

        // Metric belongs to this pilot and starts with deleted false, so deleting history must
        // flip it to true.
        String metric = "metric-" + uid;
        FirebaseFirestore.getInstance().collection("metrics").document(metric)
                .set(new HashMap<>(Map.of("user_id", uid, "product", "ARSim", "deleted", false)));
        assertEquals(SplashActivity.class.getName(), started(settings, R.id.settings_restore_history).getComponent().getClassName());
        settings.findViewById(R.id.settings_delete_history).performClick();
        confirm();
        // Compares with Boolean true, so a missing field (null) fails.
        assertEquals(true, FirebaseFirestore.getInstance().collection("metrics").document(metric).get().getResult().get("deleted"));
        assertTrue(PlaneEnglish.assignmentStats.isEmpty() && PlaneEnglish.assignmentHistory.isEmpty());

        Intent airports = started(settings, R.id.settings_view_airports);
        assertEquals(AirportActivity.class.getName(), airports.getComponent().getClassName());
        // Extras may be null; this null-safe read lets both no extras and no filter pass.
        assertNull(airports.getExtras() == null ? null : airports.getExtras().get("filter"));

        // Seeds fly stats so logout can be seen clearing them.
        PlaneEnglish.flyStats.put("KRHV-KPAO", new app.model.FlightPlan());
        settings.findViewById(R.id.action_logout).performClick();
        assertEquals(SplashActivity.class.getName(), confirmed(settings).getComponent().getClassName());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Logout removes the setup flag itself, not just resets it.
        assertFalse(prefs.contains(key(R.string.PREF_INITIAL_SETUP_COMPLETE)));
        assertTrue(PlaneEnglish.pendingItems.isEmpty() && SpeechState.userProfile.isEmpty() && PlaneEnglish.flyStats.isEmpty());

        // Setup runs again but sign-in does not, so the rebuilt settings screen offers sign-in,
        // which starts LoginActivity.
        AppHost.completeSetup(context);
        dashboard = Robolectric.buildActivity(MainActivityDashboard.class, AppHost.launch()).setup().get();
        settings = (SettingsActivity) open(dashboard, R.id.setting_icon, SettingsActivity.class);
        assertEquals(LoginActivity.class.getName(), started(settings, R.id.action_sign_in).getComponent().getClassName());
    }

    /**
     * Two unexpired licences for this pilot give the content spinner two choices; switching must
     * restart the app through SplashActivity.
     */
    @Test
    public void choosingAnotherLicensedContentRestartsThroughTheLauncher() throws Exception {
        // institution licences the licence server granted earlier, one for the sample school and one for a second school
        FirebaseFirestore store = FirebaseFirestore.getInstance();
        // MESA's institution document; it is stored with Show_Other_Content false.
        store.collection("institutions").document("MESA").set(new HashMap<>(Map.of("Name", "Mesa Aero", "Directory", "Mesa", "Show_Other_Content", false)));
        for (String school : new String[]{"PRAIRIE", "MESA"}) {
            // Expiry is 30 days ahead: 30L × 24 × 3600 × 1000 = 2,592,000,000 ms, more than int
            // holds, hence the long literal.
            store.collection("licenses").document(school + "-" + uid).set(new HashMap<>(Map.of("User", uid, "Institution", school,
                    "Source", "CODE", "Expires", new java.util.Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000))));
        }
        AppHost.completeSetup(context);
        dashboard = Robolectric.buildActivity(MainActivityDashboard.class, AppHost.launch()).setup().get();
        SettingsActivity settings = (SettingsActivity) open(dashboard, R.id.setting_icon, SettingsActivity.class);
        Spinner content = settings.findViewById(R.id.select_content_spinner);
        // One entry per licence.
        assertEquals(2, content.getAdapter().getCount());
        // Whichever school is not selected now is the one the switch should store.
        String other = content.getSelectedItem().equals("MESA") ? "PRAIRIE" : "MESA";
        while (Shadows.shadowOf(settings).getNextStartedActivity() != null) ;
        // Flips the selection (0 → 1, anything else → 0) after draining earlier starts, so the
        // next started intent comes from this change.
        content.setSelection(content.getSelectedItemPosition() == 0 ? 1 : 0);
        assertEquals(SplashActivity.class.getName(), Shadows.shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertEquals(other, prefs.getString(key(R.string.PREF_CONTENT_DISPLAY_KEY), null));
    }

    @Test
    public void accountSavesTheProfileAndOffersItsActions() throws Exception {
        AccountActivity account = (AccountActivity) open(dashboard, R.id.account_icon, AccountActivity.class);
        ((SwitchCompat) account.findViewById(R.id.enableNotificationsSwitch)).setChecked(false);
        AppHost.settle(5);
        assertFalse(prefs.getBoolean(key(R.string.PREF_NOTIFICATIONS_SWITCH), true));
        assertEquals(false, userDocument().get(key(R.string.PREF_NOTIFICATIONS_SWITCH)));

        account.findViewById(R.id.btn_change_password).performClick();
        AlertDialog change = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText current = change.findViewById(R.id.change_password_current_password);
        // A wrong current password keeps the dialog open and sets an error on the field; the
        // second try uses "secret12", which the test expects to be accepted and close the dialog.
        current.setText("wrong-one");
        ((EditText) change.findViewById(R.id.change_password_new_password)).setText("newsecret1");
        ((EditText) change.findViewById(R.id.change_password_confirm_new_password)).setText("newsecret1");
        change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(5);
        // getError returns a CharSequence, so it is turned into a String to compare.
        assertEquals(context.getString(R.string.signup_incorrect_password), String.valueOf(current.getError()));
        current.setText("secret12");
        change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(5);
        assertFalse(change.isShowing());

        account.findViewById(R.id.btn_request_account_deletion).performClick();
        AlertDialog deletion = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) deletion.findViewById(R.id.delete_account_confirm)).setText("DELETE");
        deletion.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(5);
        assertEquals("NEW", FirebaseFirestore.getInstance().collection("user_deletion_requests").document(uid).get().getResult().get("Status"));

        assertEquals(AboutActivity.class.getName(), started(account, R.id.settings_about).getComponent().getClassName());
        // The blog row starts an intent whose data is the blog URL resource.
        assertEquals(context.getString(R.string.settings_blog_url), started(account, R.id.settings_blog).getDataString());
        account.findViewById(R.id.settings_feedback).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.user_feedback_dialog_option_negative).performClick();
        assertTrue(confirmed(account).getDataString().startsWith("mailto:"));
        assertEquals(SplashActivity.class.getName(), started(account, R.id.settings_updates).getComponent().getClassName());
        // Checking for updates sets this flag and restarts through SplashActivity.
        assertTrue(prefs.getBoolean("manual_check_for_updates", false));

        ((EditText) account.findViewById(R.id.signup_name)).setText("Robin Pilot");
        // Saving writes the name to the users document and finishes the screen.
        account.findViewById(R.id.btn_save_profile).performClick();
        assertEquals("Robin Pilot", userDocument().get("Name"));
        assertTrue(account.isFinishing());
    }

    @Test
    public void theAccountScreenShowsItsProfileAgainAfterARotation() throws Exception {
        // Keeps the controller, not just the activity, so it can be recreated.
        org.robolectric.android.controller.ActivityController<AccountActivity> account =
                Robolectric.buildActivity(AccountActivity.class, started(dashboard, R.id.account_icon)).setup();
        AppHost.settle(10);
        // Recreating stands for a rotation; the save button must still be shown afterwards.
        account.recreate();
        AppHost.settle(10);
        assertTrue(account.get().findViewById(R.id.btn_save_profile).isShown());
    }

    @Test
    public void theEmailChoiceSavedOnTheAccountScreenShowsWhenItOpensAgain() throws Exception {
        AccountActivity account = (AccountActivity) open(dashboard, R.id.account_icon, AccountActivity.class);
        CheckBox emails = account.findViewById(R.id.signup_email_communications_agree);
        // Flips whatever the current state is, so the test works with either default.
        boolean chosen = !emails.isChecked();
        emails.setChecked(chosen);
        account.findViewById(R.id.btn_save_profile).performClick();
        // A new activity is built, so the checkbox can only show the choice if it was saved and
        // read back.
        account = (AccountActivity) open(dashboard, R.id.account_icon, AccountActivity.class);
        assertEquals(chosen, ((CheckBox) account.findViewById(R.id.signup_email_communications_agree)).isChecked());
    }

    @Test
    public void loggingOutFromTheAccountScreenLeavesNoFlyStatsForTheNextUser() throws Exception {
        AccountActivity account = (AccountActivity) open(dashboard, R.id.account_icon, AccountActivity.class);
        // Seeds fly stats so logout from the account screen can be seen clearing them.
        PlaneEnglish.flyStats.put("KRHV-KPAO", new app.model.FlightPlan());
        account.findViewById(R.id.btn_logout).performClick();
        assertEquals(SplashActivity.class.getName(), confirmed(account).getComponent().getClassName());
        assertTrue(PlaneEnglish.flyStats.isEmpty());
    }

    /** Clicks the icon on the dashboard and opens the screen it starts. */
    private static Activity open(Activity from, int icon, Class<? extends Activity> expected) throws Exception {
        // Fails here if the icon starts a different screen than expected.
        Intent started = started(from, icon);
        assertEquals(expected.getName(), started.getComponent().getClassName());
        // The screen is built from the very intent the click produced, so its extras reach the
        // activity.
        Activity opened = Robolectric.buildActivity(expected, started).setup().get();
        AppHost.settle(10);
        return opened;
    }

    /** The screen a click on the view starts (screens started before it, such as the dashboard's offer, are passed over). */
    private static Intent started(Activity activity, int view) throws Exception {
        while (Shadows.shadowOf(activity).getNextStartedActivity() != null) ;
        // Started intents were drained first, so the next one read is this click's, or null if it
        // starts nothing.
        activity.findViewById(view).performClick();
        AppHost.settle(10);
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    /** The screen a tap through the window on view starts, once the pilot has scrolled it onto the screen. */
    private static Intent tapped(Activity activity, View view) throws Exception {
        while (Shadows.shadowOf(activity).getNextStartedActivity() != null) ;
        // Settles before scrolling so the view has its laid-out size.
        AppHost.settle(10);
        // The rectangle is in the view's own coordinates and covers all of it; true asks for an
        // immediate scroll.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        AppHost.tap(view);
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    /** The screen the latest dialog's positive button starts. */
    private static Intent confirmed(Activity activity) throws Exception {
        while (Shadows.shadowOf(activity).getNextStartedActivity() != null) ;
        // Earlier starts were drained, so the intent returned is the one confirm() leads to.
        confirm();
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    private Map<String, Object> userDocument() {
        // The result is read straight away; Task.getResult throws if the read has not completed,
        // and getData is null when the document does not exist.
        return FirebaseFirestore.getInstance().collection("users").document(uid).get().getResult().getData();
    }

    private String key(int id) {
        // Resolves a string resource, used both as a preference key and as a Firestore field name.
        return context.getString(id);
    }
}
