/*
 * Lists the frequencies of an airport, one row each, showing the name, facility type and channel
 * value when they are present. The rows are copied from the values of the given map in the
 * constructor, in the map's key iteration order, and getView builds each row from that list.
 */
package llc.planeenglish.planeenglish.Adapters;

import app.model.Frequency;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import llc.planeenglish.planeenglish.R;

// List adapter for the frequencies of an airport
public class FrequencyListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Snapshot of the map's values taken in the constructor; later changes to the map are not
     * shown.
     */
    private ArrayList frequencies;
    /**
     * The US symbols keep the decimal separator a dot in every locale, which the "." check in
     * getView relies on.
     */
    DecimalFormat decimalFormat;

    public FrequencyListAdapter(Context context, HashMap frequencyMap) {
        this.context = context;
        this.frequencies = new ArrayList<>();
        for(Frequency.FacilityType facilityType : ((HashMap<Frequency.FacilityType, Frequency>) frequencyMap).keySet()) {
            frequencies.add(frequencyMap.get(facilityType));
        }
        // "#.###" keeps the decimals a channel has, so 121.65 gives "121.65" and 118.0 gives "118".
        decimalFormat = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.US));
    }

    @Override
    public int getCount() {
        return frequencies.size();
    }

    @Override
    public Object getItem(int position) {
        return frequencies.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are simply positions, so they are stable only while the list is unchanged.
        return position;
    }

    // Get a view that displays the data at the specified position
    // Refer to airport_frequency_list_row.xml for view layout
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflate custom layout for row view
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is ignored, so visibility changes
        // from earlier rows never carry over.
        convertView = inflater.inflate(R.layout.airport_frequency_list_row, parent, false);
        Frequency frequency = (Frequency)getItem(position);
        TextView name = (TextView) convertView.findViewById(R.id.airport_frequency_name);
        TextView type = (TextView) convertView.findViewById(R.id.airport_frequency_type);
        TextView decimal = (TextView) convertView.findViewById(R.id.airport_frequency_decimal);
        if(frequency.name != null)
            name.setText(frequency.name);
        else
            name.setVisibility(View.GONE);
        if(frequency.type != null)
            type.setText(frequency.type.toString());
        else
            type.setVisibility(View.GONE);
        // A value of zero hides the channel field; for example, 121.65 is shown as "121.65".
        if(frequency.value2 != 0) {
            String v = decimalFormat.format(frequency.value2);
            // Restores the decimal that "#.###" drops on whole values, so 118 is shown as "118.0".
            if (!v.contains(".")) v += ".0";
            decimal.setText(v);
        }
        else
            decimal.setVisibility(View.GONE);
        return convertView;
    }
}
