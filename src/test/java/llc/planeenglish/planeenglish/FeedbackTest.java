/*
 * Runs two lesson-to-feedback round trips on the sample content. The first answers a lesson step
 * with one word replaced, which leaves it scored below 100. It then opens the feedback screen from
 * the intent the lesson started for a result and marks the missed word correct. After handing the
 * result back by hand, it checks that the item's score rose and that the user's Firestore document
 * holds the exemption. The second closes a feedback screen and checks that its speech engine was
 * shut down. Each test stops the local server afterwards.
 */
package llc.planeenglish.planeenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.model.Answer;
import app.model.DownloadState;
import app.model.FacilityRecord;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import localserver.LocalServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * After an answer that missed a word, in a lesson started from its details, the feedback
 * screen opened from the lesson's feedback control lets the user mark the word correct; the lesson
 * takes the new score and saves the correction exemption in the user's document.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesOnDevice.class, instrumentedPackages = "com.google.android.gms.common")
public class FeedbackTest {
    @After
    public void stopServer() {
        // Runs after every test, including failed ones, so no server is left running into the next
        // test.
        LocalServer.stop();
    }

    @Test
    public void wordMarkedCorrectRaisesScoreAndSavesExemption() throws Exception {
        Context context = AppHost.device();
        AppHost.readyForLessons(context);
        // Corrections are offered in a module that has them on, the lesson started from its details
        // (open, as a free lesson is: no licence here).
        AppHost.lesson("Taxi to the runway").location = DownloadState.AVAILABLE;
        AssignmentActivity activity = AppHost.start(AppHost.lessonDetails(context, "VFR/Departure", "Lesson 1"));
        // The user signs in with an account (exemptions are not saved for an anonymous user), as
        // the login screen does, and the account has its document, which sign-up writes.
        FirebaseAuth.getInstance().signInWithCustomToken("e30." + Base64.encodeToString("{\"uid\":\"pilot-1\"}".getBytes(),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + ".sig");
        // No login screen runs here, so the test sets the app-wide user itself. The code below
        // reads the uid from this static.
        PlaneEnglish.currentUser = FirebaseAuth.getInstance().getCurrentUser();
        // Starts the document empty, so the correctionExemptions read at the end can only have
        // come from the feedback flow.
        FirebaseFirestore.getInstance().collection("users").document(PlaneEnglish.currentUser.getUid()).set(new HashMap<>());
        // Kept so that the score is read from this same item after the round trip, even if the
        // lesson's currentItem moves on.
        FacilityRecord current = activity.currentItem;
        activity.findViewById(R.id.script_box_speak).performClick();
        AppHost.settle(20);
        // Splits on runs of spaces and replaces the second-to-last word, so exactly one word is
        // wrong. For example, "a b c d" is said as "a b zzz d". The expected answer needs at least
        // two words, or the index falls below zero.
        String[] words = AppHost.expectedAnswer(activity).split(" +");
        words[words.length - 2] = "zzz";
        AppHost.say(activity, String.join(" ", words));
        int before = current.score;
        // The miss must cost points. Otherwise there is no room for the score to rise.
        assertTrue(before < 100);

        activity.findViewById(R.id.script_box_feedback_button).performClick();
        AppHost.settle(10);
        ShadowActivity.IntentForResult started = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        // The lesson must start the feedback screen for a result with this request code. The same
        // intent is passed to receiveResult below so that the code matches.
        assertEquals(4, started.requestCode);
        Activity feedback = Robolectric.buildActivity(FeedbackActivity.class, started.intent).setup().get();
        AppHost.settle(5);
        String missed = null;
        // Keeps the text of the last non-CORRECT answer. It stays null if every answer was
        // correct.
        for (Object key : activity.missedKeys) {
            if (((Answer) key).result != Answer.AnswerResult.CORRECT) missed = ((Answer) key).text;
        }
        List<TextView> shown = new ArrayList<>();
        collect(feedback.findViewById(R.id.help_situation_list), shown);
        // Clicks only views that show the missed word and have a click listener, so plain labels
        // with the same text are skipped.
        for (TextView word : shown) {
            if (word.getText().toString().equals(missed) && word.hasOnClickListeners()) word.performClick();
        }
        AppHost.settle(5);
        feedback.findViewById(R.id.feedback_selected_word_mark_correct).performClick();
        feedback.findViewById(R.id.feedback_toolbar_back).performClick();
        AppHost.settle(5);
        // Robolectric does not return results between activities on its own. This passes the
        // feedback screen's result code and intent to the lesson's result handler.
        Shadows.shadowOf(activity).receiveResult(started.intent, Shadows.shadowOf(feedback).getResultCode(),
                Shadows.shadowOf(feedback).getResultIntent());
        AppHost.settle(10);

        assertTrue(current.score > before);
        Task<DocumentSnapshot> user = FirebaseFirestore.getInstance().collection("users")
                .document(PlaneEnglish.currentUser.getUid()).get();
        AppHost.settle(5);
        // The exemption is kept as a list of maps. The keyword is lower-cased, and the count comes
        // back as a Firestore integer, hence the Number cast.
        List<Map> exemptions = (List<Map>) user.getResult().get("correctionExemptions");
        assertEquals(missed.toLowerCase(), exemptions.get(0).get("keyword"));
        assertEquals(1L, ((Number) exemptions.get(0).get("markedCorrectCount")).longValue());
    }

    @Test
    public void closedFeedbackShutsDownItsSpeechEngine() throws Exception {
        Context context = AppHost.device();
        AppHost.readyForLessons(context);
        AssignmentActivity activity = AppHost.start(AppHost.lessonDetails(context, "BASICS/Radio-Basics", "Lesson 1"));
        activity.findViewById(R.id.script_box_speak).performClick();
        AppHost.settle(20);
        AppHost.say(activity, AppHost.expectedAnswer(activity));
        activity.findViewById(R.id.script_box_feedback_button).performClick();
        AppHost.settle(10);
        ActivityController<FeedbackActivity> feedback = Robolectric.buildActivity(FeedbackActivity.class,
                Shadows.shadowOf(activity).getNextStartedActivityForResult().intent).setup();
        // Taken right after the feedback screen is set up, so it is the most recently created
        // engine.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Closed while nothing is spoken, the usual case.
        feedback.get().findViewById(R.id.feedback_toolbar_back).performClick();
        // Drives the screen through onDestroy. The engine must be shut down by then.
        feedback.destroy();
        assertTrue(Shadows.shadowOf(tts).isShutdown());
    }

    /**
     * Walks the tree depth-first, parent before children. Buttons are collected too, since they
     * are TextViews.
     */
    private static void collect(View view, List<TextView> into) {
        if (view instanceof TextView) into.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), into);
        }
    }
}
