/*
 * Tests the dashboard's fly tab in three separately sandboxed classes that share the helpers in
 * OnTheFlyTab. openFlyTab must run first: it builds the dashboard, selects the fly tab and returns
 * its fragment. pick, snackbar and str all read the dashboard it stores. pick drives the airport
 * picker through a started-for-result intent and hands its result back to the dashboard by hand.
 * Planner covers path errors, the airport limit, section folding, callsign cleanup and the chain
 * extras. ScenarioChoice covers per-leg scenario saving, reset and the empty IFR list. Itinerary
 * flies a path and reads it back.
 */
package llc.planeenglish.planeenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.fragments.FlyModeFragment;
import app.model.Airport;
import app.model.Assignment;
import app.model.DownloadState;
import app.model.Route;
import app.model.ScenarioState;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import localserver.LocalServer;
import org.junit.After;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The fly planner on the dashboard's fly tab, its scenario choice per leg and the itinerary history. */
@RunWith(Enclosed.class)
public class FlyTest {
    /**
     * The device's part shared by the fly tests: the dashboard's fly tab and the airport picker. Each test
     * names its own package in instrumentedPackages (no such classes exist) to get its own sandbox, as a
     * device gives each start a new process: the app's singletons keep the first Application's context,
     * whose files directory is not the one FlyModeFragment reads its scenario configuration from.
     */
    public abstract static class OnTheFlyTab {
        /**
         * Set by openFlyTab. The other helpers fail with a null dashboard if called before it.
         */
        MainActivityDashboard dashboard;

        @After
        public void stopServer() {
            // Runs after every test, including failed ones.
            LocalServer.stop();
        }

        FlyModeFragment openFlyTab() throws Exception {
            Context context = AppHost.device();
            AppHost.readyForLessons(context);
            dashboard = Robolectric.buildActivity(MainActivityDashboard.class).setup().get();
            // Selecting navigation item 2 is how the test reaches the fly tab.
            dashboard.<BottomNavigationView>findViewById(R.id.bottom_navigation).setSelectedItemId(2);
            AppHost.settle(5);
            // The fly tab's fragment is the one held in the main container.
            return (FlyModeFragment) dashboard.getSupportFragmentManager().findFragmentById(R.id.main_container);
        }

        /** Add airport, then the picker's choice: a row's ident, or its random button. */
        void pick(FlyModeFragment fly, String ident) throws Exception {
            click(fly, R.id.fly_add_airport);
            // The picker is started for a result from the dashboard, so its intent comes from the
            // dashboard's shadow.
            ShadowActivity.IntentForResult request = Shadows.shadowOf(dashboard).getNextStartedActivityForResult();
            AirportActivity picker = Robolectric.buildActivity(AirportActivity.class, request.intent).setup().get();
            // "RANDOM" is the helper's own word for the picker's random button, not an airport
            // ident.
            if (ident.equals("RANDOM")) {
                picker.findViewById(R.id.airport_random_button).performClick();
            } else {
                ListView list = picker.findViewById(R.id.airport_list);
                // Builds each matching row fresh through the adapter and clicks it off-screen. An
                // ident that is not in the list clicks nothing.
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    if (((Airport) list.getAdapter().getItem(i)).ident.equals(ident)) {
                        list.getAdapter().getView(i, null, list).findViewById(R.id.airport_list_row_layout).performClick();
                    }
                }
            }
            AppHost.settle(2);
            // Robolectric does not pass the picker's result back by itself. Without this, the fly
            // tab never learns the chosen airport.
            Shadows.shadowOf(dashboard).receiveResult(request.intent, Shadows.shadowOf(picker).getResultCode(), Shadows.shadowOf(picker).getResultIntent());
            AppHost.settle(5);
        }

        void click(FlyModeFragment fly, int id) throws InterruptedException {
            fly.getView().findViewById(id).performClick();
            AppHost.settle(2);
        }

        String snackbar() {
            TextView text = dashboard.findViewById(com.google.android.material.R.id.snackbar_text);
            // Null when no snackbar is on screen.
            return text == null ? null : text.getText().toString();
        }

