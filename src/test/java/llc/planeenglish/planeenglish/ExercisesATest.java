/*
 * Runs six exercise screens through rightThenWrong: each test names a lesson by id, the lesson
 * starts through AppHost, the active fragment's class is checked, and the test's Answer lambda
 * answers the first item rightly and, after Next, the second wrongly. Each lambda makes the same
 * taps or words for both items, and the right flag only sets which grade submit expects, so the
 * items themselves decide right and wrong. After both answers the first item must score 100 and
 * the second 0. dragAndDropMovedToRight drives the drag overlay by hand instead, and LocalServer
 * is stopped after each test.
 */
package llc.planeenglish.planeenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.List;
import java.util.UUID;
import localserver.LocalServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * Each exercise screen shows its item in a running lesson on a phone-sized screen, and a right
 * and a wrong answer, tapped as a finger taps, reach the item's score; the grade shows and Next can
 * be tapped after an answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesOnDevice.class, instrumentedPackages = "com.google.android.gms.common", qualifiers = "w411dp-h891dp")
public class ExercisesATest {
    @After
    public void stopServer() {
        // Stopped after every test, whether it passed or failed.
        LocalServer.stop();
    }

    @Test
    public void multipleChoice() throws Exception {
        // The choice whose text is 121.65 is tapped on both items; only the item shown decides
        // whether that is graded Correct.
        rightThenWrong("633657ca-7e4d-4aba-937c-0864508d5e54", MultipleChoiceFragment.class, (activity, right) -> {
            ViewGroup choices = activity.findViewById(R.id.binary_parent_layout);
            for (int i = 0; i < choices.getChildCount(); i++) {
                View choice = choices.getChildAt(i);
                if (((TextView) choice.findViewById(R.id.choice_text)).getText().toString().equals("121.65")) AppHost.tap(choice);
            }
            submit(activity, right);
            if (!right) {
                // back to the item answered right: its answer is replayed and graded again
                AppHost.tap(activity.findViewById(R.id.script_box_back));
                AppHost.settle(30);
                // The first item graded again must show Correct; the second keeps its 0, which
                // rightThenWrong asserts after this lambda returns.
                submit(activity, true);
            }
        });
    }

    @Test
    public void largeText() throws Exception {
        rightThenWrong("a71547fa-7559-4a0f-9353-4f2cdff7245c", TextElementFragment.class, (activity, right) -> {
            // The text differs between the two items, which also shows Next moved on; each item's
            // text is answered by voice.
            assertEquals(right ? "31R" : "Y", ((TextView) activity.findViewById(R.id.assignment_text_large)).getText().toString());
            AppHost.say(activity, right ? "tree one right" : "zulu");
        });
    }

    @Test
    public void clock() throws Exception {
        rightThenWrong("0f54828d-ae9a-49aa-bbbe-f291183711ff", ClockElementFragment.class, (activity, right) -> {
            // The same east tap on both items; the expected grade follows from which item is
            // showing.
            AppHost.tap(activity.findViewById(R.id.east));
            submit(activity, right);
        });
    }

