package llc.planeenglish.planeenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.fragments.FlyModeFragment;
import app.model.Airport;
import app.model.Route;
import app.model.ScenarioState;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import java.util.ArrayList;
import localserver.LocalServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** J26-J28: the fly planner on the dashboard's fly tab, its scenario choice per leg and the itinerary history. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesOnDevice.class, instrumentedPackages = "com.google.android.gms.common")
public class FlyTest {
    private MainActivityDashboard dashboard;

    @After
    public void stopServer() {
        LocalServer.stop();
    }

    @Test
    public void plannerBuildsALegAndStartsTheChainedRun() throws Exception {
        FlyModeFragment fly = openFlyTab();
        // no licence held: neither rule set's button shows, and the planner flies VFR
        assertEquals(View.GONE, fly.getView().findViewById(R.id.vfr_fly_mode).getVisibility());
        assertEquals(View.GONE, fly.getView().findViewById(R.id.ifr_fly_mode).getVisibility());

        click(fly, R.id.fly_start_button);
        assertEquals(str(R.string.fly_error_no_path), snackbar());

        pick(fly, "KLAF");
        click(fly, R.id.fly_start_button);
        assertEquals(str(R.string.fly_error_no_path), snackbar());
        pick(fly, "RANDOM");
        Route leg = (Route) fly.getView().<ListView>findViewById(R.id.fly_list).getAdapter().getItem(0);
        assertEquals("KLAF", leg.getStart().ident);
        assertNotNull(leg.getEnd());
        click(fly, R.id.fly_add_airport);
        assertEquals(String.format(str(R.string.fly_error_max_airports), 1), snackbar());

        fly.getView().<TextView>findViewById(R.id.assignment_options_callsign).setText("N12-3 AB!");
        click(fly, R.id.fly_start_button);
        Intent run = Shadows.shadowOf(dashboard).getNextStartedActivity();
        assertEquals(AssignmentActivity.class.getName(), run.getComponent().getClassName());
        ArrayList<ArrayList> sets = (ArrayList<ArrayList>) run.getSerializableExtra("assignmentSetChain");
        ArrayList<ScenarioState> configs = (ArrayList<ScenarioState>) run.getSerializableExtra("configurationChain");
        assertEquals(2, sets.size());
        assertEquals("KLAF", configs.get(0).getFromAirport().ident);
        assertEquals(leg.getEnd().ident, configs.get(1).getFromAirport().ident);
        assertEquals("N123 AB", configs.get(0).getCurrentStep().toString());
    }

    private FlyModeFragment openFlyTab() throws Exception {
        Context context = AppHost.device();
        AppHost.readyForLessons(context);
        dashboard = Robolectric.buildActivity(MainActivityDashboard.class).setup().get();
        dashboard.<BottomNavigationView>findViewById(R.id.bottom_navigation).setSelectedItemId(2);
        AppHost.settle(5);
        return (FlyModeFragment) dashboard.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** Add airport, then the picker's choice: a row's ident, or its random button. */
    private void pick(FlyModeFragment fly, String ident) throws Exception {
        click(fly, R.id.fly_add_airport);
        ShadowActivity.IntentForResult request = Shadows.shadowOf(dashboard).getNextStartedActivityForResult();
        AirportActivity picker = Robolectric.buildActivity(AirportActivity.class, request.intent).setup().get();
        if (ident.equals("RANDOM")) {
            picker.findViewById(R.id.airport_random_button).performClick();
        } else {
            ListView list = picker.findViewById(R.id.airport_list);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (((Airport) list.getAdapter().getItem(i)).ident.equals(ident)) {
                    list.getAdapter().getView(i, null, list).findViewById(R.id.airport_list_row_layout).performClick();
                }
            }
        }
        AppHost.settle(2);
        Shadows.shadowOf(dashboard).receiveResult(request.intent, Shadows.shadowOf(picker).getResultCode(), Shadows.shadowOf(picker).getResultIntent());
        AppHost.settle(5);
    }

    private void click(FlyModeFragment fly, int id) throws InterruptedException {
        fly.getView().findViewById(id).performClick();
        AppHost.settle(2);
    }

    private String snackbar() {
        TextView text = dashboard.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private String str(int id) {
        return dashboard.getString(id);
    }
}
