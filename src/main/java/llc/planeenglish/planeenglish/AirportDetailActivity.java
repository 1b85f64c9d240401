/*
 * Shows the details of one Airport passed in the launching Intent under the key "airport".
 * onCreate fills text fields, class-letter icons and the frequency and runway lists from its
 * fields, then shows a chart. The map spinner lists the airport's chart names; picking one calls
 * showChart, which decodes that chart's image from a path built on the airport name and, when
 * PlaneEnglish.initialized is set, fills the feature and path spinners from the chart's data.
 * Choosing a feature or path calls renderFeature or renderPath, which draw red markers and lines
 * onto a newly decoded mutable copy of the chart image. showChart needs the airport field and the
 * map views to be assigned first.
 */
package llc.planeenglish.planeenglish;

import app.model.ChartData;
import app.model.FlightPath;
import app.model.Point2;
import app.model.MapItem;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Random;
import java.util.List;
import java.util.Set;

import llc.planeenglish.planeenglish.Adapters.FrequencyListAdapter;
import llc.planeenglish.planeenglish.Adapters.RunwayAdapter;
import llc.planeenglish.planeenglish.Data.AppLogger;
import llc.planeenglish.planeenglish.Views.HeightWrapListView;

import app.generator.SpokenText;
import app.model.Airport;

