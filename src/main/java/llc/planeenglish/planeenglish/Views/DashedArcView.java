/*
 * Draws a full dashed circle that fills the view; stroke and dash sizes are fixed in dp at
 * construction, and the ring is fitted to the current size on each draw.
 */
package llc.planeenglish.planeenglish.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A dashed grey ring, shown in place of a score that does not exist yet.
 */
public class DashedArcView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public DashedArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Density converts dp to pixels: at a density of 2 the stroke is 8 px and each dash and
        // gap 12 px.
        float density = getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * density);
        paint.setColor(Color.GRAY);
        paint.setPathEffect(new DashPathEffect(new float[]{6 * density, 6 * density}, 0));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is centred on the oval, so insetting by half its width on every side keeps it
        // from being clipped at the view edge.
        float inset = paint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, 0, 360, false, paint);
    }
}
