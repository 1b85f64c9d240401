/*
 * Draws aircraft assignment specs onto an osmdroid map as rotated icon markers, optional red
 * vector lines with distance labels, and a looping red pulse circle. drawAssignments handles each
 * spec in turn. It parses the spec's byCode map, loads an icon, resolves the two endpoints with
 * resolveEndpoints, and then calls drawVector and drawAssignment. Markers are stored by id in a
 * shared map so that a later spec with the same id moves and rotates the existing marker through
 * animateRotation. The pulse handler, runnable and polygon fields are shared between startPulse,
 * drawAssignment and cleanUp, and cleanUp must be called to stop the endless pulse loop.
 */
package llc.planeenglish.planeenglish.Data;

import app.generator.Bearings;
import app.generator.SpeechState;
import app.generator.SpokenText;

import app.model.AircraftSpec;
import app.model.Coordinate;
import app.model.DecimalValue;
import app.model.DialogString;
import app.model.Heading;
import app.model.MapItem;
import app.model.NumberToken;
import app.model.Point2;
import app.model.SpokenObject;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;

import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import llc.planeenglish.planeenglish.PlaneEnglish;
import llc.planeenglish.planeenglish.R;

import org.osmdroid.views.MapView;

public class MapAssignmentDrawer extends ImageUtils {

    int count = 0;

    private MapView mapView;
    private Context context;
    /**
     * Default marker id for every non-traffic spec, so successive non-traffic specs reuse and
     * animate a single marker.
     */
    private String key;
    /**
     * Maps a marker id string to its Marker so drawAssignment can animate an existing marker
     * instead of adding a new one.
     */
    private HashMap markers;

    /**
     * Replaced on every startPulse call, so cancelling through this field reaches only the most
     * recent pulse's callbacks.
     */
    private Handler handler;
    private Runnable animationRunnable;
    /**
     * The single pulse circle currently on the map; startPulse removes it before adding its
     * replacement.
     */
    private Polygon pulsePolygon;

    private static Random random;

    public MapAssignmentDrawer(Context c, MapView map, String key_) {
        super();
        context = c;
        mapView = map;
        key = key_;
        markers = new HashMap<>();
        random = new Random();
    }



    /**
     * Returns 360 minus the forward azimuth from A to B, with the latitude and longitude
     * read from each point. B due east of A gives atan2 = 90, then 360 - 90 = 270. B due north gives 360, not
     * 0, so results fall in (0, 360].
     */
    private double computeBearing(GeoPoint geoPointA, GeoPoint geoPointB) {
        double lat1 = Math.toRadians(geoPointA.getLatitude());
        double lat2 = Math.toRadians(geoPointB.getLatitude());
        double lon1 = Math.toRadians(geoPointA.getLongitude());
        double lon2 = Math.toRadians(geoPointB.getLongitude());

        double dLon = lon2 - lon1;

        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        double radiansBearing = Math.atan2(y, x);
        // Adding 360 and taking the remainder maps atan2's (-180, 180] range to [0, 360) before
        // the flip. For B due west, atan2 gives -90, which becomes 270, and 360 - 270 = 90.
        return (360 - ((Math.toDegrees(radiansBearing) + 360) % 360));
    }

