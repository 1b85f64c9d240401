/*
 * Feeds a RecyclerView with the lessons of one group (a Navaid). Each row shows its eligibility,
 * class icons, difficulty, score and currency progress, and a tap opens LessonDetailsActivity. The
 * constructor loads and sorts the assignment lists once. Each bind then copies the global scenario
 * choices, runs checkEligibility (possibly against alternate airports from the scenario steps),
 * records the result in lessonStatusMap, and fills the row from PlaneEnglish.assignmentStats and
 * assignmentHistory. In mode 0, binding also calls updateProgress over every assignment, which
 * writes progress, finished and skipped back onto the Assignment objects and dirty onto the group;
 * the configuration and lessonStatus fields are overwritten by every bind.
 */
package llc.planeenglish.planeenglish.Adapters;

import app.model.Airport;
import app.model.AirportRecord;
import app.model.Assignment;
import app.model.AssignmentOrder;
import app.model.DownloadState;
import app.model.FacilityRecord;
import app.model.FlightPlan;
import app.model.MapItem;
import app.model.Navaid;
import app.model.ScenarioState;
import app.model.SearchFilter;
import app.model.Trip;
import app.model.Variable;

import app.generator.SpeechState;
import app.generator.SpokenText;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import llc.planeenglish.planeenglish.LessonDetailsActivity;
import llc.planeenglish.planeenglish.PlaneEnglish;
import llc.planeenglish.planeenglish.R;
import llc.planeenglish.planeenglish.Data.ScoreProgressStyle;

import app.licensing.ContentInfo;

/**
 * Adapter over one group's assignments; rows are AssignmentViewHolder instances, but the adapter
 * is declared raw, so onBindViewHolder casts the holder before calling bindAssignment.
 */
public class AssignmentAdapter extends RecyclerView.Adapter {

    /**
     * Maps an assignment category to the eligibility status computed the last time a row with that
     * category was bound. Later binds overwrite entries, rows not yet bound have no entry, and the
     * whole map is serialized into each row's click intent.
     */
    HashMap lessonStatusMap = new HashMap<>();
    /**
     * Status of the row currently being bound; bindAssignment overwrites it on every call before
     * using it to choose the problem icon.
     */
    EligibilityStatus lessonStatus = null;

    /**
     * Results of checkEligibility. OKAY is the only value that hides a row's problem icon; the
     * others name the check that failed first.
     */
    public enum EligibilityStatus {
        OKAY, MISMATCH_CLASS, WRONG_LICENSE_TYPE, MISSING_MAP, MISSING_FEATURE, ERROR_AIRPORT
    }

    private Context context;
    private Activity activity;
    private Navaid group;
    private String phraseologyStandard;
    private llc.planeenglish.planeenglish.Data.AssignmentGenerator database;
    private Fragment fragment;
    private SharedPreferences preferences;
    /**
     * Rows actually shown, sorted by score; getItemCount and bindAssignment index into this list.
     * When the group has children it holds only the child assignments.
     */
    public ArrayList assignments;
    /**
     * Every assignment of the group, the parent-matched ones plus any children; mode 0 uses it to
     * decide whether the whole group is complete.
     */
    private ArrayList allAssignments;
    private llc.planeenglish.planeenglish.Data.ResourceLinkifier dataStore;
    private ActivityOptions animationOptions;
    private Airport licenseOverride;
    private Airport secondaryLicense;
    /**
     * Mode 0 shows the currency layout and runs updateProgress; any other value shows the
     * proficiency score layout instead.
     */
    private int mode;
    /**
     * Per-bind copy of SpeechState.scenarioChoices that checkEligibility reads and changes through
     * its from airport.
     */
    ScenarioState configuration;

