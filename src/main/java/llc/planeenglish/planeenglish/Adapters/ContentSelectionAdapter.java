/*
 * Builds the rows of a spinner-style list of institution codes. Each code is looked up through
 * InstitutionManager and shown by its region name. The row is highlighted when its code matches
 * the selected one, and it gets an icon when a matching file exists in app storage. Both the
 * closed view and the drop-down entries go through one row builder.
 */
package llc.planeenglish.planeenglish.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;

import app.model.Station;
import llc.planeenglish.planeenglish.Data.InstitutionManager;
import llc.planeenglish.planeenglish.R;

// adapter for content selection
public class ContentSelectionAdapter extends ArrayAdapter {
    private Context context;
    private String[] names;
    private String selectedName;
    private InstitutionManager institutionManager;

    /**
     * The codes array backs the ArrayAdapter and is also indexed directly in getRowView, so both
     * must refer to the same array.
     */
    public ContentSelectionAdapter(Context c, String[] names, String selected) {
        super(c, R.layout.content_selection_row_layout, R.id.content_name, names);
        this.context = c;
        this.names = names;
        this.selectedName = selected;
        this.institutionManager = InstitutionManager.getInstance(context);
    }

    /**
     * A new row is inflated on every call and the passed view is not reused. A code with no
     * matching station keeps the layout's default text and icon.
     */
    public View getRowView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.content_selection_row_layout, parent, false);

        TextView contentName = (TextView) rowView.findViewById(R.id.content_name);
        ImageView iconView = (ImageView) rowView.findViewById(R.id.content_icon);

        Station station = institutionManager.findInstitution(names[position]);
        if(station != null) {
            contentName.setText(station.region);

            // Case is ignored, so "abc" and "ABC" both mark the row as selected.
            if(names[position].equalsIgnoreCase(selectedName)) {
                contentName.setTextColor(Color.parseColor("#FF4081"));
            }

            // set icon if icon exists

            if(station.icao != null) {
                String path = null;

                try {
                    // The icon path is the files directory, then the station's country folder,
                    // then a file named by its icao.
                    path = String.format("%s/%s/%s", context.getFilesDir(), station.country, station.icao);
                } catch(Exception exc) {
                    // If building the path throws, the country folder's header logo path is tried
                    // instead.
                    path = String.format("%s/%s/%s", context.getFilesDir(), station.country, "/resources/header_logo.png");
                }

                File file = new File(path);

                // The icon view is made visible only when the file is present, so rows without an
                // icon file leave it as the layout set it.
                if (file.exists()) {
                    iconView.setVisibility(View.VISIBLE);
                    // make sure the stations icon is displayed
                    Glide.with(iconView).load(path).into(iconView);
                }
            }
        }

        return rowView;
    }

    @Override
    public View getDropDownView(final int position, View convertView, final ViewGroup parent) {
        return getRowView(position, convertView, parent);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        return getRowView(position, convertView, parent);
    }
}
