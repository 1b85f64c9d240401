package llc.planeenglish.planeenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import app.compass.ClockElementFragment;
import app.compass.DragDropFragment;
import app.compass.MapQuizFragment;
import app.compass.MultipleChoiceFragment;
import app.compass.StaticMapFragment;
import app.compass.TextElementFragment;
import app.model.AircraftSpec;
import app.model.Assignment;
import app.model.FacilityRecord;
import app.model.Point2;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import localserver.LocalServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** J20: each exercise screen shows its item in a running lesson, and a right and a wrong answer reach the item's score. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesOnDevice.class, instrumentedPackages = "com.google.android.gms.common")
public class ExercisesATest {
    @After
    public void stopServer() {
        LocalServer.stop();
    }

    @Test
    public void multipleChoice() throws Exception {
        AssignmentActivity activity = start("633657ca-7e4d-4aba-937c-0864508d5e54");
        assertTrue(activity.activeTask instanceof MultipleChoiceFragment);
        FacilityRecord first = activity.currentItem;
        tapChoice(activity, "121.65");
        submitAndNext(activity);
        FacilityRecord second = activity.currentItem;
        tapChoice(activity, "121.65");
        activity.findViewById(R.id.submit).performClick();
        AppHost.settle(20);
        assertEquals(100, first.score);
        assertEquals(0, second.score);
    }

    @Test
    public void largeText() throws Exception {
        AssignmentActivity activity = start("a71547fa-7559-4a0f-9353-4f2cdff7245c");
        assertTrue(activity.activeTask instanceof TextElementFragment);
        assertEquals("31R", ((TextView) activity.findViewById(R.id.assignment_text_large)).getText().toString());
        FacilityRecord first = activity.currentItem;
        say(activity, "tree one right");
        activity.findViewById(R.id.script_box_next).performClick();
        AppHost.settle(30);
        FacilityRecord second = activity.currentItem;
        say(activity, "zulu");
        assertEquals(100, first.score);
        assertEquals(0, second.score);
    }

    @Test
    public void clock() throws Exception {
        AssignmentActivity activity = start("0f54828d-ae9a-49aa-bbbe-f291183711ff");
        assertTrue(activity.activeTask instanceof ClockElementFragment);
        FacilityRecord first = activity.currentItem;
        activity.findViewById(R.id.east).performClick();
        AppHost.settle(10);
        submitAndNext(activity);
        FacilityRecord second = activity.currentItem;
        activity.findViewById(R.id.east).performClick();
        AppHost.settle(10);
        activity.findViewById(R.id.submit).performClick();
        AppHost.settle(20);
        assertEquals(100, first.score);
        assertEquals(0, second.score);
    }

    @Test
    public void staticMapTap() throws Exception {
        AssignmentActivity activity = start("47e9c1d0-a2aa-4b19-bc72-e0104fac0323");
        assertTrue(activity.activeTask instanceof StaticMapFragment);
        FacilityRecord first = activity.currentItem;
        tapIcon(activity, 1);
        submitAndNext(activity);
        FacilityRecord second = activity.currentItem;
        tapIcon(activity, 1);
        activity.findViewById(R.id.submit).performClick();
        AppHost.settle(20);
        assertEquals(100, first.score);
        assertEquals(0, second.score);
    }

    @Test
    public void animatedMap() throws Exception {
        AssignmentActivity activity = start("5463edd3-23a2-43b0-9332-041663f1084b");
        assertTrue(activity.activeTask instanceof MapQuizFragment);
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.background)).getChildCount());
        FacilityRecord first = activity.currentItem;
        say(activity, "main ramp");
        activity.findViewById(R.id.script_box_next).performClick();
        AppHost.settle(30);
        FacilityRecord second = activity.currentItem;
        say(activity, "main ramp");
        assertEquals(100, first.score);
        assertEquals(0, second.score);
    }

    @Test
    public void dragAndDrop() throws Exception {
        AssignmentActivity activity = start("0db7652f-6851-433d-822f-1d78843ffa7c");
        assertTrue(activity.activeTask instanceof DragDropFragment);
        FacilityRecord first = activity.currentItem;
        dragTo(activity, 1);
        submitAndNext(activity);
        FacilityRecord second = activity.currentItem;
        dragTo(activity, 0);
        activity.findViewById(R.id.submit).performClick();
        AppHost.settle(20);
        assertEquals("Incorrect", ((TextView) activity.findViewById(R.id.interactive_grade)).getText().toString());
        assertEquals(100, first.score);
        assertEquals(0, second.score);
    }

    /** Drags the shelf's piece onto the drawn element of the item at that index. */
    private static void dragTo(AssignmentActivity activity, int element) throws InterruptedException {
        Point2 at = (Point2) ((AircraftSpec) activity.currentItem.extras.get(element)).quaternary;
        ImageView map = activity.findViewById(R.id.map_view);
        ViewGroup shelf = activity.findViewById(R.id.shelf);
        View piece = shelf.getChildAt(0);
        float[] point = {at.x, at.y};
        map.getImageMatrix().mapPoints(point);
        shelf.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, piece.getLeft() + 1, piece.getTop() + 1, 0));
        shelf.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, point[0], point[1] - map.getHeight(), 0));
        AppHost.settle(10);
    }

    /** Taps the drawn icon of the item's element at that index where the chart shows it. */
    private static void tapIcon(AssignmentActivity activity, int element) throws InterruptedException {
        Point2 at = (Point2) ((AircraftSpec) activity.currentItem.extras.get(element)).quaternary;
        ImageView map = activity.findViewById(R.id.map_view);
        float[] point = {at.x, at.y};
        map.getImageMatrix().mapPoints(point);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            map.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, point[0], point[1], 0));
        }
        AppHost.settle(10);
    }

    private static void say(AssignmentActivity activity, String words) throws InterruptedException {
        activity.findViewById(R.id.script_box_record).performClick();
        AppHost.settle(10);
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(words)));
        Shadows.shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        AppHost.settle(30);
    }

    private static void tapChoice(AssignmentActivity activity, String text) throws InterruptedException {
        ViewGroup choices = activity.findViewById(R.id.binary_parent_layout);
        for (int i = 0; i < choices.getChildCount(); i++) {
            View choice = choices.getChildAt(i);
            if (((TextView) choice.findViewById(R.id.choice_text)).getText().toString().equals(text)) choice.performClick();
        }
        AppHost.settle(10);
    }

    private static void submitAndNext(AssignmentActivity activity) throws InterruptedException {
        activity.findViewById(R.id.submit).performClick();
        AppHost.settle(20);
        activity.findViewById(R.id.script_box_next).performClick();
        AppHost.settle(30);
    }

    private static AssignmentActivity start(String id) throws Exception {
        Context context = AppHost.device();
        AppHost.readyForLessons(context);
        for (Object unit : PlaneEnglish.contentManager.getContent().groupLists) {
            for (Object each : (List) unit) {
                if (((Assignment) each).id.equals(UUID.fromString(id))) return AppHost.startLesson(context, (Assignment) each);
            }
        }
        throw new AssertionError("no lesson " + id);
    }
}
