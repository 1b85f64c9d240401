/*
 * Finishes showing the static map once the map view has been laid out. It puts the prepared map
 * bitmap into the view and zooms it so the bitmap's height fills the view. When a base chart was
 * loaded from a non-empty resource path, it also posts a code 11 message to the fragment's UI
 * handler carrying the bitmap, scale, map type and rotation.
 */
package app.compass;

import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Message;
import android.view.ViewTreeObserver;

class MapLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final StaticMapFragment fragment;

    MapLayoutListener(StaticMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onGlobalLayout() {
        // Unregistering first makes the work below run for one layout pass instead of on every
        // later layout change.
        fragment.mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // Posting defers the work until after the current layout pass completes.
        fragment.mapView.post(
                () -> {
                    fragment.mapView.setImageBitmap(fragment.mapBitmap);
                    // The view height is only known after layout; e.g. a 1200 px tall view over a
                    // 2400 px tall bitmap gives a scale of 0.5, about the bitmap's centre.
                    float scale = ((float) fragment.mapView.getHeight() / fragment.mapBitmap.getHeight());
                    Matrix matrix = StaticMapFragment.getZoomController(fragment).getMatrix();
                    StaticMapFragment.getZoomController(fragment).setZoom(scale);
                    matrix.setScale(scale, scale, fragment.mapBitmap.getWidth() / 2, fragment.mapBitmap.getHeight() / 2);
                    StaticMapFragment.getZoomController(fragment).setMatrix(matrix);
                    if (fragment.baseBitmap != null && StaticMapFragment.getResourcePath(fragment) != null && !StaticMapFragment.getResourcePath(fragment).isEmpty()) {
                        Message mycutemessage = fragment.uiHandler.obtainMessage();
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("bitmap_image", fragment.mapBitmap);
                        bundle.putFloat("scale", scale);
                        bundle.putString("map", StaticMapFragment.getMapType(fragment));
                        bundle.putInt("rotation", StaticMapFragment.getRotation(fragment));
                        bundle.putInt("code", 11);
                        mycutemessage.setData(bundle);
                        fragment.uiHandler.sendMessage(mycutemessage);
                    }
                });
    }
}
