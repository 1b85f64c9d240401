/*
 * Shows one row per itinerary leg, with its start and end airports, distance, an en-route airport
 * choice and a scenario setting. Taps on the scenario part, the en-route part and the delete icon
 * are forwarded to the owning `FlyModeFragment` together with the row position. `setItems` swaps
 * the whole list and redraws it, and every row is rebuilt from its `Route`, so the positions
 * passed to the fragment index the list the adapter currently holds.
 */
package llc.planeenglish.planeenglish.Adapters;

import app.model.Route;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

import llc.planeenglish.planeenglish.R;

import app.fragments.FlyModeFragment;

/**
 * Adapter for the route rows on the fly itinerary screen.
 *
 */

public class FlyItineraryListAdapter extends BaseAdapter {
    private Context        context;
    private ArrayList      items;
    private FlyModeFragment listener;
    /**
     * While this is false, which is the field's default, each row hides its en-route row and the
     * scenario divider.
     */
    private boolean        showEnrouteRows;

    public FlyItineraryListAdapter(Context context, FlyModeFragment listener, ArrayList items) {
        this.context = context;
        this.listener = listener;
        this.items = items;
    }

    public void setItems(ArrayList newItems) {
        items = newItems;

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list shows as empty instead of failing.
        try {
            return items.size();
        } catch(Exception e) {
            return 0;
        }
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on each call and the recycled view is ignored, so the visibility
        // changes below start from the layout's defaults.
        view = layoutInflater.inflate(R.layout.fly_itinerary_list_row, viewGroup, false);

        final Route route = (Route)getItem(position);

        TextView fromAirportName = view.findViewById(R.id.fly_itinerary_list_row_from_airport_name);
        TextView fromAirportLocation = view.findViewById(R.id.fly_itinerary_list_row_from_airport_location);
        TextView toAirportName = view.findViewById(R.id.fly_itinerary_list_row_to_airport_name);
        TextView toAirportLocation = view.findViewById(R.id.fly_itinerary_list_row_to_airport_location);
        TextView distance = view.findViewById(R.id.fly_itinerary_list_row_distance);
        TextView scenarioConfigName = view.findViewById(R.id.fly_itinerary_list_row_scenario_config_name);
        TextView enrouteConfigName = view.findViewById(R.id.fly_itinerary_list_row_enroute_config_name);
        LinearLayout pathDivider = view.findViewById(R.id.fly_path_divider);
        View divider = view.findViewById(R.id.fly_itinerary_list_row_scenario_divider);

        // Add an onclick listener to the scenario config layout...
        LinearLayout scenarioConfig = view.findViewById(R.id.fly_itinerary_list_row_scenario_config);

        scenarioConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each handler captures the row position, so it refers to whatever leg sits at
                // that position in the fragment's list.
                listener.openScenarioList(position);
            }
        });

        // Add an onclick listener to the enroute config layout...
        LinearLayout enrouteConfig = view.findViewById(R.id.fly_itinerary_list_row_enroute_config);

        enrouteConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.openAirportPicker(position);
            }
        });

        TableRow enrouteConfigLayout = view.findViewById(R.id.fly_itinerary_list_row_enroute_layout);

        if(!showEnrouteRows) {
            enrouteConfigLayout.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }

        ImageView deletePlan = view.findViewById(R.id.fly_itinerary_list_row_delete);

        deletePlan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.removeLeg(position);
            }
        });

        if(route.getStart() != null) {
            fromAirportName.setText(route.getStart().ident);
            fromAirportLocation.setText(route.getStart().shortName);
        } else {
            // A missing start airport shows a "----" placeholder, and the end airport is handled
            // the same way.
            fromAirportName.setText("----");
            fromAirportLocation.setText("");
        }

        if(route.getEnd() != null) {

            toAirportName.setText(route.getEnd().ident);
            toAirportLocation.setText(route.getEnd().shortName);
        } else {
            toAirportName.setText("----");
            toAirportLocation.setText("");
        }

        // The route's distance is shown with an "nm" suffix, so 42 shows "42 nm". A value of 0 or
        // less shows "0 nm" only when start and end are equal, and otherwise " ? ".
        int distanceInMeters = route.getDistance();
        if(distanceInMeters > 0) {
            distance.setText(String.format("%d nm", distanceInMeters));
        } else if(route.getEnd() != null && route.getStart() != null && route.getEnd().equals(route.getStart())) {
            distance.setText("0 nm");
        } else {
            distance.setText(" ? ");
        }

        // The last row gets no path divider below it.
        if(position >= items.size() - 1) {
            pathDivider.setVisibility(View.GONE);
        }

        // A chosen en-route airport shows its ident in the accent colour; otherwise the row shows
        // the random label.
        if(route.getMid() != null) {
            enrouteConfigName.setText(route.getMid().ident);
            enrouteConfigName.setTextColor(context.getResources().getColor(R.color.colorAccent));
        } else {
            enrouteConfigName.setText(context.getString(R.string.fly_random));
        }

        // Any attribute whose value is not "Random" marks the scenario as custom and returns
        // early. For {wind: "Random", time: "Night"} the row shows the custom label. Only empty or
        // all-random attributes reach the random label below.
        if(!route.attributes.isEmpty()) {
            for (Object o : route.attributes.keySet()) {
                String key = (String) o;

                if (!route.attributes.get(key).equals("Random")) {
                    scenarioConfigName.setText(context.getString(R.string.fly_custom));
                    scenarioConfigName.setTextColor(context.getResources().getColor(R.color.colorAccent));
                    return view;
                }
            }
        }

        scenarioConfigName.setText(context.getString(R.string.fly_random));
        return view;
    }
}
