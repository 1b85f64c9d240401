/*
 * Covers the dashboard, the debug screen and push notifications on a device that starts signed out
 * and finishes setup before each test. After each test a static flag is reset and the local server
 * stopped. The tests open MainActivityDashboard from intents, either launcher links or a
 * "deepLink" extra. They select its tabs, press the toolbar icons and check an institution logo.
 * They also set debug choices that must land in preferences and restart SplashActivity, and turn a
 * Firebase message into a notification that reopens the dashboard. The helpers share one pattern:
 * build or act, call AppHost.settle so posted work runs, then read the fragment in main_container
 * or the intents the shadow recorded.
 */
package llc.planeenglish.planeenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.fragments.AchievementsFragment;
import app.fragments.FlyModeFragment;
import app.fragments.TopicsFragment;
import app.fragments.UnitsFragment;
import app.model.Station;
import app.model.User;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.RemoteMessage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import llc.planeenglish.planeenglish.Data.PlaneEnglishFirebaseMessagingService;
import localserver.LocalServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The dashboard, the debug screen and a push notification, after the launcher has loaded the sample content. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesOnDevice.class, instrumentedPackages = "com.google.android.gms.common")
public class DashboardTest {
    /**
     * Base of every deep link; the assertions compare the full string, base plus path.
     */
    private static final String SITE = "https://m.skycoach.example";
    /**
     * Set before each test and used by the preferences and setting helpers.
     */
    private Context context;

    /**
     * Each test starts from a signed-out device that has finished setup, so sign-in happens inside
     * the tests that need it.
     */
    @Before
    public void startedDevice() throws Exception {
        context = AppHost.signedOutDevice();
        AppHost.completeSetup(context);
    }

    @After
    public void stopServer() {
        // Static state lives on between tests in one process, so this is cleared before the next
        // test's setup.
        PlaneEnglish.initialized = false; // the debug flag of this process's user
        LocalServer.stop();
    }