        String str(int id) {
            return dashboard.getString(id);
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = PlayServicesOnDevice.class, instrumentedPackages = {"com.google.android.gms.common", "fly.planner"})
    public static class Planner extends OnTheFlyTab {
        @Test
        public void plannerBuildsALegAndStartsTheChainedRun() throws Exception {
            // Under the rule at 377, neither rule-set button may show.
            FlyModeFragment fly = openFlyTab();
            // no licence held: neither rule set's button shows, and the planner flies VFR
            assertEquals(View.GONE, fly.getView().findViewById(R.id.vfr_fly_mode).getVisibility());
            assertEquals(View.GONE, fly.getView().findViewById(R.id.ifr_fly_mode).getVisibility());

            click(fly, R.id.fly_start_button);
            // With no airports there is no path to fly.
            assertEquals(str(R.string.fly_error_no_path), snackbar());

            pick(fly, "KLAF");
            click(fly, R.id.fly_start_button);
            // A single airport is still not a path. At least two are needed before the start
            // button works.
            assertEquals(str(R.string.fly_error_no_path), snackbar());
            pick(fly, "RANDOM");
            // With the second airport chosen at random, the first itinerary row is the leg from
            // KLAF.
            Route leg = (Route) fly.getView().<ListView>findViewById(R.id.fly_list).getAdapter().getItem(0);
            assertEquals("KLAF", leg.getStart().ident);
            assertNotNull(leg.getEnd());
            click(fly, R.id.fly_add_airport);
            // A third airport is refused here. The message is filled with the value 1, as the code
            // passes it.
            assertEquals(String.format(str(R.string.fly_error_max_airports), 1), snackbar());

            // each section's header folds it away and opens it again
            for (int[] section : new int[][]{{R.id.fly_expand_itinerary_button, R.id.fly_list},
                    {R.id.fly_expand_configuration_button, R.id.fly_configuration_expandable_layout}}) {
                click(fly, section[0]);
                assertEquals(View.GONE, fly.getView().findViewById(section[1]).getVisibility());
                click(fly, section[0]);
                assertEquals(View.VISIBLE, fly.getView().findViewById(section[1]).getVisibility());
            }
            // After the start, the first leg's callsign reads "N12-3 AB". The trailing "!" is
            // dropped, while letters, digits, the hyphen and the space stay.
            fly.getView().<TextView>findViewById(R.id.assignment_options_callsign).setText("N12-3 AB!");
            // After this click, the first leg's configuration has hold short off, as the assertion
            // below checks.
            click(fly, R.id.assignment_options_help);
            click(fly, R.id.fly_start_button);
            Intent run = Shadows.shadowOf(dashboard).getNextStartedActivity();
            assertEquals(AssignmentActivity.class.getName(), run.getComponent().getClassName());
            ArrayList<ArrayList> sets = (ArrayList<ArrayList>) run.getSerializableExtra("assignmentSetChain");
            ArrayList<ScenarioState> configs = (ArrayList<ScenarioState>) run.getSerializableExtra("configurationChain");
            // One leg gives two sets: the FROM scenario flown from KLAF and the TO scenario flown
            // from the leg's end airport.
            assertEquals(2, sets.size());
            assertEquals("KLAF", configs.get(0).getFromAirport().ident);
            assertEquals(leg.getEnd().ident, configs.get(1).getFromAirport().ident);
            assertEquals("N12-3 AB", configs.get(0).getCurrentStep().toString());
            assertFalse(configs.get(0).isHoldShort());

            click(fly, R.id.fly_clear_itinerary);
            ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppHost.settle(2);
            assertEquals(0, fly.getView().<ListView>findViewById(R.id.fly_list).getAdapter().getCount());
            // The message names VFR, the rule set the planner flies without a licence.
            assertEquals(String.format(str(R.string.fly_itinerary_cleared), "VFR"), snackbar());
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = PlayServicesOnDevice.class, instrumentedPackages = {"com.google.android.gms.common", "fly.scenarios"})
    public static class ScenarioChoice extends OnTheFlyTab {
        @Test
        public void scenarioChoiceIsSavedForTheLegAndFlown() throws Exception {
            FlyModeFragment fly = openFlyTab();
            pick(fly, "KLAF");
            pick(fly, "KRHV");
            // The scenario list is the fragment tagged "fly_list". It has one row per chosen
            // airport.
            Fragment list = dashboard.getSupportFragmentManager().findFragmentByTag("fly_list");
            ListView rows = list.getView().findViewById(R.id.fly_scenario_configuration_list);
            assertEquals(2, rows.getAdapter().getCount());
            choose(rows, 0, "Takeoff");
            choose(rows, 1, "Wind and altimeter");
            list.getView().findViewById(R.id.fly_scenario_configuration_save_button).performClick();
            AppHost.settle(2);
            View leg = fly.getView().<ListView>findViewById(R.id.fly_list).getAdapter().getView(0, null, null);
            // Once saved, the leg's row names its configuration as custom.
            assertEquals(str(R.string.fly_custom), leg.<TextView>findViewById(R.id.fly_itinerary_list_row_scenario_config_name).getText().toString());

            // Reset clears the list's choices, not the leg's saved ones
            list.getView().findViewById(R.id.fly_scenario_configuration_reset_button).performClick();
            // After reset, the list's first row shows Random again.
            assertEquals(str(R.string.fly_random), row(rows, 0).<TextView>findViewById(R.id.fly_scenario_configuration_list_itinerary_choice).getText().toString());
            click(fly, R.id.fly_start_button);
            ArrayList<ArrayList> sets = (ArrayList<ArrayList>) Shadows.shadowOf(dashboard).getNextStartedActivity().getSerializableExtra("assignmentSetChain");
            // The saved choices survived the reset, so the chain carries one fixed lesson id per
            // leg.
            assertEquals(List.of(List.of(UUID.fromString("bec1d995-111e-4c19-8568-6578b16815f1")),
                    List.of(UUID.fromString("4f94de5a-9847-4820-9adc-7bd7644b957f"))), sets);

            // Saved as Random, each leg's lesson is drawn at random again
            choose(rows, 0, "Random");
            list.getView().findViewById(R.id.fly_scenario_configuration_save_button).performClick();
            AppHost.settle(2);
            click(fly, R.id.fly_start_button);
            // Random draws vary between runs, so only the count of sets is checked.
            assertEquals(2, ((ArrayList) Shadows.shadowOf(dashboard).getNextStartedActivity().getSerializableExtra("assignmentSetChain")).size());

            // IFR chosen, and the sample has no IFR scenario configuration: the list says so
            dashboard.<com.addisonelliott.segmentedbutton.SegmentedButtonGroup>findViewById(R.id.segmented_button).setPosition(1, false);
            AppHost.settle(5);
            fly = (FlyModeFragment) dashboard.getSupportFragmentManager().findFragmentById(R.id.main_container);
            pick(fly, "KLAF");
            pick(fly, "KRHV");
            AppHost.showsOnScreen(dashboard.getSupportFragmentManager().findFragmentByTag("fly_list").getView(), str(R.string.fly_scenario_configuration_error));
        }

