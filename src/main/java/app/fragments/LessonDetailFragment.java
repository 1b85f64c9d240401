/*
 * Shows one assignment of a lesson: its title, class icons, goals, description, average and best
 * scores, attempt count, activity time and a currency state, then starts the assignment from the
 * start button. Scores come from the shared PlaneEnglish.assignmentStats and
 * PlaneEnglish.assignmentHistory stores, both keyed or matched by the assignment id. The same
 * figures are written in onViewCreated and again in onResume. Both end with updateProficiency and
 * a countAttempts pass over the lesson's sibling assignments, which onCreate loads. Several of
 * these steps write flags back onto the shared Assignment and Navaid objects: finished, skipped,
 * progress, archived, tries, paused and dirty.
 */
package app.fragments;

import app.model.Airport;
import app.model.Assignment;
import app.model.AssignmentOrder;
import app.model.AirportRecord;
import app.model.FacilityRecord;
import app.model.FlightPlan;
import app.model.MapItem;
import app.model.Navaid;
import app.model.ScenarioState;
import app.model.SearchFilter;
import app.model.Trip;
import app.model.Variable;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import llc.planeenglish.planeenglish.Adapters.AssignmentAdapter;
import llc.planeenglish.planeenglish.AssignmentActivity;
import llc.planeenglish.planeenglish.Data.AndroidContentManager;
import llc.planeenglish.planeenglish.Data.ResourceLinkifier;
import llc.planeenglish.planeenglish.Data.ScoreProgressStyle;
import llc.planeenglish.planeenglish.LessonGroupHistoryActivity;
import llc.planeenglish.planeenglish.PlaneEnglish;
import llc.planeenglish.planeenglish.R;
import llc.planeenglish.planeenglish.SettingsActivity;
import llc.planeenglish.planeenglish.SubscriptionsActivity;

/**
 * Needs the parameterized constructor, because every lifecycle method below reads assignment and
 * lesson. Of the two views that show attempts, the text shows how many valid scores were recorded,
 * and the ring shows attempts against lesson.version.
 */
public class LessonDetailFragment extends Fragment
{
    private ImageView historyButton;
    private ImageView settingsButton;
    private ImageView currencyCheck;
    private RelativeLayout attemptsLayout;
    private RelativeLayout scoreLayout;
    private RelativeLayout maxProficiencyLayout;
    private TextView attemptsText;
    private TextView attemptsLabel;
    /**
     * Holds the label text as inflated from the layout, captured before any change, so that a
     * count other than one can put it back after the singular label has been shown.
     */
    private CharSequence attemptsPluralLabel;
    private TextView assignmentName;
    private TextView activityTime;
    private TextView progressPercentText;
    private TextView lessonProfText;
    private TextView maxProgressText;
    private TextView maxProficiencyLabel;
    private TextView goalTitle;
    private TextView lessonGoals;
    private TextView descriptionTitle;
    private TextView lessonDescription;
    private TextView airportText;
    private TextView currencyText;
    private TextView closeButton;
    private ProgressBar outOfCurrencyProgress;
    private ProgressBar attemptsProgress;
    private ProgressBar scoreProgress;
    private ProgressBar maxScoreProgress;
    private LinearLayout classesLayout;
    private LinearLayout airportLayout;
    private Assignment assignment;
    private Navaid lesson;
    /**
     * Holds the other assignments of this lesson that onCreate finds, in AssignmentOrder order.
     * The currency code checks each of them for enough attempts.
     */
    private ArrayList lessonAssignments;
    /**
     * Set in onViewCreated to the parent fragment's context when there is one, and otherwise to
     * this fragment's own. onResume and the click handlers depend on it being set.
     */
    private Context hostContext;
    private String level;
    private SharedPreferences preferences;
    private Button startButton;
    private ResourceLinkifier linkifier;
    /**
     * Set on each start click by looking up the assignment's category in setGroups. It chooses
     * which error message or launch path runs.
     */
    private AssignmentAdapter.EligibilityStatus eligibility = null;
    /**
     * Maps an assignment category to an AssignmentAdapter.EligibilityStatus, as the cast in the
     * start handler shows.
     */
    private HashMap setGroups;
    /**
     * The ScenarioState passed to AssignmentActivity. The start handler reloads it from
     * assignment.lexicon and fills it in before the launch.
     */
    private ScenarioState configuration;
    /**
     * Used to start AssignmentActivity in the non-BASICS path. Other launches go through
     * hostContext.
     */
    private Activity hostActivity;
    /**
     * Slide-in and slide-out animation options, built once and reused when the start button
     * launches the subscriptions screen or AssignmentActivity.
     */
    private ActivityOptions transitionOptions;

    /**
     * Sets no fields, so assignment, lesson and lessonAssignments stay null when this constructor
     * is used.
     */
    public LessonDetailFragment()
    {

    }


