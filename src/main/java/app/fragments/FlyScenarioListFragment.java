/*
 * Shows the configuration choices for one leg of a scenario in a list and passes the chosen values
 * back to the host activity. The scenario, leg, indices and option maps come in through the
 * constructor, and onCreateView builds a ScenarioConfigAdapter from them. Save packs the adapter's
 * selections and state into an Intent and hands it to the host's onScenarioSaved, while reset
 * hands control to the adapter.
 */
package app.fragments;

import app.model.LessonLink;
import app.model.Route;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import llc.planeenglish.planeenglish.Adapters.ScenarioConfigAdapter;
import llc.planeenglish.planeenglish.R;
import llc.planeenglish.planeenglish.Views.HeightWrapListView;

public class FlyScenarioListFragment extends Fragment {

    /**
     * The host activity must implement this, because onAttach casts its context to it.
     */
    public interface OnDataPassListener{
        void onScenarioSaved(Intent data);
        void onLegSelected(int legIndex);
    }

    private HashMap scenarioConfig;
    private LessonLink scenario;
    private HeightWrapListView scenarioList;
    private HashMap scenarioOptions;
    private ScenarioConfigAdapter adapter;
    private TextView saveButton;
    private TextView resetButton;
    private TextView errorText;
    private OnDataPassListener listener;

    private Route leg;
    private int legIndex;
    /**
     * The starting position given to the adapter. The saved configuration_index comes from the
     * adapter instead.
     */
    private int configurationIndex;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            listener = (OnDataPassListener) context;
        } catch (ClassCastException e) {
            // Rethrown with a message naming the host, so a host without the interface fails as
            // soon as the fragment attaches, not later on save.
            throw new ClassCastException(context.toString() + " must implement OnDataPassListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_fly_scenario_list, container, false);

        errorText = root.findViewById(R.id.fly_scenario_configuration_error);
        saveButton = root.findViewById(R.id.fly_scenario_configuration_save_button);
        resetButton = root.findViewById(R.id.fly_scenario_configuration_reset_button);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();

                // Each selection becomes key@@value, in the LinkedHashMap's insertion order. For
                // example, key altitude with value 3000 gives altitude@@3000.
                LinkedHashMap selections = adapter.getSelections();
                ArrayList selectionsSerialized = new ArrayList<String>();
                Iterator it = selections.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry)it.next();
                    String item = String.format("%s@@%s",pair.getKey(), pair.getValue());
                    selectionsSerialized.add(item);
                }

                data.putExtra("scenarioConfig", selectionsSerialized);
                // Passed as an extra, so Route must be Serializable or Parcelable for this to
                // compile.
                data.putExtra("leg",leg);
                data.putExtra("leg_index",legIndex);
                data.putExtra("configuration_index",adapter.getPosition());
                data.putExtra("scenario_options",adapter.getChoices());
                data.putExtra("debug_options_tracker",adapter.getAutoConfigured());
                listener.onScenarioSaved(data);
                Snackbar.make(root, "Saved Scenario", Snackbar.LENGTH_LONG).show();
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.reset();
            }
        });

        scenarioList = root.findViewById(R.id.fly_scenario_configuration_list);

        // If the adapter has no rows or throws while being built, the error text is shown and the
        // list and both buttons are hidden.
        try {

            adapter = new ScenarioConfigAdapter(getContext(), scenario, leg, configurationIndex, scenarioConfig, scenarioOptions);
            scenarioList.setAdapter(adapter);
            if (adapter.getCount() > 0) {
                errorText.setVisibility(View.GONE);
                scenarioList.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.VISIBLE);
                resetButton.setVisibility(View.VISIBLE);
            } else {
                errorText.setVisibility(View.VISIBLE);
                scenarioList.setVisibility(View.GONE);
                saveButton.setVisibility(View.GONE);
                resetButton.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            errorText.setVisibility(View.VISIBLE);
            scenarioList.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            resetButton.setVisibility(View.GONE);
            e.printStackTrace();
        }

        return root;
    }

    /**
     * Used when the system recreates the fragment. Nothing is restored from arguments, so the
     * fields then hold nulls and zeros.
     */
    public FlyScenarioListFragment() {
        // Required empty public constructor
    }

    /**
     * All state comes in here, and none of it is put into arguments.
     */
    public FlyScenarioListFragment(LessonLink scenario, Route leg, int legIndex, int configurationIndex, HashMap scenarioConfig, HashMap scenarioOptions){
        this.scenario = scenario;
        this.leg = leg;
        this.legIndex = legIndex;
        this.configurationIndex = configurationIndex;
        this.scenarioConfig = scenarioConfig;
        this.scenarioOptions = scenarioOptions;
    }
}
