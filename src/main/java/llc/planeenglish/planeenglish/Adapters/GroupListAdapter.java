/*
 * Binds each User in the list to a module card. For every Navaid unit in the user's tokens,
 * bindGroup gathers the unit's Assignments from PlaneEnglish.contentManager and reads their
 * FlightPlan entries from assignmentStats and their Trip history from assignmentHistory. From
 * these it derives lock, completion, proficiency and time figures that set the card's label,
 * colours and progress bars. Along the way it writes results back into the shared model objects
 * (due dates and flags on each Assignment, checked and dirty on each unit, locked and banned on
 * the User), so the order of its steps matters. Tapping the card or its button opens
 * LessonListActivity only when the User has tokens.
 */
package llc.planeenglish.planeenglish.Adapters;

import app.model.AirportRecord;
import app.model.Assignment;
import app.model.FacilityRecord;
import app.model.FlightPlan;
import app.model.Navaid;
import app.model.Trip;
import app.model.User;

import app.generator.SpeechState;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import llc.planeenglish.planeenglish.Data.ScoreProgressStyle;
import llc.planeenglish.planeenglish.LessonListActivity;
import llc.planeenglish.planeenglish.PlaneEnglish;
import llc.planeenglish.planeenglish.R;

public class GroupListAdapter extends RecyclerView.Adapter {

    private Context context;
    private Activity activity;
    private Fragment fragment;
    /**
     * Holds User objects; every bind and click casts entries to User.
     */
    private ArrayList groups;
    private Handler handler;
    private boolean layoutReady = false;
    private boolean dataLoaded = false;
    private boolean selectionActive = false;
    private int listMode;
    private double gradeLevel;

    public GroupListAdapter(Activity activity, Context context, Fragment fragment, final ArrayList groups, Handler handler, final int listMode, final double gradeLevel) {
        this.activity = activity;
        this.context = context;
        this.fragment = fragment;
        this.groups = groups;
        this.handler = handler;
        this.listMode = listMode;
        this.gradeLevel = gradeLevel;

        // banned is reused as a per-user flag meaning the card has already been shrunk, so it is
        // cleared here before any bind.
        for (Object t : groups) {
            ((User)t).banned = false;
        }
    }

    /**
     * Counts every entry across all queues of the assignment's FlightPlan, or 0 when assignmentStats
     * has none for its id. Queues of sizes 2, 0 and 1 give 3.
     */
    private int countLessonsDone(Assignment assignment) {

        FlightPlan flightPlan = (FlightPlan) PlaneEnglish.assignmentStats.get(assignment.id);

        int result = 0;
        if (flightPlan != null) {
            for (int i = 0; i < flightPlan.queues.length; i++) {
                for (int j = (flightPlan.queues[i].size() - 1); j >= 0; j--) {
                    result++;
                }
            }
        }
        return result;
    }

    /**
     * Converts a unit's duration to the figure stored in Assignment.errors: Minutes gives 1, Years
     * gives elevation * 365, and any other unit gives elevation unchanged. For example, 2 Years
     * gives 730 and 4 Days gives 4.
     */
    private int toTimeSpan(Navaid unit) {
        int result = unit.elevation;

        if (unit.phone.equalsIgnoreCase("Minutes") || unit.phone.equalsIgnoreCase("Minute"))
            result = 1;

        if (unit.phone.equalsIgnoreCase("Year") || unit.phone.equalsIgnoreCase("Years"))
            result = unit.elevation * 365;

        return result;
    }

