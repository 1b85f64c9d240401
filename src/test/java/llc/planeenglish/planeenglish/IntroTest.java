/*
 * Robolectric tests that drive the app's two intro flows slide by slide by tapping the on-screen
 * buttons. They check which fragment slides are loaded, what each step starts and what it records.
 * Each test starts from the signed-out device that freshDevice prepares, and the local server is
 * stopped afterwards. kinds lists the slide classes in the fragment manager's order. visible
 * returns the first slide that is not hidden. tap clicks the view that shows a label, then lets
 * queued work run. AppHost.launch returns the intent the launcher would start, which lets the
 * tests check where the app goes before and after setup.
 */
package llc.planeenglish.planeenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.speech.tts.TextToSpeech;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.fragments.EmailVerificationFragment;
import app.fragments.KeyboardLanguageSetupFragment;
import app.fragments.PermissionsFragment;
import app.fragments.TtsSetupFragment;
import app.fragments.TutorialSetupFragment;
import com.github.appintro.AppIntroFragment;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import localserver.LocalServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** The first-run intro and the post-sign-up intro, each reached from the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesOnDevice.class, instrumentedPackages = "com.google.android.gms.common", qualifiers = "w411dp-h891dp")
public class IntroTest {
    /**
     * Set before each test from the signed-out device; string resources and the preferences file
     * are read through it.
     */
    private Context context;

    @Before
    public void freshDevice() throws Exception {
        // Replaced for every test, so no test reads another test's context.
        context = AppHost.signedOutDevice();
    }

    @After
    public void stopServer() {
        // Runs after every test, whether or not that test started the server.
        LocalServer.stop();
    }

