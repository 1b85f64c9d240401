/*
 * Runs a drag-and-drop chart quiz. It loads a chart bitmap from files, draws symbols onto it, may
 * rotate or mirror it, and puts the symbols whose names match the question's answer texts on a
 * horizontal shelf as draggable pieces. Pieces move from the shelf through onTouch, or between map
 * spots through the overlay listener. Each touch is mapped to bitmap coordinates through the
 * inverted zoom matrix and matched against per-symbol hit areas. After each drop the map is
 * redrawn from a piece-free snapshot, correctness is updated, and the result goes to the host as a
 * Handler message keyed by "code". The shelf and both listeners are set up only for a titled chart
 * that takes no overlay and is not one of the airport, runway, ifr, landmark or sectional types.
 */
package app.compass;

import app.generator.SpokenText;
import app.generator.SpeechState;
import app.model.AircraftSpec;
import app.model.Airport;
import app.model.Assignment;
import app.model.ChartData;
import app.model.Connection;
import app.model.FacilityRecord;
import app.model.Heading;
import app.model.InputMode;
import app.model.MapItem;
import app.model.NumberToken;
import app.model.Point2;
import app.model.ScenarioState;
import app.model.Style;

import app.zoom.ZoomController;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.github.chrisbanes.photoview.PhotoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import llc.planeenglish.planeenglish.R;
import llc.planeenglish.planeenglish.Data.ImageUtils;
import llc.planeenglish.planeenglish.Data.ChartDrawer;

