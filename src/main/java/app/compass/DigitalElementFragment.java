/*
 * Composes an instrument-panel picture from ChartData records and turns taps on it into quiz
 * answers sent through uiHandler. onCreateView picks the panel by aircraft type or stored
 * preference and draws its CANVAS image into panelBitmap. It then renders each element's sub-panel
 * through renderElement, which uses drawBaseLayer and drawPanel; these place images with
 * drawRotatedBitmap or drawCenteredBitmap and write labels with drawText, using values from the
 * question's AircraftSpec or valueMap. Each rendered element is cached in renderedBitmaps and gets
 * a hit box, and a tap is mapped through the inverted zoom matrix so the matching box with the
 * largest size is highlighted and answer "1" or "0" is sent. For a "test_panel" prompt the tap
 * also opens direction buttons and a text field, and submitting writes the number into the spec
 * and re-renders that element; the helpers hand bitmaps to each other through shared fields, so
 * each call overwrites what the previous one left there.
 */
package app.compass;

import app.generator.SpeechState;
import app.model.AircraftSpec;
import app.model.AltimeterSetting;
import app.model.AirportIdent;
import app.model.ChartData;
import app.model.DecimalValue;
import app.model.DialogString;
import app.model.Fix;
import app.model.FacilityRecord;
import app.model.Heading;
import app.model.Altitude;
import app.model.InputMode;
import app.model.MapItem;
import app.model.MapItem.MapItemType;
import app.model.NumberToken;
import app.model.Point2;
import app.model.Style;
import app.model.TimeOfDay;
import app.zoom.ZoomController;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.github.chrisbanes.photoview.PhotoView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;

import llc.planeenglish.planeenglish.R;
import llc.planeenglish.planeenglish.Views.CustomEditText;

public class DigitalElementFragment extends BaseQuizFragment implements View.OnClickListener {

    private ImageView tapImage;
    private ConstraintLayout tapDirectionLayout;
    /**
     * Sub-panel ChartData keyed by symbol, taken from SpeechState.panelsByView for the chosen
     * view; renderElement and drawBaseLayer look items' symbols up here.
     */
    private HashMap<String, ChartData> panelsByName;
    private boolean hasInput;
    private ImageView firstDirectionButton;
    /**
     * Set from the base image by drawBaseLayer when called with setWidth true; renderElement puts
     * canvasWidth back to 0 after its first canvas item.
     */
    private int canvasWidth = 0;
    private int canvasHeight = 0;
    /**
     * Tag ("left", "right", "up" or "down") of the last direction button handled by onClick; empty
     * until then, and while empty, typing and the arrow pad update the value without sending an
     * answer.
     */
    private String selectedDirection = "";
    /**
     * Built by the engine from the question's first category in voice mode and attached to every
     * answer message so the receiver can order responses.
     */
    private ArrayList responseOrder;
    private Bitmap canvasBitmap = null;
    private ImageView selectedButton;
    /**
     * Layout item of the last tapped hit area; null until the first hit, and its description,
     * name, shortName and bounds feed the answer text and value edits.
     */
    private MapItem currentElement;
    /**
     * Number being set for currentElement; seeded from the spec in setupTestDirections, stepped by
     * selectDirection and re-read from the text field after each edit.
     */
    private int currentValue = 0;
    /**
     * Output of the latest renderElement call; drawRotatedBitmap also reads its config, so at
     * least one render must have run before that path is used.
     */
    private Bitmap composedPanel = null;
    private ImageView leftButton;
    private ImageView rightButton;
    private ImageView downButton;
    private ImageView upButton;
    /**
     * Centre point and image of a CANVAS item whose size is not 1; renderElement stores them in
     * its first pass and draws them in its second, sorted pass.
     */
    private int anchorX = 0;
    private int anchorY = 0;
    private Bitmap anchorBitmap = null;
    private ImageView secondDirectionButton;
    /**
     * Hit area whose name matches the expected element; showOverlay tints it green.
     */
    private Style firstHit;
    /**
     * Hit area of the last wrong tap; showOverlay tints it red.
     */
    private Style secondHit;
    private TextView descriptionView;
    /**
     * Fallback values looked up by name when the AircraftSpec has none; replaced by the panel's
     * ipMap when that map is not empty.
     */
    private HashMap valueMap = new HashMap();
    private Button cancelButton;
    private LinearLayout submitLayout;
    private ZoomController matrixHelper;
    private ImageView gamePadButton;
    private ConstraintLayout editTextLayout;
    private ConstraintLayout padLayout;
    private Button submitButton;
    private CustomEditText inputText;
    private TextView panelNameView;
    private TextView disclaimerView;
    private AlertDialog infoDialog;
    private ImageView panelInfoButton;
    private llc.planeenglish.planeenglish.Data.ChartDrawer dataStore;
    private String formattedAnswer;

    private SharedPreferences preferences;

    /**
     * Output of drawBaseLayer, read right afterwards by renderElement as the sub-panel image or
     * overlay.
     */
    private Bitmap layerBitmap = null;

    /**
     * Translation, in panel-bitmap pixels, applied before the zoom scale whenever the photo view's
     * matrix is reset; set from the panel's crop numbers on each tap.
     */
    private int offsetX;
    private int offsetY;
    /**
     * A value of 1 makes onCreateView run the zoom-out animation when the question has a prompt.
     */
    private int mode;
    /**
     * When false, taps on the panel are ignored.
     */
    public boolean touchEnabled = true;
    private PhotoView photoView;
    /**
     * ChartData for the whole panel; version and width are the crop's left and top, ordinal and
     * index its width and height, count and total are subtracted for the view offset, and height
     * is divided into the view width to get the zoom.
     */
    private ChartData panel;
    /**
     * One box per rendered element, filled in onCreateView by addHitArea and searched on each tap.
     */
    private ArrayList<Style> hitAreas = new ArrayList();
    private Bitmap overlayBitmap = null;
    /**
     * Full composed panel drawn through panelCanvas; taps crop it into overlayBitmap and submits
     * redraw elements onto it.
     */
    private Bitmap panelBitmap;
    private Canvas panelCanvas = null;
    private Context context;

    /**
     * Keeps the Android context for drawables and system services, and the mode that decides
     * whether the opening zoom-out runs.
     */
    public DigitalElementFragment(FacilityRecord question, Handler handler, Context context, int mode) {
        super(question, handler);
        this.context = context;
        this.mode = mode;

    }

    /**
     * Handles the arrow pad: highlights the pressed button, steps currentValue by
     * currentElement.rank along the axis set by setupTestDirections, writes the value to the text
     * field and sends it as an answer. Setting the text also runs the TextWatcher from
     * onCreateView, which parses currentValue from the same text and, once a direction is chosen,
     * sends its own answer message.
     */
    private void selectDirection(ImageView button) {

        // Only one button carries the blue background: the previous one goes back to the plain
        // drawable first.
        if (selectedButton != null) {
            selectedButton.setBackground(context.getDrawable(R.drawable.random_button));
        }
        selectedButton = button;

        button.setBackground(context.getDrawable(R.drawable.blue_random_button));

        // On the left/right axis only those two buttons change the value; the up/down buttons just
        // move the highlight, and the reverse holds on the up/down axis.
        if (this.firstDirectionButton.getTag().toString().equalsIgnoreCase("left")) {
            if (button.getTag().toString().equalsIgnoreCase("left")
                    || button.getTag().toString().equalsIgnoreCase("right")) {
                if (button.getTag().toString().equalsIgnoreCase("left")) {
                    // sortKey works as the floor and level as the ceiling: a step is taken only
                    // while the value is beyond that bound. With sortKey 0, rank 5 and value 5,
                    // "left" gives 0 and a further press changes nothing.
                    if (currentElement.sortKey < currentValue) {
                        currentValue -= currentElement.rank;
                    }
                }
                if (button.getTag().toString().equalsIgnoreCase("right")) {
                    if (currentElement.level > currentValue) {
                        currentValue += currentElement.rank;
                    }
                }
            }
        } else if (this.firstDirectionButton.getTag().toString().equalsIgnoreCase("up")) {
            if (button.getTag().toString().equalsIgnoreCase("up")
                    || button.getTag().toString().equalsIgnoreCase("down")) {
                // On the vertical axis "down" decreases and "up" increases, using the same bounds
                // and step as left and right.
                if (button.getTag().toString().equalsIgnoreCase("down")) {
                    if (currentElement.sortKey < currentValue) {
                        currentValue -= currentElement.rank;
                    }
                }
                if (button.getTag().toString().equalsIgnoreCase("up")) {
                    if (currentElement.level > currentValue) {
                        currentValue += currentElement.rank;
                    }
                }
            }
        }
        // The submit button becomes usable only after onClick has recorded a direction; the answer
        // below is sent either way.
        if (!selectedDirection.isEmpty()) {
            submitButton.setClickable(true);
            submitButton.setAlpha(1.0f);
        }
        inputText.setText(String.valueOf(currentValue));
        formattedAnswer = formatAnswer(inputText.getText().toString());
        // The answer is the description with underscores as spaces, the formatted value and the
        // direction tag; a description "a_b", value 120 and direction "left" give "a b", the
        // formatAnswer text of 120, then "left".
        String ans = currentElement.description.replace("_", " ") + " " + formattedAnswer + " " + selectedDirection;
        Message message = uiHandler.obtainMessage();
        Bundle bundle = new Bundle();
        // Code 8 is the code every answer message in this class carries.
        bundle.putInt("code", 8);
        bundle.putSerializable("responseOrder", responseOrder);
        bundle.putString("answer", ans);
        message.setData(bundle);
        uiHandler.sendMessage(message);

    }

