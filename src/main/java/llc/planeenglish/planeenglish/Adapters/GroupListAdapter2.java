/*
 * Shows the content's groups (Navaid entries) as rows of a RecyclerView and works out each row's
 * proficiency average, currency ring, badges and certificates from the static
 * PlaneEnglish.assignmentStats queues and assignmentHistory trips. The constructor loads the
 * groups active for the user and records which license types are held. For trainers it also runs
 * filterGroups, which sets each group's hidden flag in a chain driven by hasPassedLevel. On every
 * bind, bindGroup first runs updateDueDates, which writes finished, skipped and progress onto the
 * lessons, and the currency math then reads those fields. Tapping a row expands it by adding a
 * LessonListFragment, tagged with the group's icao, into a FrameLayout inside the row; expandedID
 * and expandedGroup track the one open row so that the next tap removes it.
 */
package llc.planeenglish.planeenglish.Adapters;

import app.model.AirportRecord;
import app.model.Assignment;
import app.model.Award;
import app.model.FacilityRecord;
import app.model.FlightPlan;
import app.model.Navaid;
import app.model.Trip;
import app.model.User;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.fragments.AchievementsFragment;
import app.fragments.LessonListFragment;

import app.generator.SpeechState;

import com.skydoves.androidribbon.ShimmerRibbonView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import llc.planeenglish.planeenglish.Data.CertificateManager;
import llc.planeenglish.planeenglish.Data.LicenseManager;
import llc.planeenglish.planeenglish.Data.ScoreProgressStyle;
import llc.planeenglish.planeenglish.LessonListActivity;
import llc.planeenglish.planeenglish.PlaneEnglish;
import llc.planeenglish.planeenglish.R;

import app.licensing.ContentInfo;

/**
 * Adapter whose rows each bind one Navaid from groups; all score and currency data is read from
 * static PlaneEnglish state at bind time rather than held here.
 */
public class GroupListAdapter2 extends RecyclerView.Adapter<GroupListAdapter2.GroupViewHolder> {

    /**
     * Frame that holds the lesson fragment; it is rebuilt with a fresh generated id on each
     * expanding tap, so only the latest one is referenced.
     */
    private FrameLayout mLessonsFrame;
    /**
     * Mode handed to each new LessonListFragment and replayed through selectItem when the expanded
     * row is rebound.
     */
    private int mMode;
    /**
     * License flags set once in the constructor from LicenseManager; isLocked and filterGroups
     * branch on them.
     */
    private boolean hasIFR = false;
    private boolean hasVFR = false;
    private boolean hasATSim = false;
    /**
     * Selections passed unchanged to every LessonListFragment this adapter creates; it stays an
     * empty list when the constructor gets null.
     */
    private ArrayList selectedList = new ArrayList();
    /**
     * Unfiltered source list walked by filterGroups, which replaces it with a new list holding the
     * same Navaid objects.
     */
    private ArrayList<Navaid> allGroups;
    /**
     * Rows actually displayed; it shares its Navaid objects with allGroups, so filterGroups'
     * hidden flags show up here without reassigning this list.
     */
    public ArrayList<Navaid> groups;
    /**
     * When true, rows show the currency ring layouts instead of the small proficiency bar.
     */
    private boolean showProgress = false;
    private boolean startExpanded = true;
    /**
     * Fragment from the most recent expansion; bindGroup calls selectItem on it only while
     * expandedID matches the bound row's icao.
     */
    private LessonListFragment groupFragment;
    /**
     * Fragment tag (group icao) of the currently expanded row, or null when no row is open.
     */
    private String expandedID;
    private Activity activity;
    private User userState;
    private CertificateManager database;
    private Fragment parent;
    private SharedPreferences prefs;
    private Context mContext;

    /**
     * Lesson container of the expanded row; its tag is compared with a tapped row's tag to decide
     * between collapsing and expanding.
     */
    private LinearLayout expandedGroup;

    /**
     * Static, so it lives across adapter instances: a group added here never triggers the
     * constructor's three-tries dialog again.
     */
    private static ArrayList<Navaid> shownGroups = new ArrayList<>();

    /**
     * Static group the constructor checks for the three-tries unlock prompt; nothing happens while
     * it is null.
     */
    private static Navaid groupToShow;

    /**
     * Caches every child view of learn_list_row once per holder so bindGroup does no lookups.
     */
    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        ImageView groupLocked;
        TextView groupName;
        TextView groupTime;
        TextView smallProgress;
        TextView smallProgressLabel;
        ProgressBar progressBar;
        RelativeLayout progressView;
        ImageView groupDescription;
        LinearLayoutCompat currencyTextLayout;
        RelativeLayout currencyLayout;
        ProgressBar currencyProgress;
        ProgressBar outOfCurrency;
        TextView progressText;
        TextView progressTextLabel;
        View secondView;
        View thirdView;
        View fourthView;
        TextView currencyDescription;
        ImageView checkIcon;
        ImageView groupBadge;
        ShimmerRibbonView earnedBanner;
        ImageView certificateAvailableIcon;
        ImageView wingsImage;

        FrameLayout mGroupsContainer;
        LinearLayout mGroupsLessons;

        LinearLayoutCompat progressLayout;
        ImageView dropDownArrow;

        TextView progressDescription;

