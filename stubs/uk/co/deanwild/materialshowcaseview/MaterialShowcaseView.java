/*
 * Stand-in for the MaterialShowcaseView library, which is not served. An overlay over the whole
 * activity window that dims everything but its target (a circle around it, or a rectangle),
 * with the content text beside the target and a dismiss button; it takes every touch until it
 * is dismissed. Its views are built in code.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {

    private View target;
    private boolean rectangle;
    private final TextView contentText;
    private final TextView dismissButton;
    private final LinearLayout contentBox;
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mask = new Path();
    private final Rect hole = new Rect();
    private final int padding;
    MaterialShowcaseSequence sequence;

    public MaterialShowcaseView(Context context) {
        super(context);
        padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        contentBox = new LinearLayout(context);
        contentBox.setOrientation(LinearLayout.VERTICAL);
        contentBox.setPadding(2 * padding, padding, 2 * padding, padding);
        contentText = new TextView(context);
        contentText.setTextColor(Color.WHITE);
        contentText.setTextSize(18);
        dismissButton = new TextView(context);
        dismissButton.setTextColor(Color.WHITE);
        dismissButton.setTextSize(18);
        dismissButton.setTypeface(Typeface.DEFAULT_BOLD);
        dismissButton.setPadding(0, padding, 0, padding);
        dismissButton.setOnClickListener(v -> dismiss());
        contentBox.addView(contentText);
        contentBox.addView(dismissButton);
        addView(contentBox, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setWillNotDraw(false);
    }

    public static class Builder {
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setContentText(CharSequence text) {
            view.contentText.setText(text);
            return this;
        }

        public Builder setDismissText(CharSequence text) {
            view.dismissButton.setText(text);
            return this;
        }

        public Builder withRectangleShape() {
            view.rectangle = true;
            return this;
        }

        public MaterialShowcaseView build() {
            return view;
        }
    }

    /** Adds the overlay to the activity's window after the configured delay. */
    void show(Activity activity, ShowcaseConfig config) {
        maskPaint.setColor(config.maskColor);
        // After the delay the overlay is attached at once; the library fades it in instead.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (activity.isFinishing()) return;
            ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            if (sequence != null) sequence.onItemShown(this);
        }, config.delay);
    }

    private void dismiss() {
        // The overlay is removed at once here; the library fades it out before removing it.
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
        if (sequence != null) sequence.onItemDismissed(this);
    }

    /** Finds the target within this overlay and puts the text below it, or above when it is low. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        hole.setEmpty();
        if (target != null && target.isShown()) {
            int[] overlay = new int[2];
            int[] at = new int[2];
            getLocationInWindow(overlay);
            target.getLocationInWindow(at);
            hole.set(at[0] - overlay[0], at[1] - overlay[1],
                    at[0] - overlay[0] + target.getWidth(), at[1] - overlay[1] + target.getHeight());
            hole.inset(-padding / 2, -padding / 2);
        }
        int height = bottom - top;
        int boxHeight = contentBox.getMeasuredHeight();
        float y = hole.isEmpty() ? (height - boxHeight) / 2f
                : hole.centerY() < height / 2 ? hole.bottom + padding : hole.top - padding - boxHeight;
        contentBox.setTranslationY(Math.max(0, Math.min(y, height - boxHeight)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mask.reset();
        mask.setFillType(Path.FillType.EVEN_ODD);
        mask.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (!hole.isEmpty()) {
            if (rectangle) {
                mask.addRect(hole.left, hole.top, hole.right, hole.bottom, Path.Direction.CW);
            } else {
                mask.addCircle(hole.exactCenterX(), hole.exactCenterY(),
                        Math.max(hole.width(), hole.height()) / 2f, Path.Direction.CW);
            }
        }
        canvas.drawPath(mask, maskPaint);
    }

    /** The overlay takes every touch; only its dismiss button closes it. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
