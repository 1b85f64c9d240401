/*
 * Computes three summary values for each unit in PlaneEnglish.planUnits and shows one of them per
 * row of the achievements list, depending on mode: percent of checkpoints reached (0), average
 * score level (1) or total time (2). The values are computed once, when the adapter is built, and
 * stored in three maps keyed by username. For each unit, loadAchievements takes the unit's active
 * navaids from the content manager. For each navaid it gathers the assignments, either by parent
 * id or through the navaid's child ids, and reads each assignment's FlightPlan from
 * PlaneEnglish.assignmentStats for entry counts, scores and end times. bindScoreView then looks
 * each row up by username, and any row without a map entry shows "--".
 */
package llc.planeenglish.planeenglish.Adapters;

import app.model.AirportRecord;
import app.model.Assignment;
import app.model.FlightPlan;
import app.model.Navaid;
import app.model.User;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import llc.planeenglish.planeenglish.PlaneEnglish;
import llc.planeenglish.planeenglish.R;
import llc.planeenglish.planeenglish.Data.ScoreProgressStyle;
import llc.planeenglish.planeenglish.Views.DashedArcView;
import llc.planeenglish.planeenglish.Views.PartialCircleView;

// Adapter for the scores view inside the achievements tab - displays the percent score, average proficiency level or total time of each recent unit
public class AchievementScoresAdapter extends RecyclerView.Adapter {
    /**
     * Rows shown by the list, cast to User; only each row's username is read, both as its label
     * and as the key into the three maps.
     */
    private ArrayList achievements;
    private Context context;
    /**
     * Selects what bindScoreView draws: 0 for percent, 1 for average level, 2 for time; any other
     * value leaves only the unit name set.
     */
    private int mode = 0;
    private HashMap averageLevels = new HashMap(); // maps each unit name to its average proficiency level
    private HashMap percentScores = new HashMap(); // maps each unit name to its percent score
    private HashMap timeLabels = new HashMap(); // maps each unit name to its total time label

