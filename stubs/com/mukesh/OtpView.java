/*
 * Stand-in for the OtpView library, which is not served. An edit text of a fixed number of
 * cells, drawn as boxes with one character each; it takes no more characters than it has cells
 * and tells its listener when all are filled.
 */
package com.mukesh;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class OtpView extends AppCompatEditText {

    private int itemCount = 4;
    private OnOtpCompletionListener completionListener;
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();

    public OtpView(Context context) {
        this(context, null);
    }

    public OtpView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    /**
     * The real view reads its cell count, colours, view type and spacing from its OtpView_ XML
     * attributes. This stub ignores them, so a layout keeps four cells unless setItemCount is
     * called.
     */
    public OtpView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        boxPaint.setColor(Color.GRAY);
        // The real view draws a cursor in the current cell. Here the cursor is hidden, and onDraw
        // marks that cell, when focused, with a box in the text colour.
        setCursorVisible(false);
        setBackground(null);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(itemCount)});
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (completionListener != null && s.length() == itemCount) {
                    completionListener.onOtpCompleted(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setItemCount(int count) {
        itemCount = count;
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(count)});
        requestLayout();
        invalidate();
    }

    public int getItemCount() {
        return itemCount;
    }

    public void setOtpCompletionListener(OnOtpCompletionListener listener) {
        completionListener = listener;
    }

    /** Cells are square, as tall as the text box allows, side by side. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int cell = Math.max(getMeasuredHeight(), (int) (getTextSize() * 2));
        int width = resolveSize(cell * Math.max(itemCount, 1), widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(cell, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (itemCount <= 0) return;
        float cell = Math.min((float) getWidth() / itemCount, getHeight());
        float start = (getWidth() - cell * itemCount) / 2f;
        float inset = boxPaint.getStrokeWidth();
        CharSequence text = getText() == null ? "" : getText();
        Paint textPaint = getPaint();
        textPaint.setColor(getCurrentTextColor());
        textPaint.setTextAlign(Paint.Align.CENTER);
        float baseline = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        for (int i = 0; i < itemCount; i++) {
            float left = start + i * cell;
            boxPaint.setColor(i == text.length() && isFocused() ? getCurrentTextColor() : Color.GRAY);
            box.set(left + inset, (getHeight() - cell) / 2f + inset,
                    left + cell - inset, (getHeight() + cell) / 2f - inset);
            canvas.drawRoundRect(box, inset * 2, inset * 2, boxPaint);
            if (i < text.length()) {
                canvas.drawText(text, i, i + 1, left + cell / 2f, baseline, textPaint);
            }
        }
    }
}
