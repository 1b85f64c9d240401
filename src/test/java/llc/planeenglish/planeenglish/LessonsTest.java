/*
 * Robolectric tests that walk from the dashboard's unit cards into modules, lesson rows, lesson
 * details, a lesson run, its history and linked resources, using the sample content and no
 * licence. start signs out so that a new anonymous user signs in, clears the ResourceLinkifier
 * singleton by reflection, and readies the content through AppHost. The helpers chain the
 * navigation: home builds the dashboard, and openUnit taps a card's continue button and opens the
 * LessonListActivity it starts. openModule expands a module row in place, and next checks and
 * builds the screen last started. item searches a view tree for a text view with a given id and
 * text and returns its list row; card scrolls the card list until that row is laid out. Several
 * tests change content objects or app statics directly before navigating, so these changes must
 * come before the screens that read them.
 */
package llc.planeenglish.planeenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static llc.planeenglish.planeenglish.AppHost.confirm;
import static llc.planeenglish.planeenglish.AppHost.text;
import static llc.planeenglish.planeenglish.AppHost.lesson;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.fragments.AchievementsFragment;
import app.generator.SpeechState;
import app.model.Airport;
import app.model.Assignment;
import app.model.DownloadState;
import app.model.Navaid;
import app.model.Resource;
import app.model.ScenarioState;
import app.model.User;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import llc.planeenglish.planeenglish.Data.ResourceLinkifier;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The lessons reached from the dashboard's home tab, with the sample content (no licence held). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesOnDevice.class, instrumentedPackages = "com.google.android.gms.common")
public class LessonsTest {
    /**
     * Set before each test from the device AppHost prepares.
     */
    private Context context;

    @Before
    public void start() throws Exception {
        context = AppHost.device();
        // a fresh device signs in as a new anonymous user; the stand-ins and singletons outlive a test in this JVM
        FirebaseAuth.getInstance().signOut();
        // Sets the private static instance field to null, so the linkifier is built again for this
        // test's content.
        Field linkifier = ResourceLinkifier.class.getDeclaredField("instance");
        linkifier.setAccessible(true);
        linkifier.set(null, null);
        // Runs after the sign-out and the reset, so the content it prepares is read by the new
        // user and a new linkifier.
        AppHost.readyForLessons(context);
    }

    @After
    public void stopServer() {
        LocalServer.stop();
    }

    @Test
    public void unitsHomeShowsUnitsProgressAndOpensThePaywall() throws Exception {
        Activity home = home(null);
        // A unit with no progress offers Get started on its card's continue button.
        assertEquals("Get started", text(card(home, "BASICS"), R.id.continue_unit));
        assertNotNull(item(home.findViewById(R.id.unit_grid), R.id.unit_name, "VFR"));
        ImageView icon = item(home.findViewById(R.id.unit_grid), R.id.unit_name, "BASICS").findViewById(R.id.unit_image);
        // The icon must be shown with a non-zero height, and the content's resource path for
        // basics must name an existing file.
        assertTrue(icon.isShown() && icon.getHeight() > 0 && new java.io.File(SpeechState.resourcePaths.get("basics")).isFile()); // the content's image
        // With no attempts, the group progress reads -- and the streak reads 0 Days.
        assertEquals("--", text(home.findViewById(R.id.main_container), R.id.lesson_group_progress_text));
        assertEquals("0 Days", text(home.findViewById(R.id.main_container), R.id.day_streaks));

        // The description opens a dialog, which ShadowDialog.getLatestDialog returns.
        home.findViewById(R.id.prof_description).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertFalse(((TextView) info.findViewById(R.id.lesson_description)).getText().toString().isEmpty());

        // next fails unless the button started SubscriptionsActivity.
        home.findViewById(R.id.subscription_button).performClick();
        next(SubscriptionsActivity.class);
    }

    @Test
    public void aTripTodayAndAMonthOldOneMakeAOneDayStreak() throws Exception {
        // One trip is created now and the other 30 days back (30 × 24 × 60 × 60 × 1000 ms). Only
        // today counts, so the streak reads 1 Days.
        app.model.Trip old = new app.model.Trip(Assignment.FlightMode.BASICS);
        old.created = new java.util.Date(System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000);
        PlaneEnglish.assignmentHistory = new java.util.ArrayList(List.of(new app.model.Trip(Assignment.FlightMode.BASICS), old));
        assertEquals("1 Days", text(home(null).findViewById(R.id.main_container), R.id.day_streaks));
        PlaneEnglish.assignmentHistory = new java.util.ArrayList(); // the app's statics outlive a test in this JVM
    }

