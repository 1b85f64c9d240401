/*
 * Stand-in for the PhotoView library, which is not served. The app uses it as a plain image view
 * (bitmaps, scale types, colour filters, layout and visibility) and zooms it through its own
 * ZoomController, so this is an AppCompatImageView with the library's constructors.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
