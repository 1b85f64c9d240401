/*
 * Stand-in for the AndroidRibbon library, which is not served: a frame holding a RibbonView
 * (getRibbon) with a light band that sweeps across it while it is shown.
 */
package com.skydoves.androidribbon;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

public class ShimmerRibbonView extends FrameLayout {

    private final RibbonView ribbon;
    private final Paint shine = new Paint();
    private final Matrix shift = new Matrix();
    private ValueAnimator sweep;
    private float offset;

    public ShimmerRibbonView(Context context) {
        this(context, null);
    }

    public ShimmerRibbonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ribbon = new RibbonView(context);
        addView(ribbon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
    }

    public RibbonView getRibbon() {
        return ribbon;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        shine.setShader(new LinearGradient(0, 0, w / 3f, 0,
                new int[]{Color.TRANSPARENT, Color.argb(0x70, 0xFF, 0xFF, 0xFF), Color.TRANSPARENT},
                null, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        sweep = ValueAnimator.ofFloat(-0.4f, 1.1f);
        sweep.setDuration(1500);
        sweep.setRepeatCount(ValueAnimator.INFINITE);
        sweep.addUpdateListener(a -> {
            offset = (float) a.getAnimatedValue();
            invalidate();
        });
        sweep.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (sweep != null) sweep.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (shine.getShader() == null || ribbon.getWidth() == 0) return;
        shift.setTranslate(offset * getWidth(), 0);
        shine.getShader().setLocalMatrix(shift);
        canvas.drawRect(ribbon.getLeft(), ribbon.getTop(), ribbon.getRight(), ribbon.getBottom(), shine);
    }
}