    @Test
    public void longPressTakesAUnitOutOfThePlanAndBackSavedForTheNextStart() throws Exception {
        // a signed-up user has a user document (an anonymous one has none to save the plan to)
        FirebaseFirestore.getInstance().collection("users").document(PlaneEnglish.currentUser.getUid())
                .set(new HashMap<>(Map.of("email", "pilot@example.com")));
        Activity home = home(null);
        // The long press asks for confirmation. Once confirm answers it, the unit moves from the
        // plan grid to the resources grid and its card offers Review.
        item(home.findViewById(R.id.unit_grid), R.id.unit_name, "BASICS").performLongClick();
        confirm();
        assertNotNull(item(home.findViewById(R.id.resources_grid), R.id.unit_name, "BASICS"));
        assertEquals(context.getString(R.string.review), text(card(home, "BASICS"), R.id.continue_unit));
        // The plan is read back from the user document. Its string form must hold the unit's entry
        // marked out of the plan, and the whole value is the failure message.
        Map<String, Object> user = FirebaseFirestore.getInstance().collection("users")
                .document(PlaneEnglish.currentUser.getUid()).get().getResult().getData();
        assertTrue(user.get("arsimTrainingPlan").toString(), user.get("arsimTrainingPlan").toString().contains("in_plan=false, unit=BASICS-"));

        // A second dashboard reads the saved plan. Long-pressing the unit in the resources grid
        // puts it back in the plan grid.
        Activity again = home(null);
        item(again.findViewById(R.id.resources_grid), R.id.unit_name, "BASICS").performLongClick();
        confirm();
        assertNotNull(item(again.findViewById(R.id.unit_grid), R.id.unit_name, "BASICS"));
        assertNull(item(again.findViewById(R.id.resources_grid), R.id.unit_name, "BASICS"));
    }

    @Test
    public void unitCardOpensItsModulesLockedWithoutALicenceAndACertificateBannerOpensTheAchievements() throws Exception {
        // a certificate earned for the module, as the certificate service saves it, read at the next start
        Navaid module = (Navaid) PlaneEnglish.contentManager.getContent().getGroup("BASICS").tokens.get(0);
        FirebaseFirestore.getInstance().collection("certificates").document("certificate-1").set(new HashMap<>(Map.of("Type", "CERTIFICATE",
                "Content Id", module.uuid.toString(), "Institution", PlaneEnglish.contentManager.getContent().title,
                "User", PlaneEnglish.currentUser.getUid(), "Product", "ARSim")));
        // A new launch reads the stored certificate.
        AppHost.launch();
        // the sample modules offer no completion certificate: this one does here
        module = (Navaid) PlaneEnglish.contentManager.getContent().getGroup("BASICS").tokens.get(0);
        // The module is fetched again after the launch, and the badge and alias are set on that
        // object. The row below is found by this alias as its group name.
        module.county = "wings_badge";
        module.aliases = new String[]{"Radio Basics"};

        FragmentActivity modules = (FragmentActivity) openUnit("BASICS");
        View row = item(modules.findViewById(R.id.group_list_recycler), R.id.group_name, "Radio Basics");
        // the sample's Radio Basics lessons are free, its Exercises are not
        assertEquals(View.GONE, row.findViewById(R.id.group_locked).getVisibility());
        assertEquals(View.VISIBLE, item(modules.findViewById(R.id.group_list_recycler), R.id.group_name, "Exercises").findViewById(R.id.group_locked).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.group_certificate_available).getVisibility());
        View banner = row.findViewById(R.id.train_certificate_earned_banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner loads the achievements into the lessons container. That container belongs to
        // the groups fragment's child manager, not the activity's.
        banner.performClick();
        AppHost.settle(20);
        Fragment groups = modules.getSupportFragmentManager().findFragmentById(R.id.lesson_detail_activity);
        Fragment achievements = groups.getChildFragmentManager().findFragmentById(R.id.lessons_container);
        assertTrue(achievements instanceof AchievementsFragment);
        // drawn over the module rows, opaque, and taking the taps meant for it
        View shown = achievements.getView(), rows = modules.findViewById(R.id.group_list_recycler);
        assertTrue(shown.isShown() && shown.getHeight() == rows.getHeight() && shown.getWidth() == rows.getWidth());
        // An alpha of 255 is fully opaque.
        assertEquals(255, ((android.graphics.drawable.ColorDrawable) shown.getBackground()).getAlpha());
        assertTrue(shown.isClickable());
    }