    /**
     * Fills the three maps; it is only called from the constructor, so the rows show the stats as
     * they were when the adapter was created.
     */
    private void loadAchievements() {
        // Query the database for the navaids and assignments of each recent unit, then check the progress of each assignment
        int totalPoints = 0;
        int fillerTotal = 0;
        int adjustedPossible = 0;
        boolean entered = false;
        double average = 0;
        int timeMillis = 0;
        long Hours = 0;
        long Minutes = 0;
        boolean isEmpty = true;
        ArrayList users = PlaneEnglish.planUnits;
        // Iterates planUnits rather than the achievements list, so rows for units that are not in
        // planUnits find no map entry and fall back to "--".
        for (int i = 0; i < users.size(); i++) {
            // Units with a null username or displayName get no entries in any map.
            if ((((User) users.get(i)).username != null) && (((User) users.get(i)).displayName != null)) {
                // Per-unit totals are reset here so one unit's navaids do not add into the next
                // unit; entered is reset per navaid instead.
                timeMillis = 0;
                totalPoints = 0;
                adjustedPossible = 0;
                fillerTotal = 0;
                average = 0;
                isEmpty = true;
                ArrayList<Navaid> dbNavaids = (ArrayList<Navaid>) PlaneEnglish.contentManager.getContent().getActiveEntries((User) users.get(i));
                for (Navaid aid : dbNavaids) {
                    entered = false;
                    int totalCheckpoints = 0;
                    int checkpoints = 0;
                    ArrayList<Assignment> assignments = new ArrayList<>();
                    AirportRecord searcher = new AirportRecord();
                    // Searching by parentGuid returns the assignments whose parent is this navaid.
                    searcher.parentGuid = aid.uuid;
                    assignments = (ArrayList<Assignment>) PlaneEnglish.contentManager.getContent().search(searcher);
                    if (assignments.isEmpty()) {
                        // If there are no assignments for this navaid, check if the navaid has children
                        if (aid.children != null && !aid.children.isEmpty()) {
                            // Query to retrieve all assignments for this navaid
                            ArrayList<Assignment> extendedAssignments = new ArrayList<>();
                            // Each child id is looked up by guid, and every match is added, but
                            // only the first match gets the cached score copied onto it.
                            for (UUID id : (ArrayList<UUID>) aid.children) {
                                AirportRecord assignmentSearch = new AirportRecord();
                                assignmentSearch.guid = id;
                                ArrayList<Assignment> assignmentArrayList = new ArrayList<>();
                                assignmentArrayList = (ArrayList<Assignment>) PlaneEnglish.contentManager.getContent().search(assignmentSearch);
                                if (assignmentArrayList.isEmpty())
                                    continue;
                                // Set the newly queried assignments progress to the current in-memory values
                                if (aid.cache.containsKey(assignmentArrayList.get(0).id)) {
                                    // The score held in aid.cache under the assignment id replaces
                                    // the searched score, so in-memory progress wins over the
                                    // stored value.
                                    assignmentArrayList.get(0).score = ((Assignment) aid.cache.get(assignmentArrayList.get(0).id)).score;
                                }
                                extendedAssignments.addAll(assignmentArrayList);
                            }
                            assignments.addAll(extendedAssignments);
                        }
                    }
                    // True only when every assignment has at least aid.version entries; an empty
                    // assignment list also leaves it true. The result is stored on aid.dirty.
                    boolean nestedFinished = true;
                    // Check if all the assignments are finished
                    for (Assignment assignment : assignments) {
                        checkpoints = countEntries(assignment);
                        if (checkpoints < aid.version) {
                            nestedFinished = false;
                            break;
                        }
                    }
                    aid.dirty = nestedFinished;
                    // Reset because the completion loop above reused these counters.
                    totalCheckpoints = 0;
                    checkpoints = 0;
                    // Loop through every assignment
                    double proficiencySum = 0;
                    double proficiencySum1 = 0;
                    double proficiencySum2 = 0;
                    double proficiencyScore1 = 0;
                    double percent1 = 0;
                    double percent2 = 0;
                    double percent3 = 0;
                    double divisor1 = 0;
                    for (Assignment assignment : assignments) {
                        if (countEntries(assignment) > 0)
                            entered = true;
                        // Both branches read countEntries, so here the count does not depend on
                        // nestedFinished.
                        if (!nestedFinished) {
                            checkpoints = countEntries(assignment);
                        } else {
                            checkpoints = countEntries(assignment);
                        }
                        // Counts how many assignments reach 1, 2 and 3 entries; for example, entry
                        // counts 0, 1 and 3 give 2, 1 and 1.
                        if (checkpoints >= 1)
                            proficiencySum += 1;
                        if (checkpoints >= 2)
                            proficiencySum1 += 1;
                        if (checkpoints >= 3)
                            proficiencySum2 += 1;
                        // Capped at version so that extra attempts cannot push the percent past
                        // 100; with version 2, an assignment with 5 entries adds 2.
                        totalCheckpoints += Math.min(checkpoints, aid.version);
                        FlightPlan flightPlan = (FlightPlan) PlaneEnglish.assignmentStats.get(assignment.id);
                        // Time and scores are only gathered when a FlightPlan exists and the
                        // assignment has a parentId.
                        if (flightPlan != null && assignment.parentId != null) {
                            // The summed end times are later converted as seconds at the time
                            // label step.
                            timeMillis += flightPlan.endTime;
                            // flightPlan.queues contain the score of every query/response
                            for (int queueIndex = 0; queueIndex < flightPlan.queues.length; queueIndex++) {
                                for (int innerIndex = flightPlan.queues[queueIndex].size() - 1; innerIndex >= 0; innerIndex--) {
                                    // If a query was never answered, it has a negative value
                                    if (flightPlan.queues[queueIndex].get(innerIndex) instanceof Integer) {
                                        Integer score = (Integer) flightPlan.queues[queueIndex].get(innerIndex);
                                        if (score >= 0) {
                                            proficiencyScore1 += Math.round(score);
                                            divisor1++;
                                        }
                                    } else if (flightPlan.queues[queueIndex].get(innerIndex) instanceof Double) {
                                        Double invalidScore = (Double) flightPlan.queues[queueIndex].get(innerIndex);
                                        if (!invalidScore.isNaN()) {
                                            if (invalidScore >= 0) {
                                                proficiencyScore1 += Math.round(invalidScore);
                                                divisor1++; // count of all queries and responses
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Share of assignments that reach each threshold; with no assignments these
                    // come out as NaN, since double division by zero does not throw.
                    percent1 = (proficiencySum / assignments.size()) * 100;
                    percent2 = (proficiencySum1 / assignments.size()) * 100;
                    percent3 = (proficiencySum2 / assignments.size()) * 100;
                    totalPoints += totalCheckpoints;
                    // calculate proficiency by checkpoints
                    computeProficiency(aid, 0, percent1, percent2, percent3);
                    // calculate proficiency by user scores
                    if (divisor1 > 0) {
                        // Mean of the valid scores, rounded; for example, scores 3, 4 and 4 give
                        // 11/3, about 3.67, which rounds to 4. With no valid scores the value
                        // stays 0.
                        proficiencyScore1 = Math.round(proficiencyScore1 / divisor1);
                    }
                    // Navaids without entries add 0 here, and the sum is divided only by the count
                    // of navaids that have entries.
                    average += proficiencyScore1;
                    // Keep track of how many navaids have entries
                    if (entered) {
                        fillerTotal += 1;
                        isEmpty = false;
                    }
                    // Largest possible checkpoint total: each assignment can contribute up to
                    // version checkpoints.
                    adjustedPossible += (assignments.size() * aid.version);
                }
                // Truncated percent; for example, 7 of 12 possible checkpoints gives 58. A unit
                // with no entries gets 0.
                if (!isEmpty && adjustedPossible > 0)
                    percentScores.put(((User) users.get(i)).username, (int) ((double) totalPoints / (double) adjustedPossible * 100));
                else
                    percentScores.put(((User) users.get(i)).username, 0);
                if (fillerTotal > 0)
                    averageLevels.put(((User) users.get(i)).username, average / fillerTotal);
                else
                    averageLevels.put(((User) users.get(i)).username, 0.0);
                // Traced with a total of 3900: Hours is 1 and Minutes 65, then 65 - (60 - 1) gives
                // 6, labelled " 1h  6m". A total of 600 gives Hours 0 and Minutes 10 - (0 - 1) =
                // 11, labelled "11m".
                TimeUnit timeUnit = TimeUnit.SECONDS;
                Hours = timeUnit.toHours(timeMillis);
                Minutes = timeUnit.toMinutes(timeMillis);
                Minutes -= (TimeUnit.HOURS.toMinutes(Hours)) - 1;
                // A zero total shows "--" rather than a zero duration.
                if (timeMillis == 0)
                    timeLabels.put(((User) users.get(i)).username, "--");
                else if (Hours >= 1)
                    timeLabels.put(((User) users.get(i)).username, String.format("%2dh %2dm", Hours, Minutes));
                else
                    timeLabels.put(((User) users.get(i)).username, String.format("%2dm", Minutes));
            }
        }
    }

    /**
     * Version 1 uses percent1; version 2 halves each percent after truncating it, so 75 and 50
     * give 37 + 25 = 62; any other version takes the truncated mean of all three.
     */
    private int computeProficiency(Navaid aid, int assignmentsFinished, double percent1, double percent2, double percent3) {
        if (aid.version == 1)
            return (int) percent1;
        else if (aid.version == 2)
            return (int) percent1 / 2 + (int) percent2 / 2;
        else
            return (int) (percent1 / 3.0 + percent2 / 3.0 + percent3 / 3.0);
    }

    @Override
    public ScoreViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflated against the parent for layout params but not attached, as RecyclerView
        // requires.
        View grid = layoutInflater.inflate(R.layout.achievement_grid_scores_item, viewGroup, false);
        return new ScoreViewHolder(grid);
    }

    @Override
    public int getItemCount() {
        // Row count comes from achievements, not from the units that were scored.
        return achievements.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindScoreView((ScoreViewHolder) viewHolder, i);
    }

    /**
     * Holds the views of one row so that binding does not repeat findViewById.
     */
    public static class ScoreViewHolder extends RecyclerView.ViewHolder {
        PartialCircleView scoreCircle;
        TextView scoreText;
        TextView unitName;
        DashedArcView dashedArc;
        ScoreViewHolder(View itemView) {
            super(itemView);
            dashedArc = itemView.findViewById(R.id.achievements_score_dashed);
            unitName = itemView.findViewById(R.id.achievement_unit_name);
            scoreText = itemView.findViewById(R.id.achievements_score_text);
            scoreCircle = itemView.findViewById(R.id.achievements_score);
        }
    }

    /**
     * Stores the inputs before calling loadAchievements, which computes every map before any row
     * is bound.
     */
    public AchievementScoresAdapter(ArrayList achievements, Context context, int mode) {
        this.achievements = achievements;
        this.context = context;
        this.mode = mode;
        loadAchievements();
    }

    // Count all recorded entries of the associated assignment
    public int countEntries(Assignment assignment) {
        // Counts every element of every queue, whatever its value, so unanswered negative entries
        // count too; for example, queues of sizes 2 and 3 give 5. An assignment with no FlightPlan
        // gives 0.
        FlightPlan flightPlan = (FlightPlan) PlaneEnglish.assignmentStats.get(assignment.id);
        int innerIndex;
        int fullTotal = 0;
        if (flightPlan != null) {
            for (int queueIndex = 0; queueIndex < flightPlan.queues.length; queueIndex++) {
                for (innerIndex = flightPlan.queues[queueIndex].size() - 1; innerIndex >= 0; innerIndex--) {
                    fullTotal++;
                }
            }
        }
        return fullTotal;
    }

    // Fills the circle or the dashed arc and the score text for the current mode
    public void bindScoreView(ScoreViewHolder holder, int position) {
        holder.unitName.setText(((User) achievements.get(position)).username);
        if (mode == 0) {
            holder.scoreCircle.setVisibility(View.VISIBLE);
            holder.dashedArc.setVisibility(View.GONE);
            String unitName = ((User) achievements.get(position)).username;
            if (percentScores.get(unitName) != null) {
                // The stored value is an Integer, unboxed for the circle, and shown with a "%"
                // suffix.
                holder.scoreCircle.setProgress((int) percentScores.get(unitName));
                holder.scoreText.setText(percentScores.get(unitName).toString() + "%");
            } else {
                holder.scoreCircle.setProgress(0);
                holder.scoreText.setText("--");
            }
        }
        else if (mode == 1) {
            holder.scoreCircle.setVisibility(View.VISIBLE);
            holder.dashedArc.setVisibility(View.GONE);
            String unitName = ((User) achievements.get(position)).username;
            if (averageLevels.get(unitName) != null) {
                // The circle's scale is set to 6 before the level is drawn.
                holder.scoreCircle.setMax(6);
                String level;
                // The average is truncated to an int before lookup, so 4.8 is treated as level 4.
                level = ScoreProgressStyle.getColor((int)(double)averageLevels.get(unitName));
                int progressLevel = ScoreProgressStyle.getProgressLevel((int)(double)averageLevels.get(unitName));
                int progressID = 0;
                // An average below 1 leaves progressID at 0, as does a zero drawable id from
                // ScoreProgressStyle, and either case shows "--".
                if ((int)(double)averageLevels.get(unitName) > 0) {
                    progressID = ScoreProgressStyle.getProgressDrawable((int)(double)averageLevels.get(unitName));
                }
                if (progressID != 0) {
                    String levelText = String.format(context.getString(R.string.assignment_results_radio_proficiency_level), progressLevel);
                    holder.scoreCircle.setProgressColor(Color.parseColor(level));
                    holder.scoreCircle.setProgress(progressLevel);
                    holder.scoreText.setText(levelText);
                } else {
                    holder.scoreCircle.setProgress(0);
                    holder.scoreText.setText("--");
                }
            } else {
                holder.scoreCircle.setProgress(0);
                holder.scoreText.setText("--");
            }
        }
        else if (mode == 2) {
            // hide the circle and display the dashed arc instead
            holder.scoreCircle.setVisibility(View.GONE);
            // In time mode the circle is hidden but its progress is left as it was.
            holder.dashedArc.setVisibility(View.VISIBLE);
            String unitName = ((User) achievements.get(position)).username;
            if (timeLabels.get(unitName) != null) {
                holder.scoreText.setText(timeLabels.get(unitName).toString());
            } else {
                holder.scoreText.setText("--");
            }
        }
    }
}
