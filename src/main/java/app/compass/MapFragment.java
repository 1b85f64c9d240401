/*
 * Shows a lesson's chart on an osmdroid map and draws the current quiz item's assignments over it.
 * The lesson id comes from the assignment's airport, or from the quiz item's title when one is
 * set, and keys the scenario's chart table. When a chart exists, a progress HUD is shown and the
 * content manager loads its map configuration, replying to configHandler. The handler then sets
 * zoom limits, center and a tile source, builds the assignment drawer and draws the item's extras.
 * updateFromHost repeats the load when the title names a different chart, and otherwise redraws
 * with the existing drawer.
 */
package app.compass;

import app.model.ScenarioState;
import app.model.ChartData;
import app.model.FacilityRecord;
import app.model.Assignment;
import app.model.Marker;
import app.model.AirportIdent;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.overlay.Overlay;

import io.github.rupinderjeet.kprogresshud.KProgressHUD;

import llc.planeenglish.planeenglish.Data.ImageUtils;
import llc.planeenglish.planeenglish.Data.MapAssignmentDrawer;
import llc.planeenglish.planeenglish.PlaneEnglish;
import llc.planeenglish.planeenglish.R;

import org.osmdroid.views.MapView;

public class MapFragment extends BaseQuizFragment {

    public static int DEFAULT_LIMIT = 200;
    private MapView mapView;
    private KProgressHUD progressDialog;
    private ScenarioState repository;
    /**
     * Key into the scenario's chart table; updateFromHost compares a new title against it to
     * decide whether a chart must be loaded again.
     */
    private String currentLessonId;
    private Assignment answerStore;
    /**
     * Stays null until the first successful configuration, so updateFromHost and text() check it
     * before use.
     */
    private MapAssignmentDrawer overlayManager;

    /**
     * Receives the result of loadMapConfiguration. The chart is configured only on success and
     * while the fragment is attached, but the final progress call runs either way.
     */
    private Handler configHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Bundle dataBundle = msg.getData();
            if(dataBundle.getBoolean("success") && isAdded()) {
                // The chart is looked up with the lesson id current when the message is handled,
                // not the one current when the load was requested.
                final ChartData dataModel = (ChartData) repository.getFromAirport().charts.get(currentLessonId);
                // Writing the loaded marker back means later load requests for this chart pass the
                // loaded frame.
                dataModel.selectedFrame = (Marker) dataBundle.getSerializable("configuration");
                // scaleY is used as the minimum zoom and scaleX as the maximum, the same order
                // used for the tile source below.
                mapView.setMinZoomLevel(dataModel.selectedFrame.scaleY);
                mapView.setMaxZoomLevel(dataModel.selectedFrame.scaleX);
                // Passes the midpoint level: min 10 and max 18 give 14.0.
                mapView.getController().setZoom((dataModel.selectedFrame.scaleX + dataModel.selectedFrame.scaleY) / 2.0d);
                if(dataModel.selectedFrame.position != null) {
                    mapView.getController().setCenter(ImageUtils.toPoint(dataModel.selectedFrame.position));
                }
                // The tile source is named per lesson, and its base URL is the data endpoint plus
                // the frame's fontName folder; the frame's size and color fields fill the tile
                // pixel size and the file ending.
                mapView.setTileSource(new XYTileSource(String.format("PEMapData_%s", currentLessonId), (int)dataModel.selectedFrame.scaleY, (int)dataModel.selectedFrame.scaleX, dataModel.selectedFrame.size, dataModel.selectedFrame.color, new String[]{String.format("%s/%s/", getString(R.string.PREF_MAP_DATA_ENDPOINT), dataModel.selectedFrame.fontName)}) {

                    @Override
                    public String getTileURLString(long index) {
                        final int zp = MapTileIndex.getZoom(index);
                        final int xp = MapTileIndex.getX(index);
                        final int yp = MapTileIndex.getY(index);

                        // Builds base/zoom/x/y plus the ending: zoom 12, x 2048, y 1360 and an
                        // ending of .png give base + "12/2048/1360.png".
                        return getBaseUrl() + zp + "/" + xp + "/" + yp + mImageFilenameEnding;
                    }

                });

                // With no call sign cached, the drawer receives an empty region string.
                String currentAirRegion = "";
                if(answerStore.cache.containsKey("call_sign")) {
                    final AirportIdent aircraft = (AirportIdent) answerStore.cache.get("call_sign");
                    currentAirRegion = aircraft.getWritten();
                }

                overlayManager = new MapAssignmentDrawer(getContext(), mapView, currentAirRegion);
                // Overlays are cleared only when there are extras to draw; with none, whatever is
                // on the map stays.
                if(!quizItem.extras.isEmpty()) {
                    mapView.getOverlays().clear();
                    overlayManager.drawAssignments(quizItem.extras);
                    mapView.invalidate();
                }
            }

