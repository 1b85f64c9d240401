/*
 * Builds a flight itinerary of airport legs for a VFR or IFR rule set and turns it into chained
 * assignment sets for a practice session. Airports come back from an airport picker activity
 * through onActivityResult and fill the start, end or mid point of a Route in legs. Scenario
 * choices for a leg come back through applyScenarioResult. Every change is saved under keys built
 * from sessionKey, and loadScenario reloads the lesson modes and that rule set's saved legs, so
 * each rule set keeps its own itinerary. startAssignments walks each route through the
 * curriculum's lesson configurations, collects assignment ids and origin or destination states,
 * and launches AssignmentActivity with both chains.
 */
package app.fragments;

import app.badge.LightingBadgeDrawable;
import app.curriculum.Curriculum;
import app.generator.ScenarioJsonParser;
import app.generator.SpokenText;
import app.model.Airport;
import app.model.AirportIdent;
import app.model.AirportRecord;
import app.model.Assignment;
import app.model.LessonConfiguration;
import app.model.LessonLink;
import app.model.Route;
import app.generator.RouteFinder;
import app.model.ScenarioConfig;
import app.model.ScenarioState;
import app.model.SearchFilter;
import app.model.Station;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.addisonelliott.segmentedbutton.SegmentedButton;
import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;
import com.google.android.material.snackbar.Snackbar;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Random;

import llc.planeenglish.planeenglish.AirportActivity;
import llc.planeenglish.planeenglish.AssignmentActivity;
import llc.planeenglish.planeenglish.Adapters.FlyItineraryListAdapter;
import llc.planeenglish.planeenglish.Data.AppLogger;
import llc.planeenglish.planeenglish.Data.FileObjectStore;
import llc.planeenglish.planeenglish.Data.LicenseManager;
import llc.planeenglish.planeenglish.Data.TextFileReader;
import llc.planeenglish.planeenglish.PlaneEnglish;
import llc.planeenglish.planeenglish.R;
import llc.planeenglish.planeenglish.Views.HeightWrapListView;

/**
 * Handles its own button clicks through onClick. The host context must implement
 * FlyScenarioListFragment.OnDataPassListener, which onAttach checks.
 */
public class FlyModeFragment extends Fragment implements View.OnClickListener {

    final String logTag = "FlyModeFragment";
    final int MIN_LEGS = 2;
    /**
     * Request code for choosing a start or end airport. openAirportPicker uses ADD_LEG_REQUEST + 1
     * for a leg's mid airport, and onActivityResult tells the two cases apart by these values.
     */
    final int ADD_LEG_REQUEST = 1;
    /**
     * Chain-building passes in startAssignments run while retry is at most this value. retry
     * starts at 0 and is incremented at the top of each pass, so up to four passes are made.
     */
    final int RETRY_LIMIT = 3;
    final int LEG_LIMIT = 3;
    final int EDIT_LEG_REQUEST = 1;
    /**
     * Total itinerary distance in nautical miles at or above which updateSummary shows the
     * cross-country badge. For example, legs of 30 and 25 nm sum to 55 and show it.
     */
    final int XC_DISTANCE_NM = 50;

    protected EditText callsignInput;
    protected SwitchCompat helpSwitch;

