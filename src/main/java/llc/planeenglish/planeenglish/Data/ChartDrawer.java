/*
 * Renders chart images by drawing a list of AircraftSpec commands onto a copy of a chart bitmap.
 * Each command's byCode map is rebuilt from the command and then drives its line style, colors,
 * sizes and end points. After that the command may get an icon, a line or vector, a rotated icon,
 * an info box, a point marker and a text block. A single shared instance holds the per-render
 * state: fillMode, currentCommand and the bitmaps, infoBoxes, finalInfoBoxes and bitmapsByKey
 * collections. renderStatic resets that state first, and callers read it through the getters
 * afterwards. When fillMode is false, rotated icons and info boxes are collected with their anchor
 * points; when it is true, they are painted straight onto the canvas.
 */
package llc.planeenglish.planeenglish.Data;

import app.model.AircraftSpec;
import app.model.ChartData;
import app.model.DecimalValue;
import app.model.DialogString;
import app.model.FacilityRecord;
import app.model.Heading;
import app.model.MapItem;
import app.model.NumberToken;
import app.model.Point2;
import app.model.SpokenObject;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import llc.planeenglish.planeenglish.PlaneEnglish;
import llc.planeenglish.planeenglish.R;

import app.generator.Bearings;
import app.generator.SpeechState;
import app.generator.SpokenText;

/**
 * Shared chart drawer; colorRed, colorBlue, colorWhiteTranslucent and navigationTypes used below
 * come from ImageUtils.
 */
public class ChartDrawer extends ImageUtils {

    /**
     * Created lazily by getInstance; the only instance the class hands out.
     */
    private static ChartDrawer instance;
    private static Random random;
    /**
     * Static, and replaced on every getInstance call; applyStyle uses it to resolve the grey color
     * resource.
     */
    private static Context context;
    /**
     * Copied from the newMode argument at the start of each render. True paints icons and info
     * boxes on the canvas; false collects them in bitmaps and infoBoxes instead.
     */
    private boolean fillMode;
    /**
     * Maps a command's status text to the last rotated icon drawn for it; renderStatic replaces
     * the map at the start of every render.
     */
    public HashMap bitmapsByKey;


    /**
     * Private so that getInstance is the only way to create the drawer.
     */
    private ChartDrawer() {
        this.random = new Random();
    }

    /**
     * Holds an unrotated copy of the bitmap most recently passed to drawRotatedBitmap.
     */
    public Bitmap copiedBitmap = null;
    /**
     * When true, rotated icons of enabled commands are still recorded in bitmapsByKey but are
     * neither drawn nor collected.
     */
    public boolean skipHidden = false;
    /**
     * Set by the renderStatic loop before each command is drawn; applyStyle and drawRotatedBitmap
     * read it. renderOverlay does not set it, so there it keeps the command last seen by
     * renderStatic.
     */
    private AircraftSpec currentCommand;
    /**
     * Anchor points gathered in non-fill mode: icon centers from drawRotatedBitmap and info box
     * centers from drawInfoBox. They are read back through getInfoBoxes.
     */
    private ArrayList infoBoxes;
    /**
     * End points from resolvePoints (added only when not already contained) and centers for
     * final_line_to info boxes.
     */
    private ArrayList finalInfoBoxes;
    /**
     * Bitmaps gathered in non-fill mode: rotated icons and cropped info boxes, in drawing order.
     */
    private ArrayList bitmaps;

    /**
     * atan2 measures from the +x axis; adding 90 makes screen-up (negative y) equal 0. Example:
     * (0,0)->(0,-10) gives -90+90=0; (0,0)->(10,0) gives 0+90=90; (0,0)->(-10,0) gives 180+90=270.
     * Results fall in (-90, 270].
     */
    private float headingBetween(Point2 start, Point2 end) {
        double dx = (double) end.x - start.x;
        double dy = (double) end.y - start.y;

        double rad = Math.atan2(dy, dx);
        double deg = rad * 180 / Math.PI;

        return (float) deg + 90F;
    }

