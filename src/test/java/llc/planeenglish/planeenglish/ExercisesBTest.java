/*
 * Starts the sample's cockpit lessons in AssignmentActivity and answers them as a user would.
 * start finds a lesson by its id string, keeps the screen in activity and returns the fragment in
 * fragment_view; submit, grade, next, say, dial and tap all act on that field, so start, or rotate
 * afterwards, must run first. Scores are read from currentItem straight after each answer, so each
 * check sees that one answer's effect. Tests cover number entry, compass dialling with pattern,
 * runway and light-signal items, a georeferenced map before and after a rotation, an avionics
 * panel's explore and value entry, and image, audio and web resources.
 */
package llc.planeenglish.planeenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.compass.CompassDialogFragment;
import app.compass.DigitalElementFragment;
import app.compass.MapFragment;
import app.compass.ResourceElementFragment;
import app.compass.TypeNumberFragment;
import app.generator.SpeechState;
import app.model.Airport;
import app.model.Assignment;
import app.model.ChartData;
import app.model.FacilityRecord;
import java.util.ArrayList;
import java.util.List;
import localserver.LocalServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The "Cockpit Exercises" lessons of the sample content, each started as its lesson
 * screen starts it, show their exercise screen, and the answers reach the item's score (the
 * content resources, image, audio and web link, have no answer; the panel's value entry is
 * checked up to the answer it hands the activity). The screen is a phone's, and Next, Submit and
 * the answers are tapped as a finger taps them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesOnDevice.class, instrumentedPackages = "com.google.android.gms.common", qualifiers = "w411dp-h891dp")
public class ExercisesBTest {
    /**
     * Set by start and replaced by rotate, so it is the screen currently shown; JUnit makes a new
     * instance per test, so it begins each test as null.
     */
    private AssignmentActivity activity;

    @After
    public void stopServer() {
        // Runs after every test, whether it passed or failed.
        LocalServer.stop();
    }

    private Fragment start(String lessonId) throws Exception {
        Context context = AppHost.device();
        // Every group is scanned; with no match, activity stays null and the return line throws.
        for (Object unit : PlaneEnglish.contentManager.getContent().groupLists) {
            for (Object each : (List) unit) {
                if (((Assignment) each).id.toString().equals(lessonId)) activity = AppHost.startLesson(context, (Assignment) each);
            }
        }
        // The exercise in fragment_view, which each test checks by its class.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_view);
    }

    /**
     * Taps Submit and returns the current item's score as it stands after the grade.
     */
    private int submit() throws InterruptedException {
        AppHost.settle(5);
        AppHost.tap(activity.findViewById(R.id.submit));
        AppHost.settle(10);
        return activity.currentItem.score;
    }

    /** The grade shown for the last answer. */
    private String grade() {
        TextView grade = activity.findViewById(R.id.interactive_grade);
        assertTrue(grade.isShown());
        return grade.getText().toString();
    }

    @Test
    public void typeNumber() throws Exception {
        AppHost.readyForLessons(AppHost.device());
        Fragment screen = start("0b6a1f44-7c2e-4c8e-a1b3-5d9e2f6a7c10");
        assertTrue(screen instanceof TypeNumberFragment);
        // pinview is the number entry; focus is set through the activity's shadow before the
        // digits are typed.
        EditText pin = screen.getView().findViewById(R.id.pinview);
        assertTrue(pin.isShown());
        Shadows.shadowOf(activity).setCurrentFocus(pin);
        pin.setText("4621");
        assertEquals(100, submit());
        assertEquals("Correct", grade());
    }

