/*
 * Loads a chart picture for one quiz item, draws the item's extras onto it through ChartDrawer and
 * shows the result in a PhotoView. Once the view is laid out, it animates the drawer's info-box
 * bitmaps across the map. onViewCreated does this in order: it decodes the base and overlay
 * bitmaps from files, lets a title replace the base and reports that title to the host through
 * uiHandler, picks background and scale type from the chosen chart, and finally sets the composed
 * bitmap as the image. text() later recycles the three bitmaps kept here.
 */
package app.compass;

import app.model.AircraftSpec;
import app.model.Airport;
import app.model.Assignment;
import app.model.ChartData;
import app.model.FacilityRecord;
import app.model.Heading;
import app.model.InputMode;
import app.model.MapItem;
import app.model.NumberToken;
import app.model.Point2;
import app.model.ScenarioState;

import app.generator.SpeechState;
import app.generator.SpokenText;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.github.chrisbanes.photoview.PhotoView;

import app.zoom.ZoomController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import llc.planeenglish.planeenglish.R;
import llc.planeenglish.planeenglish.Data.ChartDrawer;

public class MapQuizFragment extends BaseQuizFragment {
    private Assignment mapOptions;
    private ScenarioState sessionData;
    private PhotoView mapView;
    private RelativeLayout mapContainer;
    ChartDrawer mapData;
    protected Bitmap baseBitmap;
    protected Bitmap overlayBitmap;
    protected Bitmap composedBitmap;
    /**
     * The response order built from the first category for voice input; it stays null when the
     * item has no categories.
     */
    protected ArrayList voiceTexts;
    private HashMap mapsByName;


    /**
     * Only this constructor supplies sessionData and mapOptions; the no-arg one leaves them null.
     */
    public MapQuizFragment(
            FacilityRecord quizItem, ScenarioState sessionData, Assignment mapOptions, Handler uiHandler){
        super(quizItem, uiHandler);
        this.sessionData = sessionData;
        this.mapOptions = mapOptions;
    }