    @Test
    public void firstRunIntroDoneRecordsSetupAndTheLauncherOpensTheDashboard() throws Exception {
        // Registers a package under the speech engine's name before the intro is built; the slide
        // list below is checked against this state.
        install("com.google.android.tts");
        // Built from the intent the launcher hands on, so this is the screen a fresh device opens
        // first.
        WelcomeActivityAnonymous intro = Robolectric.buildActivity(WelcomeActivityAnonymous.class, AppHost.launch()).setup().get();
        // All five slides are present right after setup, in this order, before any of them has
        // been reached.
        assertEquals(Arrays.asList(AppIntroFragment.class, TtsSetupFragment.class, PermissionsFragment.class,
                KeyboardLanguageSetupFragment.class, TutorialSetupFragment.class), kinds(intro));

        // The first NEXT reaches the speech slide; the second tries to leave it, and the assertion
        // shows it stays until the data check returns.
        tap(intro, "NEXT");
        tap(intro, "NEXT");
        assertTrue("the speech slide holds until the engine's data check passes", visible(intro) instanceof TtsSetupFragment);
        // Started-for-result intents are taken one at a time, and the loop skips the permission
        // requests until it reaches the speech data check.
        ShadowActivity.IntentForResult check = Shadows.shadowOf(intro).getNextStartedActivityForResult();
        while (!TextToSpeech.Engine.ACTION_CHECK_TTS_DATA.equals(check.intent.getAction())) { // after the permission requests
            check = Shadows.shadowOf(intro).getNextStartedActivityForResult();
        }
        // Answering with CHECK_VOICE_DATA_PASS lets the speech slide show its installed message
        // and lets the next tap move on.
        Shadows.shadowOf(intro).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        // The installed message's colour is kept to compare with the permission slide's message
        // after the next tap.
        int installed = AppHost.showsOnScreen(intro.getWindow().getDecorView(), context.getString(R.string.welcome_tts_installed)).getCurrentTextColor();
        tap(intro, "NEXT");
        assertEquals("the slides' messages share one colour", installed,
                AppHost.showsOnScreen(intro.getWindow().getDecorView(), context.getString(R.string.welcome_permission_message)).getCurrentTextColor());
        // The configure button records a permission request. The grant is applied to the
        // application first, then the result is delivered with the request's own code and
        // permissions.
        intro.findViewById(R.id.welcome_configure_permissions).performClick();
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(intro).getLastRequestedPermission();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        intro.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        AppHost.showsOnScreen(intro.getWindow().getDecorView(), context.getString(R.string.welcome_permissions_granted));
        tap(intro, "NEXT");
        AppHost.showsOnScreen(intro.getWindow().getDecorView(), context.getString(R.string.welcome_keyboard_language_setup_message));
        tap(intro, "NEXT");
        assertTrue(visible(intro) instanceof TutorialSetupFragment);
        // On the last slide the button reads DONE instead of NEXT.
        tap(intro, "DONE");

        // The intro returns control to the splash screen rather than opening the dashboard itself.
        Intent back = Shadows.shadowOf(intro).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), back.getComponent().getClassName());
        // Finishing sets the initial-setup flag in the app's preferences file; mode 0 is
        // MODE_PRIVATE.
        assertTrue(context.getSharedPreferences(context.getString(R.string.PE_PREFERENCES), 0)
                .getBoolean(context.getString(R.string.PREF_INITIAL_SETUP_COMPLETE), false));
        // Launching again with the intent the intro started now routes to the dashboard, because
        // the flag is set.
        assertEquals(MainActivityDashboard.class.getName(), AppHost.launch(back).getComponent().getClassName());
    }

    @Test
    public void theIntroLeftAndReturnedToKeepsItsSlidesOnce() throws Exception {
        // Takes the intro through pause, stop, restart and resume. If slides were added again on
        // return, the count would exceed five.
        ActivityController<WelcomeActivityAnonymous> intro = Robolectric.buildActivity(WelcomeActivityAnonymous.class, AppHost.launch()).setup();
        intro.pause().stop().restart().start().resume();
        assertEquals(5, kinds(intro.get()).size());
    }

    @Test
    public void postSignUpIntroAsksForTheTrialAndHoldsUntilTheAddressIsVerified() throws Exception {
        // Setup is already complete here, so the sign-up extra below is what selects the intro.
        AppHost.completeSetup(context);
        // An anonymous user linked to an email credential gives an account whose address is not
        // yet verified.
        FirebaseAuth.getInstance().signInAnonymously();
        FirebaseAuth.getInstance().getCurrentUser().linkWithCredential(EmailAuthProvider.getCredential("new.pilot@example.com", "secret12"));
        // The signup_page extra on the splash intent asks for the post-sign-up intro.
        Intent afterSignUp = new Intent(context, SplashActivity.class).putExtra("signup_page", true);
        WelcomeActivity intro = Robolectric.buildActivity(WelcomeActivity.class, AppHost.launch(afterSignUp)).setup().get();
        // Lets the trial request finish. Its failure appears only as a log line under the
        // WelcomeActivity tag, and the slides still show.
        AppHost.settle(40);
        assertTrue(ShadowLog.getLogsForTag("WelcomeActivity").stream()
                .anyMatch(log -> log.msg.equals("Failed to activate trial license.")));
        assertEquals(Arrays.asList(AppIntroFragment.class, EmailVerificationFragment.class), kinds(intro));

        tap(intro, "NEXT");
        AppHost.showsOnScreen(intro.getWindow().getDecorView(), context.getString(R.string.welcome_email_verify_message));
        // DONE with an unverified address shows the incomplete-verification message and starts no
        // screen.
        tap(intro, "DONE");
        assertNotNull(AppHost.shown(intro.getWindow().getDecorView(), context.getString(R.string.welcome_incomplete_email_verify)));
        assertNull(Shadows.shadowOf(intro).getNextStartedActivity());

        // After the verification email is sent, two DONE taps are needed: the first sends a reload
        // of the user, and the second acts on its answer.
        intro.findViewById(R.id.welcome_email_verification_send).performClick();
        tap(intro, "DONE"); // the reload answers after this tap
        tap(intro, "DONE");
        assertEquals(SplashActivity.class.getName(), Shadows.shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutPlayServicesThePostSignUpIntroShowsOneSlideAndStays() throws Exception {
        // Play services is installed but disabled, so the availability check fails.
        install(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE);
        context.getPackageManager().setApplicationEnabledSetting(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        // Built from a bare intent that carries only the sign-up extra, without going through the
        // launcher.
        WelcomeActivity intro = Robolectric.buildActivity(WelcomeActivity.class, new Intent().putExtra("signup_page", true)).setup().get();
        // Only the welcome slide, titled with the missing-Play-services message.
        assertEquals(Arrays.asList(AppIntroFragment.class), kinds(intro));
        assertNotNull(AppHost.shown(intro.getWindow().getDecorView(), context.getString(R.string.welcome_no_google_play_title)));
        tap(intro, "DONE");
        // DONE starts no screen, so the user stays on the intro.
        assertNull(Shadows.shadowOf(intro).getNextStartedActivity());
    }

    /**
     * Registers a PackageInfo that holds only a name, which is enough for a lookup by that package
     * name to find it.
     */
    private void install(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        Shadows.shadowOf(context.getPackageManager()).installPackage(info);
    }

    /**
     * Clicks the view that AppHost.shown finds with the label, then settles for two rounds so the
     * slide change can run.
     */
    private static void tap(Activity intro, String button) throws InterruptedException {
        AppHost.shown(intro.getWindow().getDecorView(), button).performClick();
        AppHost.settle(2);
    }

    /**
     * Returns the class of every fragment in the manager, in the manager's order; a slide added
     * twice would appear twice.
     */
    private static List<Class<?>> kinds(AppCompatActivity intro) {
        List<Class<?>> kinds = new ArrayList<>();
        for (Fragment slide : intro.getSupportFragmentManager().getFragments()) kinds.add(slide.getClass());
        return kinds;
    }

    /**
     * Returns the first fragment that is not hidden, or null when all are hidden or there are
     * none.
     */
    private static Fragment visible(AppCompatActivity intro) {
        for (Fragment slide : intro.getSupportFragmentManager().getFragments()) if (!slide.isHidden()) return slide;
        return null;
    }
}
