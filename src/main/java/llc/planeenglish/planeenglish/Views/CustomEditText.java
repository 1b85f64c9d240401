/*
 * Intercepts the Back key before the input method consumes it and runs the callback given to
 * setOnBackPressListener; with no callback set, keys behave as in the plain field.
 */
package llc.planeenglish.planeenglish.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An EditText that tells its owner when Back closes the keyboard.
 */
public class CustomEditText extends AppCompatEditText {
    private Runnable onBackPress;

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBackPressListener(Runnable onBackPress) {
        this.onBackPress = onBackPress;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the key release counts, so one press runs the callback once rather than on both
        // down and up.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && onBackPress != null) {
            onBackPress.run();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
