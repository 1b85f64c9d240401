package app.zoom;

import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.github.chrisbanes.photoview.PhotoView;

/**
 * Zooms, pans and rotates the image of a PhotoView through its image matrix, and reports pinches
 * and taps. Tap positions are in view pixels; callers map them into the bitmap with the inverse of
 * getMatrix().
 */
public class ZoomController implements View.OnTouchListener {

    public interface OnScaleListener {
        void onScale(float scaleFactor, float focusX, float focusY);
    }

    public interface OnTapListener {
        void onTap(float x, float y);
    }

    public interface OnPointListener {
        void onPoint(View view, float x, float y);
    }

    private final PhotoView view;
    private final Matrix matrix = new Matrix();
    private float maximumScale = 3.0f;
    private boolean zoomable = true;
    private float rotation = 0;
    private OnScaleListener scaleListener;
    private OnTapListener tapListener;
    private OnPointListener touchListener;
    private OnPointListener pointListener;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public ZoomController(PhotoView view) {
        this.view = view;
        scaleDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (!zoomable) return false;
                float factor = detector.getScaleFactor();
                float scale = getScale() / fitScale();
                // keeps the zoom at or below the maximum scale
                if (factor > 1 && scale * factor > maximumScale) factor = Math.max(1f, maximumScale / scale);
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                apply();
                if (scaleListener != null) scaleListener.onScale(factor, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!zoomable) return false;
                matrix.postTranslate(-distanceX, -distanceY);
                apply();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                float x = e.getX();
                float y = e.getY();
                if (tapListener != null) tapListener.onTap(x, y);
                if (touchListener != null) touchListener.onPoint(ZoomController.this.view, x, y);
                if (pointListener != null) pointListener.onPoint(ZoomController.this.view, x, y);
                return true;
            }
        });
        view.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        takeDisplayedMatrix();
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * A copy of the current image matrix.
     */
    public Matrix getMatrix() {
        takeDisplayedMatrix();
        return new Matrix(matrix);
    }

    public void setMatrix(Matrix m) {
        matrix.set(m);
        apply();
    }

    public void applyMatrix(Matrix m) {
        setMatrix(m);
    }

    /**
     * Shows the image centred at the given zoom, keeping the current rotation. Zoom 1 fits the
     * whole image in the view; 2 shows it twice as large.
     */
    public void setZoom(float scale) {
        Drawable d = view.getDrawable();
        float absolute = fitScale() * scale;
        matrix.reset();
        matrix.postScale(absolute, absolute);
        if (d != null) {
            matrix.postTranslate((view.getWidth() - d.getIntrinsicWidth() * absolute) / 2f,
                    (view.getHeight() - d.getIntrinsicHeight() * absolute) / 2f);
        }
        matrix.postRotate(rotation, view.getWidth() / 2f, view.getHeight() / 2f);
        apply();
    }

    public void setScale(float scale) {
        setZoom(scale);
    }

    public void setMaximumScale(float maximumScale) {
        this.maximumScale = maximumScale;
    }

    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
    }

    /**
     * Turns the image about the view centre to the given angle in degrees.
     */
    public void setRotation(float degrees) {
        takeDisplayedMatrix();
        matrix.postRotate(degrees - rotation, view.getWidth() / 2f, view.getHeight() / 2f);
        rotation = degrees;
        apply();
    }

    public float getRotation() {
        return rotation;
    }

    /**
     * The zoom at which the whole image fits the view.
     */
    public float getFitZoom() {
        return 1f;
    }

    /**
     * Image pixels to view pixels when the image fits the view; 1 without an image or a measured
     * view.
     */
    private float fitScale() {
        Drawable d = view.getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || view.getWidth() == 0 || view.getHeight() == 0)
            return 1f;
        return Math.min((float) view.getWidth() / d.getIntrinsicWidth(), (float) view.getHeight() / d.getIntrinsicHeight());
    }

    public void setOnScaleListener(OnScaleListener listener) {
        this.scaleListener = listener;
    }

    public void setOnTapListener(OnTapListener listener) {
        this.tapListener = listener;
    }

    /**
     * Called with the tap position in view pixels.
     */
    public void setOnTouchListener(OnPointListener listener) {
        this.touchListener = listener;
    }

    /**
     * Called with the tap position in view pixels.
     */
    public void setOnPointListener(OnPointListener listener) {
        this.pointListener = listener;
    }

    private float getScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        // the length of the x axis vector, so a rotated matrix gives its scale too
        return (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
    }

    /**
     * Until a matrix is applied the view keeps the scale type it was given (fit or crop); the
     * matrix then starts from what that scale type shows.
     */
    private void takeDisplayedMatrix() {
        if (view.getScaleType() != ImageView.ScaleType.MATRIX) {
            matrix.set(view.getImageMatrix());
        }
    }

    private void apply() {
        view.setScaleType(ImageView.ScaleType.MATRIX);
        view.setImageMatrix(matrix);
    }
}