    /**
     * Turns tier percentages into one score weighted by unit.version, where each cast truncates.
     * With version 2, scores of 100 and 60 give 50 + 30 = 80. With version 3 or higher (and also 0
     * or negative), scores of 100, 100 and 90 give (int)96.66 = 96. A NaN score_1 fails every
     * test, or casts to 0, so every branch yields 0.
     */
    private int proficiencyScore(Navaid unit, double score_1, double score_2, double score_3) {
        int result = 0;
        if (unit.version == 1) {
            if (score_1 > 0)
                result = (int)score_1;
        } else if (unit.version == 2) {
            if (score_1 == 100)
                result = (int)score_1 / 2 + (int)score_2 / 2;
            else if ((int)score_1 > 0)
                result = (int)score_1 / 2;
        } else {
            if (score_1 == 100 && score_2 == 100)
                result = (int)(score_1 / 3 + score_2 / 3 + score_3 / 3);
            else if (score_1 == 100)
                result = (int)((score_1 / 3) + (score_2 / 3));
            else if ((int)score_1 > 0)
                result = (int)score_1 / 3;
        }
        return result;
    }

    /**
     * Returns true for an empty list, and false as soon as any record has a non-null, non-empty
     * categories list.
     */
    private boolean allLessonsEmpty(ArrayList questions) {
        for (Object q : questions) {
            if (((FacilityRecord)q).categories != null && !((FacilityRecord)q).categories.isEmpty())
                return false;
        }
        return true;
    }

