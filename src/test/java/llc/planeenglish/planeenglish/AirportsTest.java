/*
 * Tests the airport list opened from settings and the details opened from its rows, as three
 * Robolectric classes run by the Enclosed runner. Each class has its own instrumentedPackages
 * entry. FromSettings holds the shared steps. openList starts a device and the local server, marks
 * setup complete, runs the launcher, clicks settings' view-airports control and builds
 * AirportActivity from the intent it starts. row builds a list row's view for an airport
 * identifier. The details tests click such a row and build AirportDetailActivity from the intent
 * that click starts.
 */
package llc.planeenglish.planeenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.generator.SpeechState;
import app.model.Airport;
import java.io.File;
import localserver.LocalServer;
import org.junit.After;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** The airport list opened from settings, and an airport's details opened from it. Each in its own sandbox, as FlyTest says why. */
@RunWith(Enclosed.class)
public class AirportsTest {
    /**
     * The context field is set by openList and later used by a test to reach the files directory
     * and shared preferences.
     */
    public abstract static class FromSettings {
        Context context;

        /**
         * openList starts the local server, so it is stopped after each test.
         */
        @After
        public void stopServer() {
            LocalServer.stop();
        }

        /** Settings' "view airports": the list in browse mode. */
        AirportActivity openList() throws Exception {
            context = AppHost.device();
            // The server is started before the launcher runs, because AppHost's launcher start
            // needs it running. The intent launch returns is unused, and only its effects on the
            // app state remain.
            LocalServer.start(context);
            AppHost.completeSetup(context);
            AppHost.launch();
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            settings.findViewById(R.id.settings_view_airports).performClick();
            // The click only records the intent it starts. AirportActivity is then built from that
            // intent, so its extras are the ones settings sends.
            Intent intent = Shadows.shadowOf(settings).getNextStartedActivity();
            return Robolectric.buildActivity(AirportActivity.class, intent).setup().get();
        }