    private void drawAssignment(AircraftSpec spec, Drawable drawable) {
        GeoPoint pointA=null, pointB = null;

        // Each point comes from the first coordinate of the endpoint's parent, or from the first
        // coordinate of the airway list stored under the parent's name. A point stays null when
        // the endpoint or its parent is null.
        Point2[] endPoints = resolveEndpoints(spec);
        if(endPoints[0] != null && endPoints[0].parent != null) {
            if(!endPoints[0].parent.coordinates.isEmpty()) {
                pointA = toPoint((Coordinate) endPoints[0].parent.coordinates.get(0));
            }else{
                // A name absent from SpeechState.airways leaves coordinates null and the get
                // throws. drawAssignments' per-spec catch then skips this spec.
                List<Coordinate> coordinates = (List<Coordinate>) SpeechState.airways.get(endPoints[0].parent.name);
                pointA = toPoint(coordinates.get(0));
            }
        }

        if(endPoints[1] != null && endPoints[1].parent != null) {
            if(!endPoints[1].parent.coordinates.isEmpty()) {
                pointB = toPoint((Coordinate) endPoints[1].parent.coordinates.get(0));
            }else{
                List<Coordinate> coordinates = (List<Coordinate>) SpeechState.airways.get(endPoints[1].parent.name);
                pointB = toPoint(coordinates.get(0));
            }
        }

        // 1. Find any add_angle attributes
        int angleDisplacement = 0;
        // Keys match case-insensitively, and a later match overwrites an earlier one. A String or
        // DialogString that is not an integer throws NumberFormatException and drops the spec.
        for (Map.Entry entry : (Set<Map.Entry>) spec.byCode.entrySet()) {
            if(((String) entry.getKey()).equalsIgnoreCase("add_angle")) {
                if (entry.getValue() instanceof Integer)
                    angleDisplacement = (Integer) entry.getValue();
                else if (entry.getValue() instanceof NumberToken) {
                    angleDisplacement = ((NumberToken) entry.getValue()).value;
                }else if(entry.getValue() instanceof String){
                    angleDisplacement = Integer.parseInt( entry.getValue().toString() );

                }else if(entry.getValue() instanceof DialogString){
                    angleDisplacement = Integer.parseInt( ((DialogString) entry.getValue()).getWritten().trim() );

                }
            }
        }


        // Stays -1 when no branch below matches the value's type. The offset is added only to
        // positive angles, so 0 and -1 never get it. For example, model Integer 90 with add_angle
        // 15 gives 105.
        Double angle = -1.0;
        if(spec.model != null) {
            if (spec.model instanceof Point2) {
                // Needs both endpoints; a null pointA or pointB makes computeBearing throw.
                angle = computeBearing(pointA, pointB);

            } else if (spec.model instanceof Double) {
                angle = (Double) spec.model;

            } else if (spec.model instanceof Integer) {
                angle = (double) ((Integer) spec.model).intValue();

            } else if (spec.model instanceof MapItem.CompassPoint) {
                angle = Bearings.toDegrees((MapItem.CompassPoint) spec.model);

            } else if (spec.model instanceof DecimalValue) {
                angle = ((DecimalValue) spec.model).value;

            } else if (spec.model instanceof SpokenObject) {
                // The SpokenObject's value must be a CompassPoint or the cast throws
                // ClassCastException.
                angle = Bearings.toDegrees((MapItem.CompassPoint) (((SpokenObject)spec.model).value));
            } else if (spec.model instanceof NumberToken) {
                angle = (double) ((NumberToken) spec.model).value;
            }

            if(angle > 0 && angleDisplacement != 0)
                angle += angleDisplacement;

        }else if (spec.primary != null) {
            if (spec.primary instanceof Long) {
                angle = ((Long) spec.primary).doubleValue();
            } else if (spec.primary instanceof Integer) {
                angle = (double) ((Integer) spec.primary).intValue();
            } else if (spec.primary instanceof String) {
                angle = Double.parseDouble(spec.primary.toString());
            }else if(spec.primary instanceof Heading) {
                angle = Double.valueOf(((Heading)spec.primary).value);
            } else if (spec.primary instanceof NumberToken) {
                angle = (double) ((NumberToken) spec.primary).value;
            }

            if(angle > 0 && angleDisplacement != 0)
                angle += angleDisplacement;
        }

        String k = key;

        // Traffic specs share the traffic string as their marker id and leave the pulse alone. Any
        // other spec cancels every pending callback on the current pulse handler before starting a
        // fresh pulse at pointA.
        if(SpokenText.upperCase(spec.secondary.toString()).contains("TRAFFIC")){
            k = context.getString(R.string.assignment_traffic);
        }else{
            //Turn off the animation for the parent
            if(handler != null && animationRunnable != null)
                handler.removeCallbacksAndMessages(null);

            //Start animation for new parent
            animationRunnable = startPulse(pointA);
        }


        Marker marker = null;
        // k is null only when key is null and the spec is not traffic; then a new marker is
        // created each time and never stored.
        if(k != null)
            marker = (Marker) markers.get(k);

        // A new marker takes its position and rotation at once, with no animation.
        if(marker == null) {             // Marker is null, create a new one
            marker = new Marker(mapView);
            marker.setPosition(pointA);
            marker.setRotation(angle.floatValue());
            marker.setAnchor(0.5f, 0.5f);
            marker.setIcon(drawable);

            mapView.getOverlays().add(marker);

        }else{                          // Marker exists already, reuse it
            mapView.getOverlays().add(marker);

            boolean animateNeeded = false;

            // Rounded degrees are compared so that small differences do not animate: 89.6 and 90.4
            // both round to 90.
            if (Math.round(marker.getRotation()) != Math.round(angle) ) {
                animateNeeded = true;
            }

            if (!marker.getPosition().equals(pointA) || animateNeeded) {
                animateRotation(marker, pointA, angle.floatValue());
            }

        }
        // Storing under k after setId is what lets the next call with the same id find this
        // marker.
        if(k != null) {
            marker.setId(k);
            markers.put(k, marker);
        }
    }

