/*
 * Builds one list row per Annotation in the list handed to the constructor, inflating a new row
 * view on every call. Each row shows a label with hyphens turned into arrows, a count with
 * singular wording when it is 1, a percentage drawn on a six-step bar through ScoreProgressStyle,
 * a duration as mm:ss or hh:mm:ss, and a side bar colored by a level value. The list is raw, but
 * getView casts every item to Annotation, so the list must hold only Annotation objects.
 */
package llc.planeenglish.planeenglish.Adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import llc.planeenglish.planeenglish.Data.ScoreProgressStyle;
import llc.planeenglish.planeenglish.R;

import app.fragments.ItineraryFragment;

import app.model.Annotation;

public class AssignmentAdapter2 extends BaseAdapter {

    private Context context;
    private ItineraryFragment listener;
    /**
     * This is the caller's own list, not a copy, so getCount and getItem always reflect its
     * current contents.
     */
    private ArrayList items;
    private SharedPreferences preferences;

    public AssignmentAdapter2(Context context, ItineraryFragment listener, ArrayList items){
        this.context = context;
        this.listener = listener;
        this.items = items;
        // Opens the app's private preferences file, whose name comes from a string resource.
        this.preferences = context.getSharedPreferences(context.getString(R.string.PE_PREFERENCES),
                Context.MODE_PRIVATE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        // The id is the position itself, so an item's id changes when items before it are inserted
        // or removed.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {


            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


            // A new view is inflated on every call and convertView is never reused. Passing false
            // attaches the row to the list later rather than to parent now.
            View rowView = inflater.inflate(R.layout.lesson_detail_row, parent, false);

            Annotation currentItem = (Annotation) getItem(position);

            TextView lessonDetailRowTitle = rowView.findViewById(R.id.assignment_name);
            TextView attemptCountView = rowView.findViewById(R.id.assignment_attempts);
            TextView attemptDescView = rowView.findViewById(R.id.assignment_attempts_text);
            TextView lessonTimeView = rowView.findViewById(R.id.assignment_activity_time);
            TextView lessonProgressText = rowView.findViewById(R.id.assignment_progress_percent_text);
            ImageView progressImage = rowView.findViewById(R.id.learn_list_row_carat);
            progressImage.setVisibility(View.GONE);
            ProgressBar lessonProgress = rowView.findViewById(R.id.assignment_progress);
            LinearLayout lessonClassesView = rowView.findViewById(R.id.assignment_classes);
            Button recordView = rowView.findViewById(R.id.recordView);
            RelativeLayout difficulty = rowView.findViewById(R.id.difficulty);
            TextView courseDescriptionView = rowView.findViewById(R.id.assignment_description);
            ImageView activityHistoryLayout = rowView.findViewById(R.id.assignment_activity_history_layout);
            LinearLayout maxProgressLayout = rowView.findViewById(R.id.assignment_progress_max_layout);
            TextView progressMaxText = rowView.findViewById(R.id.assignment_max_proficiency_label);
            ProgressBar progressMax = rowView.findViewById(R.id.assignment_progress_max);

            // These views are hidden on every row, so none of the max-proficiency, description or
            // history parts ever show.
            progressMax.setVisibility(View.GONE);
            maxProgressLayout.setVisibility(View.GONE);
            progressMaxText.setVisibility(View.GONE);
            courseDescriptionView.setVisibility(View.GONE);
            activityHistoryLayout.setVisibility(View.GONE);

            // A null format adds no icon. IFR gets its own image and every other format gets the
            // VFR image, each drawn 100 by 50 pixels.
            if (currentItem.format != null) {
                ImageView imageView = new ImageView(context);
                LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(100, 50); // 50 = height in pixels
                imageView.setLayoutParams(imgParams);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                switch (currentItem.format) {
                    case IFR:
                        imageView.setImageDrawable(context.getDrawable(R.drawable.ifr_icon_text));
                        break;
                    default:
                        imageView.setImageDrawable(context.getDrawable(R.drawable.vfr_icon_text));
                }
                lessonClassesView.addView(imageView);
            }
            // Hyphens become U+2192 arrows before the text is parsed as HTML, so "KSFO-KLAX" shows
            // as "KSFO→KLAX".
            lessonDetailRowTitle.setText(Html.fromHtml(currentItem.label.replace("-","\u2192")));
            attemptCountView.setText(String.format("%d", currentItem.rank));
            // Only a count of exactly 1 switches to the singular text; any other count keeps the
            // wording from the layout.
            if(currentItem.rank == 1){
                attemptDescView.setText(context.getString(R.string.assignment_lesson_attempts_singular));
            }
            // A weight of 0 or less leaves the bar and the percent text at their layout defaults.
            // The cast drops any fraction, so 87.6 shows as "87%". The bar's range is 0 to 6, and
            // ScoreProgressStyle maps the percentage onto that scale and picks the matching
            // drawable.
            if(currentItem.weight > 0){
                int bgId = ScoreProgressStyle.getProgressDrawable((int) currentItem.weight);
                lessonProgress.setMax(6);
                lessonProgress.setProgress(ScoreProgressStyle.getProgressLevel((int) currentItem.weight));
                lessonProgressText.setText(String.format(
                        "%d%%", (int) currentItem.weight));
                lessonProgress.setProgressDrawable(context.getDrawable(bgId));
            }
            // Splits a total in seconds into parts. For 3725, hours is 1, minutes is 62 - 60 = 2,
            // and seconds is 3725 - 3600 - 120 = 5, giving "01:02:05". For 125, hours is 0, so the
            // hour field is left out and it shows "02:05".
            long hours = TimeUnit.SECONDS.toHours((long) currentItem.startTime);
            long minutes = TimeUnit.SECONDS.toMinutes((long) currentItem.startTime) - TimeUnit.HOURS.toMinutes(hours);
            long seconds = TimeUnit.SECONDS.toSeconds((long) currentItem.startTime)- TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes);
            if(hours > 0) {
                lessonTimeView.setText(
                        String.format("%02d:%02d:%02d", hours, minutes, seconds)
                );
            }else{
                lessonTimeView.setText(
                        String.format("%02d:%02d", minutes, seconds)
                );
            }
            // Replaces the side bar's layout params with a fixed size of 6 by 120 pixels.
            RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(6, 120);
            difficulty.setLayoutParams(progressParams);
            // A level of 0 hides the bar with INVISIBLE rather than GONE, so the row keeps the
            // bar's space. Any other level shows it: 1 gives green, 2 gives yellow, and every
            // other value gives red, with any fraction dropped by the cast.
            if(currentItem.endTime != 0) {
                difficulty.setVisibility(View.VISIBLE);
                // the level picks the color of the side bar
                int color;
                switch((int) currentItem.endTime){
                    case 1:
                        color = R.color.green;
                        break;
                    case 2:
                        color = R.color.yellow;
                        break;
                    case 0:
                    default:
                        color = R.color.red;
                }
                difficulty.setBackgroundColor(
                        context.getResources().getColor(color)
                );

                difficulty.setVisibility(View.VISIBLE);
            }else{
                difficulty.setVisibility(View.INVISIBLE);
            }
            rowView.setOnClickListener(
                    new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });


        return rowView;
    }
}
