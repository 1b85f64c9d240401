/*
 * Shows a chart image as an interactive quiz map. On view creation it decodes a base chart from a
 * file path, may merge an overlay chart, renders the quiz item's extra elements onto it, applies
 * background, scaling, rotation and mirroring, and wires zoom, tap and touch listeners. Touches
 * are mapped back into bitmap coordinates and hit-tested against element boxes stored in
 * elementsByName; each hit updates the chosen, selected and pending answer lists and posts an
 * answer code to the UI handler. Flashing elements get two pre-rendered images that
 * CountDownTimers swap until onDestroyView cancels them, and renderMap redraws the marked result.
 */
package app.compass;

import app.model.AircraftSpec;
import app.model.Airport;
import app.model.Assignment;
import app.model.ChartData;
import app.model.DialogString;
import app.model.FacilityRecord;
import app.model.Heading;
import app.model.InputMode;
import app.model.MapItem;
import app.model.NumberToken;
import app.model.Point2;
import app.model.ScenarioState;
import app.model.Segment;
import app.model.Style;
import app.generator.SpeechState;
import app.generator.SpokenText;
import app.zoom.ZoomController;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.github.chrisbanes.photoview.PhotoView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import llc.planeenglish.planeenglish.R;
import llc.planeenglish.planeenglish.Data.ImageUtils;

/**
 * quizItem and uiHandler are used here without being declared, so they come from BaseQuizFragment;
 * MapLayoutListener also reads several fields directly from the same package.
 */
public class StaticMapFragment extends BaseQuizFragment {
    /**
     * Chart decoded in onViewCreated from resourcePath; MapLayoutListener only sends its code 11
     * message when this is non-null, and text() recycles it.
     */
    protected Bitmap baseBitmap;
    /**
     * Kept between drawOverlay calls when an answer name is given, so earlier highlights and
     * labels stay drawn; otherwise it is rebuilt from the bitmap passed in.
     */
    protected Bitmap scratchBitmap;
    private ConstraintLayout tapLayout;
    private ImageView tapImageView;
    /**
     * Created in onViewCreated around mapView; its matrix maps bitmap coordinates to screen
     * coordinates, which the touch listener inverts.
     */
    private ZoomController zoomController;
    /**
     * Decoded only when mapConfig has both an overlay and an aircraft; it is then merged into
     * mapBitmap by the chart drawer.
     */
    protected Bitmap overlayBitmap;
    private ConstraintLayout backgroundLayout;
    protected PhotoView backgroundView;
    private ScenarioState mapDataSource;
    private Assignment mapConfig;
    /**
     * Shared chart drawer from ChartDrawer.getInstance; it renders elements onto bitmaps and
     * supplies element icons through bitmapsByKey.
     */
    llc.planeenglish.planeenglish.Data.ChartDrawer bitmapCache;
    private int pendingCount = 0;

    /**
     * The bitmap actually shown and hit-tested: it starts as baseBitmap and is replaced by the
     * overlay or static rendering in onViewCreated.
     */
    protected Bitmap mapBitmap;
    private int scaleFactor = 1;
    /**
     * Degrees taken from a rotateMap element; applied to the view and sent with code 11 messages.
     */
    private int rotation = 0;
    public boolean touchEnabled=true;
    /**
     * Expected answers concatenated in category order; an all_ordered quiz compares it against the
     * joined chosenAnswers.
     */
    private String answerKey = "";
    /**
     * Set from the summary, else mapConfig.airport, and overridden by a non-null title; it picks
     * the background, scale type and whether the map is refitted after layout.
     */
    private String mapType;
    private String resourcePath;
    /**
     * A value of 1 makes onViewCreated run the zoom-out animation over the tap hint.
     */
    private int mode = 0;
    /**
     * Keyed by element status; each Style holds the icon's hit box, centre point and insertion
     * order.
     */
    private HashMap<String, Style> elementsByName = new HashMap<>();
    /**
     * Incremented on each hit before drawOverlay, and overwritten by drawIndexLabel and
     * drawOverlay; it is the number shown on a label.
     */
    private int clickCount = 0;
    protected PhotoView mapView;
    /**
     * Label positions keyed by the number drawn, written by drawIndexLabel.
     */
    private HashMap<Integer, Point2> labelsByIndex = new HashMap<>();
    private Context context;


    /**
     * Turns an element whose quinary is "flashing" into a Segment with two alternate renderings;
     * every other element is left untouched. Placeholders containing % are resolved through
     * mapConfig.cache, so tertiary ends up as the flash length in seconds and values[0] and
     * values[1] as the written names of the two states. mapBitmap must already be set, since its
     * size and config shape the renderings.
     */
    public void addFlashElement(AircraftSpec claim) {
        if (claim.quinary != null && claim.quinary.toString().equalsIgnoreCase("flashing")) {
            // A NumberToken from the cache is turned into a double so the Double cast when
            // building the Segment succeeds.
            if (claim.tertiary instanceof String && claim.tertiary.toString().contains("%")) {
                claim.tertiary = mapConfig.cache.get(SpokenText.toCleanString(claim.tertiary));
                if (claim.tertiary instanceof NumberToken)
                    claim.tertiary = ((double) ((NumberToken) claim.tertiary).value);
            }
            // BigDecimal is converted for the same reason: the Segment constructor call casts
            // tertiary to Double.
            if (claim.tertiary instanceof BigDecimal)
                claim.tertiary = ((BigDecimal) claim.tertiary).doubleValue();
            if (claim.values[0].toString().contains("%"))
                claim.values[0] = ((DialogString) mapConfig.cache.get(SpokenText.toCleanString(claim.values[0]))).getWritten();
            if (claim.values[1].toString().contains("%"))
                claim.values[1] = ((DialogString) mapConfig.cache.get(SpokenText.toCleanString(claim.values[1]))).getWritten();
            Segment segment = new Segment(new AircraftSpec(claim, (String) claim.values[0]), new AircraftSpec(claim, (String) claim.values[1]), (Double) claim.tertiary);
            // A name already used as a key gets a "2" suffix so a second segment sharing a state
            // name does not overwrite the first one's image; e.g. a second segment starting at "A"
            // stores its start image under "A2".
            if (generatedBitmaps.containsKey((String) claim.values[0]))
                segment.label = (String) claim.values[0] + "2";
            else
                segment.label = (String) claim.values[0];

            if (generatedBitmaps.containsKey((String) claim.values[1]))
                segment.kind = (String) claim.values[1] + "2";
            else
                segment.kind = (String) claim.values[1];
            // Both bitmaps start blank, so each rendering holds only its single element and can be
            // layered over the map as a transparent view.
            Bitmap startBitmap = Bitmap.createBitmap(mapBitmap.getWidth(), mapBitmap.getHeight(), mapBitmap.getConfig());
            Bitmap endBitmap = Bitmap.createBitmap(mapBitmap.getWidth(), mapBitmap.getHeight(), mapBitmap.getConfig());
            ArrayList startElements = new ArrayList();
            ArrayList endElements = new ArrayList();
            startElements.add(segment.start);
            endElements.add(segment.end);

            // renderStatic gets no chart data here, only the one element to draw.
            generatedBitmaps.put(segment.label, bitmapCache.renderStatic(startBitmap, null, startElements, true));
            generatedBitmaps.put(segment.kind, bitmapCache.renderStatic(endBitmap, null, endElements, true));
            flashElements.add(segment);
        }
    }