    /**
     * Renders one sub-panel into a new bitmap and returns it, or null when the question is marked
     * ready and the spec holds the sub-panel's name while the value stored under its type is a
     * Boolean. A first pass finds the first CANVAS item and builds composedPanel from it; a second
     * pass draws every item in ascending size order. The result is the shared composedPanel field,
     * so the next call replaces the field, though bitmaps already returned stay as they were.
     */
    private Bitmap renderElement(ChartData data) {

        Canvas canvas = null;
        if (quizItem.ready) {
            if (((AircraftSpec) quizItem.extras.get(0)).byName.containsKey(data.sectionalName) && ((AircraftSpec) quizItem.extras.get(0)).byName.get(data.type) instanceof Boolean) {
                return null;
            }
        }
        // Only the first CANVAS item met in set order is used, because of the break at the end of
        // this branch.
        for (MapItem chartItem : (HashSet<MapItem>) data.airports) {
            if (chartItem.type == MapItemType.CANVAS) {
                // A CANVAS item without a symbol supplies its own image file: size 1 draws it
                // centred on its point at once, and any other size stores it as the anchor to draw
                // in the second pass.
                if ((chartItem.symbol == null)) {
                    // Image files are found in two steps: the item's remarks give a name through
                    // data.nameIndex, and SpeechState.resourcePaths gives the file path.
                    // requireNonNull throws when either lookup comes up empty.
                    String path = SpeechState.resourcePaths.get(data.nameIndex.get(chartItem.remarks));
                    Objects.requireNonNull(path);
                    Bitmap map = BitmapFactory.decodeFile(path);
                    composedPanel = Bitmap.createBitmap(map.getWidth(), map.getHeight(), map.getConfig());
                    canvas = new Canvas(composedPanel);
                    if (chartItem.size == 1) {
                        canvas.drawBitmap(map, ((Point2) chartItem.points.get(0)).x - (map.getWidth() / 2),
                                ((Point2) chartItem.points.get(0)).y - (map.getHeight() / 2), null);
                    } else {
                        this.anchorX = ((Point2) chartItem.points.get(0)).x;
                        this.anchorY = ((Point2) chartItem.points.get(0)).y;
                        anchorBitmap = BitmapFactory.decodeFile(path);
                    }
                } else {
                    // A CANVAS item with a symbol takes another sub-panel as its base:
                    // drawBaseLayer renders it into layerBitmap and records its size.
                    drawBaseLayer(panelsByName.get(chartItem.symbol), true);
                    // A tagged base is drawn again through drawPanel with rotation allowed, so its
                    // tags can move or turn it; an untagged base is copied centred onto a blank
                    // bitmap of the same size.
                    if (!chartItem.tags.isEmpty()) {
                        ChartData layerData = new ChartData();
                        layerData.airports.add(chartItem);
                        layerData.sectionalName = chartItem.symbol;
                        composedPanel = Bitmap.createBitmap(layerBitmap.getWidth(),
                                layerBitmap.getHeight(), layerBitmap.getConfig());
                        canvas = new Canvas(composedPanel);

                        drawPanel(layerData, canvas, layerBitmap, true, false);
                    } else {
                        composedPanel = Bitmap.createBitmap(layerBitmap.getWidth(),
                                layerBitmap.getHeight(), layerBitmap.getConfig());
                        canvas = new Canvas(composedPanel);
                        canvas.drawBitmap(layerBitmap, (canvas.getWidth() / 2) - (layerBitmap.getWidth() / 2),
                                (canvas.getHeight() / 2) - (layerBitmap.getHeight() / 2), null);
                    }
                }
                canvasWidth = 0;
                break;
            }
        }
        //Sort them by size first so that the smallest secondary panel is drawn first
        ArrayList<MapItem> panels = new ArrayList<>(data.airports);

        // Sorting a copy of the set by size puts larger items last, so they are painted over
        // smaller ones; items of equal size keep the set's iteration order.
        Collections.sort(panels, (o1, o2) -> Integer.compare(o1.size, o2.size));
        for (MapItem chartItem : panels) {
            if (chartItem.type == MapItemType.CANVAS) {
                // The canvas item also comes up here; for size 1 it was already drawn, and for any
                // other size the stored anchor image is drawn centred on the anchor point.
                if (chartItem.size != 1) {
                    canvas.drawBitmap(anchorBitmap, anchorX - (anchorBitmap.getWidth() / 2), anchorY - (anchorBitmap.getHeight() / 2), null);
                }
            } else if (chartItem.symbol != null) {

                // A nested sub-panel is rendered into layerBitmap without changing the recorded
                // size, then drawn centred on this item's point, or, when tagged, through
                // drawPanel on a full-size scratch bitmap that is then laid centred over the
                // result.
                drawBaseLayer(panelsByName.get(chartItem.symbol), false);
                if (!chartItem.tags.isEmpty()) {
                    ChartData potential = new ChartData();
                    potential.airports.add(chartItem);
                    potential.sectionalName = chartItem.symbol;

                    Bitmap primaryPanel = Bitmap.createBitmap(composedPanel.getWidth(),
                            composedPanel.getHeight(), composedPanel.getConfig());
                    Canvas c2 = new Canvas(primaryPanel);

                    drawPanel(potential, c2, layerBitmap, true, false);

                    canvas.drawBitmap(primaryPanel, (canvas.getWidth() / 2) - (primaryPanel.getWidth() / 2),
                            (canvas.getHeight() / 2) - (primaryPanel.getHeight() / 2), null);
                } else {
                    canvas.drawBitmap(layerBitmap, ((Point2) chartItem.points.get(0)).x - (layerBitmap.getWidth() / 2),
                            ((Point2) chartItem.points.get(0)).y - (layerBitmap.getHeight() / 2), null);
                }
            } else if (chartItem.type == MapItemType.IMAGE) {
                String imagePath = SpeechState.resourcePaths.get(data.nameIndex.get(chartItem.remarks));

                try {
                    String path = SpeechState.resourcePaths.get(data.nameIndex.get(chartItem.remarks));
                    Objects.requireNonNull(path);
                    Bitmap layer = BitmapFactory.decodeFile(path);
                    if (!chartItem.tags.isEmpty()) {
                        ChartData potential = new ChartData();
                        potential.airports.add(chartItem);
                        potential.sectionalName = chartItem.symbol;

                        Bitmap primaryPanel = Bitmap.createBitmap(composedPanel.getWidth(),
                                composedPanel.getHeight(), composedPanel.getConfig());

                        Canvas c2 = new Canvas(primaryPanel);

                        drawPanel(potential, c2, layer, false, false);

                        canvas.drawBitmap(primaryPanel, (canvas.getWidth() / 2) - (primaryPanel.getWidth() / 2),
                                (canvas.getHeight() / 2) - (primaryPanel.getHeight() / 2), null);
                    } else {
                        canvas.drawBitmap(layer, ((Point2) chartItem.points.get(0)).x - (layer.getWidth() / 2),
                                ((Point2) chartItem.points.get(0)).y - (layer.getHeight() / 2), null);
                    }
                } catch (Exception e) {
                }
            } else {

                // Any other item, such as a text label, is drawn straight onto the result by
                // drawPanel with layerBitmap as the overlay and no per-item rotation.
                ChartData potential = new ChartData();
                potential.airports.add(chartItem);
                potential.sectionalName = chartItem.symbol;
                drawPanel(potential, canvas, layerBitmap, false, false);
            }
        }
        return composedPanel;
    }