    @Test
    public void staticMapTap() throws Exception {
        rightThenWrong("47e9c1d0-a2aa-4b19-bc72-e0104fac0323", StaticMapFragment.class, (activity, right) -> {
            // extras.get(1) carries the target as an AircraftSpec whose quaternary is a Point2 in
            // image pixels; the image matrix maps it to view coordinates so the touch lands where
            // the map draws it.
            Point2 at = (Point2) ((AircraftSpec) activity.currentItem.extras.get(1)).quaternary;
            ImageView map = activity.findViewById(R.id.map_view);
            float[] point = {at.x, at.y};
            map.getImageMatrix().mapPoints(point);
            // A down then an up at the same mapped point, both at time 0, make one tap on the map.
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                map.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, point[0], point[1], 0));
            }
            submit(activity, right);
        });
    }

    @Test
    public void animatedMap() throws Exception {
        rightThenWrong("5463edd3-23a2-43b0-9332-041663f1084b", MapQuizFragment.class, (activity, right) -> {
            // the chart and the plane moving over it
            assertEquals(2, ((ViewGroup) activity.findViewById(R.id.background)).getChildCount());
            // Both items get the same words; only the first is expected to score 100.
            AppHost.say(activity, "main ramp");
        });
    }

    @Test
    public void dragAndDrop() throws Exception {
        rightThenWrong("0db7652f-6851-433d-822f-1d78843ffa7c", DragDropFragment.class, (activity, right) -> {
            // the shelf's piece dropped on the ramp's plane (right) or the runway's (wrong)
            Point2 at = (Point2) ((AircraftSpec) activity.currentItem.extras.get(right ? 1 : 0)).quaternary;
            ImageView map = activity.findViewById(R.id.map_view);
            ViewGroup shelf = activity.findViewById(R.id.shelf);
            float[] point = {at.x, at.y};
            map.getImageMatrix().mapPoints(point);
            // Picked up on the shelf at (1, 1) and released at the mapped spot, its y lowered by
            // the map's height to give it in the shelf's coordinates.
            shelf.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            shelf.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, point[0], point[1] - map.getHeight(), 0));
            submit(activity, right);
        });
    }

    /** The piece dropped on a wrong spot, put back on the shelf, dropped there again, then moved to its own spot: Correct. */
    @Test
    public void dragAndDropMovedToRight() throws Exception {
        // Finds the lesson by its title rather than by id.
        AppHost.readyForLessons(AppHost.device());
        AssignmentActivity activity = AppHost.startLesson(AppHost.device(), AppHost.lesson("Park the plane"));
        ImageView map = activity.findViewById(R.id.map_view);
        View overlay = activity.findViewById(R.id.over);
        // wrong is extra 0's spot and right extra 1's, both mapped to map-view coordinates.
        float[] wrong = spot(activity, 0), right = spot(activity, 1);
        // Two rounds: in the first the placed piece goes to x of the wrong spot, 10 below the
        // overlay's bottom, which is back on the shelf; in the second to the right spot.
        for (float[] to : new float[][]{{wrong[0], overlay.getHeight() + 10}, {right[0], right[1]}}) {
            ViewGroup shelf = activity.findViewById(R.id.shelf);
            shelf.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            // Each round first drops a piece from the shelf on the wrong spot.
            shelf.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, wrong[0], wrong[1] - map.getHeight(), 0));
            AppHost.settle(5);
            // the placed piece picked up and released back on the shelf, then on its own spot
            View.OnTouchListener placed = Shadows.shadowOf(overlay).getOnTouchListener();
            placed.onTouch(overlay, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, wrong[0], wrong[1], 0));
            placed.onTouch(overlay, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, to[0], to[1], 0));
        }
        // Graded only after the second round, when the piece rests on its own spot.
        submit(activity, true);
    }

    /**
     * Maps the Point2 of the given extra through the map image matrix into view coordinates.
     */
    private static float[] spot(AssignmentActivity activity, int extra) {
        Point2 at = (Point2) ((AircraftSpec) activity.currentItem.extras.get(extra)).quaternary;
        float[] point = {at.x, at.y};
        ((ImageView) activity.findViewById(R.id.map_view)).getImageMatrix().mapPoints(point);
        return point;
    }

    /**
     * Gives one item's answer; right says which grade submit should expect.
     */
    interface Answer {
        void give(AssignmentActivity activity, boolean right) throws Exception;
    }

    /** Starts the lesson, answers its first item rightly and its second wrongly, and checks the items' scores. */
    private static void rightThenWrong(String lessonId, Class<?> screen, Answer answer) throws Exception {
        Context context = AppHost.device();
        AppHost.readyForLessons(context);
        // Every group is scanned; if no assignment has this id, lesson stays null and startLesson
        // receives null.
        Assignment lesson = null;
        for (Object unit : PlaneEnglish.contentManager.getContent().groupLists) {
            for (Object each : (List) unit) {
                // UUID.fromString needs a well-formed id; the UUIDs are then compared by value.
                if (((Assignment) each).id.equals(UUID.fromString(lessonId))) lesson = (Assignment) each;
            }
        }
        AssignmentActivity activity = AppHost.startLesson(context, lesson);
        // Kept so its score can be checked at the end and so Next can be shown to change
        // currentItem.
        FacilityRecord first = activity.currentItem;
        assertTrue(screen.isInstance(activity.activeTask));
        answer.give(activity, true);
        // Next is tapped after the first answer; 30 settle rounds let the second item become
        // current before it is read.
        AppHost.tap(activity.findViewById(R.id.script_box_next));
        AppHost.settle(30);
        FacilityRecord second = activity.currentItem;
        assertNotSame(first, second);
        assertTrue(screen.isInstance(activity.activeTask));
        answer.give(activity, false);
        // Read after both answers: the right one leaves 100 on the first item, the wrong one 0 on
        // the second.
        assertEquals(100, first.score);
        assertEquals(0, second.score);
    }

    /**
     * Settling before the tap lets the answer reach the screen, and settling after it lets the
     * grade show before isShown and its text are checked.
     */
    private static void submit(AssignmentActivity activity, boolean right) throws InterruptedException {
        AppHost.settle(10);
        AppHost.tap(activity.findViewById(R.id.submit));
        AppHost.settle(20);
        TextView grade = activity.findViewById(R.id.interactive_grade);
        assertTrue(grade.isShown());
        assertEquals(right ? "Correct" : "Incorrect", grade.getText().toString());
    }
}