    /** Dials the compass plane to a heading by a drag around the screen's centre, then waits for the answer timer. */
    private int dial(View screen, float heading) throws InterruptedException {
        // The drag circles the centre of the root view at radius 100.
        float cx = screen.findViewById(R.id.root).getWidth() / 2f, cy = screen.findViewById(R.id.root).getHeight() / 2f;
        // turn is the angle still needed from the plane's current rotation, in radians. Example:
        // rotation 0 and heading 90 give pi/2, so the move goes from (cx, cy - 100) straight above
        // the centre to (cx + 100, cy), a quarter turn clockwise.
        double turn = Math.toRadians(heading - screen.findViewById(R.id.planeView).getRotation());
        long now = SystemClock.uptimeMillis();
        // The listener is taken from the shadow and called directly with down, move and up, all at
        // one timestamp.
        View.OnTouchListener dial = Shadows.shadowOf(screen).getOnTouchListener();
        dial.onTouch(screen, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, cx, cy - 100, 0));
        float x = cx + (float) (100 * Math.sin(turn)), y = cy - (float) (100 * Math.cos(turn));
        dial.onTouch(screen, MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
        dial.onTouch(screen, MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.settle(60);
        return activity.currentItem.score;
    }

    /** The compass lesson as a user walks through it: each item answered, then Next. */
    @Test
    public void compassPatternRunwayAndLightSignals() throws Exception {
        AppHost.readyForLessons(AppHost.device());
        Fragment screen = start("3e8d2b71-95a4-4f0c-8b6e-1a2c3d4e5f60");
        assertTrue(screen instanceof CompassDialogFragment);
        assertTrue(screen.getView().findViewById(R.id.planeView).isShown());
        assertFalse(screen.getView().findViewById(R.id.runway).isShown() || screen.getView().findViewById(R.id.seven).isShown());
        // A dial to 180 scores 0, and a second dial to 90 on the same item raises it to 100.
        assertEquals(0, dial(screen.getView(), 180));
        assertEquals(100, dial(screen.getView(), 90));

        // the pattern: the plane tapped last is the answer
        View pattern = next();
        // Next shows the pattern item with the plane view hidden.
        assertTrue(pattern.findViewById(R.id.afPattern).isShown());
        assertFalse(pattern.findViewById(R.id.planeView).isShown());
        AppHost.tap(pattern.findViewById(R.id.seven));
        AppHost.tap(pattern.findViewById(R.id.eleven));
        assertEquals(100, submit());
        assertEquals("Correct", grade());

        View runway = next();
        assertTrue(runway.findViewById(R.id.runway).isShown());
        // The runway item is drawn turned 270 degrees and answered by voice.
        assertEquals(270f, runway.findViewById(R.id.parentRunway).getRotation(), 0);
        // A wrong call scores below 100; the right call afterwards brings the same item to 100.
        assertTrue(say("right base") < 100);
        assertEquals(100, say("left downwind"));

        View light = next();
        ImageView lamp = light.findViewById(R.id.lightSignal);
        assertTrue(lamp.isShown() && light.findViewById(R.id.tower).isShown());
        // The lamp is a steady red background with no foreground drawable, its resource read
        // through the shadow's getCreatedFromResId.
        assertEquals(R.drawable.steady_red, Shadows.shadowOf(lamp.getBackground()).getCreatedFromResId());
        assertNull(lamp.getDrawable());
        assertTrue(say("cleared for takeoff") < 100);
        assertEquals(100, say("hold position"));
    }

    /**
     * Sends the words to the activity and returns the score as it stands right after.
     */
    private int say(String words) throws InterruptedException {
        AppHost.say(activity, words);
        return activity.currentItem.score;
    }

    /** The georeferenced map lesson, with the map setting on and an airport whose chart has a frame first. */
    private Fragment startGeoreferencedMap() throws Exception {
        Context context = AppHost.device();
        // commit writes synchronously, so the setting is stored before readyForLessons reads
        // preferences.
        context.getSharedPreferences(context.getString(R.string.PE_PREFERENCES), 0).edit()
                .putBoolean(context.getString(R.string.PREF_ENABLE_GEOREFERENCED_CONTENT), true).commit();
        AppHost.readyForLessons(context);
        // A copy is iterated so the moves below do not disturb the loop; each airport whose
        // "airport" chart has a frame is moved to index 0, so the last such airport in the
        // original order ends up first.
        for (Object airport : new ArrayList<>(SpeechState.pending)) {
            if (((ChartData) ((Airport) airport).charts.get("airport")).hasFrame()) SpeechState.pending.add(0, SpeechState.pending.remove(SpeechState.pending.indexOf(airport)));
        }
        return start("9c4b7e12-3d5f-4a6b-8c9d-0e1f2a3b4c5d");
    }

    @Test
    public void georeferencedMap() throws Exception {
        Fragment screen = startGeoreferencedMap();
        assertTrue(screen instanceof MapFragment);
        AppHost.settle(40);
        MapView map = screen.getView().findViewById(R.id.osm_map_view);
        assertTrue(map.isShown());
        // The tile source's base URL must be the map data endpoint resource followed by "/klaf/".
        XYTileSource tiles = (XYTileSource) map.getTileProvider().getTileSource();
        assertEquals(activity.getString(R.string.PREF_MAP_DATA_ENDPOINT) + "/klaf/", tiles.getBaseUrl());

        FacilityRecord item = activity.currentItem;
        // The speak button is tapped before any words are said.
        AppHost.tap(activity.findViewById(R.id.script_box_speak));
        AppHost.settle(20);
        assertTrue(say("hold short") < 100);
        // The right answer is rendered as spoken text from the item's first category; the " ," and
        // " ." left in the rendering are removed before it is said.
        String answer = SpeechState.engine.render((String[]) item.categories.get(0), FacilityRecord.TextVariant.SPOKEN);
        assertEquals(100, say(answer.replace(" ,", "").replace(" .", "")));
        // centred on the airport, the plane drawn over it
        assertEquals(40.41, map.getMapCenter().getLatitude(), 0.01);
        assertEquals(-86.94, map.getMapCenter().getLongitude(), 0.01);
        assertTrue(map.getOverlays().size() > 0);
    }

    @Test
    public void georeferencedMapAfterARotation() throws Exception {
        startGeoreferencedMap();
        Fragment screen = rotate();
        assertTrue(screen instanceof MapFragment);
        AppHost.settle(40);
        assertTrue(screen.getView().findViewById(R.id.osm_map_view).isShown());
    }

    /** The phone turned: the lesson screen is recreated and starts the lesson again once its speech engine is ready. */
    private Fragment rotate() throws InterruptedException {
        // A rotation recreates the activity, so the field takes the new instance returned by
        // AppHost.ready and the fragment is read from it.
        activity = AppHost.ready(AppHost.rotate(activity));
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_view);
    }

