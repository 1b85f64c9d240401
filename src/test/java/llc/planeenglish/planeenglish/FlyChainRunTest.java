/*
 * Flies a two-lesson chain through AssignmentActivity, built from the same extras the fly planner
 * sends: a list of lesson-id sets and a ScenarioState for each leg, paired by index. The first
 * test opens two lessons and answers both. Between legs, it checks that the activity moves to the
 * next set and start airport. At the end it checks the phone-width results dialog and that exactly
 * one metrics document was saved. The second test empties an airport's aliases and expects the
 * problem dialog.
 */
package llc.planeenglish.planeenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;

import app.generator.SpeechState;
import app.model.Airport;
import app.model.AirportIdent;
import app.model.Assignment;
import app.model.DownloadState;
import app.model.LessonLink;
import app.model.ScenarioState;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import localserver.LocalServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** A fly-mode flight started with the chains FlyModeFragment builds runs its first leg, then the second, and shows (on a phone, without the rows it doesn't grade) and saves its grades. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesOnDevice.class, instrumentedPackages = "com.google.android.gms.common", qualifiers = "w411dp-h891dp")
public class FlyChainRunTest {
    @After
    public void stopServer() {
        // Runs after every test, including failed ones.
        LocalServer.stop();
    }

    @Test
    public void chainedFlightFliesBothLegsAndGradesTheFlight() throws Exception {
        Context context = AppHost.device();
        AppHost.readyForLessons(context);

        // As FlyModeFragment.startAssignments builds them for a one-leg route: the FROM scenario flown
        // from the start airport, the TO scenario from the end airport, each with its lessons' ids
        // (no licence here: the test starts behind the gate, with two lessons open as free ones are).
        ArrayList<UUID> open = new ArrayList<>();
        // Collects the first two assignment ids across all units, in order, and opens only those.
        // For units [A, B] and [C], A and B become AVAILABLE and C keeps its state.
        for (Object unit : PlaneEnglish.contentManager.getContent().groupLists) {
            for (Object each : (List) unit) {
                if (open.size() < 2) open.add(((Assignment) each).id);
                if (open.size() <= 2 && open.contains(((Assignment) each).id)) ((Assignment) each).location = DownloadState.AVAILABLE;
            }
        }
        // The first two sample airports serve as the route's start and end airports.
        Airport from = SpeechState.pending.get(0);
        Airport to = SpeechState.pending.get(1);
        ArrayList<ArrayList> assignmentSetChain = new ArrayList<>();
        assignmentSetChain.add(new ArrayList<>(List.of(open.get(0))));
        assignmentSetChain.add(new ArrayList<>(List.of(open.get(1))));
        ArrayList<ScenarioState> configurationChain = new ArrayList<>();
        configurationChain.add(legConfig(from, to));
        // The second leg both starts and ends at the route's end airport, as the planner builds
        // the TO scenario.
        configurationChain.add(legConfig(to, to));
        Bundle extras = new Bundle();
        extras.putSerializable("assignmentSetChain", assignmentSetChain);
        extras.putSerializable("configurationChain", configurationChain);
        Intent intent = new Intent(context, AssignmentActivity.class).putExtras(extras);
        AssignmentActivity activity = Robolectric.buildActivity(AssignmentActivity.class, intent).setup().get();
        // Robolectric never calls the engine's init listener, so the test reports success itself.
        // The lesson then proceeds as if speech were ready.
        ShadowTextToSpeech speech = Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        AppHost.settle(20);

        assertEquals(open.get(0), activity.assignment.id);
        // The run must begin on the first question of the first leg's lesson.
        assertSame(activity.assignment.questions.get(0), activity.currentItem);
        AppHost.answerLesson(activity);

        // Answering every question of the first lesson moves the chain to index 1. The second leg
        // flies from the route's end airport.
        assertEquals(1, activity.lessonIndex);
        assertEquals(open.get(1), activity.assignment.id);
        assertEquals(to.ident, activity.appState.getFromAirport().ident);
        assertSame(activity.assignment.questions.get(0), activity.currentItem);

        // The last leg ends the flight: its results graded from the spoken answers, its metrics record saved.
        AppHost.answerLesson(activity);
        // The results dialog is the newest dialog once the last leg ends.
        View results = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        AppHost.showsOnScreen(results, context.getString(R.string.assignment_results_dialog_speech_accuracy_key) + ": 100%");
        // At this screen width these rows are not shown. The labels keep their trailing space as
        // the dialog writes them.
        for (String ungraded : new String[]{"Comprehension ", "Interruptions ", "Knowledge ", "Total proficiency "}) {
            assertNull(ungraded, AppHost.shown(results, ungraded));
        }
        Task<QuerySnapshot> metrics = FirebaseFirestore.getInstance().collection("metrics").get();
        AppHost.settle(5);
        // One metrics record for the whole flight, not one per leg.
        assertEquals(1, metrics.getResult().size());
    }

    @Test
    public void legFromAnAirportWithoutClassTagsShowsTheProblemDialog() throws Exception {
        Context context = AppHost.device();
        AppHost.readyForLessons(context);
        Assignment lesson = AppHost.basicsLesson();
        lesson.location = DownloadState.AVAILABLE;
        Airport from = SpeechState.pending.get(0);
        // Kept so the airport's original set can be put back after the check.
        Set tags = from.aliases;
        from.aliases = new HashSet();
        Intent intent = new Intent(context, AssignmentActivity.class)
                .putExtra("assignmentSetChain", new ArrayList<>(List.of(new ArrayList<>(List.of(lesson.id)))))
                .putExtra("configurationChain", new ArrayList<>(List.of(legConfig(from, from))));
        // The chain has one leg with one lesson, flown from an airport with no aliases.
        ActivityController<AssignmentActivity> run = Robolectric.buildActivity(AssignmentActivity.class, intent).setup();
        AppHost.settle(5);
        AppHost.showsOnScreen(ShadowDialog.getLatestDialog().getWindow().getDecorView(), context.getString(R.string.assignment_problem_dialog_title));
        // Tears the activity down while the dialog is still up.
        run.pause().stop().destroy();
        from.aliases = tags; // the sample airports outlive a test in this JVM
    }

    /**
     * Builds one leg's ScenarioState from the sample content. It is flagged, flown under VFR with
     * hold short on, and given "N123AB" as its current step, which the planner test reads back as
     * the callsign.
     */
    private static ScenarioState legConfig(Airport from, Airport to) {
        ScenarioState config = new ScenarioState();
        config.setFlagged(true);
        config.setPrompt(PlaneEnglish.contentManager.getContent().ownerName);
        config.setItems(PlaneEnglish.contentManager.getContent().orderedList);
        config.setFromAirport(from);
        config.setToAirport(to);
        config.setPending(LessonLink.RuleSet.VFR);
        config.setHoldShort(true);
        config.setCurrentStep(new AirportIdent("N123AB"));
        return config;
    }
}
