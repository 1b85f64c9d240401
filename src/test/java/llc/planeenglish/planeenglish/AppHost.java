package llc.planeenglish.planeenglish;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The device's part for the tests: a device id, media that plays, the looper's time passing, and
 * the app started from its launcher (the local server must be running).
 */
final class AppHost {
    private AppHost() {
    }

    static Context device() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        return context;
    }

    static void completeSetup(Context context) {
        context.getSharedPreferences(context.getString(R.string.PE_PREFERENCES), 0).edit()
                .putBoolean(context.getString(R.string.PREF_INITIAL_SETUP_COMPLETE), true).commit();
    }

    /** Starts the launcher and returns the first activity it opens. */
    static Intent launch() throws InterruptedException {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int i = 0; i < 400 && Shadows.shadowOf(splash).peekNextStartedActivity() == null; i++) {
            settle(1);
        }
        return Shadows.shadowOf(splash).getNextStartedActivity();
    }

    static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }
}
