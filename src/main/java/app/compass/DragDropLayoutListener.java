package app.compass;

import android.graphics.Matrix;
import android.view.ViewTreeObserver;

/**
 * One-shot listener that shows the map and sets its first zoom after layout.
 */
class DragDropLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

   final DragDropFragment outer;   // <- alias for outer instance

   DragDropLayoutListener(DragDropFragment outer) {


      this.outer = outer;          // stash outer reference
   }

  @Override public void onGlobalLayout() {

    // Removed first so later layout passes do not reset the zoom.
    outer.mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    outer.mapView.post(() -> {          /* runs *after* layout */
      DragDropFragment.setMapReady(outer, true);

      outer.mapView.setImageBitmap(outer.currentBitmap);   /* *** late bind *** */

      // zoom so the bitmap fills the view height
      Matrix m = outer.zoomHelper.getMatrix();
      // Fits the height: a 1200-pixel view and an 800-pixel bitmap give 1.5, pivoting on the
      // bitmap centre.
      float scale = (float) outer.mapView.getHeight() / outer.currentBitmap.getHeight();
      outer.zoomHelper.setZoom(scale);
      m.setScale(scale, scale,
        outer.currentBitmap.getWidth()  / 2,
        outer.currentBitmap.getHeight() / 2);

      outer.zoomHelper.applyMatrix(m);
    });
  }
}
