/*
 * Runs the sketch pad across two lesson runs on one phone-sized device, checking strokes through a
 * ShadowCanvas and the saved drawing file in between. openSketchPad taps the run's action button
 * until the pad fragment exists. stroke sends one down-move-up gesture. drawn renders the DrawView
 * into a fresh canvas whose shadow records each path with its paint. The first run's stroke must
 * write drawing/drawing.png, which the second run shows as the pad's background.
 */
package llc.planeenglish.planeenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.divyanshu.draw.widget.DrawView;
import com.skydoves.colorpickerview.ColorPickerView;
import java.io.File;
import localserver.LocalServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;

/**
 * The sketch pad of a run draws in the picked colour, erases and clears; each stroke is saved
 * and the drawing shows again when the pad is opened in a later run. The colour wheel shows only
 * when asked for; the buttons are tapped as a finger taps them, on a phone-sized screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesOnDevice.class, instrumentedPackages = "com.google.android.gms.common", qualifiers = "w411dp-h891dp")
public class SketchPadTest {
    @After
    public void stopServer() {
        // Stops the local server after each test, whether it passed or failed.
        LocalServer.stop();
    }

    @Test
    public void drawPickEraseSaveReopenAndClear() throws Exception {
        Context context = AppHost.device();
        AppHost.readyForLessons(context);
        // The file that joins the two runs: it must exist after the first stroke and be gone after
        // clearing.
        File saved = new File(context.getExternalFilesDir(null), "drawing/drawing.png");

        AssignmentActivity run = AppHost.startLesson(context, AppHost.basicsLesson());
        View pad = openSketchPad(run);
        DrawView drawing = pad.findViewById(R.id.draw_layout);
        // Before anything is saved, the pad has no background.
        assertNull(drawing.getBackground());
        assertFalse(pad.findViewById(R.id.picker_layout).isShown());
        AppHost.tap(pad.findViewById(R.id.color_picker));
        assertTrue(pad.findViewById(R.id.picker_layout).isShown());
        ((ColorPickerView) pad.findViewById(R.id.colorPickerView)).fireColorListener(Color.RED, true);
        AppHost.tap(pad.findViewById(R.id.color_picker_cancel));
        stroke(drawing);
        assertTrue(saved.exists());
        AppHost.tap(pad.findViewById(R.id.eraser));
        stroke(drawing);
        ShadowCanvas strokes = drawn(drawing);
        // Two strokes give two path records: the first in RED at width 10, the second, drawn after
        // the eraser tap, in the white colour at width 70.
        assertEquals(2, strokes.getPathPaintHistoryCount());
        assertEquals(Color.RED, strokes.getDrawnPathPaint(0).getColor());
        assertEquals(10f, strokes.getDrawnPathPaint(0).getStrokeWidth(), 0f);
        assertEquals(context.getColor(R.color.color_white), strokes.getDrawnPathPaint(1).getColor());
        assertEquals(70f, strokes.getDrawnPathPaint(1).getStrokeWidth(), 0f);
        // A second tap on the action button hides the sketch pad frame.
        AppHost.tap(run.findViewById(R.id.action_button));
        assertEquals(View.GONE, run.findViewById(R.id.sketchpad_layout).getVisibility());

        // The next run's sketch pad shows the saved drawing; clearing removes it and its file.
        pad = openSketchPad(AppHost.startLesson(context, AppHost.basicsLesson()));
        drawing = pad.findViewById(R.id.draw_layout);
        // The drawing saved by the first run comes back as a bitmap background.
        assertTrue(drawing.getBackground() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, pad.findViewById(R.id.eraser).getVisibility());
        AppHost.tap(pad.findViewById(R.id.clear_sketch));
        assertNull(drawing.getBackground());
        assertFalse(saved.exists());
        // Clearing removes the background, the file and every recorded path.
        assertEquals(0, drawn(drawing).getPathPaintHistoryCount());
    }

    /** Taps the run's sketch pad button until the pad shows (the frame starts out shown and empty). */
    private static View openSketchPad(AssignmentActivity run) throws InterruptedException {
        // At most two taps, settling after each, stopping once the fragment is attached; the frame
        // is visible from the start, so visibility alone cannot show that the pad opened.
        for (int i = 0; i < 2 && run.getSupportFragmentManager().findFragmentById(R.id.sketchpad_layout) == null; i++) {
            AppHost.tap(run.findViewById(R.id.action_button));
            AppHost.settle(5);
        }
        assertEquals(View.VISIBLE, run.findViewById(R.id.sketchpad_layout).getVisibility());
        return run.getSupportFragmentManager().findFragmentById(R.id.sketchpad_layout).requireView();
    }

    private static void stroke(View view) {
        // All three events share one down time; the move comes 10 ms later and the up 20 ms later,
        // going from (10,10) to (40,30) as one short stroke.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 40, 30, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 40, 30, 0));
    }

    private static ShadowCanvas drawn(View view) {
        // A canvas without a bitmap is enough, because the shadow records draw calls, not pixels.
        Canvas canvas = new Canvas();
        view.draw(canvas);
        return Shadows.shadowOf(canvas);
    }
}