    @Test
    public void tabsIconsLogoAndDeepLinksOpenTheirScreens() throws Exception {
        // AppHost.launch hands back the intent that carries the full link in its "deepLink" extra.
        Intent unitLink = AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + "/unit/BASICS")));
        assertEquals(SITE + "/unit/BASICS", unitLink.getStringExtra("deepLink"));
        MainActivityDashboard dashboard = dashboard(unitLink);
        // The unit link makes the dashboard start LessonListActivity.
        Intent unit = started(dashboard, LessonListActivity.class);
        // The unit code from the link travels as the username of the User stored in the "content"
        // extra.
        assertEquals("BASICS", ((User) unit.getSerializableExtra("content")).username);

        Menu tabs = ((BottomNavigationView) dashboard.findViewById(R.id.bottom_navigation)).getMenu();
        List<String> titles = new ArrayList<>();
        List<Class<?>> opened = new ArrayList<>();
        // Titles and fragment classes are collected in menu order, so the checks below also check
        // the order of the tabs.
        for (int i = 0; i < tabs.size(); i++) {
            titles.add(tabs.getItem(i).getTitle().toString());
            opened.add(select(dashboard, tabs.getItem(i).getItemId()).getClass());
        }
        assertEquals(Arrays.asList("Home", "Achievements", "Fly", "Q&AI"), titles);
        // The fourth icon must have a size, and the file the content lists under "qai" must exist.
        assertTrue(tabs.getItem(3).getIcon().getIntrinsicWidth() > 0 && new File(app.generator.SpeechState.resourcePaths.get("qai")).isFile()); // the content's Q&AI image
        assertTrue(dashboard.getSupportActionBar() == null); // its own toolbar only
        assertEquals(Arrays.asList(UnitsFragment.class, AchievementsFragment.class, FlyModeFragment.class, TopicsFragment.class), opened);
        select(dashboard, 0);
        // The user at this point is signed out.
        dashboard.findViewById(R.id.account_icon).performClick(); // an anonymous user is asked to sign in
        started(dashboard, LoginActivity.class);
        select(dashboard, 2);
        dashboard.findViewById(R.id.setting_icon).performClick();
        // The settings screen is built from the intent the dashboard sent; a user without the
        // debug flag gets the debug row hidden.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, started(dashboard, SettingsActivity.class)).setup().get();
        assertEquals(View.GONE, settings.findViewById(R.id.settings_debug).getVisibility());

        // The path of the link alone decides which fragment the dashboard shows.
        assertTrue(shownIn(dashboard(deepLink("/xcflight"))) instanceof FlyModeFragment);
        assertTrue(shownIn(dashboard(deepLink("/achievements"))) instanceof AchievementsFragment);

        // Relaunching after sign-in makes the dashboards built below see the pilot.
        AppHost.signInPilot();
        AppHost.launch();
        Station academy = new Station(); // an institution whose content was downloaded and chosen
        academy.code = "PRAIRIE";
        academy.folder = "Prairie";
        // The logo sits under the institution's folder in the app's files directory, the folder
        // set on the Station above.
        File logo = new File(context.getFilesDir(), "Prairie/resources/header_logo.png");
        logo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(logo)) {
            // Writes a real PNG so that the logo can be decoded.
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PlaneEnglish.dataStore.addInstitution(academy);
        // The institution code in this preference picks whose content, and so whose logo, is
        // shown.
        preferences().edit().putString(context.getString(R.string.PREF_CONTENT_DISPLAY_KEY), "PRAIRIE").commit();
        assertEquals(View.VISIBLE, dashboard(deepLink("/qAndAI")).findViewById(R.id.institutionIcon).getVisibility());
        MainActivityDashboard signedIn = dashboard(new Intent(context, MainActivityDashboard.class));
        AppHost.settle(10); // the logo is loaded off the main thread
        assertEquals(View.GONE, signedIn.findViewById(R.id.sign_in_button).getVisibility());
        View settingIcon = signedIn.findViewById(R.id.setting_icon);
        android.util.TypedValue bar = new android.util.TypedValue(); // the logo is as tall as a toolbar
        signedIn.getTheme().resolveAttribute(R.attr.actionBarSize, bar, true);
        // One pixel of tolerance covers rounding of the dimension to a whole height.
        assertEquals(bar.getDimension(context.getResources().getDisplayMetrics()), signedIn.findViewById(R.id.institutionIcon).getHeight(), 1);
        assertTrue(settingIcon.isShown() && settingIcon.getWidth() > 0);
        int[] at = new int[2];
        settingIcon.getLocationInWindow(at);
        // The settings icon's right edge must lie within the window, so the logo does not push it
        // off screen.
        assertTrue(at[0] + settingIcon.getWidth() <= signedIn.getWindow().getDecorView().getWidth());
        // The data store outlives this test, so the institution added above is removed again.
        PlaneEnglish.dataStore.removeInstitution(academy);
    }

    @Test
    public void debugScreenForAUserWithTheDebugFlagSavesItsChoices() throws Exception {
        // The flag is set on the signed-in user's record under the key the app reads.
        Map<String, Object> user = new HashMap<>();
        user.put("Enable Debug Features", true);
        AppHost.emailUser(user);
        AppHost.launch();
        // An empty extras Bundle is enough for the settings screen to open.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(context, SettingsActivity.class).putExtras(new Bundle())).setup().get();
        AppHost.showsOnScreen(settings.findViewById(R.id.settings_debug), "Debug");
        settings.findViewById(R.id.settings_debug).performClick();
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class, started(settings, DebugActivity.class)).setup().get();

        // Choosing the experimental database also switches on data download, checked below.
        debug.findViewById(R.id.debug_radio_experimental).performClick();
        debug.findViewById(R.id.debug_radio_motar_sandbox).performClick();
        ((Switch) debug.findViewById(R.id.debug_show_lesson_and_module_info)).setChecked(true);
        assertEquals(context.getString(R.string.PREF_DATABASE_EXP), setting(R.string.PREF_DATABASE_KEY));
        assertTrue(preferences().getBoolean(context.getString(R.string.PREF_DOWNLOAD_DATA), false));
        assertEquals(context.getString(R.string.PREF_MOTAR_SANDBOX_URL), setting(R.string.PREF_MOTAR_ENVIRONMENT_KEY));
        assertTrue(preferences().getBoolean(context.getString(R.string.PREF_SHOW_LESSON_INFO_BAR), false));

        // 150 is refused with a toast, while 85 is stored as an int.
        answer(debug, R.id.debug_tolerance_set, "150");
        assertEquals(context.getString(R.string.debug_set_tolerance_fail), ShadowToast.getTextOfLatestToast());
        answer(debug, R.id.debug_tolerance_set, "85");
        assertEquals(85, preferences().getInt(context.getString(R.string.PREF_TOLERANCE_CUSTOM_KEY), -1));
        answer(debug, R.id.debug_set_pitch, "-2");
        // The pitch is stored as a string with an "f" suffix, as "-2.0f".
        assertEquals("-2.0f", setting(R.string.PREF_SPEECH_PITCH_KEY));

        debug.onBackPressed(); // the database changed: the launcher starts afresh
        Intent restart = Shadows.shadowOf(debug).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK means the restart does not keep the old screens on the back
        // stack.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void pushMessageBecomesANotificationThatOpensTheDashboard() throws Exception {
        AppHost.launch();
        Bundle payload = new Bundle();
        // With "gcm.n.e" set to "1", RemoteMessage treats the bundle as a notification, so
        // "gcm.n.body" becomes its text.
        payload.putString("gcm.n.e", "1");
        payload.putString("gcm.n.body", "New lessons are ready.");
        Robolectric.setupService(PlaneEnglishFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(payload));

        // Exactly one notification, the one from this message.
        List<Notification> shown = Shadows.shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("New lessons are ready.", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        // The saved intent of the PendingIntent is what a tap on the notification would start.
        Intent open = Shadows.shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivityDashboard.class.getName(), open.getComponent().getClassName());
        assertTrue(shownIn(dashboard(open)) instanceof UnitsFragment);
    }

    /**
     * Opens the dashboard itself with the link as an extra, without going through the launcher.
     */
    private Intent deepLink(String path) {
        return new Intent(context, MainActivityDashboard.class).putExtra("deepLink", SITE + path);
    }

    /**
     * setup() runs the activity through create, start and resume; the settle lets work it posted
     * finish before the caller reads views.
     */
    private static MainActivityDashboard dashboard(Intent intent) throws InterruptedException {
        MainActivityDashboard dashboard = Robolectric.buildActivity(MainActivityDashboard.class, intent).setup().get();
        AppHost.settle(10);
        return dashboard;
    }

    /**
     * Selects by menu item id and then reports the fragment that replaced the previous one.
     */
    private static Fragment select(MainActivityDashboard dashboard, int tab) throws InterruptedException {
        ((BottomNavigationView) dashboard.findViewById(R.id.bottom_navigation)).setSelectedItemId(tab);
        AppHost.settle(5);
        return shownIn(dashboard);
    }

    /**
     * Null when nothing has been placed in main_container.
     */
    private static Fragment shownIn(MainActivityDashboard dashboard) {
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** The last activity of that kind that the activity started. */
    private static Intent started(Activity activity, Class<?> kind) {
        // Drains every queued start so later calls see only new ones, and keeps the earliest
        // match: with queued [Login, Settings, Login] and kind Login it returns the first Login
        // and leaves the queue empty.
        Intent found = null;
        for (Intent next; (next = Shadows.shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(kind.getName()) && found == null) found = next;
        }
        // Fails with the class name when no intent of that kind was started.
        assertTrue(kind.getSimpleName() + " started", found != null);
        return found;
    }

    /**
     * Opens the dialog behind the button, types the value into its first text field, confirms it
     * and waits for the result to be saved.
     */
    private static void answer(Activity debug, int button, String value) throws InterruptedException {
        debug.findViewById(button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(dialog.getWindow().getDecorView()).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(2);
    }

    /**
     * Mode 0 is MODE_PRIVATE, the same file the app writes its settings to.
     */
    private SharedPreferences preferences() {
        return context.getSharedPreferences(context.getString(R.string.PE_PREFERENCES), 0);
    }

    /**
     * Null when the key has never been set.
     */
    private String setting(int key) {
        return preferences().getString(context.getString(key), null);
    }

    /**
     * Depth-first search in child order; returns the first EditText found, or null when the tree
     * has none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