    @Test
    public void moduleListsItsLessonsWithEligibilityScoreAndCurrency() throws Exception {
        // Marks the first Departure lesson available, so Lesson 1 shows no problem marker while
        // Lesson 2 shows one.
        lesson("Taxi to the runway").location = DownloadState.AVAILABLE;
        Activity modules = openUnit("VFR");
        View lessons = openModule(modules, "Departure");
        View open = item(lessons, R.id.assignment_name, "Lesson 1");
        View locked = item(lessons, R.id.assignment_name, "Lesson 2");
        assertEquals(View.GONE, open.findViewById(R.id.assignment_problem).getVisibility());
        assertEquals(View.VISIBLE, locked.findViewById(R.id.assignment_problem).getVisibility());
        // No attempts yet: the score reads -- and currency reads 0 of 3.
        assertEquals("--", text(open, R.id.assignment_progress_percent_text));
        assertEquals("0/3", text(open, R.id.currency_progress_text));
    }

    @Test
    public void lessonDetailsStartTheLessonOrOpenThePaywallAndTheSettings() throws Exception {
        // Fetched before navigating; its airport label is set only after the locked case has been
        // checked.
        Assignment eligible = lesson("Frequency changes");
        item(openModule(openUnit("VFR"), "Departure"), R.id.assignment_name, "Lesson 2").performClick();
        Activity locked = next(LessonDetailsActivity.class);
        // The goals show the course name of the lesson titled Cleared for takeoff.
        assertEquals(lesson("Cleared for takeoff").getCourseName(), text(locked.findViewById(R.id.lesson_detail_activity), R.id.lesson_goals));
        assertEquals(View.GONE, locked.findViewById(R.id.assignment_airport_layout).getVisibility()); // no airport applies
        // Starting a locked lesson opens the paywall instead of a run.
        locked.findViewById(R.id.start_lesson_button).performClick();
        next(SubscriptionsActivity.class);

        // Giving the lesson a label makes an airport apply, so the details show KLAF.
        eligible.label = "KLAF";
        View lessons = openModule(openUnit("BASICS"), "Radio Basics");
        item(lessons, R.id.assignment_name, "Lesson 1").performClick();
        Activity details = next(LessonDetailsActivity.class);
        AppHost.showsOnScreen(details.findViewById(R.id.assignment_airport_layout), "KLAF");
        details.findViewById(R.id.start_lesson_button).performClick();
        // The run intent carries the lesson list under assignmentSet with the chosen lesson first,
        // and the scenario under configuration.
        Intent run = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AssignmentActivity.class.getName(), run.getComponent().getClassName());
        assertEquals(eligible.id, ((Assignment) ((List) run.getSerializableExtra("assignmentSet")).get(0)).id);
        assertNotNull(run.getSerializableExtra("configuration"));
        details.findViewById(R.id.lesson_setting).performClick();
        next(SettingsActivity.class);
    }

    @Test
    public void lessonOutsideBasicsStartsFromItsRowAtTheDepartureAirportChosenInTheSettings() throws Exception {
        lesson("Taxi to the runway").location = DownloadState.AVAILABLE; // open, as a free lesson is (the next lesson stays locked)
        home(null).findViewById(R.id.setting_icon).performClick();
        SettingsActivity settings = next(SettingsActivity.class);
        // Completes the settings screen's speech engine setup by calling its init listener with
        // SUCCESS.
        Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The random-from button starts an airport picker. Its result is answered with the KLAF
        // airport from SpeechState.pending and the type from.
        settings.findViewById(R.id.airport_random_from_button).performClick();
        Intent picker = Shadows.shadowOf(settings).getNextStartedActivity();
        Airport klaf = SpeechState.pending.stream().filter(airport -> airport.ident.equals("KLAF")).findFirst().get();
        Shadows.shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("airport", klaf).putExtra("type", "from"));

        item(openModule(openUnit("VFR"), "Departure"), R.id.assignment_name, "Lesson 1").performClick();
        Activity details = next(LessonDetailsActivity.class);
        // The chosen departure travels in the details' configuration extra.
        assertEquals("KLAF", ((ScenarioState) details.getIntent().getSerializableExtra("configuration")).getFromAirport().ident);
        details.findViewById(R.id.start_lesson_button).performClick();
        AssignmentActivity run = AppHost.ready(next(AssignmentActivity.class));
        confirm(); // the voices the settings left are asked for once
        assertEquals("KLAF", run.appState.getFromAirport().ident);
        // Speaking the script box must produce text with no % left, which shows every placeholder
        // in the spoken line was filled.
        run.findViewById(R.id.script_box_speak).performClick();
        AppHost.settle(20);
        String atc = Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
        assertFalse(atc, atc.contains("%"));
    }

    @Test
    public void historyListsTheAttemptsOfALessonAfterARunAndItsRowShowsTheScore() throws Exception {
        lesson("Taxi to the runway").location = DownloadState.AVAILABLE;
        // The first pending airport is made available along with the lesson before the run.
        SpeechState.pending.get(0).detail = DownloadState.AVAILABLE;
        View lessons = openModule(openUnit("VFR"), "Departure");
        item(lessons, R.id.assignment_name, "Lesson 1").performClick();
        Activity details = next(LessonDetailsActivity.class);
        // No attempts yet, so the details hide the history entry.
        assertEquals(View.GONE, details.findViewById(R.id.assignment_activity_history_layout).getVisibility());
        details.findViewById(R.id.start_lesson_button).performClick();
        // answerLesson completes one run of the lesson.
        AppHost.answerLesson(AppHost.ready(next(AssignmentActivity.class)));

        // The unit and module are opened again, so the row is rebuilt with the new score.
        lessons = openModule(openUnit("VFR"), "Departure");
        View row = item(lessons, R.id.assignment_name, "Lesson 1");
        TextView score = row.findViewById(R.id.assignment_progress_percent_text);
        assertNotEquals("--", score.getText().toString());
        AppHost.showsOnScreen(row, score.getText().toString());
        row.performClick();
        details = next(LessonDetailsActivity.class);
        details.findViewById(R.id.assignment_activity_history_layout).performClick();
        Activity history = next(LessonGroupHistoryActivity.class);
        // One run gives one history row.
        assertEquals(1, ((ListView) history.findViewById(R.id.group_history_list)).getCount());
        assertEquals(View.GONE, history.findViewById(R.id.history_no_content).getVisibility());

        // A lesson never run, opened directly, shows the empty-history view.
        Intent none = new Intent(context, LessonGroupHistoryActivity.class).putExtra("assignment", lesson("Wind and altimeter"));
        history = Robolectric.buildActivity(LessonGroupHistoryActivity.class, none).setup().get();
        assertEquals(View.VISIBLE, history.findViewById(R.id.history_no_content).getVisibility());
    }

    @Test
    public void linkedResourcesOpenInTheViewer() throws Exception {
        View lessons = openModule(openUnit("BASICS"), "Radio Basics");
        TextView description = item(lessons, R.id.assignment_name, "Lesson 2").findViewById(R.id.assignment_description);
        Spanned links = (Spanned) description.getText();
        Map<String, Activity> viewers = new HashMap<>();
        // Taps each clickable span in turn. Each tap opens a viewer, keyed here by the value of
        // the resource in its intent.
        for (ClickableSpan link : links.getSpans(0, links.length(), ClickableSpan.class)) {
            link.onClick(description);
            Activity viewer = next(InformationResourceViewer.class);
            viewers.put(((Resource) viewer.getIntent().getSerializableExtra("embedded_link")).value, viewer);
        }
        ImageView image = viewers.get("readback_card").findViewById(R.id.information_resource_image_view);
        assertEquals(View.VISIBLE, image.getVisibility());
        // The image is drawn without a colour filter.
        assertNull(image.getColorFilter());
        assertEquals("Callsign last, numbers as spoken.", text(image.getRootView(), R.id.information_resource_description));
        assertEquals(View.VISIBLE, viewers.get("sample_call").findViewById(R.id.information_resource_audio_player).getVisibility());
        WebView page = viewers.get("https://www.faa.gov/air_traffic/publications/").findViewById(R.id.information_resource_web_view);
        assertEquals(View.VISIBLE, page.getVisibility());
        // A web resource loads its own address into the web view.
        assertEquals("https://www.faa.gov/air_traffic/publications/", Shadows.shadowOf(page).getLastLoadedUrl());
        // PDF pages need the platform's native renderer, which the test host lacks: the viewer finds the guide's entry
        assertEquals("Phraseology guide", text(viewers.get("phraseology_guide").getWindow().getDecorView(), R.id.information_resource_toolbar_title));
    }

    @Test
    public void linkTextWithParenthesesIsLinkedWhole() throws Exception {
        // The resource's link text is replaced with text containing parentheses. Exactly one span
        // must cover that range, so the parentheses do not split the link.
        String text = "Aeronautical Information Manual (AIM)";
        ((Resource) lesson("Wind and altimeter").answers.get("aim")).key = text;
        View lessons = openModule(openUnit("BASICS"), "Radio Basics");
        Spanned links = (Spanned) ((TextView) item(lessons, R.id.assignment_name, "Lesson 2").findViewById(R.id.assignment_description)).getText();
        int start = links.toString().indexOf(text);
        assertEquals(1, links.getSpans(start, start + text.length(), ClickableSpan.class).length);
    }

    @Test
    public void deepLinksOpenTheUnitAndTheLessonsModule() throws Exception {
        // A unit link names the unit and the module. The dashboard starts LessonListActivity with
        // the unit in its content extra, with the module's lessons listed.
        home("https://m.skycoach.example/unit/BASICS/Radio-Basics");
        Activity unit = next(LessonListActivity.class);
        // The content extra is a User whose username holds the unit name.
        assertEquals("BASICS", ((User) unit.getIntent().getSerializableExtra("content")).username);
        assertNotNull(item(unit.findViewById(R.id.group_list_recycler), R.id.assignment_name, "Lesson 1"));

        // A lesson link by id opens its module's list with that lesson's row present.
        home("https://m.skycoach.example/lesson/" + lesson("Wind and altimeter").id);
        Activity lesson = next(LessonListActivity.class);
        assertNotNull(item(lesson.findViewById(R.id.group_list_recycler), R.id.assignment_name, "Lesson 2"));
    }

    /** The dashboard as the launcher opens it, with the deep link the launcher hands on. */
    private Activity home(String deepLink) throws InterruptedException {
        // A deep link goes in the extra the launcher would fill.
        Intent intent = new Intent(context, MainActivityDashboard.class);
        if (deepLink != null) intent.putExtra("deepLink", deepLink);
        Activity home = Robolectric.buildActivity(MainActivityDashboard.class, intent).setup().get();
        // Lets the dashboard load. Without a link, anything it started is cleared so that next
        // sees only screens started after this point.
        AppHost.settle(40);
        if (deepLink == null) Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return home;
    }

    private Activity openUnit(String name) throws InterruptedException {
        // Clicks the unit card's continue button and opens the list screen it starts.
        card(home(null), name).findViewById(R.id.continue_unit).performClick();
        return next(LessonListActivity.class);
    }

    /** Taps a module row; its lessons open inline below it. */
    private View openModule(Activity modules, String name) throws InterruptedException {
        // Returns the recycler itself, because the lessons expand inside it.
        item(modules.findViewById(R.id.group_list_recycler), R.id.group_name, name).performClick();
        AppHost.settle(20);
        return modules.findViewById(R.id.group_list_recycler);
    }

    /** Opens the screen last started, with its caller's intent, after checking which it is. */
    private <T extends Activity> T next(Class<T> screen) throws InterruptedException {
        // Takes one started intent, then clears the rest, so a later call cannot pick up a screen
        // started before this one.
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Builds the checked screen from the caller's own intent, so its extras reach it.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        AppHost.settle(20);
        return activity;
    }

    /** The unit's card, scrolled to: the card list lays out only the cards on screen. */
    private static View card(Activity home, String unit) throws InterruptedException {
        RecyclerView cards = home.findViewById(R.id.card_list_view);
        View card = item(cards, R.id.group_name, unit);
        // If the card is not laid out, scrolls to each position in turn and settles so the
        // recycler lays out. It stops at the first match and returns null if no position yields
        // the card.
        for (int i = 0; card == null && i < cards.getAdapter().getItemCount(); i++) {
            cards.scrollToPosition(i);
            AppHost.settle(2);
            card = item(cards, R.id.group_name, unit);
        }
        return card;
    }

    /** The row of a list or grid under root that shows text in the view with the given id, or null. */
    private static View item(View root, int id, String text) {
        // A match climbs its parents until it reaches the view whose parent is a RecyclerView or
        // AbsListView, so the whole row is returned; the match must lie inside such a list.
        if (root instanceof TextView && root.getId() == id && ((TextView) root).getText().toString().equals(text)) {
            View row = root;
            while (!(row.getParent() instanceof RecyclerView || row.getParent() instanceof AbsListView)) row = (View) row.getParent();
            return row;
        }
        // Searches depth-first over children in order; the first match wins, so a later duplicate
        // is never returned.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = item(((ViewGroup) root).getChildAt(i), id, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