    private void drawVector(AircraftSpec specs, Point2 srcPoint, Point2 dstPoint){
        GeoPoint src=null, dst = null;

        if(srcPoint != null && srcPoint.parent != null) {
            if (!srcPoint.parent.coordinates.isEmpty()) {
                src = toPoint((Coordinate) srcPoint.parent.coordinates.get(0));
            } else {
                List<Coordinate> coordinates = (List<Coordinate>) SpeechState.airways.get(srcPoint.parent.name);
                src = toPoint(coordinates.get(0));
            }
        }

        if(dstPoint !=null && dstPoint.parent != null) {
            if (!dstPoint.parent.coordinates.isEmpty()) {
                dst = toPoint((Coordinate) dstPoint.parent.coordinates.get(0));
            } else {
                List<Coordinate> coordinates = (List<Coordinate>) SpeechState.airways.get(dstPoint.parent.name);
                dst = toPoint(coordinates.get(0));
            }
        }

        int distance = 0;
        boolean drawVector = false;

        // Check for distance
        if(specs.byCode.containsKey("distance")) {
            Object temp = specs.byCode.get("distance");
            if (temp instanceof Integer){
                distance = (Integer) temp;
            }else if(temp instanceof NumberToken){
                distance = ((NumberToken)temp).value;
            }
        }

        // Check for drawVector flag
        if(specs.byCode.containsKey("show_vector")) {
            // An explicit show_vector value wins over the type default; it must be a Boolean or
            // the cast throws.
            drawVector = (boolean) specs.byCode.get("show_vector");
        }else{
            if(specs.secondary == AircraftSpec.AircraftType.LINE)
                drawVector = true;
        }


        // Each call adds a new line, dot and label, and drawVector itself never removes earlier
        // ones.
        if(drawVector && (src!=null) && (dst!=null)) {
            List<GeoPoint> linePoints = new ArrayList<>();
            linePoints.add(src);
            linePoints.add(dst);
            Polyline line = new Polyline();
            line.setInfoWindow(null);
            line.setPoints(linePoints);
            line.setColor(colorRed);
            mapView.getOverlayManager().add(line);

            Marker marker2 = new Marker(mapView);
            marker2.setPosition(dst);
            marker2.setTextLabelBackgroundColor(Color.TRANSPARENT);
            marker2.setTextLabelForegroundColor(colorRed);
            marker2.setTextLabelFontSize(150);
            // A bullet character drawn as a large red text icon marks the destination end of the
            // line.
            marker2.setTextIcon("\u2022");
            marker2.setId(dstPoint.parent.name);
            marker2.setAnchor(0.5f, 0.5f);
            mapView.getOverlays().add(marker2);


            if(distance > 0){
                String dist = String.format(" %d %s ", distance, "mi");
                Marker markerMaskedLabel = new Marker(mapView);

                // The bearing runs from dst back to src. The label is turned by ±90 so its text
                // lies along the line. If src is due east of dst, 270 becomes 360; if src is due
                // west, 90 becomes 0. Both give horizontal text.
                float angle = (float) computeBearing(dst, src);
                if (angle < 180)
                    markerMaskedLabel.setRotation(angle - 90);
                else
                    markerMaskedLabel.setRotation(angle + 90);

                // For a two-point line, the centre of the bounding box is the midpoint between the
                // endpoints in latitude and longitude.
                markerMaskedLabel.setPosition(new GeoPoint(line.getBounds().getCenterLatitude(), line.getBounds().getCenterLongitude()));
                // Alpha 200 white behind the text masks the red line under the label.
                markerMaskedLabel.setTextLabelBackgroundColor(Color.argb(200, 255, 255, 255));
                markerMaskedLabel.setTextLabelForegroundColor(colorRed);
                markerMaskedLabel.setTextLabelFontSize(60);
                markerMaskedLabel.setTextIcon(dist);
                markerMaskedLabel.setInfoWindow((MarkerInfoWindow) null);
                markerMaskedLabel.setAnchor(0.5f, 0.5f);
                mapView.getOverlays().add(markerMaskedLabel);

            }

        }

    }