    /** Taps the panel at a point of its image, as the screen shows it. */
    private void tap(View panel, float x, float y) {
        // The point is given in the panel image's pixels and mapped through its image matrix, so
        // the same element is hit at whatever scale the image is drawn.
        float[] at = {x, y};
        ((ImageView) panel).getImageMatrix().mapPoints(at);
        long now = SystemClock.uptimeMillis();
        View.OnTouchListener touch = Shadows.shadowOf(panel).getOnTouchListener();
        touch.onTouch(panel, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        // The up comes 50 ms after the down, both at the mapped point.
        touch.onTouch(panel, MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0], at[1], 0));
    }

    @Test
    public void avionicsPanelExploreAndValueEntry() throws Exception {
        AppHost.readyForLessons(AppHost.device());
        Fragment screen = start("7f1d3b29-6e8a-4c5b-b2d4-3a9e0c1f7d46");
        assertTrue(screen instanceof DigitalElementFragment);
        View panel = screen.getView().findViewById(R.id.layer_1_background);
        assertTrue(panel.isShown());
        // an explore item has no Submit: each tap is graded
        tap(panel, 48, 16);
        AppHost.settle(10);
        // (48, 16) on the panel image is graded wrong, and (16, 16) next is graded right.
        assertTrue(activity.currentItem.score < 100);
        assertEquals("Incorrect", grade());
        tap(panel, 16, 16);
        AppHost.settle(10);
        assertEquals(100, activity.currentItem.score);
        assertEquals("Correct", grade());
        // After the right tap the description must mention "frequency".
        assertTrue(((TextView) screen.getView().findViewById(R.id.explore_description)).getText().toString().contains("frequency"));

        View entry = next();
        // On the value-entry item, tapping the element shows the value box.
        tap(entry.findViewById(R.id.layer_1_background), 16, 16);
        assertTrue(entry.findViewById(R.id.submit_text_layout).isShown());
        // first_directions is tapped before the value is typed; the typed 5 yields the
        // recognizedText asserted next.
        AppHost.tap(entry.findViewById(R.id.first_directions));
        ((EditText) entry.findViewById(R.id.input_text)).setText("5");
        AppHost.settle(2);
        assertEquals("radio Fife up", activity.recognizedText);
        // a game pad arrow picks the direction
        AppHost.tap(entry.findViewById(R.id.game_pad));
        AppHost.tap(entry.findViewById(R.id.up));
        // The picked arrow changes its background to the blue button drawable.
        assertEquals(R.drawable.blue_random_button, Shadows.shadowOf(entry.findViewById(R.id.up).getBackground()).getCreatedFromResId());
        // grading the entered value draws the feedback list, the direction shown as its icon
        AppHost.tap(entry.findViewById(R.id.submit_input));
        AppHost.settle(10);
        // The grade's feedback box must hold a shown ImageView drawn from ic_up.
        assertTrue(showsIcon(activity.findViewById(R.id.feedback_script_box), R.drawable.ic_up));
    }

    /** The panel's info button tapped before any element: the details dialog shows. */
    @Test
    public void avionicsPanelInfoFirst() throws Exception {
        AppHost.readyForLessons(AppHost.device());
        Fragment screen = start("7f1d3b29-6e8a-4c5b-b2d4-3a9e0c1f7d46");
        AppHost.tap(screen.getView().findViewById(R.id.panel_info));
        // The latest dialog is the details dialog opened by the info button.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.technical_details_text).isShown());
    }

    /**
     * Depth-first search: an ImageView drawn from the resource returns whether it is shown;
     * otherwise each child of a ViewGroup is tried, and the first shown match gives true. A hidden
     * match gives false and the search goes on among later siblings; a leaf with no match gives
     * false.
     */
    private static boolean showsIcon(View view, int drawable) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null
                && Shadows.shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == drawable) return view.isShown();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (showsIcon(((ViewGroup) view).getChildAt(i), drawable)) return true;
        return false;
    }

    @Test
    public void contentResourceImage() throws Exception {
        AppHost.readyForLessons(AppHost.device());
        Fragment screen = start("5a2e8f90-1b3c-4d5e-9f6a-7b8c9d0e1f23");
        assertTrue(screen instanceof ResourceElementFragment);
        // The first resource item shows the image view, with the web view and audio player hidden.
        assertTrue(screen.getView().findViewById(R.id.information_resource_image_view).isShown());
        assertFalse(screen.getView().findViewById(R.id.information_resource_web_view).isShown());
        assertFalse(screen.getView().findViewById(R.id.information_resource_audio_player).isShown());
    }

    @Test
    public void contentResourceImageAfterARotation() throws Exception {
        AppHost.readyForLessons(AppHost.device());
        start("5a2e8f90-1b3c-4d5e-9f6a-7b8c9d0e1f23");
        // The image view still shows on the recreated screen.
        assertTrue(rotate().getView().findViewById(R.id.information_resource_image_view).isShown());
    }

    /**
     * Taps Next, lets 30 settle rounds pass, and returns the view of the fragment now in
     * fragment_view.
     */
    private View next() throws InterruptedException {
        AppHost.tap(activity.findViewById(R.id.script_box_next));
        AppHost.settle(30);
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_view).getView();
    }

    @Test
    public void contentResourceAudioAndWebLink() throws Exception {
        AppHost.readyForLessons(AppHost.device());
        start("5a2e8f90-1b3c-4d5e-9f6a-7b8c9d0e1f23");
        // Next once gives the audio item and once more the web item.
        assertTrue(next().findViewById(R.id.information_resource_audio_player).isShown());
        WebView web = next().findViewById(R.id.information_resource_web_view);
        assertTrue(web.isShown());
        // getLastLoadedUrl is the shadow's record of the last URL the web view was asked to load.
        assertEquals("https://www.faa.gov/airports/runway_safety/diagrams", Shadows.shadowOf(web).getLastLoadedUrl());
    }
}
