package llc.planeenglish.planeenglish.Data;

import android.util.Log;

/**
 * The app's log: a tagged debug line.
 */
public class AppLogger {
    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