    /**
     * Airport idents, read back as Strings by pickRandomAirport, that the picker is limited to.
     * When it is null or empty, onClick refuses to open the picker.
     */
    protected HashSet airportFilter;
    /**
     * Fallback callsign for the session, used by startAssignments whenever the callsign field is
     * empty.
     */
    protected AirportIdent callsign;
    protected FlyItineraryListAdapter legAdapter;
    protected HeightWrapListView legList;
    protected FlyScenarioListFragment.OnDataPassListener dataPassListener;
    /**
     * Set by updateSummary when legs is non-empty. onActivityResult reads it to decide whether to
     * open the scenario list for the first leg.
     */
    protected boolean hasLegs = false;
    protected boolean useChosenCallsign;
    /**
     * Route objects of the itinerary, in order. loadScenario replaces the whole list from storage,
     * so the adapter is handed the new list each time.
     */
    protected ArrayList legs;
    /**
     * Prefix for every stored item of the current rule set. It holds the VFR or IFR preference
     * string, so the two rule sets keep separate legs, options and index.
     */
    protected String sessionKey;
    /**
     * Current rule set. Its toString names the lesson mode and curriculum entries looked up in
     * loadScenario and startAssignments.
     */
    protected LessonLink.RuleSet flightRules;
    /**
     * Segment position to show first. When both rule sets are allowed, 0 or -1 selects VFR in
     * onCreateView and any other value selects IFR.
     */
    protected int modeIndex = 0;
    /**
     * Scenario configuration position handed to the scenario list. It is saved in preferences as
     * the sessionKey followed by _index, and reset to 0 when the itinerary is cleared.
     */
    protected int configIndex;
    protected TextFileReader database;
    protected SharedPreferences prefs;
    protected Random random;
    protected FlyScenarioListFragment scenarioListFragment;
    protected SegmentedButtonGroup modeGroup;
    protected ImageView itineraryButton;
    protected SegmentedButton vfrButton;
    protected SegmentedButton ifrButton;
    protected FrameLayout scenarioListContainer;
    /**
     * Itinerary screen shown by itineraryButton. It sends chosen paths back through pathHandler
     * and is refreshed on each resume.
     */
    private ItineraryFragment sessionLoader;
    protected TextView clearItineraryView;
    protected Button startButton;
    protected Button addAirportButton;
    protected ImageView legCountIcon;
    protected ImageView distanceIcon;
    protected ImageView xcIcon;
    protected LinearLayout configLayout;
    protected RelativeLayout itineraryExpandButton;
    protected RelativeLayout configExpandButton;
    protected ImageView configCaretIcon;
    // Starts the assignments for a path handed over by the itinerary loader
    public Handler pathHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            ArrayList path = (ArrayList) bundle.getSerializable("path");
            LessonLink.RuleSet type = (LessonLink.RuleSet) bundle.getSerializable("type");
            // Only the path is used to start; the type just has to be present. A message missing
            // either value is ignored.
            if (path != null && type != null) {
                startAssignments(path);
            }
        }
    };
    /**
     * Lesson mode for the current rule set, taken from the parsed lesson modes. It is null when
     * the config has no entry for that rule set.
     */
    protected LessonLink scenarioConfig;
    protected LicenseManager modeAccess;
    /**
     * Returns the route the next picked airport should go into. While the last leg has no end,
     * that leg itself is returned. Otherwise a new Route starts at the last leg's end, so
     * consecutive legs share an airport. With no legs a fresh Route is returned. A new Route is
     * not added to legs here; the caller does that.
     */
    private Route getOrCreateLastLeg() {
        if (!legs.isEmpty()) {
            Route lastLeg = (Route) legs.get(legs.size() - 1);
            if (lastLeg.getEnd() == null)
                return lastLeg;
            else {
                Route routeLeg = new Route();
                routeLeg.setStart(lastLeg.getEnd());
                return routeLeg;
            }
        }
        else
            return new Route();
    }

    /**
     * Both values are only stored. The filter limits the airport picker and random picks, and
     * modeIndex picks the first rule set in onCreateView.
     */
    public FlyModeFragment(HashSet airportFilter, int modeIndex) {
        this.modeIndex = modeIndex;
        this.airportFilter = airportFilter;
    }

    /**
     * Leaves airportFilter null, in which case onClick refuses to open the airport picker.
     */
    public FlyModeFragment() {

    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ADD_LEG_REQUEST) {
                Serializable value = data.getSerializableExtra("airport");
                if (value != null) {
                    if (value instanceof Airport) {
                        Airport airport = (Airport) value;
                        // The airport fills the first empty slot, start before end. Example: with
                        // no legs, the first pick becomes the start of a new route. The second
                        // pick lands in that same route's end, because getOrCreateLastLeg returns
                        // the still-open leg.
                        Route route = getOrCreateLastLeg();
                        if (canAddAirport(route, airport)) {
                            if (route.getStart() == null)
                                route.setStart(airport);
                            else if (route.getEnd() == null)
                                route.setEnd(airport);
                            // The flag is cleared right after appending. When the same open route
                            // comes back for its end, it is therefore not appended a second time.
                            if (route.visible) {
                                legs.add(route);
                                route.visible = false;
                            }
                            legAdapter.setItems(legs);
                        }
                        else {
                            Snackbar.make(legList, String.format(getString(R.string.fly_error_airport_in_use), airport.ident), Snackbar.LENGTH_SHORT).show();
                        }
                    }
                    else if (value instanceof String && value.toString().equals("RANDOM")) {
                        Airport airport = pickRandomAirport();
                        Route route = getOrCreateLastLeg();
                        while (!canAddAirport(route, airport))
                            airport = pickRandomAirport();
                        if (route.getStart() == null)
                            route.setStart(airport);
                        else if (route.getEnd() == null)
                            route.setEnd(airport);
                        if (route.visible) {
                            legs.add(route);
                            route.visible = false;
                        }
                        legAdapter.setItems(legs);
                    }

                    // The summary is refreshed first so that hasLegs reflects the legs just added
                    // before the scenario list opens for leg 0.
                    updateSummary();
                    if (hasLegs){
                        if (legs.size() > 0)
                            openScenarioList(0);
                        else
                            Snackbar.make(legList, getString(R.string.fly_error_scenario_min), Snackbar.LENGTH_SHORT).show();
                    }
                }
            }
            else if (requestCode == ADD_LEG_REQUEST + 1) {
                // Result of openAirportPicker. The airport becomes the mid point of the leg named
                // by the leg extra; a missing leg extra reads as -1 and is ignored.
                Serializable value = data.getSerializableExtra("airport");
                if (value != null) {
                    int leg = data.getIntExtra("leg", -1);
                    if (leg > -1) {
                        Route route = (Route) legs.get(leg);
                        if (value instanceof Airport) {
                            Airport airport = (Airport) value;
                            if (canAddAirport(route, airport))
                                route.setMid(airport);
                            else {
                                Snackbar.make(legList, String.format(getString(R.string.fly_error_airport_in_use), airport.ident), Snackbar.LENGTH_SHORT).show();
                            }
                        }
                        else if (value instanceof String && value.toString().equals("RANDOM")) {
                            Airport airport = pickRandomAirport();
                            while (!canAddAirport(route, airport))
                                airport = pickRandomAirport();
                            route.setMid(airport);
                        }

                        // Only an existing route changed and the list was not replaced, so
                        // notifying the adapter is enough.
                        legAdapter.notifyDataSetChanged();
                    }
                }
            }

            // The session is saved for every OK result, even when no airport extra came back.
            saveSession();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host receives the selected segment index from the mode switch. Attaching to a
            // context without this interface therefore fails at once, with a message naming the
            // context.
            dataPassListener = (FlyScenarioListFragment.OnDataPassListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnDataPassListener");
        }
    }

    /**
     * Chooses a uniform index into airportFilter and walks the set in iteration order to reach it.
     * For a filter of three idents and index 2, the third ident is used. That ident is sent as a
     * search query and the first match is returned. An empty filter gives null.
     */
    private Airport pickRandomAirport() {
        if (!airportFilter.isEmpty()) {
            int randomIndex = new Random().nextInt(airportFilter.size());
            int iteratorIndex = 0;
            for (Object ident :
                    airportFilter) {
                if (iteratorIndex == randomIndex) {
                    SearchFilter searchFilter = new SearchFilter();
                    searchFilter.query = (String) ident;
                    return (Airport) PlaneEnglish.contentManager.findAirports(searchFilter).get(0);
                }
                iteratorIndex++;
            }
        }
        return null;
    }

    // Every airport is currently accepted
    private boolean canAddAirport(Route route, Airport airport) {
        return true;
    }

    /**
     * Opens the picker for an existing leg's mid airport. The leg index travels in the intent and
     * comes back in the result, so onActivityResult knows which route to change. A negative index
     * does nothing.
     */
    public void openAirportPicker(int leg) {
        if (leg > -1) {
            Intent airportIntent = new Intent(getContext(), AirportActivity.class);
            airportIntent.putExtra("filter", airportFilter);
            airportIntent.putExtra("leg", leg);

            startActivityForResult(airportIntent, ADD_LEG_REQUEST + 1);
            getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
        }
    }

    /**
     * Shows the scenario list for one leg in the fly_scenario_list container. It is tagged
     * fly_list so that updateSummary can remove it once the itinerary is empty. Previously saved
     * scenario and debug options for this rule set are passed in; if reading them throws, the
     * empty maps are kept.
     */
    public void openScenarioList (int leg) {
        if (leg > -1) {
            try {
                HashMap<String, Object> scenarioOptions = new HashMap<>();
                HashMap<String, Object> debugOptions = new HashMap<>();
                try {
                    scenarioOptions = (HashMap<String, Object>)
                            FileObjectStore.readObject(getContext(), String.format("%s_scenario_options", sessionKey));
                    debugOptions = (HashMap<String, Object>)
                            FileObjectStore.readObject(getContext(), String.format("%s_debug_options_tracker", sessionKey));
                }
                catch (Exception ex) {}

                scenarioListFragment = new FlyScenarioListFragment(
                        scenarioConfig,
                        (Route) legs.get(leg),
                        leg,
                        configIndex,
                        scenarioOptions,
                        debugOptions
                );
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // commitAllowingStateLoss lets the list be committed even when this runs after the
                // activity's state may already have been saved, such as from an activity result.
                ft.replace(R.id.fly_scenario_list, scenarioListFragment, "fly_list").commitAllowingStateLoss();
            }
            catch (Exception ex) {
                // Any failure while building or showing the list falls through to this message
                // instead, including a leg index outside legs.
                Snackbar.make(legList, String.format(getString(R.string.fly_error_scenario_coming_coon)), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The picker opens only when there are no legs or the last leg still lacks an end. Once
        // the last leg is closed, the user is told the airport limit is reached.
        if (v.equals(addAirportButton)) {
            if (airportFilter != null && airportFilter.size() > 0) {
                if (legs.size() < 1) {
                    Intent airportIntent = new Intent(getContext(), AirportActivity.class);
                    airportIntent.putExtra("filter", airportFilter);

                    startActivityForResult(airportIntent, ADD_LEG_REQUEST);
                    getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                }
                else {
                    Route lastLeg = (Route) legs.get(legs.size() - 1);
                    if (lastLeg.getEnd() != null)
                        Snackbar.make(legList, String.format(getString(R.string.fly_error_max_airports), 1), Snackbar.LENGTH_SHORT).show();
                    else {
                        Intent airportIntent = new Intent(getContext(), AirportActivity.class);
                        airportIntent.putExtra("filter", airportFilter);

                        startActivityForResult(airportIntent, ADD_LEG_REQUEST);
                        getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                    }
                }
            }
            else
                Snackbar.make(legList, getString(R.string.fly_error_no_airports), Snackbar.LENGTH_SHORT).show();
        }
        else if (v.equals(startButton)) {
            // Starts with the current itinerary. startAssignments checks that it is non-empty and
            // that its last leg has an end.
            startAssignments(legs);
        }
        else if (v.equals(itineraryExpandButton)) {
            legList.setVisibility(legList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
        else if (v.equals(configExpandButton)) {
            configLayout.setVisibility(configLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            // The caret is rotated 0 degrees while the configuration is shown and 180 while it is
            // hidden.
            configCaretIcon.setRotation(configLayout.getVisibility() == View.VISIBLE ? 0 : 180);
        }
        else if (v.equals(clearItineraryView)) {
            // Confirmation is asked only when there is something to clear.
            if (!legs.isEmpty()) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                try {
                                    // Writing null over the three stored items makes the next
                                    // loadScenario find no saved legs and start a new list.
                                    FileObjectStore.writeObject(getContext(), String.format("%s_legs", sessionKey), null);
                                    FileObjectStore.writeObject(getContext(), String.format("%s_scenario_options", sessionKey), null);
                                    FileObjectStore.writeObject(getContext(), String.format("%s_debug_options_tracker", sessionKey), null);
                                }
                                catch (Exception ex) {}
                                legs.clear();
                                // loadScenario reads configIndex from preferences, so configIndex
                                // is reset after it. saveSession then stores the empty list and
                                // index 0.
                                loadScenario();
                                configIndex = 0;
                                legAdapter.setItems(legs);
                                legAdapter.notifyDataSetChanged();
                                updateSummary();
                                saveSession();

                                Snackbar.make(legList, String.format(getString(R.string.fly_itinerary_cleared), flightRules.toString()), Snackbar.LENGTH_SHORT).show();

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.DialogTheme);
                builder.setMessage(String.format(getString(R.string.fly_clear_dialog_message), flightRules.toString()))
                        .setPositiveButton(getString(R.string.dialog_yes), dialogClickListener)
                        .setNegativeButton(getString(R.string.dialog_no), dialogClickListener)
                        .setCancelable(true);

                Dialog clearDialog = builder.create();
                // The created dialog's window background is replaced with a rounded rectangle
                // before it is shown.
                clearDialog.getWindow().setBackgroundDrawable(getContext().getDrawable(R.drawable.rounded_rectangle));

                clearDialog.show();
            }
        }
    }

    /**
     * Binds the views, builds the callsign, picks the starting rule set from license access and
     * modeIndex, loads the saved itinerary and sets up listeners. legs and legAdapter are created
     * before loadScenario runs, because loadScenario hands its list to the adapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_fly_route, container, false);

        random = new Random(System.currentTimeMillis());
        configLayout = v.findViewById(R.id.fly_configuration_expandable_layout);
        itineraryExpandButton = v.findViewById(R.id.fly_expand_itinerary_button);
        itineraryExpandButton.setOnClickListener(this);
        configExpandButton = v.findViewById(R.id.fly_expand_configuration_button);
        configExpandButton.setOnClickListener(this);
        configCaretIcon = v.findViewById(R.id.fly_expand_configuration_carat);
        legCountIcon = v.findViewById(R.id.fly_expand_itinerary_count);
        distanceIcon = v.findViewById(R.id.fly_expand_itinerary_distance);
        xcIcon = v.findViewById(R.id.fly_expand_itinerary_xc);

        scenarioListContainer = v.findViewById(R.id.fly_scenario_list);
        modeGroup = v.findViewById(R.id.segmented_button);
        itineraryButton = v.findViewById(R.id.itinerary_button);
        vfrButton = v.findViewById(R.id.vfr_fly_mode);
        ifrButton = v.findViewById(R.id.ifr_fly_mode);
        legs = new ArrayList<Route>();
        try {
            // The callsign is built from the loaded content. If reading any of those fields
            // throws, a second call uses null for the list and the string false for the owner
            // name.
            callsign = SpokenText.generateCallsign(
                    PlaneEnglish.contentManager.getContent().orderedList,
                    null,
                    PlaneEnglish.contentManager.getContent().ownerName,
                    PlaneEnglish.contentManager.getContent().entryCount,
                    PlaneEnglish.contentManager.getContent().ownerCode
            );
        }
        catch (Exception ex) {
            callsign = SpokenText.generateCallsign(
                    null,
                    null,
                    "false",
                    PlaneEnglish.contentManager.getContent().entryCount,
                    PlaneEnglish.contentManager.getContent().ownerCode
            );
        }
        legList = v.findViewById(R.id.fly_list);
        modeAccess = LicenseManager.getInstance(getContext());
        prefs = getContext().getSharedPreferences(getString(R.string.PE_PREFERENCES), 0);
        addAirportButton = (Button) v.findViewById(R.id.fly_add_airport);
        addAirportButton.setOnClickListener(this);

        legAdapter = new FlyItineraryListAdapter(getContext(), this, legs);
        legList.setAdapter(legAdapter);
        clearItineraryView = v.findViewById(R.id.fly_clear_itinerary);
        clearItineraryView.setOnClickListener(this);
        startButton = (Button) v.findViewById(R.id.fly_start_button);
        startButton.setOnClickListener(this);

        modeGroup.setPosition(modeIndex, false);
        // The itinerary screen is created once here and given pathHandler, which starts
        // assignments for the path it returns.
        sessionLoader = new ItineraryFragment(pathHandler);
        // Provisional key. The rule-set choice below overwrites it before loadScenario uses it.
        sessionKey = getContext().getString(R.string.PREF_SAVED_FLY_CONFIG_VFR);

        // Changing the segment reports the index to the host and switches rule set and sessionKey
        // together. It then reloads that rule set's saved legs and reopens the scenario list for
        // the first leg if there is one. Position 0 is VFR and any other position is IFR.
        modeGroup.setOnPositionChangedListener(new SegmentedButtonGroup.OnPositionChangedListener() {
            @Override
            public void onPositionChanged(int i) {
                dataPassListener.onLegSelected(i);

                if (i == 0) {
                    flightRules = LessonLink.RuleSet.VFR;
                    sessionKey = FlyModeFragment.this.getContext().getString(R.string.PREF_SAVED_FLY_CONFIG_VFR);

                }
                else {
                    flightRules = LessonLink.RuleSet.IFR;
                    sessionKey = FlyModeFragment.this.getContext().getString(R.string.PREF_SAVED_FLY_CONFIG_IFR);
                }

                loadScenario();
                updateSummary();

                if (legs.size() > 0)
                    openScenarioList(0);
            }
        });

        itineraryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.main_container, sessionLoader).addToBackStack(null).commitAllowingStateLoss();
            }
        });

        // Segments for rule sets the license does not allow are hidden.
        if (!modeAccess.isRatingAllowed(LessonLink.RuleSet.VFR))
            vfrButton.setVisibility(View.GONE);

        if (!modeAccess.isRatingAllowed(LessonLink.RuleSet.IFR))
            ifrButton.setVisibility(View.GONE);

        // IFR is forced when only IFR is allowed; otherwise modeIndex 0 or -1 selects VFR and any
        // other value selects IFR. flightRules must be set before loadScenario, which looks up the
        // lesson mode by its name.
        if (!modeAccess.isRatingAllowed(LessonLink.RuleSet.VFR) && modeAccess.isRatingAllowed(LessonLink.RuleSet.IFR)) {
            this.flightRules = LessonLink.RuleSet.IFR;
            sessionKey = getContext().getString(R.string.PREF_SAVED_FLY_CONFIG_IFR);
        }
        else if (modeIndex == -1 || modeIndex == 0) {
            this.flightRules = LessonLink.RuleSet.VFR;
            sessionKey = getContext().getString(R.string.PREF_SAVED_FLY_CONFIG_VFR);
        }
        else {
            this.flightRules = LessonLink.RuleSet.IFR;
            sessionKey = getContext().getString(R.string.PREF_SAVED_FLY_CONFIG_IFR);
        }

        loadScenario();

        // When random callsigns are turned off, the stored chosen callsign replaces the generated
        // one. The preference defaults to random.
        if (!prefs.getBoolean(getString(R.string.PREF_RANDOM_CALLSIGN), true)) {
            String value = prefs.getString(getString(R.string.PREF_CHOSEN_CALLSIGN), "");
            callsign = new AirportIdent(value);
            useChosenCallsign = true;
        }

        helpSwitch = v.findViewById(R.id.assignment_options_help);
        callsignInput = v.findViewById(R.id.assignment_options_callsign);

        // The field is prefilled only with a non-empty stored callsign. Whatever the field holds
        // at start time wins over callsign in startAssignments.
        String inputCallsign = prefs.getString(getString(R.string.PREF_CHOSEN_CALLSIGN), "");
        if (!inputCallsign.isEmpty())
            callsignInput.setText(inputCallsign);
        // The switch state is passed to each scenario state as its hold-short value when
        // assignments start.
        helpSwitch.setChecked(prefs.getBoolean(getString(R.string.PREF_ENABLE_HELP), true));

        callsignInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text is left alone, so clearing the field never triggers a rewrite.
                if (!callsignInput.getText().toString().isEmpty()) {
                    // The replacement removes every character other than ASCII letters, digits,
                    // whitespace and dashes. The cursor is then moved to the end because
                    // setText resets it. setText calls this listener again with the stripped text.
                    if (!SpokenText.alnumDashSpacePattern.matcher(s).matches()) {
                        callsignInput.setText(callsignInput.getText().toString().replaceAll("[^A-Za-z0-9\\s-]", ""));
                        callsignInput.setSelection(callsignInput.getText().length());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Draws the badges for the legs loaded above.
        updateSummary();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The itinerary screen is refreshed on every resume. It is null only before onCreateView
        // has run.
        if (sessionLoader != null)
            sessionLoader.refresh();
    }

    /**
     * Reparses the fly scenario config, picks the lesson mode for flightRules, and replaces legs
     * with the list saved under the current sessionKey. It runs on start-up, on a rule-set change,
     * after clearing, and at the start of each chain-building pass in startAssignments, so each
     * pass starts from freshly parsed configs.
     */
    public void loadScenario() {
        ScenarioJsonParser scenarioParser = new ScenarioJsonParser();
        if (database == null)
            database = TextFileReader.getInstance(getContext());

        // The config path comes from the station matching the current content's title. Any failure
        // there falls through to the general config file in the app's files directory.
        String schemaPath = null;
        try {
            String content = PlaneEnglish.contentManager.getContent().title;
            Station currentStation = PlaneEnglish.dataStore.findInstitution(content);
            schemaPath = PlaneEnglish.dataStore.getScenarioConfigPath(currentStation);
        }
        catch (Exception ex) {}

        if (schemaPath == null) {
            AppLogger.log(logTag, "Current content does not have a fly scenario config file. Defaulting to general fly mode config file...");
            schemaPath = String.format(String.format("%s/%s", getContext().getFilesDir(), "fly_scenario_config.json"));
        }

        String schemaString = database.readFileByPath(schemaPath);
        // The parsed lesson modes are stored on the shared content object, replacing those from
        // the previous call.
        PlaneEnglish.contentManager.getContent().lessonModes = scenarioParser.parseLessonModes(schemaString, PlaneEnglish.contentManager.getContent().curricula);
        scenarioConfig = (LessonLink) PlaneEnglish.contentManager.getContent().lessonModes.get(flightRules.toString());

        try {
            // When nothing has been saved yet, legs becomes a new empty list. If reading throws,
            // the previous legs and adapter items stay as they were.
            legs = (ArrayList) FileObjectStore.readObject(getContext(), String.format("%s_legs", sessionKey));
            if (legs == null)
                legs = new ArrayList<Route>();
            legAdapter.setItems(legs);
            scenarioConfig.setItems(legs);
        }
        catch (Exception ex) {

        }

        if (scenarioConfig == null)
            Snackbar.make(getActivity().findViewById(android.R.id.content), String.format(getString(R.string.fly_error_config_missing), flightRules.toString()), Snackbar.LENGTH_LONG).show();
        else {
            // The saved scenario configuration position for this rule set, or 0 if none was saved.
            configIndex = prefs.getInt(String.format("%s_index", sessionKey), 0);
            AppLogger.log(logTag, "Loaded fly session from local storage");
        }
    }

    public void applyScenarioResult (Intent data) {
        Serializable value = data.getSerializableExtra("scenarioConfig");
        int leg = data.getIntExtra("leg_index", -1);
        configIndex = data.getIntExtra("configuration_index", 0);

        HashMap<String, Object> scenarioOptions =
                (HashMap<String, Object>) data.getSerializableExtra("scenario_options");
        HashMap<String, Object> debugTracker =
                (HashMap<String, Object>) data.getSerializableExtra("debug_options_tracker");

        try {
            FileObjectStore.writeObject(getContext(), String.format("%s_scenario_options", sessionKey), scenarioOptions);
            FileObjectStore.writeObject(getContext(), String.format("%s_debug_options_tracker", sessionKey), debugTracker);
        }
        catch (Exception ex) {}

        if (leg > -1 && value != null) {
            // A LinkedHashMap keeps the attributes in the order they were sent. It replaces the
            // leg's whole attribute map rather than merging into it.
            LinkedHashMap<String, String> attributes = new LinkedHashMap<>();
            for (String pair :
                    (ArrayList<String>) value) {
                attributes.put(pair.split("@@")[0], pair.split("@@")[1]);
            }

            ((Route) legs.get(leg)).attributes = attributes;
            legAdapter.notifyDataSetChanged();
        }

        // Saved in every case, so the new configuration index persists even when no leg was
        // updated.
        saveSession();
    }

    /**
     * Removes the leg at the given index, then refreshes the adapter and badges and saves. An
     * index outside the list throws at remove, inside the try, so nothing changes.
     */
    public void removeLeg (int leg) {
        try {
            legs.remove(leg);
            legAdapter.setItems(legs);
            updateSummary();
            legAdapter.notifyDataSetChanged();
            saveSession();
        } catch (Exception ex) {

        }
    }

    /**
     * Writes legs to the object store as the sessionKey followed by _legs, and the configuration
     * position to preferences as the sessionKey followed by _index. Nothing is saved before a
     * sessionKey exists, and a failed write is only printed.
     */
    protected void saveSession() {
        if (sessionKey != null) {
            try {
                FileObjectStore.writeObject(getContext(), String.format("%s_legs", sessionKey), this.legs);

                SharedPreferences.Editor edit = prefs.edit();
                edit.putInt(String.format("%s_index", sessionKey), configIndex);
                edit.apply();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Turns a path of routes into the two chains AssignmentActivity expects; the path must be
     * non-empty and its last route must have an end. For each route, the lesson configurations are
     * walked from the rule set's first config. Each config yields a scenario, its matching
     * assignments and, by phase, the origin or destination state. The whole build repeats, with a
     * fresh loadScenario, until a pass completes the chain or retries run out.
     */
    public void startAssignments(ArrayList path) {
        // The speech standard preference, FAA by default, becomes the default type of every
        // assignment search.
        String standard = prefs.getString(getString(R.string.PREF_SPEECH_STANDARD_KEY), "FAA");

        PlaneEnglish.flightMode = Assignment.FlightMode.FLY;
        if (path != null && !path.isEmpty()) {
            Route lastRoute = (Route) path.get(path.size() - 1);
            if (lastRoute.getEnd() == null) {
                Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.fly_error_no_path), Snackbar.LENGTH_LONG).show();
                return;
            }

            ArrayList<ArrayList> assignmentSetChain = new ArrayList<>();
            ArrayList<ScenarioState> configurationChain = new ArrayList<>();
            // Set only when the target lookup throws IllegalArgumentException after more than one
            // assignment set has been collected in this pass. It stops further passes but not the
            // remaining routes of the current pass.
            boolean allChainsBuilt = false;
            int retry = 0;
            while (!allChainsBuilt && retry <= RETRY_LIMIT) {
                loadScenario();
                retry++;
                // Both chains are emptied so that a retried pass does not append to the previous
                // attempt.
                configurationChain.clear();
                assignmentSetChain.clear();

                for (Route route :
                        (ArrayList<Route>) path) {
                    try {
                        // Origin state, flying from the route's start to its end.
                        ScenarioState originConfig = new ScenarioState();
                        originConfig.setFlagged(true);
                        originConfig.setPrompt(PlaneEnglish.contentManager.getContent().ownerName);
                        originConfig.setItems(PlaneEnglish.contentManager.getContent().orderedList);
                        originConfig.setFromAirport(route.getStart());
                        originConfig.setToAirport(route.getEnd());
                        originConfig.setAirport(route.getMid());
                        originConfig.setPending(flightRules);
                        originConfig.setHoldShort(helpSwitch.isChecked());
                        // A non-empty callsign field wins over the generated or chosen callsign.
                        originConfig.setCurrentStep(callsignInput.getText().toString().isEmpty() ? callsign : new AirportIdent(callsignInput.getText().toString()));

                        // Destination state. Both from and to are the route's end, so it describes
                        // the arrival airport.
                        ScenarioState finalConfig = new ScenarioState();
                        finalConfig.setFlagged(true);
                        finalConfig.setPrompt(PlaneEnglish.contentManager.getContent().ownerName);
                        finalConfig.setItems(PlaneEnglish.contentManager.getContent().orderedList);
                        finalConfig.setFromAirport(route.getEnd());
                        finalConfig.setToAirport(route.getEnd());
                        finalConfig.setAirport(route.getMid());
                        finalConfig.setPending(flightRules);
                        finalConfig.setHoldShort(helpSwitch.isChecked());
                        finalConfig.setCurrentStep(callsignInput.getText().toString().isEmpty() ? callsign : new AirportIdent(callsignInput.getText().toString()));

                        // The flight-following airport is the mid airport when one is set,
                        // otherwise the start.
                        originConfig.putProperty("flight_follow_airport", originConfig.getAirport() != null ? originConfig.getAirport() : originConfig.getFromAirport());
                        originConfig.putProperty("destination_airport", originConfig.getToAirport());
                        originConfig.putProperty("enroute_airport", originConfig.getAirport());

                        // Starts from the lesson mode's first config. Each loop pass handles one
                        // config and then moves to the target config of the scenario just used.
                        LessonConfiguration lessonConfig = scenarioConfig.getConfig();
                        while (true) {
                            if (lessonConfig != null) {
                                // A scenario chosen in the scenario list is stored in
                                // route.attributes under the lesson config name. Without one, or
                                // with "Random" chosen, a random scenario is picked on each pass.
                                ScenarioConfig fitScenario = route.attributes.containsKey(lessonConfig.name) && !"Random".equals(route.attributes.get(lessonConfig.name)) ?
                                        lessonConfig.findScenario((String) route.attributes.get(lessonConfig.name)) :
                                        lessonConfig.randomScenario();
                                AppLogger.log(logTag, String.format("%s: %s", lessonConfig.name, fitScenario.name));
                                // The search record asks for active assignments of the chosen
                                // standard. It is further limited to the scenario's group id and
                                // levels when those are set.
                                AirportRecord record = new AirportRecord();
                                record.active = true;
                                record.defaultType = standard;
                                if (fitScenario.groupId != null)
                                    record.parentGuid = fitScenario.groupId;
                                if (fitScenario.levels != null)
                                    record.aliases = (String[]) fitScenario.levels.toArray(new String[fitScenario.levels.size()]);
                                ArrayList<Assignment> assignments = PlaneEnglish.contentManager.getContent().search(record);
                                if (!assignments.isEmpty()) {
                                    // A FROM scenario adds the origin state and a TO scenario adds
                                    // the destination state. Other or missing phases add none, so
                                    // the two chains need not have the same length.
                                    if (fitScenario.phase != null) {
                                        switch (fitScenario.phase) {
                                            case FROM:
                                                configurationChain.add(originConfig);
                                                break;
                                            case TO:
                                                configurationChain.add(finalConfig);
                                                break;
                                            default:
                                                break;
                                        }
                                    }

                                    StringBuilder loadString = new StringBuilder();

                                    ArrayList assignmentItems = new ArrayList();

                                    for (Assignment assignment :
                                            assignments) {
                                        // Logs the first six characters of each id.
                                        loadString.append(String.format("\t%s %s [%s], ", assignment.name, assignment.category, assignment.id.toString().substring(0, 6)));
                                        assignmentItems.add(assignment.id);
                                    }
                                    // Drops the trailing comma and space. assignments is non-empty
                                    // here, so at least one entry was appended.
                                    loadString.setLength(loadString.length() - 2);

                                    AppLogger.log(logTag, loadString.toString());

                                    assignmentSetChain.add(assignmentItems);
                                }

                                // Source and target configs are looked up only for the log, and
                                // any failure here is ignored.
                                try {
                                    LessonConfiguration sourceConfig = (LessonConfiguration)
                                            ((Curriculum) PlaneEnglish.contentManager.getContent().curricula.get(flightRules.toString())).getSourceConfig(fitScenario);
                                    AppLogger.log(logTag, "Source Lesson Config: "+sourceConfig.toString());
                                    LessonConfiguration targetConfig = (LessonConfiguration)
                                            ((Curriculum) PlaneEnglish.contentManager.getContent().curricula.get(flightRules.toString())).getTargetConfig(fitScenario);
                                    AppLogger.log(logTag, "Target Lesson Config: "+targetConfig.toString());
                                }
                                catch (Exception ex) {}

                                try {
                                    // Advances to the next config. A null result ends this route's
                                    // walk at the else branch below.
                                    lessonConfig = (LessonConfiguration) ((Curriculum) PlaneEnglish.contentManager.getContent().curricula.get(flightRules.toString())).getTargetConfig(fitScenario);
                                }
                                catch (IllegalArgumentException ex) {
                                    if (assignmentSetChain.size() > 1) {
                                        AppLogger.log(logTag, "End of fly scenario config reached.");
                                        allChainsBuilt = true;
                                    }
                                    else
                                        AppLogger.log(logTag, String.format("End of fly scenario config prematurely reached. Trying again (attempt %d)", retry));
                                    break;
                                }
                            }
                            else
                                break;
                        }
                    }
                    catch (Exception ex) {
                        // Any other exception while building a route shows the itinerary error and
                        // ends the start without further passes.
                        ex.printStackTrace();
                        Snackbar.make(legList, String.format(getString(R.string.fly_error_itinerary), flightRules.toString()), Snackbar.LENGTH_LONG).show();
                        return;
                    }
                }

            }

            try {
                // Launches only when both chains hold something. Otherwise, or if launching
                // throws, a generic error is shown.
                if (!assignmentSetChain.isEmpty() && !configurationChain.isEmpty()) {
                    Bundle argumentBundle = new Bundle();
                    argumentBundle.putSerializable("assignmentSetChain", assignmentSetChain);
                    argumentBundle.putSerializable("configurationChain", configurationChain);

                    Intent assignmentIntent = new Intent(getContext(), AssignmentActivity.class);
                    assignmentIntent.putExtras(argumentBundle);
                    startActivity(assignmentIntent, ActivityOptions.makeCustomAnimation(getContext(), R.anim.slide_in_left, R.anim.slide_out_left).toBundle());
                } else
                    Snackbar.make(legList, getString(R.string.fly_error_generic), Snackbar.LENGTH_LONG).show();
            }
            catch (Exception ex) {
                Snackbar.make(legList, getString(R.string.fly_error_generic), Snackbar.LENGTH_LONG).show();
            }
        }
        else {
            Snackbar.make(legList, getString(R.string.fly_error_no_path), Snackbar.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Redraws the leg count, total distance and cross-country badges, and updates hasLegs. With no
     * legs it also removes the scenario list fragment, so no list for a removed leg stays on
     * screen.
     */
    public void updateSummary() {
        int legCount = 0;
        int totalDistance = 0;
        if (legAdapter != null) {
            // The count comes from the adapter and the distance from legs. Both stay 0 while no
            // adapter exists.
            legCount = legAdapter.getCount();
            for (Object route :
                    legs) {
                // Distances are summed into an int; two legs of 30 and 25 give 55 nm.
                totalDistance += ((Route) route).getDistance();
            }
        }

        LightingBadgeDrawable legBadge = new LightingBadgeDrawable.Builder()
                .setStyle(LightingBadgeDrawable.STYLE_TWO_TEXT_COMPLEMENTARY)
                .setLabel(String.format(" %s ", this.getContext().getString(R.string.fly_legs)))
                .setValue(String.format(" %d ", legCount))
                .setColor(0xff4486FB)
                .build();
        legCountIcon.setImageDrawable(legBadge);

        LightingBadgeDrawable distanceBadge = new LightingBadgeDrawable.Builder()
                .setStyle(LightingBadgeDrawable.STYLE_TWO_TEXT_COMPLEMENTARY)
                .setLabel(String.format(" %s ", this.getContext().getString(R.string.fly_total_distance)))
                .setValue(String.format(" %d nm ", totalDistance))
                .setColor(0xff4486FB)
                .build();
        distanceIcon.setImageDrawable(distanceBadge);

        // At exactly 50 nm the badge shows; below that, the image is cleared.
        if (totalDistance >= XC_DISTANCE_NM) {
            LightingBadgeDrawable xcBadge = new LightingBadgeDrawable.Builder()
                    .setStyle(LightingBadgeDrawable.STYLE_SINGLE)
                    .setLabel(String.format("%s %s", getString(R.string.fly_xc), "\u2713"))
                    .setColor(0xff43A047)
                    .build();
            xcIcon.setImageDrawable(xcBadge);
        }
        else
            xcIcon.setImageDrawable(null);

        if (legs != null && legs.size() > 0)
            hasLegs = true;
        else {
            hasLegs = false;
            // Found by the fly_list tag set in openScenarioList.
            if (getActivity().getSupportFragmentManager().findFragmentByTag("fly_list") != null) {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .remove(getActivity().getSupportFragmentManager().findFragmentByTag("fly_list"))
                        .commit();
            }
        }
    }
}
