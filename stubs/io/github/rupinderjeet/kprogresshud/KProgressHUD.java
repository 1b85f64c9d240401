/*
 * Stand-in for the KProgressHUD library, which is not served. A small working progress HUD: a
 * dialog with a spinning indicator, a label and a details label over a dimmed window, with the
 * members the app calls only.
 */
package io.github.rupinderjeet.kprogresshud;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public class KProgressHUD {

    /**
     * This stub's Style enum has only SPIN_INDETERMINATE, and setStyle ignores its argument.
     * KProgressHUD also offers determinate pie, annular and bar styles, and shows the indicator
     * for the chosen style.
     */
    public enum Style { SPIN_INDETERMINATE }

    private final Dialog dialog;
    private final TextView label;
    private final TextView detailsLabel;
    private final Spinner spinner;
    private float dimAmount = 0f;
    private int animationSpeed = 1;

    private KProgressHUD(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (20 * density);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.argb(0xB0, 0, 0, 0));
        background.setCornerRadius(10 * density);
        box.setBackground(background);

        spinner = new Spinner(context);
        int size = (int) (40 * density);
        box.addView(spinner, new LinearLayout.LayoutParams(size, size));
        label = newLabel(context, 16);
        box.addView(label);
        detailsLabel = newLabel(context, 13);
        box.addView(detailsLabel);

        dialog.setContentView(box);
        dialog.setCancelable(true);
    }

    private static TextView newLabel(Context context, int sp) {
        TextView text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setTextSize(sp);
        text.setGravity(Gravity.CENTER);
        text.setVisibility(TextView.GONE);
        return text;
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    /** Only the indeterminate spinner is offered, and it is what the view shows. */
    public KProgressHUD setStyle(Style style) {
        return this;
    }

    public KProgressHUD setLabel(String text) {
        setText(label, text);
        return this;
    }

    public KProgressHUD setDetailsLabel(String text) {
        setText(detailsLabel, text);
        return this;
    }

    private static void setText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(text == null || text.isEmpty() ? TextView.GONE : TextView.VISIBLE);
    }

    public KProgressHUD setCancellable(boolean cancellable) {
        dialog.setCancelable(cancellable);
        return this;
    }

    /** Speed factor of the spinner: 1 is normal, 2 turns twice as fast. */
    public KProgressHUD setAnimationSpeed(int speed) {
        animationSpeed = Math.max(1, speed);
        return this;
    }

    /** Dims the window behind the HUD: 0 is none, 1 is black. */
    public KProgressHUD setDimAmount(float amount) {
        dimAmount = amount;
        return this;
    }

    public KProgressHUD show() {
        if (!dialog.isShowing()) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                window.setDimAmount(dimAmount);
                window.setGravity(Gravity.CENTER);
            }
            spinner.turnsPerSecond = animationSpeed;
            dialog.show();
        }
        return this;
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /** A white arc that turns while the HUD is shown. */
    private static class Spinner extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF bounds = new RectF();
        private ObjectAnimator turning;
        int turnsPerSecond = 1;

        Spinner(Context context) {
            super(context);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            turning = ObjectAnimator.ofFloat(this, View.ROTATION, 0f, 360f);
            turning.setDuration(1000 / turnsPerSecond);
            turning.setRepeatCount(ValueAnimator.INFINITE);
            turning.setInterpolator(new LinearInterpolator());
            turning.start();
        }

        @Override
        protected void onDetachedFromWindow() {
            if (turning != null) turning.cancel();
            super.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float stroke = getWidth() / 10f;
            paint.setStrokeWidth(stroke);
            bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
            canvas.drawArc(bounds, 0f, 270f, false, paint);
        }
    }
}
