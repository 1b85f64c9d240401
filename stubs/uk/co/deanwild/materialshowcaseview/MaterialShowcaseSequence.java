/*
 * Stand-in for the MaterialShowcaseView library, which is not served: shows its items one after
 * another, each when the one before is dismissed, and tells the listeners as each is shown and
 * dismissed.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the added items in order, one at a time: start() resets the position to the first item,
 * and each item's dismissal calls back into the sequence, which shows the next item unless the
 * activity is finishing.
 */
public class MaterialShowcaseSequence {

    public interface OnSequenceItemShownListener {
        void onShow(MaterialShowcaseView itemView, int position);
    }

    public interface OnSequenceItemDismissedListener {
        void onDismiss(MaterialShowcaseView itemView, int position);
    }

    private final Activity activity;
    private final List<MaterialShowcaseView> items = new ArrayList<>();
    private ShowcaseConfig config = new ShowcaseConfig();
    private OnSequenceItemShownListener shownListener;
    private OnSequenceItemDismissedListener dismissedListener;
    private int next;

    public MaterialShowcaseSequence(Activity activity) {
        this.activity = activity;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public MaterialShowcaseSequence addSequenceItem(View target, String content, String dismissText) {
        return addSequenceItem(new MaterialShowcaseView.Builder(activity)
                .setTarget(target)
                .setContentText(content)
                .setDismissText(dismissText)
                .build());
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView item) {
        item.sequence = this;
        items.add(item);
        return this;
    }

    public void setOnItemShownListener(OnSequenceItemShownListener listener) {
        shownListener = listener;
    }

    public void setOnItemDismissedListener(OnSequenceItemDismissedListener listener) {
        dismissedListener = listener;
    }

    public void start() {
        next = 0;
        showNext();
    }

    private void showNext() {
        if (next < items.size() && !activity.isFinishing()) {
            items.get(next++).show(activity, config);
        }
    }

    void onItemShown(MaterialShowcaseView item) {
        if (shownListener != null) shownListener.onShow(item, items.indexOf(item));
    }

    void onItemDismissed(MaterialShowcaseView item) {
        if (dismissedListener != null) dismissedListener.onDismiss(item, items.indexOf(item));
        showNext();
    }
}
