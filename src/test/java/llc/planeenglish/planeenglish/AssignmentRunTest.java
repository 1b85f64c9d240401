package llc.planeenglish.planeenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import app.generator.SpeechState;
import app.model.Answer;
import app.model.Assignment;
import app.model.DownloadState;
import app.model.FacilityRecord;
import app.model.ScenarioState;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import java.util.ArrayList;
import java.util.List;
import llc.planeenglish.planeenglish.Data.FileObjectStore;
import localserver.LocalServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * A lesson started with the extras its lesson screen passes speaks each ATC line, scores the
 * spoken answer, ends in the results dialog and saves the attempt; a lesson outside BASICS started
 * from its details is generated at an airport, its call sign and script box whole on a phone's
 * screen; a wrong answer earns none of the words the sample tolerates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesOnDevice.class, instrumentedPackages = "com.google.android.gms.common", qualifiers = "w411dp-h891dp")
public class AssignmentRunTest {
    @After
    public void stopServer() {
        LocalServer.stop();
    }

    @Test
    public void lessonSpeaksScoresFinishesAndSaves() throws Exception {
        Context context = AppHost.device();
        AppHost.readyForLessons(context);
        Assignment lesson = AppHost.basicsLesson();
        AssignmentActivity activity = AppHost.startLesson(context, lesson);
        ShadowTextToSpeech speech = Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());

        for (int item = 0; item < lesson.questions.size(); item++) {
            FacilityRecord current = activity.currentItem;
            // the item speaks its ATC line as it shows, the first one too
            assertEquals(SpeechState.engine.render(current.options, FacilityRecord.TextVariant.PRONUNCIATION), speech.getLastSpokenText());
            activity.findViewById(R.id.script_box_speak).performClick();
            AppHost.settle(20);
            assertEquals(SpeechState.engine.render(current.options, FacilityRecord.TextVariant.PRONUNCIATION), speech.getLastSpokenText());

            AppHost.say(activity, AppHost.expectedAnswer(activity));
            assertEquals(100, current.score);

            activity.findViewById(R.id.script_box_next).performClick();
            AppHost.settle(30);
        }

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(PlaneEnglish.assignmentStats.containsKey(lesson.id));
        assertNotNull(FileObjectStore.readObject(context, context.getString(R.string.PREF_ASSIGNMENT_STATS_KEY)));
        Task<QuerySnapshot> metrics = FirebaseFirestore.getInstance().collection("metrics")
                .whereEqualTo("assignment_id", lesson.id.toString()).get();
        AppHost.settle(5);
        assertEquals(1, metrics.getResult().size());
    }

    @Test
    public void lessonOutsideBasicsStartedFromItsDetailsIsGeneratedAtAnAirport() throws Exception {
        Context context = AppHost.device();
        AppHost.readyForLessons(context);
        SpeechState.scenarioChoices = new ScenarioState(); // no departure airport chosen in the settings
        AppHost.lesson("Taxi to the runway").location = DownloadState.AVAILABLE; // open, as a free lesson is
        AssignmentActivity activity = AppHost.start(AppHost.lessonDetails(context, "VFR/Departure", "Lesson 1"));
        ShadowTextToSpeech speech = Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());

        assertNotNull(activity.appState.getFromAirport());
        AppHost.tap(activity.findViewById(R.id.script_box_speak));
        AppHost.settle(20);
        assertTrue(speech.getLastSpokenText(), speech.getLastSpokenText().contains(" runway ") && !speech.getLastSpokenText().contains("%"));
        // On a phone, with the timer row shown: the call sign the pilot reads back, and the whole
        // labels under SEE and MIC.
        View screen = activity.getWindow().getDecorView();
        AppHost.showsOnScreen(screen, ((TextView) activity.findViewById(R.id.call_sign_view)).getText().toString());
        for (int label : new int[]{R.id.script_box_see_atc_entity, R.id.script_box_see_res_entity}) {
            TextView shown = AppHost.showsOnScreen(screen, ((TextView) activity.findViewById(label)).getText().toString());
            Rect onScreen = new Rect();
            assertTrue(shown.getText().toString(), shown.getGlobalVisibleRect(onScreen) && onScreen.height() == shown.getHeight());
        }
    }

    @Test
    public void wrongAnswerEarnsNoToleratedWord() throws Exception {
        Context context = AppHost.device();
        AppHost.readyForLessons(context);
        // The altimeter readback, started again until its setting is read with "niner", a word the
        // sample tolerates; the answer is another request.
        Activity details = AppHost.lessonDetails(context, "BASICS/Radio-Basics", "Lesson 2");
        AssignmentActivity activity = AppHost.start(details);
        for (int i = 0; i < 20 && !AppHost.expectedAnswer(activity).contains("niner"); i++) activity = AppHost.start(details);
        activity.findViewById(R.id.script_box_speak).performClick();
        AppHost.settle(20);
        AppHost.say(activity, "request taxi to the fuel pumps please");

        List<Answer.AnswerResult> niners = new ArrayList<>();
        for (Object key : activity.missedKeys) if (((Answer) key).text.equals("niner")) niners.add(((Answer) key).result);
        assertFalse(niners.isEmpty());
        assertFalse(niners.toString(), niners.contains(Answer.AnswerResult.CORRECT));
    }
}
