/*
 * Drives the dashboard's achievements tab in Robolectric through AppHost. Each test readies a
 * device for lessons, which starts the local server and runs the launcher. It then builds a
 * dashboard, selects bottom-navigation item 1 and clicks segments of the achievements segmented
 * group. The first test reads the BASICS statistics cell for segments 0 to 2 and checks the award
 * sections at segment 3, both before and after earnRadioBasics. The second clicks each award
 * section and checks the viewer intent, the server's queued messages and the dialogs that follow.
 */
package llc.planeenglish.planeenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.generator.SpeechState;
import app.model.Assignment;
import app.model.Award;
import app.model.ReportStore;
import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import localserver.LocalServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The dashboard's achievements tab before and after both Radio Basics lessons are
 * run (the sample module with a certificate, a completion e-mail and WINGS credit).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesOnDevice.class, instrumentedPackages = "com.google.android.gms.common", qualifiers = "h1200dp")
public class AchievementsTest {
    /**
     * readyForLessons starts the local server in every test, so it is stopped here to keep one
     * test's server and queued messages out of the next.
     */
    @After
    public void stopServer() {
        LocalServer.stop();
    }

    @Test
    public void tabShowsEachPeriodsStatisticsAndTheCertificatesBeforeAndAfterARun() throws Exception {
        Context context = AppHost.device();
        AppHost.readyForLessons(context);
        MainActivityDashboard dashboard = achievementsTab(context);
        // stat clicks its segment before reading, so after this line the tab is left on segment 2.
        assertEquals(List.of("0%", "--", "--"), List.of(stat(dashboard, 0), stat(dashboard, 1), stat(dashboard, 2)));
        // Segment 3 shows the certificates list. cell finds both section titles even with no award
        // earned, and throws if a title is missing.
        segment(dashboard, 3);
        assertFalse(cell(dashboard, "Certificates").isEnabled());
        assertFalse(cell(dashboard, "WINGS Credit").isEnabled());

        earnRadioBasics(context);
        // A new dashboard is built after the run and read from scratch, instead of reusing the one
        // built before the lessons.
        dashboard = achievementsTab(context);
        assertEquals(List.of("8%", "Radio proficiency level 6"), List.of(stat(dashboard, 0), stat(dashboard, 1)));
        String time = stat(dashboard, 2);
        // Only the shape is fixed, since the run's duration depends on the sleeps and settles in
        // earnRadioBasics. Surrounding spaces are trimmed, then one or more digits and an m must
        // follow, as in "12m". The text itself is the failure message.
        assertTrue(time, time.trim().matches("\\d+m"));
        // statCell reads the BASICS cell of whichever segment stat selected last, here segment 2.
        assertEquals(View.VISIBLE, statCell(dashboard).findViewById(R.id.achievements_score_dashed).getVisibility());
        segment(dashboard, 3);
        // cell returns only the first award view of each section, so this requires each section's
        // first award to be enabled and to show Radio Basics.
        for (String section : new String[]{"Certificates", "WINGS Credit", "Completion Groups"}) {
            assertTrue(section, cell(dashboard, section).isEnabled());
            assertTrue(section, AppHost.texts(cell(dashboard, section)).contains("Radio Basics"));
        }
    }