    /**
     * Builds both lists at once, so the content manager must already hold content when the adapter
     * is created. A null group leaves both lists empty, and the adapter then shows no rows.
     */
    public AssignmentAdapter(Context context, Activity activity, Navaid group, String phraseologyStandard, int mode, Fragment fragment) {
        this.context = context;
        this.activity = activity;
        this.group = group;
        this.phraseologyStandard = phraseologyStandard;
        database = new llc.planeenglish.planeenglish.Data.AssignmentGenerator(context);
        this.mode = mode;
        dataStore = llc.planeenglish.planeenglish.Data.ResourceLinkifier.getInstance(context);
        this.fragment = fragment;
        allAssignments = new ArrayList<Assignment>();
        assignments = new ArrayList<Assignment>();
        preferences = context.getSharedPreferences(context.getString(R.string.PE_PREFERENCES), Context.MODE_PRIVATE);
        animationOptions = ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_left, R.anim.slide_out_left);
        if (group != null) {
            try {
                AirportRecord criteria = new AirportRecord();
                criteria.parentGuid = group.uuid;
                criteria.defaultType = phraseologyStandard;
                // Finds the assignments whose parent is this group and whose default type matches
                // phraseologyStandard.
                ArrayList items = PlaneEnglish.contentManager.getContent().search(criteria);
                allAssignments.addAll(items);
                // allAssignments is kept in AssignmentOrder, while the displayed list below is a
                // separate shallow clone ordered by score, so sorting one does not reorder the
                // other.
                Collections.sort(allAssignments, new AssignmentOrder());
                assignments = (ArrayList) items.clone();
                Collections.sort(assignments, (o1, o2) -> ((Assignment) o1).score.compareTo(((Assignment) (o2)).score));
                // For a group with child ids, each child is looked up by its own guid, and the
                // displayed list is rebuilt from those children alone.
                if ((group.children != null) && !group.children.isEmpty()) {
                    ArrayList tot = new ArrayList();
                    for (Object id : group.children) {
                        criteria = new AirportRecord();
                        criteria.guid = (UUID) id;
                        ArrayList LocalTot = PlaneEnglish.contentManager.getContent().search(criteria);
                        // Only the first result for each child id takes its score and category
                        // from group.cache. A child id that finds nothing is skipped.
                        if (LocalTot.isEmpty())
                            continue;
                        if (group.cache.containsKey(((Assignment) LocalTot.get(0)).id)) {
                            ((Assignment) LocalTot.get(0)).score = ((Assignment) group.cache.get(((Assignment) LocalTot.get(0)).id)).score;
                            ((Assignment) LocalTot.get(0)).category = ((Assignment) group.cache.get(((Assignment) LocalTot.get(0)).id)).category;
                        }
                        tot.addAll(LocalTot);
                    }
                    // allAssignments then holds parent matches and children together and is
                    // re-sorted by score below, replacing the AssignmentOrder sort.
                    allAssignments.addAll(tot);
                    // The displayed list is replaced, not extended, so parent-matched assignments
                    // are not shown when children exist.
                    assignments = new ArrayList(tot);
                    Collections.sort(assignments, (o1, o2) -> ((Assignment) o1).score.compareTo(((Assignment) (o2)).score));
                    Collections.sort(allAssignments, (o1, o2) -> ((Assignment) o1).score.compareTo(((Assignment) (o2)).score));
                }
            } catch (Exception ce) {
                // Any failure during loading is only printed; the lists keep whatever was added
                // before it, and the adapter still notifies.
                ce.printStackTrace();
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Runs its checks in a fixed order and returns at the first failure: license permission,
     * download availability, the BASICS shortcut, licensing of the from airport, label lookup,
     * class match, charts, question maps and map features. While the airport checks run, the from
     * airport of configuration is replaced by override or by the label's airport.
     */
    private EligibilityStatus checkEligibility(Assignment assignment, Airport override) {
        if (!PlaneEnglish.userDataStore.isAllowedFor(PlaneEnglish.contentManager.getContent(), assignment)) {
            return EligibilityStatus.WRONG_LICENSE_TYPE;
        }
        // An assignment that cannot be downloaded is reported as a license problem, not as a
        // separate status.
        if (assignment.location == DownloadState.UNAVAILABLE) {
            return EligibilityStatus.WRONG_LICENSE_TYPE;
        }
        // A BASICS assignment with no airport needs no airport checks and returns before
        // configuration is touched.
        if ((assignment.hasMember(PlaneEnglish.contentManager.getContent().getGroup("BASICS")) && (assignment.airport == null))) {
            return EligibilityStatus.OKAY;
        }
        // origin is put back only on the OKAY path at the end; every earlier return after this
        // point leaves configuration holding the swapped airport.
        Airport origin = configuration.getFromAirport();
        if ((override != null)) {
            configuration.setFromAirport(override);
        }
        // The license check uses the override airport when one was given, otherwise the scenario's
        // own from airport.
        if (PlaneEnglish.userDataStore.isLicensed(configuration.getFromAirport())) {
    
            // A label pins the assignment to one airport: an exact search by that label must find
            // at least one, and the first match becomes the from airport for the remaining checks.
            if (assignment.label != null) {
                SearchFilter criteria = new SearchFilter();
                criteria.query = assignment.label;
                criteria.exact = true;
                ArrayList result = PlaneEnglish.contentManager.findAirports(criteria);
                if ((result == null) || result.isEmpty()) {
                    return EligibilityStatus.ERROR_AIRPORT;
                }
                configuration.setFromAirport((Airport) result.get(0));
            }
            ArrayList variables = new ArrayList();
            // With no from airport, the class, chart and feature checks are all skipped and the
            // assignment counts as OKAY.
            if (configuration.getFromAirport() != null) {
                // An empty assigned set accepts any airport class; otherwise at least one assigned
                // class must be among the airport's aliases. Example: assigned {C, D} against
                // aliases {D} passes, while against {B} it gives MISMATCH_CLASS.
                if (!assignment.assigned.isEmpty()) {
                    if ((configuration.getFromAirport() == null) || (configuration.getFromAirport().aliases == null) || configuration.getFromAirport().aliases.isEmpty()) {
                        return EligibilityStatus.MISMATCH_CLASS;
                    }
                    boolean matched = false;
                    for (Object sin : assignment.assigned) {
                        String s = ((String) sin);
                        String.format("%s, ", s);
                        if (configuration.getFromAirport().aliases.contains(s)) {
                            matched = true;
                            break;
                        }
                    }
                    if (!matched) {
                        return EligibilityStatus.MISMATCH_CLASS;
                    }
                }
                // The assignment's own chart must be one the from airport has.
                if (((!configuration.getFromAirport().charts.containsKey(assignment.airport)) && (assignment.airport != null))) {
                    return EligibilityStatus.MISSING_MAP;
                }
                // Collects question titles that need a chart found neither on the airport nor in
                // the content's chart map from SpeechState.chartsByContent. Titles matching
                // SpokenText.percentPattern are exempt, and when the content has no chart map
                // nothing is required.
                Set required = new HashSet();
                HashMap maplist = SpeechState.chartsByContent.get(assignment.source);
                for (Object item : assignment.questions) {
                    var q = ((FacilityRecord) item);
                    if (((q.title != null) && (!SpokenText.percentPattern.matcher(q.title).matches()) && (maplist != null) && (configuration.getFromAirport() != null) && ((!configuration.getFromAirport().charts.containsKey(((FacilityRecord) item).title)) && (!maplist.containsKey(((FacilityRecord) item).title))))) {
                        required.add(((FacilityRecord) item).title);
                    }
                }
                if (!required.isEmpty()) {
                    return EligibilityStatus.MISSING_MAP;
                }
                if (configuration.getFromAirport() == null) {
                    return EligibilityStatus.MISSING_FEATURE;
                }
                // Feature check over each variable in assignment.cache: a feature_types list needs
                // just one of its types on the airport, while a get directive names a single type
                // that must be present.
                Set missing = new HashSet();
                var ck = assignment.cache.keySet();
                for (Object vin : ck) {
                    HashMap pt = ((Variable) assignment.cache.get(((String) vin))).getParams();
                    // Example: feature_types {x, y} passes if the airport has either kind; if it
                    // has neither, both kinds go into missing.
                    if (pt.containsKey("feature_types")) {
                        var types = ((String[]) pt.get("feature_types"));
                        // all listed types count as missing only when the airport has none of them
                        boolean found = false;
                        for (int sc = 0; sc < types.length; sc++) {
                            MapItem.MapItemType t;
                            try {
                                // Names are upper-cased before valueOf, and names that match no
                                // MapItemType are ignored, so a list of only unknown names is
                                // never found yet adds nothing to missing.
                                t = MapItem.MapItemType.valueOf(SpokenText.upperCase(types[sc]));
                            } catch (IllegalArgumentException te) {
                                continue;
                            }
                            if (configuration.getFromAirport().hasKindOf(t)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            for (int pd = 0; pd < types.length; pd++) {
                                try {
                                    missing.add(MapItem.MapItemType.valueOf(SpokenText.upperCase(types[pd])));
                                } catch (IllegalArgumentException pe) {
                                }
                            }
                        }
                    }
                    if (pt.containsKey("directive") && pt.get("directive").toString().equals("get")) {
                        if (pt.containsKey("type")) {
                            try {
                                // Unlike feature_types, the type and feature values go to valueOf
                                // without upper-casing, and any parse failure is ignored. type
                                // takes precedence when both keys exist.
                                MapItem.MapItemType mapValue = MapItem.MapItemType.valueOf((pt.get("type").toString()));
                                if (!configuration.getFromAirport().hasKindOf(mapValue)) {
                                    missing.add(mapValue);
                                }
                            } catch (Exception me) {
                            }
                        } else if (pt.containsKey("feature")) {
                            try {
                                MapItem.MapItemType mapValue = MapItem.MapItemType.valueOf((pt.get("feature").toString()));
                                if (!configuration.getFromAirport().hasKindOf(mapValue)) {
                                    missing.add(mapValue);
                                }
                            } catch (Exception mr) {
                            }
                        }
                    }
                }
                if (!missing.isEmpty()) {
                    return EligibilityStatus.MISSING_FEATURE;
                }
            }
            // Restores the from airport that was in place before this call, so a successful check
            // leaves configuration as it found it.
            configuration.setFromAirport(origin);
            return EligibilityStatus.OKAY;
        }
        // Reached when the from airport, after any override, is not licensed.
        return EligibilityStatus.WRONG_LICENSE_TYPE;
    }

    /**
     * Returns true when no question in the list has categories, including for an empty list; the
     * first question with a non-empty categories set gives false.
     */
    private boolean hasNoPrerequisites(ArrayList assignments) {
         for (Object ata : assignments) {
            FacilityRecord q = ((FacilityRecord) ata);
            if (((q.categories != null) && (!q.categories.isEmpty()))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public AssignmentAdapter.AssignmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        // Inflated with attachToRoot false because RecyclerView attaches the row view itself.
        View view = inflater.inflate(R.layout.lesson_list_row, parent, false);
        return new AssignmentAdapter.AssignmentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        this.bindAssignment(((AssignmentAdapter.AssignmentViewHolder) holder), position);
    }

    /**
     * Stores the airport and rebinds every row through notifyDataSetChanged.
     */
    public void setLicenseOverride(Airport association) {
        licenseOverride = association;
        notifyDataSetChanged();
    }

    /**
     * Same pattern as setLicenseOverride: store the value, then rebind every row.
     */
    public void setSecondaryLicense(Airport secondaryLicense) {
        this.secondaryLicense = secondaryLicense;
        notifyDataSetChanged();
    }

    /**
     * Does not notify, so rows already on screen keep their old layout until they are next bound.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Counts the displayed list, not allAssignments.
     */
    @Override
    public int getItemCount() {
        return assignments.size();
    }

    /**
     * Looks up each child view once per inflated row so binds can reuse them; every id must exist
     * in lesson_list_row.
     */
    public static class AssignmentViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;
        TextView nameText, descriptionText, progressPercentText, currencyProgressText, profText;
        ConstraintLayout lessonView;
        LinearLayout classesLayout;
        ImageView problemIcon, progressBadge;
        RelativeLayout difficultyLayout, profScoreLayout, currencyLayout;
        ProgressBar groupCurrencyProgress, outOfCurrencyProgress;
        View firstDivider, secondDivider, thirdDivider, fourthDivider;

        public AssignmentViewHolder(View itemView) {
            super(itemView);
            progressBar = ((ProgressBar) itemView.findViewById(R.id.assignment_progress));
            nameText = ((TextView) itemView.findViewById(R.id.assignment_name));
            descriptionText = ((TextView) itemView.findViewById(R.id.assignment_description));
            progressPercentText = ((TextView) itemView.findViewById(R.id.assignment_progress_percent_text));
            problemIcon = ((ImageView) itemView.findViewById(R.id.assignment_problem));
            difficultyLayout = ((RelativeLayout) itemView.findViewById(R.id.difficulty));
            profScoreLayout = itemView.findViewById(R.id.prof_score_layout);
            profText = itemView.findViewById(R.id.lesson_prof_text);
            lessonView = itemView.findViewById(R.id.lesson_view);
            currencyLayout = itemView.findViewById(R.id.currency_layout);
            currencyProgressText = itemView.findViewById(R.id.currency_progress_text);
            outOfCurrencyProgress = itemView.findViewById(R.id.out_of_currency);
            groupCurrencyProgress = itemView.findViewById(R.id.lesson_group_currency);
            progressBadge = itemView.findViewById(R.id.progress_badge);
            classesLayout = itemView.findViewById(R.id.assignment_classes);
            firstDivider = itemView.findViewById(R.id.first_divider);
            secondDivider = itemView.findViewById(R.id.second_divider);
            thirdDivider = itemView.findViewById(R.id.third_divider);
            fourthDivider = itemView.findViewById(R.id.fourth_divider);

        }
    }

    /**
     * Counts every recorded entry across all queues of the assignment's FlightPlan in
     * PlaneEnglish.assignmentStats, whatever the values are. Example: queues of sizes 3 and 2 give
     * 5, and an assignment with no stats gives 0.
     */
    public int getCompletedCount(Assignment assignment) {
        int completedPhases = 0;
        FlightPlan otherPlan = ((FlightPlan) PlaneEnglish.assignmentStats.get(assignment.id));
        if (otherPlan != null) {
            for (int i = 0; i < otherPlan.queues.length; i++) {
                for (int x = otherPlan.queues[i].size() - 1; x >= 0; x--) {
                    completedPhases += 1;
                }
            }
        }
        return completedPhases;
    }

    /**
     * Walks the assignments in list order. For each one with at least group.version completed
     * entries, it measures how long ago its group.version-th oldest trip was made against the
     * period given by group.elevation in the unit named by group.phone. Results go straight onto
     * the Assignment objects as finished, skipped and progress.
     */
    public void updateProgress(ArrayList assignments, Navaid group) {
         for (Object ami : assignments) {
            Assignment assignment = ((Assignment) ami);
            long duration = 0;
            int valid = 0;
            // The first assignment short of group.version completed entries ends the whole walk,
            // so later assignments in the list are not updated on this call.
            if (getCompletedCount(assignment) < group.version) {
                break;
            }
            // A trip in PlaneEnglish.assignmentHistory belongs to the assignment when its uuid
            // equals the assignment's id.
            ArrayList relatedTrips = new ArrayList<Trip>();
            for (Object tin : PlaneEnglish.assignmentHistory) {
                Trip trip = ((Trip) tin);
                if ((trip.uuid != null) && trip.uuid.equals(assignment.id)) {
                    relatedTrips.add(trip);
                }
            // Oldest trip first, so index group.version - 1 below is the group.version-th trip
            // ever made.
            Collections.sort(relatedTrips, (o1, o2) -> Long.compare(((Trip) o1).created.getTime(), ((Trip) (o2)).created.getTime()));
            }
            if ((relatedTrips.size() > 0) && (relatedTrips.size() >= group.version)) {
                // Example: with group.version 2 and trips made 40, 35, 5 and 2 days ago, started
                // is the trip from 35 days ago.
                long started = ((Trip) relatedTrips.get((group.version) - 1)).created.getTime();
                if ((group.phone != null) && (started > 0)) {
                    // yearly periods are compared in days
                    int period = group.elevation;
                    // Units other than Minute(s), Day(s) and Year(s) leave duration at 0, which
                    // exceeds the period only when group.elevation is negative.
                    if (group.phone.equalsIgnoreCase("Minutes") || (group.phone.equalsIgnoreCase("Minute"))) {
                        duration = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - started);
                    }
                    if (group.phone.equalsIgnoreCase("Day") || (group.phone.equalsIgnoreCase("Days"))) {
                        duration = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - started);
                    }
                    if (group.phone.equalsIgnoreCase("Year") || (group.phone.equalsIgnoreCase("Years"))) {
                        period = (group.elevation) * 365;
                        duration = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - started);
                    }
                    // Continuing the example with unit Days and elevation 30: 35 is more than 30,
                    // so the assignment is marked finished and the trips after index 1 are
                    // checked.
                    if (period < duration) {
                        assignment.finished = true;
                        // Counts the trips after the first group.version ones that are still
                        // within the period; in the example, the trips from 5 and 2 days ago are
                        // both younger than 30 days, so valid is 2.
                        for (int i = group.version; (relatedTrips.size() > i) && (relatedTrips.get(i) != null); i++) {
                            long valueTime = ((Trip) relatedTrips.get(i)).created.getTime();
                            int validPeriod = group.elevation;
                            duration = 0;
                            if ((group.phone.equalsIgnoreCase("Minutes") || (group.phone.equalsIgnoreCase("Minute")))) {
                                duration = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - valueTime);
                            }
                            if ((group.phone.equalsIgnoreCase("Day") || (group.phone.equalsIgnoreCase("Days")))) {
                                duration = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - valueTime);
                            }
                            if ((group.phone.equalsIgnoreCase("Year") || (group.phone.equalsIgnoreCase("Years")))) {
                                validPeriod = (group.elevation) * 365;
                                duration = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - valueTime);
                            }
                            if ((validPeriod > duration)) {
                                valid += 1;
                            }
                        }
                        // valid is this run's count; it replaces assignment.progress below.
                        if ((valid >= group.version)) {
                            // Enough recent trips renew the assignment, so skipped replaces
                            // finished. In the example, valid 2 reaches version 2, so finished is
                            // cleared again.
                            assignment.skipped = true;
                            assignment.finished = false;
                        }
                    }
                }
                // This is set whenever group.version related trips exist, so an assignment whose
                // period has not elapsed goes back to 0.
                assignment.progress = valid;
            }
        }
    }

    /**
     * Resolves the row's eligibility first, because later steps read lessonStatus and the click
     * handlers need the final configuration. It then fills the title, class icons, description,
     * difficulty, score and the mode-dependent progress area, and wires the long-click and click
     * handlers.
     */
    public void bindAssignment(final AssignmentAdapter.AssignmentViewHolder holder, final int index) {
        var assignment = (((Assignment) (this.assignments).get(index)));
        // Each bind starts from a fresh ScenarioState.copy of SpeechState.scenarioChoices. The from airport
        // swaps made by checkEligibility land on this copy, and the click handlers pass it on.
        configuration = ScenarioState.copy(SpeechState.scenarioChoices);
        // The first attempt uses the scenario's own from airport.
        this.lessonStatus = checkEligibility(assignment, null);
        if (this.lessonStatus != EligibilityStatus.OKAY) {
            int tries = 1;
            // On failure, alternate airports from the scenario steps are tried from index 1 upward
            // until an entry is null; the first one that passes becomes this row's from airport.
            if ((SpeechState.scenarioChoices.getStepsByIndex() != null) && !SpeechState.scenarioChoices.getStepsByIndex().isEmpty()) {
                var scenarioSteps = SpeechState.scenarioChoices.getStepsByIndex();
                while (scenarioSteps.get(tries) != null) {
                    EligibilityStatus result = checkEligibility(assignment, ((Airport) scenarioSteps.get(tries)));
                    if ((result == EligibilityStatus.OKAY)) {
                        configuration.setFromAirport(((Airport) scenarioSteps.get(tries)));
                        this.lessonStatus = result;
                        break;
                    }
                    tries++;
                }
            }
            // When the steps loop did not end at index 4, a final check runs with no from airport
            // at all. Example: no steps leaves tries at 1, so this fallback runs; steps at 1, 2
            // and 3 that all fail end with tries at 4, and the first status is kept.
            if ((tries != 4) && (this.lessonStatus != EligibilityStatus.OKAY)) {
                configuration.setFromAirport(null);
                this.lessonStatus = checkEligibility(assignment, null);
            }
        }
        // Keyed by category, so rows that share a category, or all rows with no category under the
        // null key, overwrite each other's entry.
        this.lessonStatusMap.put(assignment.category, this.lessonStatus);
        // configuration is replaced on the next bind, so the click handlers capture this row's
        // copy in a final local.
        final ScenarioState rowConfiguration = configuration;
        // A category that contains L and has at least two characters drops its first character
        // into the banner, e.g. L12 shows as 12. Other rows are numbered by their position in the
        // score-sorted list, starting at 1.
        if (((assignment.category != null) && assignment.category.contains("L") && (assignment.category.length() >= 2))) {
            holder.nameText.setText(context.getString(R.string.assignment_lesson_banner_text, assignment.category.substring(1)));
        } else {
            holder.nameText.setText(context.getString(R.string.assignment_lesson_number_text, index + 1));
        }
        // A row with no category but a status gets the word Lesson in its title replaced by that
        // status; this changes the text only if the formatted title contains Lesson.
        if ((assignment.category == null) && (assignment.status != null) && (!assignment.status.isEmpty())) {
            String nameText = holder.nameText.getText().toString().replace("Lesson", assignment.status);
            holder.nameText.setText(nameText);
        }
        // Divider visibility depends only on group.version: 2 shows the first and third, and 3
        // shows the first, second and fourth.
        if (group.version == 2) {
            holder.firstDivider.setVisibility(View.VISIBLE);
            holder.thirdDivider.setVisibility(View.VISIBLE);
        }
        if (group.version == 3) {
            holder.firstDivider.setVisibility(View.VISIBLE);
            holder.secondDivider.setVisibility(View.VISIBLE);
            holder.fourthDivider.setVisibility(View.VISIBLE);
        }
         // Adds one 60 by 60 pixel icon per assigned class, matched case-insensitively. Existing
         // icons are removed first because the row view may be recycled, and a class name with no
         // matching case still adds an empty ImageView.
         if (!assignment.assigned.isEmpty()) {
            holder.classesLayout.removeAllViews();
            for (String className : (Set<String>) assignment.assigned) {
                ImageView image = new ImageView(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(60, 60);
                params.setMargins(2, 0, 2, 0);
                image.setLayoutParams(params);
                image.setScaleType(ImageView.ScaleType.FIT_XY);
                switch (className.toUpperCase()) {
                    case "A":
                        image.setImageDrawable(context.getDrawable(R.drawable.letter_a));
                        break;
                    case "B":
                        image.setImageDrawable(context.getDrawable(R.drawable.letter_b));
                        break;
                    case "C":
                        image.setImageDrawable(context.getDrawable(R.drawable.letter_c));
                        break;
                    case "D":
                        image.setImageDrawable(context.getDrawable(R.drawable.letter_d));
                        break;
                    case "E":
                        image.setImageDrawable(context.getDrawable(R.drawable.letter_e));
                        break;
                    case "F":
                        image.setImageDrawable(context.getDrawable(R.drawable.letter_f));
                        break;
                    case "G":
                        image.setImageDrawable(context.getDrawable(R.drawable.letter_g));
                        break;
                    case "M":
                        image.setImageDrawable(context.getDrawable(R.drawable.letter_m));
                        break;
                    case "AIR":
                        image.setImageDrawable(context.getDrawable(R.drawable.icon_air));
                        break;
                    case "GNRL":
                        image.setImageDrawable(context.getDrawable(R.drawable.icon_gnrl));
                        break;
                    case "RDR":
                        image.setImageDrawable(context.getDrawable(R.drawable.icon_rdr));
                        break;
                    case "GRND":
                        image.setImageDrawable(context.getDrawable(R.drawable.icon_grnd));
                        break;
                    default:
                        break;
                }
                holder.classesLayout.addView(image);
            }
            holder.classesLayout.setVisibility(View.VISIBLE);
        } else {
            holder.classesLayout.setVisibility(View.GONE);
        }
        // The long-press details dialog is attached only once PlaneEnglish.initialized is set,
        // since it reads the user data store and content.
        if (PlaneEnglish.initialized) {
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    try {
                        HashSet s = PlaneEnglish.userDataStore.getLicenseTypes();
                        ContentInfo.CertificationType t = PlaneEnglish.userDataStore.getRating(PlaneEnglish.contentManager.getContent(), assignment);
                        // The app's internal files directory prefix is built from the package name
                        // and stripped from the description shown as Path.
                        String filePath = String.format("/data/user/0/%s/files/", context.getPackageName());
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        String message = String.format("<b>ID: </b>%s<br><b>Name: </b>%s - %s<br><b>Path: </b>%s<br><b>Lesson Type: </b>%s<br><b>Licensed For: </b>%s", assignment.id.toString(), assignment.name, assignment.category == null ? "" : assignment.category, assignment.description.replace(filePath, ""), t.toString(), s.toString());
                        builder.setMessage(Html.fromHtml(message))
                                .setIcon(R.mipmap.ic_launcher)
                                .setTitle(Html.fromHtml("Lesson Details"))
                                .setNegativeButton(Html.fromHtml("<b><font color=\"#FF4081\">" + context.getString(R.string.dialog_close) + "</font></b>"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                })
                                .setCancelable(true);
                        Dialog alert = builder.create();
                        alert.getWindow().setBackgroundDrawable(context.getDrawable(R.drawable.rounded_rectangle));
                        alert.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Returns true even after a failure, so the long press is always consumed and
                    // no click follows it.
                    return true;
                }
            });
        }
        // Any status other than OKAY shows the warning icon.
        if (!this.lessonStatus.equals((EligibilityStatus.OKAY))) {
            holder.problemIcon.setVisibility(View.VISIBLE);
        } else {
            holder.problemIcon.setVisibility(View.GONE);
        }
        // Instructor text takes precedence over kind. It is linkified with the assignment's
        // answers and given LinkMovementMethod so its links respond to taps. The empty-text branch
        // clears text left over from a recycled row.
        if (assignment.getInstructorName() != null) {
            holder.descriptionText.setMovementMethod(LinkMovementMethod.getInstance());
            holder.descriptionText.setText(dataStore.linkify(assignment.getInstructorName(), (assignment.answers)));
        } else if (assignment.kind != null) {
            holder.descriptionText.setText(Html.fromHtml(("<b>" + assignment.kind + "</b>")));
        } else {
            holder.descriptionText.setText("");
        }
        // attempts 1 is green, 2 is yellow, and any other non-zero value is red; 0 hides the badge
        // with INVISIBLE, which keeps its space in the layout.
        if (assignment.attempts != 0) {
            holder.difficultyLayout.setVisibility(View.VISIBLE);
            int difficulty = assignment.attempts;
            int r = R.color.red;
            switch (difficulty) {
                case 1:
                    r = R.color.green;
                    break;
                case 2:
                    r = R.color.yellow;
                    break;
                default:
                    r = R.color.red;
                    break;
            }
            holder.difficultyLayout.setBackgroundColor(context.getResources().getColor(r));
            holder.difficultyLayout.setVisibility(View.VISIBLE);
        } else {
            holder.difficultyLayout.setVisibility(View.INVISIBLE);
        }
        // Score and currency count come from the stored FlightPlan for this assignment; without
        // one, the row shows -- and 0 of group.version.
        if (PlaneEnglish.assignmentStats.containsKey(assignment.id)) {
            var oldFlightPlan = ((FlightPlan) PlaneEnglish.assignmentStats.get(assignment.id));
            var attemptedCount = 0;
            var average = 0d;
            long duration = oldFlightPlan.duration;
            for (int i = 0; i < oldFlightPlan.queues.length; i++) {
                for (int x = oldFlightPlan.queues[i].size() - 1; x >= 0; x--) {
                    try {
                        var val = 0d;
                        // Only non-negative Integer entries and non-negative, non-NaN Double
                        // entries count; each is rounded before summing, and everything else is
                        // skipped. Example: entries 4, 5.6, -1 and NaN give values 4 and 6,
                        // attemptedCount 2 and average round(10 / 2) = 5.
                        if ((oldFlightPlan.queues[i].get(x)) instanceof Integer) {
                            Integer value = ((Integer) oldFlightPlan.queues[i].get(x));
                            if (value >= 0) {
                                val = Math.round(value);
                            } else {
                                continue;
                            }
                        } else if ((oldFlightPlan.queues[i].get(x)) instanceof Double) {
                            Double value = ((Double) oldFlightPlan.queues[i].get(x));
                            if (!value.isNaN()) {
                                if (value >= 0) {
                                    val = Math.round(value);
                                } else {
                                    continue;
                                }
                            } else {
                                continue;
                            }
                        } else continue;
                        average += val;
                        attemptedCount++;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            var trips = new ArrayList<Trip>();
            for (Object tin : PlaneEnglish.assignmentHistory) {
                var trip = ((Trip) tin);
                if ((trip.uuid != null) && trip.uuid.equals(assignment.id))
                    trips.add(trip);
            }
            Collections.sort(trips, (o1, o2) -> Integer.compare(o2.altitude, o1.altitude));
            if (attemptedCount > 0) {
                average = Math.round(average / attemptedCount);
            }
            // The counted entry total is written back onto the assignment as tries.
            assignment.tries = attemptedCount;
            int progress = (int) average;
            // Shown as counted entries over group.version, e.g. 2/3.
            holder.currencyProgressText.setText(String.format("%d/%d", attemptedCount, group.version));

            // Once the count reaches group.version, the text gives way to a badge image loaded
            // with Glide: the wings_badge resource when the group has no zone and that resource
            // exists, otherwise the resource keyed by group.zone.
            if (attemptedCount >= group.version) {
                holder.currencyProgressText.setVisibility(View.GONE);
                if ((group.zone == null) && (SpeechState.resourcePaths.get("wings_badge")) != null) {
                    com.bumptech.glide.Glide.with(holder.progressBadge).asDrawable().load(SpeechState.resourcePaths.get("wings_badge")).into(holder.progressBadge);
                } else {
                    com.bumptech.glide.Glide.with(holder.progressBadge).asDrawable().load(SpeechState.resourcePaths.get(group.zone)).into(holder.progressBadge);
                }
            }
            int progressDrawableResId = ScoreProgressStyle.getProgressDrawable(progress);
            // The bar runs from 0 to 6 and shows the level ScoreProgressStyle derives from the
            // rounded average. It is drawn only when at least one entry was counted, since average
            // can be positive only then.
            if ((average > 0) || (attemptedCount > 0)) {
                holder.progressBar.setMax(6);
                holder.progressBar.setProgress(ScoreProgressStyle.getProgressLevel(progress));
                holder.progressPercentText.setText(String.format(context.getString(R.string.assignment_results_radio_proficiency_level), ScoreProgressStyle.getProgressLevel(progress)));
                holder.progressBar.setProgressDrawable(context.getDrawable(progressDrawableResId));
            } else {
                holder.progressPercentText.setText("--");
            }
        } else {
            holder.progressPercentText.setText("--");
            holder.currencyProgressText.setText(String.format("%d/%d", 0, group.version));
        }
        if (this.mode == 0) {
            holder.profScoreLayout.setVisibility(View.GONE);
            holder.currencyLayout.setVisibility(View.VISIBLE);
            holder.profText.setVisibility(View.VISIBLE);
            holder.profText.setText(context.getResources().getString(R.string.progress));
            // group.version 0 is raised to 1 on the shared group object, which keeps the divisions
            // and the modulo below from dividing by zero.
            if (group.version == 0) {
                group.version = 1;
            }
            // Recomputes progress, finished and skipped for every assignment in the group on each
            // bind, so the values read below reflect current history.
            updateProgress(allAssignments, group);
            // The group counts as finished only when every assignment in allAssignments has at
            // least group.version completed entries, and an empty list counts as finished. The
            // result is stored on group.dirty.
            boolean groupFinished = true;
             for (Object ami : allAssignments) {
                if ((getCompletedCount(((Assignment) ami)) < group.version)) {
                    groupFinished = false;
                    break;
                }
            }
            group.dirty = groupFinished;
            // A finished assignment in a complete group with recent trips shows its renewed share,
            // e.g. progress 1 of version 2 fills the ring to 50 over a full out-of-currency ring.
            // Nothing changes here when the group has no unit or a zero period.
            if (assignment.progress > 0 && assignment.finished && groupFinished) {
                if ((group.phone != null) && (group.elevation != 0)) {
                    double newProgress = (double) assignment.progress / (double) group.version;
                    holder.groupCurrencyProgress.setProgressDrawable(context.getDrawable(R.drawable.transparent_rpl_circle));
                    holder.groupCurrencyProgress.setProgress((int) (newProgress * 100));
                    holder.outOfCurrencyProgress.setProgress(100);
                    holder.progressBadge.setVisibility(View.GONE);
                    holder.currencyProgressText.setVisibility(View.VISIBLE);
                    holder.currencyProgressText.setText(String.format("%d/%d", assignment.progress, group.version));
                }
            } else if ((assignment.finished && groupFinished)) {
                // Finished with no recent trips: the ring is emptied and the text reads 0 of
                // group.version.
                holder.groupCurrencyProgress.setProgressDrawable(context.getDrawable(R.drawable.transparent_rpl_circle));
                holder.groupCurrencyProgress.setProgress(0);
                holder.outOfCurrencyProgress.setProgress(100);
                holder.progressBadge.setVisibility(View.GONE);
                holder.currencyProgressText.setVisibility(View.VISIBLE);
                holder.currencyProgressText.setText(String.format("%d/%d", assignment.progress, group.version));
            } else if ((getCompletedCount(assignment) % (group.version)) == 0) {
                double progress = (double) getCompletedCount(assignment) / (double) group.version;
                holder.groupCurrencyProgress.setProgress((int) (progress * 100));

            } else {
                double progress = (double) getCompletedCount(assignment) / (double) group.version;
                holder.groupCurrencyProgress.setProgress((int) (progress * 100));
            }
        } else {
            // Proficiency view: when no question has categories, the assignment is marked paused
            // and the score and progress labels are hidden.
            holder.profScoreLayout.setVisibility(View.VISIBLE);
            holder.currencyLayout.setVisibility(View.GONE);
            if (hasNoPrerequisites(assignment.questions)) {
                assignment.paused = true;
                holder.profScoreLayout.setVisibility(View.GONE);
                holder.profText.setVisibility(View.GONE);
            }
        }
        // Opens LessonDetailsActivity with the slide_in_left and slide_out_left animations. It
        // passes the assignment, group, standard, the status map as it stands at tap time and this
        // row's configuration.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle extra = new Bundle();
                extra.putSerializable("assignment", ((Assignment) assignment));
                extra.putSerializable("group", ((Navaid) group));
                extra.putString("phraseologyStandard", ((String) phraseologyStandard));
                extra.putSerializable("lessonStatusMap", ((HashMap) lessonStatusMap));
                extra.putSerializable("configuration", rowConfiguration);
                Intent intent = new Intent(activity, LessonDetailsActivity.class);
                intent.putExtras(extra);
                activity.startActivity(intent, ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_left, R.anim.slide_out_left).toBundle());
            }
        });
        // The description gets the same handler, so taps on its text open the same screen.
        holder.descriptionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle extra = new Bundle();
                extra.putSerializable("assignment", ((Assignment) assignment));
                extra.putSerializable("group", ((Navaid) group));
                extra.putString("phraseologyStandard", ((String) phraseologyStandard));
                extra.putSerializable("lessonStatusMap", ((HashMap) lessonStatusMap));
                extra.putSerializable("configuration", rowConfiguration);
                Intent intent = new Intent(activity, LessonDetailsActivity.class);
                intent.putExtras(extra);
                activity.startActivity(intent, ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_left, R.anim.slide_out_left).toBundle());
            }
        });
    }
}
