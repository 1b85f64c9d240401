/*
 * Draws a ring fitted to the view: a full circle in the track paint, then an arc in the progress
 * paint whose sweep is progress / max of 360 degrees, starting at the top and running clockwise.
 * Each setter stores its value and invalidates, so the next draw uses it.
 */
package llc.planeenglish.planeenglish.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring whose coloured arc shows progress out of a maximum, over a grey track.
 */
public class PartialCircleView extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int max = 100;
    private int progress;

    public PartialCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (Paint paint : new Paint[]{track, arc}) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(8 * getResources().getDisplayMetrics().density);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }
        track.setColor(Color.LTGRAY);
        arc.setColor(Color.parseColor("#00A13F"));
    }

    public void setMax(int max) {
        // Max is kept at 1 or more so the sweep division in onDraw can never divide by zero.
        this.max = Math.max(1, max);
        invalidate();
    }

    public void setProgress(int progress) {
        // Clamped against the max in force now, so set max first: with max 100, setProgress(150)
        // stores 100 and draws a full circle.
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    public void setProgressColor(int color) {
        arc.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = track.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, 0, 360, false, track);
        canvas.drawArc(bounds, -90, 360f * progress / max, false, arc);
    }
}