    public StaticMapFragment(FacilityRecord ftq, ScenarioState scenarioState, Assignment ftq2, Handler iHandler, int iMode, Context attachedContext) {
        super(ftq, iHandler);
        mapDataSource = scenarioState;
        mapConfig = ftq2;
        mode = iMode;
        this.context = attachedContext;
    }

    /**
     * These static accessors let MapLayoutListener read private fields of the fragment.
     */
    static ZoomController getZoomController(StaticMapFragment fragment) {
        return fragment.zoomController;
    }

    static String getResourcePath(StaticMapFragment fragment) {
        return fragment.resourcePath;
    }

    static String getMapType(StaticMapFragment fragment) {
        return fragment.mapType;
    }

    static int getRotation(StaticMapFragment fragment) {
        return fragment.rotation;
    }

    /**
     * Built from the first category only, in voice mode, and forwarded with every code 8 message.
     */
    protected ArrayList responseOrder;

    /**
     * Dims the view behind the map and draws the tapped icon onto the scratch bitmap,
     * numbering the chosen answers.
     */
    public Bitmap drawOverlay(Bitmap resultBitmap, Bitmap mapBit, Style style, String answerName) {
        // A view-sized black wash with alpha 200 of 255 is placed in backgroundView, behind the
        // map.
        Bitmap bitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas greyCanvas = new Canvas(bitmap);
        greyCanvas.drawARGB(200, 0, 0, 0);
        backgroundView.setImageBitmap(bitmap);
        Canvas overlayCanvas;
        // A fresh scratch copy over the light primary colour is made when there is no answer name
        // or no scratch bitmap yet; with no answer name the copy is also darkened, so each tap
        // starts from a dimmed map.
        if (answerName == null || answerName.isEmpty() || scratchBitmap == null) {
            /**
             * here, draw a scratch bitmap, then draw a grey bitmap over without drawing anything else
             */
            scratchBitmap = null;
            scratchBitmap = Bitmap.createBitmap(resultBitmap.getWidth(), resultBitmap.getHeight(), resultBitmap.getConfig());
            overlayCanvas = new Canvas(scratchBitmap);
            overlayCanvas.drawColor(getResources().getColor(R.color.lightPrimary));
            overlayCanvas.drawBitmap(resultBitmap, 0, 0, null);
            if (answerName == null || answerName.isEmpty()) {
                overlayCanvas.drawARGB(200, 0, 0, 0);
            }

        } else {
            overlayCanvas = new Canvas(scratchBitmap);
        }

        // The icon is centred on the style's spacing and padding point; e.g. a 40 px square icon
        // at (300, 200) is drawn from (280, 180).
        overlayCanvas.drawBitmap(mapBit, (style).spacing - mapBit.getWidth() / 2, (style).padding - mapBit.getHeight() / 2, null);
        if (style.alignment.fallback != null) {
            bitmapCache.drawTextBlock(style.alignment.award, style.alignment.keys, overlayCanvas, (Point2) style.alignment.fallback, null);
        }
        // With an answer name and a theme not yet chosen, one label is drawn with the current
        // clickCount. If the theme is already chosen, clickCount becomes its position and every
        // answer chosen after it is relabelled with its own index; e.g. with chosenAnswers A, B, C
        // and B tapped, clickCount becomes 1 and C is labelled 2.
        if (answerName != null && !answerName.isEmpty() && !chosenAnswers.contains(style.theme)) {
            drawIndexLabel(overlayCanvas, style, -1);
        } else if (chosenAnswers.contains(style.theme)) {
            boolean xx = false;
            for (int i = 0; i < chosenAnswers.size(); i++) {
                if (xx) {
                    drawIndexLabel(overlayCanvas, (Style) elementsByName.get(chosenAnswers.get(i)), i);
                }
                if (chosenAnswers.get(i).equalsIgnoreCase(style.theme)) {
                    clickCount = i;
                    xx = true;
                }
            }
        }
        return scratchBitmap;
    }

    /**
     * Draws a grey 15 px circle with a bold number at the style's point and records the point in
     * labelsByIndex. An index of -1 keeps the current clickCount; any other index replaces
     * clickCount before drawing.
     */
    public void drawIndexLabel(Canvas canvas, Style style, int index) {
        Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(getContext().getColor(R.color.lightGrey));
        canvas.drawCircle((style).spacing, (style).padding, 15, circlePaint);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(getContext().getColor(R.color.black));
        textPaint.setTextSize(25);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        Rect bounds = new Rect();

        // Measure the height of the text for vertical centering
        if (index != -1)
            clickCount = index;
        textPaint.getTextBounds(String.valueOf(clickCount), 0, String.valueOf(clickCount).length(), bounds);
        int textHeight = bounds.height();
        // The baseline drops by half the text height; e.g. digits 18 px tall get a baseline 9 px
        // below the circle centre.
        canvas.drawText(String.valueOf(clickCount), (style).spacing, (style).padding + textHeight / 2, textPaint);
        labelsByIndex.put(clickCount, new Point2(clickCount, null, (style).spacing, (style).padding, null));

    }

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse, before either
     * view is changed.
     */
    public void applyBackgroundColor(String color) {
        backgroundLayout.setBackgroundColor(Color.parseColor(color));
        mapView.setBackgroundColor(Color.parseColor(color));
    }


