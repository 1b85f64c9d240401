/*
 * Edits the scenario options for one leg of a route and returns them to the calling activity as a
 * result. onCreate reads the lesson link, the leg, two indexes and any previous option maps from
 * the intent extras, and hands them to a ScenarioConfigAdapter that owns the selections. Save
 * flattens the adapter's selections into "key@@value" strings and returns them with the leg and
 * the adapter's state under RESULT_OK, while Reset delegates to the adapter. Any failure while
 * reading the extras leaves only the error view visible.
 */
package llc.planeenglish.planeenglish;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.model.Route;
import app.model.LessonLink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import llc.planeenglish.planeenglish.Adapters.ScenarioConfigAdapter;
import llc.planeenglish.planeenglish.Views.HeightWrapListView;

public class FlyScenarioConfigurationActivity extends AppCompatActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private ImageView backButton;
    /**
     * saveButton and resetButton are TextViews acting as buttons, hidden whenever there is nothing
     * to configure.
     */
    private TextView title, errorView, saveButton, resetButton;

    private HeightWrapListView listView;
    private ScenarioConfigAdapter adapter;

    //Model specifics
    private LessonLink flyModeConfig;
    /**
     * leg and legIndex are returned unchanged in the result; configurationIndex is only passed to
     * the adapter, and the returned index comes from adapter.getPosition().
     */
    private Route leg;
    private int legIndex;
    private int configurationIndex;

    private final String TAG = FlyScenarioConfigurationActivity.class.getSimpleName();

    /**
     * Uses the same slide-down transition as Save, but sets no result, so the caller receives the
     * default RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_down,R.anim.slide_out_down);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_fly_scenario_configuration_activity);

        //Setup toolbar
        toolbar = (Toolbar) findViewById(R.id.fly_scenario_configuration_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        title = (TextView) findViewById(R.id.fly_scenario_configuration_title);
        errorView = (TextView)findViewById(R.id.fly_scenario_configuration_error);

        backButton = (ImageView) findViewById(R.id.fly_scenario_configuration_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        saveButton = (TextView) findViewById(R.id.fly_scenario_configuration_save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Build intent and return
                Intent i = new Intent();

                //Build the config list
                LinkedHashMap outputConfig = adapter.getSelections();

                //Flatten each entry into a "key@@value" string
                ArrayList<String> intentStringOutput = new ArrayList<String>();
                // Walks the LinkedHashMap in insertion order, so the output list keeps the
                // adapter's ordering; for example, key A with value B becomes "A@@B".
                for(Map.Entry idx : (Set<Map.Entry>) outputConfig.entrySet()) {
                    intentStringOutput.add(String.format("%s@@%s",idx.getKey(),idx.getValue()));
                }
                i.putExtra("scenarioConfig", intentStringOutput);
                i.putExtra("leg", leg);
                i.putExtra("leg_index", legIndex);
                i.putExtra("configuration_index", adapter.getPosition());
                i.putExtra("scenario_options", adapter.getChoices());
                i.putExtra("debug_options_tracker", adapter.getAutoConfigured());
                // Only this path returns RESULT_OK together with the selections.
                setResult(Activity.RESULT_OK, i);
                finish();
                overridePendingTransition(R.anim.slide_in_down,R.anim.slide_out_down);
            }
        });

        resetButton = (TextView)findViewById(R.id.fly_scenario_configuration_reset_button);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter.reset();
            }
        });

        //Setup list
        listView = (HeightWrapListView)findViewById(R.id.fly_scenario_configuration_list);

        //Extract the data model for populating the list
        Bundle b = getIntent().getExtras();

        // Everything that reads extras sits in this try block: a null bundle or a null leg throws
        // here, and the catch below shows the error view.
        try {
            flyModeConfig = (LessonLink)b.getSerializable("flyModeConfig");
            leg = (Route)b.getSerializable("leg");
            legIndex = b.getInt("leg_index");
            configurationIndex = b.getInt("configuration_index");
            // Both maps are optional and stay null when absent, and the adapter receives them as
            // null.
            HashMap mergeMap = null;
            if(b.containsKey("scenario_options")) {
                mergeMap = (HashMap)b.getSerializable("scenario_options");
            }
            HashMap debugMap = null;
            if(b.containsKey("debug_options_tracker")) {
                debugMap = (HashMap) b.getSerializable("debug_options_tracker");
            }

            // "?" stands in for a missing endpoint, so a leg with only a start of ident A is
            // titled "A → ?".
            String scenarioString1 = "?", scenarioString2 ="?";
            if(leg.getStart() != null)
                scenarioString1 = leg.getStart().ident;
            if(leg.getEnd() != null)
                scenarioString2 = leg.getEnd().ident;

            title.setText(String.format("%s \u2192 %s",scenarioString1,scenarioString2));

            //Apply the data to the list
            adapter = new ScenarioConfigAdapter(this,flyModeConfig,leg,configurationIndex,mergeMap,debugMap);
            listView.setAdapter(adapter);

            // Save and Reset are only offered when the adapter produced at least one row.
            if(adapter.getCount() > 0) {
                errorView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.VISIBLE);
                resetButton.setVisibility(View.VISIBLE);
            } else {
                errorView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                saveButton.setVisibility(View.GONE);
                resetButton.setVisibility(View.GONE);
            }
        } catch(Exception e) {
            //Hide the list and show a message
            errorView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            resetButton.setVisibility(View.GONE);
            //Log
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks are handled by the individual button listeners
    }
}
