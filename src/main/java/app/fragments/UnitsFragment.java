/*
 * Shows a user's training units in two grids, the plan and the resources, plus a horizontal card
 * list of all units and summary bars for proficiency, overall progress, study time and a day
 * streak. The constructor can put freshly parsed units at the front of the caller's list.
 * onCreateView binds the views, drops some roles and calls loadTrainingPlan. That method reads the
 * user's Firestore document in the background, splits the units into the static
 * PlaneEnglish.planUnits and resourceUnits, then either switches to the achievements tab or calls
 * populateUnits, which attaches adapters and runs loadProgress. toggleUnitInPlan moves one unit
 * between the two lists after the user confirms, recomputes progress and writes the plan back with
 * saveTrainingPlan.
 */
package app.fragments;

import app.model.AirportRecord;
import app.model.Assignment;
import app.model.FlightPlan;
import app.model.Navaid;
import app.model.ReportStore;
import app.model.Trip;
import app.model.User;

import app.generator.ScenarioJsonParser;
import app.generator.SpeechState;

import android.app.ActivityOptions;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import llc.planeenglish.planeenglish.Adapters.GroupListAdapter;
import llc.planeenglish.planeenglish.Adapters.UnitGridAdapter;
import llc.planeenglish.planeenglish.Data.AndroidContentManager;
import llc.planeenglish.planeenglish.Data.ScoreProgressStyle;
import llc.planeenglish.planeenglish.Data.TextFileReader;
import llc.planeenglish.planeenglish.LessonListActivity;
import llc.planeenglish.planeenglish.PlaneEnglish;
import llc.planeenglish.planeenglish.R;
import llc.planeenglish.planeenglish.SubscriptionsActivity;
import llc.planeenglish.planeenglish.Views.ExpandableHeightGridView;

/**
 * Registers itself as the touch listener of the status container. The host activity must implement
 * UnitsListener, because onAttach casts the context to it.
 */
public class UnitsFragment extends Fragment implements View.OnTouchListener {
    private FirebaseFirestore firestore;

    private ArrayList pendingUnits;
    /**
     * Raised by one for each started group of a resource unit in loadProgress. Only the
     * constructors set it to zero, so the count keeps growing across repeated passes.
     */
    private int completedUnits;
    /**
     * Card position whose grid cell was last highlighted by the scroll listener, or -1 before any
     * highlight.
     */
    private int currentPosition;
    /**
     * Target of a programmatic scroll, or -1. While it is set, the scroll listener ignores the
     * positions it passes and highlights only once this position comes first.
     */
    private int pendingPosition;
    /**
     * The list handed to the constructor is kept by reference, so the removeIf in onCreateView and
     * the clear-and-refill in populateUnits and the dialogs change the caller's list too.
     */
    private ArrayList units;
    /**
     * Deep-link path. It is either "achievements", a path containing "lesson" that ends in a
     * lesson UUID, or a "/unit/" path; onCreateView and loadTrainingPlan branch on it.
     */
    private String route;
    /**
     * When true, onCreateView shows the subscription button, which opens SubscriptionsActivity.
     */
    private boolean subscribed;
    private LinearLayoutManager layoutManager;
    private RecyclerView cardList;
    private GroupListAdapter unitsAdapter;
    private ExpandableHeightGridView unitGrid;
    private ExpandableHeightGridView resourcesGrid;
    private ProgressBar proficiencyBar;
    private ProgressBar currencyBar;
    private TextView timerText;
    private TextView proficiencyText;
    private TextView currencyText;
    private ConstraintLayout statusContainer;
    private ConstraintLayout subscriptionButton;
    private RelativeLayout currencyLayout;
    private RelativeLayout lessonScoreLayout;
    private ImageView proficiencyInfo;
    private ImageView progressInfo;
    private TextView trainingPlanLabel;
    private TextView resourcesLabel;
    private TextView timeLabel;
    private TextView progressLabel;
    private TextView bottomText;
    private TextView streakText;
    private ImageView streakFlame;
    private SharedPreferences preferences;
    /**
     * Grid cell currently drawn in the primary colour. clearSelection greys it again but does not
     * null it.
     */
    private View selectedUnitView;
    private UnitsListener unitsListener;
    /**
     * Set to this in onCreateView and passed to the grid adapters that moveSelectedUnit rebuilds
     * from inside dialog callbacks.
     */
    private UnitsFragment fragment;
    private AlertDialog alertDialog;
    /**
     * Stays 0 in the code shown here and is passed to every GroupListAdapter.
     */
    int columnCount = 0;
    /**
     * Physical diagonal in inches, computed in onCreateView from pixel size and dpi, and passed to
     * the card adapter.
     */
    double screenDiagonal = 0.0;
    int screenWidth = 0;
    int screenHeight = 0;

    /**
     * Maps the unit key stored in Firestore, the text before the first hyphen, to its in_plan
     * Boolean. loadTrainingPlan adds to it and never clears it, so entries from an earlier load
     * stay.
     */
    public HashMap inPlanByUnit = new HashMap();

    /**
     * The unit from the latest toggleUnitInPlan call. It is read later by moveSelectedUnit when
     * the dialog's positive button fires.
     */
    private User selectedUnit;

    /**
     * Sets pendingPosition only when the target differs from the highlighted card. The scroll
     * listener then skips the cards scrolled past instead of highlighting each one.
     */
    public void scrollToPosition(int position)
    {
        if(position != currentPosition) {
            pendingPosition = position;
        }

        layoutManager.smoothScrollToPosition(cardList, null, position);
    }

    /**
     * Runs on the Looper of the thread that built the fragment. The adapter sends it messages, and
     * on each one it hides the card list when the adapter is empty and shows it again once there
     * are items.
     */
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            msg.getData();