    /**
     * Returns true only when the group is non-empty and every assignment takes the overdue
     * continue below. An empty group, or any assignment that reaches the end of the loop body,
     * gives false. The output parameter is not read.
     */
    public boolean applyUnitDeadline(ArrayList group, int output, Navaid unit) {
        boolean locked = true;
        for (Object t : group) {
            Assignment assignment = (Assignment)t;

            // The index of the Trip whose creation time starts the clock. With version 3, it is
            // the third-oldest Trip for this assignment.
            int deadline = unit.version - 1;

            if (countLessonsDone(assignment) >= unit.version) {
                ArrayList array = new ArrayList();

                // Collects this assignment's Trips by matching uuid to assignment.id and orders
                // them oldest first.
                for (Object l : PlaneEnglish.assignmentHistory) {
                    if (((Trip) l).uuid != null && (((Trip) l).uuid.equals(assignment.id))) {
                        array.add(l);
                    }
                    Collections.sort(array, (o1, o2) -> Long.compare(((Trip) o1).created.getTime(),
                            ((Trip) o2).created.getTime()));
                }

                if (array.size() > 0 && array.size() > deadline) {
                    long created = ((Trip) array.get(deadline)).created.getTime();

                    // Elapsed time is measured in minutes for Minutes units and in days for Day
                    // and Year units. For any other unit string, timeElapsed stays 0.
                    if ((unit.phone != null) && (created > 0)) {
                        int timeSpan = unit.elevation;
                        long timeElapsed = 0;

                        if (unit.phone.equalsIgnoreCase("Minutes") || unit.phone.equalsIgnoreCase("Minute"))
                            timeElapsed = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - created);
                        if (unit.phone.equalsIgnoreCase("Day") || unit.phone.equalsIgnoreCase("Days")) {
                            timeElapsed = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - created);

                            long endTime = TimeUnit.DAYS.toMillis(unit.elevation);
                            // Only Day units record a due date: the creation time plus elevation
                            // days.
                            assignment.dueDate = new Date(created + endTime);
                        }
                        if (unit.phone.equalsIgnoreCase("Year") || unit.phone.equalsIgnoreCase("Years")) {
                            timeSpan = unit.elevation * 365;
                            timeElapsed = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - created);
                        }

                        // Example: with elevation 2 Days and a Trip created 5 days ago, 2 < 5, so
                        // the assignment is overdue.
                        if (timeSpan < timeElapsed) {
                            assignment.finished = true;
                            // only an overdue assignment that is not at the unit's version keeps the unit locked
                            if (assignment.progress != unit.version)
                                continue;
                            // An overdue assignment whose progress equals the unit version is
                            // marked skipped rather than finished, and it clears locked.
                            assignment.skipped = true;
                            assignment.finished = false;
                        }
                    }
                }
            }
            locked = false;
        }

        if (group.isEmpty())
            locked = false;

        return locked;
    }

    /**
     * Builds one card. It walks every unit to accumulate remediate, completed, correct,
     * proficiency and time totals, then chooses the button label in a fixed order where later
     * steps override earlier ones: locked (red), revisit, get started, and finally review (grey).
     * Only after that does it fill the progress texts. The click listeners read the button label
     * at tap time, so they see this final label.
     */
    public void bindGroup(final GroupViewHolder viewHolder, final int position){

        boolean remediate = true;
        boolean completed = true;
        int completedScore = 0;
        int correct = 0;
        int timeElapsed = 0;
        double proficiencyElapsed = 0;
        int questionsVisible = 0;
        boolean resetUnit = true;

        // Shrinks the card by fixed pixel amounts just once per user; the banned flag stops a
        // rebind from shrinking the same card again.
        if (gradeLevel > 7 && ((User)groups.get(position)).banned == false) {
            ((User)groups.get(position)).banned = true;
            viewHolder.cardLayout.getLayoutParams().width = viewHolder.cardLayout.getLayoutParams().width - 170;
            viewHolder.cardLayout.getLayoutParams().height = viewHolder.cardLayout.getLayoutParams().height - 150;
            viewHolder.continueUnit.getLayoutParams().height = viewHolder.continueUnit.getLayoutParams().height - 20;
        }

        viewHolder.groupName.setText(((User)groups.get(position)).username);
        // The icon path comes from SpeechState.resourcePaths, keyed by the user's displayName.
        Bitmap myBitmap = BitmapFactory.decodeFile
                (SpeechState.resourcePaths.get(((User)groups.get(position)).displayName));
        viewHolder.unitIcon.setImageBitmap(myBitmap);

        // Keeps only the text before the first closing paragraph tag and strips its HTML. For
        // example, "<p>Intro</p><p>More</p>" shows "Intro".
        if (((User)groups.get(position)).email != null) {
            Spanned spannedTxt =
                    Html.fromHtml(((User) groups.get(position)).email.split("</p>")[0]);
            String resTxt = spannedTxt.toString();
            viewHolder.groupDescription.setText(resTxt);
        }

        // The button and the whole card both pass the User as "content" and the current button
        // label as "unit_state".
        viewHolder.continueUnit.setOnClickListener(v1 -> {

            if (((User)groups.get(position)).tokens != null && ((User)groups.get(position)).tokens.size() > 0) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("content", (Serializable)groups.get(position));
                bundle.putString("unit_state", viewHolder.continueUnit.getText().toString());

                Intent intent = new Intent(activity, LessonListActivity.class);
                intent.putExtras(bundle);
                activity.startActivity(intent, ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_left, R.anim.slide_out_left).toBundle());
            } else {
                Snackbar.make(v1, context.getString(R.string.error_assignment_no_data), Snackbar.LENGTH_LONG).show();
            }
        });

        viewHolder.itemView.setOnClickListener(v1 -> {
            if (((User)groups.get(position)).tokens != null && ((User)groups.get(position)).tokens.size() > 0) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("content", (Serializable)groups.get(position));
                bundle.putSerializable("unit_state", viewHolder.continueUnit.getText().toString());

                Intent intent = new Intent(activity, LessonListActivity.class);
                intent.putExtras(bundle);
                activity.startActivity(intent, ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_left, R.anim.slide_out_left).toBundle());
            } else {
                Snackbar.make(v1, context.getString(R.string.error_assignment_no_data), Snackbar.LENGTH_LONG).show();
            }
        });

        for (Object g : ((User)groups.get(position)).tokens){

            Navaid unit = (Navaid)g;

            // Finds the unit's assignments by parentGuid, then adds each child UUID's matches
            // looked up by guid.
            AirportRecord airportSearchRecord = new AirportRecord();
            airportSearchRecord.parentGuid = unit.uuid;

            ArrayList assignments = PlaneEnglish.contentManager.getContent().search(airportSearchRecord);

            if (unit.children != null && !unit.children.isEmpty()) {

                ArrayList submodules = new ArrayList();
                for (Object l : unit.children) {
                    airportSearchRecord = new AirportRecord();
                    airportSearchRecord.guid = (UUID)l;
                    submodules.addAll(PlaneEnglish.contentManager.getContent().search(airportSearchRecord));
                }
                assignments.addAll(submodules);
            }

            // A true result marks the whole User locked and flags this unit as checked. Both flags
            // are read later for the red state and the locked count.
            boolean completed1 = unit.version > 0 ? applyUnitDeadline(assignments, unit.version, unit) : false;
            if (completed1) {
                ((User) groups.get(position)).locked = true;
                unit.checked = true;
            }

            if (unit.version > 0) {
                for (Object t : assignments) {
                    Assignment assignment = (Assignment) t;
                    // Every assignment of a versioned unit is stamped with the version as
                    // hintsUsed and with the converted duration as errors.
                    assignment.hintsUsed = unit.version;

                    if (unit.phone != null) {
                        assignment.errors = toTimeSpan(unit);
                    }
                }

                for (Object t : assignments) {
                    Assignment assignment = (Assignment) t;

                    if (assignment.finished || assignment.skipped)
                        break;
                }

                // The unit counts as completed only if every assignment has at least version
                // recorded entries. An empty list counts as completed. A single incomplete unit
                // clears completed for the whole card.
                boolean unitCompleted = true;
                for (Object t : assignments) {
                    if (countLessonsDone((Assignment) t) < unit.version) {
                        unitCompleted = false;
                        break;
                    }
                }
                unit.dirty = unitCompleted;

                if (!unitCompleted)
                    completed = false;

                // Each tier is the percentage of assignments with at least 1, 2 or 3 entries.
                // Counts of 3, 1, 0 and 2 give 75, 50 and 25. An empty list gives NaN for each
                // tier, which proficiencyScore turns into 0.
                double tier_1_score = 0;
                double tier_2_score = 0;
                double tier_3_score = 0;
                for (Object t : assignments) {
                    Assignment assignment = (Assignment) t;
                    int result = countLessonsDone(assignment);

                    if (result >= 1) {
                        tier_1_score += 1;
                    }
                    if (result >= 2) {
                        tier_2_score += 1;
                    }
                    if (result >= 3) {
                        tier_3_score += 1;
                    }
                }

                tier_1_score = (tier_1_score / assignments.size()) * 100;
                tier_2_score = (tier_2_score / assignments.size()) * 100;
                tier_3_score = (tier_3_score / assignments.size()) * 100;

                int state = proficiencyScore(unit, tier_1_score, tier_2_score, tier_3_score);

                // remediate survives only if every versioned unit scores exactly 100 and no unit
                // has version 0; correct counts the units that score 100.
                if (state < 100)
                    remediate = false;
                else if (state == 100)
                    correct++;
            } else if (unit.version == 0) {
                remediate = false;
            }

            double proficiency = 0;
            int score = 0;
            boolean blockedStart = true;
            // Across assignments that have a parentId and a FlightPlan, this adds up recorded time
            // and averages every numeric entry that is not negative and not NaN. Each entry is
            // rounded before it is added. Entries 80, 90.6 and -1 give (80 + 91) / 2 = 85.5, which
            // rounds to 86.
            for (Object o : assignments) {

                Assignment assignment = (Assignment)o;

                if (!allLessonsEmpty(assignment.questions))
                    questionsVisible = 1;

                int progress = countLessonsDone(assignment);

                // Any assignment with entries means the unit has been started, and it also means
                // the whole card no longer shows get started.
                if (progress > 0) {
                    blockedStart = false;
                    resetUnit = false;
                }

                FlightPlan flightPlan = (FlightPlan) PlaneEnglish.assignmentStats.get(assignment.id);

                if (flightPlan != null && assignment.parentId != null) {
                    // timeElapsed is declared outside the unit loop, so it keeps growing across
                    // units and the label below always shows the running total.
                    timeElapsed = (int)(timeElapsed + flightPlan.endTime);

                    // sum the non-negative recorded scores to average them
                    for (int j = 0; j < flightPlan.queues.length; j++) {

                        for (int k = (flightPlan.queues[j].size() - 1); k >= 0; k--) {

                            if (flightPlan.queues[j].get(k) instanceof Integer) {
                                if ((Integer) flightPlan.queues[j].get(k) < 0)
                                    continue;
                                proficiency += Math.round((Integer) flightPlan.queues[j].get(k));
                            } else if (flightPlan.queues[j].get(k) instanceof Double) {
                                if (((Double) flightPlan.queues[j].get(k)).isNaN())
                                    continue;
                                if ((Double) flightPlan.queues[j].get(k) < 0)
                                    continue;
                                proficiency += Math.round((Double) flightPlan.queues[j].get(k));
                            }
                            else
                                continue;
                            score++;
                        }
                    }
                }
            }

            if (score > 0) {
                proficiency = Math.round(proficiency / score);
            }

            // Units with no scored entries add 0 here, but they still count toward completedScore
            // if they have any progress.
            proficiencyElapsed += proficiency;

            if (!blockedStart) {
                completedScore++;
            }

            // timeElapsed is treated as seconds and rounded to minutes. Any value from 1 to 59
            // shows "1m". 130 s has 10 leftover seconds, so 120 s gives "2m". 150 s has 30
            // leftover seconds, so 180 s gives "3m".
            if (timeElapsed != 0) {

                final long minutes = TimeUnit.SECONDS.toMinutes(timeElapsed);
                final long idle = TimeUnit.SECONDS.toSeconds(timeElapsed);
                final long seconds = idle % 60;
                final long progressTime;
                if (idle > 0 && idle < 60) {
                    progressTime = 1;
                } else {
                    if (seconds < 30) {
                        progressTime = TimeUnit.SECONDS.toMinutes(timeElapsed - seconds);
                    } else {
                        progressTime = TimeUnit.SECONDS.toMinutes(timeElapsed + seconds);
                    }
                }
                viewHolder.groupTime.setText(progressTime + "m");
            }
        }

        // The red locked state needs both every unit completed and some unit's deadline check
        // having locked the User.
        if (completed && ((User)groups.get(position)).locked) {
            viewHolder.cardTopLayout.setBackgroundColor(context.getColor(R.color.red));
            viewHolder.continueUnit.setBackground(context.getDrawable(R.drawable.red_random_button));
            viewHolder.continueUnit.setText(context.getString(R.string.get_current));
        } else {
            if (remediate) {
                viewHolder.continueUnit.setText(context.getString(R.string.revisit_lessons));
                viewHolder.cardsWings.setVisibility(View.VISIBLE);
            }
        }

        if (resetUnit) {
            viewHolder.continueUnit.setText(context.getString(R.string.get_started));
        }

        // A User whose username is in resourceUnits, ignoring case, gets the grey review state
        // last, overriding every label above.
        for (Object t : PlaneEnglish.resourceUnits) {
            User group = (User)t;
            if (group != null && group.username != null) {
                if (group.username.equalsIgnoreCase(((User) groups.get(position)).username)) {
                    viewHolder.cardTopLayout.setBackgroundColor(context.getResources().getColor(R.color.lightGrey));
                    viewHolder.continueUnit.setBackground(context.getDrawable(R.drawable.grey_random_button));
                    viewHolder.continueUnit.setText(context.getString(R.string.review));
                }
            }
        }

        // The module count is shown only for the literal label "continue" or the locked label.
        // total counts inactive tokens, and completedLocked counts tokens flagged checked.
        if (viewHolder.continueUnit.getText().toString().equalsIgnoreCase("continue") || viewHolder.continueUnit.getText().toString().equalsIgnoreCase(context.getString(R.string.get_current))) {

            int total = 0;
            int completedLocked = 0;
            for (Object t : ((User)groups.get(position)).tokens) {
                Navaid z = (Navaid)t;
                if (!z.active)
                    total++;
                if (z.checked)
                    completedLocked++;
            }

            viewHolder.unitProgressText.setVisibility(View.VISIBLE);
            viewHolder.groupsCompleted.setVisibility(View.VISIBLE);

            String identity = (((User)groups.get(position)).username != null && ((User)groups.get(position)).username.equalsIgnoreCase("trainer")) ? "LEVELS" : "MODULES";

            if (viewHolder.continueUnit.getText().toString().equalsIgnoreCase(context.getString(R.string.get_current))) {
                // In the locked state, checked units are subtracted from correct. For example,
                // correct 3, completedLocked 1 and total 4 show "2 / 4" at 50%.
                viewHolder.unitProgressText.setText((correct - completedLocked) + " / " + total + " " + identity);
                viewHolder.groupsCompleted.setProgressTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.red)));
                viewHolder.groupsCompleted.setProgress((int) (((double)(correct - completedLocked) / total) * 100));
            } else {
                viewHolder.unitProgressText.setText(correct + " / " + total + " " + identity);
                viewHolder.groupsCompleted.setProgress((int) (((double)correct / total) * 100));
                System.out.println();
            }
        }

        // The proficiency area is hidden when no assignment of any unit had non-empty categories.
        if (questionsVisible == 0)
            viewHolder.progressView.setVisibility(View.GONE);

        // Averages proficiency over started units; the integer cast truncates before dividing.
        // Averages of 80 and 90 give 170 / 2 = 85. When no unit was started, 0 / 0 is NaN and
        // fails this test.
        if ((proficiencyElapsed / completedScore) > 0){
            int proficiencyLevel = ScoreProgressStyle.getProgressLevel((int)proficiencyElapsed / completedScore);
            String proficiencyText = String.format(context.getString(R.string.assignment_results_radio_proficiency_level), proficiencyLevel);
            viewHolder.groupProgress.setProgress(proficiencyLevel);
            viewHolder.progressText.setText(proficiencyText);
        } else if (!resetUnit){
            int proficiencyLevel = ScoreProgressStyle.getProgressLevel(0);
            String proficiencyText = String.format(context.getString(R.string.assignment_results_radio_proficiency_level), proficiencyLevel);
            viewHolder.groupProgress.setProgress(proficiencyLevel);
            viewHolder.progressText.setText(proficiencyText);
        } else {
            viewHolder.progressText.setText("--");
        }
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.module_card_view, parent, false);
        return new GroupViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so RecyclerView only recycles a holder back into the
        // same position, and the one-time card shrink stays with that row.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindGroup((GroupViewHolder)viewHolder, position);
    }

    /**
     * Caches the views of module_card_view that bindGroup updates, looked up once by id when the
     * holder is created.
     */
    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        TextView groupName;
        TextView groupDescription;
        TextView groupTime;
        TextView progressText;
        ProgressBar groupProgress;
        CardView cardLayout;
        RelativeLayout progressView;
        ImageView unitIcon;
        ImageView cardsWings;
        Button continueUnit;
        ConstraintLayout cardTopLayout;
        ProgressBar groupsCompleted;
        TextView unitProgressText;

        public GroupViewHolder(View convertView){
            super(convertView);

            groupName = (TextView)convertView.findViewById(R.id.group_name);
            groupTime = (TextView)convertView.findViewById(R.id.group_time);
            progressText = (TextView)convertView.findViewById(R.id.small_lesson_group_progress_text);
            groupProgress = (ProgressBar)convertView.findViewById(R.id.small_lesson_group_progress);
            progressView = (RelativeLayout)convertView.findViewById(R.id.progress_view);
            groupDescription = (TextView)convertView.findViewById(R.id.group_description);
            unitIcon = (ImageView)convertView.findViewById(R.id.unit_icon);
            cardsWings = (ImageView)convertView.findViewById(R.id.cards_wings);
            continueUnit = (Button)convertView.findViewById(R.id.continue_unit);
            cardTopLayout = (ConstraintLayout)convertView.findViewById(R.id.card_top_layout);
            cardLayout = (CardView)convertView.findViewById(R.id.card_layout);
            groupsCompleted = (ProgressBar)convertView.findViewById(R.id.groups_completed);
            unitProgressText = (TextView)convertView.findViewById(R.id.unit_progress_text);
        }
    }
}
