package llc.planeenglish.planeenglish;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import app.generator.SpeechState;
import app.model.Airport;
import app.model.Assignment;
import app.model.FacilityRecord;
import app.model.ReportStore;
import app.model.ScenarioState;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import localserver.LocalServer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/**
 * The device's part for the tests: a device id, media that plays, the looper's time passing, and
 * the app started from its launcher (the local server must be running).
 */
final class AppHost {
    private AppHost() {
    }

    static Context device() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        return context;
    }

    /** A device whose last user signed out, with no settings read yet, and the local server started. */
    static Context signedOutDevice() throws Exception {
        Context context = device();
        FirebaseAuth.getInstance().signOut();
        SpeechState.userProfile = null;
        LocalServer.start(context);
        return context;
    }

    static void completeSetup(Context context) {
        context.getSharedPreferences(context.getString(R.string.PE_PREFERENCES), 0).edit()
                .putBoolean(context.getString(R.string.PREF_INITIAL_SETUP_COMPLETE), true).commit();
    }

    /** An e-mail account (password "secret12") with the user document a sign-up writes, made through the Firebase Auth stand-in and signed in; returns its address. */
    static String emailUser(Map<String, Object> document) {
        String email = "pat" + System.nanoTime() + "@example.com";
        FirebaseAuth.getInstance().signInAnonymously();
        FirebaseAuth.getInstance().getCurrentUser().linkWithCredential(EmailAuthProvider.getCredential(email, "secret12"));
        document.put("Email", email);
        document.put("Source", "PlaneEnglish");
        FirebaseFirestore.getInstance().collection("users").document(FirebaseAuth.getInstance().getCurrentUser().getUid()).set(document);
        return email;
    }

    /** A pilot signed in with an email account and a user document, as a sign-up leaves them; returns the uid. */
    static String signInPilot() {
        FirebaseAuth.getInstance().signOut();
        emailUser(new HashMap<>(Map.of("Name", "Pat Pilot")));
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** Starts the launcher and returns the first activity it opens. */
    static Intent launch() throws InterruptedException {
        return launch(null);
    }

    /** Starts the launcher with the intent its caller sends and returns the first activity it opens. */
    static Intent launch(Intent intent) throws InterruptedException {
        Activity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        for (int i = 0; i < 400 && Shadows.shadowOf(splash).peekNextStartedActivity() == null; i++) {
            settle(1);
        }
        return Shadows.shadowOf(splash).getNextStartedActivity();
    }

    /** The device set up for lesson runs (voices chosen, tutorial seen, microphone allowed) and the launcher run. */
    static void readyForLessons(Context context) throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        completeSetup(context);
        context.getSharedPreferences(context.getString(R.string.PE_PREFERENCES), 0).edit()
                .putBoolean(context.getString(R.string.PREF_TUTORIAL_ASSIGNMENT_COMPLETE), true)
                .putString(context.getString(R.string.PREF_ATC_VOICE_KEY), "en-us-x-sfg-local")
                .putString(context.getString(R.string.PREF_PILOT_VOICE_KEY), "en-us-x-tpd-local").commit();
        for (String voice : new String[]{"en-us-x-sfg-local", "en-us-x-tpd-local"}) {
            ShadowTextToSpeech.addVoice(new Voice(voice, Locale.US, 400, 200, false, new HashSet<>()));
        }
        LocalServer.start(context);
        launch();
    }

    static Assignment basicsLesson() {
        ReportStore store = PlaneEnglish.contentManager.getContent();
        for (Object unit : store.groupLists) {
            for (Object each : (List) unit) {
                if (((Assignment) each).hasMember(store.getGroup("BASICS"))) return (Assignment) each;
            }
        }
        return null;
    }

    /** A lesson of the content, by name. */
    static Assignment lesson(String name) {
        for (Object each : PlaneEnglish.contentManager.getContent().search(null)) if (((Assignment) each).name.equals(name)) return (Assignment) each;
        return null;
    }

    /** The details of a lesson, opened from its row ("Lesson 1") in the module that a unit's link ("VFR/Departure") opens from the dashboard. */
    static Activity lessonDetails(Context context, String unitAndModule, String row) throws InterruptedException {
        Robolectric.buildActivity(MainActivityDashboard.class, new Intent(context, MainActivityDashboard.class)
                .putExtra("deepLink", "https://m.skycoach.example/unit/" + unitAndModule)).setup();
        settle(40);
        Activity modules = Robolectric.buildActivity(LessonListActivity.class, nextStarted()).setup().get();
        settle(20);
        View rowView = shown(modules.findViewById(R.id.group_list_recycler), row);
        while (!(rowView.getParent() instanceof RecyclerView)) rowView = (View) rowView.getParent();
        rowView.performClick();
        Activity details = Robolectric.buildActivity(LessonDetailsActivity.class, nextStarted()).setup().get();
        settle(20);
        return details;
    }

    /** Taps Start on a lesson's details and returns the lesson it opens, its speech engine ready. */
    static AssignmentActivity start(Activity details) throws InterruptedException {
        details.findViewById(R.id.start_lesson_button).performClick();
        return ready(Robolectric.buildActivity(AssignmentActivity.class, nextStarted()).setup().get());
    }

    private static Intent nextStarted() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the lesson as LessonDetailFragment starts a BASICS lesson, its speech engine ready. */
    static AssignmentActivity startLesson(Context context, Assignment lesson) throws InterruptedException {
        ReportStore store = PlaneEnglish.contentManager.getContent();
        ScenarioState configuration = new ScenarioState();
        configuration.setFromAirport(SpeechState.pending.get(0));
        configuration.setPrompt(store.ownerName);
        configuration.setIndex(store.entryCount);
        configuration.setItems(store.orderedList);
        configuration.setHoldShort(true);
        ArrayList<Assignment> set = new ArrayList<>();
        set.add(lesson);
        Intent intent = new Intent(context, AssignmentActivity.class);
        intent.putExtra("assignmentSet", set);
        intent.putExtra("configuration", configuration);
        return ready(Robolectric.buildActivity(AssignmentActivity.class, intent).setup().get());
    }

    /** The lesson just opened, its speech engine ready. */
    static AssignmentActivity ready(AssignmentActivity activity) throws InterruptedException {
        Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        settle(20);
        return activity;
    }

    /** The phone turned: the system recreates the screen, and this returns the new one. */
    static <T extends Activity> T rotate(T screen) throws InterruptedException {
        screen.recreate();
        settle(10);
        for (Activity each : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (each.getClass() == screen.getClass()) return (T) each;
        }
        return null;
    }

    /** The pilot records and the recogniser hears words; the item is scored. */
    static void say(AssignmentActivity activity, String words) throws InterruptedException {
        activity.findViewById(R.id.script_box_record).performClick();
        settle(10);
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(words)));
        Shadows.shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        settle(30);
    }

    /** The current item's first expected answer, as the pilot says it. */
    static String expectedAnswer(AssignmentActivity activity) {
        return SpeechState.engine.render((String[]) activity.currentItem.categories.get(0), FacilityRecord.TextVariant.SPOKEN)
                .replace(" ,", "").replace(" .", "");
    }

    /** Each item of the current lesson, from the current one on: ATC speaks, the pilot says the expected answer, next. */
    static void answerLesson(AssignmentActivity activity) throws InterruptedException {
        for (int i = activity.assignment.questions.size(); i > 0; i--) {
            activity.findViewById(R.id.script_box_speak).performClick();
            settle(20);
            say(activity, expectedAnswer(activity));
            activity.findViewById(R.id.script_box_next).performClick();
            settle(30);
        }
    }

    /** A finger's tap at the centre of view, sent through its window: a control with no width, or disabled, takes no click. */
    static void tap(View view) throws InterruptedException {
        settle(1);
        float[] at = {view.getWidth() / 2f, view.getHeight() / 2f};
        for (View each = view; each.getParent() instanceof View; each = (View) each.getParent()) {
            each.getMatrix().mapPoints(at);
            at[0] += each.getLeft() - ((View) each.getParent()).getScrollX();
            at[1] += each.getTop() - ((View) each.getParent()).getScrollY();
        }
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0], at[1], 0));
        }
        settle(1);
    }

    /** Taps the positive button of the dialog shown last. */
    static void confirm() throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(10);
    }

    /** The text of the text view with the given id under root. */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The visible text view under view that shows text, or null. */
    static TextView shown(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = shown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The texts that the shown text views under view show, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /** Fails unless a visible text view under view shows text and is laid out with a size; returns it. */
    static TextView showsOnScreen(View view, String text) {
        TextView found = shown(view, text);
        if (found == null || found.getWidth() == 0 || found.getHeight() == 0) throw new AssertionError("not on screen: " + text);
        return found;
    }

    static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }
}
