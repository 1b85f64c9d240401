/*
 * Shows one row per ApproachLighting value taken from a map, in the map's key-iteration order.
 * getView fills the name, size and glideslope/elevation lines only when their source values are
 * present or positive, hiding each line otherwise. It also adds lighting badges for hasCenterline
 * and system, and sets the pattern-side letter from side.
 */
package llc.planeenglish.planeenglish.Adapters;

import app.model.ApproachLighting;

import app.badge.LightingBadgeDrawable;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import llc.planeenglish.planeenglish.R;

public class RunwayAdapter extends BaseAdapter {

    private Context context;
    /**
     * Raw list of the ApproachLighting values copied out of the constructor's map; the keys are
     * dropped.
     */
    private ArrayList runways;

    public RunwayAdapter(Context context, HashMap apporachLights) {
        this.context = context;
        runways = new ArrayList();
        // HashMap iteration order is unspecified, so rows are not sorted by key or name; every
        // value must be an ApproachLighting or the cast fails.
        for(String key : (Set<String>)apporachLights.keySet()) {
            runways.add((ApproachLighting)apporachLights.get(key));
        }
    }

    @Override
    public int getCount() {

        return runways.size();
    }

    @Override
    public Object getItem(int i) {

        return runways.get(i);
    }

    @Override
    public long getItemId(int i) {

        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //get the view root so we can locate the other views we need to update
        View rowView = inflater.inflate(R.layout.airport_runway_list_row, parent, false);
        ApproachLighting item = (ApproachLighting)getItem(i);

        TextView runwayName = (TextView)rowView.findViewById(R.id.airport_runway_name);
        TextView runwayDimensions = (TextView)rowView.findViewById(R.id.airport_runway_dimensions);
        TextView tdze = (TextView)rowView.findViewById(R.id.airport_runway_tdze_gs);
        TextView lightingType = (TextView)rowView.findViewById(R.id.airport_runway_ils_type);
        ImageView patternSide = (ImageView)rowView.findViewById(R.id.airport_runway_pattern_direction);
        LinearLayout lightingLayout = (LinearLayout)rowView.findViewById(R.id.airport_runway_lighting_layout);

        if(item.name != null) {
            // The string resource acts as a format pattern with name as its single argument.
            runwayName.setText(String.format(context.getString(R.string.airport_runway_text), item.name));
        }
        else {
            runwayName.setVisibility(View.GONE);
        }

        // Both count and lightCount must be positive; for example, 7000 and 150 render as 7000' x
        // 150'.
        if(item.count > 0 && item.lightCount > 0) {
            runwayDimensions.setText(String.format(Locale.US, "%d' x %d'", item.count, item.lightCount));
        }
        else {
            runwayDimensions.setVisibility(View.GONE);
        }

        if(item.angle > 0 && item.spacing > 0) {
            // spacing prints as GS with two decimals and angle as TDZE with one, so spacing 3.0
            // and angle 432.5 give GS 3.00° | TDZE 432.5'; Locale.US keeps a dot as the decimal
            // separator.
            tdze.setText(String.format(Locale.US, "GS %.2f\u00B0 | TDZE %.1f\'", item.spacing, item.angle));
        }
        else {
            tdze.setVisibility(View.GONE);
        }

        // Badges go into a freshly inflated layout, so the REIL badge always precedes the system
        // badge and nothing accumulates across calls.
        if(item.hasCenterline) {
            LightingBadgeDrawable badgeDrawableCl = new LightingBadgeDrawable.Builder()
                    .setStyle(LightingBadgeDrawable.STYLE_SINGLE)
                    .setLabel("REIL")
                    .setColor(0xFF43A047)
                    .build();

            ImageView b1 = new ImageView(context);
            b1.setImageDrawable(badgeDrawableCl);
            lightingLayout.addView(b1);
        }

        if(item.system != null) {
            LightingBadgeDrawable badgeDrawable = new LightingBadgeDrawable.Builder()
                    .setStyle(LightingBadgeDrawable.STYLE_SINGLE)
                    .setLabel(item.system.toString())
                    .setColor(0xFF43A047)
                    .build();

            ImageView b = new ImageView(context);
            b.setImageDrawable(badgeDrawable);
            lightingLayout.addView(b);
        }

        if(item.lightingType != null) {
            // Underscores become spaces for display, so A_B shows as A B.
            lightingType.setText(item.lightingType.toString().replace("_", " "));
        }
        else {
            lightingType.setVisibility(View.GONE);
        }

        // Only RIGHT shows the R letter, and every other value falls through to L; side must be
        // non-null, because switching on a null enum throws NullPointerException.
        switch (item.side)
        {
            case RIGHT:
                patternSide.setImageDrawable(context.getDrawable(R.drawable.letter_r));
                break;
            default:
                patternSide.setImageDrawable(context.getDrawable(R.drawable.letter_l));
                break;
        }

        return rowView;
    }
}