        static View row(ListView rows, int position) {
            // Builds a fresh row view. Its click listeners come with it, so the row can be clicked
            // without being on screen.
            return rows.getAdapter().getView(position, null, rows);
        }

        // Opens the row's choice dialog and clicks the entry whose label equals scenario. A label
        // not in the dialog clicks nothing.
        static void choose(ListView rows, int position, String scenario) {
            row(rows, position).findViewById(R.id.fly_scenario_configuration_list_itinerary_choice_layout).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ListView items = dialog.getListView();
            for (int i = 0; i < items.getAdapter().getCount(); i++) {
                if (scenario.equals(items.getAdapter().getItem(i))) Shadows.shadowOf(dialog).clickOnItem(i);
            }
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = PlayServicesOnDevice.class, instrumentedPackages = {"com.google.android.gms.common", "fly.itinerary"})
    public static class Itinerary extends OnTheFlyTab {
        @Test
        public void aFlownPathShowsInTheItineraryWithItsStatistics() throws Exception {
            FlyModeFragment fly = openFlyTab();
            // no licence here: the test opens the sample lessons as free ones are
            for (Object unit : PlaneEnglish.contentManager.getContent().groupLists) {
                // Every lesson in every unit is opened, so either leg can draw any of them.
                for (Object each : (List) unit) ((Assignment) each).location = DownloadState.AVAILABLE;
            }
            pick(fly, "KLAF");
            pick(fly, "KRHV");
            click(fly, R.id.fly_start_button);
            Intent intent = Shadows.shadowOf(dashboard).getNextStartedActivity();
            AssignmentActivity run = Robolectric.buildActivity(AssignmentActivity.class, intent).setup().get();
            // Robolectric never calls the engine's init listener, so the test reports success
            // itself.
            Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            AppHost.settle(20);
            // Two lessons, one for each airport of the single leg, complete the flight.
            for (int lesson = 0; lesson < 2; lesson++) AppHost.answerLesson(run);

            // The itinerary button replaces the fly tab in the main container.
            click(fly, R.id.itinerary_button);
            Fragment itinerary = dashboard.getSupportFragmentManager().findFragmentById(R.id.main_container);
            ListView paths = itinerary.getView().findViewById(R.id.fly_path_list);
            assertEquals(View.VISIBLE, paths.getVisibility());
            assertEquals(1, paths.getAdapter().getCount());
            View row = paths.getAdapter().getView(0, null, paths);
            // The path row joins its two idents with a right arrow.
            assertEquals("KLAF \u2192 KRHV", row.<TextView>findViewById(R.id.assignment_name).getText().toString());
            assertEquals("1", row.<TextView>findViewById(R.id.assignment_attempts).getText().toString());
            // The row shows one child in its classes group for the flown path.
            assertEquals(1, row.<ViewGroup>findViewById(R.id.assignment_classes).getChildCount());
            // The recorded activity time must be more than zero.
            assertNotEquals("00:00", row.<TextView>findViewById(R.id.assignment_activity_time).getText().toString());
        }
    }
}
