/*
 * Draws a rounded text badge whose settings come from the nested Builder and stay fixed after
 * build(). The constructor sets bold text on one shared Paint in density-scaled pixels. The
 * intrinsic size is the label (plus the value in the two-text style) with padding on each side.
 * draw() stretches the label part's width to the bounds, fills the whole rounded rectangle with
 * the colour, whites out the value part inside a thin coloured border, then writes the texts. The
 * colour of the shared Paint is changed repeatedly during each draw, so every fill and text sets
 * its own colour first.
 */
package app.badge;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A small rounded badge drawn from text. Style 2 shows the label in white on the colour; style 8
 * shows the label in white on the colour followed by the value in the colour on white, inside a
 * border of the colour.
 */
public class LightingBadgeDrawable extends Drawable {

    public static final int STYLE_SINGLE = 2;
    public static final int STYLE_TWO_TEXT_COMPLEMENTARY = 8;

    private final int style;
    private final String label;
    private final String value;
    private final int color;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Density comes from the system display metrics, so sizes follow the device screen rather than
     * any view's configuration.
     */
    private final float density = Resources.getSystem().getDisplayMetrics().density;
    /**
     * With density 2 the padding is 8 px on each side of a text and the corner radius 6 px.
     */
    private final float padding = 4 * density;
    private final float corner = 3 * density;

    private LightingBadgeDrawable(Builder builder) {
        this.style = builder.style;
        // Null label or value becomes an empty string, so measureText and drawText always receive
        // text.
        this.label = builder.label == null ? "" : builder.label;
        this.value = builder.value == null ? "" : builder.value;
        this.color = builder.color;
        paint.setTextSize(12 * density);
        paint.setFakeBoldText(true);
    }

    private float labelWidth() {
        // A label measuring 30 px at density 2 gives 30 + 16 = 46 px.
        return paint.measureText(label) + 2 * padding;
    }

    private float valueWidth() {
        // In the single style the value adds no width even when one was set.
        return style == STYLE_TWO_TEXT_COMPLEMENTARY ? paint.measureText(value) + 2 * padding : 0;
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) Math.ceil(labelWidth() + valueWidth());
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) Math.ceil(paint.getFontSpacing() + 2 * padding);
    }

    @Override
    public void draw(Canvas canvas) {
        RectF all = new RectF(getBounds());
        // The horizontal scale maps intrinsic width onto the bounds; Math.max keeps the divisor at
        // least 1. Only the split point is scaled, not the text.
        float scale = all.width() / Math.max(1, getIntrinsicWidth());
        // With a label width of 46, an intrinsic width of 100 and bounds 200 wide, the scale is 2
        // and the split sits 92 px from the left.
        float split = all.left + labelWidth() * scale;
        // Ascent is negative, so this places the baseline where the text's glyph box is centred
        // vertically in the bounds.
        float baseline = all.centerY() - (paint.descent() + paint.ascent()) / 2;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawRoundRect(all, corner, corner, paint);

        if (style == STYLE_TWO_TEXT_COMPLEMENTARY) {
            float stroke = density;
            paint.setColor(0xFFFFFFFF);
            // The white box is inset one dp on the top, right and bottom, leaving a coloured
            // border there; its left side meets the label part directly.
            canvas.drawRect(split, all.top + stroke, all.right - stroke, all.bottom - stroke, paint);
            paint.setColor(color);
            canvas.drawText(value, split + padding, baseline, paint);
        }

        paint.setColor(0xFFFFFFFF);
        canvas.drawText(label, all.left + padding, baseline, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because the rounded corners leave pixels uncovered and the alpha can be
        // lowered.
        return PixelFormat.TRANSLUCENT;
    }

    public static class Builder {
        private int style = STYLE_SINGLE;
        private String label;
        private String value;
        private int color = 0xFF4486FB;

        public Builder setStyle(int style) {
            this.style = style;
            return this;
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        public Builder setValue(String value) {
            this.value = value;
            return this;
        }

        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        public LightingBadgeDrawable build() {
            return new LightingBadgeDrawable(this);
        }
    }
}