            progressDialog.dismiss();
        }
    };

    /**
     * Drops any pending configuration result so it cannot reconfigure the map after teardown, then
     * releases the drawer and hides the HUD; any exception is discarded.
     */
    @Override
    public void text() {
        try{
            if(configHandler != null)
                configHandler.removeCallbacksAndMessages(null);

            if(overlayManager != null) {
                overlayManager.cleanUp();
            }
            progressDialog.dismiss();
        } catch (Exception ex) {

        }
    }

    /**
     * Item and handler go to the base fragment; the scenario state supplies charts and the
     * assignment supplies the airport and cached call sign.
     */
    public  MapFragment(FacilityRecord ft, ScenarioState cm, Assignment ar, Handler ra) {

        super(ft, ra);

        this.repository = cm;
        this.answerStore = ar;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.georeferenced_element, container, false);
        // get map view
        mapView = inflatedView.findViewById(R.id.osm_map_view);

        // initialize progress dialog helper
        progressDialog = KProgressHUD.create(getContext()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setLabel(getString(R.string.data_loading_lesson))
                .setCancellable(false).setAnimationSpeed(2).setDimAmount(0.5f);

        return inflatedView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mapView.setMultiTouchControls(true);
        mapView.setTilesScaledToDpi(false);

        // A fragment the system recreates has no lesson. It shows nothing until the recreated host
        // starts the lesson again and replaces it.
        if (answerStore == null) {
            return;
        }
        // A title overrides the airport: airport "A" with title "B" loads chart "B".
        currentLessonId = answerStore.airport;
        if(quizItem.title != null) {
            currentLessonId = quizItem.title;
        }
        // Without a chart for this id, nothing is loaded and no overlays are drawn, though the
        // background color still applies.
        if(repository.getFromAirport().charts.get(currentLessonId) != null) {
            final ChartData dataModel = (ChartData) repository.getFromAirport().charts.get(currentLessonId);
            progressDialog.show();
            PlaneEnglish.contentManager.downloadMapConfig(dataModel.selectedFrame, configHandler);
        }
        if(quizItem.zone != null && !quizItem.zone.isEmpty()) {
            applyBackgroundColor(quizItem.zone);
        }

    }

    /**
     * Only the first overlay is considered; its bounds' center accounts for the date line.
     */
    public void centerOnContent() {

        if(mapView != null) {
            // Centers on the first overlay's bounds. With no overlays, it recenters on the current
            // center.
            if(mapView.getOverlays().size() > 0) {
                Overlay geoElement = (Overlay)mapView.getOverlays().get(0);
                mapView.getController().animateTo(geoElement.getBounds().getCenterWithDateLine());

            } else {
                if(mapView.getMapCenter() != null) {
                    mapView.getController().animateTo(mapView.getMapCenter());
                }
            }
        }

    }

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse, such as a
     * missing "#".
     */
    public void applyBackgroundColor(String hexCode) {
        mapView.setBackgroundColor(Color.parseColor(hexCode));
    }

    /**
     * A null title or the same title keeps the current chart; only a different title with an
     * existing chart starts a new load.
     */
    public void updateFromHost(FacilityRecord item) {
        this.quizItem = item;
        boolean loading = false;
        if (item.title != null && !item.title.equals(currentLessonId)) {
            currentLessonId = item.title;
            if(repository.getFromAirport().charts.get(currentLessonId) != null) {
                final ChartData dataModel = (ChartData) repository.getFromAirport().charts.get(currentLessonId);
                progressDialog.show();
                PlaneEnglish.contentManager.downloadMapConfig(dataModel.selectedFrame, configHandler);
                loading = true;
            }
        }
        // while a new chart loads, the config handler draws the overlays
        if(!loading && overlayManager != null) {
            if(!item.extras.isEmpty()) {
                mapView.getOverlays().clear();
                overlayManager.drawAssignments(item.extras);
                mapView.invalidate();
            }
        }
        if (item.zone != null && !item.zone.isEmpty()) {
            applyBackgroundColor(item.zone);
        }
    }

    public MapFragment() {}
}
