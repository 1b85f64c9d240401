/*
 * Base for quiz fragments: it holds the quiz item and the Handler that subclasses use to message
 * the host. It also offers a zoom-out animation that hides an overlay layout once a picture has
 * shrunk.
 */
package app.compass;

import app.model.FacilityRecord;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.github.chrisbanes.photoview.PhotoView;

public abstract class BaseQuizFragment extends Fragment {
    protected FacilityRecord quizItem;
    protected Handler uiHandler;

    public BaseQuizFragment(FacilityRecord holder, Handler handler) {
        this.quizItem = holder;
        this.uiHandler = handler;
    }

    // Releases resources held by the fragment; nothing to release by default
    public void text() {
    }

   /**
    * Shows zoomedOutLayout and shrinks the image to half size on both axes over two seconds. Taps
    * on the map are blocked while it runs. The end listener hides the layout and makes the map
    * clickable again. A cancelled AnimatorSet also reaches onAnimationEnd, so the map is unlocked
    * then too.
    */
   public void animateZoomOut(ConstraintLayout zoomedOutLayout, ImageView flightSetImageView, PhotoView mapView){
       zoomedOutLayout.setVisibility(View.VISIBLE);
       ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(flightSetImageView, "scaleX", 0.5F);
       ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(flightSetImageView, "scaleY", 0.5F);
       scaleDownX.setDuration(2000L);
       scaleDownY.setDuration(2000L);
       AnimatorSet animatorSet = new AnimatorSet();
       animatorSet.addListener(new Animator.AnimatorListener() {
           @Override
           public void onAnimationRepeat(Animator animation) {
           }

           @Override
           public void onAnimationEnd(Animator animation) {
               zoomedOutLayout.setVisibility(View.GONE);
               mapView.setClickable(true);
           }

           @Override
           public void onAnimationCancel(Animator animation) {
           }

           @Override
           public void onAnimationStart(Animator animation) {
               mapView.setClickable(false);
           }
       });
       // with() makes both scale animations start together.
       animatorSet.play(scaleDownX).with(scaleDownY);
       animatorSet.start();
   }

    /**
     * Leaves quizItem and uiHandler null.
     */
    public BaseQuizFragment() {
    }
}