    /**
     * Builds layerBitmap for a sub-panel: it is sized from the sub-panel's CANVAS image (the last
     * one met when there are several) and filled by drawPanel with rotation allowed. The sub-panel
     * must contain a CANVAS item, otherwise canvasMap stays null and reading its size throws. With
     * setWidth true, the size is also stored in canvasWidth and canvasHeight.
     */
    private void drawBaseLayer(ChartData baseData, boolean setWidth) {

        Bitmap canvasMap = null;
        for (MapItem item : (HashSet<MapItem>) baseData.airports) {
            if (item.type == MapItemType.CANVAS) {
                String path = SpeechState.resourcePaths.get(baseData.nameIndex.get(item.remarks));
                Objects.requireNonNull(path);
                canvasMap = BitmapFactory.decodeFile(path);
                if (setWidth) {
                    this.canvasWidth = (int) (canvasMap.getWidth());
                    this.canvasHeight = (int) (canvasMap.getHeight());
                }
            }
        }
        layerBitmap = Bitmap.createBitmap(canvasMap.getWidth(), canvasMap.getHeight(), canvasMap.getConfig());
        Canvas canvas = new Canvas(layerBitmap);

        drawPanel(baseData, canvas, layerBitmap, true, false);
    }

    /**
     * Draws every item of baseData onto canvas in ascending size order. Untagged items draw their
     * own image centred on their first point. Tagged items may be hidden by visible_if tags, and
     * otherwise are moved, turned and labelled by numbers computed from their tags. rotate lets an
     * item use its own image file instead of overlay, and isNotMvp makes translations absolute
     * instead of offsets from the item's point.
     */
    private void drawPanel(ChartData baseData, Canvas canvas, Bitmap overlay, boolean rotate, boolean isNotMvp) {

        try {
            ArrayList<MapItem> panels = new ArrayList<>(baseData.airports);

            Collections.sort(panels, (o1, o2) -> Integer.compare(o1.size, o2.size));

            for (MapItem chartItem : panels) {
                double newX;
                double newY;
                boolean contained = false;
                boolean containsIf = false;

                if (!chartItem.tags.isEmpty()) {
                    // every "visible_if" tag is checked; a tag without a comparison or without a value keeps the earlier result
                    for (Fix tag : (ArrayList<Fix>) chartItem.tags) {
                        if (tag.identifier.equalsIgnoreCase("visible_if")) {
                            containsIf = true;
                            String possibleFields;
                            int atValue = 0;
                            // An Integer payload is the threshold for "lt" and "gt"; a String
                            // payload is the text that must match. Any other payload leaves the
                            // threshold 0 and the text empty.
                            if (tag.payload instanceof Integer) {
                                atValue = (int) tag.payload;
                            }
                            if (tag.payload instanceof String) {
                                possibleFields = (String) tag.payload;
                            } else {
                                possibleFields = "";
                            }

                            // The spec is asked first, and valueMap only when the spec has nothing
                            // under that name.
                            Object value = ((AircraftSpec) quizItem.extras.get(0)).byName.get(tag.name);

                            if (value == null && valueMap.containsKey(tag.name)) {
                                value = valueMap.get(tag.name);
                            }
                            // Altitude values are compared with the threshold: value 5000, type
                            // "lt" and payload 10000 make the item visible; any other type string
                            // hides it.
                            if (value instanceof Altitude) {
                                int result = ((Altitude) value).value;
                                if (tag.type != null) {
                                    if ((tag.type.equalsIgnoreCase("lt")) && (result < atValue)) {
                                        contained = true;
                                    } else if ((tag.type.equalsIgnoreCase("gt")) && (result > atValue)) {
                                        contained = true;
                                    } else {
                                        contained = false;
                                    }
                                }

                            } else if (value instanceof DialogString) {
                                contained = ((DialogString) value).getWritten().equalsIgnoreCase(possibleFields);
                            } else if (value instanceof String && ((String) value).equalsIgnoreCase(possibleFields)) {
                                contained = true;
                            } else if (value != null) {
                                contained = false;
                            }
                        }
                    }
                    // An item with at least one visible_if tag is skipped unless the last tag that
                    // produced a result found a match; items without such tags are never skipped
                    // here.
                    if (!contained && containsIf) {
                        continue;
                    }
                    // each tag's result is its offset plus linear, squared and cubed terms of the looked-up value
                    Map<String, Fix> instructions = new HashMap();

                    for (Fix tag : (ArrayList<Fix>) chartItem.tags) {

                        Object value = ((AircraftSpec) quizItem.extras.get(0)).byName.get(tag.name);
                        double aircraftValue = 0;
                        if (value == null && valueMap.containsKey(tag.name)) {
                            value = valueMap.get(tag.name);
                        }

                        // DecimalValue, Heading (in degrees), NumberToken and Integer values
                        // become the input number; a missing value or any other type counts as 0,
                        // so the result is just the tag's offset.
                        if (value instanceof DecimalValue) {
                            aircraftValue = ((DecimalValue) value).value;
                        }
                        if (value instanceof Heading) {
                            aircraftValue = ((Heading) value).getDegrees();
                        } else if (value instanceof NumberToken) {
                            aircraftValue = ((NumberToken) value).value;
                        }
                        if (value instanceof Integer) {
                            aircraftValue = ((Integer) value).doubleValue();
                        }

                        // Worked example: offset 10, linear factor 2 and value 30 give 70; a
                        // squared factor of 0.1 adds 90 for 160. For "pitch" the linear factor's
                        // sign flips, so offset 0, factor 2 and pitch 5 give -10.
                        double finalVal = tag.longitude;
                        if (tag.altitude != 0.0) {
                            double multiple = tag.altitude;
                            if ((tag.name != null) && tag.name.equalsIgnoreCase("pitch")) {
                                multiple *= -1;
                            }
                            finalVal += aircraftValue * multiple;
                        }
                        if ((tag.speed != 0.0) && (tag.speed != 0)) {
                            finalVal += tag.speed * aircraftValue * aircraftValue;
                        }
                        if ((tag.heading != 0.0) && (tag.heading != 0)) {
                            finalVal += aircraftValue * (tag.heading * aircraftValue * aircraftValue);
                        }

                        // The result is stored on the tag object itself and the tag is filed under
                        // its identifier, so a later tag with the same identifier replaces an
                        // earlier one.
                        tag.latitude = finalVal;
                        instructions.put(tag.identifier, tag);
                    }

                    // With isNotMvp the translations are absolute positions and a missing one
                    // means 0; otherwise they are offsets from the item's first point, so point
                    // (100, 50) with x_translation 12 gives (112, 50).
                    if (isNotMvp) {
                        if (instructions.containsKey("x_translation")) {
                            newX = instructions.get("x_translation").latitude;
                        } else {
                            newX = 0;
                        }
                        if (instructions.containsKey("y_translation")) {
                            newY = instructions.get("y_translation").latitude;
                        } else {
                            newY = 0;
                        }
                    } else {
                        if (instructions.containsKey("x_translation")) {
                            newX = instructions.get("x_translation").latitude + ((Point2) chartItem.points.get(0)).x;
                        } else {
                            newX = ((Point2) chartItem.points.get(0)).x;
                        }
                        if (instructions.containsKey("y_translation")) {
                            newY = instructions.get("y_translation").latitude + ((Point2) chartItem.points.get(0)).y;
                        } else {
                            newY = ((Point2) chartItem.points.get(0)).y;
                        }
                    }

                    // Rotation wins over translation. Only a rotation, a translation or the IMAGE
                    // type causes a draw; a tagged item with none of these draws no image and can
                    // still get text.
                    if (rotate) {

                        // With rotate set, an item that has its own image file draws that file;
                        // otherwise the overlay bitmap passed in is moved or turned.
                        if (SpeechState.resourcePaths.get(baseData.nameIndex.get(chartItem.remarks)) != null) {
                            if (instructions.containsKey("rotation")) {
                                String path3 = SpeechState.resourcePaths.get(baseData.nameIndex.get(chartItem.remarks));
                                Objects.requireNonNull(path3);
                                Bitmap image = BitmapFactory.decodeFile(path3);
                                drawRotatedBitmap(canvas, image, (float) instructions.get("rotation").latitude, newX, newY, isNotMvp, (Point2) chartItem.points.get(0));
                            } else if (instructions.containsKey("x_translation") || instructions.containsKey("y_translation")
                                    || chartItem.type == MapItemType.IMAGE) {
                                String path3 = SpeechState.resourcePaths.get(baseData.nameIndex.get(chartItem.remarks));
                                Objects.requireNonNull(path3);
                                Bitmap image = BitmapFactory.decodeFile(path3);
                                drawCenteredBitmap(canvas, image, newX, newY, isNotMvp);
                            }
                        } else {
                            if (instructions.containsKey("rotation")) {
                                drawRotatedBitmap(canvas, overlay, (float) instructions.get("rotation").latitude, newX, newY, isNotMvp, (Point2) chartItem.points.get(0));
                            } else if (instructions.containsKey("x_translation") || instructions.containsKey("y_translation")
                                    || chartItem.type == MapItemType.IMAGE) {
                                drawCenteredBitmap(canvas, overlay, newX, newY, isNotMvp);
                            }
                        }

                    } else {
                        if (instructions.containsKey("rotation")) {
                            drawRotatedBitmap(canvas, overlay, (float) instructions.get("rotation").latitude, newX, newY, isNotMvp, (Point2) chartItem.points.get(0));
                        } else if (instructions.containsKey("x_translation") || instructions.containsKey("y_translation")
                                || chartItem.type == MapItemType.IMAGE) {
                            drawCenteredBitmap(canvas, overlay, newX, newY, isNotMvp);
                        }
                    }

                    // A "write" tag draws a label: its computed number, its label (or its name
                    // when the label is null) as the key to look up, and its level as the decimal
                    // precision.
                    if (instructions.containsKey("write")) {
                        if (instructions.get("write").label != null) {
                            drawText(chartItem, (AircraftSpec) quizItem.extras.get(0), canvas, instructions.get("write").latitude,
                                    instructions.get("write").label, instructions.get("write").level);
                        } else {
                            drawText(chartItem, (AircraftSpec) quizItem.extras.get(0), canvas, instructions.get("write").latitude,
                                    instructions.get("write").name, instructions.get("write").level);
                        }

                    }
                } else {
                    // Untagged items draw their file centred on their first point; the scaled copy
                    // serves only to supply the width and height used for centring.
                    String imagePath3 = SpeechState.resourcePaths.get(baseData.nameIndex.get(chartItem.remarks));
                    Objects.requireNonNull(imagePath3);
                    Bitmap thisImage = BitmapFactory.decodeFile(imagePath3);

                    Bitmap primaryPanel = Bitmap.createBitmap(thisImage, 0, 0, thisImage.getWidth(),
                            thisImage.getHeight(), null, true);
                    String path3 = SpeechState.resourcePaths.get(baseData.nameIndex.get(chartItem.remarks));
                    Objects.requireNonNull(path3);
                    canvas.drawBitmap(BitmapFactory.decodeFile(path3), ((Point2) chartItem.points.get(0)).x - (primaryPanel.getWidth() / 2),
                            ((Point2) chartItem.points.get(0)).y - (primaryPanel.getHeight() / 2), null);
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Records a hit box the size of the rendered bitmap, centred on the item's first point. The
     * odd field names hold plain bounds: maxWidth and maxHeight are the left and right x, minWidth
     * and minHeight the top and bottom y. Point (200, 100) and a 40×20 bitmap give x 180 to 220
     * and y 90 to 110. theme keys into renderedBitmaps, lineCount is the size used to choose
     * between overlapping boxes, and spacing and padding keep the centre.
     */
    private void addHitArea(Bitmap bitmap, MapItem layout) {
        Style element = new Style();
        element.maxWidth = (((Point2) layout.points.get(0)).x - (bitmap.getWidth() / 2));
        element.maxHeight = (((Point2) layout.points.get(0)).x + (bitmap.getWidth() / 2));
        element.minWidth = (((Point2) layout.points.get(0)).y - (bitmap.getHeight() / 2));
        element.minHeight = (((Point2) layout.points.get(0)).y + (bitmap.getHeight() / 2));
        element.theme = layout.symbol;
        element.lineCount = layout.size;
        element.spacing = ((Point2) layout.points.get(0)).x;
        element.padding = ((Point2) layout.points.get(0)).y;
        element.layout = layout;
        hitAreas.add(element);
    }

    /**
     * Wraps the typed number in the same kind of value as the question's "value" property after
     * digit words are normalised: Heading or Altitude text for those types, and NumberToken text
     * otherwise, including when the property is missing.
     */
    private String formatAnswer(String answer) {
        if (quizItem.properties.get("value") != null) {
            Object value = SpeechState.engine.normalizeDigitWords(quizItem.properties.get("value"));
            if (value instanceof Heading) {
                return new Heading(answer).text();
            } else {
                if (value instanceof Altitude) {
                    return new Altitude(answer).text();
                }
            }
        }
        return new NumberToken(answer).text();
    }

    /**
     * Draws a filtered copy of bitmap with its centre at (x, y); half the size is taken with
     * integer division, so a 41-pixel width is shifted by 20.
     */
    private void drawCenteredBitmap(Canvas canvas, Bitmap bitmap, double x, double y, boolean usePixels) {
        Bitmap primaryPanel = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), null, true);

        canvas.drawBitmap(primaryPanel, (float) x - (primaryPanel.getWidth() / 2), (float) y - (primaryPanel.getHeight() / 2), null);
    }

    /**
     * Applies a submitted value: for each panel item named like currentElement, the typed text is
     * written into the spec value under currentElement.shortName, the item's sub-panel is rendered
     * again and cached, and the result is painted over panelBitmap, which is then shown whole. The
     * text must parse as a number for the value's type; the submit handler checks only that it is
     * not empty.
     */
    private void applyPanelTransform() {
        ArrayList<MapItem> chartElements = new ArrayList<>(panel.airports);
        for (MapItem chartItem : chartElements) {
            if (currentElement.name.equalsIgnoreCase(chartItem.name)) {

                Object value = ((AircraftSpec) quizItem.extras.get(0)).byName.get(currentElement.shortName);
                // DecimalValue and NumberToken objects are changed in place, so every later lookup
                // of this name, including visible_if and write tags, sees the new number.
                if (value instanceof DecimalValue) {
                    ((DecimalValue) value).value = Double.parseDouble(inputText.getText().toString());
                }
                if (value instanceof NumberToken) {
                    ((NumberToken) value).value = Integer.parseInt(inputText.getText().toString());
                }

                Bitmap bitmap = renderElement(panelsByName.get(chartItem.symbol));
                // A sub-panel that renderElement declines is left as it was drawn before.
                if (bitmap == null) {
                    continue;
                }
                renderedBitmaps.put(chartItem.symbol, bitmap);
                // A render the same size as the panel covers it exactly at the origin; a smaller
                // one is centred on the item's point.
                if ((panelBitmap.getWidth() == bitmap.getWidth()) && (panelBitmap.getHeight() == bitmap.getHeight())) {
                    panelCanvas.drawBitmap(bitmap, (panelBitmap.getWidth() / 2) - (bitmap.getWidth() / 2),
                            (panelBitmap.getHeight() / 2) - (bitmap.getHeight() / 2), null);
                } else {
                    panelCanvas.drawBitmap(bitmap, ((Point2) chartItem.points.get(0)).x - (bitmap.getWidth() / 2), ((Point2) chartItem.points.get(0)).y - (bitmap.getHeight() / 2), null);
                }

                photoView.setImageBitmap(panelBitmap);
                Matrix transform = matrixHelper.getMatrix();
                // The zoom fits the panel's height figure to the view width: a 1080-pixel view and
                // a height of 540 give 2.0. The translation is applied first and postScale then
                // scales it too, so an offset of -20 moves the image 40 screen pixels.
                final float zoom = (float) photoView.getWidth() / (float) panel.height;
                transform.setTranslate(offsetX, offsetY);
                matrixHelper.setScale(zoom);
                transform.postScale(zoom, zoom);

                matrixHelper.setMatrix(transform);
            }
        }
    }

    /**
     * Turns source by angle degrees (clockwise on the y-down canvas) and paints it onto canvas.
     * When tilt is set and source spans the canvas width or height, it is drawn horizontally
     * centred and shifted down by y, then turned about (point.x, point.y + y). In all other cases
     * it is drawn centred at (x, y) on a canvas-sized scratch bitmap and turned about the item's
     * first point, not the translated one.
     */
    private void drawRotatedBitmap(Canvas canvas, Bitmap source, float angle, double x, double y, boolean tilt, Point2 point) {
        Bitmap primaryPanel = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), null, true);
        Matrix matrix = new Matrix();
        if ((source.getHeight() == canvas.getHeight() || source.getWidth() == canvas.getWidth())
                && tilt) {
            matrix.postRotate(angle, point.x, (float) (point.y + y));
            Bitmap rotate = Bitmap.createBitmap(primaryPanel.getWidth(), primaryPanel.getHeight(), primaryPanel.getConfig());
            Canvas canvasRotate = new Canvas(rotate);
            canvasRotate.drawBitmap(primaryPanel, (float) (canvas.getWidth() / 2) - (primaryPanel.getWidth() / 2),
                    (float) ((canvas.getHeight() / 2) + y - (primaryPanel.getHeight() / 2)), null);
            canvas.drawBitmap(rotate, matrix, null);
        } else {
            matrix.postRotate(angle, point.x, point.y);
            // This scratch bitmap takes composedPanel's config, which needs a previous
            // renderElement call to have set it.
            Bitmap rotate = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), composedPanel.getConfig());
            Canvas canvasRotate = new Canvas(rotate);
            canvasRotate.drawBitmap(primaryPanel, (float) x - (primaryPanel.getWidth() / 2), (float) y - (primaryPanel.getHeight() / 2), null);
            canvas.drawBitmap(rotate, matrix, null);
        }
    }

    /**
     * Rounds half up at the given number of decimal places: 3.14159 with 2 places becomes 314.159,
     * then 314, then 3.14, and -2.5 with 0 places gives -2 because Math.round rounds ties upward.
     * Negative places throw, and a product beyond the long range is clamped by Math.round.
     */
    public static double roundTo(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();
        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    /**
     * Paints the text for a TEXT item centred on its first point. parametersOrValue is looked up
     * in the spec and then in valueMap, and the value's type picks the text; later type checks
     * override earlier ones. value is the number computed from the item's write tag and replaces
     * NumberToken and Integer values when it is non-zero; precision sets the decimal places of
     * DecimalValue values.
     */
    public void drawText(MapItem chartItem, AircraftSpec spec, Canvas canvas, double value, String parametersOrValue, int precision) {

        if (chartItem.type.equals(MapItemType.TEXT)) {

            String text = "";
            Object o = spec.byName.get(parametersOrValue);
            if (o == null && valueMap.containsKey(parametersOrValue)) {
                o = valueMap.get(parametersOrValue);
            }

            // A name with no value anywhere shows four dashes.
            if (o == null) {
                text = "----";
            }

            if (o instanceof DecimalValue) {
                // Fixed precision pads with zeros: 2.5 with precision 2 rounds to "2.5", whose one
                // decimal digit gets one "0" added, giving "2.50".
                if (precision != 0) {
                    text = String.valueOf(roundTo(((DecimalValue) o).value, precision));
                    String remainder = text.substring(text.indexOf(".") + 1);
                    if (remainder.length() < precision) {
                        int places = precision - remainder.length();
                        for (int i = 0; i < places; i++) {
                            text += "0";
                        }
                    }
                } else {
                    // Without a precision, up to two decimals are kept, a comma decimal separator
                    // from the default locale becomes a dot, and one zero is added to text shorter
                    // than six characters, so 3.5 shows as "3.50".
                    text = new DecimalFormat("#.##").format(((DecimalValue) o).value);

                    if (text.contains(",")) {
                        text = text.replaceAll(",", ".");
                    }
                    if (text.length() < 6) {
                        text += "0";
                    }

                }
            }

            // A Heading is shown in whole degrees only under the keys "rpm" and "rpm_max"; under
            // any other key it leaves the text empty.
            if ((o instanceof Heading) && (parametersOrValue != null) && (parametersOrValue.equalsIgnoreCase("rpm")
                    || parametersOrValue.equalsIgnoreCase("rpm_max"))) {
                int degrees = ((Heading) o).getDegrees();
                text = String.valueOf(degrees);
            } else if (o instanceof NumberToken) {
                // With no computed number, a NumberToken shows its written form unless that form
                // contains "FL", in which case the plain number is shown; a computed 123.7 is
                // shown as "123".
                if (value == 0) {
                    NumberToken number = (NumberToken) o;
                    if (!number.getWritten().contains("FL") && !number.getWritten().contains("fl")) {
                        text = String.valueOf(number.getWritten());
                    } else {
                        text = String.valueOf(number.value);
                    }
                } else {
                    text = String.valueOf((int) value);
                }
            }
            if (o instanceof String) {
                text = (String) o;
            }

            if (o instanceof DialogString) {
                text = ((DialogString) o).getWritten();
            }
            if (o instanceof TimeOfDay) {
                text = ((TimeOfDay) o).getWritten();
            }

            // Plain doubles, such as the mach value stored in onCreateView, show as "M" and two
            // decimals, so 0.4713 becomes "M 0.47".
            if (o instanceof Double) {
                text = "M " + roundTo((Double) o, 2);
            }
            if (o instanceof AltimeterSetting) {
                String theText = ((AltimeterSetting) o).getWritten();

                text = theText;
            }
            if (o instanceof MapItem) {
                text = ((MapItem) o).name;
            }
            if (o instanceof AirportIdent) {
                text = ((AirportIdent) o).code;
            }
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            // Integers, such as the derived speed and altitude entries, show their own digits
            // unless a computed number is present.
            if (o instanceof Integer) {
                if (value == 0) {
                    text = o.toString();
                } else {
                    text = String.valueOf((int) value);
                }
            }

            paint.setTypeface(Typeface.DEFAULT_BOLD);
            // The item's colour string must be one Color.parseColor accepts, or an
            // IllegalArgumentException is thrown; with no colour the text is white.
            if (chartItem.color != null) {
                paint.setColor(Color.parseColor(chartItem.color));
            } else {
                paint.setColor(Color.WHITE);
            }
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setStrokeWidth(2.5f);

            // priority holds the text size in pixels, with 2.5 when it is 0.
            if (chartItem.priority != 0) {
                paint.setTextSize(chartItem.priority);
            } else {
                paint.setTextSize(2.5f);
            }

            paint.setFakeBoldText(true);
            Rect box = new Rect();
            paint.getTextBounds(text, 0, text.length(), box);

            int height = box.height();

            // A non-zero rotation widens letter spacing by 0.028 em per unit, so 10 gives 0.28 em.
            // In both branches the baseline sits half the measured text height below the point, so
            // the text is roughly centred on it.
            if (chartItem.rotation != 0) {
                paint.setLetterSpacing((float) chartItem.rotation * 0.028f);
                canvas.drawText(text, ((Point2) chartItem.points.get(0)).x, ((Point2) chartItem.points.get(0)).y + (height / 2), paint);
            } else {
                if (chartItem.group != null && !chartItem.group.isEmpty()) {
                    Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);

                    paint2.setTextAlign(Paint.Align.CENTER);
                    paint2.setColor(Color.parseColor(chartItem.group));
                }

                canvas.drawText(text, ((Point2) chartItem.points.get(0)).x, ((Point2) chartItem.points.get(0)).y + (height / 2), paint);
            }
        }
    }

    /**
     * Shows targetBitmap with the saved offset and zoom and returns null when it is given.
     * Otherwise it paints the expected element tinted green and, if set, the wrongly tapped one
     * tinted red onto overlayCanvas, then returns overlayBitmap. The tint is drawn into the cached
     * bitmap in renderedBitmaps itself, so it stays there. Positions subtract the crop's left and
     * top: centre x 300, width 40 and version 100 give 180.
     */
    public Bitmap showOverlay(Bitmap targetBitmap) {
        if (targetBitmap != null) {
            photoView.setImageBitmap(targetBitmap);
            Matrix transform = matrixHelper.getMatrix();
            final float zoom = (float) photoView.getWidth() / (float) panel.height;
            transform.setTranslate(offsetX, offsetY);
            matrixHelper.setScale(zoom);
            transform.postScale(zoom, zoom);
            matrixHelper.setMatrix(transform);
            return null;
        } else if ((firstHit != null) && (secondHit != null)) {
            Bitmap elementMap = renderedBitmaps.get(firstHit.theme);
            Canvas transform = new Canvas(elementMap);
            transform.drawARGB(100, 0, 200, 0);
            overlayCanvas.drawBitmap(elementMap, firstHit.spacing - (elementMap.getWidth() / 2) - panel.version,
                    firstHit.padding - (elementMap.getHeight() / 2) - panel.width, null);
            Bitmap elementMap2 = renderedBitmaps.get(secondHit.theme);
            Canvas transform2 = new Canvas(elementMap2);
            transform2.drawARGB(100, 200, 0, 0);
            overlayCanvas.drawBitmap(elementMap2, secondHit.spacing - (elementMap2.getWidth() / 2) - panel.version,
                    secondHit.padding - (elementMap2.getHeight() / 2) - panel.width, null);
        } else if (firstHit != null) {
            Bitmap elementMap = renderedBitmaps.get(firstHit.theme);
            Canvas transform = new Canvas(elementMap);
            transform.drawARGB(100, 0, 200, 0);
            overlayCanvas.drawBitmap(elementMap, firstHit.spacing - (elementMap.getWidth() / 2) - panel.version,
                    firstHit.padding - (elementMap.getHeight() / 2) - panel.width, null);
        }
        return overlayBitmap;
    }

    /**
     * Prepares the value entry for a "test_panel" prompt once an element is tapped: wires the two
     * direction buttons to onClick, opens the text field and keyboard, and sets the buttons to
     * left/right when the "direction" property says right or left, or to up/down for any other
     * DialogString. It then seeds currentValue from the spec's NumberToken for the element's
     * shortName. Any exception, for example while currentElement is still null, is dropped and
     * leaves the setup partial.
     */
    public void setupTestDirections() {
        if (quizItem.prompt.equalsIgnoreCase("test_panel")) {
            try {
                firstDirectionButton.setOnClickListener(this);
                secondDirectionButton.setOnClickListener(this);
                submitLayout.setVisibility(View.VISIBLE);
                inputText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(inputText, InputMethodManager.SHOW_IMPLICIT);
                panelNameView.setText(currentElement.description);
                Object direction = SpeechState.engine.normalizeDigitWords(quizItem.properties.get("direction"));
                if (direction instanceof DialogString) {
                    if (((DialogString) direction).getWritten().equalsIgnoreCase("right")
                            || ((DialogString) direction).getWritten().equalsIgnoreCase("left")) {
                        firstDirectionButton.setTag("left");
                        secondDirectionButton.setTag("right");

                        firstDirectionButton.setImageResource(R.drawable.ic_left);
                        secondDirectionButton.setImageResource(R.drawable.ic_right);
                    } else {
                        firstDirectionButton.setTag("up");
                        secondDirectionButton.setTag("down");

                        firstDirectionButton.setImageResource(R.drawable.ic_up);
                        secondDirectionButton.setImageResource(R.drawable.ic_down);
                    }
                }
                for (MapItem chartItem : (HashSet<MapItem>) panel.airports) {
                    if (currentElement.name.equalsIgnoreCase(chartItem.name)) {
                        Object value = ((AircraftSpec) quizItem.extras.get(0)).byName.get(currentElement.shortName);
                        if (value instanceof NumberToken) {
                            currentValue = ((NumberToken) value).value;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Handles the two direction buttons from setupTestDirections. With the text field empty it
     * only moves the highlight and records the direction; with text present it also enables
     * submit, darkens the icon and sends the value and direction as the answer.
     */
    @Override
    public void onClick(View v) {

        if (selectedButton != null) {
            selectedButton.setBackground(context.getDrawable(R.drawable.random_button));
        }

        selectedButton = (ImageView) v;

        v.setBackground(context.getDrawable(R.drawable.blue_random_button));

        if ((inputText.getText() != null) && (!inputText.getText().toString().isEmpty())) {
            submitButton.setClickable(true);
            submitButton.setAlpha(1.0f);
        } else {
            selectedDirection = v.getTag().toString();
            return;
        }
        hasInput = true;
        selectedDirection = v.getTag().toString();
        ImageView thisButton = (ImageView) v;
        thisButton.setColorFilter(thisButton.getContext().getResources().getColor(R.color.black),
                android.graphics.PorterDuff.Mode.SRC_ATOP);
        formattedAnswer = formatAnswer(inputText.getText().toString());
        String ans = currentElement.description.replace("_", " ") + " " + formattedAnswer + " " + selectedDirection;
        Message message = uiHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putInt("code", 8);
        bundle.putSerializable("responseOrder", responseOrder);
        bundle.putString("answer", ans);
        message.setData(bundle);
        uiHandler.sendMessage(message);
    }

    /**
     * Draws onto overlayBitmap; created anew on each tap, so showOverlay needs at least one tap
     * before it can tint.
     */
    private Canvas overlayCanvas;
    /**
     * Rendered sub-panel bitmaps keyed by symbol, used to redraw the tapped element over the
     * dimmed overlay.
     */
    private HashMap<String, Bitmap> renderedBitmaps = new HashMap();

    /**
     * Builds the panel picture and wires every control. It derives mach and related speed and
     * altitude values, chooses the panel, draws its canvas and elements with their hit boxes, then
     * either sends a scripted answer or waits for layout to show the cropped view. Finally it
     * installs the tap, submit, text, cancel, keypad and arrow handlers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.digitial_avionics_element, container, false);

        photoView = rootView.findViewById(R.id.layer_1_background);

        descriptionView = rootView.findViewById(R.id.explore_description);
        submitLayout = rootView.findViewById(R.id.submit_text_layout);
        cancelButton = rootView.findViewById(R.id.cancel_input);
        tapDirectionLayout = rootView.findViewById(R.id.tap_direction_layout);
        tapImage = rootView.findViewById(R.id.tap_image);
        editTextLayout = rootView.findViewById(R.id.edit_text_layout);
        gamePadButton = rootView.findViewById(R.id.game_pad);
        padLayout = rootView.findViewById(R.id.pad_layout);
        inputText = rootView.findViewById(R.id.input_text);
        panelNameView = rootView.findViewById(R.id.panel_name);
        submitButton = rootView.findViewById(R.id.submit_input);

        firstDirectionButton = rootView.findViewById(R.id.first_directions);
        secondDirectionButton = rootView.findViewById(R.id.second_direction);

        disclaimerView = rootView.findViewById(R.id.assignment_disclaimer_views);
        leftButton = rootView.findViewById(com.appsflyer.R.id.left);
        rightButton = rootView.findViewById(com.appsflyer.R.id.right);
        upButton = rootView.findViewById(com.appsflyer.R.id.up);
        downButton = rootView.findViewById(R.id.down);

        panelInfoButton = rootView.findViewById(R.id.panel_info);

        photoView.setBackgroundColor(Color.parseColor("#000000"));

        dataStore = llc.planeenglish.planeenglish.Data.ChartDrawer.getInstance(context);

        preferences = context.getSharedPreferences(context.getString(R.string.PE_PREFERENCES), Context.MODE_PRIVATE);

        // The spec must hold a "type" entry; it names the aircraft whose panels are used by
        // default.
        String aircraftType = ((AircraftSpec) quizItem.extras.get(0)).byName.get("type").toString();

        if ((((AircraftSpec) quizItem.extras.get(0)).byName.containsKey("altitude")) && ((AircraftSpec) quizItem.extras.get(0)).byName.containsKey("speed")) {
            Object altValue = ((AircraftSpec) quizItem.extras.get(0)).byName.get("altitude");
            Object speedValue = ((AircraftSpec) quizItem.extras.get(0)).byName.get("speed");
            int altitude = 0;
            int speed = 0;
            if (altValue instanceof NumberToken) {
                altitude = ((NumberToken) altValue).value;
            }
            if (speedValue instanceof NumberToken) {
                speed = ((NumberToken) speedValue).value;
            }
            // The divisor falls with altitude below 35000 and is fixed at 573.0 from there up.
            // Example: altitude 10000 gives 661.2576 - 24 = 637.2576, so speed 300 gives a mach of
            // about 0.471.
            final double c = altitude < 35000
                    ? 661.2576 - ((double) altitude * 0.0024)
                    : 573.0;
            // Worked through to the end, speed 300 at 10000 feet gives about 0.471, stored as a
            // Double, which drawText shows with an "M" prefix. The eight derived speed and
            // altitude entries after it receive the unchanged speed or altitude as Integers.
            double mach = (speed / c);

            ((AircraftSpec) quizItem.extras.get(0)).byName.put("mach", mach);
            ((AircraftSpec) quizItem.extras.get(0)).byName.put("speed_plus_10", speed);
            ((AircraftSpec) quizItem.extras.get(0)).byName.put("speed_plus_20", speed);
            ((AircraftSpec) quizItem.extras.get(0)).byName.put("speed_minus_10", speed);
            ((AircraftSpec) quizItem.extras.get(0)).byName.put("speed_minus_20", speed);
            ((AircraftSpec) quizItem.extras.get(0)).byName.put("altitude_plus_100", altitude);
            ((AircraftSpec) quizItem.extras.get(0)).byName.put("altitude_plus_200", altitude);
            ((AircraftSpec) quizItem.extras.get(0)).byName.put("altitude_minus_100", altitude);
            ((AircraftSpec) quizItem.extras.get(0)).byName.put("altitude_minus_200", altitude);
        }

        if (SpeechState.panelsByView.containsKey(aircraftType)) {
            panelsByName = (HashMap) SpeechState.panelsByView.get(aircraftType);
        }

        if ((quizItem.categories != null) && (!quizItem.categories.isEmpty())) {
            // Built from the first category in voice mode; rebuilt below when an element matches
            // the active panel variable.
            responseOrder = SpeechState.engine.buildResponseOrder(quizItem.categories.get(0), InputMode.VOICE);
        }

        String activePanel = SpeechState.engine.resolveVariable("%panel_test%").text();

        // The preference name has spaces replaced by underscores and is lowercased. "default"
        // picks panels by aircraft type; any other value is used both as the panelsByView key and as
        // the panel key inside it.
        String selectedPanel = preferences.getString(getString(R.string.PREF_VIEW_TYPE), getString(R.string.PREF_VIEWS_DEFAULT)).toLowerCase().replaceAll(" ", "_");
        if (selectedPanel.equalsIgnoreCase("default")) {
            panelsByName = (HashMap) SpeechState.panelsByView.get(aircraftType);
            // With no panels for the aircraft type, the first entry of panelsByView in HashMap
            // iteration order is used, and that order is not defined.
            if (panelsByName == null) {
                HashMap thisMap = SpeechState.panelsByView;
                if (thisMap != null && !thisMap.isEmpty()) {
                    HashMap<String, HashMap> disclaimer_prefs = thisMap;
                    String firstKey = disclaimer_prefs.entrySet().iterator().next().getKey();
                    panelsByName = (HashMap) SpeechState.panelsByView.get(firstKey);
                }
            }
            panel = panelsByName.get(aircraftType);
        } else {
            panelsByName = (HashMap) SpeechState.panelsByView.get(selectedPanel);
            panel = panelsByName.get(selectedPanel);
        }

        if ((quizItem.prompt != null) && (quizItem.prompt.equalsIgnoreCase("test_panel"))) {
            disclaimerView.setVisibility(View.VISIBLE);
        }

        // A non-empty ipMap from the panel becomes the fallback value source for drawPanel and
        // drawText.
        if (!panel.ipMap.isEmpty()) {
            valueMap = panel.ipMap;
        }
        for (MapItem chartItem : (HashSet<MapItem>) panel.airports) {
            // When an element's symbol equals the resolved "%panel_test%" variable (and that
            // variable has not stayed as the literal name), the variable is set to the element's
            // description and the response order is built again with it.
            if ((chartItem.symbol != null) && (!activePanel.equalsIgnoreCase("panel_test")) && (chartItem.symbol.equalsIgnoreCase(activePanel))) {
                SpeechState.engine.setVariable("panel_test", chartItem.description);
                responseOrder = SpeechState.engine.buildResponseOrder(quizItem.categories.get(0), InputMode.VOICE);
            }
            // Each CANVAS item creates panelBitmap at its image's size, so with several such items
            // the last one met is kept; tagged canvases go through drawPanel with absolute
            // translations.
            if (chartItem.type == MapItemType.CANVAS) {
                String canvasPath = SpeechState.resourcePaths.get(panel.nameIndex.get(chartItem.remarks));
                Objects.requireNonNull(canvasPath);
                Bitmap baseImage = BitmapFactory.decodeFile(canvasPath);
                panelBitmap = Bitmap.createBitmap(baseImage.getWidth(), baseImage.getHeight(), baseImage.getConfig());

                panelCanvas = new Canvas(panelBitmap);
                if (!chartItem.tags.isEmpty()) {
                    ChartData layerData = new ChartData();
                    layerData.airports.add(chartItem);
                    layerData.sectionalName = chartItem.symbol;
                    drawPanel(layerData, panelCanvas, baseImage, false, true);
                } else {
                    panelCanvas.drawBitmap(baseImage, (panelCanvas.getWidth() / 2) - (baseImage.getWidth() / 2),
                            (panelCanvas.getHeight() / 2) - (baseImage.getHeight() / 2), null);
                }
            }
        }
        //now overlay everything else
        ArrayList<MapItem> chartElements = new ArrayList<>(panel.airports);

        // Ascending size order again paints larger elements over smaller ones, the same priority
        // the tap handler uses to choose between overlapping boxes.
        Collections.sort(chartElements, (o1, o2) -> Integer.compare(o1.size, o2.size));

        for (MapItem chartItem : chartElements) {
            // Every element whose symbol names a sub-panel is rendered, cached and given a hit
            // box; one that renderElement declines gets neither, so it cannot be tapped.
            if (panelsByName.get(chartItem.symbol) != null) {
                Bitmap bitmap = renderElement(panelsByName.get(chartItem.symbol));
                if (bitmap == null) {
                    continue;
                }
                renderedBitmaps.put(chartItem.symbol, bitmap);
                addHitArea(bitmap, chartItem);
                if ((panelBitmap.getWidth() == bitmap.getWidth()) && (panelBitmap.getHeight() == bitmap.getHeight())) {
                    panelCanvas.drawBitmap(bitmap, (panelBitmap.getWidth() / 2) - (bitmap.getWidth() / 2),
                            (panelBitmap.getHeight() / 2) - (bitmap.getHeight() / 2), null);
                } else {
                    panelCanvas.drawBitmap(bitmap, ((Point2) chartItem.points.get(0)).x - (bitmap.getWidth() / 2), ((Point2) chartItem.points.get(0)).y - (bitmap.getHeight() / 2), null);
                }
            }
            // IMAGE items are drawn centred on the panel when they have no points, otherwise
            // centred on their first point.
            if (chartItem.type == MapItemType.IMAGE) {
                String imagePath = SpeechState.resourcePaths.get(panel.nameIndex.get(chartItem.remarks));
                Objects.requireNonNull(imagePath);
                Bitmap image = BitmapFactory.decodeFile(imagePath);
                if ((chartItem.points == null) || chartItem.points.isEmpty()) {
                    panelCanvas.drawBitmap(image, (panelBitmap.getWidth() / 2) - (image.getWidth() / 2),
                            (panelBitmap.getHeight() / 2) - (image.getHeight() / 2), null);
                } else {
                    panelCanvas.drawBitmap(image, ((Point2) chartItem.points.get(0)).x - (image.getWidth() / 2), ((Point2) chartItem.points.get(0)).y - (image.getHeight() / 2), null);
                }
            }
        }
        ViewTreeObserver observer = photoView.getViewTreeObserver();
        matrixHelper = new ZoomController(photoView);
        String testString = quizItem.extra;
        // A non-empty quizItem.extra sends that answer straight away, marked didScript. The layout
        // listener below is then not registered, so the cropped view is not set up here.
        if ((testString != null) && (!testString.isEmpty())) {
            //programmatically select item
            Message message = uiHandler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putString("answer", quizItem.extra);
            bundle.putBoolean("didScript", true);
            bundle.putInt("code", 8);
            bundle.putSerializable("responseOrder", responseOrder);
            message.setData(bundle);
            uiHandler.sendMessage(message);
        } else if (observer.isAlive()) {
            Bitmap finalBitmap = this.panelBitmap;
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try {
                        // ensure we are not called again
                        photoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // Crops the composed panel to the area given by panel.version and
                        // panel.width (left, top) and panel.ordinal and panel.index (width,
                        // height); createBitmap throws for an area outside the bitmap, and the
                        // catch below then leaves the view without an image.
                        Bitmap thisImage = Bitmap.createBitmap(finalBitmap, panel.version, panel.width,
                                panel.ordinal, panel.index);

                        // The view offset is the crop origin minus count and total: version 100
                        // and count 20 give 80.
                        int startX = panel.version - panel.count;
                        int startY = panel.width - panel.total;
                        photoView.setImageBitmap(thisImage);
                        photoView.post(() -> {
                            Matrix transform = matrixHelper.getMatrix();
                            final float zoom = (float) photoView.getWidth() / (float) panel.height;

                            transform.setTranslate(startX, startY);
                            matrixHelper.setScale(zoom);
                            transform.postScale(zoom, zoom);
                            matrixHelper.setMatrix(transform);
                        });

                    } catch (Exception e) {
                    }
                }

            });
        }

        if (quizItem.prompt != null) {
            if (mode == 1) {
                animateZoomOut(tapDirectionLayout, tapImage, photoView);
            }
        }

        // Tapping the hint layer removes it and lets the photo view receive clicks.
        tapDirectionLayout.setOnClickListener(view -> {
            tapDirectionLayout.setVisibility(View.GONE);
            photoView.setClickable(true);
        });

        // Handles a tap on the panel, but only with a prompt, touch enabled and the value entry
        // closed. The touch point goes through the inverse of the view matrix into the cropped
        // image, then the crop origin is added to get full-panel pixels: zoom 2 and translation
        // -20 map screen x 200 to 120, and version 100 makes it 220.
        matrixHelper.setOnPointListener((v, x, y) -> {
            descriptionView.setVisibility(View.GONE);
            if (((quizItem.prompt != null) && (touchEnabled)) && (submitLayout.getVisibility() == View.GONE)) {
                Matrix inverseMatrix = new Matrix();
                Matrix transformMatrix = matrixHelper.getMatrix();
                transformMatrix.invert(inverseMatrix);
                float[] transformedVector = {x, y};
                inverseMatrix.mapPoints(transformedVector);
                float xTranslation = transformedVector[0];
                float yTranslation = transformedVector[1];
                // Each tap starts a fresh dimmed copy of the cropped panel; the chosen element is
                // redrawn undimmed on top of it so it stands out.
                overlayBitmap = Bitmap.createBitmap(panelBitmap, panel.version, panel.width,
                        panel.ordinal, panel.index);
                overlayCanvas = new Canvas(overlayBitmap);
                overlayCanvas.drawARGB(200, 0, 0, 0);
                offsetX = panel.version - panel.count;
                offsetY = panel.width - panel.total;

                // This local list shadows the field; it keeps the boxes that contain the point,
                // bounds included.
                ArrayList<Style> hitAreas = new ArrayList<>();
                for (Style hitArea : this.hitAreas) {
                    float theX = panel.version + xTranslation;
                    if ((theX < hitArea.maxWidth) || (theX > hitArea.maxHeight)) {
                        continue;
                    }
                    float theY = panel.width + yTranslation;
                    if ((theY < hitArea.minWidth) || (theY > hitArea.minHeight)) {
                        continue;
                    }
                    hitAreas.add(hitArea);

                }
                // After sorting by size the last box is the largest size, which is also the one
                // painted on top; a size 3 element inside a size 1 element wins.
                Collections.sort(hitAreas, (o1, o2) -> Integer.compare(o1.lineCount, o2.lineCount));
                if (!hitAreas.isEmpty()) {
                    Style hitArea = hitAreas.get(hitAreas.size() - 1);
                    // In "explore_panel" mode the element's description and long text are shown as
                    // HTML above the panel.
                    if ((hitArea.layout.description != null) && (hitArea.layout.longName != null)
                            && (quizItem.prompt != null)
                            && (quizItem.prompt.equalsIgnoreCase("explore_panel"))) {
                        descriptionView.setVisibility(View.VISIBLE);
                        String htmlString = "<b>" + hitArea.layout.description + ":</b> \n" + hitArea.layout.longName;
                        descriptionView.setText(Html.fromHtml(htmlString));
                    }
                    Bitmap target = renderedBitmaps.get(hitArea.theme);
                    overlayCanvas.drawBitmap(target, hitArea.spacing - (target.getWidth() / 2) - panel.version,
                            hitArea.padding - (target.getHeight() / 2) - panel.width, null);
                    // The expected element's written name comes from the first category; it stays
                    // empty when there is none, and then no tap can be right.
                    String expectedElement = "";
                    if ((quizItem.categories.size() > 0) && (quizItem.categories.get(0) != null)) {
                        expectedElement = SpeechState.engine.render(quizItem.categories.get(0), FacilityRecord.TextVariant.WRITTEN);
                    }
                    currentElement = hitArea.layout;
                    String theme = "";
                    if (hitArea.theme != null) {
                        theme = hitArea.theme.replaceAll("_", " ");
                    } else if (currentElement.description != null) {
                        theme = currentElement.description.replaceAll("_", " ");
                    }

                    Message message = uiHandler.obtainMessage();
                    Bundle bundle = new Bundle();

                    // Test-panel taps send no code, since their answer is sent later with the
                    // entered value; every other prompt gets code 8.
                    if (!quizItem.prompt.equalsIgnoreCase("test_panel")) {
                        bundle.putInt("code", 8);
                    }

                    bundle.putSerializable("responseOrder", responseOrder);
                    // Scans every hit box, not only those under the tap, for the expected element;
                    // the last match in list order becomes firstHit.
                    for (Style thisHit : this.hitAreas) {
                        String elementName = thisHit.layout.description;
                        if (elementName != null) {
                            elementName = elementName.replaceAll("_", " ");
                        } else {
                            elementName = thisHit.theme.replaceAll("_", " ");
                        }
                        if (elementName.equalsIgnoreCase(expectedElement)) {
                            firstHit = thisHit;
                        }
                    }
                    // A tap is right when the tapped box's theme, or its description when the
                    // theme is null, matches the expected name with underscores read as spaces; a
                    // wrong tap is kept as secondHit for the red tint.
                    if (expectedElement.equalsIgnoreCase(theme)) {
                        bundle.putString("answer", "1");
                    } else {
                        secondHit = hitArea;
                        bundle.putString("answer", "0");
                    }

                    setupTestDirections();

                    message.setData(bundle);
                    uiHandler.sendMessage(message);
                }
                // The overlay is shown even when no box was hit, leaving the panel only dimmed.
                photoView.setImageBitmap(overlayBitmap);
                Matrix transform = matrixHelper.getMatrix();
                final float zoom = (float) photoView.getWidth() / (float) panel.height;
                transform.setTranslate(offsetX, offsetY);
                matrixHelper.setScale(zoom);
                transform.postScale(zoom, zoom);
                matrixHelper.setMatrix(transform);

            }
        });

        // Opens a dialog with the current element's long text, or the layout's default text when
        // no element is chosen or it has none.
        panelInfoButton.setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
            View dialogView = getLayoutInflater().inflate(R.layout.technical_details_dialog, null);
            TextView detailsText = dialogView.findViewById(R.id.technical_details_text);
            detailsText.setTextSize(15.0f);
            if (currentElement != null && currentElement.longName != null && !currentElement.longName.isEmpty()) {
                detailsText.setText(currentElement.longName);
            }
            builder.setView(dialogView);
            builder.setPositiveButton(context.getString(R.string.dialog_close), (dialog, which) -> infoDialog.cancel());
            infoDialog = builder.create();
            infoDialog.getWindow().setBackgroundDrawable(context.getDrawable(R.drawable.rounded_rectangle));
            infoDialog.setCancelable(true);
            infoDialog.show();
        });

        // Submitting needs some text: the value is applied to the panel, the entry and keyboard
        // are closed, and code 10 is sent without an answer.
        submitButton.setOnClickListener(view -> {
            if ((inputText.getText() != null) && (!inputText.getText().toString().isEmpty())) {
                applyPanelTransform();
                submitLayout.setVisibility(View.GONE);
                ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(inputText.getWindowToken(), 0);
                Message message = uiHandler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putInt("code", 10);
                message.setData(bundle);
                uiHandler.sendMessage(message);
            }
        });

        inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Typing sends an answer only after a direction has been picked; formattedAnswer
                // is refreshed either way.
                if (!selectedDirection.isEmpty()) {
                    submitButton.setClickable(true);
                    submitButton.setAlpha(1.0f);
                    hasInput = true;
                    formattedAnswer = formatAnswer(inputText.getText().toString());
                    String ans = currentElement.description.replace("_", " ") + " " + formattedAnswer + " " + selectedDirection;
                    Message message = uiHandler.obtainMessage();
                    Bundle bundle = new Bundle();
                    bundle.putInt("code", 8);
                    bundle.putSerializable("responseOrder", responseOrder);
                    bundle.putString("answer", ans);
                    message.setData(bundle);
                    uiHandler.sendMessage(message);
                } else {
                    formattedAnswer = formatAnswer(inputText.getText().toString());
                }
                // Text that is not an integer, such as "12.5", leaves currentValue unchanged.
                try {
                    currentValue = Integer.parseInt(inputText.getText().toString());
                } catch (Exception e) {
                }
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                // Once input has been accepted, every later edit keeps the submit button enabled.
                if (hasInput) {
                    submitButton.setClickable(true);
                    submitButton.setAlpha(1.0f);
                }
            }
        });

        // Cancelling closes the entry and keyboard without writing the value.
        cancelButton.setOnClickListener(view -> {
            submitLayout.setVisibility(View.GONE);
            ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(inputText.getWindowToken(), 0);
        });

        inputText.setOnBackPressListener(() -> submitLayout.setVisibility(View.GONE));

        // Toggles between the arrow pad and the soft keyboard; the icon always shows the mode a
        // press will switch to.
        gamePadButton.setOnClickListener(view -> {
            if (padLayout.getVisibility() == View.GONE) {
                ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(inputText.getWindowToken(), 0);
                gamePadButton.setImageDrawable(getResources().getDrawable(R.drawable.keyboard));
                padLayout.setVisibility(View.VISIBLE);
                return;
            }
            inputText.requestFocus();
            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(inputText, InputMethodManager.SHOW_IMPLICIT);
            gamePadButton.setImageDrawable(getResources().getDrawable(R.drawable.game_pad));
            padLayout.setVisibility(View.GONE);
        });

        // The arrow pad adjusts the value in steps through selectDirection instead of typing.
        upButton.setOnClickListener(view -> selectDirection(upButton));
        downButton.setOnClickListener(view -> selectDirection(downButton));
        rightButton.setOnClickListener(view -> selectDirection(rightButton));
        leftButton.setOnClickListener(view -> selectDirection(leftButton));

        return rootView;
    }

    /**
     * Leaves context unset and mode 0.
     */
    public DigitalElementFragment() {

    }

}
