/*
 * Builds the flight-path list for the flight menu from the stored fly statistics. Each key, such
 * as "A - B (via C)", becomes an Annotation whose children are one ScenarioState per airport.
 * refresh clears and rebuilds that list and switches between the list and the no-path view, and
 * does nothing until onCreateView has created the adapter. onCreateView also sets the callsign: a
 * generated one, unless preferences say to use a saved choice.
 */
package app.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.generator.SpokenText;
import app.model.Airport;
import app.model.AirportIdent;
import app.model.Annotation;
import app.model.DownloadState;
import app.model.FlightPlan;
import app.model.ScenarioState;
import app.model.SearchFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

import llc.planeenglish.planeenglish.Adapters.AssignmentAdapter2;
import llc.planeenglish.planeenglish.PlaneEnglish;
import llc.planeenglish.planeenglish.R;

/**
 * A class that represents the itinerary portion of the flight menu.
 * 
 * Defines how a user can search and select a flight itinerary.
 */
public class ItineraryFragment extends Fragment implements View.OnClickListener {
    /**
     * Shared with the path adapter, which reads this same list. refresh clears and refills it in
     * place before notifying the adapter.
     */
    private ArrayList paths;
    private LinearLayout noPathView;
    private ListView pathList;
    private AssignmentAdapter2 pathAdapter;
    private SharedPreferences preferences;
    private AirportIdent itinerary;
    private boolean callsignChosen;
    private Handler handler;

    public ItineraryFragment() {
        // Required empty public constructor
    }

    public ItineraryFragment(Handler h) {
        this.handler = h;
    }

    /**
     * Create flight paths list consisting of annotations using available airports.
     */
    private void loadPaths() {
        // Create annotations from available paths
        for (String path : (Set<String>) PlaneEnglish.flyStats.keySet()) {
            try {
                FlightPlan plan = (FlightPlan) PlaneEnglish.flyStats.get(path);
                Annotation p = new Annotation();
                // Replacing every " - " separator wraps each airport name in its own coloured font
                // tag, so "A - B" becomes two tagged names joined by " - ".
                p.label = "<font color=\"#4486FB\">" + path.replace(" - ", "</font> - <font color=\"#4486FB\">") + "</font>";
                p.startTime = plan.endTime;
                p.endTime = plan.startTime;
                p.rank = plan.counts[0];
                p.weight = plan.distance;
                p.format = plan.rules;
                p.note = plan.notes;

                // Capture via airport if any
                Airport v = null;
                // For "A - B (via C)", index is "(via C)". The substring from indexOf("via") + 4
                // up to the last character gives "C". The path is then cut to "A - B", also
                // dropping the space before the parenthesis.
                if (path.contains("(via")) {
                    final String index = path.substring(path.indexOf("("));
                    String viaStr = index.substring(index.indexOf("via") + 4, index.length() - 1);
                    // Clean path
                    path = path.substring(0, path.indexOf("(") - 1);
                    // Find the via airport
                    SearchFilter f = new SearchFilter();
                    f.query = viaStr;
                    ArrayList<Airport> airports = PlaneEnglish.contentManager.findAirports(f);
                    // The first search hit becomes the via airport. With no hit, the label gets no
                    // via suffix and v stays null.
                    if (airports != null && !airports.isEmpty()) {
                        v = airports.get(0);
                        p.label += String.format(" (via <font color=\"#FF4081\">%s</font>)", v.ident);
                    }
                }

                // Add airports to path
                boolean downloaded = true;
                // A found via airport is set on every airport's scenario. An airport with no
                // search result makes get(0) throw, which the outer catch logs, so that whole path
                // is skipped.
                for (String airport : path.split(" - ")) {
                    SearchFilter f = new SearchFilter();
                    f.query = airport;
                    ArrayList<Airport> airports = PlaneEnglish.contentManager.findAirports(f);
                    ScenarioState s = new ScenarioState();
                    s.setFromAirport(airports.get(0));
                    if (v != null) {
                        s.setAirport(v);
                    }
                    p.children.add(s);
                    // A path is kept only when none of its airports has an UNAVAILABLE detail
                    // state.
                    if (airports.get(0).detail == DownloadState.UNAVAILABLE) {
                        downloaded = false;
                    }
                }
                if (downloaded) {
                    paths.add(p);
                }
                // The sort runs after every key, so the list ends sorted by label. Labels share
                // the same leading tag, so the order follows the first airport name. A comparison
                // that throws counts the two labels as equal.
                Collections.sort(paths, new Comparator<Annotation>() {
                    @Override
                    public int compare(Annotation o1, Annotation o2) {
                        try {
                            return o1.label.compareTo(o2.label);
                        } catch (Exception e) {
                            return 0;
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Refresh the UI.
     */
    public void refresh() {
        if (pathAdapter != null) {
            if (PlaneEnglish.flyStats != null && !PlaneEnglish.flyStats.isEmpty()) {
                paths.clear();
                loadPaths();

                // When stats exist but every path is skipped, both views keep their previous
                // visibility.
                if (!paths.isEmpty()) {
                    noPathView.setVisibility(View.GONE);
                    pathList.setVisibility(View.VISIBLE);
                }
            } else {
                noPathView.setVisibility(View.VISIBLE);
                pathList.setVisibility(View.GONE);
            }
            pathAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Implement method to create the view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fly_itinerary, container, false);
        paths = new ArrayList();

        itinerary = SpokenText.generateCallsign(
                PlaneEnglish.contentManager.getContent().orderedList,
                null,
                PlaneEnglish.contentManager.getContent().ownerName,
                PlaneEnglish.contentManager.getContent().entryCount,
                PlaneEnglish.contentManager.getContent().ownerCode
        );

        noPathView = view.findViewById(R.id.fly_no_path);
        pathList = view.findViewById(R.id.fly_path_list);
        pathAdapter = new AssignmentAdapter2(getContext(), this, paths);
        pathList.setAdapter(pathAdapter);
        refresh();

        preferences = getContext().getSharedPreferences(getString(R.string.PE_PREFERENCES), 0);
        // The preference defaults to true. Without a stored false value, the generated callsign
        // stays and callsignChosen stays false.
        if (!preferences.getBoolean(getString(R.string.PREF_RANDOM_CALLSIGN), true)) {
            String savedCallsign = preferences.getString(getString(R.string.PREF_CHOSEN_CALLSIGN), "");
            itinerary = new AirportIdent(savedCallsign);
            callsignChosen = true;
        }
        return view;
    }

}
