/*
 * Stand-in for the SegmentedButton library, which is not served. A row of the SegmentedButtons
 * it holds (declared inside it in a layout), of which one is selected: a tap or setPosition
 * selects one, and the listener hears of each change of position. A position counts every
 * SegmentedButton child, hidden ones too.
 */
package com.addisonelliott.segmentedbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class SegmentedButtonGroup extends LinearLayout {

    public interface OnPositionChangedListener {
        void onPositionChanged(int position);
    }

    private final List<SegmentedButton> buttons = new ArrayList<>();
    private int position = -1;
    private OnPositionChangedListener listener;

    public SegmentedButtonGroup(Context context) {
        this(context, null);
    }

    public SegmentedButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof SegmentedButton) {
            LayoutParams weighted = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
            super.addView(child, index, weighted);
            SegmentedButton button = (SegmentedButton) child;
            buttons.add(button);
            button.setOnClickListener(v -> setPosition(buttons.indexOf(button), true));
            if (position == -1) setPosition(0, false);
            else button.setSelected(false);
        } else {
            super.addView(child, index, params);
        }
    }

    /** Selects the button at this position; animation is not offered, the change is immediate. */
    public void setPosition(int newPosition, boolean animate) {
        if (newPosition < 0 || newPosition >= buttons.size() || newPosition == position) return;
        position = newPosition;
        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).setSelected(i == newPosition);
        }
        if (listener != null) listener.onPositionChanged(newPosition);
    }

    public void setOnPositionChangedListener(OnPositionChangedListener listener) {
        this.listener = listener;
    }
}