        public GroupViewHolder(View v) {
            super(v);
            groupLocked = (ImageView) v.findViewById(R.id.group_locked);
            groupName = (TextView) v.findViewById(R.id.group_name);
            groupTime = (TextView) v.findViewById(R.id.group_time);
            smallProgress = (TextView) v.findViewById(R.id.small_lesson_group_progress_text);
            smallProgressLabel = (TextView) v.findViewById(R.id.small_lesson_group_progress_label);
            progressBar = (ProgressBar) v.findViewById(R.id.small_lesson_group_progress);
            progressView = (RelativeLayout) v.findViewById(R.id.progress_view);
            groupDescription = (ImageView) v.findViewById(R.id.group_description);
            currencyTextLayout = (LinearLayoutCompat) v.findViewById(R.id.currency_text_layout);
            currencyLayout = (RelativeLayout) v.findViewById(R.id.currency_layout);
            currencyProgress = (ProgressBar) v.findViewById(R.id.lesson_group_currency);
            outOfCurrency = (ProgressBar) v.findViewById(R.id.out_of_currency);
            progressText = (TextView) v.findViewById(R.id.currency_progress_text);
            progressTextLabel = (TextView) v.findViewById(R.id.currency_progress_label);
            secondView = (View) v.findViewById(R.id.second_divider);
            thirdView = (View) v.findViewById(R.id.third_divider);
            fourthView = (View) v.findViewById(R.id.fourth_divider);
            currencyDescription = (TextView) v.findViewById(R.id.currency_description);
            checkIcon = (ImageView) v.findViewById(R.id.currency_check);
            groupBadge = (ImageView) v.findViewById(R.id.progress_badge);
            earnedBanner = (ShimmerRibbonView) v.findViewById(R.id.train_certificate_earned_banner);
            certificateAvailableIcon = (ImageView) v.findViewById(R.id.group_certificate_available);
            wingsImage = (ImageView) v.findViewById(R.id.wings_image);
            mGroupsContainer = (FrameLayout) v.findViewById(R.id.groups_container);
            mGroupsLessons = (LinearLayout) v.findViewById(R.id.groups_lessons);
            progressLayout = (LinearLayoutCompat) v.findViewById(R.id.progress_text_layout);
            dropDownArrow = (ImageView) v.findViewById(R.id.drop_down_arrow);
            progressDescription = (TextView)v.findViewById(R.id.progress_description);
        }
    }

    /**
     * Returns the group's lessons in one of two ways: with no children listed it searches content
     * by parentGuid and the saved speech standard, falling back to "FAA" when none is saved;
     * otherwise it does one guid search per child UUID and concatenates the results, which keeps
     * the order of children.
     */
    private ArrayList getGroupLessons(final Navaid selectedGroup) {
        ArrayList<Assignment> groupLessons = new ArrayList<>();
        // Lessons of the group by dialect, or the listed child lessons
        if (selectedGroup.children == null || selectedGroup.children.isEmpty()) {
            AirportRecord search = new AirportRecord();
            // The dialect filter applies only to the parentGuid search; lessons listed by child
            // UUID are not filtered by standard.
            String dialect = prefs.getString(mContext.getString(R.string.PREF_SPEECH_STANDARD_KEY), "FAA");
            search.parentGuid = selectedGroup.uuid;
            search.defaultType = dialect;
            groupLessons =
                    PlaneEnglish.contentManager.getContent().search(search);
        } else {
            for (UUID uuid : (ArrayList<UUID>) selectedGroup.children) {
                AirportRecord search = new AirportRecord();
                search.guid = uuid;
                groupLessons.addAll(PlaneEnglish.contentManager.getContent().search(search));
            }
        }
        return groupLessons;
    }

    /**
     * Builds the adapter for one user; selections may be null, and act must be a
     * LessonListActivity because of the cast below.
     */
    public GroupListAdapter2(Context c, Activity act, User usr, int a_mode, ArrayList selections, Fragment parent) {
        mContext = c;
        this.database = CertificateManager.getInstance(c);
        this.prefs = mContext.getSharedPreferences(mContext.getString(R.string.PE_PREFERENCES), 0);
        activity = act;
        userState = usr;
        this.parent = parent;
        mMode = a_mode;
        // Fill the adapter from database
        groups = new ArrayList<>();
        // Clears the saved current group on every construction; the row click writes it again when
        // a lesson fragment is added.
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(mContext.getString(R.string.PREF_CURRENT_GROUP), "");
        prefsEditor.apply();
        if (selections != null) {
            selectedList = selections;
        }
        // This cast sits outside the try block, so an activity of another type throws here.
        startExpanded = ((LessonListActivity) activity).showUnits;
        // Any failure in license lookup, content loading or filtering leaves groups as the empty
        // list made above, so the list shows no rows.
        try {
            HashSet<ContentInfo.CertificationType> certs =
                    LicenseManager.getInstance(c).getLicenseTypes();

            // A null license set leaves all three flags false; filterGroups then takes its first
            // branch, where neither VFR nor IFR is held.
            if (certs != null) {

                if (certs.contains(ContentInfo.CertificationType.IFR)) {
                    hasIFR = true;
                }

                if (certs.contains(ContentInfo.CertificationType.VFR)) {
                    hasVFR = true;
                }

                if (certs.contains(ContentInfo.CertificationType.ATSIM)) {
                    hasATSim = true;
                }
            }
            // Groups available to the user; the displayed list is a copy
            allGroups = PlaneEnglish.contentManager.getContent().getActiveEntries(usr);
            // ArrayList.clone is a shallow copy, so the list is separate but the Navaid objects
            // are shared with allGroups.
            groups = (ArrayList) allGroups.clone();

            // Only trainers get the chained hiding; for other users every group keeps whatever
            // hidden value it already had.
            if (usr.isTrainer()) {
              filterGroups();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The prompt fires when a trainer's group has a first lesson with exactly three scored
        // entries and none at level 4 or above, it isn't locked, and it hasn't been prompted
        // before.
        if (groupToShow != null) {
            if (!shownGroups.contains(groupToShow)
                    && usr.isTrainer()
                    && getRemainingTries((Assignment) getGroupLessons(groupToShow).get(0)) == 3) {
                if (!groupToShow.locked) {
                    shownGroups.add(groupToShow);
                    AlertDialog.Builder builder = new AlertDialog.Builder(c, R.style.DialogTheme);

                    builder.setMessage(c.getString(R.string.unlock_stage_check_three_tries))
                            .setNegativeButton(c.getString(R.string.dialog_no), (dialog, id) -> {

                            })
                            .setPositiveButton(c.getString(R.string.dialog_yes), (dialog, id) -> {
                                // Setting locked makes hasPassedLevel return true for this group,
                                // so the refilter lets the groups after it in the chain become
                                // visible.
                                groupToShow.locked = true;
                                filterGroups();
                            })
                            .setCancelable(true);

                    Dialog dialog = builder.create();
                    // The dialog window is styled before show; getWindow is called on the created
                    // dialog, so create must come first.
                    dialog.getWindow().setBackgroundDrawable(c.getDrawable(R.drawable.rounded_rectangle));
                    dialog.show();
                }
            }
        }
    }

    /**
     * Counts every score entry in the lesson's queues but returns 0 as soon as any entry reaches
     * level 4 or higher. Example: entries 40, 55, 60 that all map below level 4 give 3; adding one
     * entry at level 4 gives 0. A lesson with no stats gives 0.
     */
    public int getRemainingTries(final Assignment lesson) {
        int total = 0;
        if (PlaneEnglish.assignmentStats.get(lesson.id) != null) {
            FlightPlan plan = (FlightPlan) PlaneEnglish.assignmentStats.get(lesson.id);
            for (int j = 0; j < plan.queues.length; j++) {
                for (int i = plan.queues[j].size() - 1; i >= 0; i--) {
                    // Here each queue entry must be an Integer; hasPassedLevel also accepts Double
                    // values.
                    int level = ScoreProgressStyle.getProgressLevel((Integer) plan.queues[j].get(i));
                    if(level >= 4){
                        return 0;
                    }
                    total++;
                }
            }
        }

        return total;
    }

    /**
     * Number of entries across all of the lesson's queues, with 0 when it has no stats;
     * updateDueDates and bindGroup compare it with group.version.
     */
    public int getTotalCount(final Assignment lesson) {
        int total = 0;
        if (PlaneEnglish.assignmentStats.get(lesson.id) != null) {
            FlightPlan plan = (FlightPlan) PlaneEnglish.assignmentStats.get(lesson.id);
            for (int j = 0; j < plan.queues.length; j++) {
                for (int i = plan.queues[j].size() - 1; i >= 0; i--) {
                    total++;
                }
            }
        }

        return total;
    }

    /**
     * Combines the three per-tier percentages by group.version: version 1 shows only the first,
     * version 2 averages two and anything else averages three. Example with version 3 and 100,
     * 100, 50: 33.3 + 33.3 + 16.7 = 83%.
     */
    private void updateProgress(Navaid group, ProgressBar progressBar, double m0, double m1, double m2, TextView progressText, View secondView, View thirdView, View fourthView) {
        // The dividers are always hidden here, so callers never see them shown by this method.
        secondView.setVisibility(View.GONE);
        thirdView.setVisibility(View.GONE);
        fourthView.setVisibility(View.GONE);
        if(group.version == 1){
            progressBar.setProgress((int)m0);
            progressText.setText(String.valueOf((int)m0) + "%");
        } else if(group.version == 2){
            // Each half is truncated on its own, so m0 = 75 and m1 = 75 give 37 + 37 = 74%, not
            // 75%.
            int val0 = (int)m0/2;
            int val1 = (int)m1/2;
            progressBar.setProgress(val0 + val1);
            progressText.setText(val0 + val1 + "%");
        } else {
            // The sum is truncated only once, after adding the three thirds.
            int total = (int)(m0/3.0 + m1/3.0 + m2/3.0);
            progressBar.setProgress(total);
            progressText.setText(total + "%");
        }

    }

    /**
     * True when every element's categories is null or empty, and also for an empty list; each
     * element must be a FacilityRecord or the cast throws.
     */
    private boolean allListsEmpty(ArrayList lists) {
        for (Object subList : lists) {
            FacilityRecord list = (FacilityRecord)subList;
            if (list.categories != null && !list.categories.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each position gets its own view type, so RecyclerView only reuses a holder for the same
     * position and state left on a row's views stays with that row.
     */
    @Override
    public int getItemViewType(int position) {
      // each position has its own view type
      return position;
    }

    /**
     * Every row inflates the same learn_list_row layout; only the view type differs.
     */
    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View itemView = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.learn_list_row, parent, false);
      return new GroupViewHolder(itemView);
    }


    /**
     * For trainers, groups named VFR, IFR or ATSIM (any case) are unlocked only with the matching
     * license, other named groups are locked, and unnamed ones are open. For other users, a group
     * is open once any one of its lessons is allowed by userDataStore.
     */
    private boolean isLocked(final Navaid group){
        try {
            if (userState.isTrainer()) {
                if (group.name != null) {
                    if (group.name.equalsIgnoreCase("VFR") && hasVFR) {
                        return (false);
                    }
                    if (group.name.equalsIgnoreCase("IFR") && hasIFR) {
                        return (false);
                    }
                    if (group.name.equalsIgnoreCase("ATSIM") && hasATSim) {
                        return (false);
                    }
                    // Reached by a trainer's named group that matched no held license, such as
                    // "IFR" without hasIFR.
                    return (true);
                }
                return (false);
            } else {
                // Stops at the first allowed lesson, so one allowed lesson is enough to show the
                // group as unlocked.
                ArrayList lessons = getGroupLessons(group);
                for (Iterator it = lessons.iterator(); it.hasNext();) {
                    Assignment lesson = (Assignment)it.next();
                    if (PlaneEnglish.userDataStore.isAllowedFor(PlaneEnglish.contentManager.getContent(), lesson)) {
                        return (false);
                    }
                }
            }
        } catch (Exception ex) {

        }

        // Reached by a non-trainer whose lessons are all disallowed, by an empty lesson list, and
        // after any exception, so failures show as locked.
        return (true);
    }

    /**
     * Rebuilds allGroups while setting hidden on each group; the three branches cover every
     * license case: both or neither of VFR/IFR, only IFR, only VFR. Groups with a county need at
     * least one lesson, because the first lesson is what hasPassedLevel checks.
     */
    private void filterGroups(){
        ArrayList<Navaid> new_list = new ArrayList<>();
        // Chain over all groups in list order: groups are visible up to and including the first
        // county group whose first lesson hasn't reached level 4, and every group after it is
        // hidden.
        if((hasVFR && hasIFR) || (!hasVFR && !hasIFR)){
            boolean location = false;
            for(Iterator it = allGroups.iterator(); it.hasNext();){
                Navaid group = (Navaid)it.next();

                // Once set, location stays true for the rest of the walk; the failing group itself
                // stays visible because the flag takes effect from the next group on.
                if(location){
                    group.hidden = true;
                } else {
                    group.hidden = false;
                    if(group.county != null) {
                        // Example: county groups A, B, C where A has passed and B hasn't; A and B
                        // stay visible and C is hidden.
                        if (!hasPassedLevel(group, (Assignment)getGroupLessons(group).get(0))) {
                            location = true;
                        }
                    }
                }

                // Unnamed groups are never hidden in this branch, even after the chain breaks.
                if(group.name == null){
                    group.hidden = false;
                }

                // enabled overrides the chain, so an enabled group is always shown.
                if(group.enabled && group.hidden){
                    group.hidden = false;
                }
                new_list.add(group);
            }
        } else if(hasIFR){
            // Only groups named "ifr" take part in the chain; the flag starts true so the first
            // one is always visible.
            boolean location = true;
            for(Iterator it = allGroups.iterator(); it.hasNext();){
                Navaid group = (Navaid)it.next();
                if(group.name == null){
                    group.hidden = false;
                } else if(group.name.equalsIgnoreCase("ifr")) {
                    if (group.county != null) {
                        // hidden is set from the previous group's result before location is
                        // updated, so a group that fails still shows and only the next "ifr" group
                        // is hidden.
                        group.hidden = !location;
                        location = hasPassedLevel(group, (Assignment)getGroupLessons(group).get(0));
                    } else {
                        group.hidden = !location;
                    }
                } else {
                    // Groups with any other name are hidden unless enabled, including "vfr" ones
                    // in this branch.
                    group.hidden = true;
                }

                if(group.enabled && group.hidden){
                    group.hidden = false;
                }
                new_list.add(group);
            }
        } else if(hasVFR){
            boolean location = true;
            for(Iterator it = allGroups.iterator(); it.hasNext();){
                Navaid group = (Navaid)it.next();
                if(group.name == null){
                    group.hidden = false;
                } else if(group.name.equalsIgnoreCase("vfr")) {
                    if (group.county != null) {
                        group.hidden = !location;
                        location = hasPassedLevel(group, (Assignment)getGroupLessons(group).get(0));
                    } else {
                        group.hidden = !location;
                    }
                } else {
                    group.hidden = true;
                }

                if(group.enabled && group.hidden){
                    group.hidden = false;
                }
                new_list.add(group);
            }
        }

        // Only allGroups is replaced; groups keeps its own list, and the refresh shows the new
        // hidden flags through the shared Navaid objects.
        allGroups = new_list;
        notifyDataSetChanged();
    }

    /**
     * The limit is in days for every unit except Minutes, which always gives 1. Years are
     * elevation * 365, so 2 years gives 730, with no leap days. phone must be non-null.
     */
    public int getTimeLimit (final Navaid group) {
        int timeLimit = group.elevation;
        if (group.phone.equalsIgnoreCase("Minutes") || group.phone.equalsIgnoreCase("Minute")) {
            timeLimit = 1;
        }
        if (group.phone.equalsIgnoreCase("Year") || group.phone.equalsIgnoreCase("Years")) {
            timeLimit = group.elevation * 365;
        }

        return (timeLimit);
    }

    /**
     * True when the group is locked, or when any positive Integer or Double entry in the lesson's
     * queues maps to level 4 or above. A lesson with no stats, or with a null plan, returns false.
     */
    public boolean hasPassedLevel(final Navaid group, final Assignment lesson) {

        // Locking a group through the dialogs counts as passing, which is how filterGroups is made
        // to reveal the next groups.
        if(group.locked) {
            return (true);
        }

        boolean ret = false;

        if (PlaneEnglish.assignmentStats.containsKey(lesson.id)) {
            FlightPlan flightPlan = (FlightPlan) PlaneEnglish.assignmentStats.get(lesson.id);
            if(flightPlan != null){
                for(int j = 0; j < flightPlan.queues.length; j++) {
                    for (int i = flightPlan.queues[j].size() - 1; i >= 0; i--) {
                        try { // cover cast exceptions
                            // Entries may be stored as Integer or Double; a Double is truncated
                            // with intValue before the level lookup, and entries of any other type
                            // are skipped.
                            if (flightPlan.queues[j].get(i) instanceof Integer) {
                                Integer value = (Integer) flightPlan.queues[j].get(i);
                                // Zero and negative scores are ignored, so they never count as
                                // passing.
                                if(value > 0){
                                    if(ScoreProgressStyle.getProgressLevel(value) >= 4){
                                        return true;
                                    }
                                }
                            } else if (flightPlan.queues[j].get(i) instanceof Double) {
                                Double value = (Double) flightPlan.queues[j].get(i);
                                if(value > 0){
                                    if(ScoreProgressStyle.getProgressLevel(value.intValue()) >= 4){
                                        return true;
                                    }
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return (ret);
    }


    public void setShowProgress(boolean show) {
        showProgress = show;
    }

    /**
     * Sets each lesson's finished, skipped and progress from the dates of its trips, measured
     * against group.elevation in the unit named by group.phone; the version argument is not read,
     * group.version is used instead. Example: version 2, "Days", elevation 30, trips from 100, 60,
     * 20 and 10 days ago. The trip at index 1 is 60 days old, past 30, so the lesson is finished.
     * The later trips at 20 and 10 days are within the limit, so currency is 2, which equals
     * version: the lesson becomes skipped instead of finished, with progress 2.
     */
    public void updateDueDates(final ArrayList lessons, int version, final Navaid group) {
        for (Iterator it = lessons.iterator(); it.hasNext(); ) {
            int currency = 0;
            Assignment lesson = (Assignment)it.next();
            // dispatchIndex starts at the first trip after the version-th oldest one; the recount
            // loop below walks forward from it.
            int dispatchIndex = group.version;
            int priorDispatches = dispatchIndex - 1;
            // check to see if it has been dispatched enough times for currency
            if (getTotalCount(lesson) >= group.version) {
                ArrayList<Trip> dispatchList = new ArrayList<>();
                // Find list of dispatches
                for (Iterator t = PlaneEnglish.assignmentHistory.iterator(); t.hasNext(); ) {
                    Trip dispatch = (Trip)t.next();
                    if (dispatch.uuid != null) {
                        if (dispatch.uuid.equals(lesson.id)) {
                            dispatchList.add(dispatch);
                        }
                    }
                    // order by date
                    Collections.sort(dispatchList, (m0, m1) -> Long.compare(m0.created.getTime(), m1.created.getTime()));
                }

                // Compare the time since the dispatch at the required count against the limit
                if (dispatchList.size() > priorDispatches) {
                    // Needs at least group.version queued Trips for the
                    // lesson. The count checked above comes from assignmentStats queues, not from
                    // assignmentHistory, so the two can differ.
                    long millisCountDispatchStart = dispatchList.get(priorDispatches).created.getTime();
                    // A null unit or a non-positive created time skips the expiry check, but
                    // progress is still reset to 0 below.
                    if (group.phone != null && millisCountDispatchStart > 0) {
                        int timeLimit = group.elevation;
                        long datesPassed = 0;
                        // For minutes, elapsed minutes are compared with elevation directly;
                        // getTimeLimit's value of 1 is not used here.
                        if (group.phone.equalsIgnoreCase("Minutes") || group.phone.equalsIgnoreCase("Minute")) {
                            long millis = (System.currentTimeMillis() - millisCountDispatchStart);
                            datesPassed = TimeUnit.MILLISECONDS.toMinutes(millis);
                        }
                        // Only the Day/Days unit writes dueDate, which is elevation days after the
                        // version-th oldest trip.
                        if (group.phone.equalsIgnoreCase("Day") || group.phone.equalsIgnoreCase("Days")) {
                            long millis = (System.currentTimeMillis() - millisCountDispatchStart);
                            datesPassed = TimeUnit.MILLISECONDS.toDays(millis);
                            long dateDue = millisCountDispatchStart + TimeUnit.DAYS.toMillis(group.elevation);
                            lesson.dueDate = new Date(dateDue);
                        }

                        // Years are compared in days as elevation * 365, the same value
                        // getTimeLimit gives.
                        if (group.phone.equalsIgnoreCase("Year") || group.phone.equalsIgnoreCase("Years")) {
                            timeLimit = group.elevation * 365;
                            long millis = (System.currentTimeMillis() - millisCountDispatchStart);
                            datesPassed = TimeUnit.MILLISECONDS.toDays(millis);
                        }
                        // An unit other than minutes, days or years leaves datesPassed at 0, so it
                        // only expires when elevation is negative.
                        if (timeLimit < datesPassed) {
                            lesson.finished = true;
                            // count the later dispatches that are still within the time limit
                            while (dispatchList.size() > dispatchIndex && dispatchList.get(dispatchIndex) != null) {
                                long millisDispatchExpire = dispatchList.get(dispatchIndex).created.getTime();
                                long datesPassed2 = 0;
                                int timeLimit2 = group.elevation;
                                if (group.phone.equalsIgnoreCase("Minutes") || group.phone.equalsIgnoreCase("Minute")) {
                                    datesPassed2 = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - millisDispatchExpire);
                                }
                                if (group.phone.equalsIgnoreCase("Day") || group.phone.equalsIgnoreCase("Days")) {
                                    datesPassed2 = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - millisDispatchExpire);
                                }
                                if (group.phone.equalsIgnoreCase("Year") || group.phone.equalsIgnoreCase("Years")) {
                                    timeLimit2 = group.elevation * 365;
                                    datesPassed2 = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - millisDispatchExpire);
                                }
                                // ones within the time limit count as passed currencies
                                if (timeLimit2 > datesPassed2) {
                                    currency++;
                                }
                                dispatchIndex++;
                            }
                            // a lesson that was fully current is marked skipped
                            if (currency == group.version) {
                                // skipped replaces finished here, so at most one of the two is
                                // true after this method.
                                lesson.skipped = true;
                                lesson.finished = false;
                            }
                        }
                    }

                    // Set to 0 for lessons that have not expired, and to the recount for those
                    // that have; bindGroup reads it as tries when group.dirty is true.
                    lesson.progress = currency;
                }
            }
        }
    }

    /**
     * Fills one row: lock icon, title, small proficiency bar, currency ring, badges, certificates
     * and the wings image, then wires the description, long-click and click handlers. It changes
     * group and lesson fields, and the static SpeechState.chartsByContent, as side effects.
     */
    public void bindGroup(final GroupViewHolder holder, final int position) {
        // Get reference to group, and group data
        final Navaid group = groups.get(position);
        ArrayList<Assignment> lessons = getGroupLessons(group);
        int totalLessons = lessons.size();

        // A version of 0 is stored as 1 on the group itself, so the currency logic below always
        // has at least one tier.
        if (group.version == 0) {
            group.version = 1;
        }

        // Only one group at a time
        if (SpeechState.chartsByContent.size() > 1) {
            // Trims the shared static map to a single entry, keyed by the group's tower code or
            // "default"; if that key was absent it ends up mapped to null.
            if (group.tower != null) {
                HashMap letter = SpeechState.chartsByContent.get(group.tower.code);
                SpeechState.chartsByContent.clear();
                SpeechState.chartsByContent.put(group.tower.code, letter);
            } else {
                HashMap letter = SpeechState.chartsByContent.get("default");
                SpeechState.chartsByContent.clear();
                SpeechState.chartsByContent.put("default", letter);
            }
        }

        // Shows group.frequency in a dialog built from help_item_list_row when the description
        // icon is tapped.
        holder.groupDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewEvent) {
                LayoutInflater inflater =
                        (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.help_item_list_row, null, false);
                TextView helpField = layout.findViewById(R.id.help_item_key);
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.DialogTheme);
                helpField.setText(group.frequency);
                builder.setView(layout);
                builder.setCancelable(true);
                Dialog dialog = builder.create();
                dialog.getWindow().setBackgroundDrawable(getContext().getDrawable(R.drawable.rounded_rectangle));
                dialog.show();

            }
        });
        // Lock state is computed again on every bind, so license or permission changes show up
        // after notifyDataSetChanged.
        holder.groupLocked.setVisibility(isLocked(group) ? View.VISIBLE : View.GONE);
        // Title is icao, with " - iata" appended when iata is set, e.g. "ABC - Name".
        StringBuilder strToShow = new StringBuilder(group.icao);
        if(group.iata != null && !group.iata.isEmpty()) {
            strToShow.append(String.format(" - %s", group.iata));
        }
        // Must run before the currency section, which reads the finished, skipped and progress
        // values this call sets.
        if(group.version > 0) {
            updateDueDates(lessons, group.version, group);
        }
        holder.groupName.setText(strToShow.toString());

        // Averages every non-negative score across all queues of all lessons, each rounded first.
        // Example: 80, 90 and 75.5 become 80 + 90 + 76 = 246, and 246 / 3 rounds to 82.
        double progressAvg = 0.0;
        int completions = 0;
        for (Object object : lessons) {
            Assignment parsed_child = (Assignment)object;

            if (PlaneEnglish.assignmentStats.containsKey(parsed_child.id)) {
                FlightPlan plan = (FlightPlan) PlaneEnglish.assignmentStats.get(parsed_child.id);

                // Lessons with no parentId add nothing to the average even when they have stats.
                if(plan != null && parsed_child.parentId != null){
                    for(int j = 0; j < plan.queues.length; j++){
                        for(int i = plan.queues[j].size() - 1; i >= 0; i--) {
                            if (plan.queues[j].get(i) instanceof Integer) {
                                Integer _value = (Integer) plan.queues[j].get(i);
                                // Negative Integer entries and NaN or negative Double entries are
                                // skipped and don't count toward completions.
                                if(_value < 0){
                                    continue;
                                }
                                double value = Math.round(_value);
                                progressAvg += value;
                                completions++;
                            } else if(plan.queues[j].get(i) instanceof Double) {
                                Double _value = (Double) plan.queues[j].get(i);
                                if(_value.isNaN()){
                                    continue;
                                }else if(_value >= 0){
                                    double value = Math.round(_value);
                                    progressAvg += value;
                                    completions++;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Average of the scores
        if (completions > 0) {
            // With zero completions progressAvg stays 0.0 and the "--" branch below runs.
            progressAvg = Math.round(progressAvg / completions);
        }

        if (progressAvg > 0 || completions > 0) {
            // The bar shows the level, not the percentage; the drawable style is also chosen from
            // the average score.
            int progressLevel = ScoreProgressStyle.getProgressLevel((int)progressAvg);
            int progressStyle = ScoreProgressStyle.getSmallProgressDrawable((int)progressAvg);

            String levelTxt = String.format(mContext.getString(R.string.assignment_results_radio_proficiency_level), progressLevel);

            holder.progressBar.setProgress(progressLevel);
            holder.smallProgress.setText(levelTxt);
            holder.smallProgressLabel.setText(mContext.getString(R.string.assignment_results_radio_proficiency_level_avg_label));
            Drawable theDrawable = getContext().getDrawable(progressStyle);
            holder.progressBar.setProgressDrawable(
                    theDrawable);

        } else {
            holder.smallProgress.setText("--");
            holder.smallProgressLabel.setVisibility(View.GONE);
        }

        // Always true here, because version 0 was raised to 1 above.
        boolean currencyAvailable = group.version > 0;

        if (currencyAvailable) {
            // Store the currency count and time limit on each lesson
            for (Object o : lessons) {
                Assignment lesson = (Assignment)o;
                // Writes version into hintsUsed and, when a unit is set, the getTimeLimit value
                // into errors on every lesson of the group.
                lesson.hintsUsed = group.version;
                if (group.phone != null) {
                    lesson.errors = getTimeLimit(group);
                }
            }

            // One finished or skipped lesson is enough to mark the group as out of currency.
            boolean outOfCurrencyFound = false;
            for (Iterator it = lessons.iterator(); it.hasNext(); ) {
                Assignment lesson = (Assignment) it.next();

                if (lesson.finished || lesson.skipped) {
                    outOfCurrencyFound = true;
                    break;
                }
            }

            // Check if all the lessons in this group have enough dispatches
            group.dirty = true;
            // dirty ends true only when every lesson has at least version queued scores, and also
            // when the group has no lessons.
            for (Iterator it = lessons.iterator(); it.hasNext(); ) {
                Assignment lesson = (Assignment) it.next();

                // Uses the same count test as updateDueDates, so dirty is true exactly when every
                // lesson passed that method's first check.
                if (getTotalCount(lesson) < group.version) {
                    group.dirty = false;
                    break;
                }
            }

            double firstLevel = 0;
            double secondLevel = 0;
            double thirdLevel = 0;
            // Iterate though lessons in this group to find the progress state for each
            for (Iterator it = lessons.iterator(); it.hasNext(); ) {
                Assignment lesson = (Assignment)it.next();

                int tries;
                // Until every lesson has enough scores, tries is the raw score count; afterwards
                // it is the recount from updateDueDates.
                if (!group.dirty) {
                    tries = getTotalCount(lesson);
                } else {
                    tries = lesson.progress;
                    // A lesson that hasn't expired has progress 0, so it falls back to its raw
                    // count; an expired lesson with no fresh trips keeps 0.
                    if (tries <= 0 && !lesson.finished) {
                        tries = getTotalCount(lesson);
                    }
                }
                if (tries >= 1) {
                    firstLevel += 1;
                }
                if (tries >= 2) {
                    secondLevel += 1;
                }
                if (tries >= 3) {
                    thirdLevel += 1;
                }

            }

            // Share of lessons reaching each tier. Example: four lessons with tries 3, 2, 1 and 0
            // give 75, 50 and 25; version 3 then shows 25 + 16 + 8 = 50% (see updateProgress).
            double firstProgress = (double) (firstLevel / lessons.size()) * 100;
            double secondProgress = (double) (secondLevel / lessons.size()) * 100;
            double thirdProgress = (double) (thirdLevel / lessons.size()) * 100;
            // The ring's progress is read back below, so the badge and out-of-currency checks
            // depend on updateProgress having run first.
            updateProgress(group, holder.currencyProgress, firstProgress, secondProgress, thirdProgress, holder.progressText, holder.secondView, holder.thirdView, holder.fourthView);

            // Check the progress of each lesson in this group complete ... show badge and check
            if (holder.currencyProgress.getProgress() == 100) {
                // The group's zone resource is used unless zone is null and a "wings_badge"
                // resource exists, in which case the shared badge is loaded.
                if (group.zone != null || SpeechState.resourcePaths.get("wings_badge") == null) {
                    com.bumptech.glide.Glide.with(holder.groupBadge)
                            .asDrawable()
                            .load(SpeechState.resourcePaths.get(group.zone))
                            .into(holder.groupBadge);
                } else {
                    com.bumptech.glide.Glide.with(holder.groupBadge)
                            .asDrawable()
                            .load(SpeechState.resourcePaths.get("wings_badge"))
                            .into(holder.groupBadge);
                }

                holder.progressTextLabel.setVisibility(View.GONE);
                holder.progressText.setVisibility(View.GONE);
                holder.currencyDescription.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));

                // The check mark and the "N unit Currency" text appear only when elevation is
                // non-zero and a unit is set.
                if (group.elevation != 0 && group.phone != null) {
                    holder.currencyDescription.setText(String.format("%s %s Currency",
                            group.elevation, group.phone));
                    holder.checkIcon.setVisibility(View.VISIBLE);
                }
            }

            // Check the progress of each lesson in this group has fallen out of currency
            if (outOfCurrencyFound && holder.currencyProgress.getProgress() != 100 && group.dirty) {
                // Show current levels still
                holder.progressText.setVisibility(View.VISIBLE);
                holder.progressTextLabel.setVisibility(View.VISIBLE);
                // Dim the current level
                int currencyProgressLevel = holder.currencyProgress.getProgress();
                holder.currencyProgress.setProgressDrawable(
                        getContext().getDrawable(R.drawable.transparent_rpl_circle));

                // Keep the progress
                holder.currencyProgress.setProgress(currencyProgressLevel);
                // A full second ring marks the group as out of currency; this branch needs dirty
                // true and a ring that is not full.
                holder.outOfCurrency.setProgress(100);
                holder.groupBadge.setVisibility(View.GONE);

                holder.currencyDescription.setTextColor(getContext().getResources().getColor(R.color.red));

                if (group.elevation != 0 && group.phone != null) {
                    holder.currencyDescription.setText(String.format("%s %s Currency X",
                            group.elevation, group.phone));
                }
            }
        }
        // Check the lesson level
        boolean hasLevelCheckDimensions = false;
        // Stops at the first lesson with a non-empty category list; without one, the small
        // proficiency views are hidden further down.
        for (Iterator it = lessons.iterator(); it.hasNext(); ) {
            Assignment lesson = (Assignment) it.next();
            if (!allListsEmpty(lesson.questions)) {
                hasLevelCheckDimensions = true;
                break;
            }
        }

        // Groups with a county start with the "wings0" image, which is replaced below once a
        // lesson reaches level 4.
        if(group.county != null) {
            com.bumptech.glide.Glide.with(holder.wingsImage)
                    .asDrawable()
                    .load(SpeechState.resourcePaths.get("wings0"))
                    .into(holder.wingsImage);

            // Only county groups are dimmed when hidden; alpha is never set back to 1 here, which
            // holds because holders are not reused across positions.
            if (group.hidden) { // Dim hidden groups
                holder.mGroupsContainer.setAlpha(0.2f);
            }


            // Sorts the lessons by score for the loop below; each lesson's score must be non-null
            // for compareTo.
            Collections.sort(lessons, (m0, m1) -> m0.score.compareTo(m1.score));

            // Show certificates earned for this group
            if (group.aliases != null && group.aliases.length > 0) {
                holder.certificateAvailableIcon.setVisibility(View.VISIBLE);

                // Certificates are looked up by group uuid and content title; only when at least
                // one is found does the banner appear.
                final HashSet<Award> certificates = database.findAchievements(Award.AwardType.CERTIFICATE, group.uuid, PlaneEnglish.contentManager.getContent().title);
                final HashSet<String> certificateList = new HashSet<String>();
                if (!certificates.isEmpty()) {
                    for (Iterator it = certificates.iterator(); it.hasNext(); ) {
                        Award certificate = (Award)it.next();
                        certificateList.add(certificate.getId());
                    }
                    // The banner switches to plural text only for two or more certificates.
                    if (certificates.size() > 1) {
                        holder.earnedBanner.getRibbon().setText(mContext.getString(R.string.certificates_earned));
                    }

                    holder.earnedBanner.setVisibility(View.VISIBLE);

                    holder.earnedBanner.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opens the earned certificates in lessons_container of the parent
                            // fragment, with a back-stack entry so back returns to the list.
                            AchievementsFragment fragment = new AchievementsFragment(certificateList, null);
                            FragmentManager manager = getParentFragment().getChildFragmentManager();
                            manager.beginTransaction()
                                    .setCustomAnimations(R.anim.slide_in_down, R.anim.slide_in_up)
                                    .replace(R.id.lessons_container, fragment)
                                    .addToBackStack(null)
                                    .commit();
                        }
                    });
                }
            }

            // Go through available lessons, score for display.
            for (Object oLesson : lessons ) {
                Assignment lesson = (Assignment)oLesson;
                if (PlaneEnglish.assignmentStats.containsKey(lesson.id)) {
                    FlightPlan plan = (FlightPlan) PlaneEnglish.assignmentStats.get(lesson.id);
                    // Each lesson's display score is the highest altitude among its trips in
                    // assignmentHistory, or 0 when it has none.
                    ArrayList<Trip> dispatchList = new ArrayList<>();
                    double score = 0.0;

                    if(plan != null) {
                        // Current tries
                        for (Iterator t = PlaneEnglish.assignmentHistory.iterator(); t.hasNext(); ) {
                            Trip item = (Trip) t.next();
                            if (item.uuid != null) {
                                if (item.uuid.equals(lesson.id)) {
                                    dispatchList.add(item);
                                }
                            }
                        }
                        // order by score value, highest number first (a descending order sort)
                        Collections.sort(dispatchList, (m0, m1) -> (Integer.compare(m1.altitude, m0.altitude)));
                        // After the descending sort index 0 holds the highest altitude. Example:
                        // altitudes 60, 85, 70 give 85.
                        if (dispatchList.size() > 0) {
                            score = dispatchList.get(0).altitude;
                        }
                    }

                    // Every lesson writes the same progressBar and progressText, so the last
                    // lesson in score order sets what the row shows.
                    int scoreUsed = (int) score;
                    int progressStyle = ScoreProgressStyle.getProgressDrawable(scoreUsed);
                    String levelTxt = String.format(mContext.getString(R.string.assignment_results_radio_proficiency_level), ScoreProgressStyle.getProgressLevel(scoreUsed));

                    if (score > 0 || dispatchList.size() > 0) {
                        if(group.county != null) {
                            // The bar's maximum becomes 6 so it can show the level directly.
                            holder.progressBar.setMax(6); // six levels
                            holder.progressBar.setProgress(ScoreProgressStyle.getProgressLevel(scoreUsed));
                            holder.progressBar.setProgressDrawable(getContext().getDrawable(progressStyle));
                            holder.progressText.setText(String.valueOf((int)score) + "%");
                            // A level above 3 swaps the wings image to the resource named by
                            // group.county.
                            if(group.county != null && ScoreProgressStyle.getProgressLevel(scoreUsed) > 3) {
                                com.bumptech.glide.Glide.with(holder.wingsImage)
                                        .asDrawable()
                                        .load(SpeechState.resourcePaths.get(group.county))
                                        .into(holder.wingsImage);
                            }
                        }
                    } else {

                        if(group.county != null) {
                            holder.progressText.setText("--");
                        }
                    }
                } else {
                    // A lesson with no stats sets "--", which can replace text written by an
                    // earlier lesson.
                    holder.progressText.setText("--");
                }
            }

        }

        // Show currency progress or hide it
        if (showProgress) {
            // Chooses between the currency ring and the small proficiency bar; the county and
            // level-check rules below can hide either choice again.
            holder.currencyLayout.setVisibility(View.VISIBLE);
            holder.currencyTextLayout.setVisibility(View.VISIBLE);
            holder.progressView.setVisibility(View.GONE);
            holder.progressLayout.setVisibility(View.GONE);
        } else {
            holder.progressView.setVisibility(View.VISIBLE);
            holder.progressLayout.setVisibility(View.VISIBLE);
            holder.currencyLayout.setVisibility(View.GONE);
            holder.currencyTextLayout.setVisibility(View.GONE);
        }

        // Groups with a wings image hide the progress views
        if (group.county != null) {
            // INVISIBLE rather than GONE, so these views keep their space in the row.
            holder.progressView.setVisibility(View.INVISIBLE);
            holder.progressDescription.setVisibility(View.INVISIBLE);
            holder.currencyLayout.setVisibility(View.INVISIBLE);
            holder.currencyTextLayout.setVisibility(View.INVISIBLE);
        }

        // Applied last, so it hides the proficiency views whatever showProgress chose.
        if (!hasLevelCheckDimensions) { // Hide Progress if no results available
            holder.progressView.setVisibility(View.INVISIBLE);
            holder.progressLayout.setVisibility(View.INVISIBLE);
        }

        // Long press offers to unlock the next stage; returning true consumes the event so the
        // click handler doesn't also run.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                startExpanded = true;
                // Only visible, county, not yet locked groups offer the prompt; for other groups
                // the long press does nothing but still consumes the event.
                if (!group.hidden && group.county != null && !group.locked) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.DialogTheme);

                    builder.setMessage(mContext.getString(R.string.unlock_stage_check))
                            .setNegativeButton(mContext.getString(R.string.dialog_no), (dialog, id) -> {

                            })
                            .setPositiveButton(mContext.getString(R.string.dialog_yes), (dialog, id) -> {
                                // Locking makes hasPassedLevel return true for this group, so
                                // filterGroups then reveals the groups after it.
                                group.locked = true;
                                filterGroups();
                            })
                            .setCancelable(true);

                    Dialog dialog = builder.create();
                    dialog.getWindow().setBackgroundDrawable(mContext.getDrawable(R.drawable.rounded_rectangle));
                    dialog.show();
                }
                return true;
            }
        });

        // Tag compared by reference in the click handler; because it is the group's own icao
        // string, a repeat tap on the same row matches.
        holder.mGroupsLessons.setTag(group.icao);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                try {
                    // Saves the tapped position before the expanded state changes;
                    // getAdapterPosition can be NO_POSITION during a layout change.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt(mContext.getString(R.string.PREF_CURRENT_GROUP_NUM), holder.getAdapterPosition());
                    editor.apply();

                    // The open fragment is removed on every tap, including one that is about to
                    // expand a different row, so at most one row's lessons are shown.
                    if (expandedID != null) {
                        FragmentManager manager = parent.getChildFragmentManager();

                        Fragment frag = manager.findFragmentByTag(expandedID);

                        if (frag != null && frag.isAdded()) {
                            manager.beginTransaction()
                                    .remove(frag)
                                    .commitAllowingStateLoss();
                        }

                        expandedID = null;
                    }
                } catch (Exception e) {
                }

                // A second tap on the open row collapses it by emptying its container; the
                // fragment was already removed above.
                if (expandedGroup != null && expandedGroup.getTag() == holder.mGroupsLessons.getTag()) {
                    expandedGroup = null;
                    holder.mGroupsLessons.removeAllViews();
                } else {
                    // The new frame needs a unique id because the fragment transaction finds its
                    // container by that id.
                    final int groupTag = View.generateViewId();

                    // Hidden groups never expand; the message differs by whether isLocked reports
                    // the group as locked.
                    if (group.hidden) {
                        if (isLocked(group)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.DialogTheme);

                            builder.setMessage(mContext.getString(R.string.no_access_trainer_locked))
                                    .setPositiveButton(mContext.getString(R.string.dialog_okay), (dialog, id) -> {

                                    })
                                    .setCancelable(true);

                            Dialog dialog = builder.create();
                            dialog.getWindow().setBackgroundDrawable(mContext.getDrawable(R.drawable.rounded_rectangle));
                            dialog.show();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.DialogTheme);

                            builder.setMessage(mContext.getString(R.string.no_access_trainer))
                                    .setPositiveButton(mContext.getString(R.string.dialog_okay), (dialog, id) -> {

                                    })
                                    .setCancelable(true);

                            Dialog dialog = builder.create();
                            dialog.getWindow().setBackgroundDrawable(mContext.getDrawable(R.drawable.rounded_rectangle));
                            dialog.show();
                        }
                    } else {
                        // Spins the arrow one full turn around its centre over 500 ms, and
                        // setFillAfter keeps the final frame.
                        Animation rotate = new RotateAnimation(
                                0, 360,
                                Animation.RELATIVE_TO_SELF, 0.5f,
                                Animation.RELATIVE_TO_SELF, 0.5f
                        );
                        rotate.setDuration(500);
                        rotate.setInterpolator(new LinearInterpolator());
                        rotate.setFillAfter(true);
                        holder.dropDownArrow.startAnimation(rotate);

                        mLessonsFrame = new FrameLayout(holder.itemView.getContext());
                        mLessonsFrame.setId(groupTag);
                        holder.mGroupsLessons.addView(mLessonsFrame, new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));

                        // A fragment is added only if none with this icao tag exists yet, so a
                        // second add is not made for the same group.
                        if (parent.getChildFragmentManager().findFragmentByTag(group.icao) == null) {
                            SharedPreferences.Editor editor = prefs.edit();
                            // group.uuid must be non-null here; the saved id tells later screens
                            // which group is open.
                            editor.putString(mContext.getString(R.string.PREF_CURRENT_GROUP), group.uuid.toString());
                            editor.apply();

                            // The fragment receives the current mode and selections when it is
                            // created; later setMode calls reach it only through selectItem on
                            // rebind.
                            groupFragment = new LessonListFragment(group, holder.itemView.getContext(), mMode, selectedList, parent);
                            FragmentManager manager = parent.getChildFragmentManager();
                            manager.beginTransaction()
                                    .setCustomAnimations(R.anim.slide_in_down, R.anim.slide_in_up)
                                    .add(groupTag, groupFragment, group.icao)
                                    .commit();
                        }
                        // Recorded even if the fragment already existed, so the next tap on this
                        // row collapses it.
                        expandedGroup = holder.mGroupsLessons;
                        expandedID = group.icao;
                    }
                }
            }
        });


      try {
          // On rebinding the expanded row, the current mode is pushed into its fragment; any
          // exception leaves the row as bound.
          if (groupFragment != null && expandedID != null) {
              if (expandedID.equalsIgnoreCase(group.icao)) {
                  groupFragment.selectItem(mMode);
              }
          }
      } catch (Exception e) {

      }
    }

    /**
     * Removes the lesson fragment for the row at position if that row is the expanded one; an
     * out-of-range position is caught and nothing happens.
     */
    public void collapseRow(int position) {
      try {
          final Navaid group = groups.get(position);

          if(expandedID != null && expandedID.equalsIgnoreCase(group.icao)) {
              FragmentManager manager = parent.getChildFragmentManager();
              Fragment frag = manager.findFragmentByTag(expandedID);
              // The fragment must be attached with its view still in a parent; otherwise nothing
              // is removed and expandedID stays set.
              if (frag != null && frag.isAdded() && frag.getView() != null && frag.getView().getParent() != null) {
                  manager.beginTransaction()
                          .remove(frag)
                          .commitAllowingStateLoss();
                  expandedID = null;
              }
          }
      } catch (Exception ex) {

      }
    }

    /**
     * Only the stored mode changes; it reaches an open fragment the next time that row is rebound.
     */
    public void setMode(int mode) {
      mMode = mode;

    }

    // ---Returns the size of the list---
    @Override
    public int getItemCount() {
      // Counts the displayed list, not allGroups, so filterGroups never changes the row count.
      return groups.size();
    }


    /**
     * Returns the context given to the constructor, not the one from the parent ViewGroup.
     */
    private Context getContext() {
        return mContext;
    }

    private Fragment getParentFragment() { return parent; }

    /**
     * Every bind runs the full bindGroup, including its side effects on groups, lessons and static
     * state.
     */
    @Override
    public void onBindViewHolder(GroupViewHolder holder, int position) {
      // Attach values for each group
      bindGroup(holder, position);

    }
}