    private Point2[] resolveEndpoints(AircraftSpec specs){

        // Reference Map Item
        Point2 start = Point2.copy((Point2) specs.quaternary);


        // Map Item to move toward
        Point2 end = null;
        // The end point exists only when model is a Point2; for headings and numbers it is null,
        // and no vector is drawn.
        if(specs.model!=null && specs.model instanceof Point2){
            end = Point2.copy((Point2) specs.model);
        }

        return new Point2[] {start, end};
    }


    /**
     * Moves and turns the marker linearly over about 1000 ms, redrawing every 15 ms on a new
     * Handler of its own, so cleanUp and the pulse cancellation do not stop it.
     */
    public void animateRotation(final Marker marker, final GeoPoint toPosition, float toRotation){

        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final Projection proj = mapView.getProjection();
        final float startRotation = marker.getRotation();
        float angleDifference = toRotation - startRotation;
        angleDifference %= 360;
        // Example: rotating from 350 to 10 gives diff -340, then -680 % 360 = -320, and -320 + 340
        // = 20. Rotating from 10 to 50 gives 40. Rotation is applied only when this value is
        // non-zero.
        final float shortestAngle = 2*angleDifference % 360 - angleDifference;
        AppLogger.log("DrawUtilsGeoreferenced", String.format("SHORTEST ANG %f", toRotation));

        // The start position passes through screen pixels and back, so it is the map location
        // under the marker's pixel rather than its exact stored position.
        final Point startCoord = proj.toPixels(marker.getPosition(), null);

        final IGeoPoint startCoordLatLng = proj.fromPixels(startCoord.x, startCoord.y);


        final Interpolator interpolator = new LinearInterpolator();
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    long elapsed = SystemClock.uptimeMillis() - start;
                    // t grows as elapsed/1000, so it reaches 1 after one second, and frames stop
                    // being scheduled once t is at least 1.
                    float t = interpolator.getInterpolation((float) elapsed / 1000);

                    if (toPosition != null) {
                        // The variable named lat holds the interpolated longitude and lng holds
                        // the latitude. GeoPoint takes latitude first, so the new point's axes
                        // come out right. At t = 0.5 the marker sits midway.
                        double lat = t * toPosition.getLongitude()  +   (1 - t) * startCoordLatLng.getLongitude();
                        double lng = t * toPosition.getLatitude()  +   (1 - t) * startCoordLatLng.getLatitude();
                        GeoPoint newPosition = new GeoPoint(lng, lat);
                        marker.setPosition(newPosition);
                    }

                    if (shortestAngle != 0) {
                        float rotation = startRotation + t * shortestAngle;
                        marker.setRotation(rotation);
                    }

                    if (t < 1.0) {
                        // Frames are rescheduled on this animation's own handler
                        handler.postDelayed(this, 15);
                    }

                    mapView.postInvalidate();
                }catch(Exception e){
                }
            }
        });
    }

    /**
     * Grows a translucent red circle from radius 0 to 1300 meters over one second in 10 ms frames.
     * It then shrinks the circle to 0, waits 75 ms, resets the clock and repeats until the
     * handler's callbacks are removed.
     */
    public Runnable startPulse(GeoPoint point){
        handler = new Handler();

        // r when fully expanded will be around 1300
        final List[] polygon = new List[]{Polygon.pointsAsCircle(point, 0)};

        final Polygon pulse = new Polygon(mapView);
        // Alpha 90 red is used for both stroke and fill, so the circle is a faint disc.
        final int r = Color.argb(90,255,0,0);
        pulse.setStrokeWidth(1.0f);  // stroke width
        pulse.setStrokeColor(r);      //  for stroke color
        pulse.setFillColor(r);      //  for fill color
        pulse.setPoints(polygon[0]);

        if (pulsePolygon != null)
            mapView.getOverlayManager().remove(pulsePolygon);
        pulsePolygon = pulse;
        mapView.getOverlayManager().add(pulse);

        final long[] start = {SystemClock.uptimeMillis()};

        final Interpolator interpolator = new LinearInterpolator();

        animationRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Calculate progress using interpolator
                    long elapsed = SystemClock.uptimeMillis() - start[0];

                    float t = interpolator.getInterpolation((float) elapsed / 1000);

                    // Removing and re-adding after new points keeps the pulse last in the overlay
                    // list.
                    mapView.getOverlayManager().remove(pulse);

                    // The expression reduces to 1300 × t, so at t = 0.5 the radius is 650 meters.
                    polygon[0] = Polygon.pointsAsCircle(point, (1 - t) * 0 + t * 1300);
                    pulse.setPoints(polygon[0]);


                    mapView.getOverlayManager().add(pulse);

                    if (t >= 1.0) {
                        mapView.getOverlayManager().remove(pulse);
                        polygon[0] = Polygon.pointsAsCircle(point, 0);
                        pulse.setPoints(polygon[0]);
                        mapView.getOverlayManager().add(pulse);
                        // The restart posts whatever the animationRunnable field holds when it
                        // fires, which after a later startPulse is the newer pulse's runnable.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                start[0] = SystemClock.uptimeMillis();
                                handler.postDelayed(animationRunnable, 10);
                            }
                        }, 75);


                    }else {
                        handler.postDelayed(this, 10);
                    }

                    mapView.postInvalidate();
                }catch(Exception e){
                }
            }
        };

        // The first frame is posted right away, and the runnable is returned so drawAssignment can
        // store it.
        handler.post(animationRunnable);
        return animationRunnable;

    }


    /**
     * Only the pending pulse callbacks are cancelled. Overlays already added stay on the map.
     */
    public void cleanUp(){
        AppLogger.log("DrawUtilsGeoreferenced", "Cleaning up DrawUtilsGeoreferenced");
        // Only the latest pulse handler is cleared, and the rotation animations keep running on
        // their own handlers.
        if(animationRunnable != null && handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    public void drawAssignments(ArrayList<AircraftSpec> data) {
        for(AircraftSpec spec : data){

            try {

                // byCode must be filled first because drawVector and drawAssignment both read it.
                spec.byCode = SpokenText.parseJsonMap(spec);


                Drawable drawable = null;
                try {
                    // Icons are looked up by the spec's type string. Any failure here leaves
                    // drawable null and falls back to the plane icon, whose own failure skips the
                    // spec through the outer catch.
                    Bitmap image = decodeFileAtOriginalSize((String) PlaneEnglish.iconPaths.get(spec.secondary.toString()));
                    drawable = new BitmapDrawable(context.getResources(), image);
                }catch(Exception e){
                    e.printStackTrace();
                }
                if(drawable==null){
                    Bitmap image = decodeFileAtOriginalSize((String) PlaneEnglish.iconPaths.get(AircraftSpec.AircraftType.PLANE.toString()));
                    drawable = new BitmapDrawable(context.getResources(), image);
                }

                Point2[] endPoints = resolveEndpoints(spec);
                // The vector is drawn before the marker, so the marker overlay is added after the
                // line and its dot.
                drawVector(spec, endPoints[0], endPoints[1]);

                drawAssignment(spec, drawable);


            }catch(Exception e){
                e.printStackTrace();

            }
        }
    }


}
