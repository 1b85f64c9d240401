/*
 * Stand-in for the AndroidRibbon library, which is not served: the ribbon itself, a bold white
 * label on a coloured band.
 */
package com.skydoves.androidribbon;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

public class RibbonView extends AppCompatTextView {

    public RibbonView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (6 * density);
        setPadding(2 * pad, pad, 2 * pad, pad);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable band = new GradientDrawable();
        band.setColor(Color.rgb(0xC6, 0x28, 0x28));
        band.setCornerRadius(4 * density);
        setBackground(band);
    }
}