    /**
     * Keeps every argument for later lifecycle calls. The context is used only to build
     * transitionOptions and is not stored.
     */
    public LessonDetailFragment(Assignment assignment, Navaid lesson, Context context, String level, HashMap setGroups, ScenarioState configuration, Activity host)
    {
        this.setGroups = setGroups;
        this.assignment = assignment;
        this.lesson = lesson;
        this.level = level;
        this.configuration = configuration;
        hostActivity = host;
        // Starts empty here so that onCreate can addAll the search results into it.
        lessonAssignments = new ArrayList<>();
        transitionOptions = ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_left, R.anim.slide_out_left);
        // Stores the configuration on the assignment. The start handler reads it back through
        // assignment.lexicon, and the same object rides along with the serialized assignment.
        assignment.lexicon = configuration;
    }

    /**
     * Returns true when no record in the list has a non-empty categories collection; an empty list
     * also gives true. Each element is cast to FacilityRecord. A null list throws when iterated,
     * and in onViewCreated that exception lands in the outer catch.
     */
    private boolean hasNoSubItems(ArrayList records)
    {
        for (Object record : records)
        {
            // One record with at least one category is enough to end the scan with false.
            if (((FacilityRecord) record).categories != null && !((FacilityRecord) record).categories.isEmpty())
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Total number of entries across all queues of this assignment's FlightPlan, or 0 when
     * assignmentStats has no plan for its id. For example, queue sizes 3, 0 and 2 give 5. Every entry
     * counts here, including negative or non-numeric ones that the score average skips.
     */
    public int countAttempts(Assignment assignment)
    {
        // The plan is looked up by assignment id. Queue entries are counted from the end, but the
        // order has no effect on the total.
        FlightPlan plan = (FlightPlan) PlaneEnglish.assignmentStats.get(assignment.id);
        int attempts = 0;
        if (plan != null)
        {
            for (int i = 0; i < plan.queues.length; i++)
            {
                for (int k = plan.queues[i].size() - 1; k >= 0; k--)
                {
                    attempts++;
                }
            }
        }

        return attempts;
    }

    /**
     * Walks the assignments in list order and stops at the first one with fewer than
     * lesson.version attempts, leaving it and every later one untouched. For each qualifying
     * assignment it finds the trip that reached the required attempt count. If that trip is older
     * than the lesson's window (lesson.elevation in the unit named by lesson.phone), it marks the
     * assignment finished and stores in progress how many later trips still fall inside the
     * window.
     */
    public void updateProficiency(ArrayList<Assignment> assignments, Navaid lesson)
    {
        for (Assignment current : assignments)
        {
            // With lesson.version of 3, an assignment with 2 recorded queue entries ends the whole
            // loop here.
            if (countAttempts(current) < lesson.version)
            {
                break;
            }

            // Gathers this assignment's trips from the global history by matching trip uuid to the
            // assignment id.
            ArrayList<Trip> completedTrips = new ArrayList<>();
            for (Object item : PlaneEnglish.assignmentHistory)
            {
                Trip flight = (Trip) item;
                if (flight.uuid != null && flight.uuid.equals(current.id))
                {
                    completedTrips.add(flight);
                }
                // Sorting after each match keeps completedTrips in ascending creation time, oldest
                // first, so index version-1 is the trip that completed the required number of
                // attempts.
                Collections.sort(completedTrips, (trip1, trip2) -> Long.compare(trip1.created.getTime(), trip2.created.getTime()));
            }

            // Fewer trips than required leaves the assignment's flags and progress as they were.
            if (completedTrips.size() >= lesson.version)
            {
                // With version 3 this takes the third-oldest trip, and its creation time starts
                // the currency window.
                Trip trip = completedTrips.get(lesson.version - 1);
                long message = trip.created.getTime();
                // number of later trips still inside the currency window
                int recent = 0;
                // A lesson with no unit, or a trip with no positive creation time, skips the
                // window test; progress is then set to 0 below.
                if (lesson.phone != null && message > 0)
                {
                    long timer = 0;
                    long compare = lesson.elevation;
                    // Only the minute, day and year spellings are recognized. Any other unit
                    // leaves timer at 0, so the test below compares elevation with 0.
                    if (lesson.phone.equalsIgnoreCase("Minutes") || lesson.phone.equalsIgnoreCase("Minute"))
                    {
                        timer = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - message);
                    }
                    if (lesson.phone.equalsIgnoreCase("Day") || lesson.phone.equalsIgnoreCase("Days"))
                    {
                        timer = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - message);
                    }
                    // Years are measured in days, with the limit scaled by 365. An elevation of 2
                    // gives a 730-day limit checked against whole elapsed days.
                    if (lesson.phone.equalsIgnoreCase("Year") || lesson.phone.equalsIgnoreCase("Years"))
                    {
                        compare = lesson.elevation * 365;
                        timer = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - message);
                    }
                    // Expired when the elapsed time exceeds the limit. For example, with unit
                    // Days, elevation 90 and the qualifying trip 100 days old, 90 < 100 marks the
                    // assignment finished.
                    if (compare < timer)
                    {
                        current.finished = true;
                        // Checks each trip newer than the qualifying one, from index version
                        // onward. The loop ends at the list's end or at the first null entry.
                        for (int i = lesson.version; completedTrips.size() > i && completedTrips.get(i) != null; i++)
                        {
                            message = completedTrips.get(i).created.getTime();
                            compare = lesson.elevation;
                            if (lesson.phone.equalsIgnoreCase("Minutes") || lesson.phone.equalsIgnoreCase("Minute"))
                            {
                                timer = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - message);
                            }
                            if (lesson.phone.equalsIgnoreCase("Day") || lesson.phone.equalsIgnoreCase("Days"))
                            {
                                timer = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - message);
                            }
                            if (lesson.phone.equalsIgnoreCase("Year") || lesson.phone.equalsIgnoreCase("Years"))
                            {
                                compare = lesson.elevation * 365;
                                timer = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - message);
                            }
                            // A later trip counts as recent when its age is below the limit.
                            // Continuing the example, a trip 10 days old gives 90 > 10, so recent
                            // becomes 1.
                            if (compare > timer)
                            {
                                recent++;
                            }
                        }

                        // Reads progress before it is overwritten below. If the previous value had
                        // already reached lesson.version, the assignment is flagged skipped and
                        // the finished mark just set is cleared.
                        if (current.progress >= lesson.version)
                        {
                            current.skipped = true;
                            current.finished = false;
                        }
                    }
                }
                // Runs whenever enough trips exist, so a lesson without a unit, or an unexpired
                // window, resets progress to 0.
                current.progress = recent;
            }
        }
    }

    /**
     * Loads the lesson's sibling assignments before any view exists. The currency check in
     * onViewCreated and onResume relies on this list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            if (lesson != null)
            {
                // The search key asks for content whose parent is this lesson and whose default
                // type matches the level given to the constructor.
                AirportRecord rec = new AirportRecord();
                rec.parentGuid = lesson.uuid;
                rec.defaultType = level;
                ArrayList assignments = PlaneEnglish.contentManager.getContent().search(rec);
                lessonAssignments.addAll(assignments);
                // Orders the siblings with AssignmentOrder. Any exception during the search or
                // sort is swallowed, which can leave the list empty; an empty list makes the later
                // completeness check pass.
                Collections.sort(lessonAssignments, new AssignmentOrder());
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Binds every view field that onViewCreated and onResume write to. It also makes sure the
     * shared content manager exists before those methods run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_lesson_detail, container, false);

        assignmentName = view.findViewById(R.id.assignment_name);
        closeButton = view.findViewById(R.id.close_lesson);
        historyButton = view.findViewById(R.id.assignment_activity_history_layout);
        settingsButton = view.findViewById(R.id.lesson_setting);
        attemptsLayout = view.findViewById(R.id.assigment_attempts_layout);
        attemptsText = view.findViewById(R.id.assignment_attempts);
        outOfCurrencyProgress = view.findViewById(R.id.out_currency_attempts_progress);
        attemptsProgress = view.findViewById(R.id.lesson_attempts_progress);
        attemptsLabel = view.findViewById(R.id.assignment_attempts_text);
        // Read right after inflation, while the label still shows the layout's own text.
        attemptsPluralLabel = attemptsLabel.getText();
        activityTime = view.findViewById(R.id.assignment_activity_time);
        scoreLayout = view.findViewById(R.id.assignment_score_layout);
        scoreProgress = view.findViewById(R.id.assignment_progress);
        progressPercentText = view.findViewById(R.id.assignment_progress_percent_text);
        lessonProfText = view.findViewById(R.id.lesson_prof_text);
        maxProficiencyLayout = view.findViewById(R.id.max_prof_layout);
        maxScoreProgress = view.findViewById(R.id.assignment_progress_max);
        maxProgressText = view.findViewById(R.id.assignment_progress_max_text);
        maxProficiencyLabel = view.findViewById(R.id.assignment_max_proficiency_label);
        goalTitle = view.findViewById(R.id.goalTitle);
        lessonGoals = view.findViewById(R.id.lesson_goals);
        descriptionTitle = view.findViewById(R.id.descriptionTitle);
        lessonDescription = view.findViewById(R.id.lesson_description);
        classesLayout = view.findViewById(R.id.assignment_classes);
        airportLayout = view.findViewById(R.id.assignment_airport_layout);
        airportText = view.findViewById(R.id.assignment_airport);
        currencyText = view.findViewById(R.id.currency_lesson_text);
        currencyCheck = view.findViewById(R.id.currency_check_lesson);
        startButton = view.findViewById(R.id.start_lesson_button);

        // The shared content manager may be null at this point, so it is created on demand from
        // this fragment's context.
        if (PlaneEnglish.contentManager == null)
        {
            PlaneEnglish.contentManager = AndroidContentManager.getInstance(this.getContext());
        }

        // Settings opens with the default transition, unlike the slide animation used for the
        // history and assignment screens.
        settingsButton.setOnClickListener((final View v) -> {
             startActivity(new Intent(getActivity(), SettingsActivity.class));
        });

        return view;
    }

    /**
     * Refreshes every score figure and the currency state each time the fragment resumes, for
     * example after returning from a finished assignment. It uses hostContext, which onViewCreated
     * sets before the first resume in the fragment lifecycle.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // The start handler and the currency checks go through PlaneEnglish.contentManager, so it
        // is created again if it has been cleared.
        if (PlaneEnglish.contentManager == null)
        {
            PlaneEnglish.contentManager = AndroidContentManager.getInstance(this.getContext());
        }

        // With no stats entry for this assignment, the else branch shows zero attempts, a zero
        // time and "--" for both scores.
        if (PlaneEnglish.assignmentStats.containsKey(assignment.id))
        {
            double sum = 0;
            int count = 0;
            // The plan's queues hold the recorded scores. plan.endTime, used further down, is
            // taken as a number of seconds.
            FlightPlan plan = (FlightPlan) PlaneEnglish.assignmentStats.get(assignment.id);
            long overall = plan.duration;
            // Builds the sum and count of valid scores. Each score is rounded to a whole number
            // before it is added.
            for (int i = 0; i < plan.queues.length; i++)
            {
                for (int k = plan.queues[i].size() - 1; k >= 0; k--)
                {
                    try
                    {
                        // Integer scores below zero are skipped. The continue moves straight to
                        // the next entry, so the Double check below is not reached for them.
                        if (plan.queues[i].get(k) instanceof Integer)
                        {
                            Integer val = (Integer) plan.queues[i].get(k);
                            // Negative values do not count as scores, so they add to neither the
                            // sum nor the count.
                            if (val.intValue() < 0) continue;
                            sum += Math.round(val.intValue());
                            count++;
                        }

                        // Double scores count unless they are NaN or negative. For example, 80,
                        // 91.6 and -1 give a sum of 80 + 92 = 172 and a count of 2.
                        if (plan.queues[i].get(k) instanceof Double)
                        {
                            Double val = (Double) plan.queues[i].get(k);
                            if (!val.isNaN() && val >= 0)
                            {
                                sum += Math.round(val.doubleValue());
                                count++;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            // Collects this assignment's trips from the history and sorts them by altitude,
            // highest first. The first trip's altitude is shown as the best score.
            ArrayList<Trip> currentTrips = new ArrayList<>();
            for (Object item : PlaneEnglish.assignmentHistory)
            {
                Trip flight = (Trip) item;
                if (flight.uuid != null && flight.uuid.equals(assignment.id))
                {
                    currentTrips.add(flight);
                }
            }
            // Descending order: trip2 is compared with trip1.
            Collections.sort(currentTrips, (trip1, trip2) -> Integer.compare(trip2.altitude, trip1.altitude));

            if (!currentTrips.isEmpty()) // best score is the top
            {
                historyButton.setVisibility(View.VISIBLE);
                // Shows the best trip's altitude as a percentage, for example 95 as "95%".
                maxProgressText.setText(String.format("%d%%", (int) currentTrips.get(0).altitude));
                // The best-score bar runs on six steps. ScoreProgressStyle maps the percentage to
                // a step and to a drawable.
                maxScoreProgress.setMax(6);
                int progress = (int) currentTrips.get(0).altitude;
                maxScoreProgress.setProgress(ScoreProgressStyle.getProgressLevel(progress));
                Drawable prog = hostContext.getDrawable(ScoreProgressStyle.getProgressDrawable(progress));
                maxScoreProgress.setProgressDrawable(prog);
            }
            else
            {
                historyButton.setVisibility(View.GONE);
                maxProgressText.setText("--");
            }


            // if the assignment not started then our queues will have empty values so we need score validation
            int avg = 0;
            // Guarded by sum > 0, so no division runs when nothing was summed. Continuing the
            // example, 172 / 2 = 86 becomes the average.
            if (sum > 0)
            {
                sum = Math.round(sum / count);
                avg = (int) sum;
            }

            int progressDrawable = ScoreProgressStyle.getProgressDrawable(avg);
            // A count of valid scores that are all zero still shows "0%". Only a count of zero
            // shows "--".
            if (sum > 0 || count > 0)
            {
                scoreProgress.setMax(6);
                scoreProgress.setProgress(ScoreProgressStyle.getProgressLevel(avg));
                progressPercentText.setText(String.format("%d%%", avg));
                Drawable prog = hostContext.getDrawable(progressDrawable);
                scoreProgress.setProgressDrawable(prog);
            }
            else
            {
                // No valid score, so the bar keeps its existing state and only the text changes.
                progressPercentText.setText("--");
            }

            // Opens the lesson history screen with this assignment as a serializable extra. Any
            // failure to start it is ignored.
            historyButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        Intent detailIntent = new Intent(hostContext, LessonGroupHistoryActivity.class);
                        ActivityOptions animationOptions = ActivityOptions.makeCustomAnimation(hostContext, R.anim.slide_in_left, R.anim.slide_out_left);
                        Bundle extras = new Bundle();
                        extras.putSerializable("assignment", assignment);
                        detailIntent.putExtras(extras);
                        hostContext.startActivity(detailIntent, animationOptions.toBundle());
                    }
                    catch (Exception e)
                    {

                    }
                }
            });

            // tries records only the valid scores counted above. countAttempts counts every queue
            // entry, including negative and non-numeric ones.
            assignment.tries = count;
            attemptsText.setText(String.format("%d", count));
            if (count == 1)
            {
                // Only the singular label is set here. Any other count restores the label text
                // from the layout.
                attemptsLabel.setText(hostContext.getString(R.string.assignment_lesson_attempts_singular));
            }
            else
            {
                attemptsLabel.setText(attemptsPluralLabel);
            }

            // Splits endTime seconds into hours, minutes and seconds. For example, 3725 gives 1, 2
            // and 5, shown as "01:02:05"; 125 gives "02:05".
            long hours = TimeUnit.SECONDS.toHours(plan.endTime);
            long minutes = TimeUnit.SECONDS.toMinutes(plan.endTime) - TimeUnit.HOURS.toMinutes(hours);
            long seconds = TimeUnit.SECONDS.toSeconds(plan.endTime) - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes);
            // The hours field is shown only when at least one full hour has passed.
            if (hours > 0)
            {
                activityTime.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
            }
            else
            {
                activityTime.setText(String.format("%02d:%02d", minutes, seconds));
            }
        }
        else
        {
            // Defaults for an assignment with no recorded stats. The history button is hidden
            // because there is nothing to open.
            attemptsText.setText(String.format("%d", 0));
            activityTime.setText("00:00");
            progressPercentText.setText("--");
            maxProgressText.setText("--");
            historyButton.setVisibility(View.GONE);
        }

        // updateProficiency takes a list, so the single assignment is wrapped in one.
        ArrayList assignments = new ArrayList<>();
        assignments.add(assignment);
        // A lesson.version of 0 skips the currency display. It also keeps the division and modulo
        // below from running with a zero divisor.
        if (lesson.version > 0)
        {
            updateProficiency(assignments, lesson);
            // complete stays true only if every sibling assignment has at least lesson.version
            // attempts; an empty sibling list leaves it true. The loop stops at the first sibling
            // that falls short.
            boolean complete = true;
            for (Object entry : lessonAssignments)
            {
                if (complete)
                {
                    if (countAttempts((Assignment) entry) < lesson.version)
                    {
                        complete = false;
                        break;
                    }
                }
                else
                {
                    break;
                }
            }

            // The result is stored on the shared lesson object as its dirty flag.
            lesson.dirty = complete;
            // Expired with some recent trips: the currency label turns red with an "x". The ring
            // shows recent trips against the requirement, for example progress 1 of version 3
            // giving 33. Nothing changes when the lesson has no unit or a zero elevation.
            if (assignment.progress > 0 && assignment.finished && complete)
            {
                if (lesson.phone != null && lesson.elevation != 0)
                {
                    // progress here is the count of in-window trips that updateProficiency stored,
                    // not the raw attempt count.
                    double progress = (double) assignment.progress / lesson.version;
                    attemptsProgress.setProgressDrawable(hostContext.getDrawable(R.drawable.transparent_rpl_circle));
                    attemptsProgress.setProgress((int) (progress * 100));
                    outOfCurrencyProgress.setProgress(100);
                    currencyText.setTextColor(hostContext.getResources().getColor(R.color.red));
                    if (lesson.phone != null && lesson.elevation != 0)
                    {
                        currencyText.setText(lesson.elevation + " " + lesson.phone + " Currency x");
                    }
                }

            }
            else if (assignment.finished && complete)
            {
                // Expired with no recent trips: the ring is emptied, the full out-of-currency ring
                // is shown and the label turns red.
                attemptsProgress.setProgressDrawable(hostContext.getDrawable(R.drawable.transparent_rpl_circle));
                attemptsProgress.setProgress(0);
                outOfCurrencyProgress.setProgress(100);
                currencyText.setTextColor(hostContext.getResources().getColor(R.color.red));
                if (lesson.phone != null && lesson.elevation != 0)
                {
                    currencyText.setText(lesson.elevation + " " + lesson.phone + " Currency x");
                }
            }
            else if (countAttempts(assignment) % lesson.version == 0)
            {
                // Reached when the attempt count is an exact multiple of the requirement,
                // including 0. For example, 3 attempts with version 3 give 100, which shows the
                // check mark and archives the assignment; 0 attempts give 0 and a grey label.
                double progress = (double) countAttempts(assignment) / lesson.version;
                attemptsProgress.setProgress((int) (progress * 100));
                // Exactly 100 is needed for the check mark, and only when the lesson has a unit
                // and a non-zero elevation.
                if (lesson.phone != null && lesson.elevation != 0 && attemptsProgress.getProgress() == 100)
                {
                    currencyText.setText(lesson.elevation + " " + lesson.phone + " Currency");
                    currencyCheck.setVisibility(View.VISIBLE);
                    assignment.archived = true;
                }
                else if (lesson.phone != null && lesson.elevation != 0)
                {
                    currencyText.setTextColor(hostContext.getResources().getColor(R.color.lightGrey));
                    currencyText.setText(lesson.elevation + " " + lesson.phone + " Currency");
                }
            }
            else // check how many attempts we have
            {
                // Attempts that are not a multiple of the requirement. For example, 2 of 3 gives a
                // ring at 66 and a grey currency label.
                double progress = (double) countAttempts(assignment) / lesson.version;
                attemptsProgress.setProgress((int) (progress * 100));
                if (lesson.phone != null && lesson.elevation != 0)
                {
                    currencyText.setTextColor(hostContext.getResources().getColor(R.color.lightGrey));
                    currencyText.setText(lesson.elevation + " " + lesson.phone + " Currency");
                    // Only when a unit is set: a ring at or above 100 archives the assignment and
                    // shows the check mark in the primary text color.
                    if (attemptsProgress.getProgress() >= 100)
                    {
                        assignment.archived = true;
                        currencyText.setTextColor(hostContext.getResources().getColor(R.color.textColorPrimary));
                        currencyCheck.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Fills in the static parts of the page first: host context, preferences, title, class icons,
     * airport, goals and description. It then computes the same score, attempt and currency
     * figures as onResume and wires the start button. Any exception thrown while doing this is
     * printed and ends the setup early.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        try
        {
            // Prefers the parent fragment's context when there is one. All drawables, strings and
            // activity launches below use this context.
            if (getParentFragment() != null && getParentFragment().getContext() != null)
            {
                hostContext = getParentFragment().getContext();
            }
            else
            {
                hostContext = getContext();
            }

            // The preferences opened here later supply the overview flag, the help setting and the
            // timer setting.
            preferences = hostContext.getSharedPreferences(getString(R.string.PE_PREFERENCES), Context.MODE_PRIVATE);
            linkifier = ResourceLinkifier.getInstance(hostContext);
            // An assignment whose questions carry no categories is flagged paused, and its score
            // and best-score areas are hidden.
            if (hasNoSubItems(assignment.questions))
            {
                assignment.paused = true;
                maxProficiencyLayout.setVisibility(View.GONE);
                scoreLayout.setVisibility(View.GONE);
                maxProficiencyLabel.setVisibility(View.INVISIBLE);
                lessonProfText.setVisibility(View.INVISIBLE);
            }

            // Close hands control to the host activity's back handling rather than removing this
            // fragment itself.
            closeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    getActivity().onBackPressed();
                }
            });

            // A category containing "L" and at least two characters long puts everything after the
            // first character into the banner. For example, "L12" passes "12".
            if (assignment.category != null && assignment.category.contains("L") && assignment.category.length() >= 2)
            {
                assignmentName.setText(hostContext.getString(R.string.assignment_lesson_banner_text, assignment.category.substring(1)));
            }

            // A non-empty status replaces each "Lesson" in the current title text with the status
            // string.
            if (assignment.status != null && !assignment.status.isEmpty())
            {
                String statusUpdate = assignmentName.getText().toString().replace("Lesson", assignment.status);
                assignmentName.setText(statusUpdate);
            }

            // Adds one 60×60 pixel icon per class code, with 2 pixel side margins. Codes are
            // matched without regard to case.
            if (!assignment.assigned.isEmpty())
            {
                for (String achar : (Set<String>) assignment.assigned)
                {
                    ImageView icon = new ImageView(hostContext);
                    // These sizes are raw pixels, because LayoutParams takes pixel values.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(60, 60);
                    params.setMargins(2, 0, 2, 0);
                    icon.setLayoutParams(params);
                    icon.setScaleType(ImageView.ScaleType.FIT_XY);
                    switch (achar.toUpperCase())
                    {
                        case "A":
                            icon.setImageDrawable(hostContext.getDrawable(R.drawable.letter_a));
                            break;
                        case "B":
                            icon.setImageDrawable(hostContext.getDrawable(R.drawable.letter_b));
                            break;
                        case "C":
                            icon.setImageDrawable(hostContext.getDrawable(R.drawable.letter_c));
                            break;
                        case "D":
                            icon.setImageDrawable(hostContext.getDrawable(R.drawable.letter_d));
                            break;
                        case "E":
                            icon.setImageDrawable(hostContext.getDrawable(R.drawable.letter_e));
                            break;
                        case "F":
                            icon.setImageDrawable(hostContext.getDrawable(R.drawable.letter_f));
                            break;
                        case "G":
                            icon.setImageDrawable(hostContext.getDrawable(R.drawable.letter_g));
                            break;
                        case "M":
                            icon.setImageDrawable(hostContext.getDrawable(R.drawable.letter_m));
                            break;
                        case  "GRND":
                            icon.setImageDrawable(hostContext.getDrawable(R.drawable.icon_grnd));
                            break;
                        case "GNRL":
                            icon.setImageDrawable(hostContext.getDrawable(R.drawable.icon_gnrl));
                            break;
                        case "AIR":
                            icon.setImageDrawable(hostContext.getDrawable(R.drawable.icon_air));
                            break;
                        case "RDR":
                            icon.setImageDrawable(hostContext.getDrawable(R.drawable.icon_rdr));
                            break;
                        // An unrecognized code sets no drawable, but the empty ImageView is still
                        // added to the row.
                        default:
                            break;
                    }
                    classesLayout.addView(icon);
                }
                classesLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                classesLayout.setVisibility(View.GONE);
            }

            // The airport label is shown in bold blue HTML. Without a label, the airport row keeps
            // the visibility it was given in the layout.
            if (assignment.label != null)
            {
                StringBuilder sb = new StringBuilder();
                sb.append("<font color=\"#4486FB\"><b>").append(assignment.label).append("</b></font>");
                airportText.setText(Html.fromHtml(sb.toString()));
                airportLayout.setVisibility(View.VISIBLE);
            }

            // Viewing a course name records the overview-click flag in preferences.
            if (assignment.getCourseName() != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(hostContext.getString(R.string.PREF_FLAG_OVERVIEW_CLICK), true);
                editor.apply();

                // Goals are linkified from the course name, but only when the student-name text is
                // non-empty. The same answers map is used for both linkify calls.
                if (assignment.getStudentName() != null && !assignment.getStudentName().isEmpty())
                {
                    lessonGoals.setMovementMethod(LinkMovementMethod.getInstance());
                    lessonGoals.setText(linkifier.linkify(assignment.getCourseName(), assignment.answers));
                }

                if (assignment.subtitle != null && !assignment.subtitle.isEmpty())
                {
                    descriptionTitle.setText(assignment.subtitle);
                }
                else
                {
                    descriptionTitle.setText("Lesson Description");
                }

                if (assignment.title != null && !assignment.title.isEmpty())
                {
                    goalTitle.setText(assignment.title);
                }
                else
                {
                    goalTitle.setText("Lesson Goal");
                }

                // The description always comes from the student-name text, with links made
                // clickable through LinkMovementMethod.
                lessonDescription.setMovementMethod(LinkMovementMethod.getInstance());
                lessonDescription.setText(linkifier.linkify(assignment.getStudentName(), assignment.answers));
            }

            // Runs the same score, best-score, attempts and time computation as onResume, so the
            // numbers appear on the first display; the next resume writes them again.
            if (PlaneEnglish.assignmentStats.containsKey(assignment.id))
            {
                double sum = 0;
                int count = 0;
                FlightPlan plan = (FlightPlan) PlaneEnglish.assignmentStats.get(assignment.id);
                long overall = plan.duration;
                for (int i = 0; i < plan.queues.length; i++)
                {
                    for (int k = plan.queues[i].size() - 1; k >= 0; k--)
                    {
                        try
                        {
                            if (plan.queues[i].get(k) instanceof Integer)
                            {
                                Integer val = (Integer) plan.queues[i].get(k);
                                if (val.intValue() < 0) continue;
                                sum += Math.round(val.intValue());
                                count++;
                            }

                            if (plan.queues[i].get(k) instanceof Double)
                            {
                                Double val = (Double) plan.queues[i].get(k);
                                if (!val.isNaN() && val >= 0)
                                {
                                    sum += Math.round(val.doubleValue());
                                    count++;
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }

                ArrayList<Trip> currentTrips = new ArrayList<>();
                for (Object item : PlaneEnglish.assignmentHistory)
                {
                    Trip flight = (Trip) item;
                    if (flight.uuid != null && flight.uuid.equals(assignment.id))
                    {
                        currentTrips.add(flight);
                    }
                }
                Collections.sort(currentTrips, (trip1, trip2) -> Integer.compare(trip2.altitude, trip1.altitude));

                if (!currentTrips.isEmpty()) // best score is the top
                {
                    historyButton.setVisibility(View.VISIBLE);
                    maxProgressText.setText(String.format("%d%%", (int) currentTrips.get(0).altitude));
                    maxScoreProgress.setMax(6);
                    int progress = (int) currentTrips.get(0).altitude;
                    maxScoreProgress.setProgress(ScoreProgressStyle.getProgressLevel(progress));
                    Drawable prog = hostContext.getDrawable(ScoreProgressStyle.getProgressDrawable(progress));
                    maxScoreProgress.setProgressDrawable(prog);
                }
                else
                {
                    historyButton.setVisibility(View.GONE);
                    maxProgressText.setText("--");
                }


                // if the assignment not started then our queues will have empty values so we need score validation
                int avg = 0;
                if (sum > 0)
                {
                    sum = Math.round(sum / count);
                    avg = (int) sum;
                }

                int progressDrawable = ScoreProgressStyle.getProgressDrawable(avg);
                if (sum > 0 || count > 0)
                {
                    scoreProgress.setMax(6);
                    scoreProgress.setProgress(ScoreProgressStyle.getProgressLevel(avg));
                    progressPercentText.setText(String.format("%d%%", avg));
                    Drawable prog = hostContext.getDrawable(progressDrawable);
                    scoreProgress.setProgressDrawable(prog);
                }
                else
                {
                    progressPercentText.setText("--");
                }

                historyButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            Intent detailIntent = new Intent(hostContext, LessonGroupHistoryActivity.class);
                            ActivityOptions animationOptions = ActivityOptions.makeCustomAnimation(hostContext, R.anim.slide_in_left, R.anim.slide_out_left);
                            Bundle extras = new Bundle();
                            extras.putSerializable("assignment", assignment);
                            detailIntent.putExtras(extras);
                            hostContext.startActivity(detailIntent, animationOptions.toBundle());
                        }
                        catch (Exception e)
                        {

                        }
                    }
                });

                assignment.tries = count;
                attemptsText.setText(String.format("%d", count));
                if (count == 1)
                {
                    attemptsLabel.setText(hostContext.getString(R.string.assignment_lesson_attempts_singular));
                }
                else
                {
                    attemptsLabel.setText(attemptsPluralLabel);
                }

                long hours = TimeUnit.SECONDS.toHours(plan.endTime);
                long minutes = TimeUnit.SECONDS.toMinutes(plan.endTime) - TimeUnit.HOURS.toMinutes(hours);
                long seconds = TimeUnit.SECONDS.toSeconds(plan.endTime) - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes);
                if (hours > 0)
                {
                    activityTime.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
                }
                else
                {
                    activityTime.setText(String.format("%02d:%02d", minutes, seconds));
                }
            }
            else
            {
                attemptsText.setText(String.format("%d", 0));
                activityTime.setText("00:00");
                progressPercentText.setText("--");
                maxProgressText.setText("--");
                historyButton.setVisibility(View.GONE);
            }

            // The currency block that follows matches the one in onResume branch for branch,
            // including the writes to finished, progress, archived and dirty.
            ArrayList assignments = new ArrayList<>();
            assignments.add(assignment);

            // The same zero-version guard as in onResume, keeping the divisions below from using a
            // zero divisor.
            if (lesson.version > 0)
            {
                updateProficiency(assignments, lesson);
                boolean complete = true;
                for (Object entry : lessonAssignments)
                {
                    if (complete)
                    {
                        if (countAttempts((Assignment) entry) < lesson.version)
                        {
                            complete = false;
                            break;
                        }
                    }
                    else
                    {
                        break;
                    }
                }

                lesson.dirty = complete;
                // Same four-way choice as in onResume: expired with recent trips, expired with
                // none, an exact multiple of the requirement, or partway toward it.
                if (assignment.progress > 0 && assignment.finished && complete)
                {
                    if (lesson.phone != null && lesson.elevation != 0)
                    {
                        double progress = (double) assignment.progress / lesson.version;
                        attemptsProgress.setProgressDrawable(hostContext.getDrawable(R.drawable.transparent_rpl_circle));
                        attemptsProgress.setProgress((int) (progress * 100));
                        outOfCurrencyProgress.setProgress(100);
                        currencyText.setTextColor(hostContext.getResources().getColor(R.color.red));
                        if (lesson.phone != null && lesson.elevation != 0)
                        {
                            currencyText.setText(lesson.elevation + " " + lesson.phone + " Currency x");
                        }
                    }

                }
                else if (assignment.finished && complete)
                {
                    attemptsProgress.setProgressDrawable(hostContext.getDrawable(R.drawable.transparent_rpl_circle));
                    attemptsProgress.setProgress(0);
                    outOfCurrencyProgress.setProgress(100);
                    currencyText.setTextColor(hostContext.getResources().getColor(R.color.red));
                    if (lesson.phone != null && lesson.elevation != 0)
                    {
                        currencyText.setText(lesson.elevation + " " + lesson.phone + " Currency x");
                    }
                }
                else if (countAttempts(assignment) % lesson.version == 0)
                {
                    double progress = (double) countAttempts(assignment) / lesson.version;
                    attemptsProgress.setProgress((int) (progress * 100));
                    if (lesson.phone != null && lesson.elevation != 0 && attemptsProgress.getProgress() == 100)
                    {
                        currencyText.setText(lesson.elevation + " " + lesson.phone + " Currency");
                        currencyCheck.setVisibility(View.VISIBLE);
                        assignment.archived = true;
                    }
                    else if (lesson.phone != null && lesson.elevation != 0)
                    {
                        currencyText.setTextColor(hostContext.getResources().getColor(R.color.lightGrey));
                        currencyText.setText(lesson.elevation + " " + lesson.phone + " Currency");
                    }
                }
                else // check how many attempts we have
                {
                    double progress = (double) countAttempts(assignment) / lesson.version;
                    attemptsProgress.setProgress((int) (progress * 100));
                    if (lesson.phone != null && lesson.elevation != 0)
                    {
                        currencyText.setTextColor(hostContext.getResources().getColor(R.color.lightGrey));
                        currencyText.setText(lesson.elevation + " " + lesson.phone + " Currency");
                        if (attemptsProgress.getProgress() >= 100)
                        {
                            assignment.archived = true;
                            currencyText.setTextColor(hostContext.getResources().getColor(R.color.textColorPrimary));
                            currencyCheck.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            // Each click re-reads eligibility and configuration, then either shows an error, opens
            // subscriptions, or starts AssignmentActivity. Exceptions thrown while doing so are
            // printed.
            startButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        if (PlaneEnglish.contentManager == null)
                        {
                            PlaneEnglish.contentManager = AndroidContentManager.getInstance(getContext());
                        }
                        // A category missing from setGroups gives null. Switching on a null enum
                        // throws NullPointerException, which the catch at the end of this handler
                        // prints.
                        eligibility = (AssignmentAdapter.EligibilityStatus) setGroups.get(assignment.category);
                        configuration = assignment.lexicon;
                        // The ERROR_AIRPORT, MISSING_MAP, MISSING_FEATURE and MISMATCH_CLASS cases
                        // each show a Snackbar. When PlaneEnglish.initialized is set, the status
                        // name is appended in parentheses.
                        switch (eligibility)
                        {
                            case ERROR_AIRPORT:
                            {
                                String message = hostContext.getString(R.string.error_assignment_airport_not_found);
                                // The status name is appended only when PlaneEnglish.initialized
                                // is set.
                                if (PlaneEnglish.initialized)
                                {
                                    message = message + String.format(" (%s)", eligibility);
                                }

                                Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
                                break;
                            }
                            case MISSING_MAP:
                            {
                                String message = hostContext.getString(R.string.error_assignment_airport);
                                if (PlaneEnglish.initialized)
                                {
                                    message = message + String.format(" (%s)", eligibility);
                                }

                                Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
                                break;
                            }
                            case MISSING_FEATURE:
                            {
                                String message = hostContext.getString(R.string.error_assignment_airport);
                                if (PlaneEnglish.initialized)
                                {
                                    // collect the feature types the current airport lacks
                                    HashSet missing = new HashSet();
                                    // Checks each cached Variable's params for map item types that
                                    // the configured airport lacks. The HashSet keeps each missing
                                    // type once.
                                    for (Object key : assignment.cache.keySet())
                                    {
                                        HashMap options = ((Variable) assignment.cache.get((String) key)).getParams();
                                        if (options.containsKey("feature_types"))
                                        {
                                            String[] types = (String[]) options.get("feature_types");
                                            for (String t : types)
                                            {
                                                // Names in feature_types are upper-cased before
                                                // valueOf. An unknown name throws
                                                // IllegalArgumentException here, with no local
                                                // catch, and it reaches the handler's outer catch.
                                                MapItem.MapItemType check = MapItem.MapItemType.valueOf(t.toUpperCase());
                                                if (!configuration.getAirport().hasKindOf(check))
                                                {
                                                    missing.add(check);
                                                }
                                            }
                                        }
                                        // For a "get" directive, "type" is checked first and
                                        // "feature" only when no type is present. These names are
                                        // not upper-cased, and an unknown one is silently ignored.
                                        if (options.containsKey("directive") && options.get("directive").toString().equals("get"))
                                        {
                                            if (options.containsKey("type"))
                                            {
                                                try
                                                {
                                                    MapItem.MapItemType check = MapItem.MapItemType.valueOf(options.get("type").toString());
                                                    if (!configuration.getAirport().hasKindOf(check))
                                                    {
                                                        missing.add(check);
                                                    }
                                                }
                                                catch (Exception e)
                                                {

                                                }
                                            }
                                            else if (options.containsKey("feature"))
                                            {
                                                try
                                                {
                                                    MapItem.MapItemType check = MapItem.MapItemType.valueOf(options.get("feature").toString());
                                                    if (!configuration.getAirport().hasKindOf(check))
                                                    {
                                                        missing.add(check);
                                                    }
                                                }
                                                catch (Exception e)
                                                {

                                                }
                                            }
                                        }
                                    }

                                    // Builds a suffix such as " (MISSING_FEATURE: A, B)". With no
                                    // missing types, the trim leaves just " (MISSING_FEATURE: )".
                                    message = message + String.format(" (%s: ", eligibility);
                                    StringBuilder b = new StringBuilder();
                                    for (Object item : missing)
                                    {
                                        b.append(((MapItem.MapItemType) item).toString() + ", ");
                                    }

                                    // Removes the trailing ", " after the last type. Math.max
                                    // keeps the length at 0 when nothing was appended.
                                    b.setLength(Math.max(0, b.length() - 2));
                                    b.append(")");
                                    message = message + b.toString();
                                }

                                Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
                                break;
                            }
                            case MISMATCH_CLASS:
                            {
                                StringBuilder builder = new StringBuilder();
                                // Class codes are listed only when the configured airport has a
                                // non-empty alias set. Otherwise the format argument below is an
                                // empty string.
                                if (configuration.getAirport() != null
                                        && configuration.getAirport().aliases != null
                                        && !configuration.getAirport().aliases.isEmpty())
                                {
                                    for (String s : (Set<String>) assignment.assigned)
                                    {
                                        builder.append(String.format("%s, ", s));
                                    }
                                }

                                builder.setLength(Math.max(0, builder.length() - 2));
                                String message = hostContext.getString(R.string.error_assignment_airport_class);
                                if (PlaneEnglish.initialized)
                                {
                                    message = message + String.format(" (%s)", eligibility);
                                }

                                // The message is used as a format string, with the joined class
                                // list as its argument. The status suffix is appended before the
                                // formatting.
                                Snackbar.make(view, String.format(message, builder.toString()), Snackbar.LENGTH_LONG).show();
                                break;
                            }
                            case WRONG_LICENSE_TYPE:
                            {
                                String message = hostContext.getString(R.string.subscription_error_not_included);
                                if (PlaneEnglish.initialized)
                                {
                                    message = message + String.format(" (%s)", eligibility);
                                }

                                // A subscription mismatch opens the subscriptions screen with the
                                // slide transition and shows no Snackbar.
                                Intent payIntent = new Intent(hostContext, SubscriptionsActivity.class);
                                hostContext.startActivity(payIntent, transitionOptions.toBundle());
                                break;
                            }
                            default:
                            {
                                // Launching needs at least one question. Otherwise an "assignment
                                // not available" Snackbar is shown.
                                if (assignment.questions != null && !assignment.questions.isEmpty())
                                {
                                    // Resets the shared flight mode before a new assignment
                                    // starts.
                                    PlaneEnglish.flightMode = Assignment.FlightMode.UNKNOWN;
                                    if (assignment.label != null)
                                    {
                                        SearchFilter filter = new SearchFilter();
                                        filter.query = assignment.label;
                                        filter.exact = true;
                                        // An exact search on the assignment's label. The first
                                        // matching airport becomes the configuration's starting
                                        // airport.
                                        ArrayList airports = PlaneEnglish.contentManager.findAirports(filter);
                                        if (airports == null || airports.size() <= 0)
                                        {
                                            // No matching airport ends the click here without
                                            // launching anything and without a message.
                                            break;
                                        }
                                        configuration.setFromAirport((Airport) airports.get(0));
                                    }

                                    // Members of the content's BASICS group receive the assignment
                                    // in a one-element list under "assignmentSet". The other path
                                    // passes it through a file.
                                    if (assignment.hasMember(PlaneEnglish.contentManager.getContent().getGroup("BASICS")))
                                    {
                                        if (assignment.questions != null && !assignment.questions.isEmpty())
                                        {
                                            configuration.setPrompt(PlaneEnglish.contentManager.getContent().ownerName);
                                            configuration.setIndex(PlaneEnglish.contentManager.getContent().entryCount);
                                            configuration.setItems(PlaneEnglish.contentManager.getContent().orderedList);
                                            // The help setting defaults to true when it has never
                                            // been stored.
                                            configuration.setHoldShort(preferences.getBoolean(hostContext.getString(R.string.PREF_ENABLE_HELP), true));
                                            Bundle bundle = new Bundle();
                                            ArrayList<Assignment> assignments = new ArrayList<>();
                                            assignments.add(assignment);
                                            bundle.putSerializable("assignmentSet", assignments);
                                            bundle.putSerializable("configuration", configuration);
                                            Intent intent = new Intent(hostContext, AssignmentActivity.class);
                                            intent.putExtras(bundle);
                                            hostContext.startActivity(intent, transitionOptions.toBundle());
                                        }
                                        else
                                        {
                                            String message = hostContext.getString(R.string.error_assignment_available);
                                            Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show();
                                        }
                                    }
                                    else
                                    {
                                        // Non-BASICS assignments also get the content's owner code
                                        // as the label and the lesson's canView flag as crossing.
                                        configuration.setPrompt(PlaneEnglish.contentManager.getContent().ownerName);
                                        configuration.setLabel(PlaneEnglish.contentManager.getContent().ownerCode);
                                        configuration.setIndex(PlaneEnglish.contentManager.getContent().entryCount);
                                        configuration.setItems(PlaneEnglish.contentManager.getContent().orderedList);
                                        // The remaining settings come from lesson flags.
                                        // Hold-short follows the help preference only when county
                                        // is null and canEdit is set; otherwise it is forced off.
                                        configuration.setCrossing(lesson.canView);
                                        if (lesson.county == null && lesson.canEdit)
                                        {
                                            configuration.setHoldShort(preferences.getBoolean(hostContext.getString(R.string.PREF_ENABLE_HELP), true));
                                        }
                                        else
                                        {
                                            configuration.setHoldShort(false);
                                        }

                                        // The timer setting falls back to lesson.canDelete when
                                        // the preference has never been stored.
                                        configuration.setPlaying(preferences.getBoolean(hostContext.getString(R.string.PREF_SHOW_TIMER), lesson.canDelete));
                                        Bundle args = new Bundle();
                                        try
                                        {
                                            // the assignment is handed over through a serialized file in the cache directory
                                            File storage = hostContext.getCacheDir();
                                            // Writes the serialized assignment to a temporary file
                                            // in the cache directory. The file name starts with
                                            // the assignment id and ends in ".arsim".
                                            File movie = File.createTempFile(assignment.id.toString(), ".arsim", storage);
                                            FileOutputStream f = new FileOutputStream(movie);
                                            ObjectOutputStream data = new ObjectOutputStream(f);
                                            data.writeObject(assignment);
                                            data.close();
                                            f.close();
                                            // Only the file path travels in the intent. If writing
                                            // fails, the stack trace is printed and the activity
                                            // still starts, without an "assignment_file" extra.
                                            args.putString("assignment_file", movie.getAbsolutePath());
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }

                                        // The configuration is still passed directly as a
                                        // serializable extra.
                                        args.putSerializable("configuration", configuration);
                                        Intent flightIntent = new Intent(hostActivity, AssignmentActivity.class);
                                        flightIntent.putExtras(args);
                                        // Started from the host activity instead of hostContext,
                                        // using the shared slide transition.
                                        hostActivity.startActivity(flightIntent, transitionOptions.toBundle());
                                    }
                                }
                                else
                                {
                                    String message = hostContext.getString(R.string.error_assignment_available);
                                    Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show();
                                }

                                break;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // Errors during a click, including a null eligibility or an unknown
                        // feature type name, are printed and the click does nothing more.
                        e.printStackTrace();
                    }
                }
            });

        }
        catch (Exception e)
        {
            // An exception here ends setup at whatever step it reached. Views set after that point
            // keep their layout defaults, and the start button may stay without a listener.
            e.printStackTrace();
        }
    }
}
