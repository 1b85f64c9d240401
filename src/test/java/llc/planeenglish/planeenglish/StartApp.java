/*
 * Starts the local server, builds the manifest's launch activity and follows up to five activity
 * starts, giving each about five seconds of looper time. The last activity reached has its visible
 * texts printed from a walk of its view tree. Its decor view is also drawn into a bitmap saved as
 * target/start-screen.png; native graphics mode gives that drawing real pixels. The server is
 * stopped in finally, so a failure at any step still shuts it down.
 */
package llc.planeenglish.planeenglish;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way its users do, with Robolectric as the host: the local replacement
 * server, then the manifest's launcher activity; lets the main looper settle, follows the
 * activities it opens, prints the one shown with its visible texts and saves a PNG of the screen
 * (target/start-screen.png). Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PlayServicesOnDevice.class, instrumentedPackages = "com.google.android.gms.common")
public class StartApp {
    @Test
    public void start() throws Exception {
        LocalServer.start(RuntimeEnvironment.getApplication());
        try {
            // The launch intent comes from the package manager, so whatever activity the manifest
            // marks as launcher is started.
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity shown = settle(Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch));
            // Five hops at most stop a loop of activities starting one another; the loop ends
            // early when nothing is started or the intent has no component.
            for (int hops = 0; hops < 5; hops++) {
                Intent next = Shadows.shadowOf(shown).getNextStartedActivity();
                if (next == null || next.getComponent() == null) break;
                shown = settle(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next));
            }
            System.out.println("Activity shown: " + shown.getClass().getName());
            View root = shown.getWindow().getDecorView();
            printTexts(root);
            // Math.max(1, …) keeps the bitmap at least 1×1, because createBitmap rejects a zero
            // width or height.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved: " + png.getAbsolutePath());
        } finally {
            LocalServer.stop();
        }
    }

    private static Activity settle(ActivityController<? extends Activity> controller) throws InterruptedException {
        controller.setup();
        // 50 rounds of 100 ms give 5 s of looper time, and the 20 ms sleeps let background threads
        // post their results before the next round.
        for (int i = 0; i < 50; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return controller.get();
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped with all its children, so only what could be seen
        // is printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