    /**
     * Clears the image before recycling so the PhotoView does not keep drawing a recycled bitmap.
     * composedBitmap can be the same object as baseBitmap, since it is assigned from it when
     * extras exist. The isRecycled checks keep that shared bitmap from being recycled twice. Any
     * exception, such as mapView still being null before onCreateView, ends the cleanup silently.
     */
    @Override
    public void text() {
        try {
            mapView.setImageBitmap(null);
            if(baseBitmap != null && !baseBitmap.isRecycled()) {
                baseBitmap.recycle();
                baseBitmap = null;
            }
            if(overlayBitmap != null && !overlayBitmap.isRecycled()) {
                overlayBitmap.recycle();
                overlayBitmap = null;
            }
            if(composedBitmap != null && !composedBitmap.isRecycled()) {
                composedBitmap.recycle();
                composedBitmap = null;
            }
        } catch(Exception ignored) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {

        // mapView and mapContainer are set only here, so onViewCreated and text() depend on this
        // having run.
        View rootView = inflater.inflate(R.layout.animation_element, container, false);
        mapView = rootView.findViewById(R.id.animation_map);
        mapContainer = rootView.findViewById(R.id.background);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Get images based on information in map options
        try {
            // Without a summary, the chart comes from the airport returned by
            // sessionData.getFromAirport(), keyed by mapOptions.airport. With a summary, it comes
            // from the cached airport for quizItem.code, keyed by the summary. Each path is the
            // airport name plus "/resources/" plus the chart's query. A missing key throws inside
            // the try and leaves baseBitmap null.
            if(quizItem.summary == null) {
                baseBitmap = BitmapFactory.decodeFile(sessionData.getFromAirport().name
                        + "/resources/" + ((ChartData) sessionData.getFromAirport().charts.get(mapOptions.airport)).query);
            } else {
                baseBitmap = BitmapFactory.decodeFile(((Airport) mapOptions.cache.get(quizItem.code)).name
                        + "/resources/" + ((ChartData) ((Airport) mapOptions.cache.get(quizItem.code)).charts.get(quizItem.summary)).query);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The overlay chart is decoded only when the assignment names both an overlay and an
        // aircraft. Otherwise overlayBitmap stays null and the overlay drawing branch below is
        // skipped.
        if (mapOptions.overlay != null && mapOptions.aircraft != null) {
            try {
                overlayBitmap = BitmapFactory.decodeFile(sessionData.getFromAirport().name
                        + "/resources/" + sessionData.getFromAirport().getChart(mapOptions.overlay).query);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(quizItem.categories != null && quizItem.categories.isEmpty() == false) {
            voiceTexts = SpeechState.engine.buildResponseOrder(
                    (String[]) quizItem.categories.get(0), InputMode.VOICE);
        }
        mapData = ChartDrawer.getInstance(getContext());
        // Selects the chart whose data and styling apply: the summary if present, else the
        // assignment's airport key. A non-empty title replaces it further down.
        String activeChartTitle = quizItem.summary != null ? quizItem.summary : mapOptions.airport;

        // A title overrides the selected map image
        if(quizItem.title != null) {
            if(quizItem.title.isEmpty() == false) {
                // The four built-in titles reload the base from the session airport's charts; any
                // other title is looked up in the loaded map set.
                if(quizItem.title.equalsIgnoreCase("ifr") || quizItem.title.equalsIgnoreCase("runway")
                        || quizItem.title.equalsIgnoreCase("airport") || quizItem.title.equalsIgnoreCase("sectional")) {
                    baseBitmap = BitmapFactory.decodeFile(sessionData.getFromAirport().name
                            + "/resources/" + ((ChartData) sessionData.getFromAirport().charts.get(quizItem.title)).query);
                } else {
                    // mapsByName is set only here, from whichever chartsByContent entry iterates first.
                    // The drawing branch below reads it for titles other than the four built-in
                    // ones.
                    mapsByName = (HashMap) ((Map.Entry) SpeechState.chartsByContent.entrySet().iterator().next()).getValue();
                    ChartData namedChart = (ChartData) mapsByName.get(quizItem.title);
                    // A title missing from the map set throws NullPointerException here, outside
                    // any try, so onViewCreated fails.
                    Objects.requireNonNull(namedChart);
                    baseBitmap = BitmapFactory.decodeFile(namedChart.query);
                }
            }
            // The host gets a code-5 message with the title whenever a title is present, even an
            // empty one. An empty title changes neither the image nor activeChartTitle.
            Message msg = uiHandler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putInt("code", 5);
            bundle.putString("map", quizItem.title);
            msg.setData(bundle);
            uiHandler.sendMessage(msg);
            if(quizItem.title.isEmpty() == false) activeChartTitle = quizItem.title;
        }

        // Certain titles have special background and rendering options
        if(quizItem.zone != null && !quizItem.zone.isEmpty()) {
            setBackgroundHex(quizItem.zone);
        } else if (activeChartTitle.equalsIgnoreCase("airport")) {
            setBackgroundHex("#BEE7EF");
            mapView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else if (activeChartTitle.equalsIgnoreCase("runway")) {
            setBackgroundHex("#BEE7EF");
            mapView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else if (activeChartTitle.equalsIgnoreCase("sectional")) {
            setBackgroundHex("#FFFFFF");
            mapView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else if (activeChartTitle.equalsIgnoreCase("ifr")) {
            setBackgroundHex("#FFFFFF");
            mapView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        // Everything from here runs only when the item has extras; without them, baseBitmap is
        // decoded but never set on the view.
        if(quizItem.extras.isEmpty() == false) {

            // composedBitmap starts as the base bitmap itself. Each render call below receives it,
            // and the returned bitmap becomes the new composedBitmap.
            if (composedBitmap != null) composedBitmap.recycle();
            composedBitmap = baseBitmap;
            MapItem activeAircraftDeparture = null;
            if (mapOptions.overlay != null) {
                activeAircraftDeparture = ((ChartData) sessionData.getFromAirport().charts.get(activeChartTitle)).findPrimary();
            }
            MapItem departureRoute = null;
            // Overlay drawing needs both the decoded overlay and a primary item on the active
            // chart. That primary item is searched for only when an overlay is named.
            if (overlayBitmap != null && activeAircraftDeparture != null) {
                // Draw the overlay chart onto the active chart
                if (mapOptions.overlay != null) {
                    departureRoute = sessionData.getFromAirport().getChart(mapOptions.overlay).findPrimary();
                }
                composedBitmap = mapData.renderOverlay(
                        composedBitmap,
                        overlayBitmap,
                        (ChartData) sessionData.getFromAirport().charts.get(activeChartTitle),
                        quizItem.extras,
                        departureRoute,
                        activeAircraftDeparture,
                        false);
            } else {

                // Built-in chart titles draw on the airport's charts, other titles on the loaded map set
                if(quizItem.title == null || quizItem.title.isEmpty() || quizItem.title.equalsIgnoreCase("ifr")|| quizItem.title.equalsIgnoreCase("runway")
                        || quizItem.title.equalsIgnoreCase("airport") || quizItem.title.equalsIgnoreCase("sectional")) {
                    // With an item code, the chart data comes from that cached airport; otherwise
                    // it comes from the session airport.
                    if(quizItem.code != null) {
                        composedBitmap = mapData.renderStatic(
                                composedBitmap,
                                (ChartData) ((Airport) mapOptions.cache.get(quizItem.code)).charts.get(activeChartTitle),
                                quizItem.extras,
                                false);
                    } else {
                        composedBitmap = mapData.renderStatic(
                                composedBitmap,
                                (ChartData) sessionData.getFromAirport().charts.get(activeChartTitle),
                                quizItem.extras,
                                false);
                    }
                } else {
                    // Custom maps are fitted whole. Extras are checked in list order. A rotateMap
                    // extra takes its rotation from a Heading's degrees, a NumberToken's value or
                    // a boxed Integer. If the map parsed by SpokenText.parseJsonMap has
                    // crop_after_rotating set to false, the scale type switches to CENTER_INSIDE.
                    mapView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    // The rotation carries over to later extras until another rotateMap sets it
                    int rotationDegrees = 0;
                    for (Object item : quizItem.extras) {
                        AircraftSpec extra = (AircraftSpec) item;
                        if (extra.quinary != null && extra.quinary.toString().equalsIgnoreCase("rotateMap")) {
                            if (extra.primary instanceof Heading) {
                                rotationDegrees = ((Heading) extra.primary).getDegrees();
                            } else if (extra.primary instanceof NumberToken) {
                                rotationDegrees = ((NumberToken) extra.primary).value;
                            } else {
                                rotationDegrees = (Integer) extra.primary;
                            }
                            extra.byCode = SpokenText.parseJsonMap(extra);
                            if (extra.byCode.containsKey("crop_after_rotating") && !(boolean) extra.byCode.get("crop_after_rotating")) {
                                mapView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            }
                        }
                        // Rotation is applied on every extra, so the last rotateMap value wins:
                        // extras [rotateMap 90, mirror, rotateMap 45] leave the map at 45 degrees.
                        mapView.setRotation(rotationDegrees);
                        if (extra.quinary != null && extra.quinary.toString().equalsIgnoreCase("mirror")) {
                            // With scope false, a mirror extra flips the axis named in extra. With
                            // scope true, it flips a random axis. With no scope, it does nothing.
                            // Flips are never reset here, so mirrors on both axes combine.
                            if (extra.scope != null && !(boolean) extra.scope) {
                                if (extra.extra != null && extra.extra.toString().equalsIgnoreCase("vertical")) {
                                    mapView.setScaleY(-1F);
                                } else if (extra.extra != null && extra.extra.toString().equalsIgnoreCase("horizontal")) {
                                    mapView.setScaleX(-1F);
                                }
                            } else if (extra.scope != null) {
                                Random random = new Random();
                                if (random.nextBoolean()) {
                                    mapView.setScaleY(-1F);
                                } else {
                                    mapView.setScaleX(-1F);
                                }
                            }
                        }
                    }
                    // Draws on the chart from mapsByName, which is filled only when the title took
                    // the non-built-in branch above.
                    composedBitmap = mapData.renderStatic(
                            composedBitmap,
                            (ChartData) mapsByName.get(quizItem.title),
                            quizItem.extras,
                            false);
                }
            }

            // A null render result leaves the view without an image.
            if (composedBitmap != null) mapView.setImageBitmap(composedBitmap);

            // Runs once after the next layout and removes its own listener first. The image matrix
            // only maps bitmap coordinates to screen positions once the PhotoView has a size.
            if (mapData.getBitmaps() != null) {
                mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        for (int i = 0; i < mapData.getBitmaps().size(); i++) {
                            float[] startPoint = new float[2];
                            // Each box is centred on its info-box point. Subtracting half the box
                            // size gives its top-left corner: point (200,100) with a 40x20 box
                            // gives (180,90), which the image matrix then maps into view
                            // coordinates. getInfoBoxes, getFinalInfoBoxes and getBitmaps are read
                            // by the same index, so their order must match.
                            startPoint[0] = ((Point2) mapData.getInfoBoxes().get(i)).x - (((Bitmap) mapData.getBitmaps().get(i)).getWidth() / 2);
                            startPoint[1] = ((Point2) mapData.getInfoBoxes().get(i)).y - (((Bitmap) mapData.getBitmaps().get(i)).getHeight() / 2);

                            float[] endPoint = new float[2];
                            endPoint[0] = ((Point2) mapData.getFinalInfoBoxes().get(i)).x - (((Bitmap) mapData.getBitmaps().get(i)).getWidth() / 2);
                            endPoint[1] = ((Point2) mapData.getFinalInfoBoxes().get(i)).y - (((Bitmap) mapData.getBitmaps().get(i)).getHeight() / 2);
                            mapView.getImageMatrix().mapPoints(startPoint);
                            float xStart = startPoint[0];
                            float yStart = startPoint[1];

                            mapView.getImageMatrix().mapPoints(endPoint);
                            float xEnd = endPoint[0];
                            float yEnd = endPoint[1];

                            PhotoView boxView = new PhotoView(getContext());
                            boxView.setImageBitmap((Bitmap) mapData.getBitmaps().get(i));
                            // Scales each box by the ratio of view size to composed bitmap size,
                            // using integer division: a 40 px box on a 2000 px bitmap in a 1000 px
                            // view becomes 20 px.
                            int layoutWidth = (mapView.getWidth() * ((Bitmap) mapData.getBitmaps().get(i)).getWidth()) / composedBitmap.getWidth();
                            int layoutHeight = (mapView.getHeight() * ((Bitmap) mapData.getBitmaps().get(i)).getHeight()) / composedBitmap.getHeight();
                            LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(
                                    layoutWidth, layoutHeight);

                            // Set layout params
                            boxView.setLayoutParams(l);

                            mapContainer.addView(boxView);
                            // Boxes other than plain info boxes are raised to elevation 10 so they
                            // draw above the others.
                            if (!((Point2) mapData.getInfoBoxes().get(i)).spokenLabel.equalsIgnoreCase("infoBox")) {
                                boxView.setElevation(10F);
                            }
                            // fillAfter keeps each box at its end point. The duration is the first
                            // extra's rank times 100, halved: rank 20 gives 20*100/2 = 1000 ms.
                            Animation animation1 = new TranslateAnimation(xStart, xEnd, yStart, yEnd);
                            animation1.setFillAfter(true);
                            animation1.setDuration(((AircraftSpec) quizItem.extras.get(0)).rank * 100L / 2);
                            boxView.startAnimation(animation1);
                        }
                    }
                });
            }
            // A very wide sectional map is zoomed in once laid out
            if(composedBitmap != null) {
                // Zooms only when the sectional is more than twice as wide as it is tall:
                // 3000x1400 qualifies because 2800 < 3000. post defers the zoom to a later turn of
                // the UI thread. The maximum scale is raised to 4 before setScale, so the
                // requested scale is within range.
                if((composedBitmap.getHeight() * 2) < composedBitmap.getWidth()
                        && activeChartTitle.equalsIgnoreCase("sectional")) {
                    ZoomController photoZoomController = new ZoomController(mapView);
                    mapView.post(() -> {
                        photoZoomController.setMaximumScale(4F);
                        photoZoomController.setZoomable(true);
                        photoZoomController.setScale(4F);
                    });
                }
            }
        }
    }

    /**
     * Color.parseColor accepts #RRGGBB, #AARRGGBB or a colour name and throws
     * IllegalArgumentException on anything else, so zone values must be in that form.
     */
    public void setBackgroundHex(String hex) {
        mapView.setBackgroundColor(Color.parseColor(hex));
    }

    /**
     * Leaves sessionData, mapOptions and the inherited quiz item and handler null.
     */
    public MapQuizFragment() {
    }
}