    @Test
    public void certificateViewedCompletionEmailedWingsCreditClaimed() throws Exception {
        Context context = AppHost.device();
        AppHost.readyForLessons(context);
        // The last lesson activity is kept because the second WINGS prompt is answered on it and
        // its reply is awaited there.
        Activity run = earnRadioBasics(context);
        MainActivityDashboard dashboard = achievementsTab(context);
        segment(dashboard, 3);

        cell(dashboard, "Certificates").performClick();
        AppHost.settle(20);
        // The click must start an ACTION_VIEW intent from the dashboard. Its file is read as
        // ISO-8859-1, which maps each byte to one char, so the PDF header and text can be matched
        // as a string.
        Intent viewer = Shadows.shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        String pdf = new String(Files.readAllBytes(new File(viewer.getData().getPath()).toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("Awarded to Ada Pilot"));

        // Without an e-mail address in the user's profile nothing is sent.
        cell(dashboard, "Completion Groups").performClick();
        AppHost.settle(20);
        assertTrue(LocalServer.queuedMessages().isEmpty());
        SpeechState.userProfile.put("Email", "ada@example.com"); // as a signed-up user's profile holds it
        // Moving to segment 0 and back to 3 redraws the certificates list before the second click,
        // after the profile gained an address.
        segment(dashboard, 0);
        segment(dashboard, 3);
        cell(dashboard, "Completion Groups").performClick();
        // awaitText polls for at most 200 rounds. The first queued message then carries the
        // address and the COMPLETION_GROUP type as message attributes.
        assertTrue(awaitText(dashboard, "Certificate sent to ada@example.com"));
        Map<String, String> message = LocalServer.queuedMessages().get(0);
        assertEquals(List.of("ada@example.com", "COMPLETION_GROUP"), List.of(message.get("MessageAttribute.email"), message.get("MessageAttribute.type")));

        // The first WINGS claim succeeds and locks the award; a second (from the run's own prompt) is told it was claimed.
        cell(dashboard, "WINGS Credit").performClick();
        // A null text leaves the dialog's name field untouched and only presses the positive
        // button.
        send((AlertDialog) ShadowDialog.getLatestDialog(), null);
        assertTrue(awaitText(dashboard, "WINGS credit requested."));
        assertFalse(cell(dashboard, "WINGS Credit").isEnabled());
        // achievements holds raw objects, so each is cast. Every WINGS_CREDIT award must now have
        // an end date text.
        for (Object award : PlaneEnglish.achievements)
            if (((Award) award).awardType == Award.AwardType.WINGS_CREDIT) assertNotNull(((Award) award).getEndDateText());
        // The shown-dialog list is copied so that dialogs opened or closed by send do not disturb
        // the loop. Only a dialog still showing whose texts mention a WINGS account is answered.
        for (Dialog prompt : new ArrayList<>(ShadowDialog.getShownDialogs()))
            if (prompt.isShowing() && AppHost.texts(prompt.getWindow().getDecorView()).toString().contains("WINGS account")) send((AlertDialog) prompt, "ada@example.com");
        // The refusal is looked for on the lesson activity, not on the dashboard.
        assertTrue(awaitText(run, "This WINGS credit has already been claimed."));
    }

    /** Runs both Radio Basics lessons and asks for the certificate the second one earns, in the name Ada Pilot. */
    private static Activity earnRadioBasics(Context context) throws Exception {
        ReportStore store = PlaneEnglish.contentManager.getContent();
        AssignmentActivity activity = null;
        // Picks the unit list in groupLists that contains the BASICS lesson and runs each of its
        // assignments in order. findFirst().get() throws NoSuchElementException when no unit holds
        // it.
        for (Object each : (List) store.groupLists.stream().filter(unit -> ((List) unit).contains(AppHost.basicsLesson())).findFirst().get()) {
            activity = AppHost.startLesson(context, (Assignment) each);
            Thread.sleep(1000); // a run lasts longer than a second, which its Time period counts
            AppHost.answerLesson(activity);
        }
        // texts returns whole strings, so contains matches a text view that shows exactly "Get
        // certificate". Each such dialog still showing is sent with the name Ada Pilot.
        for (Dialog dialog : new ArrayList<>(ShadowDialog.getShownDialogs()))
            if (dialog.isShowing() && AppHost.texts(dialog.getWindow().getDecorView()).contains("Get certificate")) send((AlertDialog) dialog, "Ada Pilot");
        // Settles one round at a time, at most 200 rounds, until three achievements exist.
        // Reaching the limit just returns and leaves the check to the callers' assertions.
        for (int i = 0; i < 200 && PlaneEnglish.achievements.size() < 3; i++) AppHost.settle(1);
        return activity;
    }

    private static void send(AlertDialog dialog, String text) throws Exception {
        // The name field is looked up by id in the dialog, so this only works on dialogs that
        // contain the certificate name view. The 5 settle rounds let the click's work run.
        if (text != null) ((TextView) dialog.findViewById(R.id.certificate_dialog_name)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(5);
    }

    private static boolean awaitText(Activity activity, String text) throws Exception {
        // Checks the whole decor view for a text view showing exactly text, settling one round
        // between checks, then reports whether it is there so the caller can assert on it.
        for (int i = 0; i < 200 && !AppHost.texts(activity.getWindow().getDecorView()).contains(text); i++) AppHost.settle(1);
        return AppHost.texts(activity.getWindow().getDecorView()).contains(text);
    }

    private static MainActivityDashboard achievementsTab(Context context) throws Exception {
        // Builds a dashboard through its full lifecycle and settles before switching tabs, so the
        // tab change acts on a laid-out screen.
        MainActivityDashboard dashboard = Robolectric.buildActivity(MainActivityDashboard.class,
                new Intent(context, MainActivityDashboard.class)).setup().get();
        AppHost.settle(20);
        ((BottomNavigationView) dashboard.findViewById(R.id.bottom_navigation)).setSelectedItemId(1);
        AppHost.settle(20);
        return dashboard;
    }

    private static void segment(MainActivityDashboard dashboard, int position) throws Exception {
        ((SegmentedButtonGroup) dashboard.findViewById(R.id.segmented_button_achievements)).getChildAt(position).performClick();
        AppHost.settle(10);
    }

    /** The BASICS cell of the training plan's grid. */
    private static View statCell(MainActivityDashboard dashboard) {
        // Takes the first row of the stats list, then the first laid-out child of its inner grid.
        // Only children already drawn are reached.
        RecyclerView grid = ((RecyclerView) dashboard.findViewById(R.id.achievement_stats_list)).getChildAt(0).findViewById(R.id.innerRecyclerView);
        return grid.getChildAt(0);
    }

    private static String stat(MainActivityDashboard dashboard, int period) throws Exception {
        segment(dashboard, period);
        // The unit-name check guards against reading a different cell if the grid's first child
        // changes.
        assertEquals("BASICS", ((TextView) statCell(dashboard).findViewById(R.id.achievement_unit_name)).getText().toString());
        return ((TextView) statCell(dashboard).findViewById(R.id.achievements_score_text)).getText().toString();
    }

    /** The first award of the section with this title in the certificates list. */
    private static View cell(MainActivityDashboard dashboard, String section) {
        RecyclerView list = dashboard.findViewById(R.id.certificate_list);
        // Scans laid-out rows for a header whose only shown text is the section title, then takes
        // the first child of the next row's inner list. row + 1 < count keeps that next row in
        // range.
        for (int row = 0; row + 1 < list.getChildCount(); row++)
            if (AppHost.texts(list.getChildAt(row)).equals(List.of(section)))
                return ((RecyclerView) list.getChildAt(row + 1).findViewById(R.id.innerRecyclerView)).getChildAt(0);
        throw new AssertionError("no section " + section);
    }
}