    /**
     * Segments in the order addFlashElement registered them.
     */
    private ArrayList<Segment> flashElements = new ArrayList<>();
    /**
     * Start and end images keyed by each segment's label and kind.
     */
    private HashMap<String, Bitmap> generatedBitmaps = new HashMap<>();
    /**
     * Views added to backgroundLayout, keyed the same way as generatedBitmaps.
     */
    private HashMap<String, ImageView> imageViews = new HashMap<>();
    /**
     * Kept so onDestroyView can cancel every timer.
     */
    private ArrayList<CountDownTimer> flashTimers = new ArrayList<>();

    /**
     * Does nothing when no flash images exist. The first pass adds a full-size view per segment
     * showing its start image, hides the end view if one exists, and sets index 1 to mean the
     * start image is showing; the second pass starts one timer per segment.
     */
    public void startFlashing() {
        if (!generatedBitmaps.isEmpty()) {
            for (Segment segment : flashElements) {
                ImageView imageView = new ImageView(context);
                imageView.setImageBitmap((Bitmap) generatedBitmaps.get(segment.label));
                imageView.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));
                backgroundLayout.addView(imageView);
                imageViews.put(segment.label, imageView);
                if (imageViews.containsKey(segment.kind))
                    ((ImageView) imageViews.get(segment.kind)).setVisibility(View.GONE);

                imageView.setVisibility(View.VISIBLE);
                imageView.setElevation(100);
                segment.index = 1;

            }
            // each timer swaps the segment's two images and restarts itself
            for (Segment segment : flashElements) {
                try {
                    // The multiply applies before the cast, so fractional seconds are kept: a
                    // length of 1.5 gives 1500 ms. onTick does nothing, so the 5000 ms interval
                    // has no effect. Exceptions from timer setup are ignored for that segment.
                    CountDownTimer countDownTimer = new CountDownTimer((long) (segment.length * 1000), 5000) {
                        public void onTick(long millisUntilFinished) {}

                        // Index 1 means the start image is showing, so the end view is shown and
                        // the start view hidden; index 0 does the reverse. A view for the other
                        // image is created and added on its first use and reused afterwards.
                        public void onFinish() {
                            ImageView imageView = new ImageView(context);
                            if (segment.index == 1) {
                                if (imageViews.containsKey(segment.kind)) {
                                    imageView = ((ImageView) imageViews.get(segment.kind));
                                } else {
                                    imageView.setImageBitmap((Bitmap) generatedBitmaps.get(segment.kind));
                                    imageView.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));
                                    backgroundLayout.addView(imageView);
                                    imageViews.put(segment.kind, imageView);
                                }

                                if (imageViews.containsKey(segment.label))
                                    ((ImageView) imageViews.get(segment.label)).setVisibility(View.GONE);
                                imageView.setVisibility(View.VISIBLE);
                                // Elevation 100 lifts the shown image above sibling views with
                                // lower elevation.
                                imageView.setElevation(100);
                                segment.index = 0;
                            } else {
                                if (imageViews.containsKey(segment.label)) {
                                    imageView = ((ImageView) imageViews.get(segment.label));
                                } else {
                                    imageView.setImageBitmap((Bitmap) generatedBitmaps.get(segment.label));
                                    imageView.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));
                                    backgroundLayout.addView(imageView);
                                    imageViews.put(segment.label, imageView);
                                }

                                if (imageViews.containsKey(segment.kind))
                                    ((ImageView) imageViews.get(segment.kind)).setVisibility(View.GONE);
                                imageView.setVisibility(View.VISIBLE);
                                imageView.setElevation(100);
                                segment.index = 1;
                            }
                            // Restarting the same timer makes the swap repeat every length seconds
                            // until onDestroyView cancels it; e.g. a length of 1.5 alternates the
                            // images every 1.5 s.
                            start();
                        }
                    };
                    flashTimers.add(countDownTimer);
                    countDownTimer.start();
                } catch (Exception e) {
                }

            }
        }


    }


    /**
     * With a bitmap given, shows it over a dark backdrop and returns null.
     * Otherwise draws the answer markers onto a dimmed copy of the map and shows it.
     */
    public Bitmap renderMap(Bitmap mapBit, String code) {
        Canvas canvas;
        Bitmap result, icon;
        if (mapBit != null) {
            // The dark wash is sized to the view, not to the bitmap, and fills backgroundView.
            result = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), mapBit.getConfig());
            canvas = new Canvas(result);
            canvas.drawARGB(200, 0, 0, 0);
            backgroundView.setImageBitmap(result);
            mapView.setImageBitmap(mapBit);
            return null;
        } else {
            // A copy of mapBitmap over the light primary colour, then darkened by a black wash of
            // alpha 200.
            result = Bitmap.createBitmap(mapBitmap.getWidth(), mapBitmap.getHeight(), mapBitmap.getConfig());
            canvas = new Canvas(result);
            canvas.drawColor(getResources().getColor(R.color.lightPrimary));
            canvas.drawBitmap(mapBitmap, 0, 0, null);
            canvas.drawARGB(200, 0, 0, 0);
        }
        // For all_ordered, a chosen answer at a position where answerOrder differs, or past
        // answerOrder's end, moves from selected to pending; e.g. answerOrder A, B with chosen B,
        // A makes both pending.
        if (quizItem.answer != null && quizItem.answer.equalsIgnoreCase("all_ordered")) {
            for (int i = 0; i < chosenAnswers.size(); i++) {
                if (i < answerOrder.size() && !chosenAnswers.get(i).equalsIgnoreCase(answerOrder.get(i))) {
                    selectedAnswers.remove(chosenAnswers.get(i));
                    if (!pendingAnswers.contains(chosenAnswers.get(i)))
                        pendingAnswers.add(chosenAnswers.get(i));
                } else if (i >= answerOrder.size() && !pendingAnswers.contains(chosenAnswers.get(i))) {
                    selectedAnswers.remove(chosenAnswers.get(i));
                    pendingAnswers.add(chosenAnswers.get(i));
                }
            }
        }
        // Every selected answer's icon is drawn at full strength over the dimmed map.
        for (String tick : selectedAnswers) {
            Style style = (Style) elementsByName.get(tick);
            icon = (Bitmap) bitmapCache.bitmapsByKey.get(((Style) style).alignment.status);
            canvas.drawBitmap(icon, ((Style) style).spacing - (icon).getWidth() / 2, ((Style) style).padding - (icon).getHeight() / 2, null);
        }
        // With code "0", the last pending answer is the one highlighted, so its icon is drawn at
        // full strength too.
        if (code.equalsIgnoreCase("0") && pendingAnswers != null && !pendingAnswers.isEmpty()) {
            String highlightedElement = pendingAnswers.get(pendingAnswers.size() - 1);
            Style style = (Style) elementsByName.get(highlightedElement);
            icon = (Bitmap) bitmapCache.bitmapsByKey.get(((Style) style).alignment.status);
            canvas.drawBitmap(icon, ((Style) style).spacing - (icon).getWidth() / 2, ((Style) style).padding - (icon).getHeight() / 2, null);

        }
        // The last pending answer gets a 50 by 50 cancel icon 10 px left of and 30 px above the
        // base icon's corner when the quiz has an answer mode, or a red tint at alpha 150
        // otherwise.
        if (pendingAnswers != null && !pendingAnswers.isEmpty() && code.equalsIgnoreCase("0")) {
            String highlightedElement = pendingAnswers.get(pendingAnswers.size() - 1);
            Style style = (Style) elementsByName.get(pendingAnswers.get(pendingAnswers.size() - 1));
            if (quizItem.answer != null && !quizItem.answer.isEmpty()) {
                icon = ImageUtils.decodeScaledResource(context.getResources(), R.drawable.ic_cancel_no_circle, 50, 50);
                Bitmap baseIcon = (Bitmap) bitmapCache.bitmapsByKey.get(((Style) style).alignment.status);
                canvas.drawBitmap(icon, ((Style) style).spacing - (baseIcon).getWidth() / 2 - 10, ((Style) style).padding - (baseIcon).getHeight() / 2 - 30, null);
                if (answerOrder.contains(highlightedElement) && quizItem.answer.equalsIgnoreCase("all_ordered")) {
                    // Finds the highlighted answer's expected position, ignoring case; the
                    // contains check above guarantees a match.
                    int index = 0;
                    for (String s : answerOrder) {
                        if (s.equalsIgnoreCase(highlightedElement))
                            break;
                        index++;
                    }

                    Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    circlePaint.setColor(getContext().getColor(R.color.red));
                    // The badge is a red circle of radius 23 centred 40 px right of and 65 px
                    // above the element; it shows the expected position counted from 1, e.g. 2 for
                    // the second answer.
                    canvas.drawCircle(((Style) style).spacing + 40, ((Style) style).padding - 65, 23, circlePaint);

                    Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    textPaint.setColor(getContext().getColor(R.color.colorOffWhite));
                    textPaint.setTextSize(30);
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    textPaint.setFakeBoldText(true);
                    Rect bounds = new Rect();

                    // Measure the height of the text for vertical centering
                    textPaint.getTextBounds(String.valueOf(index + 1), 0, String.valueOf(index + 1).length(), bounds);
                    int textHeight = bounds.height();
                    canvas.drawText(String.valueOf(index + 1), ((Style) style).spacing + 40, ((Style) style).padding + textHeight / 2 - 65, textPaint);

                }

            } else {
                icon = (Bitmap) bitmapCache.bitmapsByKey.get(((Style) style).alignment.status);
                Paint paint = new Paint();
                paint.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getContext(), R.color.red), PorterDuff.Mode.SRC_IN));
                paint.setAlpha(150); // Adjust alpha for a more "shaded" effect
                canvas.drawBitmap(icon, ((Style) style).spacing - (icon).getWidth() / 2, ((Style) style).padding - (icon).getHeight() / 2, paint);
                if (style.alignment.fallback != null) {
                    bitmapCache.drawTextBlock(((Style) style).alignment.award, ((Style) style).alignment.keys, canvas, (Point2) style.alignment.fallback, paint);
                }
            }

        }
        // Each selected answer gets a 50 by 50 check icon 70 px right of the base icon's left edge
        // when there is an answer mode, or a green tint at alpha 150 otherwise.
        if (selectedAnswers != null && !selectedAnswers.isEmpty()) {
            for (String element : selectedAnswers) {
                Style style = (Style) elementsByName.get(element);
                if (quizItem.answer != null && !quizItem.answer.isEmpty()) {
                    icon = ImageUtils.decodeScaledResource(context.getResources(), R.drawable.ic_check_no_circle, 50, 50);
                    Bitmap baseIcon = (Bitmap) bitmapCache.bitmapsByKey.get(((Style) style).alignment.status);
                    canvas.drawBitmap(icon, ((Style) style).spacing - (baseIcon).getWidth() / 2 + 70, ((Style) style).padding - (baseIcon).getHeight() / 2 - 30, null);
                } else {
                    icon = (Bitmap) bitmapCache.bitmapsByKey.get(((Style) style).alignment.status);
                    Paint paint = new Paint();
                    paint.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getContext(), R.color.green), PorterDuff.Mode.SRC_IN));
                    paint.setAlpha(150); // Adjust alpha for a more "shaded" effect
                    canvas.drawBitmap(icon, ((Style) style).spacing - (icon).getWidth() / 2, ((Style) style).padding - (icon).getHeight() / 2, paint);
                    if (style.alignment.fallback != null) {
                        bitmapCache.drawTextBlock(((Style) style).alignment.award, ((Style) style).alignment.keys, canvas, (Point2) style.alignment.fallback, paint);
                    }
                }
            }
        }
        mapView.setImageBitmap(result);
        // Except for airport and runway maps, and unless the title names an entry of resourceMap,
        // the view is refitted so the bitmap's height fills it, as MapLayoutListener does after
        // layout.
        if (mapType != null && !mapType.equalsIgnoreCase("airport") && !mapType.equalsIgnoreCase("runway")
                && (resourceMap == null || !(resourceMap != null && resourceMap.containsKey(quizItem.title)))) {
            float scale = ((float) mapView.getHeight() / mapBitmap.getHeight());
            Matrix matrix = zoomController.getMatrix();
            zoomController.setZoom(scale);
            matrix.setScale(scale, scale, mapBitmap.getWidth() / 2, mapBitmap.getHeight() / 2);
            zoomController.setMatrix(matrix);

        }
        return result;
    }

    /**
     * Clears mapView's image before recycling, so the view does not keep drawing a recycled
     * bitmap; each field is nulled so repeated calls skip it, and any exception is ignored.
     */
    @Override
    public void text() {
        try {
            mapView.setImageBitmap(null);
            if (baseBitmap != null && !baseBitmap.isRecycled()) {
                baseBitmap.recycle();
                this.baseBitmap = null;
            }
            if (overlayBitmap != null && !overlayBitmap.isRecycled()) {
                overlayBitmap.recycle();
                this.overlayBitmap = null;
            }

            if (mapBitmap != null && !mapBitmap.isRecycled()) {
                this.mapBitmap.recycle();
                this.mapBitmap = null;
            }
        } catch (Exception ignored) {
        }

    }

    private boolean dirty = false;
    /**
     * Expected answers not yet chosen correctly, plus wrong taps; renderMap highlights the last
     * entry.
     */
    private ArrayList<String> pendingAnswers = new ArrayList<>();
    /**
     * Expected answers in category order with placeholders resolved.
     */
    private ArrayList<String> answerOrder = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Looks up the views that onViewCreated and the drawing methods rely on.
        View view = inflater.inflate(R.layout.static_image_element, container, false);
        mapView = view.findViewById(R.id.map_view);
        tapImageView = view.findViewById(R.id.tap_image_view);
        backgroundLayout = view.findViewById(R.id.background);
        backgroundView = view.findViewById(R.id.backgroundImage);
        tapLayout = view.findViewById(R.id.tap_layout);
        return view;
    }

    /**
     * Correct answers chosen so far; renderMap draws each with a check or a green tint.
     */
    private ArrayList<String> selectedAnswers = new ArrayList<>();
    /**
     * Tapped themes toggled in tap order; their positions give the label numbers.
     */
    public ArrayList<String> chosenAnswers = new ArrayList<>();
    /**
     * Taken from the first entry of SpeechState.chartsByContent when the title is non-empty; it
     * stays null otherwise, which several conditions below test.
     */
    private HashMap resourceMap;
    private HashMap overlayMap = new HashMap();
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A chart path is the airport name plus "/resources/" plus the chart's query. With a
        // summary, the airport comes from mapConfig.cache by quiz code and the chart by summary;
        // otherwise from mapDataSource.getFromAirport() by mapConfig.airport. A failed lookup is
        // printed and leaves baseBitmap null.
        try{
            if(quizItem.summary!=null){
                baseBitmap = BitmapFactory.decodeFile(((Airport) mapConfig.cache.get(quizItem.code)).name + "/resources/" + ((ChartData) ((Airport) mapConfig.cache.get(quizItem.code)).charts.get(quizItem.summary)).query);
                resourcePath = ((Airport) mapConfig.cache.get(quizItem.code)).name + "/resources/" + ((ChartData) ((Airport) mapConfig.cache.get(quizItem.code)).charts.get(quizItem.summary)).query;
            }else{
                baseBitmap = BitmapFactory.decodeFile(mapDataSource.getFromAirport().name + "/resources/" + ((ChartData) mapDataSource.getFromAirport().charts.get(mapConfig.airport)).query);
                resourcePath = mapDataSource.getFromAirport().name + "/resources/" + ((ChartData) mapDataSource.getFromAirport().charts.get(mapConfig.airport)).query;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        try {
            // The overlay chart is loaded only when both overlay and aircraft are set.
            if (mapConfig.overlay != null && mapConfig.aircraft != null) {
                try {
                    overlayBitmap = BitmapFactory.decodeFile(mapDataSource.getFromAirport().name + "/resources/" + (mapDataSource.getFromAirport().getChart(mapConfig.overlay).query));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (quizItem.categories != null && !quizItem.categories.isEmpty()) {
                // Only the first category is used to build responseOrder.
                responseOrder = SpeechState.engine.buildResponseOrder((String[]) quizItem.categories.get(0), InputMode.VOICE);
            }
            bitmapCache = llc.planeenglish.planeenglish.Data.ChartDrawer.getInstance(context);
            // a title names a predetermined map, which then replaces the chart image
            if (quizItem.summary != null) {
                // mapType falls back to mapConfig.airport and is replaced by a non-null title
                // below.
                mapType = quizItem.summary;
            }else{
                mapType = mapConfig.airport;
            }
            if (quizItem.title != null) {
                mapType = quizItem.title;
                // For a non-empty title, resourceMap is checked first: a matching entry's query is
                // used as the full path; otherwise the airport's chart named by mapType is tried,
                // and again below if decoding left baseBitmap null.
                if (!quizItem.title.isEmpty()) {
                    try {

                        resourceMap = (HashMap) ((Map.Entry) SpeechState.chartsByContent.entrySet().iterator().next()).getValue();

                        if (resourceMap.containsKey(quizItem.title)) {
                            baseBitmap = BitmapFactory.decodeFile(((ChartData) resourceMap.get(quizItem.title)).query);
                            resourcePath = ((ChartData) resourceMap.get(quizItem.title)).query;
                        } else {
                            baseBitmap = BitmapFactory.decodeFile(mapDataSource.getFromAirport().name + "/resources/" + ((ChartData) mapDataSource.getFromAirport().charts.get(mapType)).query);
                            resourcePath = mapDataSource.getFromAirport().name + "/resources/" + ((ChartData) mapDataSource.getFromAirport().charts.get(mapType)).query;
                        }
                    } catch (Exception ignored) {
                    }
                    if (baseBitmap == null) {
                        try {
                            baseBitmap = BitmapFactory.decodeFile(mapDataSource.getFromAirport().name + "/resources/" + ((ChartData) mapDataSource.getFromAirport().charts.get(mapType)).query);
                            resourcePath = mapDataSource.getFromAirport().name + "/resources/" + ((ChartData) mapDataSource.getFromAirport().charts.get(mapType)).query;
                        } catch (Exception ignored) {
                        }
                    }
                }

                // Sent for any non-null title, even an empty one, so the handler learns the map
                // type.
                Message message = uiHandler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putInt("code", 5);
                bundle.putString("map", mapType);
                message.setData(bundle);
                uiHandler.sendMessage(message);
            }
            // an explicit zone color wins; otherwise the map type picks background and scaling
            if (quizItem.zone != null && !quizItem.zone.isEmpty()) {
                applyBackgroundColor(quizItem.zone);
            } else if (mapType.equalsIgnoreCase("airport") || mapType.equalsIgnoreCase("runway")) {
                backgroundLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
                mapView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else if (mapType.equalsIgnoreCase("sectional") || mapType.equalsIgnoreCase("ifr")) {
                backgroundLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
                mapView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else if (mapType.equalsIgnoreCase("landmark")) {
                applyBackgroundColor("#000000");
                mapView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else if(mapConfig.name.equalsIgnoreCase("orientation")){
                // orientation keeps the current background and scaling
            }else{
                backgroundLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
                mapView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
           // Created after the scale type is chosen; every listener below attaches to it.
           zoomController = new ZoomController(mapView);
            // All rendering and listener setup below, including touch handling, runs only when the
            // quiz item has extras.
            if (!quizItem.extras.isEmpty()) {
                // The previous mapBitmap is recycled before baseBitmap takes its place.
                if (mapBitmap != null)
                    mapBitmap.recycle();
                mapBitmap = baseBitmap;
                MapItem overlayPrimary = null;
                MapItem primary = null;
                // The overlay is merged only when its bitmap decoded and the primary item of the
                // mapType chart was found; the overlay chart's primary item is passed too.
                if (mapConfig.overlay != null)
                    primary = ((ChartData) mapDataSource.getFromAirport().charts.get(mapType)).findPrimary();
                if (overlayBitmap != null && primary != null) {
                    if (mapConfig.overlay != null)
                        overlayPrimary = mapDataSource.getFromAirport().getChart(mapConfig.overlay).findPrimary();
                    mapBitmap = bitmapCache.renderOverlay(mapBitmap, overlayBitmap, (ChartData) mapDataSource.getFromAirport().charts.get(mapType), quizItem.extras, overlayPrimary, primary, true);
                } else {
                    // For a null title or one of the five built-in chart names, flashing elements
                    // are registered before the static render, so their blank images take their
                    // size from baseBitmap; chart data comes from the cached airport when a quiz
                    // code is given, else from getFromAirport().
                    if (quizItem.title == null || quizItem.title.equalsIgnoreCase("ifr") || quizItem.title.equalsIgnoreCase("runway") || quizItem.title.equalsIgnoreCase("airport") || quizItem.title.equalsIgnoreCase("landmark") || quizItem.title.equalsIgnoreCase("sectional")) {
                        for (Object element : quizItem.extras) {
                            addFlashElement((AircraftSpec) element);
                        }
                        if (quizItem.code != null) {
                            Airport ap = (Airport) mapConfig.cache.get(quizItem.code);
                            mapBitmap = bitmapCache.renderStatic(mapBitmap, (ChartData) ap.charts.get(mapType), quizItem.extras, true);
                        } else {
                            mapBitmap = bitmapCache.renderStatic(mapBitmap, (ChartData) mapDataSource.getFromAirport().charts.get(mapType), quizItem.extras, true);
                        }
                        startFlashing();
                    } else {
                        // Any other title uses FIT_CENTER and applies per-element view transforms
                        // before rendering.
                        mapView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        for (Object element : quizItem.extras) {
                            AircraftSpec entry = (AircraftSpec) element;
                            // The rotation comes from a Heading, a NumberToken or a raw int value.
                            if (entry.quinary != null && entry.quinary.toString().equalsIgnoreCase("rotateMap")) {
                                if (entry.primary instanceof Heading)
                                    rotation = ((Heading) entry.primary).value;
                                else if (entry.primary instanceof NumberToken)
                                    rotation = ((NumberToken) entry.primary).value;
                                else if (entry.primary != null) {
                                    rotation = (int) entry.primary;
                                }
                                entry.byCode = SpokenText.parseJsonMap(entry);
                                // When crop_after_rotating is false and the rotation is not zero,
                                // the zoom becomes the smaller ratio of original to rotated size
                                // after layout; e.g. a 1000 by 500 bitmap rotated 90 degrees gives
                                // 500/1000 = 0.5 and 1000/500 = 2, so zoom 0.5. The posted code
                                // reads mapBitmap when it runs, after the rendering below replaces
                                // it.
                                if (entry.byCode.containsKey("crop_after_rotating") && !(boolean) entry.byCode.get("crop_after_rotating") && rotation != 0) {
                                    mapView.post(() -> {
                                        Matrix matrix = new Matrix();
                                        matrix.postRotate(rotation);
                                        if (mapBitmap != null) {
                                            Bitmap rotatedBitmap = Bitmap.createBitmap(mapBitmap, 0, 0, mapBitmap.getWidth(), mapBitmap.getHeight(), matrix, true);
                                            if ((float) mapBitmap.getHeight() / rotatedBitmap.getHeight() < (float) mapBitmap.getWidth() / rotatedBitmap.getWidth()) {

                                                zoomController.setZoom((float) mapBitmap.getHeight() / (float) rotatedBitmap.getHeight());
                                            } else
                                                zoomController.setZoom((float) mapBitmap.getWidth() / (float) rotatedBitmap.getWidth());
                                        }
                                    });
                                }
                                // The view itself is rotated; the bitmap is not.
                                mapView.setRotation((float) (rotation));
                            }
                            if (entry.quinary != null && entry.quinary.toString().equalsIgnoreCase("mirror")) {
                                // scope false mirrors along the axis named by extra; scope true
                                // picks an axis at random on each load.
                                if (entry.scope != null && !((boolean) entry.scope)) {
                                    if (entry.extra != null && entry.extra.toString().equalsIgnoreCase("vertical")) {
                                        mapView.setScaleY(-1);
                                    } else if (entry.extra != null && entry.extra.toString().equalsIgnoreCase("horizontal")) {
                                        mapView.setScaleX(-1);
                                    }
                                } else if (entry.scope != null) {
                                    Random random = new Random();
                                    if (random.nextBoolean())
                                        mapView.setScaleY(-1);
                                    else
                                        mapView.setScaleX(-1);

                                }
                            }
                            // Every element is passed on; addFlashElement ignores those that are
                            // not flashing.
                            addFlashElement(entry);
                        }
                        startFlashing();

                        // The static render uses the title's chart data from resourceMap, or none
                        // when resourceMap is null.
                        mapBitmap = bitmapCache.renderStatic(mapBitmap, resourceMap != null ? (ChartData) resourceMap.get(quizItem.title) : null, quizItem.extras, true);
                    }
                }
                // Tapping the hint overlay hides it and makes the background clickable.
                tapLayout.setOnClickListener((view1) -> {
                    tapLayout.setVisibility(View.GONE);
                    backgroundLayout.setClickable(true);
                });

                // Hit boxes are built only when a mapBitmap exists and the prompt is set.
                if (mapBitmap != null && quizItem.prompt != null) {
                    if (mode == 1) {
                        animateZoomOut(tapLayout, tapImageView, mapView);
                    }
                    int i = 0;

                    for (Object element : quizItem.extras) {
                        AircraftSpec entry = (AircraftSpec) element;
                        // A binary_question prompt gets no hit boxes; a status containing % is
                        // resolved in place, changing the element itself.
                        if (entry.status != null && !quizItem.prompt.equalsIgnoreCase("binary_question")) {
                            if (entry.status.contains("%"))
                                entry.status = SpeechState.engine.resolveText(entry.status);


                            Bitmap bitmap = (Bitmap) bitmapCache.bitmapsByKey.get(entry.status);
                            if (bitmap != null) {
                                // hit box and position of the element's icon
                                Style style = new Style();
                                style.alignment = entry;
                                // maxWidth and maxHeight hold the left and right x bounds,
                                // minWidth and minHeight the top and bottom y bounds; e.g. a 40 by
                                // 30 icon at (300, 200) gives x 280 to 320 and y 185 to 215.
                                style.maxWidth = ((Point2) entry.quaternary).x - (bitmap).getWidth() / 2;
                                style.maxHeight = ((Point2) entry.quaternary).x + (bitmap).getWidth() / 2;
                                style.minWidth = ((Point2) entry.quaternary).y - (bitmap).getHeight() / 2;
                                style.minHeight = ((Point2) entry.quaternary).y + (bitmap).getHeight() / 2;

                                Object property = entry.quaternary;
                                style.spacing = (int) ((Point2) entry.quaternary).x;
                                // lineCount records insertion order so a later element wins where
                                // boxes overlap.
                                style.lineCount = i;
                                style.padding = (int) ((Point2) property).y;
                                style.theme = entry.status;
                                // A repeated status replaces the earlier style.
                                elementsByName.put(entry.status, style);
                                i++;
                            }
                        }
                    }
                    // This sits after the loop, so the code 8 script message is sent once.
                    if (quizItem.extra != null && !quizItem.extra.isEmpty()) {
                        Message message = uiHandler.obtainMessage();
                        Bundle bundle = new Bundle();
                        bundle.putString("answer", quizItem.extra);
                        bundle.putBoolean("didScript", true);
                        bundle.putInt("code", 8);
                        bundle.putSerializable("responseOrder", responseOrder);
                        message.setData(bundle);
                        uiHandler.sendMessage(message);
                    }
                }
                // Same map type test as in renderMap: these maps are fitted by MapLayoutListener
                // after layout; airport, runway and resourceMap maps instead send code 11 at once
                // and show the bitmap unfitted.
                if (mapType != null && !mapType.equalsIgnoreCase("airport") && !mapType.equalsIgnoreCase("runway")
                        && (resourceMap == null || !(resourceMap != null && resourceMap.containsKey(quizItem.title)))) {
                    ViewTreeObserver observer = mapView.getViewTreeObserver();
                    if (observer.isAlive()) {
                        observer.addOnGlobalLayoutListener(new MapLayoutListener(this));
                    }
                } else {
                    Message message = uiHandler.obtainMessage();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("bitmap_image", mapBitmap);
                    bundle.putInt("rotation", rotation);
                    bundle.putString("map", mapType);
                    bundle.putInt("code", 11);
                    message.setData(bundle);
                    uiHandler.sendMessage(message);
                    mapView.setImageBitmap(mapBitmap);
                }
                // Any pinch or tap on the zoom controller sends code 11 with hide_image.
                zoomController.setOnScaleListener((v, p1, p2) -> {
                    Message message = uiHandler.obtainMessage();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("hide_image", true);
                    bundle.putInt("code", 11);
                    message.setData(bundle);
                    uiHandler.sendMessage(message);
                });
                zoomController.setOnTapListener((p1, p2) -> {
                    Message message = uiHandler.obtainMessage();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("hide_image", true);
                    bundle.putInt("code", 11);
                    message.setData(bundle);
                    uiHandler.sendMessage(message);
                });
                // When an answer mode is set, each category's parts are joined, placeholders
                // resolved, and the result added to answerOrder, pendingAnswers and answerKey;
                // e.g. categories "A" and "B" give answerKey "AB".
                if (quizItem.answer != null) {
                    for (Object category : quizItem.categories) {
                        String[] string = (String[]) category;
                        String chosenAnswer = "";
                        if (String.join("", string).contains("%")) {
                            chosenAnswer = SpeechState.engine.resolveText(String.join("", string));
                            answerKey = answerKey + SpeechState.engine.resolveText(String.join("", string));

                        } else {
                            chosenAnswer = String.join("", string);
                            answerKey = answerKey + String.join("", string);
                        }
                        answerOrder.add(chosenAnswer);
                        pendingAnswers.add(chosenAnswer);
                    }
                }
                zoomController.setOnTouchListener((v, xPos, yPos) -> {
                    // Touches do nothing unless touchEnabled is set and the prompt is
                    // interactive_draw.
                    if (touchEnabled) {
                        // map the touch point back into bitmap coordinates
                        Matrix inverse = new Matrix();
                        // The inverse of the zoom matrix turns the screen touch point into bitmap
                        // coordinates that can be compared with the hit boxes.
                        zoomController.getMatrix().invert(inverse);
                        float[] pts = {xPos, yPos};
                        inverse.mapPoints(pts);

                        Bitmap finalBitmap = Bitmap.createBitmap(mapBitmap);
                        float x = pts[0];
                        float y = pts[1];
                        ArrayList<Style> matched = new ArrayList<>();
                        if (quizItem.prompt != null && quizItem.prompt.equalsIgnoreCase("interactive_draw")) {
                            for (Object element : quizItem.extras) {
                                AircraftSpec entry = (AircraftSpec) element;
                                Bitmap highlightBitmap = (Bitmap) bitmapCache.bitmapsByKey.get(entry.status);
                                if (highlightBitmap != null) {
                                    Style style = (Style) elementsByName.get(entry.status);
                                    if (entry.status != null &&
                                            x >= style.maxWidth && x <= style.maxHeight &&
                                            y >= style.minWidth && y <= style.minHeight) {
                                        matched.add(style);
                                    }
                                }
                            }
                            // Sorting by lineCount and taking the last match picks the element
                            // added latest among overlapping hits.
                            Collections.sort(matched, (l1, l2) -> Integer.compare(l1.lineCount, l2.lineCount));
                            if (!matched.isEmpty()) {
                                Style style = (Style) matched.get(matched.size()-1);
                                Bitmap highlightBitmap = (Bitmap) bitmapCache.bitmapsByKey.get(style.theme);
                                // Incremented before drawOverlay, so the first tap is labelled 1.
                                clickCount++;
                                var draw = drawOverlay(finalBitmap, highlightBitmap, style, quizItem.answer);
                                String theme = style.theme;
                                Message message = uiHandler.obtainMessage();
                                Bundle bundle = new Bundle();
                                String answer = "0";
                                // With no answer mode, categories are walked in order and each
                                // resolved one is added to selectedAnswers; a match with the
                                // tapped theme gives "1" and stops, while each miss appends the
                                // theme to pending and sets the fallback "0". E.g. categories A, B
                                // and a tap on B give "1". No categories give "".
                                if (quizItem.answer == null) {
                                    String focus = "";
                                    answer = null;
                                    for (Object category : quizItem.categories) {
                                        String chosenAnswer = String.join("", (String[]) category);
                                        if (chosenAnswer.contains("%"))
                                            chosenAnswer = SpeechState.engine.resolveText(chosenAnswer);
                                        selectedAnswers.add(chosenAnswer);
                                        if (chosenAnswer.equalsIgnoreCase(theme)) {
                                            answer = "1";
                                            break;
                                        } else {
                                            pendingAnswers.add(style.theme);
                                            focus = "0";
                                        }
                                    }
                                    if (answer == null)
                                        answer = focus;
                                } else {
                                    // The theme toggles in chosenAnswers; an expected answer not
                                    // yet selected moves from pending to selected, and a second
                                    // tap on a selected one moves it back to pending.
                                    if (chosenAnswers.contains(theme)) {
                                        chosenAnswers.remove(theme);
                                    } else
                                        chosenAnswers.add(theme);
                                    if (answerOrder.contains(theme) && !selectedAnswers.contains(theme)) {
                                        selectedAnswers.add(theme);
                                        pendingAnswers.remove(theme);
                                    } else if (!pendingAnswers.contains(theme)) {
                                        selectedAnswers.remove(theme);
                                        pendingAnswers.add(theme);
                                    }
                                    // all_ordered needs the chosen themes joined in tap order to
                                    // equal answerKey, ignoring case; e.g. key "AB" with taps A
                                    // then B gives "1", B then A stays "0".
                                    String chosenKey = String.join("", chosenAnswers);
                                    if (quizItem.answer.equalsIgnoreCase("all_ordered")) {
                                        if (answerKey.equalsIgnoreCase(chosenKey)) {
                                            answer = "1";
                                        }
                                    } else if (quizItem.answer.equalsIgnoreCase("all_unordered")) {
                                        // all_unordered needs every expected answer present and
                                        // exactly as many chosen as there are categories; pending
                                        // is then refreshed from answerOrder. Any other answer
                                        // mode sends "".
                                        boolean add = true;
                                        for (Object category : quizItem.categories) {
                                            String[] strings = (String[]) category;
                                            String expected = String.join("", strings);
                                            if (expected.contains("%"))
                                                expected = SpeechState.engine.resolveText(expected);
                                            boolean isFound = false;
                                            for (String s : chosenAnswers) {
                                                if (expected.equalsIgnoreCase(s)) {
                                                    isFound = true;
                                                }
                                            }

                                            if (!isFound || chosenAnswers.size() != quizItem.categories.size()) {
                                                add = false;
                                                break;
                                            }
                                        }
                                        for (String answerElement : answerOrder) {
                                            if (!chosenAnswers.contains(answerElement) && !pendingAnswers.contains(answerElement)) {
                                                pendingAnswers.add(answerElement);
                                            } else if (chosenAnswers.contains(answerElement)) {
                                                pendingAnswers.remove(answerElement);
                                            }
                                        }
                                        if (add)
                                            answer = "1";
                                    } else {
                                        answer = "";
                                    }
                                }
                                bundle.putString("answer", answer);
                                bundle.putInt("code", 8);
                                bundle.putSerializable("responseOrder", responseOrder);
                                message.setData(bundle);
                                uiHandler.sendMessage(message);
                                mapView.setImageBitmap(draw);
                                // The drawn bitmap is refitted to the view height for the same map
                                // types as before; otherwise a set prompt reapplies the rotation
                                // and the controller's fit zoom.
                                if (mapType != null && !mapType.equalsIgnoreCase("airport") && !mapType.equalsIgnoreCase("runway")
                                        && (resourceMap == null || !(resourceMap != null && resourceMap.containsKey(quizItem.title)))) {
                                    float scale = ((float) mapView.getHeight() / draw.getHeight());
                                    Matrix matrix = zoomController.getMatrix();
                                    zoomController.setZoom(scale);
                                    matrix.setScale(scale, scale, draw.getWidth() / 2, draw.getHeight() / 2);
                                    zoomController.setMatrix(matrix);
                                } else if (quizItem.prompt != null) {
                                    mapView.setRotation((float) rotation);
                                    zoomController.setRotation(zoomController.getRotation());
                                    zoomController.setZoom(zoomController.getFitZoom());
                                }
                            }

                        }
                    }

                });
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        // Each timer restarts itself in onFinish, so cancelling here is what stops the swaps once
        // the view is gone.
        for (CountDownTimer timer : flashTimers) {
            timer.cancel();
        }
        flashTimers.clear();
        super.onDestroyView();
    }

    /**
     * Leaves mapDataSource, mapConfig, context and mode unset; only the six-argument constructor
     * supplies them.
     */
    public StaticMapFragment() {}
}