        static View row(ListView list, String ident) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Matches on an identifier prefix and asks the adapter for a fresh view with no
                // view to reuse. The result shows the adapter's binding rather than a row on
                // screen, and null comes back when nothing matches.
                if (((Airport) list.getAdapter().getItem(i)).ident.startsWith(ident)) return list.getAdapter().getView(i, null, list);
            }
            return null;
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = PlayServicesOnDevice.class, instrumentedPackages = {"com.google.android.gms.common", "airports.list"}, qualifiers = "w411dp-h891dp")
    public static class AirportList extends FromSettings {
        @Test
        public void listsSearchesAndUpdatesTheInstalledAirports() throws Exception {
            // as the start's update check records a cloud file newer than the one on the device
            SpeechState.airportUpdates.put("KRHV.json", "an older version");
            AirportActivity airports = openList();
            ListView list = airports.findViewById(R.id.airport_list);
            // Three installed airports are listed before any search.
            assertEquals(3, list.getAdapter().getCount());
            AppHost.showsOnScreen(list, "KPIE\nSt Petersburg-Clearwater, FL"); // the third row: each row is as tall as its views
            View klaf = row(list, "KLAF");
            assertTrue(klaf.<TextView>findViewById(R.id.airport_list_row_name).getText().toString().startsWith("KLAF"));
            assertEquals(1, klaf.<ViewGroup>findViewById(R.id.airport_list_row_classes).getChildCount());
            assertEquals(View.GONE, klaf.findViewById(R.id.airport_list_row_unavailable).getVisibility());
            // no licence held: only the airports marked available can be picked
            assertEquals(View.VISIBLE, row(list, "KPIE").findViewById(R.id.airport_list_row_unavailable).getVisibility());
            // The random-airport button stays hidden when the list is opened for browsing from
            // settings.
            assertEquals(View.GONE, airports.findViewById(R.id.airport_random_button).getVisibility());

            // The search "lafay" narrows the list to one airport, and the title counts the
            // filtered list, giving "Airports (1)".
            airports.<TextView>findViewById(R.id.airport_search).setText("lafay");
            AppHost.settle(5);
            assertEquals(1, list.getAdapter().getCount());
            assertEquals("Airports (1)", airports.<TextView>findViewById(R.id.airport_title).getText().toString());
            // Clicking a row's layout starts AirportDetailActivity with the Airport as a
            // serializable extra. Only that intent is checked here.
            row(list, "KLAF").findViewById(R.id.airport_list_row_layout).performClick();
            Intent details = Shadows.shadowOf(airports).getNextStartedActivity();
            assertEquals(AirportDetailActivity.class.getName(), details.getComponent().getClassName());
            assertEquals("KLAF", ((Airport) details.getSerializableExtra("airport")).ident);

            // the update fetches the airport's file and its missing chart from the S3 replacement
            File chart = new File(context.getFilesDir(), "Airports/Airports/resources/krhv.png");
            // The chart is deleted first, so its reappearance shows the update fetched it.
            // assertTrue fails if the file was not there to delete.
            assertTrue(chart.delete());
            // Clearing the search brings KRHV back into the adapter, whose row offers the update
            // text.
            airports.<TextView>findViewById(R.id.airport_search).setText("");
            AppHost.settle(5);
            TextView update = row(list, "KRHV").findViewById(R.id.airport_download_button);
            assertEquals(airports.getString(R.string.update), update.getText().toString());
            update.performClick();
            AppHost.settle(10);
            // After the update, the chart is back, the pending entry for KRHV.json is gone, the
            // saved modified-dates preference names it, and the row hides its download button.
            assertTrue(chart.exists());
            assertFalse(SpeechState.airportUpdates.containsKey("KRHV.json"));
            String etags = context.getSharedPreferences(context.getString(R.string.PE_PREFERENCES), 0)
                    .getString(context.getString(R.string.PREF_DATE_MODIFIED), "");
            assertTrue(etags, etags.contains("KRHV.json"));
            assertEquals(View.GONE, row(list, "KRHV").findViewById(R.id.airport_download_button).getVisibility());
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = PlayServicesOnDevice.class, instrumentedPackages = {"com.google.android.gms.common", "airports.details"})
    public static class AirportDetails extends FromSettings {
        @Test
        public void showsTheChartFactsFrequenciesAndRunways() throws Exception {
            AirportActivity airports = openList();
            // The row view made by row still starts the details intent when its layout is clicked,
            // and the details screen is built from that intent.
            row(airports.findViewById(R.id.airport_list), "KLAF").findViewById(R.id.airport_list_row_layout).performClick();
            AirportDetailActivity details = Robolectric.buildActivity(AirportDetailActivity.class,
                    Shadows.shadowOf(airports).getNextStartedActivity()).setup().get();
            AppHost.settle(5);
            assertEquals(View.VISIBLE, details.findViewById(R.id.airport_details_map).getVisibility());
            assertNotNull(details.<android.widget.ImageView>findViewById(R.id.airport_details_map).getDrawable());
            // Facts are compared as the formatted strings the screen shows: elevation and position
            // on one line, then pattern altitude, FSS and ARTCC.
            assertEquals("606' MSL at 40.41°N/-86.94°W", text(details, R.id.airport_details_georeference));
            assertEquals("Traffic pattern altitude: 1000 ft", text(details, R.id.airport_details_pattern));
            assertEquals("Terre Haute", text(details, R.id.airport_details_fss));
            assertTrue(text(details, R.id.airport_details_artcc).startsWith("ZAU"));
            // The test data give KLAF three frequencies and four runways.
            assertEquals(3, details.<ListView>findViewById(R.id.airport_details_frequency_list).getAdapter().getCount());
            assertEquals(4, details.<ListView>findViewById(R.id.airport_details_runway_list).getAdapter().getCount());

            // The same list activity starts a second details screen, for KRHV. showsOnScreen
            // requires 121.65 to be laid out with a size, not merely present in the adapter.
            row(airports.findViewById(R.id.airport_list), "KRHV").findViewById(R.id.airport_list_row_layout).performClick();
            details = Robolectric.buildActivity(AirportDetailActivity.class, Shadows.shadowOf(airports).getNextStartedActivity()).setup().get();
            AppHost.settle(5);
            AppHost.showsOnScreen(details.findViewById(R.id.airport_details_frequency_list), "121.65"); // Reid-Hillview Ground
        }

        static String text(AirportDetailActivity details, int id) {
            // Reads a text view of the details screen as a plain string.
            return details.<TextView>findViewById(id).getText().toString();
        }
    }

    /** An airport with no charts opens its details and shows the no-map text. */
    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = PlayServicesOnDevice.class, instrumentedPackages = {"com.google.android.gms.common", "airports.nocharts"})
    public static class AirportWithoutCharts extends FromSettings {
        @Test
        public void showsTheNoMapText() throws Exception {
            AirportActivity airports = openList();
            row(airports.findViewById(R.id.airport_list), "KLAF").findViewById(R.id.airport_list_row_layout).performClick();
            Intent intent = Shadows.shadowOf(airports).getNextStartedActivity();
            ((Airport) intent.getSerializableExtra("airport")).charts.clear();
            AirportDetailActivity details = Robolectric.buildActivity(AirportDetailActivity.class, intent).setup().get();
            AppHost.settle(5);
            assertEquals(View.VISIBLE, details.findViewById(R.id.airport_details_no_map).getVisibility());
        }
    }
}