            if (unitsAdapter.getItemCount() < 1) {
                cardList.setVisibility(View.GONE);
            } else {
                if (cardList.getVisibility() != View.VISIBLE) {
                    cardList.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Matches by username, ignoring case. A null username in the list throws NullPointerException,
     * and a null username on u gives no match.
     */
    private boolean containsUnit(User u, ArrayList units) {
        for (Object x : units) {
            if (((User)x).username.equalsIgnoreCase(u.username)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Removes only the first entry in remove whose username matches selectedUnit, ignoring case,
     * and rebuilds that grid only when something was removed. selectedUnit is always appended to
     * add, whose grid is rebuilt. The grid being emptied gets an adapter built with true and the
     * one being filled gets false, whichever grids these are.
     */
    private void moveSelectedUnit(ArrayList add, ArrayList remove, ExpandableHeightGridView addTo, ExpandableHeightGridView removeFrom) {
        for (int i = 0; i < remove.size(); i++) {
            if (((User) remove.get(i)).username.equalsIgnoreCase(selectedUnit.username)) {
                remove.remove(i);
                removeFrom.setAdapter(new UnitGridAdapter(remove, getContext(), preferences, fragment, true));
                break;
            }
        }

        add.add(selectedUnit);
        addTo.setAdapter(new UnitGridAdapter(add, getContext(), preferences, fragment, false));
    }

    /**
     * The group's version picks how many level percentages are averaged, each term rounded down.
     * With version 2, one 80 and two 50 the result is 40 + 25 = 65. Version 1 returns one, and any
     * other version, including 0, averages all three: 90, 60 and 30 give 60. usedHints takes no
     * part.
     */
    private int computeScore(Navaid recent, int usedHints, double one, double two, double three)
    {
        int result = 0;

        if(recent.version == 1)
        {
            result = (int)one;
        }
        else if(recent.version == 2)
        {
            result = ((int) one / 2) + ((int) two / 2);
        }
        else {
            result = (int)(one / 3 + two / 3 + three / 3);
        }

        return result;
    }

    /**
     * Recomputes the overall proficiency, currency and time figures from the units in planUnits,
     * then adds per-unit completion for resourceUnits to unitPercents. Any exception ends the pass
     * silently, and views and preferences already written keep their new values.
     */
    private void loadProgress() {
        try {
            ArrayList proficiencyLevels = new ArrayList();
            ArrayList lessonCompletion = new ArrayList();
            HashMap lessonProgress = new HashMap();
            boolean inProgress = false;
            int currentTime = 0;

            // Units with a null username or displayName are left out entirely, including from
            // unitPercents.
            for(Object item: PlaneEnglish.planUnits)
            {
                User recent = (User) item;

                if(recent.username != null && recent.displayName != null) {
                    int attemptedLessons = 0;
                    int completedLessons = 0;
                    int startedGroups = 0;
                    double completionRate = 0.0;

                    // The unit's active entries are its groups. Each group's lessons are counted
                    // below.
                    ArrayList group = PlaneEnglish.contentManager.getContent().getActiveEntries(recent);

                    for (Object s : group) {
                        double level0 = 0.0;
                        double level1 = 0.0;
                        double level2 = 0.0;
                        double levelSum = 0.0;
                        boolean groupStarted = false;
                        int attemptCount = 0;
                        int progressSum = 0;

                        Navaid recentGroup = (Navaid) s;
                        AirportRecord findRecord = new AirportRecord();
                        findRecord.parentGuid = recentGroup.uuid;

                        // Lessons are first looked up by naming this group as their parent.
                        ArrayList lessons = PlaneEnglish.contentManager.getContent().search(findRecord);

                        // When no lesson names the group as its parent, each child guid is looked
                        // up on its own. If a child guid finds nothing, get(0) throws
                        // IndexOutOfBoundsException, which the outer catch swallows and the whole
                        // pass stops.
                        if (lessons.isEmpty() && recentGroup.children != null && !recentGroup.children.isEmpty()) {
                            ArrayList lessons2 = new ArrayList();

                            for (Object intId : recentGroup.children) {
                                AirportRecord findQuestion = new AirportRecord();
                                findQuestion.guid = (UUID) intId;
                                ArrayList questions = PlaneEnglish.contentManager.getContent().search(findQuestion);

                                // A score held in the group's cache under the question's id
                                // replaces the score on the first matching question.
                                if (recentGroup.cache.containsKey(((Assignment) questions.get(0)).id)) {
                                    ((Assignment) questions.get(0)).score = ((Assignment) recentGroup.cache.get(((Assignment) questions.get(0)).id)).score;
                                }

                                lessons2.addAll(questions);
                            }

                            lessons.addAll(lessons2);
                        }

                        // Expiry is checked only for groups that need at least one attempt.
                        // updateLessonStatus can change each lesson's progress, finished, skipped
                        // and dueDate fields.
                        if(recentGroup.version > 0) {
                            updateLessonStatus(lessons, recentGroup.version, recentGroup);
                        }

                        // Stays true only when every lesson has at least version queue entries. A
                        // group with no lessons therefore ends up with dirty set to true.
                        boolean allQuestionsCompleted = true;

                        for (Object lesson : lessons) {
                            if (countProficiencyLevels((Assignment) lesson) < recentGroup.version) {
                                allQuestionsCompleted = false;
                            }
                        }

                        recentGroup.dirty = allQuestionsCompleted;

                        for (Object lesson : lessons) {
                            int correctAnswers;

                            // A single entry in any lesson marks the whole group as started, which
                            // counts toward proficiency and turns on inProgress.
                            if (countProficiencyLevels((Assignment) lesson) > 0) {
                                groupStarted = true;
                            }

                            if(!allQuestionsCompleted) {
                                correctAnswers = countProficiencyLevels((Assignment) lesson);
                            }
                            else
                            {
                                correctAnswers = countProficiencyLevels((Assignment) lesson);
                            }

                            // The three thresholds are cumulative. A lesson with 2 entries adds to
                            // level0 and level1 but not to level2.
                            if (correctAnswers >= 1) {
                                level0++;

                            }

                            if (correctAnswers >= 2) {
                                level1++;
                            }

                            if (correctAnswers >= 3) {
                                level2++;
                            }

                            // Each lesson adds at most version points. With version 3, lessons
                            // with 5, 1 and 0 entries add 3 + 1 + 0 = 4.
                            progressSum = Math.min(correctAnswers, recentGroup.version) + progressSum;

                            FlightPlan f = (FlightPlan) PlaneEnglish.assignmentStats.get(((Assignment) lesson).id);

                            // Only lessons with a parentId add time and scores. endTime is summed
                            // as seconds into currentTime, which is later formatted with
                            // TimeUnit.SECONDS.
                            if (f != null) {
                                if(((Assignment) lesson).parentId != null) {
                                    currentTime = (int) (currentTime + f.endTime);

                                    for (int i = 0; i < f.queues.length; i++) {
                                        ArrayList q = f.queues[i];

                                        // Each queue is read from its end. Non-negative Integers
                                        // and non-negative, non-NaN Doubles are rounded and
                                        // summed, and anything else is skipped. The queue [80, -1,
                                        // 92.6] adds 80 + 93 = 173 with an attemptCount of 2.
                                        for (int j = q.size() - 1; j >= 0; j--) {
                                            double elem;

                                            if (f.queues[i].get((int) j) instanceof Integer) {
                                                if((int)f.queues[i].get((int) j) >=0) {
                                                    elem = Math.round((int) f.queues[i].get((int) j));
                                                }
                                                else
                                                {
                                                    continue;
                                                }
                                            } else if (f.queues[i].get((int) j) instanceof Double) {
                                                if (!Double.isNaN((double) f.queues[i].get((int) j)) &&
                                                        ((double) f.queues[i].get((int) j) >= 0)) {
                                                    elem = Math.round((double) f.queues[i].get((int) j));
                                                }
                                                else
                                                {
                                                    continue;
                                                }

                                            } else {
                                                continue;
                                            }

                                            levelSum += elem;
                                            attemptCount++;
                                        }
                                    }
                                }
                            }
                        }

                        completedLessons += progressSum;

                        // These are percentages of the group's lessons that reached each
                        // threshold. With no lessons the double division gives NaN rather than
                        // throwing.
                        double level0Count = (level0 / lessons.size()) * 100;
                        double level1Count = (level1 / lessons.size()) * 100;
                        double level2Count = (level2 / lessons.size()) * 100;

                        computeScore(recentGroup, 0, level0Count, level1Count, level2Count);

                        // Turns the sum into a rounded mean: 173 over 2 gives 86.5, which rounds
                        // to 87. With no valid entries levelSum is already 0.
                        if (attemptCount > 0) {
                            levelSum = Math.round(levelSum / attemptCount);
                        }

                        // Adds every group's mean to the unit total, but the total is later
                        // divided only by the number of started groups. Groups scoring 87 and 83
                        // plus an unstarted group give 170 / 2 = 85.
                        completionRate = (double) completionRate + levelSum;

                        if (groupStarted) {
                            startedGroups++;
                            inProgress = true;
                        }

                        // The denominator allows version points per lesson, matching the cap used
                        // for progressSum.
                        attemptedLessons += lessons.size() * recentGroup.version;
                    }


                    // inProgress is declared outside the unit loop, so once any earlier unit has a
                    // started group, later units also take this branch. Completed 4 of 6 attempted
                    // gives (int) 66.67 = 66.
                    if(inProgress && attemptedLessons > 0) {
                        Integer p = (int) (((double) completedLessons / (double) attemptedLessons) * 100.0);
                        lessonCompletion.add(p);
                        lessonProgress.put(recent.username, p);
                    }
                    else {
                        lessonCompletion.add(0);
                        lessonProgress.put(recent.username, 0);
                    }

                    if(startedGroups > 0) {
                        // A unit with no started group adds nothing to the proficiency average,
                        // although its progress percentage is still recorded.
                        proficiencyLevels.add((double) completionRate / startedGroups);
                    }
                }
            }

            // unitPercents is replaced rather than merged, so usernames from an earlier pass that are
            // no longer listed disappear.
            PlaneEnglish.unitPercents = new HashMap();
            PlaneEnglish.unitPercents.putAll(lessonProgress);

            // This runs before the resourceUnits loop, so the currency bar averages only the units
            // in planUnits.
            updateOverallProgress(lessonCompletion);

            // sum is an int, so each compound += cuts off the fraction. 85.6 then 70.2 gives 85,
            // then 155, and the average 155 / 2 = 77 is an integer division.
            int sum = 0;
            for(Object d: proficiencyLevels)
            {
                sum += (double)d;
            }

            int progress = 0;
            int drawable = 0;

            if(!proficiencyLevels.isEmpty()) {
                progress = ScoreProgressStyle.getProgressLevel(sum / proficiencyLevels.size());
                drawable = ScoreProgressStyle.getSmallProgressDrawable(sum / proficiencyLevels.size());
            }

            // A zero drawable from ScoreProgressStyle leaves the proficiency bar and the timer as
            // they were.
            if(drawable != 0) {
                String progressText = String.format(getContext().getString(R.string.assignment_results_radio_proficiency_level), progress);
                proficiencyBar.setProgress(progress);
                proficiencyBar.setProgressDrawable(getContext().getDrawable(drawable));
                proficiencyText.setText(progressText);
                long hours = TimeUnit.SECONDS.toHours(currentTime);
                // The extra 1 rounds the minutes up. 3725 seconds give hours 1 and minutes 62 - 60
                // + 1 = 3, shown as " 1h  3m" because %2d pads with a space, and 59 seconds show
                // as " 1m".
                long minutes = TimeUnit.SECONDS.toMinutes(currentTime) - TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(currentTime)) + 1;

                if(currentTime == 0)
                {
                    timerText.setText("00:00");
                }
                else if(hours >= 1)
                {
                    timerText.setText(String.format("%2dh %2dm", hours, minutes));
                }
                else
                {
                    timerText.setText(String.format("%2dm", minutes));
                }

            }

            if(proficiencyLevels.isEmpty())
            {
                proficiencyText.setText("--");
                proficiencyBar.setProgress(0);
            }

            // When no group in any plan unit has started, these resets override what was set
            // above. The timer then reads "00m 00s" instead of the "00:00" used when the time is
            // zero.
            if(!inProgress)
            {
                currencyBar.setProgress(0);
                currencyText.setText("--");
                timerText.setText("00m 00s");
            }

            if(!proficiencyLevels.isEmpty()) {
                // The saved time is the timer text exactly as shown, not a number of seconds.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt(
                        getContext().getString(R.string.PREF_CURRENT_OVERALL_PROFICIENCY),
                        (sum / proficiencyLevels.size()));
                editor.putString(getContext().getString(R.string.PREF_CURRENT_OVERALL_TIME),
                        timerText.getText().toString());
                editor.apply();
            }

            // History units go through the same counting, but only their completion percent is
            // kept, in unitPercents.
            for(Object item: PlaneEnglish.resourceUnits)
            {
                User recent = (User) item;

                if(recent.username != null && recent.displayName != null) {
                    int attemptedLessons = 0;
                    int completedLessons = 0;

                    // Resource units use their tokens as groups, not the active entries used for
                    // plan units. Their time is not added to currentTime.
                    ArrayList group = recent.tokens;

                    for (Object s : group) {
                        double level0 = 0.0;
                        double level1 = 0.0;
                        double level2 = 0.0;
                        double levelSum = 0.0;
                        boolean groupStarted = false;
                        int attempts = 0;
                        int progressSum = 0;
                        Navaid recentGroup = (Navaid) s;
                        AirportRecord findRecord = new AirportRecord();
                        findRecord.parentGuid = recentGroup.uuid;

                        ArrayList lessons = PlaneEnglish.contentManager.getContent().search(findRecord);

                        if (lessons.isEmpty() && recentGroup.children != null && !recentGroup.children.isEmpty()) {
                            ArrayList lessons2 = new ArrayList();

                            for (Object intId : recentGroup.children) {
                                AirportRecord findQuestion = new AirportRecord();
                                findQuestion.guid = (UUID) intId;
                                ArrayList questions = PlaneEnglish.contentManager.getContent().search(findQuestion);

                                if (recentGroup.cache.containsKey(((Assignment) questions.get(0)).id)) {
                                    ((Assignment) questions.get(0)).score = ((Assignment) recentGroup.cache.get(((Assignment) questions.get(0)).id)).score;
                                }

                                lessons2.addAll(questions);
                            }

                            lessons.addAll(lessons2);
                        }

                        if(recentGroup.version > 0) {
                            updateLessonStatus(lessons, recentGroup.version, recentGroup);
                        }

                        boolean allQuestionsCompleted = true;

                        for (Object lesson : lessons) {
                            if (countProficiencyLevels((Assignment) lesson) < recentGroup.version) {
                                allQuestionsCompleted = false;
                            }
                        }

                        recentGroup.dirty = allQuestionsCompleted;

                        FlightPlan f;

                        for (Object lesson : lessons) {
                            int correctAnswers;

                            if (countProficiencyLevels((Assignment) lesson) > 0) {
                                groupStarted = true;
                            }

                            if(!allQuestionsCompleted) {
                                correctAnswers = countProficiencyLevels((Assignment) lesson);
                            }
                            else
                            {
                                correctAnswers = countProficiencyLevels((Assignment) lesson);
                            }

                            if (correctAnswers >= 1) {
                                level0++;
                            }

                            if (correctAnswers >= 2) {
                                level1++;
                            }

                            if (correctAnswers >= 3) {
                                level2++;
                            }

                            progressSum = Math.min(correctAnswers, recentGroup.version) + progressSum;

                            f = (FlightPlan) PlaneEnglish.assignmentStats.get(((Assignment) lesson).id);

                            if (f != null) {
                                if(((Assignment) lesson).parentId != null) {

                                    for (int i = 0; i < f.queues.length; i++) {
                                        ArrayList q = f.queues[i];

                                        for (int j = q.size() - 1; j >= 0; j--) {
                                            double elem;

                                            if (f.queues[i].get((int) j) instanceof Integer) {
                                                if((int)f.queues[i].get((int) j) >=0) {
                                                    elem = Math.round((int) f.queues[i].get((int) j));
                                                }
                                                else
                                                {
                                                    continue;
                                                }
                                            } else if (f.queues[i].get((int) j) instanceof Double) {
                                                if (!Double.isNaN((double) f.queues[i].get((int) j)) &&
                                                        ((double) f.queues[i].get((int) j) >= 0)) {
                                                    elem = Math.round((double) f.queues[i].get((int) j));
                                                }
                                                else
                                                {
                                                    continue;
                                                }

                                            } else {
                                                continue;
                                            }

                                            levelSum += elem;
                                            attempts++;
                                        }
                                    }
                                }
                            }
                        }

                        completedLessons += progressSum;

                        double level0Count = (level0 / lessons.size()) * 100;
                        double level1Count = (level1 / lessons.size()) * 100;
                        double level2Count = (level2 / lessons.size()) * 100;

                        computeScore(recentGroup, 0, level0Count, level1Count, level2Count);

                        if(attempts > 0) {
                            Math.round(levelSum / attempts);
                        }

                        if (groupStarted) {
                            // Here a started group raises the completedUnits field instead of a
                            // local count, and no proficiency level is recorded.
                            completedUnits++;
                            inProgress = true;
                        }

                        attemptedLessons += lessons.size() * recentGroup.version;
                    }

                    // inProgress carries over from the plan loop, so one started plan group is
                    // enough to let resource units take this branch.
                    if(inProgress && attemptedLessons > 0) {
                        Integer p = (int) (((double) completedLessons / (double) attemptedLessons) * 100.0);
                        lessonCompletion.add(p);
                        lessonProgress.put(recent.username, p);
                    }
                    else {
                        lessonCompletion.add(0);
                        lessonProgress.put(recent.username, 0);
                    }
                }
            }

            // lessonProgress holds the entries from both loops, so this adds the resource
            // percentages. A username in both lists keeps the resource value, which was written
            // last.
            PlaneEnglish.unitPercents.putAll(lessonProgress);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Rebuilds the card adapter from the current units list. onResume calls it so that returning
     * to the screen redraws the cards.
     */
    public void refreshAdapter()
    {
        unitsAdapter = new GroupListAdapter(getActivity(), getActivity(), this, units, updateHandler, columnCount, screenDiagonal);
        cardList.setAdapter(unitsAdapter);
    }

    /**
     * Acts only on lessons that have at least version queue entries. It gathers this lesson's
     * trips from assignmentHistory by uuid and checks whether the version-th oldest trip is older
     * than the window set by phone (the unit name) and elevation (the count). Lessons with fewer
     * trips than version are left unchanged.
     */
    public void updateLessonStatus(ArrayList lessons, int attempts, Navaid image)
    {
        for(Object ass : lessons) {
            if(countProficiencyLevels((Assignment) ass) >= image.version) {
                ArrayList history = new ArrayList();

                for (Object trip: PlaneEnglish.assignmentHistory) {
                    UUID uuid = ((Trip) trip).uuid;

                    if (uuid != null && uuid.equals(((Assignment) ass).id)) {
                        history.add(trip);
                    }

                    // By the time history is read below, it is ordered oldest first by creation
                    // time.
                    Collections.sort(history, (trip2, t1) -> Long.compare(((Trip) trip2).created.getTime(), ((Trip) t1).created.getTime()));
                }

                if (history.size() >= image.version) {
                    // The reference time is the attemptsCount-th oldest trip for this lesson; with
                    // attemptsCount 3 that is index 2, the third trip.
                    long time = ((Trip) history.get(image.version - 1)).created.getTime();

                    // A null phone or a non-positive time resets progress to 0. Unit names other
                    // than the Minute, Day and Year forms leave timeElapsed at 0.
                    if (image.phone != null && time > 0) {
                        int timeUnit = image.elevation;
                        long timeElapsed = 0;

                        if (image.phone.equalsIgnoreCase("Minutes") || image.phone.equalsIgnoreCase("Minute")) {
                            timeElapsed = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - time);
                        }

                        // Only day windows set a dueDate, at the reference trip plus elevation
                        // days. toDays rounds down, so 47 hours count as 1 day.
                        if (image.phone.equalsIgnoreCase("Day") || image.phone.equalsIgnoreCase("Days")) {
                            timeElapsed = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - time);
                            timeUnit = image.elevation;
                            ((Assignment) ass).dueDate = new Date(time + TimeUnit.DAYS.toMillis(timeUnit));
                        }

                        // Years are compared in days, with each year taken as 365 days.
                        if (image.phone.equalsIgnoreCase("Year") || image.phone.equalsIgnoreCase("Years")) {
                            timeElapsed = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - time);
                            timeUnit = image.elevation * 365;
                        }

                        // Strictly greater than the window means expired. With version 2, 7 Days
                        // and trips 20, 10 and 3 days old, the reference is the 10-day trip, so
                        // the lesson expires, and the 3-day trip is counted because 7 > 3, giving
                        // progress 1.
                        if (timeUnit < timeElapsed) {
                            int lessonProgress = 0;
                            ((Assignment) ass).finished = true;

                            // Only trips after the reference one are checked, each against the
                            // same window measured from its own creation time.
                            for (int i = image.version; i < history.size(); i++) {
                                if (history.get(i) != null) {
                                    time = ((Trip) history.get(i)).created.getTime();
                                    timeUnit = image.elevation;
                                    timeElapsed = 0;

                                    if (image.phone.equalsIgnoreCase("Minutes") || image.phone.equalsIgnoreCase("Minute")) {
                                        timeElapsed = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - time);
                                    }

                                    if (image.phone.equalsIgnoreCase("Day") || image.phone.equalsIgnoreCase("Days")) {
                                        timeElapsed = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - time);
                                    }

                                    if (image.phone.equalsIgnoreCase("Year") || image.phone.equalsIgnoreCase("Years")) {
                                        timeElapsed = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - time);
                                        timeUnit = image.elevation * 365;
                                    }


                                    if (timeUnit > timeElapsed) {
                                        lessonProgress++;
                                    }
                                }
                            }

                            // The comparison uses the progress stored before this pass. A lesson
                            // that was at full progress is marked skipped and unfinished before
                            // progress is replaced.
                            if (((Assignment) ass).progress == image.version) {
                                ((Assignment) ass).skipped = true;
                                ((Assignment) ass).finished = false;
                            }

                            ((Assignment) ass).progress = lessonProgress;
                        } else {
                            ((Assignment) ass).progress = 0;
                        }
                    } else {
                        ((Assignment) ass).progress = 0;
                    }
                }
            }
        }
    }

    /**
     * Writes the plan as one map per unit: in_plan is true for planUnits and false for
     * resourceUnits. unit is username-role-displayName, with null parts left empty.
     * loadTrainingPlan keys on the text before the first hyphen, so only a username without a
     * hyphen matches again on reload.
     */
    public void saveTrainingPlan()
    {
        ArrayList v = new ArrayList();

        for(Object item: PlaneEnglish.planUnits)
        {
            User ui = (User) item;
            HashMap m = new HashMap();
            m.put("in_plan", true);
            m.put("unit", ui.username + "-" + (ui.role != null ? ui.role : "") + "-" + (ui.displayName != null ? ui.displayName : ""));

            v.add(m);
        }

        for(Object item: PlaneEnglish.resourceUnits)
        {
            User ui = (User) item;
            HashMap m = new HashMap();
            m.put("in_plan", false);
            m.put("unit", ui.username +  "-" + (ui.role != null ? ui.role : "") + "-" + (ui.displayName != null ? ui.displayName : ""));

            v.add(m);
        }

        // Writes to the arsimTrainingPlan field of users/{uid}. Firestore's update fails when the
        // document does not exist, and no completion listener is attached here.
        DocumentReference userRef = firestore.collection("users").document(PlaneEnglish.currentUser.getUid());

        userRef.update("arsimTrainingPlan", v);
    }

    /**
     * Shows the integer mean of the percentages on the currency bar and saves it. [66, 100, 0]
     * gives 166 / 3 = 55. An empty list gives 0. The text and the saved value are read back from
     * the bar, so they match whatever the bar stored.
     */
    public void updateOverallProgress(ArrayList progress)
    {
        int sum = 0;

        for(Object x: progress)
        {
            sum += (int)x;
        }

        if(progress.isEmpty()) {
            currencyBar.setProgress(0);
        }
        else
        {
            currencyBar.setProgress(sum / progress.size());
        }

        currencyText.setText(currencyBar.getProgress() + "%");

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(
                getContext().getString(R.string.PREF_CURRENT_OVERALL_PROGRESS),
                currencyBar.getProgress());
        editor.apply();
    }

    /**
     * Returns the total number of entries across all queues of the lesson's FlightPlan, whatever
     * their values. It returns 0 when assignmentStats has no plan for the lesson.
     */
    public int countProficiencyLevels(Assignment a) {
        FlightPlan f = (FlightPlan) PlaneEnglish.assignmentStats.get(a.id);

        int levels = 0;

        if (f != null) {
            for(int i = 0; i < f.queues.length; i++)
            {
                for(int j = f.queues[i].size() - 1; j >= 0; j--)
                {
                    levels++;
                }
            }
        }

        return levels;
    }

    /**
     * Starts from the metrics width and height. When the reflective getRealSize call works it
     * replaces them, and if it throws for any reason the metrics values stay.
     */
    private void readScreenSize() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        screenWidth = outMetrics.widthPixels;
        screenHeight = outMetrics.heightPixels;

        // includes window decorations (statusbar bar/menu bar)
        try {
            Point realSize = new Point();
            Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
            screenWidth = realSize.x;
            screenHeight = realSize.y;
        } catch (Exception ignored) {
        }
    }

    /**
     * Fills units with planUnits then resourceUnits, attaches the grid adapters, the card adapter and
     * the scroll listener, shows the labels, and then loads progress. The recent grid adapter is
     * built with true and the history one with false.
     */
    private void populateUnits() {
        units.clear();
        units.addAll(PlaneEnglish.planUnits);
        units.addAll(PlaneEnglish.resourceUnits);

        unitGrid.setMinimumHeight(50);
        unitsAdapter = new GroupListAdapter(getActivity(), getContext(), this, units, updateHandler, columnCount, screenDiagonal);

        UnitGridAdapter recentAdapter = new UnitGridAdapter(PlaneEnglish.planUnits, getContext(), preferences, this, true);
        UnitGridAdapter historyAdapter = new UnitGridAdapter(PlaneEnglish.resourceUnits, getContext(), preferences, this, false);

        unitGrid.setAdapter(recentAdapter);
        resourcesGrid.setAdapter(historyAdapter);

        cardList.setLayoutManager(layoutManager);
        cardList.setAdapter(unitsAdapter);

        // Reacts only while the list is being dragged or is settling, not when it is idle. It
        // highlights the grid cell that matches the first visible card.
        cardList.setOnScrollChangeListener((view, i, i1, i2, i3) -> {
            int firstVisible = layoutManager.findFirstVisibleItemPosition();

            if(cardList.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING ||
               cardList.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING) {
                if ((firstVisible != RecyclerView.NO_POSITION) && (currentPosition != firstVisible)) {
                    // Accepts a new position only when no programmatic scroll is pending, or when
                    // the pending target has been reached. The target is then cleared.
                    if(pendingPosition == -1 || pendingPosition == firstVisible) {
                        clearSelection();

                        // Positions map onto the recent grid first and then the resources grid,
                        // because units holds planUnits followed by resourceUnits.
                        if (unitGrid.getChildCount() > firstVisible) {
                            selectedUnitView = unitGrid.getChildAt(firstVisible);
                        } else {
                            selectedUnitView = resourcesGrid.getChildAt(firstVisible - unitGrid.getChildCount());
                        }

                        pendingPosition = -1;

                        TextView txt = selectedUnitView.findViewById(R.id.unit_name);
                        ImageView img = selectedUnitView.findViewById(R.id.unit_image);

                        txt.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
                        img.setColorFilter(getContext().getResources().getColor(R.color.colorPrimary));

                        currentPosition = firstVisible;
                    }
                }
            }
        });

        trainingPlanLabel.setVisibility(View.VISIBLE);
        resourcesLabel.setVisibility(View.VISIBLE);
        timeLabel.setVisibility(View.VISIBLE);
        proficiencyInfo.setVisibility(View.VISIBLE);
        progressLabel.setVisibility(View.VISIBLE);
        progressInfo.setVisibility(View.VISIBLE);
        bottomText.setVisibility(View.VISIBLE);
        currencyLayout.setVisibility(View.VISIBLE);
        lessonScoreLayout.setVisibility(View.VISIBLE);

        // loadProgress reads resources and strings through getContext, so it runs only while the
        // fragment is attached.
        if(getContext() != null) {
            loadProgress();
        }
    }

    /**
     * Greys the last highlighted cell. Calling it with nothing highlighted does nothing.
     */
    public void clearSelection()
    {
        if(selectedUnitView != null) {
            TextView txt = selectedUnitView.findViewById(R.id.unit_name);
            ImageView img = selectedUnitView.findViewById(R.id.unit_image);

            txt.setTextColor(getContext().getResources().getColor(R.color.lightGrey));
            img.setColorFilter(getContext().getResources().getColor(R.color.lightGrey));
        }
    }

    /**
     * Asks to move u between the plan and the resource list. A unit only in planUnits gets a
     * removal prompt, and one only in resourceUnits gets an add prompt. A unit in both lists or in
     * neither gets no dialog. The lists change only after the user confirms.
     */
    public void toggleUnitInPlan(User u)
    {
        selectedUnit = u;
        boolean history = false;
        boolean recent = false;

        for(Object i: PlaneEnglish.resourceUnits)
        {
            if(((User)i).username != null && ((User)i).username.equalsIgnoreCase(selectedUnit.username)) {
                history = true;
                break;
            }
        }

        for(Object i: PlaneEnglish.planUnits)
        {
            if(((User)i).username != null && ((User)i).username.equalsIgnoreCase(selectedUnit.username)) {
                recent = true;
                break;
            }
        }

        if(!history && recent) {
            // Confirming moves the unit out of the plan, rebuilds units as plan then resources,
            // recomputes progress and stores the new plan, in that order. The save therefore
            // reflects the lists after the move.
            DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        moveSelectedUnit(PlaneEnglish.resourceUnits, PlaneEnglish.planUnits, resourcesGrid, unitGrid);

                        units.clear();
                        units.addAll(PlaneEnglish.planUnits);
                        units.addAll(PlaneEnglish.resourceUnits);

                        unitsAdapter = new GroupListAdapter(getActivity(), getContext(), this, units, updateHandler, columnCount, screenDiagonal);
                        cardList.setAdapter(unitsAdapter);

                        loadProgress();
                        saveTrainingPlan();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.DialogTheme);
            builder.setMessage(String.format(getString(R.string.remove_training_plan), u.username)).
                    setPositiveButton(getString(R.string.dialog_yes), dialogClickListener).
                    setNegativeButton(getString(R.string.dialog_no), dialogClickListener).
                    setCancelable(true);

            Dialog dialog = builder.create();
            dialog.getWindow().setBackgroundDrawable(getContext().getDrawable(R.drawable.rounded_rectangle));
            dialog.show();
        }
        // This stops the code from going on to the add branch after the removal dialog has been
        // shown.
        if(!history && recent)
        {
            return;
        }

        // A unit found in both lists gets no dialog.
        if(recent) {
            return;
        }
        else if(history)
        {
            // Confirming moves the unit from the resources into the plan and then does the same
            // rebuild, recompute and save as the removal path.
            DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        moveSelectedUnit(PlaneEnglish.planUnits, PlaneEnglish.resourceUnits, unitGrid, resourcesGrid);

                        units.clear();
                        units.addAll(PlaneEnglish.planUnits);
                        units.addAll(PlaneEnglish.resourceUnits);

                        unitsAdapter = new GroupListAdapter(getActivity(), getContext(), this, units, updateHandler, columnCount, screenDiagonal);
                        cardList.setAdapter(unitsAdapter);

                        loadProgress();
                        saveTrainingPlan();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            };


            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.DialogTheme);
            builder.setMessage(String.format(getString(R.string.add_training_plan), u.username)).
                    setPositiveButton(getString(R.string.dialog_yes), dialogClickListener).
                    setNegativeButton(getString(R.string.dialog_no), dialogClickListener).
                    setCancelable(true);

            Dialog dialog = builder.create();
            dialog.getWindow().setBackgroundDrawable(getContext().getDrawable(R.drawable.rounded_rectangle));
            dialog.show();
        }
    }

    /**
     * Sets only the counters. firestore, units and route stay null, and onCreateView's work, which
     * runs inside a try block, relies on them.
     */
    public UnitsFragment() {
        // Required empty public constructor

        pendingUnits = new ArrayList();
        completedUnits = 0;
        currentPosition = -1;
        pendingPosition = -1;
    }

    /**
     * Keeps u, r and s. When the loaded content is marked dirty and has a file, it reads that
     * file, parses units sized by SpeechState.sizes for the content's title, and adds them to the
     * front of u. Any failure is printed and u is left as it was before the insert.
     */
    public UnitsFragment(ArrayList u, String r, boolean s) {
        firestore = FirebaseFirestore.getInstance();

        pendingUnits = new ArrayList();
        completedUnits = 0;
        currentPosition = -1;
        pendingPosition = -1;

        units = u;
        route = r;
        subscribed = s;

        try {
            if (PlaneEnglish.contentManager.getContent() != null && PlaneEnglish.contentManager.getContent().file != null) {
                if(PlaneEnglish.contentManager.getContent().dirty) {
                    ScenarioJsonParser parser = new ScenarioJsonParser();
                    String file = TextFileReader.getInstance(getContext()).readFile(PlaneEnglish.contentManager.getContent().file);
                    HashMap stashMap = parser.parseUnits(SpeechState.sizes.get(PlaneEnglish.contentManager.getContent().title), file);

                    if (PlaneEnglish.contentManager.getContent().cacheMap != null) {
                        // Cached settings are applied to the parsed units before they are
                        // inserted, so the inserted units already carry them.
                        applySettings(PlaneEnglish.contentManager.getContent().cacheMap, stashMap);
                    }

                    // The units are inserted at index 0 in the order the HashMap's values iterate,
                    // ahead of the units u already held.
                    u.addAll(0, stashMap.values());
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Applies each setting key present in cache to every group in each parsed unit's tokens.
     * Values are matched as "On" or "Off", ignoring case, and any other value leaves the field
     * untouched. An empty cache changes nothing.
     */
    private void applySettings(HashMap cache, HashMap stashMap) {
        try {
            if (!cache.isEmpty()) {
                for (Object unit : stashMap.values()) {
                    ArrayList group = ((User) unit).tokens;
                    for (Object p : group) {
                        if (cache.containsKey("transcript_on")) {
                            if (((String) cache.get("transcript_on")).equalsIgnoreCase("On")) {
                                ((Navaid) p).visible = true;
                            } else if (((String) cache.get("transcript_on")).equalsIgnoreCase("Off")) {
                                ((Navaid) p).visible = false;
                            }
                        }

                        if (cache.containsKey("help_on")) {
                            if (((String) cache.get("help_on")).equalsIgnoreCase("On")) {
                                ((Navaid) p).canEdit = true;
                            } else if (((String) cache.get("help_on")).equalsIgnoreCase("Off")) {
                                ((Navaid) p).canEdit = false;
                            }
                        }

                        // A non-numeric attempts_count throws NumberFormatException. It is
                        // printed, and groups not yet processed keep their old settings.
                        if (cache.containsKey("attempts_count")) {
                            ((Navaid) p).version = Integer.parseInt((String)cache.get("attempts_count"));
                        }

                        // The two radio chatter settings are stored as the strings "true" or
                        // "false" in summary and description, not as booleans.
                        if (cache.containsKey("radio_chatter_active")) {
                            if (((String) cache.get("radio_chatter_active")).equalsIgnoreCase("On")) {
                                ((Navaid) p).summary = "true";
                            } else if (((String) cache.get("radio_chatter_active")).equalsIgnoreCase("Off")) {
                                ((Navaid) p).summary = "false";
                            }
                        }

                        if (cache.containsKey("radio_chatter_allow_interruptions")) {
                            if (((String) cache.get("radio_chatter_allow_interruptions")).equalsIgnoreCase("On")) {
                                ((Navaid) p).description = "true";
                            } else if (((String) cache.get("radio_chatter_allow_interruptions")).equalsIgnoreCase("Off")) {
                                ((Navaid) p).description = "false";
                            }
                        }

                        if (cache.containsKey("isTrainerUnlockingAvailable")) {
                            if (((String) cache.get("isTrainerUnlockingAvailable")).equalsIgnoreCase("On")) {
                                ((Navaid) p).tower.published = true;
                            } else if (((String) cache.get("isTrainerUnlockingAvailable")).equalsIgnoreCase("Off")) {
                                ((Navaid) p).tower.published = false;
                            }
                        }

                        if (cache.containsKey("corrections_on")) {
                            if (((String) cache.get("corrections_on")).equalsIgnoreCase("On")) {
                                ((Navaid) p).canView = true;
                            } else if (((String) cache.get("corrections_on")).equalsIgnoreCase("Off")) {
                                ((Navaid) p).canView = false;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);

        // Throws ClassCastException when the host does not implement UnitsListener.
        unitsListener = (UnitsListener)context;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View root = inflater.inflate(R.layout.fragment_units, container, false);
        // A horizontal layout, so that one card per unit scrolls sideways.
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

        readScreenSize();

        DisplayMetrics outMetrics = new DisplayMetrics();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        display.getMetrics(outMetrics);

        float widthDpi = outMetrics.xdpi;
        float heightDpi = outMetrics.ydpi;

        float x = 0;
        float y = 0;

        x = screenWidth;
        y = screenHeight;
        // The diagonal in inches comes from the pixel sizes over the dpi. 1080 by 1920 pixels at
        // 420 dpi gives sqrt(2.571² + 4.571²) ≈ 5.25.
        screenDiagonal = Math.sqrt(Math.pow(x/widthDpi,2) + Math.pow(y/heightDpi,2));

        try {
            // Creates the shared content manager if nothing has created it yet, because later
            // steps read its content.
            if (PlaneEnglish.contentManager == null) {
                PlaneEnglish.contentManager = AndroidContentManager.getInstance(getContext());
            }

            cardList = root.findViewById(R.id.card_list_view);

            unitGrid = root.findViewById(R.id.unit_grid);
            proficiencyBar = root.findViewById(R.id.lesson_group_progress);
            currencyBar = root.findViewById(R.id.lesson_group_currency);
            proficiencyText = root.findViewById(R.id.lesson_group_progress_text);
            currencyText = root.findViewById(R.id.currency_progress_text);
            resourcesGrid = root.findViewById(R.id.resources_grid);
            timerText = root.findViewById(R.id.timer);
            statusContainer = root.findViewById(R.id.activity_status_container);
            proficiencyInfo = root.findViewById(R.id.prof_description);
            progressInfo = root.findViewById(R.id.progress_description);
            trainingPlanLabel = root.findViewById(R.id.training_plan);
            resourcesLabel = root.findViewById(R.id.resources);
            timeLabel = root.findViewById(R.id.time_label);
            progressLabel = root.findViewById(R.id.progress_text);
            bottomText = root.findViewById(R.id.bottom_text);
            currencyLayout = root.findViewById(R.id.currency_layout);
            lessonScoreLayout = root.findViewById(R.id.lesson_score_layout);
            subscriptionButton = root.findViewById(R.id.subscription_button);
            streakText = root.findViewById(R.id.day_streaks);
            streakFlame = (ImageView) root.findViewById(R.id.streak_flame);

            preferences = getContext().getSharedPreferences(
                    getString(R.string.PE_PREFERENCES),
                    Context.MODE_PRIVATE
            );

            unitGrid.setExpanded(true);
            resourcesGrid.setExpanded(true);

            // The listener returns false, so touches on the container are passed on as usual.
            statusContainer.setOnTouchListener(this);

            fragment = this;

            if(subscribed == false) {
                subscriptionButton.setVisibility(View.GONE);
            }
            else
            {
                subscriptionButton.setVisibility(View.VISIBLE);
            }

            subscriptionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent newIntent = new Intent(UnitsFragment.this.getContext(), SubscriptionsActivity.class);
                    startActivity(newIntent);
                }
            });

            progressInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(UnitsFragment.this.getContext(), R.style.DialogTheme);

                    LayoutInflater inflater = getLayoutInflater();
                    View dialogLayout = inflater.inflate(R.layout.lesson_goals_dialog, null);
                    ((TextView) dialogLayout.findViewById(R.id.lesson_goals)).setVisibility(View.GONE);
                    ((TextView) dialogLayout.findViewById(R.id.descriptionTitle)).setVisibility(View.GONE);
                    TextView goalTitle = dialogLayout.findViewById(R.id.goalTitle);
                    TextView descriptionTitle = dialogLayout.findViewById(R.id.lesson_description);

                    builder.setView(dialogLayout);

                    // With no keyed entries, the fixed title and the string resource are used.
                    // When the map exists but lacks a key, that view keeps the text from the
                    // layout.
                    if (PlaneEnglish.contentManager.getContent().entriesByKey == null) {
                        goalTitle.setText("Progress Description");
                        descriptionTitle.setText(getContext().getString(R.string.progress_description));
                    } else {
                        if (PlaneEnglish.contentManager.getContent().entriesByKey != null && PlaneEnglish.contentManager.getContent().entriesByKey.containsKey("progress_header")) {
                            goalTitle.setText((CharSequence) PlaneEnglish.contentManager.getContent().entriesByKey.get("progress_header"));
                        }

                        if (PlaneEnglish.contentManager.getContent().entriesByKey != null && PlaneEnglish.contentManager.getContent().entriesByKey.containsKey("progress_description")) {
                            descriptionTitle.setText((CharSequence) PlaneEnglish.contentManager.getContent().entriesByKey.get("progress_description"));
                        }
                    }

                    alertDialog = builder.create();
                    alertDialog.getWindow().setBackgroundDrawable(getContext().getDrawable(R.drawable.rounded_rectangle));
                    alertDialog.setCancelable(true);
                    alertDialog.show();
                }
            });

            proficiencyInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(UnitsFragment.this.getContext(), R.style.DialogTheme);

                    LayoutInflater inflater = getLayoutInflater();
                    View dialogLayout = inflater.inflate(R.layout.lesson_goals_dialog, null);
                    ((TextView) dialogLayout.findViewById(R.id.lesson_goals)).setVisibility(View.GONE);
                    ((TextView) dialogLayout.findViewById(R.id.descriptionTitle)).setVisibility(View.GONE);
                    TextView goalTitle = dialogLayout.findViewById(R.id.goalTitle);
                    TextView descriptionTitle = dialogLayout.findViewById(R.id.lesson_description);

                    builder.setView(dialogLayout);

                    // Same dialog layout as the progress one, filled from the proficiency keys
                    // instead.
                    if (PlaneEnglish.contentManager.getContent().entriesByKey == null) {
                        goalTitle.setText("Proficiency Description");
                        descriptionTitle.setText(getContext().getString(R.string.prof_description));
                    } else {
                        if (PlaneEnglish.contentManager.getContent().entriesByKey.containsKey("proficiency_header")) {
                            goalTitle.setText((CharSequence) PlaneEnglish.contentManager.getContent().entriesByKey.get("proficiency_header"));
                        }

                        if (PlaneEnglish.contentManager.getContent().entriesByKey.containsKey("proficiency_description")) {
                            descriptionTitle.setText((CharSequence) PlaneEnglish.contentManager.getContent().entriesByKey.get("proficiency_description"));
                        }
                    }

                    alertDialog = builder.create();
                    alertDialog.getWindow().setBackgroundDrawable(getContext().getDrawable(R.drawable.rounded_rectangle));
                    alertDialog.setCancelable(true);
                    alertDialog.show();
                }
            });

            // Units whose role is fly or QAI, in any case, are dropped before the plan loads, so
            // they never reach planUnits or resourceUnits.
            units.removeIf((Predicate<User>) unit -> unit.role.equalsIgnoreCase("fly") || unit.role.equalsIgnoreCase("QAI"));

            // The plan loads in the background. The route handling and streak code below run
            // before planUnits and resourceUnits are filled.
            loadTrainingPlan();

            if(route != null && !route.equalsIgnoreCase("achievements")) {
                String prefix = "";
                ArrayList section = new ArrayList();

                // For a lesson route the last segment must be a UUID, or UUID.fromString throws
                // and the rest of the try block is skipped. The lesson's group gives the unit
                // username, and section holds the group's icao and the lesson name.
                if (route.contains("lesson")) {
                    prefix = route.substring(route.lastIndexOf("/") + 1);
                    AirportRecord find = new AirportRecord();
                    find.guid = UUID.fromString(prefix);

                    ArrayList result = PlaneEnglish.contentManager.getContent().search(find);
                    Navaid lesson = PlaneEnglish.contentManager.getContent().findEntry(((Assignment) result.get(0)).parentId);
                    prefix = PlaneEnglish.contentManager.getContent().findGroupOf(lesson).username;
                    section.add(lesson.icao);
                    section.add(((Assignment) result.get(0)).name);
                } else {
                    // For "app/unit/basic-radio/intro" this gives "unit/basic-radio/intro", then
                    // "basic-radio/intro". "intro" goes into section, prefix becomes
                    // "basic-radio", and after the hyphen replacement it matches a username "Basic
                    // Radio", ignoring case.
                    prefix = route.substring(route.lastIndexOf("/unit/") + 1);
                    prefix = prefix.substring(prefix.indexOf("/") + 1);

                    if (prefix.contains("/")) {
                        section.add(prefix.substring(prefix.indexOf("/") + 1));
                        prefix = prefix.substring(0, prefix.lastIndexOf("/" + section.get(0)));
                    }
                }

                if (prefix.contains("-")) {
                    prefix = prefix.replace("-", " ");
                }

                // There is no break, so every unit whose username matches opens its own
                // LessonListActivity.
                for (Object u : units) {
                    if (prefix.equalsIgnoreCase(((User) u).username)) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("content", (User) u);
                        bundle.putSerializable("group", section);

                        Intent intent = new Intent(getActivity(), LessonListActivity.class);
                        intent.putExtras(bundle);

                        Bundle bndlAnimation =
                                ActivityOptions.makeCustomAnimation(
                                        getActivity(), R.anim.slide_in_left, R.anim.slide_out_left)
                                        .toBundle();
                        startActivity(intent, bndlAnimation);
                    }
                }
            }

            int fires = 0;

            if (PlaneEnglish.assignmentHistory != null && !PlaneEnglish.assignmentHistory.isEmpty()) {
                // Sorts the shared assignmentHistory newest first, in place, so other readers see this
                // order afterwards.
                Collections.sort(PlaneEnglish.assignmentHistory, new Comparator<Trip>() {
                    @Override
                    public int compare(Trip trip, Trip t1) {
                        return t1.created.compareTo(trip.created);
                    }
                });

                // Whole days since the newest trip, rounded down by integer division over
                // 86,400,000 ms. A trip 47 hours ago gives 1, so it still counts.
                long days = (new Date().getTime() - ((Trip) PlaneEnglish.assignmentHistory.get(0)).created.getTime()) / (1000 * 60 * 60 * 24);

                // fires is 1 when the newest trip is within that limit. The loop then adds one
                // more for the first pair of neighbouring trips at most one day apart, so the
                // streak shown is 0, 1 or 2.
                if (days <= 1) {
                    fires++;

                    // at most one further day is counted
                    for (int i = 1; i < PlaneEnglish.assignmentHistory.size(); i++) {
                        days = (((Trip) PlaneEnglish.assignmentHistory.get(i - 1)).created.getTime() - ((Trip) PlaneEnglish.assignmentHistory.get(i)).created.getTime()) / (1000 * 60 * 60 * 24);

                        if (days <= 1) {
                            fires++;
                            break;
                        }
                    }
                }

                // Any streak turns the text and the flame red. A zero streak keeps the layout's
                // colours.
                if(fires > 0) {
                    streakText.setTextColor(getContext().getColor(R.color.red));
                    streakFlame.setColorFilter(getContext().getColor(R.color.red), PorterDuff.Mode.SRC_IN);
                }

                streakText.setText(fires + " Days");
            }
            else
            {
                streakText.setText("0 Days");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapter exists only after populateUnits has run, so a resume before the plan loads
        // does nothing.
        if(unitsAdapter != null) {
            refreshAdapter();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        System.out.println();
        return false;
    }

    /**
     * Empties the shared lists at once, before the fetch completes, so code reading them in
     * between sees empty lists. The completion callback runs on the main thread, refills the lists
     * from the stored plan or from each unit's enabled flag, and then populates the view or
     * switches to achievements.
     */
    public void loadTrainingPlan()
    {
        if(PlaneEnglish.resourceUnits != null && !PlaneEnglish.resourceUnits.isEmpty()) {
            PlaneEnglish.resourceUnits.clear();
        }

        if(PlaneEnglish.planUnits != null && !PlaneEnglish.planUnits.isEmpty()) {
            PlaneEnglish.planUnits.clear();
        }

        firestore.collection("users").document(PlaneEnglish.currentUser.getUid()).get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                DocumentSnapshot volDoc = task.getResult();

                if(volDoc != null && volDoc.exists()) {
                    Map<String, Object> map = task.getResult().getData();

                    if (volDoc.contains("arsimTrainingPlan")) {
                        ArrayList recent = (ArrayList) map.get("arsimTrainingPlan");

                        for (Object m : recent) {
                            try {
                                if (((Map) m).containsKey("in_plan") && ((Map) m).containsKey("unit")) {
                                    // The key is the text before the first hyphen: "Basic
                                    // Radio-core-Basic" gives "Basic Radio". A value without a
                                    // hyphen makes substring(0, -1) throw, and a non-Boolean
                                    // in_plan throws ClassCastException. Either way only that
                                    // entry is skipped.
                                    String key = ((String) ((Map) m).get("unit")).substring(0, ((String) ((Map) m).get("unit")).indexOf("-"));
                                    inPlanByUnit.put(key, ((Boolean) ((Map) m).get("in_plan")).booleanValue());
                                }
                            } catch (Exception ex) {

                            }
                        }

                        // Stays empty when the field held no entry that could be read, and then
                        // the enabled flags decide.
                        if (inPlanByUnit.isEmpty()) {
                            for (Object u : units) {
                                // Without a usable plan, the enabled flag decides: a disabled unit
                                // goes to resourceUnits and an enabled one to planUnits. containsUnit keeps
                                // usernames unique, ignoring case.
                                if (((User) u).enabled == false && !containsUnit((User) u, PlaneEnglish.resourceUnits)) {
                                    PlaneEnglish.resourceUnits.add((User) u);
                                } else if (((User) u).enabled != false && !containsUnit((User) u, PlaneEnglish.planUnits)) {
                                    PlaneEnglish.planUnits.add((User) u);
                                }
                            }

                            // On the achievements route the status container is hidden and the
                            // host switches tabs, without populateUnits, so no adapters are
                            // attached.
                            if (route != null && route.equalsIgnoreCase("achievements")) {
                                statusContainer.setVisibility(View.GONE);
                                unitsListener.selectAchievementsTab("");
                            } else {
                                populateUnits();
                            }
                        } else {
                            for (Object u : units) {
                                // Only units stored with in_plan true join planUnits. Units missing
                                // from the stored plan go to resourceUnits.
                                if (inPlanByUnit.get(((User) u).username) != null &&
                                        inPlanByUnit.get(((User) u).username).equals(true) &&
                                        !containsUnit((User) u, PlaneEnglish.planUnits) &&
                                        !containsUnit((User) u, PlaneEnglish.resourceUnits)) {
                                    PlaneEnglish.planUnits.add((User) u);
                                } else {
                                    if (!containsUnit((User) u, PlaneEnglish.resourceUnits) &&
                                            !containsUnit((User) u, PlaneEnglish.planUnits)) {
                                        PlaneEnglish.resourceUnits.add((User) u);
                                    }
                                }
                            }

                            if (route != null && route.equalsIgnoreCase("achievements")) {
                                statusContainer.setVisibility(View.GONE);
                                unitsListener.selectAchievementsTab("");
                            } else {
                                populateUnits();
                            }
                        }
                    } else {
                        // The document exists but has no stored plan, so the enabled flags split
                        // the units. This branch does not hide the status container on the
                        // achievements route.
                        for (Object u : units) {
                            if (((User) u).enabled == false && !containsUnit((User) u, PlaneEnglish.resourceUnits)) {
                                PlaneEnglish.resourceUnits.add((User) u);
                            } else if (((User) u).enabled != false && !containsUnit((User) u, PlaneEnglish.planUnits)) {
                                PlaneEnglish.planUnits.add((User) u);
                            }
                        }

                        if(route != null && route.equalsIgnoreCase("achievements")) {
                            unitsListener.selectAchievementsTab("");
                        }
                        else {
                            populateUnits();
                        }
                    }
                }
                else {
                    // The user document is missing, and the units are split by their enabled
                    // flags.
                    for (Object u : units) {
                        if (((User) u).enabled == false && !containsUnit((User) u, PlaneEnglish.resourceUnits)) {
                            PlaneEnglish.resourceUnits.add((User) u);
                        } else if (((User) u).enabled != false && !containsUnit((User) u, PlaneEnglish.planUnits)) {
                            PlaneEnglish.planUnits.add((User) u);
                        }
                    }

                    if(route != null && route.equalsIgnoreCase("achievements")) {
                        unitsListener.selectAchievementsTab("");
                    }
                    else {
                        populateUnits();
                    }
                }
            }
            else
            {
                // A failed read also falls back to the enabled flags, and the exception is printed
                // after the view has been populated.
                for (Object u : units) {
                    if (((User) u).enabled == false && !containsUnit((User) u, PlaneEnglish.resourceUnits)) {
                        PlaneEnglish.resourceUnits.add((User) u);
                    } else if (((User) u).enabled != false && !containsUnit((User) u, PlaneEnglish.planUnits)) {
                        PlaneEnglish.planUnits.add((User) u);
                    }
                }

                if(route != null && route.equalsIgnoreCase("achievements")) {
                    unitsListener.selectAchievementsTab("");
                }
                else {
                    populateUnits();
                }

                task.getException().printStackTrace();
            }
        });
    }

    /**
     * Implemented by the host activity. loadTrainingPlan calls selectAchievementsTab with an empty
     * name when the route is achievements.
     */
    public interface UnitsListener {
        public void selectAchievementsTab(String name);
    }
}