public class AirportDetailActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Log tag that the path spinner's listener uses when it logs each step of the chosen path.
     */
    private final String tag = "AirportDetailView";

    private TextView ownershipText;
    private TextView facilityUseText;
    private TextView controlTowerText;
    private TextView fuelServicesText;
    private TextView lightingText;
    private Toolbar toolbar;
    private ImageView backButton;
    private TextView titleText;
    private LinearLayout classesLayout;
    private TextView locationText;
    private TextView georeferenceText;
    /**
     * Deserialized from the Intent extras in onCreate; showChart, renderFeature and renderPath all
     * read its name and charts, so it must be set before any of them runs.
     */
    private Airport airport;
    private TextView patternText;
    private HeightWrapListView frequencyList;
    private HeightWrapListView runwayList;
    private TextView fssText;
    private TextView artccText;
    private TextView sectionalText;
    private TextView magneticVariationText;
    private TextView ifrEnrouteMapText;
    private TextView nameText;
    /**
     * Zoomable view that shows either the plain chart or the latest overlay; it is hidden in
     * favour of noMapText when no chart image is available.
     */
    private PhotoView mapView;
    private TextView noMapText;
    private Spinner featureSpinner;
    private Spinner pathSpinner;
    /**
     * Holds the bitmap currently shown; each chart or feature or path selection replaces it with a
     * newly decoded or rendered image.
     */
    private Bitmap mapBitmap;
    private Random random;

    private String searchText;
    private Spinner mapSpinner;
    private String[] mapNames;
    /**
     * Set from the map spinner, or to the first sorted chart name in onCreate, and passed to the
     * showChart call that ends onCreate.
     */
    private String selectedMapName;

    /**
     * Decodes the chart image again and marks one map item on it, returning the drawn bitmap. Zero
     * points leave the chart bare, one point becomes a filled circle of radius 14, and two or more
     * become a polyline with small markers. Any exception, including the one from building a
     * Canvas when the file cannot be decoded, is printed and the method returns null.
     */
    private Bitmap renderFeature(ChartData chartData, MapItem mapItem)
    {
        Bitmap bitmap;

        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A Canvas can only draw onto a mutable bitmap, so without this flag the decoded image
            // could not be drawn on.
            options.inMutable = true;

            // The path is relative: the airport name, then "/resources/", then the chart's query,
            // e.g. name "KDFW" and query "diagram.png" give "KDFW/resources/diagram.png".
            bitmap = BitmapFactory.decodeFile(airport.name + "/resources/" + chartData.query, options);
            Canvas canvas = new Canvas(bitmap);
            Matrix matrix = new Matrix();

            canvas.drawBitmap(bitmap, matrix, null);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.RED);

            // A single point gets a larger, solid dot because there is no line to show it.
            if (mapItem.points.size() == 1)
            {
                Point2 point = mapItem.firstPoint();
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawCircle(point.x, point.y, 14, paint);
            }
            else if (mapItem.points.size() > 1)
            {
                Path path = new Path();
                // Width 10 applies to the connecting line and to the marker outlines drawn while
                // the style is FILL_AND_STROKE.
                paint.setStrokeWidth(10.0f);

                Point2 headPoint = mapItem.firstPoint();

                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawCircle(headPoint.x, headPoint.y, 5.0f, paint);

                path.moveTo(headPoint.x, headPoint.y);

                // Starts at 1 because the first point already opened the path with moveTo. Middle
                // points get radius-5 circles and the last one a 5-pixel square, so the end of the
                // line is marked differently from its start.
                for (int index = 1; index < mapItem.points.size(); index++)
                {
                    Point2 point = (Point2) mapItem.points.get(index);

                    paint.setStyle(Paint.Style.FILL_AND_STROKE);

                    if (index == mapItem.points.size() - 1)
                    {
                        canvas.drawRect(point.x, point.y, point.x - 5.0f, point.y - 5.0f, paint);
                    }
                    else
                    {
                        canvas.drawCircle(point.x, point.y, 5.0f, paint);
                    }

                    // Switches back to STROKE after each marker so that the final drawPath draws
                    // only the line and does not fill the area the points enclose.
                    paint.setStyle(Paint.Style.STROKE);
                    path.lineTo(point.x, point.y);
                }

                canvas.drawPath(path, paint);
            }
        }
        catch (Exception error)
        {
            error.printStackTrace();
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Works like renderFeature but draws a flight path's ordered steps, and also collects a text
     * list of each step's parent and id after the first. An empty step list throws at getFirst,
     * and a step with a null parent throws inside the loop; both are caught and give null. A
     * single step draws just the head dot.
     */
    private Bitmap renderPath(ChartData chartData, FlightPath flightPath)
    {
        Bitmap bitmap;

        try
        {
            StringBuilder featureNames = new StringBuilder();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;

            bitmap = BitmapFactory.decodeFile(airport.name + "/resources/" + chartData.query, options);
            Canvas canvas = new Canvas(bitmap);
            Matrix matrix = new Matrix();

            canvas.drawBitmap(bitmap, matrix, null);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.RED);

            Path path = new Path();
            paint.setStrokeWidth(10.0f);

            // The first step is only drawn as a dot and never added to featureNames, so the list
            // describes steps 2 onward.
            Point2 headPoint = (Point2) flightPath.steps.getFirst();

            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawCircle(headPoint.x, headPoint.y, 5.0f, paint);

            path.moveTo(headPoint.x, headPoint.y);

            for (int index = 1; index < flightPath.steps.size(); index++)
            {
                Point2 point = (Point2) flightPath.steps.get(index);
                // For example, a step with parent "Runway 17L" and id 4 adds "Runway 17L (Point
                // #4), ".
                featureNames.append(String.format("%s (Point #%d), ", point.parent.toString(), point.id));

                paint.setStyle(Paint.Style.FILL_AND_STROKE);

                if (index == flightPath.steps.size() - 1)
                {
                    canvas.drawRect(point.x, point.y, point.x - 5.0f, point.y - 5.0f, paint);
                }
                else
                {
                    canvas.drawCircle(point.x, point.y, 5.0f, paint);
                }

                paint.setStyle(Paint.Style.STROKE);
                path.lineTo(point.x, point.y);
            }

            canvas.drawPath(path, paint);

            // Drops the trailing ", ". With a single step nothing was appended, so nothing is
            // dropped.
            if (featureNames.length() > 1)
            {
                featureNames.setLength(featureNames.length() - 2);
            }
        }
        catch (Exception error)
        {
            error.printStackTrace();
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Looks up a chart by name, refreshes the feature and path spinners for it, and shows its
     * plain image. Each call replaces both spinners' adapters and listeners, and the new listeners
     * keep this chartData, so later selections draw on the chart chosen most recently.
     */
    private void showChart(String chartName)
    {
        // The charts map is keyed by the name after SpokenText.lowerCase with spaces turned into
        // underscores, so "airport diagram" looks up "airport_diagram".
        ChartData chartData = (ChartData) airport.charts.get(SpokenText.lowerCase(chartName).replace(" ", "_"));

        // An unknown name, including the empty name used when the airport has no charts, hides the
        // map and shows the no-map text without touching the spinners.
        if (chartData == null)
        {
            mapView.setVisibility( View.GONE );
            noMapText.setVisibility( View.VISIBLE );

            return;
        }

        if (PlaneEnglish.initialized)
        {
            int index = 1;
            // One slot more than the item count: slot 0 holds a blank placeholder that is replaced
            // by the prompt once the labels are sorted.
            final String[] items = new String[chartData.airports.size() + 1];

            items[0] = "";

            for (MapItem mapItem : (Set<MapItem>) chartData.airports)
            {
                if (mapItem != null)
                {
                    // Labels look like "Tower [3f2] (RUNWAY)": name or "Untitled", the first three
                    // characters of the UUID text, and the type. Null items still take a slot so
                    // that every array entry gets filled.
                    items[index++] = String.format("%s [%s] (%s)", mapItem.name != null ? mapItem.name : "Untitled", mapItem.uuid.toString().substring(0, 3), mapItem.type.toString());
                }
                else
                {
                    items[index++] = "(Invalid Feature)";
                }
            }

            // The blank placeholder sorts ahead of every label, and every label is non-empty, so
            // after sorting slot 0 is still free for the prompt.
            Arrays.sort(items);
            items[0] = "Select Feature...";

            try
            {
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, items);
                featureSpinner.setAdapter(adapter);
                featureSpinner.setOnItemSelectedListener( new Spinner.OnItemSelectedListener()
                {
                    public void onItemSelected(AdapterView< ? > adapterView, View view, int position, long l)
                    {
                        // The item is found again by rebuilding each label and comparing it,
                        // ignoring case, with the selected text. The first match wins, so items
                        // with identical labels all resolve to whichever the set yields first. The
                        // prompt and "(Invalid Feature)" never match, so picking them draws
                        // nothing.
                        for (MapItem mapItem : (Set<MapItem>) chartData.airports)
                        {
                            if (mapItem == null)
                            {
                                continue;
                            }

                            String key = String.format("%s [%s] (%s)", mapItem.name != null ? mapItem.name : "Untitled", mapItem.uuid.toString().substring(0, 3), mapItem.type.toString());

                            if ( key.equalsIgnoreCase( items[ featureSpinner.getSelectedItemPosition() ] ) )
                            {
                                mapBitmap = renderFeature(chartData, mapItem);
                                // The loaded bitmap is null when rendering failed.
                                Glide.with(mapView).load(mapBitmap).into(mapView);
                                break;
                            }
                        }
                    }

                    public void onNothingSelected(AdapterView< ? > adapterView)
                    {

                    }
                } );
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Built the same way as the feature list: a blank slot 0, one label per path, then
            // sort, then the prompt.
            final String[] pathItems = new String[chartData.paths.size() + 1];

            index = 1;
            pathItems[0] = "";

            for (FlightPath flightPath : (Set<FlightPath>) chartData.paths)
            {
                String name = flightPath.pathId.toString();
                MapItem mapItem0 = chartData.findById(flightPath.fromId);
                MapItem mapItem1 = chartData.findById(flightPath.toId);

                if (mapItem0 != null && mapItem1 != null)
                {
                    // Labels look like "Gate 3 -> Runway 17L [a9c]", using the endpoint names or
                    // "Untitled" and the first three characters of the path id. A path whose
                    // endpoint ids are not found by findById becomes "(Invalid Path)".
                    pathItems[index++] = String.format("%s -> %s [%s]", mapItem0.name != null ? mapItem0.name : "Untitled", mapItem1.name != null ? mapItem1.name : "Untitled", name.substring(0, 3));
                }
                else
                {
                    pathItems[index++] = "(Invalid Path)";
                }
            }

            Arrays.sort(pathItems);
            pathItems[0] = "Select Path...";

            try
            {
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, pathItems);
                pathSpinner.setAdapter(adapter);
                pathSpinner.setOnItemSelectedListener( new Spinner.OnItemSelectedListener()
                {
                    public void onItemSelected(AdapterView< ? > adapterView, View view, int position, long l)
                    {
                        for (FlightPath flightPath : (Set<FlightPath>) chartData.paths)
                        {
                            String name = flightPath.pathId.toString();
                            MapItem mapItem0 = chartData.findById(flightPath.fromId);
                            MapItem mapItem1 = chartData.findById(flightPath.toId);

                            // Paths listed as invalid are skipped, so selecting "(Invalid Path)"
                            // leaves the current image in place.
                            if (mapItem0 == null || mapItem1 == null)
                            {
                                continue;
                            }

                            String key = String.format("%s -> %s [%s]", mapItem0.name != null ? mapItem0.name : "Untitled", mapItem1.name != null ? mapItem1.name : "Untitled", name.substring(0, 3));

                            if ( key.equalsIgnoreCase( pathItems[ pathSpinner.getSelectedItemPosition() ] ) )
                            {
                                // Logs every step, including the first, before drawing the path.
                                for (Point2 point : (List<Point2>) flightPath.steps)
                                {
                                    AppLogger.log(tag, String.format("%s (Point #%d)", point.parent, point.id));
                                }

                                mapBitmap = renderPath(chartData, flightPath);
                                Glide.with(mapView).load(mapBitmap).into(mapView);
                                break;
                            }
                        }
                    }

                    public void onNothingSelected(AdapterView< ? > adapterView)
                    {

                    }
                } );
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Runs whether or not the spinners were filled, so the plain chart replaces any overlay
        // left from the previous chart.
        String chartFile = airport.name + "/resources/" + chartData.query;

        // Decoded without the mutable option because this image is only displayed and never drawn
        // on.
        mapBitmap = BitmapFactory.decodeFile(chartFile);

        if (mapBitmap != null)
        {
            try
            {
                Glide.with(mapView).load(mapBitmap).into(mapView);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            mapView.setVisibility(View.VISIBLE);
            noMapText.setVisibility(View.GONE);

            // Chart types are compared without regard to case. Airport and runway charts get a
            // light blue background and are fitted whole, sectional and IFR charts a white one and
            // landmarks a black one, both cropped to fill the view. Any other type keeps the
            // background and scale type from the previous chart.
            if (chartData.type.equalsIgnoreCase("airport") ||
                    chartData.type.equalsIgnoreCase("runway"))
            {
                mapView.setBackgroundColor(Color.parseColor("#BEE7EF"));
                mapView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            else if (chartData.type.equalsIgnoreCase("sectional") ||
                    chartData.type.equalsIgnoreCase("ifr"))
            {
                mapView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                mapView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            else if (chartData.type.equalsIgnoreCase("landmark"))
            {
                mapView.setBackgroundColor(Color.parseColor("#000000"));
                mapView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        }
        else
        {
            // An undecodable file is handled the same way as a missing chart.
            mapView.setVisibility(View.GONE);
            noMapText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Plays the right-slide animation for the closing screen; it has to follow the call that
        // finishes the activity to take effect.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    /**
     * Reads the airport from the extras, builds the chart-name list and map spinner, fills each
     * detail field with a value or "--", then shows the first chart. Without an "airport" extra it
     * returns right after wiring the toolbar, leaving every other view as the layout defines it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();

        setContentView(R.layout.airport_details_module);

        toolbar = findViewById(R.id.airport_details_toolbar);
        setSupportActionBar(toolbar);

        // The title-bar up arrow stays hidden because the layout's own back button below does the
        // same job.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        backButton = findViewById(R.id.airport_details_toolbar_back);
        titleText = findViewById(R.id.airport_details_title);

        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        if (bundle == null || !bundle.containsKey("airport"))
        {
            return;
        }

        airport = (Airport)bundle.getSerializable("airport");

        // Keys are shown with SpokenText.capitalizeWords applied and sorted, so the spinner order
        // and the first chart shown follow that sorted text.
        mapNames = new String[airport.charts.keySet().size()];

        int index = 0;

        for (String key : (Set<String>) airport.charts.keySet())
        {
            mapNames[index++] = SpokenText.capitalizeWords(key);
        }

        Arrays.sort(mapNames);

        titleText.setText(airport.ident);

        random = new Random();
        // Prints at most two decimals and drops trailing zeros, e.g. 32.8968 gives "32.9" and
        // -97.038 gives "-97.04".
        DecimalFormat decimalFormat = new DecimalFormat("#.##");

        searchText = "";

        featureSpinner = findViewById(R.id.airport_feature_spinner);
        pathSpinner = findViewById(R.id.airport_path_spinner);
        mapSpinner = findViewById(R.id.airport_map_spinner);

        try
        {
            ArrayAdapter< String > adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, mapNames);
            mapSpinner.setAdapter(adapter);
            mapSpinner.setOnItemSelectedListener( new Spinner.OnItemSelectedListener()
            {
                public void onItemSelected(AdapterView< ? > adapterView, View view, int i, long l)
                {
                    // The spinner's selected position indexes the same sorted array the adapter
                    // shows, so the name matches what the user sees.
                    selectedMapName = mapNames[ mapSpinner.getSelectedItemPosition() ];
                    showChart( SpokenText.lowerCase( mapNames[ mapSpinner.getSelectedItemPosition() ] ) );
                }

                public void onNothingSelected(AdapterView< ? > adapterView)
                {

                }
            } );
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // showChart uses mapView and noMapText, so these lookups must stay ahead of the showChart
        // call that ends onCreate.
        mapView = findViewById(R.id.airport_details_map);
        noMapText = findViewById(R.id.airport_details_no_map);
        nameText = findViewById(R.id.airport_details_name);
        classesLayout = findViewById(R.id.airport_details_classes);
        locationText = findViewById(R.id.airport_details_location);
        georeferenceText = findViewById(R.id.airport_details_georeference);
        patternText = findViewById(R.id.airport_details_pattern);
        frequencyList = findViewById(R.id.airport_details_frequency_list);
        runwayList = findViewById(R.id.airport_details_runway_list);
        fssText = findViewById(R.id.airport_details_fss);
        artccText = findViewById(R.id.airport_details_artcc);
        sectionalText = findViewById(R.id.airport_details_sectional);
        ifrEnrouteMapText = findViewById(R.id.airport_details_ifr_enroute_map);
        magneticVariationText = findViewById(R.id.airport_details_magnetic_variation);
        ownershipText = findViewById(R.id.airport_details_ownership);
        facilityUseText = findViewById(R.id.airport_details_facility_use);
        controlTowerText = findViewById(R.id.airport_details_has_control_tower);
        fuelServicesText = findViewById(R.id.airport_details_fuel_services);
        lightingText = findViewById(R.id.airport_details_lighting);

        // With no charts, mapNames is empty and an empty name makes showChart show the no-map text.
        selectedMapName = mapNames.length > 0 ? mapNames[ 0 ] : "";

        if (airport.city != null)
        {
            nameText.setText(airport.city);
        }
        else
        {
            nameText.setText(airport.spokenName);
        }

        if (!airport.aliases.isEmpty())
        {
            // One letter icon per class; unknown letters are skipped
            for (String alias : (Set<String>) airport.aliases)
            {
                ImageView classImage = new ImageView(this);
                // Fixed 52 by 52 pixel icons with a 2 pixel gap to the right, laid out in the
                // order the alias set iterates.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(52, 52);
                layoutParams.setMargins(0, 0, 2, 0);

                classImage.setLayoutParams(layoutParams);
                classImage.setScaleType(ImageView.ScaleType.FIT_XY);

                switch (SpokenText.upperCase(alias))
                {
                    case "A":
                    {
                        Glide.with(classImage).load(R.drawable.letter_a).into(classImage);
                        classesLayout.addView(classImage);
                    } break;

                    case "B":
                    {
                        Glide.with(classImage).load(R.drawable.letter_b).into(classImage);
                        classesLayout.addView(classImage);
                    } break;

                    case "C":
                    {
                        Glide.with(classImage).load(R.drawable.letter_c).into(classImage);
                        classesLayout.addView(classImage);
                    } break;

                    case "D":
                    {
                        Glide.with(classImage).load(R.drawable.letter_d).into(classImage);
                        classesLayout.addView(classImage);
                    } break;

                    case "E":
                    {
                        Glide.with(classImage).load(R.drawable.letter_e).into(classImage);
                        classesLayout.addView(classImage);
                    } break;

                    case "F":
                    {
                        Glide.with(classImage).load(R.drawable.letter_f).into(classImage);
                        classesLayout.addView(classImage);
                    } break;

                    case "G":
                    {
                        Glide.with(classImage).load(R.drawable.letter_g).into(classImage);
                        classesLayout.addView(classImage);
                    } break;
                }
            }

            // Checked apart from the switch and without case conversion, so only an exact "M"
            // alias adds this icon, always after the lettered ones and without the right margin.
            if (airport.aliases.contains("M"))
            {
                ImageView classImage = new ImageView(this);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(52, 52);

                classImage.setLayoutParams(layoutParams);
                classImage.setScaleType(ImageView.ScaleType.FIT_XY);

                Glide.with(classImage).load(R.drawable.letter_m).into(classImage);
                classesLayout.addView(classImage);
            }

            classesLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            classesLayout.setVisibility(View.GONE);
        }

        // Joins state and kind with ", ", e.g. state "tx" and kind "public" give "tx, public"
        // before SpokenText.titleCase; with neither set, shortName is shown instead.
        StringBuilder locationString = new StringBuilder();

        if (airport.state != null)
        {
            locationString.append(airport.state);
        }

        if (airport.kind != null)
        {
            if (airport.state != null)
            {
                locationString.append(", ");
            }

            locationString.append(airport.kind);
        }

        if (locationString.length() < 1)
        {
            locationText.setText(airport.shortName);
        }
        else
        {
            locationText.setText(SpokenText.titleCase(locationString.toString()));
        }

        StringBuilder geoString = new StringBuilder();

        // Shown as whole feet, e.g. 433 becomes "433' MSL". The coordinates below appear only
        // when this value is non-zero.
        if (airport.elevation != 0)
        {
            geoString.append(airport.elevation);
            geoString.append("' MSL");
        }

        // The coordinates read from airport.fuel; the hemisphere letter comes from the longitude's
        // sign, while the number keeps its minus, e.g. -97.04 prints "-97.04°W".
        if (airport.fuel != null && airport.elevation != 0)
        {
            geoString.append(" at ");
            geoString.append(decimalFormat.format(airport.fuel.latitude));
            geoString.append("°N/");
            geoString.append(decimalFormat.format(airport.fuel.longitude));

            if (airport.fuel.longitude < 0.0)
            {
                geoString.append("°W");
            }
            else
            {
                geoString.append("°E");
            }
        }

        // The georeference view is hidden when there is no elevation; otherwise it shows e.g.
        // "433' MSL at 32.9°N/-97.04°W".
        if (geoString.length() < 1)
        {
            georeferenceText.setVisibility(View.GONE);
        }
        else
        {
            georeferenceText.setText(geoString.toString());
        }

        // With a zero altitude the text is left as the layout defines it, not set to "--".
        if (airport.patternAltitude != 0)
        {
            patternText.setText(String.format(getString(R.string.airport_pattern), airport.patternAltitude));
        }

        // Both lists get the application context and the airport's collections directly;
        // HeightWrapListView is used for both lists.
        FrequencyListAdapter frequencyListAdapter = new FrequencyListAdapter(getApplicationContext(), airport.ranges);
        frequencyList.setAdapter(frequencyListAdapter);

        RunwayAdapter runwayAdapter = new RunwayAdapter(getApplicationContext(), airport.types);
        runwayList.setAdapter(runwayAdapter);

        if (airport.fssName != null)
        {
            fssText.setText(airport.fssName);
        }
        else
        {
            fssText.setText("--");
        }

        // Gives "faaId (icaoId)" when both are set, e.g. "ZFW (KZFW)", or whichever one exists.
        StringBuilder artccString = new StringBuilder();

        if (airport.faaId != null)
        {
            artccString.append(airport.faaId);
        }

        if (airport.icaoId != null)
        {
            if (airport.faaId != null)
            {
                artccString.append(" (");
            }

            artccString.append(airport.icaoId);

            if (airport.faaId != null)
            {
                artccString.append(")");
            }
        }

        // Requires more than one character, so a one-character id alone shows "--".
        if (artccString.length() > 1)
        {
            artccText.setText(artccString.toString());
        }
        else
        {
            artccText.setText("--");
        }

        if (airport.sectionalMap != null)
        {
            sectionalText.setText(SpokenText.upperCase(airport.sectionalMap.replace("_", " ")));
        }
        else
        {
            sectionalText.setText("--");
        }

        StringBuilder ifrEnrouteString = new StringBuilder();

        // Joins useType with owner in parentheses; trim removes the leading space when only the
        // owner exists, so owner "City" alone shows "(City)".
        if (airport.useType != null)
        {
            ifrEnrouteString.append(airport.useType);
        }

        if (airport.owner != null)
        {
            ifrEnrouteString.append(String.format( " (%s)", airport.owner ));
        }

        if (ifrEnrouteString.length() > 0)
        {
            ifrEnrouteMapText.setText(ifrEnrouteString.toString().trim());
        }
        else
        {
            ifrEnrouteMapText.setText("--");
        }

        if (airport.access != null)
        {
            facilityUseText.setText(airport.access.toString());
        }
        else
        {
            facilityUseText.setText("--");
        }

        // The ownership view shows the lighting value with underscores turned into spaces.
        if (airport.lighting != null)
        {
            ownershipText.setText(airport.lighting.toString().replace( "_", " " ));
        }
        else
        {
            ownershipText.setText("--");
        }

        if (airport.status != null)
        {
            // Puts a degree sign before the last character, e.g. "4E" becomes "4°E"; an empty
            // string would make substring throw, so at least one character is needed.
            magneticVariationText.setText(airport.status.substring( 0, airport.status.length() - 1 ) + "°" + airport.status.charAt( airport.status.length() - 1 ));
        }
        else
        {
            magneticVariationText.setText("--");
        }

        // Html.fromHtml renders the font tag, giving a green YES or a red NO.
        if (airport.controlled)
        {
            controlTowerText.setText(Html.fromHtml("<font color=\"#43A047\">YES</font>"));
        }
        else
        {
            controlTowerText.setText(Html.fromHtml("<font color=\"#E53935\">NO</font>"));
        }

        if (airport.services != null)
        {
            StringBuilder serviceBuilder = new StringBuilder();

            // Empty entries are skipped and the rest joined with ", ", e.g. "100LL", "" and
            // "JET-A" give "100LL, JET-A"; when every entry is empty the view shows an empty
            // string rather than "--".
            for (String service : airport.services)
            {
                if (!service.isEmpty())
                {
                    serviceBuilder.append(service);
                    serviceBuilder.append(", ");
                }
            }

            if (serviceBuilder.length() > 1)
            {
                serviceBuilder.setLength(serviceBuilder.length() - 2);
            }

            fuelServicesText.setText(serviceBuilder.toString());
        }
        else
        {
            fuelServicesText.setText("--");
        }

        // The hours value, with underscores turned into spaces and words capitalized, goes into
        // the lighting view.
        if (airport.hours != null)
        {
            lightingText.setText(SpokenText.capitalizeWords(airport.hours.toString().replace("_", " ")));
        }
        else
        {
            lightingText.setText("--");
        }

        // Shows the first sorted chart, or the no-map text when selectedMapName is empty.
        showChart(selectedMapName);
    }

    /**
     * Required by View.OnClickListener but does nothing; the back button uses its own listener.
     */
    @Override
    public void onClick(final View view)
    {

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
}