public class DragDropFragment
   extends BaseQuizFragment
   implements View.OnTouchListener
{
   protected Bitmap baseBitmap;
   protected Bitmap overlayBitmap;
   /**
    * When false, onTouch consumes every shelf event without starting or finishing a drag.
    */
   public boolean touchEnabled = true;
   /**
    * While true, overlay touches are forwarded to the map view for pan and zoom. It is set false
    * when a placed piece is picked up, so the map stays still during that drag.
    */
   public boolean interactive = true;

   /**
    * Index into shelfItems of the piece being dragged. findImageViewAt sets it from a shelf view's
    * tag, and the overlay listener sets it from a matching occupied area.
    */
   private int selectedIndex = -1;
   /**
    * The hit area a placed piece was lifted from. Its fontFamily is cleared when the piece moves
    * away or goes back to the shelf.
    */
   private Style selectedArea = null;
   private ScenarioState progress;
   /**
    * The map as currently displayed. Each redraw replaces it with a fresh copy of originalBitmap
    * with the pieces drawn on.
    */
   protected Bitmap currentBitmap;
   /**
    * Snapshot of the rendered and rotated map before any piece is drawn on it.
    */
   protected Bitmap originalBitmap;
   private ConstraintLayout overlayLayout;
   private ConstraintLayout tapLayout;
   ChartDrawer dataStore;
   private FacilityRecord question;
   /**
    * Joined category strings, with '%' templates resolved. A symbol becomes a shelf piece only
    * when its status text is in this list.
    */
   private ArrayList<String> answerTexts = new ArrayList<>();
   protected ArrayList responseOrder;
   /**
    * One entry per shelf image. An entry's target stays null while the piece is on the shelf and
    * holds its top-left map position once placed.
    */
   private ArrayList<Connection> shelfItems = new ArrayList<>();
   private ArrayList pendingItems = new ArrayList<>();
   /**
    * Hit areas of the answer symbols, in the same order the shelf images were added.
    */
   private ArrayList<Style> draggableAreas = new ArrayList<>();
   private ArrayList<String> imageNames = new ArrayList<>();
   /**
    * Sources of pieces currently placed on a wrong spot. The answer can be "1" only while this is
    * empty.
    */
   private ArrayList<String> incorrectIds = new ArrayList<>();
   private LinearLayout shelfLayout;
   /**
    * Shelf bitmaps after map rotation. Only the first one's size is used when centring a piece on
    * a spot.
    */
   private ArrayList<Bitmap> dragBitmaps = new ArrayList<>();
   private ImageView dragImage;
   private View touchedView;
   protected PhotoView mapView;
   ZoomController zoomHelper;
   /**
    * Becomes true once DragDropLayoutListener has fitted the zoom. Until then showMapBitmap does
    * not re-apply the zoom matrix.
    */
   private boolean mapReady = false;
   private ImageView lastHitImage;
   /**
    * One area per rendered symbol that has a bitmap. maxWidth/maxHeight hold its left and right x
    * bounds, minWidth/minHeight its top and bottom y bounds, and spacing/padding its centre.
    */
   private ArrayList<Style> hitAreas = new ArrayList<>();
   private Assignment lesson;
   private String mapPath;
   private String mapType;
   private HorizontalScrollView scrollView;
   private ImageView imageView;
   private Handler messageHandler;
   private Context appContext;
   /**
    * Map rotation in degrees, taken from a "rotateMap" extra. It stays 0 when the question has
    * none.
    */
   private int rotation = 0;
   /**
    * Reused buffers so isPointInView allocates nothing per touch.
    */
   private Matrix inverseMatrix = new Matrix();
   private float[] touchPoint = new float[2];
   private boolean rotationSet = false;
   private HashMap<String, ChartData> mapsByName;
   private ArrayList<AircraftSpec> matchedItems = new ArrayList<>();

   public DragDropFragment()
   {
   }

   /**
    * Keeps the question, scenario progress, lesson, handler and context. All of them must be
    * non-null before onViewCreated runs, because that method reads them without checks.
    */
   public DragDropFragment(FacilityRecord question, ScenarioState progress, Assignment profile, Handler functionHandler, Context appContext) {
      super(question, functionHandler);
      this.question = question;
      this.progress = progress;
      this.lesson = profile;
      this.messageHandler = functionHandler;
      this.appContext = appContext;

   }

   /**
    * Package-level setter used by DragDropLayoutListener, which cannot reach the private field.
    */
   static void setMapReady(DragDropFragment fragment, boolean ready) {
      fragment.mapReady = ready;
   }


   private void drawShelfAndReport(Canvas canvas) {
      /*
       Draws every placed shelf piece at its target (rotated to match the map)
       and reports whether all pieces are placed and correct.
      */

      boolean allPresent = true;                 // green-light flag
      // One message per call. It is sent whether or not any piece is placed.
      Bundle bundle = new Bundle();
      Message message = messageHandler.obtainMessage();
      for (Connection d : shelfItems) {
         // The piece's image comes from the shared drawer's bitmap cache, keyed by its label.
         Bitmap bmp = (Bitmap) dataStore.bitmapsByKey.get(d.label);

         Bitmap rotated;
         Matrix m = new Matrix();
         rotated = Bitmap.createBitmap(bmp, 0, 0,
                  bmp.getWidth(), bmp.getHeight(), m, true);
         // With no map rotation the piece is drawn from its own keyed bitmap, already turned by
         // its own heading, turned on to the target's heading.
         if(d.target != null && rotation == 0) {
            Bitmap rotatedImage = bmp;
            // For example, a target heading of 90 and an area opacity of 30 turn the piece by 60
            // degrees.
            m.setRotate(d.target.heading - draggableAreas.get(Integer.parseInt(d.source)).opacity);
            rotated =
                     Bitmap.createBitmap(rotatedImage,
                              0, 0,
                        rotatedImage.getWidth(), rotatedImage.getHeight(),
                              m, true);

         }
         else if(d.target != null){
            // With a rotated map the piece turns by the map rotation instead; the second
            // createBitmap keeps only the top-left region at the source's original width and
            // height, limited to the rotated bitmap's size.
            m.setRotate(rotation);
            int originalWidth = bmp.getWidth();
            int originalHeight = bmp.getHeight();
             rotated = Bitmap.createBitmap(bmp, 0, 0,
                    bmp.getWidth(), bmp.getHeight(), m, true);
            rotated = Bitmap.createBitmap(rotated, 0, 0, Math.min(originalWidth, rotated.getWidth()), Math.min(originalHeight, rotated.getHeight()), null, true);
         }


         if (d.target != null) {          // place it *where* it belongs
            // setTranslate resets m, so the rotation stays baked into the pixels of rotated and
            // only the offset is applied here.
            m.setTranslate(d.target.x, d.target.y);
            canvas.drawBitmap(rotated, m, null);
         } else {                              // still on the shelf
            allPresent = false;
         }
      }

      // "1" needs every piece off the shelf and none listed as wrong. For example, three pieces
      // placed with one wrong still send "0".
      if (allPresent && incorrectIds.size() == 0) {
         bundle.putString("answer", "1");
      } else
         bundle.putString("answer", "0");

      // The current response order travels with the answer, so the receiver can read both from one
      // bundle.
      bundle.putInt("code", 8);
      bundle.putSerializable("responseOrder", responseOrder);
      message.setData(bundle);
      messageHandler.sendMessage(message);
   }

   // Helper to mark an answer incorrect/correct on score change
   private void updateCorrectness(ArrayList<Style> droppedAreas) {
      // The dropped area counts as correct when its centre lies within 60 px on each axis of any
      // draggable area's centre, after that centre is turned by the map rotation.
      boolean isCorrect = false;
      for(Style s : this.draggableAreas) {
         Point p = new Point();
         Point center = new Point();
         p.x = s.spacing;
         p.y = s.padding;
         // The rotation pivot is the centre of the displayed bitmap, the same frame the drop point
         // was mapped into.
         center.x =currentBitmap.getWidth() / 2;
         center.y = currentBitmap.getHeight() / 2;
         Point rPoint = rotatePoint(p, center, rotation);
         // For example, with rotation 0 and a draggable area centred at (500,300), a drop area
         // centred at (530,280) is inside the ±60 box, while one at (570,300) is not.
         if(droppedAreas.get(0).spacing >= rPoint.x - 60 && droppedAreas.get(0).spacing <= rPoint.x + 60 && rPoint.y >= droppedAreas.get(0).padding - 60 && rPoint.y <= droppedAreas.get(0).padding + 60){
            isCorrect = true;
         }
      }
      // showResultMarks later reads this flag to choose between a check mark and a cross.
      shelfItems.get(selectedIndex).bidirectional = isCorrect;
      // incorrectIds is a list, not a set: a wrong drop adds an entry unless one is already
      // listed, and each correct drop removes one.
      if(!isCorrect) {
         if(!incorrectIds.contains(shelfItems.get(selectedIndex).source))
            incorrectIds.add(shelfItems.get(selectedIndex).source);
      }
      else {
         incorrectIds.remove(shelfItems.get(selectedIndex).source);
      }
   }



   private boolean isPointInView(ViewGroup parent, View view, float x, float y) {
      // Converts parent coordinates into the child's frame. With x=120, scroll 0 and child left
      // 100, the local x is 20.
      touchPoint[0] = x + parent.getScrollX() - view.getLeft();
      touchPoint[1] = y + parent.getScrollY() - view.getTop();
      Matrix viewMatrix = view.getMatrix();

      // A child that has been moved, rotated or scaled has a non-identity matrix. Its inverse maps
      // the point back to the unrotated box so the bounds test stays rectangular.
      if (!viewMatrix.isIdentity()) {
         viewMatrix.invert(inverseMatrix);
         inverseMatrix.mapPoints(touchPoint);
      }
      float localX = touchPoint[0];
      float localY = touchPoint[1];
      // Left and top edges are inclusive and right and bottom edges exclusive, so a point exactly
      // on the width is outside.
      return localX >= 0 && localY >= 0 && localX < view.getWidth() && localY < view.getHeight();
   }


   private void showMapBitmap(Bitmap bitmap) {
      // The bitmap is set every time, but the zoom is only refreshed after the first fit.
      mapView.setImageBitmap(bitmap); /* Show map */
      // Before the first layout pass DragDropLayoutListener sets the initial zoom, so the current
      // matrix is re-applied only once the map is ready.
      if (mapReady) {
         // Re-applying the controller's own matrix keeps the user's pan and zoom across bitmap
         // swaps.
         Matrix m = zoomHelper.getMatrix();     /* current zoom */
         zoomHelper.applyMatrix(m);             /* refresh view */
      }
   }

   @Override
   public void text()
   {
      try {
         // The drawable is detached first, so the view no longer draws the bitmaps whose
         // references are dropped next.
         mapView.setImageBitmap(null);                      // detach drawable
         // References are only nulled, not recycled. Any exception here is swallowed.
         if (baseBitmap != null && !baseBitmap.isRecycled()) baseBitmap = null;
         if (overlayBitmap != null && !overlayBitmap.isRecycled()) overlayBitmap = null;
         if (currentBitmap != null && !currentBitmap.isRecycled()) currentBitmap = null;
      }
      catch (Exception ignored) {
      }
   }


   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
   }

   @Override
   public View onCreateView(
      LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
   {
      // Inflate the layout for this fragment

      View localRootView = inflater.inflate(R.layout.fragment_drag_drop_element, container, false);
      mapView = localRootView.findViewById(R.id.map_view);
      // The zoom controller wraps the map view. Touch handlers read its matrix to map screen
      // points to bitmap points.
      zoomHelper = new ZoomController(mapView);
      shelfLayout = localRootView.findViewById(R.id.shelf);
      imageView = localRootView.findViewById(R.id.tap_image_view);
      overlayLayout = localRootView.findViewById(R.id.over);
      tapLayout = localRootView.findViewById(R.id.tap_layout);
      // A floating image that follows the finger during any drag, from the shelf or from the map.
      dragImage = localRootView.findViewById(R.id.dragplane);
      scrollView = localRootView.findViewById(R.id.scroll);

      return localRootView;
   }


   @Override
   public boolean onTouch(View view, MotionEvent event) {

      if(!touchEnabled) {
         return true;
      }
      // Stops the horizontal scroll view from taking over the gesture once a drag has started on
      // the shelf.
      scrollView.requestDisallowInterceptTouchEvent(true);
      // The x position is corrected by the shelf's scroll offset. The y position is pushed down by
      // the map's height so the shelf touch lands in the same frame as the drag image.
      dragImage.setX(event.getX() - dragImage.getWidth() / 2 - scrollView.getScrollX());
      dragImage.setY(event.getY() + mapView.getHeight() - dragImage.getHeight() / 2);

      Matrix inv = new Matrix();
      // The inverse of the zoom matrix turns the adjusted screen point into bitmap pixels for the
      // hit-area tests below.
      zoomHelper.getMatrix().invert(inv);     /* screen -> bitmap matrix */

      float sx = event.getX() - scrollView.getScrollX();
      float sy = event.getY() + mapView.getHeight();
      float[] screen = {sx, sy};
      inv.mapPoints(screen);               /* mutate in-place */
      float dropX = screen[0];
      float dropY = screen[1];

      if (event.getAction() == MotionEvent.ACTION_DOWN) {
         // Only shelf images not yet placed (tag not -1) can be picked. A hit also sets
         // selectedIndex from the view's tag.
         touchedView = findImageViewAt((ViewGroup) view, event.getX(), event.getY(), false);
         if (touchedView instanceof ImageView) {
            dragImage.setVisibility(View.VISIBLE);
         }
      }

      if (event.getAction() == MotionEvent.ACTION_UP && touchedView instanceof ImageView) {
         dragImage.setVisibility(View.GONE);
         ArrayList<Style> closestRegion = new ArrayList<>();

         // The area list is scanned once per symbol spec that has a bitmap, so one area can be
         // added several times. Only the first entry is used.
         for (AircraftSpec spec : (ArrayList<AircraftSpec>) question.extras) {
            if (dataStore.bitmapsByKey.get(spec.status) != null) {
               for (Style s : hitAreas) {
                  // A drop point counts only if it is inside an area's bounds. For example, an
                  // area centred at (400,250) with a 40x30 symbol accepts x 380..420 and y
                  // 235..265.
                  if (spec.status != null && dropX >= s.maxWidth && dropX <= s.maxHeight && dropY >= s.minWidth && dropY <= s.minHeight) {
                     closestRegion.add(s);
                  }
               }
            }
         }

         boolean alreadySet = false;
         for (Connection d : shelfItems) {
            // A region counts as taken when some piece's target equals the target a drop there gets.
            if (!closestRegion.isEmpty() && d.target != null && d.target.x == closestRegion.get(0).spacing - dragBitmaps.get(0).getWidth() / 2 && d.target.y == closestRegion.get(0).padding - dragBitmaps.get(0).getHeight() / 2) {
               alreadySet = true;
               break;
            }
         }

         if (!closestRegion.isEmpty() && touchedView != null && !alreadySet) {
            // The target is the top-left corner that centres the piece on the area. An area centre
            // (400,250) with a 40x30 first shelf bitmap gives (380,235), and the area's heading
            // goes along with it.
            shelfItems.get(selectedIndex).target = new Point2(0, closestRegion.get(0).spacing - dragBitmaps.get(0).getWidth() / 2, closestRegion.get(0).padding - dragBitmaps.get(0).getHeight() / 2, closestRegion.get(0).opacity );
            // The area records which piece occupies it. The overlay listener uses this to pick the
            // piece back up.
            closestRegion.get(0).fontFamily = shelfItems.get(selectedIndex).source;
            // Tag -1 marks the shelf image as used, so findImageViewAt skips it until it returns.
            touchedView.setTag(-1);
            ((ImageView) touchedView).setColorFilter(ContextCompat.getColor(appContext, R.color.black), PorterDuff.Mode.MULTIPLY);
            updateCorrectness(closestRegion);
            // The map is redrawn from the piece-free snapshot, so the old piece positions leave no
            // trace.
            currentBitmap = Bitmap.createBitmap(originalBitmap);
            drawShelfAndReport(new Canvas(currentBitmap));
         }

         // This runs on every release over a shelf image, even when nothing was placed, so the
         // floating image is hidden and the map redisplayed.
         showMapBitmap(currentBitmap);
         touchedView = null;
      }
      else {
         // Down and move events are consumed here after the floating image has been repositioned.
         return true;

      }
      return true;
   }



   @Override
   public void onViewCreated(View root, Bundle savedInstanceState)
   {
      try {
         if(question.summary != null) {
            // Chart files live under the airport's name followed by "/resources/" and the chart's
            // query. If the lookup fails, the trace is printed and baseBitmap stays null.
            baseBitmap = BitmapFactory.decodeFile(((Airport) lesson.cache.get(question.code)).name +"/resources/"+((ChartData) ((Airport) lesson.cache.get(question.code)).charts.get(question.summary)).query);
            mapPath = ((Airport) lesson.cache.get(question.code)).name +"/resources/"+((ChartData) ((Airport) lesson.cache.get(question.code)).charts.get(question.summary)).query;
         }
         else {
            // With no summary, the chart comes from the scenario's departure airport and is keyed
            // by the lesson's airport field.
            baseBitmap = BitmapFactory.decodeFile(progress.getFromAirport().name +"/resources/"+((ChartData) progress.getFromAirport().charts.get(lesson.airport)).query);
            mapPath = progress.getFromAirport().name +"/resources/"+((ChartData) progress.getFromAirport().charts.get(lesson.airport)).query;
         }

      }
      catch (Exception exception) {
         exception.printStackTrace();

      }

      if(lesson.overlay != null && lesson.aircraft != null) {
         try {
            // The overlay image is loaded only when the lesson has both an overlay and an
            // aircraft.
            overlayBitmap = BitmapFactory.decodeFile(progress.getFromAirport().name +"/resources/"+progress.getFromAirport().getChart(lesson.overlay).query);
         } catch (Exception exception) {
            exception.printStackTrace();
         }
      }
      if(question.categories != null && !question.categories.isEmpty()) {
         // The response order comes from the first category only. Without categories it stays null
         // and is sent as null with every answer.
         responseOrder = SpeechState.engine.buildResponseOrder(question.categories.get(0), InputMode.VOICE);
      }

      dataStore = ChartDrawer.getInstance(appContext);
      if(question.summary != null) {
         mapType = question.summary;
      }
      else
         mapType = lesson.airport;

      // A title overrides the map type. Message code 5 reports the chosen type to the host for any
      // non-null title, even an empty one.
      if(question.title != null) {
         mapType = question.title;
         if(!question.title.isEmpty()) {
            try {
               // Only the first entry of chartsByContent is used. An empty map throws here, and
               // the empty catch leaves the airport fallback below to load the chart.
               Map.Entry<String, HashMap<String, ChartData>> entry = SpeechState.chartsByContent.entrySet().iterator().next();
               mapsByName = entry.getValue();
               if(mapsByName.containsKey(question.title)) {
                  Objects.requireNonNull(mapsByName.get(question.title));
                  baseBitmap = BitmapFactory.decodeFile(mapsByName.get(question.title).query);
                  Objects.requireNonNull(mapsByName.get(question.title));
                  mapPath = mapsByName.get(question.title).query;
               }
               else {
                  baseBitmap = BitmapFactory.decodeFile(progress.getFromAirport().name +"/resources/"+((ChartData) progress.getFromAirport().charts.get(mapType)).query);
                  mapPath = progress.getFromAirport().name +"/resources/"+((ChartData) progress.getFromAirport().charts.get(mapType)).query;
               }
            }
            catch (Exception exception) {
            }

            // Runs when the title map had no chart or its file could not be decoded.
            if(baseBitmap == null){
               try {
                  baseBitmap = BitmapFactory.decodeFile(progress.getFromAirport().name +"/resources/"+((ChartData) progress.getFromAirport().charts.get(mapType)).query);
                  mapPath = progress.getFromAirport().name +"/resources/"+((ChartData) progress.getFromAirport().charts.get(mapType)).query;
               } catch (Exception ignored) {
               }
            }
         }
         Message message3 = messageHandler.obtainMessage();
         Bundle bundle2 = new Bundle();
         bundle2.putInt("code", 5);
         bundle2.putString("map", mapType);
         message3.setData(bundle2);
         messageHandler.sendMessage(message3);
      }

      // Set the background color based on map/zone
      if(question.zone == null || question.zone.isEmpty()) {
         if( mapType.equalsIgnoreCase("airport")|| mapType.equalsIgnoreCase("runway"))  {
            overlayLayout.setBackgroundColor(
               getResources().getColor(R.color.transparent));
            mapView.setScaleType(ImageView.ScaleType.FIT_CENTER);
         }
         else if( mapType.equalsIgnoreCase("sectional") || mapType.equalsIgnoreCase("ifr")) {
            overlayLayout.setBackgroundColor(
               getResources().getColor(R.color.transparent));
            mapView.setScaleType(ImageView.ScaleType.CENTER_CROP);
         }
         else if(mapType.equalsIgnoreCase("landmark")) {
            setBackgroundColorHex("#000000");
            mapView.setScaleType(ImageView.ScaleType.CENTER_CROP);
         }

         else {
            if(!lesson.name.equalsIgnoreCase("orientation")) {
               overlayLayout.setBackgroundColor(
                  getResources().getColor(R.color.transparent));
               mapView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
         }
      }
      else
         setBackgroundColorHex(question.zone);

      // Nothing below runs for a question without extras. The map then keeps whatever the layout
      // shows.
      if(!question.extras.isEmpty()) {
         // Frees a bitmap from an earlier pass before it is replaced.
         if(currentBitmap != null) {
            currentBitmap.recycle();
         }

         String compound;
         if(question.categories != null)
         for(String[] arr : question.categories) {
            // Each category is an array of string parts joined with no separator, so ["A","B"]
            // becomes "AB". Joined text containing '%' is resolved by the speech engine first.
            if(String. join("",arr).contains("%")) {
               compound = String. join("",arr);
               compound = SpeechState.engine.resolveText(compound);
            }
            else
               compound = String. join("",arr);

            answerTexts.add(compound);
         }
         currentBitmap = baseBitmap;

         MapItem written = null;

         MapItem primary = null;
         if(lesson.overlay != null) {
            primary = ((ChartData) progress.getFromAirport()
               .charts.get(mapType))
               .findPrimary();              /* may be null */
         }
         // Specs whose status is an answer text are collected in matchedItems. Every spec with a
         // non-empty status is enabled for rendering.
         for(AircraftSpec spec : (ArrayList<AircraftSpec>) question.extras) {
            if (spec.status != null && !spec.status.isEmpty()) {
               if(answerTexts.contains(spec.status)) {

                  matchedItems.add(spec);
               }
            }
            if (spec.status != null && !spec.status.isEmpty()) {
               spec.enabled = true;
            }
         }

         // Taking the overlay path skips the shelf, the rotation and all touch handling.
         if(overlayBitmap != null && primary != null) {

            if(lesson.overlay != null) {
               written = progress.getFromAirport()
                  .getChart(lesson.overlay)
                  .findPrimary();
            }

            currentBitmap = dataStore.renderOverlay(
               currentBitmap,
               overlayBitmap,
               (ChartData) progress.getFromAirport()
                  .charts.get(mapType),
               question.extras,
               written,
               primary,
               true
            );
         }

         else {
            if(question.title != null
                  && (!question.title.equalsIgnoreCase("ifr")
               && !question.title.equalsIgnoreCase("runway")
               && !question.title.equalsIgnoreCase("airport")
               && !question.title.equalsIgnoreCase("landmark")
               && !question.title.equalsIgnoreCase("sectional"))) {
               mapView.setScaleType(ImageView.ScaleType.FIT_CENTER);

               for(AircraftSpec current2 : (ArrayList<AircraftSpec>) question.extras) {
                  if(current2.quinary != null && current2.quinary.toString().equalsIgnoreCase("rotateMap")) {
                     if(current2.primary instanceof Heading) {
                        // The rotation is read from a Heading, from a NumberToken, or else by
                        // unboxing the value as an Integer. Any other type throws
                        // ClassCastException.
                        rotation = (int) ((Heading)current2.primary).value;
                     }
                     else if(current2.primary instanceof NumberToken) {
                        rotation = (int) ((NumberToken)current2.primary).value;
                     }
                     else
                        rotation = (int) current2.primary;

                     // The spec's JSON options are parsed into byCode so flags such as
                     // "crop_after_rotating" can be read.
                     current2.byCode = SpokenText.parseJsonMap(current2);

                     if(current2.byCode.containsKey("crop_after_rotating") && !(boolean) current2.byCode.get("crop_after_rotating") && rotation != 0) {
                        mapView.post(() -> {
                           Matrix effect2 = new Matrix();
                           effect2.postRotate(rotation);
                           if(currentBitmap != null) {
                              Bitmap rotatedBitmap = Bitmap.createBitmap(currentBitmap, 0, 0, currentBitmap.getWidth(), currentBitmap.getHeight(), effect2, true);
                           }
                        });
                     }
                     // Recorded so the drawer is told to skip hidden items when rendering a
                     // rotated map.
                     rotationSet = true;
                  }
                  if(current2.quinary != null && current2.quinary.toString().equalsIgnoreCase("mirror")) {
                     // A scope of false flips the view along the axis named in extra. A scope of
                     // true picks the axis at random each time the view is built.
                     if(current2.scope != null && !(boolean) current2.scope) {
                        if(current2.extra != null && current2.extra.toString().equalsIgnoreCase("vertical")) {
                           mapView.setScaleY(-1f);
                        }
                        else if(current2.extra != null && current2.extra.toString().equalsIgnoreCase("horizontal")) {
                           mapView.setScaleX(-1f);
                        }
                     }
                     else if(current2.scope != null) {
                        Random random = new Random();
                        if(random.nextBoolean()){
                           mapView.setScaleY(-1f);
                        }
                        else {
                           mapView.setScaleX(-1f);
                        }
                     }
                  }
               }
               dataStore.skipHidden = rotationSet;
               // Symbols are rendered in two passes: once with the chart matched by title (null if
               // none), then with the airport chart from the lesson cache or the scenario.
               currentBitmap = dataStore.renderStatic(currentBitmap, mapsByName != null ? mapsByName.get(question.title) : null, question.extras, true);
               if(question.code != null) {
                  currentBitmap = dataStore.renderStatic(currentBitmap, (ChartData) ((Airport) lesson.cache.get(question.code)).charts.get(mapType), question.extras, true);
               }
               else
                  currentBitmap = dataStore.renderStatic(currentBitmap, (ChartData) progress.getFromAirport().charts.get(mapType), question.extras, true);

               // The first tap hides the tap layer and lets the overlay receive clicks.
               tapLayout.setOnClickListener(view2 -> {
                  tapLayout.setVisibility(View.GONE);
                  overlayLayout.setClickable(true);
               });

               // A scripted answer is reported at once and the method returns before the shelf,
               // listeners and rotated map are set up.
               if(question.extra != null && !question.extra.isEmpty()) {
                  Message message = messageHandler.obtainMessage();
                  Bundle bundle = new Bundle();
                  bundle.putString("answer", question.extra);
                  bundle.putBoolean("didScript", true);
                  bundle.putInt("code", 8);
                  bundle.putSerializable("responseOrder", responseOrder);
                  message.setData(bundle);
                  messageHandler.sendMessage(message);
                  return;
               }

               Matrix effect = new Matrix();
               effect.setRotate(rotation);
               int originalWidth = currentBitmap.getWidth();
               int originalHeight = currentBitmap.getHeight();
               // Rotating with the matrix enlarges the canvas. For example, a 1000x600 map turned
               // 30 degrees grows to about 1166x1020.
               Bitmap bitmap = Bitmap.createBitmap(currentBitmap, 0, 0, currentBitmap.getWidth(), currentBitmap.getHeight(), effect, true);
               // The crop back to the original size is centred and happens only when both
               // dimensions grew. In the example above it cuts 1000x600 from about (83,210), while
               // a 90-degree turn gives 600x1000, so nothing is cropped.
               if(rotation != 0 && ((bitmap.getWidth() - originalWidth) / 2) > 0 && ((bitmap.getHeight() - originalHeight) / 2) > 0)
                  currentBitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - originalWidth) / 2, (bitmap.getHeight() - originalHeight) / 2, originalWidth, originalHeight, null, true);
               // Hit areas and shelf pieces are built only when the question has a prompt.
               if (currentBitmap != null && question.prompt != null) {

                  int index2 = 0;
                  for(AircraftSpec sym : (ArrayList<AircraftSpec>) question.extras) {
                     if(sym.status != null) {
                        if(sym.status.contains("%")) {
                           // The status is resolved in place, so the bitmap lookup and every later
                           // comparison use the resolved text.
                           sym.status = SpeechState.engine.resolveText(sym.status);
                        }
                        Bitmap symbolBmp = (Bitmap) dataStore.bitmapsByKey.get(sym.status);
                        // A symbol without a cached bitmap gets no hit area and cannot take a
                        // piece.
                        if (symbolBmp == null) continue;

                         Style area = new Style();
                         // Link the area to its symbol
                         area.alignment = sym;
                         // Bounds are the symbol bitmap's box around its point. For example,
                         // (400,250) with a 40x30 bitmap gives x 380..420 and y 235..265.
                         area.maxWidth = ((Point2)sym.quaternary).x - symbolBmp.getWidth() / 2;
                         area.maxHeight = ((Point2)sym.quaternary).x + symbolBmp.getWidth() / 2;
                         area.minWidth = ((Point2)sym.quaternary).y - symbolBmp.getHeight() / 2;
                         area.minHeight = ((Point2)sym.quaternary).y + symbolBmp.getHeight() / 2;
                         area.spacing = ((Point2)sym.quaternary).x;
                         // Areas are numbered in the order the symbols are met, counting only
                         // symbols that have a bitmap.
                         area.lineCount = index2++;
                         area.padding = ((Point2)sym.quaternary).y;
                         // The heading is taken from a Float or a Heading. Otherwise opacity keeps
                         // the Style default.
                         if(sym.primary instanceof Float)
                           area.opacity = ((Float) sym.primary);
                         else if(sym.primary instanceof Heading)
                             area.opacity = ((Heading) sym.primary).value;

                        area.theme = sym.status;


                        hitAreas.add(area);


                        if(answerTexts.contains(sym.status)) {
                           ImageView catView = new ImageView(appContext);
                           // The area and its shelf image are appended together, so a shelf
                           // child's index also indexes draggableAreas and imageNames.
                           draggableAreas.add(area);
                           // The shelf piece uses the same rotation matrix as the map, so it
                           // matches the map's orientation.
                           Bitmap rotated =
                              Bitmap.createBitmap(symbolBmp, 0, 0,
                                    symbolBmp.getWidth(), symbolBmp.getHeight(),
                                    effect, true);

                           dragBitmaps.add(rotated);


                           /* ----- add the view to the shelf ----- */
                           catView.setLayoutParams(
                              new LinearLayout.LayoutParams(
                                 ViewGroup.LayoutParams.WRAP_CONTENT,
                                 ViewGroup.LayoutParams.MATCH_PARENT));
                           catView.setPadding(50, 0, 50, 0);
                           catView.setImageBitmap(rotated);
                           shelfLayout.addView(catView);
                           dragImage.setImageBitmap(rotated);
                           dragImage.setRotation(rotation);
                           imageNames.add(sym.status);
                        }


                     }
                  }
               }


                  /* ---------- decide HOW we display ---------- */
                  if ( mapType != null
                        && !mapType.equalsIgnoreCase("airport")
                        && !mapType.equalsIgnoreCase("runway")
                        && (mapsByName == null || !mapsByName.containsKey(question.title))) {

                     /* must wait for the first layout pass */
                     ViewTreeObserver vto = mapView.getViewTreeObserver();
                     // Charts other than airport and runway that are not in mapsByName wait for
                     // the first layout, so DragDropLayoutListener can fit the zoom to the view height.
                     if (vto.isAlive()) {
                        // The listener removes itself after the first layout, then binds
                        // currentBitmap and scales it to fill the view height.
                        vto.addOnGlobalLayoutListener(new DragDropLayoutListener(this));
                     }

                  } else {
                     // Before this layout is fitted, showMapBitmap leaves the zoom alone. Message
                     // code 11 hands the host the bitmap, rotation and map type.
                     mapReady = false;
                     Message message2 = messageHandler.obtainMessage();
                     Bundle bundle = new Bundle();
                     bundle.putParcelable("bitmap_image", currentBitmap);
                     bundle.putInt("rotation", rotation);
                     bundle.putString("map", mapType);
                     bundle.putInt("code", 11);
                     message2.setData(bundle);
                     messageHandler.sendMessage(message2);

                     mapView.setImageBitmap(currentBitmap);
                  }


               // Posted so the shelf children have been laid out and their left and top positions
               // are real. shelfItems stays empty until this runs.
               shelfLayout.post(() -> {
                  int childCount = shelfLayout.getChildCount();
                  for (int i = 0; i < childCount; i++) {
                     View view = shelfLayout.getChildAt(i);
                     if (view.getVisibility() == View.VISIBLE && view instanceof ImageView) {
                        view.setTag(i);
                        // The child's position is recorded as its shelf origin, so the piece's
                        // image can be found again when it returns.
                        Point2 p = new Point2((int) view.getTag(), view.getLeft(), view.getTop(), 0);
                        // Each piece is built from its child index as a string, its image name and
                        // its position. The name lookup relies on children and imageNames having
                        // been appended in step.
                        shelfItems.add(new Connection(String.valueOf(i), imageNames.get(i), p));
                     }
                  }
               });

               // This copy is the base for every redraw after a drop.
               originalBitmap = Bitmap.createBitmap(currentBitmap);
               // drag from the shelf onto the map
               shelfLayout.setOnTouchListener(this);

               // drag placed pieces on the map, forwarding other touches to the map view

               overlayLayout.setOnTouchListener((view, event) -> {

                  Matrix inv = new Matrix();
                  // Overlay touches use the same inverse zoom mapping as shelf drops, here without
                  // any scroll or height offset.
                  zoomHelper.getMatrix().invert(inv);     /* screen -> bitmap matrix */

                  float[] pt = { event.getX(), event.getY() };
                  inv.mapPoints(pt);                   /* mutate in-place */
                  float mapX = pt[0];
                  float mapY = pt[1];

                  /* ---------- 1. let the map itself have the event first ---------- */
                  if (interactive) {
                     // When not dragging, the same event still pans and zooms the map. Drag
                     // handling below continues either way.
                     mapView.dispatchTouchEvent(event);
                  }
                  // Start drag on ACTION_DOWN
                  if (event.getAction() == MotionEvent.ACTION_DOWN) {
                     overlayLayout.requestDisallowInterceptTouchEvent(false);
                     for(AircraftSpec symbol : (ArrayList<AircraftSpec>) question.extras) {
                        if (dataStore.bitmapsByKey.get(symbol.status) != null) {
                           for (Style s : hitAreas) {
                                 Point p = new Point();
                                 Point center = new Point();
                                 p.x = s.spacing;
                                 p.y = s.padding;
                                 center.x =currentBitmap.getWidth() / 2;
                                 center.y = currentBitmap.getHeight() / 2;
                              // A placed piece is picked up when the touch lands within 60 px on
                              // each axis of an area's centre, and that area's fontFamily names a
                              // shelf entry's source.
                              if (symbol.status != null && mapX >= p.x - 60 && mapX <= p.x + 60 && p.y >= mapY - 60 && p.y  <= mapY + 60) {
                                 for(int i = 0; i < shelfItems.size(); i++) {
                                    if(shelfItems.get(i).source.equalsIgnoreCase(s.fontFamily)) {
                                       // Turning interactive off stops the map from panning while
                                       // the piece is dragged.
                                       interactive = false;
                                       selectedIndex = i;
                                       // Store selected area
                                       selectedArea = s;

                                       dragImage.setVisibility(View.VISIBLE);
                                       dragImage.setX(event.getX() - dragImage.getWidth() / 2);
                                       dragImage.setY(event.getY() - dragImage.getHeight() / 2);
                                    }
                                 }
                              }
                           }

                        }
                     }

                  }
                  // Move image follow finger on ACTION_MOVE during drag
                  if (event.getAction() == MotionEvent.ACTION_MOVE) {
                     if(!interactive) {
                        dragImage.setX(event.getX() - dragImage.getWidth() / 2);
                        dragImage.setY(event.getY() - dragImage.getHeight() / 2);
                     }
                  }
                  // Drop on ACTION_UP: place, hide, and redraw
                  if (event.getAction() == MotionEvent.ACTION_UP && dragImage.getVisibility() == View.VISIBLE) {
                     // A release below the overlay, which is over the shelf, sends the piece back.
                     if(event.getY() > overlayLayout.getHeight()) {
                        dragImage.setVisibility(View.GONE);
                        interactive = true;
                        currentBitmap = Bitmap.createBitmap(originalBitmap);
                        Canvas canvas = new Canvas(currentBitmap);
                        // Clearing the target and the area's occupant frees both before the
                        // redraw, so the report now counts one piece as unplaced.
                        shelfItems.get(selectedIndex).target = null;
                        selectedArea.fontFamily = "";
                        drawShelfAndReport(canvas);
                        // With select set to true, the shelf view at the piece's origin is found
                        // even though its tag is -1. Its tag is reset to its index so it can be
                        // picked again.
                        touchedView = findImageViewAt(
                           shelfLayout,
                           shelfItems.get(selectedIndex).origin.x,
                           shelfItems.get(selectedIndex).origin.y,
                           true);
                        ((ImageView) touchedView).clearColorFilter();
                        showMapBitmap(currentBitmap);
                        return true;
                     }
                     else {
                        // A release exactly at the overlay's height matches neither branch and
                        // only hides the floating image.
                        if(event.getY() < overlayLayout.getHeight()) {
                           dragImage.setVisibility(View.GONE);
                           interactive = true;
                           ArrayList<Style> closestRegion = new ArrayList<>();

                           for (AircraftSpec spec : (ArrayList<AircraftSpec>) question.extras) {
                              if (dataStore.bitmapsByKey.get(spec.status) != null) {
                                 for (Style s : hitAreas) {
                                    if (spec.status != null && mapX >= s.maxWidth && mapX <= s.maxHeight && mapY >= s.minWidth && mapY <= s.minHeight) {
                                       closestRegion.add(s);
                                    }
                                 }
                              }
                           }

                           boolean alreadySet = false;
                           for (Connection d : shelfItems) {
                              if (d.target != null && !closestRegion.isEmpty() && d.target.x == closestRegion.get(0).spacing - dragBitmaps.get(0).getWidth() / 2 && d.target.y == closestRegion.get(0).padding - dragBitmaps.get(0).getHeight() / 2) {
                                 alreadySet = true;
                                 break;
                              }
                           }

                           // A move needs a free region and a piece that was placed. The region
                           // must also differ from the one it came from, compared by left x bound
                           // and top y bound. Dropping back on the same spot changes nothing.
                           if(!alreadySet && (!selectedArea.fontFamily.isEmpty()) && (!closestRegion.isEmpty() && (selectedArea.maxWidth != closestRegion.get(0).maxWidth || selectedArea.minWidth != closestRegion.get(0).minWidth))) {
                              shelfItems.get(selectedIndex).target = null;
                              selectedArea.fontFamily = "";
                              // The same centring rule as a shelf drop sets the new top-left and
                              // heading.
                              shelfItems.get(selectedIndex).target = new Point2(0, closestRegion.get(0).spacing - dragBitmaps.get(0).getWidth() / 2, closestRegion.get(0).padding - dragBitmaps.get(0).getHeight() / 2, closestRegion.get(0).opacity);
                              closestRegion.get(0).fontFamily = shelfItems.get(selectedIndex).source;
                              // Correctness is recomputed, so a move from a wrong spot to a right
                              // one removes that piece from incorrectIds.
                              updateCorrectness(closestRegion);
                              currentBitmap = Bitmap.createBitmap(originalBitmap);
                              drawShelfAndReport(new Canvas(currentBitmap));
                              showMapBitmap(currentBitmap);
                              return true;
                           }

                        }
                     }
                     // Any release that placed nothing just hides the floating image.
                     if (dragImage.getVisibility() == View.VISIBLE) {
                        dragImage.setVisibility(View.GONE);

                     }
                  }
                  return true;
               });

               Message message1 = messageHandler.obtainMessage();
               Bundle bundle = new Bundle();
               // Message code 11 with hide_image tells the host the fragment now shows the map
               // itself.
               bundle.putBoolean("hide_image", true);
               bundle.putInt("code", 11);
               message1.setData(bundle);
               messageHandler.sendMessage(message1);
            }
         }
      }
   }

   // Returns the topmost visible ImageView whose bounds contain (x, y)
   public View findImageViewAt(ViewGroup parent, float x, float y, boolean select) {
      // Children are scanned from last to first, so the child drawn on top wins when views
      // overlap.
      for (int i = parent.getChildCount() - 1; i >= 0; i--) {
         View child = parent.getChildAt(i);
         if (child.getVisibility() != View.VISIBLE) continue;
         // Without select, children tagged -1 (already placed) are ignored. With select, any
         // visible ImageView under the point matches.
         if (isPointInView(parent, child, x, y) && child instanceof ImageView && ((int)child.getTag() != -1 || select)) {
            lastHitImage = (ImageView) child;
            if(select == true) {
               child.setTag(i);
               return child;
            }
            // A plain pick makes the view's tag, its shelf index, the selected piece.
            selectedIndex = (int)child.getTag();
            return child;
         }

      }
      return null;
   }


   /**
    * The early return tests the field rotation, not the degrees argument, so the point is returned
    * unchanged whenever the map is not rotated.
    */
   public Point rotatePoint(Point original, Point center, double degrees) {
      if(rotation == 0)
         return original;
      // Convert degrees to radians
      double radians = Math.toRadians(degrees);

      // Cos and Sin of theta
      double cos = Math.cos(radians);
      double sin = Math.sin(radians);

      // Rotate the point around the center
      Point meaning = new Point();
      // Standard rotation about the centre, truncated to int. For example, (110,100) around
      // (100,100) at 90 degrees becomes (100,110).
      meaning.x = (int)(cos * (original.x - center.x) - sin * (original.y - center.y) + center.x);
      meaning.y = (int)(sin * (original.x - center.x) + cos * (original.y - center.y) + center.y);


      return meaning;
   }

   public void setBackgroundColorHex(String hexColor) {
      // Expects "#RRGGBB" or "#AARRGGBB"
      overlayLayout.setBackgroundColor(Color.parseColor(hexColor));
      mapView.setBackgroundColor(Color.parseColor(hexColor));
   }

   // Shows the given bitmap, or draws check/cross marks on placed pieces
   public Bitmap showResultMarks(Bitmap bitmap) {
      if(bitmap != null) {
         // With a bitmap given, it only swaps the displayed image and returns null.
         mapView.setImageBitmap(bitmap);
         return null;
      }
      else {
         // Marks are drawn straight onto the current map, on top of the placed pieces.
         Canvas canvas = new Canvas(currentBitmap);
         for (Connection d : shelfItems) {
            if (d.target != null) {
               // A 50x50 check or cross is chosen from the piece's correctness flag.
               Bitmap indicator = d.bidirectional
                  ? ImageUtils.decodeScaledResource(appContext.getResources(), R.drawable.ic_check_no_circle, 50, 50)
                  : ImageUtils.decodeScaledResource(appContext.getResources(), R.drawable.ic_cancel_no_circle, 50, 50);
               Bitmap srcBitmap = (Bitmap) dataStore.bitmapsByKey.get(d.label);
               // The mark's top-left corner sits at the piece's centre, found by adding half the
               // piece bitmap's size to its target corner.
               canvas.drawBitmap(
                  indicator,
                  (float) d.target.x + srcBitmap.getWidth() / 2,
                  (float) d.target.y + srcBitmap.getHeight() / 2,
                  null);
            }
         }

         showMapBitmap(currentBitmap);
         return currentBitmap;

      }
   }
}
