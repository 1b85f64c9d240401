/*
 * Stand-in for the SegmentedButton library, which is not served: one segment of a
 * SegmentedButtonGroup, a text label (android:text, and android:drawableTop or the like for an
 * icon) that shows whether it is the selected one.
 */
package com.addisonelliott.segmentedbutton;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

public class SegmentedButton extends AppCompatTextView {

    private static final int SELECTED_BACKGROUND = Color.rgb(0x19, 0x76, 0xD2);
    private static final int TEXT = Color.rgb(0x21, 0x21, 0x21);

    public SegmentedButton(Context context) {
        this(context, null);
    }

    public SegmentedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        setSelected(false);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        setBackgroundColor(selected ? SELECTED_BACKGROUND : Color.TRANSPARENT);
        setTextColor(selected ? Color.WHITE : TEXT);
    }
}
