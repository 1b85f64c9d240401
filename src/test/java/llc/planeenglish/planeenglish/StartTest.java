/*
 * Each test gets a fresh device context and a running local server, runs the launcher with
 * AppHost.launch and checks which activity it chose. Without setup, the anonymous intro opens.
 * After completeSetup, the loaders fill SpeechState, and the dashboard built from the launcher's
 * intent must show unit titles. collect finds those titles by gathering the text of every visible
 * TextView.
 */
package llc.planeenglish.planeenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.generator.SpeechState;
import app.model.ReportStore;
import java.util.ArrayList;
import java.util.List;
import localserver.LocalServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The launcher routes a first run to the intro, and after setup loads the content and opens the dashboard. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesOnDevice.class, instrumentedPackages = "com.google.android.gms.common")
public class StartTest {
    private Context context;

    @Before
    public void device() throws Exception {
        context = AppHost.device();
        // The server is up before any test launches the app.
        LocalServer.start(context);
    }

    @After
    public void stopServer() {
        LocalServer.stop();
    }

    @Test
    public void firstRunOpensTheIntro() throws Exception {
        Intent next = AppHost.launch();
        assertEquals(WelcomeActivityAnonymous.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void afterSetupTheLoaderChainOpensTheDashboardWithTheUnits() throws Exception {
        AppHost.completeSetup(context);
        Intent next = AppHost.launch();
        assertEquals(MainActivityDashboard.class.getName(), next.getComponent().getClassName());
        // Checks the loaded content itself: at least two groups under "ARSim Lessons" and exactly
        // three pending entries.
        assertTrue(SpeechState.sizes.get("ARSim Lessons").groups.size() >= 2);
        assertEquals(3, SpeechState.pending.size());

        Activity dashboard = Robolectric.buildActivity(MainActivityDashboard.class, next).setup().get();
        // Forty settle steps let the dashboard fill its unit list before the texts are read.
        AppHost.settle(40);
        List<String> texts = new ArrayList<>();
        collect(dashboard.getWindow().getDecorView(), texts);
        // The collected texts go into the failure message, so a missing BASICS or VFR shows what
        // the dashboard did show.
        assertTrue(texts.toString(), texts.contains("BASICS") && texts.contains("VFR"));
    }

    private static void collect(View view, List<String> texts) {
        // Hidden subtrees are left out, so only titles a user could see count.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