    /**
     * For enabled commands, SRC_IN tints every opaque icon pixel grey while keeping its alpha. The
     * command's primary heading is filled from the first angle drawn, but only while it is still
     * null.
     */
    private void applyStyle(Paint icon, float heading) {
        if (currentCommand.enabled) {
            icon.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.grey), PorterDuff.Mode.SRC_IN));
        }
        if (currentCommand.primary == null && currentCommand.enabled) {
            currentCommand.primary = heading;
        }
    }

    /**
     * Works out the icon's angle and delegates to drawRotatedBitmap at the start point. add_angle
     * and color come from byCode. The angle comes from model when set, otherwise from primary, and
     * add_angle is added to it. Example: model Integer 270 with add_angle "90" gives 360. Any
     * exception, such as a bad number, is printed and nothing is drawn.
     */
    private void drawRotatedIcon(AircraftSpec command, Bitmap icon, Canvas canvas, Paint line) {
        Point2 start;
        Point2 end;
        int addAngle = 0;
        // Double.MAX_VALUE is a sentinel meaning no usable angle; an unrecognized model or primary
        // type leaves it, and then nothing is drawn.
        Double angle = Double.MAX_VALUE;

        try {
            Point2[] points = resolvePoints(command);
            start = points[0];
            end = points[1];

            // Keys are matched ignoring case, so "ADD_ANGLE" and "Color" also apply. add_angle
            // accepts an Integer, a numeric String or a DialogString whose written text is
            // numeric.
            for (Map.Entry<String, Object> entry : (Set<Map.Entry<String, Object>>) command.byCode.entrySet()) {
                if (entry.getKey().equalsIgnoreCase("add_angle")) {
                    if (entry.getValue() instanceof Integer) {
                        addAngle = ((Integer) entry.getValue()).intValue();
                    } else if (entry.getValue() instanceof String) {
                        addAngle = Integer.parseInt(entry.getValue().toString());
                    } else if (entry.getValue() instanceof DialogString) {
                        addAngle = Integer.parseInt(((DialogString) entry.getValue()).getWritten().trim());
                    } else {
                        AppLogger.log("DrawUtils", "Invalid add angle: " + entry.getValue().toString());
                    }
                } else if (entry.getKey().equalsIgnoreCase("color")) {
                    // The line paint belongs to the caller, so the color set here stays in effect
                    // for the later commands drawn with that paint. A color string that cannot be
                    // parsed falls back to colorRed.
                    try {
                        line.setColor(Color.parseColor(entry.getValue().toString()));
                    } catch (Exception e1) {
                        line.setColor(colorRed);
                    }
                }
            }

            // model takes precedence over primary; primary is consulted only when model is null.
            if (command.model != null) {
                Object direction = command.model;
                // A Point2 direction means the angle from start to end, where end was resolved
                // from owner or model by resolvePoints.
                if (direction instanceof Point2) {
                    angle = Double.valueOf((double) headingBetween(start, end));
                } else if (direction instanceof Double) {
                    angle = (Double) command.model;
                } else if (direction instanceof Integer) {
                    angle = Double.valueOf(((Integer) direction).doubleValue());
                } else if (direction instanceof MapItem.CompassPoint) {
                    Double value = Bearings.toDegrees((MapItem.CompassPoint) direction);
                    angle = value;
                } else if (direction instanceof DecimalValue) {
                    angle = ((DecimalValue) direction).value;
                } else if (direction instanceof SpokenObject) {
                    // The SpokenObject's value is cast to CompassPoint; any other value type
                    // throws and is caught below, so nothing is drawn.
                    angle = Bearings.toDegrees((MapItem.CompassPoint) ((SpokenObject) direction).value);
                } else if (direction instanceof NumberToken) {
                    angle = Double.valueOf((double) ((NumberToken) direction).value);
                } else {
                    AppLogger.log("DrawUtils", "Invalid draw direction: " + command.model.toString());
                }
                if (angle != Double.MAX_VALUE) {
                    // The sum is formed only when addAngle is non-zero; in both cases the float
                    // passed is angle plus addAngle.
                    drawRotatedBitmap(canvas, icon, start, addAngle != 0 ? Double.valueOf(angle + addAngle).floatValue() : angle.floatValue());
                }
            } else if (command.primary != null) {
                Object heading = command.primary;
                if (heading instanceof Long) {
                    angle = Double.valueOf(((Long) heading).longValue());
                } else if (heading instanceof Integer) {
                    angle = Double.valueOf(((Integer) heading).doubleValue());
                } else if ((heading instanceof String)) {
                    // A heading String must parse as a double; a NumberFormatException ends the
                    // method through the outer catch.
                    angle = Double.valueOf(Double.parseDouble(heading.toString()));
                } else if ((heading instanceof Heading)) {
                    angle = Double.valueOf((double) ((Heading) heading).getDegrees());
                } else if (heading instanceof NumberToken) {
                    angle = Double.valueOf((double) ((NumberToken) heading).value);
                } else if (heading instanceof DecimalValue) {
                    angle = ((DecimalValue) heading).value;
                } else {
                    AppLogger.log("DrawUtils", "Invalid draw heading: " + command.primary.toString());
                }
                if (angle != Double.MAX_VALUE) {
                    drawRotatedBitmap(canvas, icon, start, addAngle != 0 ? Double.valueOf(angle + addAngle).floatValue() : angle.floatValue());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
   }

    /**
     * In non-fill mode, draws the leader line and tag text onto a transparent canvas-sized bitmap,
     * crops the area around them, queues the crop in bitmaps and queues its center in infoBoxes.
     * In fill mode, draws the leader line, the box fill, the outline and the text straight onto
     * the canvas. tags must have at least eight entries, and indexes 1, 2, 3, 5, 6 and 7 must be
     * non-null for the row checks.
     */
    private void drawInfoBox(AircraftSpec command, Canvas canvas) {
        // Trimmed from the 110-pixel box height. It starts at 25, drops to 0 if the fourth row
        // (tags 3 or 7) has text, and grows by 25 for each of rows two and three that is empty in
        // both columns. Example: only row one filled gives 75, so the box is 35 tall.
        int offset = 25;
        Bitmap bitmap;
        Bitmap iconSized;

        if (!fillMode) {
            bitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas nativeCanvas = new Canvas(bitmap);

            Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
            border.setStyle(Paint.Style.STROKE);
            // A missing color key gives 0, which is fully transparent. A malformed color string
            // throws, and the caller's catch then abandons the command.
            border.setColor(command.byCode.containsKey("border_color") ? Color.parseColor(command.byCode.get("border_color").toString()) : 0);
            border.setStrokeWidth(2.5F);

            Paint color = new Paint(Paint.ANTI_ALIAS_FLAG);
            color.setStyle(Paint.Style.FILL);
            color.setColor(command.byCode.containsKey("fill_color") ? Color.parseColor(command.byCode.get("fill_color").toString()) : 0);
            color.setStrokeWidth(2.5F);

            Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
            line.setStyle(Paint.Style.FILL);
            line.setColor(command.byCode.containsKey("line_color") ? Color.parseColor(command.byCode.get("line_color").toString()) : 0);
            line.setStrokeWidth(2.5F);

            Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
            text.setColor(command.byCode.containsKey("text_color") ? Color.parseColor(command.byCode.get("text_color").toString()) : Color.WHITE);
            text.setStrokeWidth(2.5F);
            // text_size must be stored as an Integer; scale divides it by 20, so a size of 30
            // moves the rows to 37.5, 75, 112.5 and 150.
            text.setTextSize(command.byCode.containsKey("text_size") ? ((Integer) command.byCode.get("text_size")).intValue() : 20);
            text.setFakeBoldText(true);

            //Text offset scale from base size of 20
            float scale = command.byCode.containsKey("text_size") ? ((Integer) command.byCode.get("text_size")).intValue() / 20F : 1;

            // quaternary is the box's top-left corner and must be a Point2.
            Point2 pointArgs = (Point2) command.quaternary;
            Point2 pointTo = null;

            if (!command.tags[3].isEmpty() || !command.tags[7].isEmpty()) {
                offset = 0;
            }

            if (command.tags[2].isEmpty() && command.tags[6].isEmpty()) {
                offset += 25;
            }

            if (command.tags[1].isEmpty() && command.tags[5].isEmpty()) {
                offset += 25;
            }

            // x is box left plus 73, near the middle of the 147-wide box. Only its x is used: the
            // second text column starts 8 pixels to its right.
            Point2 infoPoint2 = new Point2(0, pointArgs.parent, pointArgs.x + 73, pointArgs.y + (110 - offset) / 2, "Center");

            //Draw line between info box and point
            if (command.byCode.containsKey("line_to")) {
                // In this mode line_to must be a Point2. The crop below also measures from it, so
                // this mode needs line_to present.
                pointTo = (Point2) command.byCode.get("line_to");

                // The leader line runs from the target to a spot 8 right of and 18 below the box
                // corner, with a 3.5-radius dot on the target.
                nativeCanvas.drawLine((float) pointTo.x, (float) pointTo.y, (float) (pointArgs.x + 8), (float) (pointArgs.y + 18), line);
                nativeCanvas.drawCircle(pointTo.x, pointTo.y, 3.5F, line);
                // Centre of the crop made below. Example: pointTo.x 100 and box x 300 give (345/2
                // = 172) + 105 = 277, inside the crop that spans x 105 to 455. The y is the box
                // top plus 55, half of the 110-pixel crop height.
                Point2 infoPoint = new Point2(0, pointArgs.parent, (pointArgs.x - pointTo.x + 145) / 2 + pointTo.x + 5, pointArgs.y + 55, "infoBox");
                infoBoxes.add(infoPoint);
            }

            // owner is cast to Point2, and it is only dereferenced when final_line_to is present.
            Point2 finalPointTo = (Point2) command.owner;
            Point2 orpLocation;
            if (command.byCode.containsKey("final_line_to")) {
                orpLocation = (Point2) command.byCode.get("final_line_to");
                // Same centring formula as for line_to, measured from final_line_to to the owner
                // point.
                Point2 finalInfoPoint = new Point2(0, finalPointTo.parent, (finalPointTo.x - orpLocation.x + 145) / 2 + orpLocation.x + 5, finalPointTo.y + 55, "infoBox");
                finalInfoBoxes.add(finalInfoPoint);
            }

            // Indexes 0-3 go in the left column at box x+10, and 4-7 in the right column at box
            // x+81. Rows sit 25, 50, 75 and 100 pixels down, times scale. Null or empty tags are
            // skipped.
            for (int i = 0; i < command.tags.length; i++) {
                String tag = command.tags[i];

                if (tag != null && !tag.isEmpty()) {
                    switch (i) {
                        case 0:
                            nativeCanvas.drawText(tag, pointArgs.x + 10, pointArgs.y + (25 * scale), text);
                            break;
                        case 1:
                            nativeCanvas.drawText(tag, pointArgs.x + 10, pointArgs.y + (50 * scale), text);
                            break;
                        case 2:
                            nativeCanvas.drawText(tag, pointArgs.x + 10, pointArgs.y + (75 * scale), text);
                            break;
                        case 3:
                            nativeCanvas.drawText(tag, pointArgs.x + 10, pointArgs.y + (100 * scale), text);
                            break;
                        case 4:
                            nativeCanvas.drawText(tag, infoPoint2.x + 8, pointArgs.y + (25 * scale), text);
                            break;
                        case 5:
                            nativeCanvas.drawText(tag, infoPoint2.x + 8, pointArgs.y + (50 * scale), text);
                            break;
                        case 6:
                            nativeCanvas.drawText(tag, infoPoint2.x + 8, pointArgs.y + (75 * scale), text);
                            break;
                        case 7:
                            nativeCanvas.drawText(tag, infoPoint2.x + 8, pointArgs.y + (100 * scale), text);
                            break;
                        default:
                    }
                }
            }

            //Crop and scale original
            iconSized = Bitmap.createBitmap(bitmap, pointTo.x + 5, pointArgs.y, (pointArgs.x - pointTo.x) + 150, 110);
            // The crop just above starts at pointTo.x+5 and the box top, and is (box x -
            // pointTo.x)+150 wide and 110 tall. createBitmap throws when that region leaves the
            // canvas-sized bitmap, for example when the target lies right of the box.
            Bitmap scaledIcon = Bitmap.createScaledBitmap(iconSized, iconSized.getWidth(), iconSized.getHeight(), false);

            //Add to array and return
            bitmaps.add(scaledIcon);
            // The non-fill path ends here; the fill-mode drawing below is for newMode true only.
            return;
        }

        // The fill-mode path builds the same paints, scale, offset and column point as the
        // non-fill path.
        Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
        border.setStyle(Paint.Style.STROKE);
        border.setColor(command.byCode.containsKey("border_color") ? Color.parseColor(command.byCode.get("border_color").toString()) : 0);
        border.setStrokeWidth(2.5F);

        Paint color = new Paint(Paint.ANTI_ALIAS_FLAG);
        color.setStyle(Paint.Style.FILL);
        color.setColor(command.byCode.containsKey("fill_color") ? Color.parseColor(command.byCode.get("fill_color").toString()) : 0);
        color.setStrokeWidth(2.5F);

        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setStyle(Paint.Style.FILL);
        line.setColor(command.byCode.containsKey("line_color") ? Color.parseColor(command.byCode.get("line_color").toString()) : 0);
        line.setStrokeWidth(2.5F);

        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(command.byCode.containsKey("text_color") ? Color.parseColor(command.byCode.get("text_color").toString()) : Color.WHITE);
        text.setStrokeWidth(2.5F);
        text.setTextSize(command.byCode.containsKey("text_size") ? ((Integer) command.byCode.get("text_size")).intValue() : 20);
        text.setFakeBoldText(true);

        //Text offset scale from base size of 20
        float scale = command.byCode.containsKey("text_size") ? ((Integer) command.byCode.get("text_size")).intValue() / 20F : 1;

        Point2 pointArgs = (Point2) command.quaternary;
        Point2 pointTo;
        Point2 infoPoint2;

        if (!command.tags[3].isEmpty() || !command.tags[7].isEmpty()) {
            offset = 0;
        }

        if (command.tags[2].isEmpty() && command.tags[6].isEmpty()) {
            offset += 25;
        }

        if (command.tags[1].isEmpty() && command.tags[5].isEmpty()) {
            offset += 25;
        }

        infoPoint2 = new Point2(0, pointArgs.parent, pointArgs.x + 73, pointArgs.y + (110 - offset) / 2, "Center");

        //Draw line between info box and point
        if (command.byCode.containsKey("line_to")) {
            // Here line_to may be a Point2 or a MapItem, whose first point is used.
            Object pointOrItem = command.byCode.get("line_to");
            if (pointOrItem instanceof Point2) {
                pointTo = (Point2) pointOrItem;
            }
            else if (pointOrItem instanceof MapItem) {
                pointTo = ((MapItem) pointOrItem).firstPoint();
            }
            else {
                pointTo = null;
            }

            // The leader is drawn before the background, so the part of it inside the box is
            // covered by the fill.
            canvas.drawLine((float) pointTo.x, (float) pointTo.y, (float) (pointArgs.x + 8), (float) (pointArgs.y + 18), line);
            canvas.drawCircle(pointTo.x, pointTo.y, 3.5F, line);
        }

        // The box is 147 wide and 110-offset tall from the corner point, the same rectangle as the
        // outline.
        Rect background = new Rect(pointArgs.x, pointArgs.y, pointArgs.x + 147, pointArgs.y + 110 - offset);
        canvas.drawRect(background, color);

        // The outline is drawn after the fill so the stroke stays visible on top.
        Rect outline = new Rect(pointArgs.x, pointArgs.y, pointArgs.x + 147, pointArgs.y + 110 - offset);
        canvas.drawRect(outline, border);

        for (int i = 0; i < command.tags.length; i++) {
            String tag = command.tags[i];

            if (tag != null && !tag.isEmpty()) {
                switch (i) {
                    case 0:
                        canvas.drawText(tag, pointArgs.x + 10, pointArgs.y + (25 * scale), text);
                        break;
                    case 1:
                        canvas.drawText(tag, pointArgs.x + 10, pointArgs.y + (50 * scale), text);
                        break;
                    case 2:
                        canvas.drawText(tag, pointArgs.x + 10, pointArgs.y + (75 * scale), text);
                        break;
                    case 3:
                        canvas.drawText(tag, pointArgs.x + 10, pointArgs.y + (100 * scale), text);
                        break;
                    case 4:
                        canvas.drawText(tag, infoPoint2.x + 8, pointArgs.y + (25 * scale), text);
                        break;
                    case 5:
                        canvas.drawText(tag, infoPoint2.x + 8, pointArgs.y + (50 * scale), text);
                        break;
                    case 6:
                        canvas.drawText(tag, infoPoint2.x + 8, pointArgs.y + (75 * scale), text);
                        break;
                    case 7:
                        canvas.drawText(tag, infoPoint2.x + 8, pointArgs.y + (100 * scale), text);
                        break;
                    default:
                }
            }
        }
    }

    /**
     * Scales the overlay by 0.75 for LARGE and 0.5 for other sizes, then places it so that the
     * source's first point lands on the target's first point. Example: factor 0.5, source
     * (400,300), target (100,80) draws at (-100,-70), which puts the scaled source point at
     * (100,80).
     */
    private void drawOverlay(Canvas canvas, Bitmap overlay, MapItem source, MapItem target, ImageUtils.ImageSize size) {
        Point2 pointTo = Point2.copy(target.firstPoint());
        Point2 pointFrom = Point2.copy(source.firstPoint());

        float newForeground = size == ImageUtils.ImageSize.LARGE ? 0.75F : 0.5F;

        Bitmap baseMap = Bitmap.createScaledBitmap(overlay, (int) ((float) overlay.getWidth() * newForeground), (int) ((float) overlay.getHeight() * newForeground), false);
        canvas.drawBitmap(baseMap, (float) pointTo.x - (float) pointFrom.x * newForeground, (float) pointTo.y - (float) pointFrom.y * newForeground, null);
    }

    /**
     * Draws a red disk of radius 12 with a blue disk of radius 7 inside it at the quaternary point
     * (a Point2, or a MapItem's first point). It draws when the point's parent type is one of
     * navigationTypes, or when PlaneEnglish.initialized is true and navigationTypes is not empty.
     * Nothing is drawn when the parent or its type is null.
     */
    private void drawPointMarker(AircraftSpec command, Canvas canvas) {
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        Point2 pointFrom;

        text.setColor(colorRed);
        Object from = command.quaternary;
        if (from instanceof Point2) {
            pointFrom = (Point2) from;
        } else if (from instanceof MapItem) {
            pointFrom = ((MapItem) from).firstPoint();
        } else {
            AppLogger.log("DrawUtils", "Invalid from point: " + from.toString());
            pointFrom = null;
        }

        if (pointFrom.parent != null && pointFrom.parent.type!= null) {
            for (MapItem.MapItemType type : navigationTypes) {
                if (type.equals(pointFrom.parent.type) || PlaneEnglish.initialized) {
                    canvas.drawCircle(pointFrom.x, pointFrom.y, 12.0F, text);
                    text.setColor(colorBlue);
                    canvas.drawCircle(pointFrom.x, pointFrom.y, 7.0F, text);

                    // Returning after the first match keeps a single marker per call, whatever the
                    // loop's remaining entries.
                    return;
                }
            }
        }
    }

    /**
     * Chooses the end points and whether to draw, then draws the line, a radius-7 dot at its end,
     * an optional dashed second pass and an optional distance label. distance must be an Integer
     * or a NumberToken; anything else counts as 0, which suppresses the label.
     */
    private void drawVector(AircraftSpec command, Point2 start, Point2 end, Canvas canvas, Paint line, Paint dashes) {
        Point2 pointFrom;
        Point2 pointTo;
        int distance;
        boolean showVector = false;

        if(command.byCode.containsKey("distance")) {
            Object tempDist = command.byCode.get("distance");
            if (tempDist instanceof Integer) {
                distance = (Integer) tempDist;
            } else if (tempDist instanceof NumberToken) {
                distance = ((NumberToken) tempDist).value;
            } else {
                AppLogger.log("DrawUtils", "Invalid vector distance: " + tempDist.toString());
                distance = 0;
            }
        }
        else {
            distance = 0;
        }

        if (command.byCode.containsKey("show_vector")) {
            pointFrom = start;
            pointTo = end;
            // show_vector must hold a Boolean. When the key exists, the resolved start and end
            // points are always used.
            showVector = (Boolean) command.byCode.get("show_vector");
        } else {
            // For LINE commands, the from and to entries (Point2 or MapItem) override the resolved
            // points; a missing or other-typed entry falls back to start or end.
            if (command.secondary != null && (command.secondary == AircraftSpec.AircraftType.LINE || command.secondary.toString().equalsIgnoreCase("line"))) {
                Object typeA = command.byCode.get("from");
                Object typeB = command.byCode.get("to");
                pointFrom = typeA instanceof Point2 ? (Point2) typeA : typeA instanceof MapItem ? ((MapItem) typeA).firstPoint() : start;
                pointTo = typeB instanceof Point2 ? (Point2) typeB : typeB instanceof MapItem ? ((MapItem) typeB).firstPoint() : end;
                showVector = true;
            }
            else {
                pointFrom = start;
                pointTo = end;
                showVector = false;
            }
        }

        // A secondary whose text is "line" draws even when show_vector is false; a null secondary
        // never draws.
        if (command.secondary != null && (showVector || command.secondary.toString().equalsIgnoreCase("line"))) {
            canvas.drawLine((float) pointFrom.x, (float) pointFrom.y, (float) pointTo.x, (float) pointTo.y, line);
            canvas.drawCircle(pointTo.x, pointTo.y, 7.0F, line);

            if (dashes != null) {
                // In renderStatic, the "-." style gives this dashed pass 10/10 dashes over the
                // base's 3/3 pattern.
                canvas.drawLine((float) pointFrom.x, (float) pointFrom.y, (float) pointTo.x, (float) pointTo.y, dashes);
            }

            if (distance > 0) {
                // Text path always runs left to right
                Path path = new Path();
                // The path runs toward larger x so the label reads upright; when both x values are
                // equal it runs from pointTo to pointFrom.
                if (pointTo.x > pointFrom.x) {
                    path.moveTo((float) pointFrom.x, (float) pointFrom.y);
                    path.lineTo((float) pointTo.x, (float) pointTo.y);
                }
                else {
                    path.moveTo((float) pointTo.x, (float) pointTo.y);
                    path.lineTo((float) pointFrom.x, (float) pointFrom.y);
                }
                String dist = String.format("%d %s", Integer.valueOf(distance), "mi");
                // Half the segment length, minus 6 pixels per character, roughly centres the
                // label. Example: (0,0) to (300,400) is 500 long, and "12 mi" starts at
                // 250-30=220. A vOffset of 35 sets the text off to one side of the path.
                double hOffset = Math.sqrt(Math.pow((double) (pointTo.x - pointFrom.x), 2.0D) + Math.pow((double) (pointTo.y - pointFrom.y), 2.0D)) / 2.0D;
                float vOffset = 35.0F;
                canvas.drawTextOnPath(dist, path, (int) hOffset - dist.length() * 6, vOffset, line);
            }
        }
    }

    /**
     * Stores the given context on every call, even when the instance already exists. The instance
     * is created at most once, with a null check inside a lock on ImageUtils.class.
     */
    public static ChartDrawer getInstance(Context newContext) {
        context = newContext;
        if (instance == null) {
            synchronized (ImageUtils.class) {
                if (instance == null) {
                    instance = new ChartDrawer();
                }
            }
        }
        return instance;
    }



    /**
     * start always comes from quaternary, which must be a Point2 or null. When owner is set, end
     * is owner if it is a Point2 and null otherwise; when owner is null, end is model if it is a
     * Point2. A non-null end taken from owner is also added to finalInfoBoxes, unless the list
     * already contains an equal point.
     */
    private Point2[] resolvePoints(AircraftSpec command) {
        Point2 start;
        Point2 end;

        if (command.owner != null) {
            start = Point2.copy((Point2) command.quaternary);
            if (command.owner instanceof Point2) {
                end = Point2.copy((Point2) command.owner);
                if (finalInfoBoxes != null && !finalInfoBoxes.contains(end)) {
                    finalInfoBoxes.add(end);
                }
            } else {
                end = null;
            }
        } else {
            start = Point2.copy((Point2) command.quaternary);
            if (command.model instanceof Point2) {
                end = Point2.copy((Point2) command.model);
            } else {
                end = null;
            }
        }

        return new Point2[]{start, end};
    }

    /**
     * Resets all per-render state and draws every command onto a same-sized copy of currentChart,
     * so the input bitmap is not drawn on. A failure inside one command is printed and the loop
     * moves on. A failure outside the per-command steps is logged to Crashlytics and makes the
     * method return null.
     */
    public Bitmap renderStatic(Bitmap currentChart, ChartData chartData, ArrayList commands, boolean newMode) {
        Bitmap newForeground = null;

        Canvas lastChart;
        Paint base;
        Paint veil;

        final int veilColor = ImageUtils.colorWhiteTranslucent;

        try {
            bitmapsByKey = new HashMap();
            bitmaps = new ArrayList();
            infoBoxes = new ArrayList();
            finalInfoBoxes = new ArrayList();
            fillMode = newMode;

            // Same width, height and config as the input chart; the input is then drawn onto this
            // copy at identity position.
            newForeground = Bitmap.createBitmap(currentChart.getWidth(), currentChart.getHeight(), currentChart.getConfig());
            lastChart = new Canvas(newForeground);
            lastChart.drawBitmap(currentChart, new Matrix(), null);

            // Only sectional charts get a full-size translucent white wash under the drawings.
            if (chartData != null && chartData.type != null) {
                if (chartData.type.equalsIgnoreCase("sectional")) {
                    Paint overlay = new Paint(Paint.ANTI_ALIAS_FLAG);
                    overlay.setColor(veilColor);
                    lastChart.drawRect(0.0F, 0.0F, (float) currentChart.getWidth(), (float) currentChart.getHeight(), overlay);
                }
            }

            // Flag 1 is Paint.ANTI_ALIAS_FLAG. This paint is shared by all commands, so its color
            // and dash effect carry over to later commands that set none.
            base = new Paint(1);
            base.setColor(colorRed);
            base.setStrokeWidth(5.0F);
            base.setTextSize(32.0F);
            base.setFakeBoldText(true);

            // Stays null until a "-." line_type is seen, and from then on drawVector draws its
            // dashed second pass for every later command.
            veil = null;

            for(int i = 0, commandsSize = commands.size(); i < commandsSize; i++) {
                AircraftSpec command = (AircraftSpec) commands.get(i);
                // byCode is rebuilt from the command on each render, before anything reads it.
                command.byCode = SpokenText.parseJsonMap(command);
                currentCommand = command;

                // line_color is only applied together with a line_type key. "--" gives
                // 17-on/15-off dashes and "." gives 5-on/10-off dots.
                if (command.byCode.containsKey("line_type")) {
                    if (command.byCode.get("line_type").toString().equalsIgnoreCase("--")) {
                        base.setPathEffect(new DashPathEffect(new float[]{17.0F, 15.0F}, 0.0F));
                    } else if (command.byCode.get("line_type").toString().equalsIgnoreCase(".")) {
                        base.setPathEffect(new DashPathEffect(new float[]{5.0F, 10.0F}, 0.0F));
                    } else if (command.byCode.get("line_type").toString().equalsIgnoreCase("-.")) {
                        // "-." pairs a 10/10 dashed veil paint with a 3/3 base pattern, and
                        // drawVector strokes both along the same line.
                        veil = new Paint(Paint.ANTI_ALIAS_FLAG);
                        veil.setColor(colorRed);
                        veil.setStrokeWidth(5.0F);
                        veil.setTextSize(32.0F);
                        veil.setFakeBoldText(true);
                        veil.setPathEffect(new DashPathEffect(new float[]{10.0F, 10.0F}, 0.0F));
                        base.setPathEffect(new DashPathEffect(new float[]{3.0F, 3.0F}, 0.0F));
                    }

                    if (command.byCode.containsKey("line_color")) {
                        base.setColor(Color.parseColor(command.byCode.get("line_color").toString()));
                        if (veil != null) {
                            veil.setColor(Color.parseColor(command.byCode.get("line_color").toString()));
                        }
                    }
                }

                Bitmap icon = null;

                try {
                    // Status text containing "%" is resolved by the speech engine first, because
                    // it later serves as the bitmapsByKey key.
                    if (command.status != null && command.status.contains("%")) {
                        command.status = SpeechState.engine.resolveText(command.status);
                    }

                    // Icon lookup order: iconPaths by upper-cased name, then iconPaths by the
                    // exact name, then iconBitmaps by upper-cased name, then SpeechState.resourcePaths
                    // by lower-cased file path. Upper-cased hits are forced to 95x95 unless width
                    // and height are both given. In that case the icon is later scaled to exactly
                    // that size.
                    if (command.secondary != null) {
                        if (PlaneEnglish.iconPaths.containsKey(SpokenText.upperCase(command.secondary.toString())) && command.byCode.containsKey("width") && command.byCode.containsKey("height")) {
                            icon = ImageUtils.decodeFileAtOriginalSize((String) PlaneEnglish.iconPaths.get(SpokenText.upperCase(command.secondary.toString())));
                        } else if (PlaneEnglish.iconPaths.containsKey(SpokenText.upperCase(command.secondary.toString()))) {
                            icon = ImageUtils.decodeFileAtOriginalSize((String) PlaneEnglish.iconPaths.get(SpokenText.upperCase(command.secondary.toString())));
                            icon = Bitmap.createScaledBitmap(icon, 95, 95, true);
                        } else if (PlaneEnglish.iconPaths.containsKey(command.secondary.toString())) {
                            // A hit on the exact name keeps the file's original size unless width
                            // and height are both given.
                            icon = ImageUtils.decodeFileAtOriginalSize((String) PlaneEnglish.iconPaths.get(command.secondary.toString()));
                        }

                        if (PlaneEnglish.iconBitmaps != null && icon == null) {
                            if (PlaneEnglish.iconBitmaps.containsKey(SpokenText.upperCase(command.secondary.toString())) && command.byCode.containsKey("width") && command.byCode.containsKey("height")) {
                                icon = (Bitmap) PlaneEnglish.iconBitmaps.get(SpokenText.upperCase(command.secondary.toString()));
                            } else if (PlaneEnglish.iconBitmaps.containsKey(SpokenText.upperCase(command.secondary.toString()))) {
                                icon = (Bitmap) PlaneEnglish.iconBitmaps.get(SpokenText.upperCase(command.secondary.toString()));
                                icon = Bitmap.createScaledBitmap(icon, 95, 95, true);
                            }
                        }

                        if (icon == null && SpeechState.resourcePaths != null && SpeechState.resourcePaths.containsKey(SpokenText.lowerCase(command.secondary.toString()))) {
                            if (command.byCode.containsKey("width") && command.byCode.containsKey("height")) {
                                // Resource-path icons are decoded straight to the requested width
                                // and height, so the else-if branch below does not scale them
                                // again.
                                icon = ImageUtils.decodeScaledFile(SpeechState.resourcePaths.get(SpokenText.lowerCase(command.secondary.toString())), Integer.parseInt(command.byCode.get("width").toString()), Integer.parseInt(command.byCode.get("height").toString()));
                            } else {
                                icon = BitmapFactory.decodeFile(SpeechState.resourcePaths.get(SpokenText.lowerCase(command.secondary.toString())));
                            }
                        }
                        else if (icon != null && command.byCode.containsKey("width") && command.byCode.containsKey("height")) {
                            // width and height are parsed from their string form, so either
                            // numbers or numeric strings work. A parse failure is caught below and
                            // leaves the icon at its size before scaling.
                            icon = Bitmap.createScaledBitmap(icon, Integer.parseInt(command.byCode.get("width").toString()), Integer.parseInt(command.byCode.get("height").toString()), false);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Point2 start = null;
                Point2 end = null;

                // Any failure skips the remaining drawing steps for this command
                try {
                    // With no icon, a non-null quinary skips the info box check. Otherwise an
                    // "info_box" secondary draws the box, and a null secondary throws here.
                    if (icon == null) {
                        if (command.quinary != null) {
                            command.quinary.equals("rotateMap");
                        } else if (command.secondary.toString().equalsIgnoreCase("info_box")) {
                            drawInfoBox(command, lastChart);
                        }
                    }

                    // Points are resolved after the info box is drawn, and resolvePoints may add
                    // the end point to finalInfoBoxes.
                    Point2[] points = resolvePoints(command);
                    start = points[0];
                    end = points[1];

                    // The vector is drawn before the icon so that the icon appears on top of the
                    // line.
                    drawVector(command, start, end, lastChart, base, veil);

                    if (icon != null) {
                        drawRotatedIcon(command, icon,  lastChart, base);
                    } else {
                        // The String form of POINT is compared with equals, so this matches only
                        // when secondary holds a String; an enum value would not equal it.
                        if (command.secondary != null && command.secondary.equals(AircraftSpec.AircraftType.POINT.toString())) {
                            drawPointMarker(command, lastChart);
                        }
                    }

                    // The text block is centred on the fallback point and styled by the command's
                    // award range.
                    if (command.keys != null && command.keys.length > 0) {
                        AircraftSpec.Range range = command.award;
                        Point2 tagPoint = (Point2) command.fallback;
                        drawTextBlock(range, command.keys, lastChart, tagPoint, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        } catch (Exception e) {
            try {
                // A chartData of null, or any logging failure, ends up in the inner catch and is
                // ignored; null is returned either way.
                FirebaseCrashlytics.getInstance().log(String.format("Error drawing static image: %s", chartData.query));
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (Exception e2) {

            }
            return null;
        }
        return newForeground;
    }

    /**
     * Pastes a scaled copy of loadedChart onto a copy of currentChart and draws each command's
     * vector and plane icon. Selected commands put their plane on the loadedChart copy instead, so
     * it appears inside the overlay. It reuses the lists and current command left by the last
     * renderStatic call and does not reset them.
     */
    public Bitmap renderOverlay(Bitmap currentChart, Bitmap loadedChart, ChartData chartData, ArrayList commands, MapItem lastFix, MapItem airport, boolean newMode) {
        Bitmap newForeground;
        ImageUtils.ImageSize overlaySize = ImageUtils.ImageSize.SMALL;

        final int veilColor = ImageUtils.colorWhiteTranslucent;

        // All commands are scanned first so that the last overlay_size found applies to every
        // paste. An unknown size name throws out of this method, since this loop is not guarded.
        fillMode = newMode;

        for(int j = 0, commandsSize = commands.size(); j < commandsSize; j++) {
            AircraftSpec command = (AircraftSpec) commands.get(j);
            command.byCode = SpokenText.parseJsonMap(command);

            if (command.byCode.containsKey("overlay_size")) {
                overlaySize = ImageUtils.ImageSize.valueOf(SpokenText.upperCase(command.byCode.get("overlay_size").toString()));
            }
        }

        //Creates new slate for chart
        newForeground = Bitmap.createBitmap(currentChart.getWidth(), currentChart.getHeight(), currentChart.getConfig());
        Canvas targetCanvas = new Canvas(newForeground);
        targetCanvas.drawBitmap(currentChart, new Matrix(), null);

        // A working copy of loadedChart; planes of selected commands are drawn on it before it is
        // pasted.
        Bitmap targetBm = Bitmap.createBitmap(loadedChart.getWidth(), loadedChart.getHeight(), loadedChart.getConfig());
        Canvas scaledCanvas = new Canvas(targetBm);
        scaledCanvas.drawBitmap(loadedChart, new Matrix(), null);

        // Sectional charts get the translucent white wash, as in renderStatic.
        if (chartData != null && chartData.type != null) {
            if (chartData.type.equalsIgnoreCase("sectional")) {
                Paint veil = new Paint(Paint.ANTI_ALIAS_FLAG);
                veil.setColor(veilColor);
                targetCanvas.drawRect(0.0F, 0.0F, (float) currentChart.getWidth(), (float) currentChart.getHeight(), veil);
            }
        }

        //Default line
        Paint line = new Paint(1);
        // A red 5-pixel default line; colors from drawRotatedIcon's color key persist on it for
        // later commands.
        line.setColor(colorRed);
        line.setStrokeWidth(5.0F);
        line.setTextSize(32.0F);
        line.setFakeBoldText(true);

        // Left null, so vectors drawn here never get a dashed second pass.
        Paint dashes = null;

        Point2 start = null;
        Point2 end = null;

        for(int k = 0, commandsSize = commands.size(); k < commandsSize; k++) {

            AircraftSpec command = (AircraftSpec) commands.get(k);

            command.byCode = SpokenText.parseJsonMap(command);

            Bitmap plane;

            try {
                // The icon is looked up by the secondary object itself, not by its upper-cased
                // text. A failure falls back to the PLANE entry of iconBitmaps, and only an
                // exception from that fallback skips the command.
                String iconPath = (String) PlaneEnglish.iconPaths.get(command.secondary);
                plane = ImageUtils.decodeFileAtOriginalSize(iconPath);
                plane = Bitmap.createScaledBitmap(plane, 95, 95, true);
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                    plane = (Bitmap) PlaneEnglish.iconBitmaps.get(AircraftSpec.AircraftType.PLANE);
                } catch (Exception e2) {
                    e2.printStackTrace();
                    continue;
                }
            }

            try {

                Point2 pointArgs =  (Point2) command.quaternary;

                Point2[] points = resolvePoints(command);
                start = points[0];
                end = points[1];

                // A selected command's plane is enlarged to 110x110 and drawn on the overlay copy
                // before it is pasted. Every command pastes the overlay again, which covers
                // whatever earlier commands drew in that area.
                if (pointArgs.parent.selected) {
                    Bitmap planeBack = Bitmap.createScaledBitmap(plane, 110, 110, false);
                    drawRotatedIcon(command, planeBack, scaledCanvas, line);
                    drawOverlay(targetCanvas, targetBm, lastFix, airport, overlaySize);
                    drawVector(command, start, end, targetCanvas, line, dashes);
                }
                else {
                    drawOverlay(targetCanvas, targetBm, lastFix, airport, overlaySize);
                    drawVector(command, start, end, targetCanvas, line, dashes);
                    // For unselected commands the plane is drawn last, so it sits above both the
                    // overlay and the vector.
                    drawRotatedIcon(command, plane, targetCanvas, line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return newForeground;
    }

    /**
     * Rotates the bitmap with a filtered matrix; the result is the rotated bounding box, so a
     * 95x95 icon at 45 degrees grows to about 134x134. The result is stored by status, then either
     * skipped, queued with its anchor (non-fill) or centred on the anchor. A null anchor centres
     * it on the canvas without the grey tint.
     */
    public void drawRotatedBitmap(Canvas canvas, Bitmap bm, Point2 args, float angle) {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            Paint region = new Paint();

            // The unrotated copy is kept in copiedBitmap before styling and rotation.
            Bitmap squencedIcon = Bitmap.createBitmap(bm);
            copiedBitmap = squencedIcon;

            // Must run before drawing: it sets the grey tint on region and may record this angle
            // as the command's primary heading.
            applyStyle(region, angle);
            squencedIcon = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);

            if (currentCommand.status != null) {
                bitmapsByKey.put(currentCommand.status, squencedIcon);
            }

            // Enabled commands are still recorded in bitmapsByKey before this early return.
            if (currentCommand.enabled && skipHidden) {
                return;
            }

            if (args != null) {
                if (!fillMode) {
                    bitmaps.add(squencedIcon);
                    infoBoxes.add(args);
                }
                else {
                    // Subtracting half the rotated size centres the icon on the anchor even after
                    // rotation has enlarged it.
                    canvas.drawBitmap(squencedIcon, (float)args.x - squencedIcon.getWidth() / 2, (float)args.y - squencedIcon.getHeight() / 2, region);
                }
            } else {
                canvas.drawBitmap(squencedIcon, (float) (canvas.getWidth() / 2 - squencedIcon.getWidth() / 2), (float) (canvas.getHeight() / 2 - squencedIcon.getHeight() / 2), null);
            }

    }

    /**
     * Renders the tags as written text and centres it on args. It uses the range's text color or
     * white, and its text size or 20. Text narrower than maxWidth is drawn on one line; wider text
     * is split in two; text exactly maxWidth wide is not drawn.
     */
    public void drawTextBlock(AircraftSpec.Range range, String[] tags, Canvas canvas, Point2 args, Paint line) {

            String data = SpeechState.engine.render(tags, FacilityRecord.TextVariant.WRITTEN);

            Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
            text.setColor(range.textColor != null ? Color.parseColor(range.textColor) : Color.WHITE);
            text.setStrokeWidth(2.5F);
            text.setTextSize((float)(range.textSize != 0 ? range.textSize : 20));
            text.setFakeBoldText(true);

            float vOffset;
            float hOffset;

            Rect bounds = new Rect();
            text.getTextBounds(data, 0, data.length(), bounds);

            // Dividing by 1.9 rather than 2 puts the text slightly left of and above the exact
            // centre; subtracting bounds.left and bounds.bottom corrects for glyph overhang.
            vOffset = (float)args.y + (float)bounds.height() / 1.9F - (float)bounds.bottom;
            hOffset = (float)args.x - (float)bounds.width() / 1.9F - (float)bounds.left;

            if (bounds.width() < range.maxWidth) {
                canvas.drawText(data, hOffset, vOffset, text);
            } else if (bounds.width() > range.maxWidth) {

                // Split the text into two lines
                ArrayList<String> words = new ArrayList<>(Arrays.asList(data.split("\\s+")));

                String buffer = "";
                // Words are added while the buffer measured so far is narrower than maxWidth/1.2,
                // and the check runs before each word is appended. Example: with maxWidth 200 the
                // limit is about 166.7, so the first line may end up wider than that.
                for (String word : words) {
                    bounds = new Rect();
                    text.getTextBounds(buffer, 0, buffer.length(), bounds);
                    if ((float)bounds.width() < (float)range.maxWidth / 1.2) {
                        buffer += word + " ";
                    }
                    else {
                        break;
                    }
                }

                String oldBuffer = buffer;
                // The second line is whatever follows the first-line buffer in the rendered text.
                String newBuffer = data.substring(data.lastIndexOf(buffer) + oldBuffer.length());

                bounds = new Rect();
                text.getTextBounds(oldBuffer, 0, oldBuffer.length(), bounds);
                vOffset = (float)args.y + (float)bounds.height() / 1.9F - (float)bounds.bottom;
                hOffset = (float)args.x - (float)bounds.width() / 1.9F - (float)bounds.left;
                float topOffset = vOffset;
                float leftOffset = hOffset;

                // Both lines start at the first line's left offset, so they are left-aligned with
                // each other.
                leftOffset = (float)args.x - (float)bounds.width() / 1.9F - (float)bounds.left;
                text.getTextBounds(newBuffer, 0, newBuffer.length(), bounds);
                vOffset = (float)args.y + (float)bounds.height() / 1.9F - (float)bounds.bottom;
                float bottomOffset = vOffset;

                // Both lines are drawn only when the second line is narrower than maxWidth;
                // otherwise nothing is drawn. The second line sits its own height below the first.
                if (bounds.width() < range.maxWidth) {
                    new Paint().setColor(Color.parseColor(range.backgroundColor));

                    canvas.drawText(oldBuffer, leftOffset, topOffset, text);
                    canvas.drawText(newBuffer, leftOffset, bottomOffset + (float)bounds.height(), text);
                }
            }
    }

    /**
     * Returns the live list that the last renderStatic created, not a copy.
     */
    public ArrayList getInfoBoxes() {
        return infoBoxes;
    }

    /**
     * Returns the live list of bitmaps gathered in non-fill mode since the last renderStatic.
     */
    public ArrayList getBitmaps() {
        return bitmaps;
    }

    /**
     * Returns the live list of end points and final info box centres gathered since the last
     * renderStatic.
     */
    public ArrayList getFinalInfoBoxes() {
        return finalInfoBoxes;
    }
}
