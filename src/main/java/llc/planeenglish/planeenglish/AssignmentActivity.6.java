package llc.planeenglish.planeenglish;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.google.firebase.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import app.compass.BaseQuizFragment;
import compass.SequencerHandler;
import app.generator.SpokenText;
import app.model.Assignment;
import model.AssignmentQuery;
import app.model.Award;
import app.model.FacilityRecord;
import app.model.FlightPlan;
import app.model.Navaid;
import app.model.ScenarioState;
import app.model.Trip;
import app.model.User;
import llc.planeenglish.planeenglish.Data.AndroidContentManager;
import llc.planeenglish.planeenglish.Data.AppLogger;
import llc.planeenglish.planeenglish.Data.AssignmentGenerator;
import llc.planeenglish.planeenglish.Data.CertificateManager;
import llc.planeenglish.planeenglish.Data.FileObjectStore;
import llc.planeenglish.planeenglish.Data.ScoreProgressStyle;
import llc.planeenglish.planeenglish.Data.SpeechResultHandler;
import llc.planeenglish.planeenglish.Views.ScriptBox;

public class AssignmentActivity extends AppCompatActivity implements TextToSpeech.OnInitListener,
        SpeechResultHandler.SpeechCallback {

    /**
     * Manager responsible for store and retrieve content
     */
    protected AndroidContentManager contentManager;

    /**
     * Manager responsible for the achievements earned by the user
     */
    protected CertificateManager appDatabase;

    protected AlertDialog infoDialog;

    protected Random random;

    /**
     * The time at which the assignment was started
     */
    protected Date startTime;

    /**
     * The current state managed by the application
     */
    protected ScenarioState appState;

    /**
     * Flag to enable/disable comprehension-based questions during an assignment
     */
    protected boolean comprehensionEnabled;

    /**
     * Flag indicating that comprehension performance was measured for the
     * current assignment attempt.
     */
    protected boolean answerRecorded;

    protected ArrayList pendingScenarios;

    /**
     * The scenarios flown one after another in a chained flight
     */
    protected ArrayList scenarios;

    /**
     * The assignment ids belonging to each scenario of a chained flight
     */
    protected ArrayList scenarioAssignmentIds;

    /**
     * Flag that indicates the activity should terminate
     */
    protected boolean exitRequested;

    protected boolean resultsShown;

    protected boolean interruptionsEnabled;

    protected BaseQuizFragment quizFragment;

    protected boolean hasSpokenInput;

    protected io.github.rupinderjeet.kprogresshud.d_2 progressHud;

    /**
     * A scripting component that controls the data being displayed in the view
     */
    protected ScriptBox scriptBox;

    /**
     * Metadata that describes the assignment to complete.
     */
    protected Assignment assignment;

    /**
     * The data item currently being displayed and spoken
     */
    protected FacilityRecord currentItem;

    /**
     * Dialog box showing the results of the assignment.
     */
    protected AlertDialog dialog;

    /**
     * Flag indiciating the type of display being drawn on the view.
     */
    protected DisplayMode displayMode;

    protected ImageView compassImage;

    protected LinearLayout infoBar;

    protected FacilityRecord cachedItems;

    protected Assignment nextAssignment;

    protected LinearLayout controlBar;

    protected TextView callSignShortView;

    protected TextView statusView;

    /**
     * The time in milliseconds at which the assignment was started
     */
    protected long startTimeMillis;

    private SpeechResultHandler speechResultHandler;

    protected MediaPlayer mainPlayer;

    protected MediaPlayer audioPlayer;

    protected TextToSpeech tts;

    /**
     * Reference to the activity calling this
     */
    protected Activity hostActivity;

    protected com.android.volley.f_2 requestQueue;

    protected SequencerHandler sequencerHandler;

    /**
     * Crossbar for holding the current context.
     */
    protected Context context;

    protected TtsProgressListener utteranceListener;

    /**
     * Access to shared preferences
     */
    protected SharedPreferences preferences;

    /**
     * Worker responsible for managing assignments.
     */
    protected AssignmentGenerator assignmentBuilder;

    protected FacilityRecord avionicsSource;

    /**
     * The font size used for rendering and displaying text
     */
    protected int textSize = 75;

    /**
     * The color white used for text and shapes on the screen
     */
    protected final int whiteColor = Color.parseColor("#FFFFFF");

    /**
     * The light blue color used to style elements on the screen with light
     * accents
     */
    protected final int lightBlueColor = Color.parseColor("#BEE7EF");

    protected final int primaryColor;

    protected final int accentColor;

    protected final double decayRate;

    protected final double delaySeconds;

    protected ArrayList pendingItems;

    protected ArrayList completedItems;

    /**
     * The grades recorded in the assignment, including accuracy, rate, delay and verbosity
     */
    protected Double[] assignmentGrades;

    protected int totalSpeakingTime;

    protected int totalElapsedTime;

    protected int totalResponseTime;

    protected int responseCount;

    protected int speakingCount;

    protected int totalDifficulty;

    protected int retryCount;

    /**
     * The index of the scenario currently flown in a chained flight
     */
    protected int stepIndex;

    /**
     * Flag set when several scenarios are flown one after another
     */
    protected boolean chained;

    protected int lessonIndex;

    protected boolean delayRunning;

    protected boolean paused;

    protected boolean hasTutorial;

    protected int columnCount;

    protected double delayValue;

    protected boolean hasRecording;

    protected boolean audioEnabled;

    protected double elapsedSeconds;

    protected boolean listening;

    protected int attempts;

    protected boolean recognizerReady;

    protected boolean firstRun;

    protected int correctAnswers;

    protected boolean isAnswerCorrect;

    protected int interruptionCount;

    protected boolean answered;

    protected String assignmentKey;

    protected HashMap itemMap;

    protected HashSet missedWords;

    protected ArrayList acceptedWords;

    protected CertificateManager.WingsCreditStatus creditStatus;

    protected HashMap interruptions;

    Handler handler;

    Handler certificateHandler;

    Handler handlerThird;

    private Handler handlerSeventh;

    /**
     * Finishes the current assignment. For a chained flight, it either loads the next leg or shows
     * and records the whole route. Otherwise it scores this assignment, records it, grants any
     * certificates or wings credit, and shows the results.
     */
    private void finishAssignment() {
        try {
            // All playback stops first so no speech or audio runs under the results dialog.
            if (tts != null) tts.stop();
            if (audioPlayer != null) audioPlayer.stop();
            // The main player is stopped only while playing. The other two are stopped whenever
            // they exist.
            if (mainPlayer != null && mainPlayer.isPlaying()) {
                mainPlayer.stop();
            }

            // A chained flight sums each leg's grades, counting NaN as 0. The totals are averaged
            // only after the last leg.
            if (chained) {
                Double[] stats = computeStatistics();
                assignmentGrades[0] += stats[0].isNaN() ? 0 : stats[0];
                assignmentGrades[1] += stats[1].isNaN() ? 0 : stats[1];
                assignmentGrades[2] += stats[2].isNaN() ? 0 : stats[2];
                assignmentGrades[3] += stats[3].isNaN() ? 0 : stats[3];
                // Only a fifth grade is added here when present. The averaging below divides just
                // the first four.
                if (assignmentGrades.length > 4) assignmentGrades[4] += stats[4].isNaN() ? 0 : stats[4];

                //Accumulate the speaking and response times of this leg
                for (Object entry : assignment.questions) {
                    FacilityRecord questionEntry = (FacilityRecord) entry;
                    try {
                        long entryDuration = questionEntry.endTime;
                        if (entryDuration > 0) {
                            totalSpeakingTime += entryDuration;
                            speakingCount++;
                        }
                        long entryDurationTwo = questionEntry.updatedAt;
                        if (entryDurationTwo > 0) {
                            // The compound assignment narrows the double back to int, so the
                            // fraction left after dividing by 1000 is dropped.
                            totalResponseTime += entryDurationTwo / 1000d;
                            responseCount++;
                        }
                        // The elapsed total adds both raw values, not the scaled one. It is
                        // divided by 1000 only when shown.
                        totalElapsedTime += entryDuration + entryDurationTwo;
                    } catch (Exception exc) { }
                }

                // When more legs remain, this leg's preset variables are copied into the next
                // scenario's state before it loads. The method then returns without showing
                // results, and the running totals carry over in the fields.
                if (stepIndex + 1 < scenarios.size()) {
                    //Move on to the next leg of the flight
                    stepIndex++;
                    try {
                        // A failure while copying presets is only printed. The next leg still
                        // loads with whatever variables were set.
                        for (String key : (Set<String>) assignment.presetVariables.keySet()) {
                            ((ScenarioState) scenarios.get(stepIndex)).setVariable(key, assignment.presetVariables.get(key));
                            if (PlaneEnglish.debugLogging) {
                                AppLogger.log("PE:AssignmentActivity",
                                        String.format("Adding preset variable %s from %s", key, assignment.name));
                            }
                        }
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                    loadScenario();
                    return;
                }

                exitRequested = true;
                // Each total is divided by the number of assignment-id entries, not by the number
                // of scenarios flown.
                assignmentGrades[0] = assignmentGrades[0] / scenarioAssignmentIds.size();
                assignmentGrades[1] = assignmentGrades[1] / scenarioAssignmentIds.size();
                assignmentGrades[2] = assignmentGrades[2] / scenarioAssignmentIds.size();
                assignmentGrades[3] = assignmentGrades[3] / scenarioAssignmentIds.size();

                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
                View view = getLayoutInflater().inflate(R.layout.assignment_finished_dialog, null);

                TextView speechScoreView = (TextView) view.findViewById(R.id.assignment_finished_speech_score);
                TextView rateScoreView = (TextView) view.findViewById(R.id.assignment_finished_rate_score);
                TextView delayScoreView = (TextView) view.findViewById(R.id.assignment_finished_delay_score);
                TextView verbosityScoreView = (TextView) view.findViewById(R.id.assignment_finished_verbosity_score);
                TextView interruptionScoreView = (TextView) view.findViewById(R.id.assignment_finished_interruption_score);
                TextView responseTimeView = (TextView) view.findViewById(R.id.assignment_finished_response_time);
                TextView speakingTimeView = (TextView) view.findViewById(R.id.assignment_finished_speaking_time);
                TableRow accuracyRow = (TableRow) view.findViewById(R.id.assignment_finished_accuracy_row);
                TableRow rateRow = (TableRow) view.findViewById(R.id.assignment_finished_rate_row);
                TableRow delayRow = (TableRow) view.findViewById(R.id.assignment_finished_delay_row);
                TableRow verbosityRow = (TableRow) view.findViewById(R.id.assignment_finished_verbosity_row);
                TableRow interruptionRow = (TableRow) view.findViewById(R.id.assignment_finished_interruption_row);
                TableRow responseTimeRow = (TableRow) view.findViewById(R.id.assignment_finished_response_time_row);
                TableRow speakingTimeRow = (TableRow) view.findViewById(R.id.assignment_finished_speaking_time_row);
                ProgressBar scoreBar = (ProgressBar) view.findViewById(R.id.assignment_score_progress);
                TextView scoreText = (TextView) view.findViewById(R.id.assignment_score_text);

                // The chained flight always uses the fixed weights 0.7, 0.15, 0.1 and 0.05,
                // whatever criteria the assignment lists. For example, averages of 80, 60, 50 and
                // 100 round to 75.
                int proficiencyScore = (int) Math.round(assignmentGrades[0] * 0.7 + assignmentGrades[1] * 0.15
                        + assignmentGrades[2] * 0.1 + assignmentGrades[3] * 0.05);
                // The bar shows the level from ScoreProgressStyle, not the raw percentage.
                scoreBar.setMax(6);
                int level = ScoreProgressStyle.getLevel(proficiencyScore);
                scoreBar.setProgress(level);
                int progressDrawable = ScoreProgressStyle.getProgressDrawable(proficiencyScore);
                String colorHex = ScoreProgressStyle.getColorHex(proficiencyScore);
                String levelText = String.format(context.getString(R.string.assignment_results_radio_proficiency_level), level);
                try {
                    scoreBar.setProgressDrawable(context.getDrawable(progressDrawable));
                } catch (Exception ignored) { }

                //Build the route from the facilities of every leg
                HashSet visitedFacilities = new HashSet<>();
                StringBuilder route = new StringBuilder();
                for (Object entry : scenarios) {
                    ScenarioState scenario = (ScenarioState) entry;
                    if (!visitedFacilities.contains(scenario.getFacility().name)) {
                        route.append(String.format("%s - ", scenario.getFacility().name));
                        visitedFacilities.add(scenario.getFacility().name);
                    }
                }
                if (route.length() > 0) {
                    route.setLength(route.length() - 3);
                }
                // An empty scenarios list throws here, and the outer catch then leaves the
                // activity.
                if (((ScenarioState) scenarios.get(scenarios.size() - 1)).getViaFacility() != null) {
                    route.append(String.format(" (via %s)",
                            ((ScenarioState) scenarios.get(scenarios.size() - 1)).getViaFacility().name));
                }

                //The flight is IFR when the first assignment found belongs to the IFR category
                boolean instrumentRules = false;
                for (Object entry : scenarioAssignmentIds) {
                    ArrayList assignmentIds = (ArrayList) entry;
                    if (assignmentIds != null && assignmentIds.size() > 0) {
                        try {
                            AssignmentQuery query = new AssignmentQuery();
                            query.byId = true;
                            query.uuid = (UUID) assignmentIds.get(0);
                            instrumentRules = ((Assignment) PlaneEnglish.contentManager.getStore().query(query).get(0))
                                    .isInCategory(PlaneEnglish.contentManager.getStore().getCategory("IFR"));
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }
                        break;
                    }
                }

                responseTimeView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_response_time_key)
                        + ": <font color=\"#FF4081\">" + SpokenText.formatDuration(Math.round(totalElapsedTime / 1000.0)) + "</font>"));
                speakingTimeView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_speaking_time_key)
                        + ": <font color=\"#FF4081\">" + SpokenText.formatDuration(Math.round(totalSpeakingTime / 1000.0)) + "</font>"));
                scoreText.setText(Html.fromHtml("<b><font color=\"" + colorHex + "\">" + levelText + "</font></b>"));
                speechScoreView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_speech_accuracy_key) + ": <font color=\"#FF4081\">" + assignmentGrades[0].intValue() + "%</font>"));
                rateScoreView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_speech_rate_key) + ": <font color=\"#FF4081\">" + assignmentGrades[1].intValue() + "%</font>"));
                delayScoreView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_speech_delay_key) + ": <font color=\"#FF4081\">" + assignmentGrades[2].intValue() + "%</font>"));
                verbosityScoreView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_speech_verbosity_key) + ": <font color=\"#FF4081\">" + assignmentGrades[3].intValue() + "%</font>"));
                accuracyRow.setVisibility(View.VISIBLE);
                rateRow.setVisibility(View.VISIBLE);
                delayRow.setVisibility(View.VISIBLE);
                verbosityRow.setVisibility(View.VISIBLE);
                if (interruptionsEnabled && !interruptions.isEmpty()) {
                    interruptionRow.setVisibility(View.VISIBLE);
                    interruptionScoreView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_interruption_key) + ": <font color=\"#FF4081\">" + interruptionCount + "</font>"));
                }

                builder.setView(view);
                builder.setTitle(getString(R.string.assignment_fly_results_dialog_title));
                builder.setMessage(Html.fromHtml(String.format("%s <font color=\"#FF4081\">%s</font>",
                        getString(R.string.assignment_results_dialog_message), route.toString().replace("-", "\u2192"))));
                builder.setNegativeButton(getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        // Close is the only way out of this dialog, since it cannot be cancelled.
                        AssignmentActivity.this.onBackPressed();
                    }
                });
                dialog = builder.create();
                dialog.getWindow().setBackgroundDrawable(context.getDrawable(R.drawable.rounded_rectangle));
                dialog.setCancelable(false);
                dialog.show();

                // Stats for a chained flight are kept per route string, so repeating the same
                // route adds to one record.
                FlightPlan flightRecord = getFlightRecord(route.toString());
                // The absolute value keeps the added duration non-negative even if the clock moved
                // backwards. It is added in whole seconds.
                flightRecord.duration += Math.abs(Calendar.getInstance().getTimeInMillis() - startTime.getTime()) / 1000L;
                flightRecord.flightRules = instrumentRules ? FlightPlan.FlightRules.IFR : FlightPlan.FlightRules.VFR;
                flightRecord.scores[0].add(Integer.valueOf(proficiencyScore));
                // The flight count starts at 1 on the first record, and each later flight adds
                // one.
                if (flightRecord.counts[0] != 0) {
                    flightRecord.counts[0]++;
                } else { flightRecord.counts[0] = 1; }
                if (proficiencyScore > flightRecord.bestScore) {
                    flightRecord.bestScore = proficiencyScore;
                }
                // The in-memory stats map is updated before saving. A save failure is only
                // printed, so memory and storage can differ.
                PlaneEnglish.flyStats.put(route.toString(), flightRecord);
                try {
                    FileObjectStore.save(this, getString(R.string.PREF_FLY_STATS_KEY), PlaneEnglish.flyStats);
                } catch (Exception exc) {
                    exc.printStackTrace();
                }

                HashMap<String, Object> assignmentStatistics = new HashMap<>();
                // The average difficulty is truncated to an int.
                assignmentStatistics.put("difficulty", (int) ((double) totalDifficulty / scenarioAssignmentIds.size()));
                assignmentStatistics.put("start_time", startTime);
                assignmentStatistics.put("completion_time", Calendar.getInstance().getTime());
                assignmentStatistics.put("assignment_grades", assignmentGrades);
                assignmentStatistics.put("missed_words", missedWords);
                assignmentStatistics.put("user_responses", itemMap);
                assignmentStatistics.put("corrected_keys", acceptedWords);
                assignmentStatistics.put("proficiency_score", proficiencyScore);
                // Both operands are int, so the average is truncated before rounding. A count of
                // zero divides by 1 instead.
                assignmentStatistics.put("avg_response_time", Math.round(totalResponseTime / (responseCount <= 0 ? 1 : responseCount)));
                assignmentStatistics.put("total_response_time", Math.round(totalElapsedTime / 1000.0));
                assignmentStatistics.put("total_speaking_time", Math.round(totalSpeakingTime / 1000.0));
                assignmentStatistics.put("avg_speaking_time", Math.round(totalSpeakingTime / 1000.0 / (speakingCount <= 0 ? 1 : speakingCount)));
                PlaneEnglish.accountStore.logCompletion(assignment, (ScenarioState) scenarios.get(0), assignmentStatistics);
                return;
            }

            // With nothing spoken and nothing answered, and the assignment not paused, the
            // activity leaves without results, recording or logging.
            if (!hasSpokenInput && !answered && !assignment.paused) { //Did not answer anything at all, go back
                exitRequested = true;
                onBackPressed();
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
            View view = getLayoutInflater().inflate(R.layout.assignment_finished_dialog, null);

            TextView speechScoreView = (TextView) view.findViewById(R.id.assignment_finished_speech_score);
            TextView rateScoreView = (TextView) view.findViewById(R.id.assignment_finished_rate_score);
            TextView delayScoreView = (TextView) view.findViewById(R.id.assignment_finished_delay_score);
            TextView verbosityScoreView = (TextView) view.findViewById(R.id.assignment_finished_verbosity_score);
            TextView comprehensionScoreView = (TextView) view.findViewById(R.id.assignment_finished_comprehension_score);
            TextView responseTimeView = (TextView) view.findViewById(R.id.assignment_finished_response_time);
            TextView speakingTimeView = (TextView) view.findViewById(R.id.assignment_finished_speaking_time);
            TextView knowledgeScoreView = (TextView) view.findViewById(R.id.assignment_finished_knowledge_proficiency_score);
            TextView transmissionScoreView = (TextView) view.findViewById(R.id.assignment_finished_transmission_score);
            TextView totalProficiencyView = (TextView) view.findViewById(R.id.assignment_finished_total_proficiency_score);
            TextView totalDurationView = (TextView) view.findViewById(R.id.total_duration);

            TableRow totalProficiencyRow = (TableRow) view.findViewById(R.id.assignment_finished_total_proficiency_row);
            TableRow transmissionRow = (TableRow) view.findViewById(R.id.assignment_finished_transmission_row);
            TableRow accuracyRow = (TableRow) view.findViewById(R.id.assignment_finished_accuracy_row);
            TableRow rateRow = (TableRow) view.findViewById(R.id.assignment_finished_rate_row);
            TableRow delayRow = (TableRow) view.findViewById(R.id.assignment_finished_delay_row);
            TableRow verbosityRow = (TableRow) view.findViewById(R.id.assignment_finished_verbosity_row);
            TableRow comprehensionRow = (TableRow) view.findViewById(R.id.assignment_finished_comprehension_row);
            TableRow responseTimeRow = (TableRow) view.findViewById(R.id.assignment_finished_response_time_row);
            TableRow speakingTimeRow = (TableRow) view.findViewById(R.id.assignment_finished_speaking_time_row);
            TableRow knowledgeRow = (TableRow) view.findViewById(R.id.assignment_finished_knowledge_proficiency_row);
            TableRow interruptionRow = (TableRow) view.findViewById(R.id.assignment_finished_interruption_row);
            TextView interruptionScoreView = (TextView) view.findViewById(R.id.assignment_finished_interruption_score);

            String scriptType = "";
            // This is set before scoring, so it holds even when the scoring below fails.
            resultsShown = true;
            Double[] stats = computeStatistics();
            // Both scores stay -1 when scoring below throws. The score bar and the logged
            // statistics then receive -1.
            int proficiencyScore = -1;
            int correctedProficiencyScore = -1;
            double transmissionScore = 0;
            int knowledgeScriptCount = 0;
            int spokenScriptCount = 0;

            // Any failure in scoring or recording is only printed. The results dialog is still
            // built, with whatever values were reached.
            try {
                FlightPlan record = getSessionRecord();
                Trip flightData = new Trip(PlaneEnglish.level);
                record.status = FlightPlan.FlightStatus.FINISHED;
                // The count starts at 1 on the first finish, and each later finish adds one.
                if (record.counts[0] != 0) {
                    record.counts[0]++;
                } else { record.counts[0] = 1; }

                // The number of criteria needed for the fixed weights is every GradingCriterion
                // value except one, or all of them when comprehension is enabled.
                int total = Assignment.GradingCriterion.values().length - 1;
                if (comprehensionEnabled) total = Assignment.GradingCriterion.values().length;
                //Fixed weights are only used when every criterion is graded
                boolean allCriteria = assignment.criteria.length >= total;

                // An attempt with zero accuracy and zero rate but a perfect 100 for pauses and
                // verbosity has pauses and verbosity forced to 0. Without this, such an attempt
                // would still earn 100 * 0.1 + 100 * 0.05 = 15 points under the fixed weights.
                if (stats[0].intValue() == 0 && stats[1].intValue() == 0 && stats[2] == 100.0 && stats[3] == 100.0) {
                    stats[2] = 0d;
                    stats[3] = 0d;
                }

                double uncorrectedGrade = 0;
                // With every criterion graded, the weights 0.7, 0.15, 0.1 and 0.05 add up to 1.0.
                // For example, accuracy 80, rate 60, pauses 50 and verbosity 100 give 56 + 9 + 5 +
                // 5 = 75. When a comprehension answer was recorded, accuracy and comprehension
                // take 0.35 each in place of the 0.7, so the sum stays 1.0. With fewer criteria,
                // each one counts equally at 1/n.
                for (Assignment.GradingCriterion g : assignment.criteria) {
                    switch (g) {
                        case ACCURACY:
                            // This branch takes 0.35 whenever comprehension was answered, whether
                            // or not allCriteria holds. COMPREHENSION below falls back to 1/n in
                            // the same case.
                            if (comprehensionEnabled && answerRecorded) {
                                transmissionScore += stats[0] * 0.35;
                                // uncorrectedGrade mirrors transmissionScore, except that accuracy
                                // comes from stats[6]. That value is logged as
                                // "uncorrected_accuracy".
                                uncorrectedGrade += stats[6] * 0.35;
                            } else if (allCriteria) {
                                transmissionScore += stats[0] * 0.7;
                                uncorrectedGrade += stats[6] * 0.7;
                            } else {
                                transmissionScore += 1.0 / assignment.criteria.length * stats[0];
                                uncorrectedGrade += stats[6] * (1.0 / assignment.criteria.length);
                            }
                            break;
                        case RATE:
                            if (allCriteria) {
                                transmissionScore += stats[1] * 0.15;
                                uncorrectedGrade += stats[1] * 0.15;
                            } else {
                                transmissionScore += 1.0 / assignment.criteria.length * stats[1];
                                uncorrectedGrade += stats[1] * (1.0 / assignment.criteria.length);
                            }
                            break;
                        case PAUSES:
                            if (allCriteria) {
                                transmissionScore += stats[2] * 0.1;
                                uncorrectedGrade += stats[2] * 0.1;
                            } else {
                                transmissionScore += 1.0 / assignment.criteria.length * stats[2];
                                uncorrectedGrade += stats[2] * (1.0 / assignment.criteria.length);
                            }
                            break;
                        case VERBOSITY:
                            if (allCriteria) {
                                transmissionScore += stats[3] * 0.05;
                                uncorrectedGrade += stats[3] * 0.05;
                            } else {
                                transmissionScore += 1.0 / assignment.criteria.length * stats[3];
                                uncorrectedGrade += stats[3] * (1.0 / assignment.criteria.length);
                            }
                            break;
                        case COMPREHENSION:
                            // Comprehension adds nothing unless it is enabled and an answer was
                            // recorded. In that case the remaining weights are not scaled up.
                            if (comprehensionEnabled && answerRecorded) {
                                if (allCriteria) {
                                    transmissionScore += stats[5] * 0.35;
                                    uncorrectedGrade += stats[5] * 0.35;
                                } else {
                                    transmissionScore += stats[5] * (1.0 / assignment.criteria.length);
                                    uncorrectedGrade += stats[5] * (1.0 / assignment.criteria.length);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }

                // An entry with a prompt counts as knowledge. Otherwise it counts as spoken only
                // when its payload is Boolean false and it has a non-empty category list. Entries
                // matching neither count toward neither total.
                for (Object entry : assignment.questions) {
                    FacilityRecord a = (FacilityRecord) entry;
                    if (a.prompt != null) knowledgeScriptCount++;
                    else if (a.payload != null && a.payload instanceof Boolean &&
                            !((Boolean) a.payload) && a.categories != null && !a.categories.isEmpty()) {
                        spokenScriptCount++;
                    }
                }

                if (knowledgeScriptCount > 0 && spokenScriptCount == 0) {
                    scriptType = "knowledge";
                    speakingTimeRow.setVisibility(View.GONE);
                    responseTimeRow.setVisibility(View.GONE);
                    // This overwrites the criteria on the assignment object itself. The
                    // per-criterion rows below then stay hidden, and the changed criteria go along
                    // with the assignment passed to logCompletion.
                    assignment.criteria = new Assignment.GradingCriterion[]{Assignment.GradingCriterion.KNOWLEDGE};
                    proficiencyScore = (int) Math.round(stats[4]);
                    correctedProficiencyScore = (int) Math.round(stats[4]);
                    transmissionRow.setVisibility(View.GONE);
                } else if (knowledgeScriptCount > 0 && spokenScriptCount > 0) {
                    scriptType = "both";
                    // Both weights divide by every question, so unclassified entries make them sum
                    // below 1. For example, 10 questions with 4 knowledge and 5 spoken give
                    // weights 0.4 and 0.5.
                    double knowledgeWeight = knowledgeScriptCount / (double) assignment.questions.size();
                    double scriptWeight = spokenScriptCount / (double) assignment.questions.size();
                    // With knowledge 90, transmission 70 and weights 0.4 and 0.6, this gives 36 +
                    // 42 = 78. The cast to int truncates rather than rounds.
                    proficiencyScore = (int) ((Math.round(stats[4]) * knowledgeWeight) + (((int) Math.round(transmissionScore)) * scriptWeight));
                    correctedProficiencyScore = (int) ((Math.round(stats[4]) * knowledgeWeight) + (Math.round(-1) * scriptWeight));
                    totalProficiencyRow.setVisibility(View.VISIBLE);
                    totalProficiencyView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_total_proficiency_key) + ": <font color=\"#FF4081\">" + proficiencyScore + "%</font>"));
                    transmissionScoreView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_transmission_proficiency_key) + ": <font color=\"#FF4081\">" + (int) Math.round(transmissionScore) + "%</font>"));
                } else {
                    scriptType = "transmission";
                    proficiencyScore = (int) Math.round(transmissionScore);
                    correctedProficiencyScore = (int) Math.round(uncorrectedGrade);
                    transmissionScoreView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_transmission_proficiency_key) + ": <font color=\"#FF4081\">" + proficiencyScore + "%</font>"));
                }

                flightData.score = proficiencyScore;
                record.duration += Math.abs(Calendar.getInstance().getTimeInMillis() - startTime.getTime()) / 1000L;
                record.scores[0].add(Integer.valueOf(flightData.score));
                if (flightData.score > record.bestScore) {
                    record.bestScore = flightData.score;
                }
                flightData.assignmentId = assignment.id;
                flightData.category = assignment.category;
                flightData.name = assignment.name;
                // A facility name is recorded only for assignments outside the BASICS category and
                // the "basics" program.
                if (!assignment.isInCategory(PlaneEnglish.contentManager.getStore().getCategory("BASICS"))
                        && !assignment.program.equalsIgnoreCase("basics")) {
                    flightData.facilityName = appState.getFacility().name;
                }
                // The session is recorded only after scoring completes. A failure before this
                // point skips it.
                recordSession(record, flightData);
            } catch (Exception exc) {
                exc.printStackTrace();
            }

            ProgressBar scoreBar = (ProgressBar) view.findViewById(R.id.assignment_score_progress);
            TextView scoreText = (TextView) view.findViewById(R.id.assignment_score_text);
            scoreBar.setMax(6);
            int level = ScoreProgressStyle.getLevel(proficiencyScore);
            scoreBar.setProgress(level);
            int progressDrawable = ScoreProgressStyle.getProgressDrawable(proficiencyScore);
            String colorHex = ScoreProgressStyle.getColorHex(proficiencyScore);
            String levelText = String.format(context.getString(R.string.assignment_results_radio_proficiency_level), level);
            try {
                scoreBar.setProgressDrawable(context.getDrawable(progressDrawable));
            } catch (Exception ignored) { }
            scoreText.setText(Html.fromHtml("<b><font color=\"" + colorHex + "\">" + levelText + "</font></b>"));

            // Rows appear only for graded criteria. The comprehension row stays hidden unless an
            // answer was recorded.
            if (assignment.criteria != null && assignment.criteria.length > 0) {
                for (int i = 0; i < assignment.criteria.length; i++) {
                    switch (assignment.criteria[i]) {
                        case ACCURACY:
                            speechScoreView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_speech_accuracy_key) + ": <font color=\"#FF4081\">" + stats[0].intValue() + "%</font>"));
                            accuracyRow.setVisibility(View.VISIBLE);
                            break;
                        case RATE:
                            rateScoreView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_speech_rate_key) + ": <font color=\"#FF4081\">" + stats[1].intValue() + "%</font>"));
                            rateRow.setVisibility(View.VISIBLE);
                            break;
                        case PAUSES:
                            delayScoreView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_speech_delay_key) + ": <font color=\"#FF4081\">" + stats[2].intValue() + "%</font>"));
                            delayRow.setVisibility(View.VISIBLE);
                            break;
                        case VERBOSITY:
                            verbosityScoreView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_speech_verbosity_key) + ": <font color=\"#FF4081\">" + stats[3].intValue() + "%</font>"));
                            verbosityRow.setVisibility(View.VISIBLE);
                            break;
                        case COMPREHENSION:
                            comprehensionScoreView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_comprehension_key) + ": <font color=\"#FF4081\">" + stats[5].intValue() + "%</font>"));
                            comprehensionRow.setVisibility(View.VISIBLE);
                            if (!answerRecorded) comprehensionRow.setVisibility(View.GONE);
                            break;
                        default:
                            break;
                    }
                }
                // The knowledge row depends on the question count, not on the criteria. This also
                // covers the knowledge-only case above, whose single KNOWLEDGE criterion matches
                // no case.
                if (knowledgeScriptCount > 0) {
                    knowledgeRow.setVisibility(View.VISIBLE);
                    knowledgeScoreView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_knowledge_key) + ": <font color=\"#FF4081\">" + stats[4].intValue() + "%</font>"));
                }
            } else {
                speechScoreView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_speech_accuracy_key) + ": <font color=\"#FF4081\">" + stats[0].intValue() + "%</font>"));
                rateScoreView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_speech_rate_key) + ": <font color=\"#FF4081\">" + stats[1].intValue() + "%</font>"));
                delayScoreView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_speech_delay_key) + ": <font color=\"#FF4081\">" + stats[2].intValue() + "%</font>"));
                verbosityScoreView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_speech_verbosity_key) + ": <font color=\"#FF4081\">" + stats[3].intValue() + "%</font>"));
                comprehensionScoreView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_comprehension_key) + ": <font color=\"#FF4081\">" + stats[4].intValue() + "%</font>"));
                comprehensionRow.setVisibility(View.VISIBLE);
                accuracyRow.setVisibility(View.VISIBLE);
                rateRow.setVisibility(View.VISIBLE);
                delayRow.setVisibility(View.VISIBLE);
                verbosityRow.setVisibility(View.VISIBLE);
            }

            if (interruptionsEnabled && !interruptions.isEmpty()) {
                interruptionRow.setVisibility(View.VISIBLE);
                interruptionScoreView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_interruption_key) + ": <font color=\"#FF4081\">" + interruptionCount + "</font>"));
            }

            //Calculate total speaking time and total response time
            long totalDuration = 0;
            long totalDurationTwo = 0;
            int a = 0;
            int b = 0;
            for (Object entry : assignment.questions) {
                FacilityRecord questionEntry = (FacilityRecord) entry;
                try {
                    long entryDuration = questionEntry.endTime;
                    if (entryDuration > 0) {
                        totalDuration += entryDuration;
                        a++;
                    }
                    long entryDurationTwo = questionEntry.updatedAt;
                    if (entryDurationTwo > 0) {
                        totalDurationTwo += entryDurationTwo / 1000d;
                        b++;
                    }
                } catch (Exception exc) { }
            }

            responseTimeView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_response_time_key) + ": <font color=\"#FF4081\">" + SpokenText.formatDuration(Math.round((double) scriptBox.getTotalForTimer(1) / (b > 0 ? b : 1))) + "</font>"));
            speakingTimeView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_speaking_time_key) + ": <font color=\"#FF4081\">" + SpokenText.formatDuration(Math.round((double) scriptBox.getTotalForTimer(2) / (b > 0 ? b : 1))) + "</font>"));
            // The total duration is wall-clock time since startTimeMillis, not a sum of
            // per-question times.
            totalDurationView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_duration) + ": <font color=\"#FF4081\">" + SpokenText.formatDuration(Math.round((System.currentTimeMillis() - startTimeMillis) / 1000d)) + "</font>"));

            builder.setView(view);
            builder.setTitle(getString(R.string.assignment_results_dialog_title));
            builder.setMessage(Html.fromHtml(String.format("%s <font color=\"#FF4081\">%s %s</font>", getString(R.string.assignment_results_dialog_message), assignment.name, assignment.category)));

            builder.setNegativeButton(getString(R.string.dialog_back), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int id) {
                    // Back clears the correctness flag before leaving.
                    AssignmentActivity activity = AssignmentActivity.this;
                    activity.isAnswerCorrect = false;
                    activity.onBackPressed();
                }
            });

            //Give the user a second chance
            builder.setNeutralButton(getString(R.string.dialog_repeat), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int id) {
                    // Repeat resets the correct-answer count and moves on through forwardNextItem.
                    AssignmentActivity activity = AssignmentActivity.this;
                    activity.correctAnswers = 0;
                    activity.isAnswerCorrect = false;
                    AssignmentActivity.forwardNextItem(activity);
                }
            });

            //Use for indicating correct words
            builder.setPositiveButton(getString(R.string.dialog_correct), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int id) {
                    // Correct marks the answer as right and moves on through forwardNextItem.
                    AssignmentActivity activity = AssignmentActivity.this;
                    activity.isAnswerCorrect = true;
                    AssignmentActivity.forwardNextItem(activity);
                }
            });

            //Certificates earned by completing this assignment
            HashSet certificatesObtained = new HashSet<>();

            try {
                // The navaid is looked up through the assignment's parent id. Any failure in this
                // block falls through to the catch, which still shows the results dialog.
                Navaid navaid = contentManager.getStore().findNavaid(assignment.parentId);

                // A selected navaid earns a completion award once per user. It needs enough credit
                // unless the skip-check preference is set.
                if (navaid.selected) {
                    if (!appDatabase.hasAchievements(Award.AwardType.COMPLETION_GROUP, navaid.uuid, PlaneEnglish.contentManager.getStore().username)) {
                        if (contentManager.hasEnoughCredit(navaid, navaid.uuid, navaid.level, 1, false) || preferences.getBoolean(
                                getString(R.string.PREF_SKIP_CERTIFICATE_COMPLETION_CHECK), false)) {
                            User student = contentManager.getStore().getUserFor(navaid);
                            Award completionAward = new Award(Award.AwardType.COMPLETION_GROUP);
                            completionAward.init(student, navaid, contentManager.getAverageScoreFor(navaid.uuid));
                            completionAward.setStartDate(Calendar.getInstance().getTime());
                            completionAward.setSubtitle(PlaneEnglish.contentManager.getStore().username);
                            completionAward.setTimestamp(contentManager.getCredits(navaid.uuid));
                            appDatabase.saveAchievement(completionAward);
                        }
                    }
                }

                // Each alias the user does not yet hold, and may attempt, becomes a certificate.
                // They are collected so one dialog lists them all.
                if (navaid.aliases != null && navaid.aliases.length > 0) {
                    for (String certificateKey : navaid.aliases) {
                        if (!appDatabase.hasAchievement(Award.AwardType.CERTIFICATE, certificateKey, PlaneEnglish.contentManager.getStore().username)
                                && (contentManager.canAttempt(navaid, assignment.parentId) || preferences.getBoolean(
                                getString(R.string.PREF_SKIP_CERTIFICATE_COMPLETION_CHECK), false))) {
                            certificatesObtained.add(certificateKey);
                        }
                    }
                }

                boolean hasRequirementWings = false;
                if (navaid.faa != null) {
                    // If the progress store already matches this user, the wings credit counts as
                    // claimed and no requirement check runs.
                    if (!PlaneEnglish.progressStore.matchesUser(navaid.wikiUrl, contentManager.getStore().username)) {
                        // When faa equals wikiUrl ignoring case, 4 is passed to canEarnCreditFor
                        // instead of 1.
                        if (navaid.wikiUrl != null && navaid.faa != null && navaid.faa.equalsIgnoreCase(navaid.wikiUrl)) {
                            hasRequirementWings = contentManager.canEarnCreditFor(4, navaid.name, navaid) || preferences.getBoolean(
                                    getString(R.string.PREF_SKIP_CERTIFICATE_COMPLETION_CHECK), false);
                        } else {
                            hasRequirementWings = contentManager.canEarnCreditFor(1, navaid.name, navaid) || preferences.getBoolean(
                                    getString(R.string.PREF_SKIP_CERTIFICATE_COMPLETION_CHECK), false);
                        }
                    } else {
                        creditStatus = CertificateManager.WingsCreditStatus.WINGS_CREDIT_CLAIMED;
                        hasRequirementWings = false;
                    }
                }

                //Course completion certificate
                if (navaid.awardGroup != null) {
                    // A course completion award also requires no existing completion award and
                    // enough credit, with no skip-check override here. The certificate title is
                    // preferred over the course title.
                    if (!appDatabase.hasAchievements(Award.AwardType.COMPLETION_GROUP, navaid.uuid, PlaneEnglish.contentManager.getStore().username)
                            && contentManager.hasEnoughCredit(navaid, navaid.uuid, navaid.level, 1, true)) {
                        User student = contentManager.getStore().getUserFor(navaid);
                        Award completionAward = new Award(Award.AwardType.COMPLETION_GROUP);
                        completionAward.init(student, navaid, contentManager.getAverageScoreFor(navaid.uuid));
                        completionAward.setStartDate(Calendar.getInstance().getTime());
                        completionAward.setSubtitle(PlaneEnglish.contentManager.getStore().username);
                        completionAward.setTimestamp(contentManager.getCredits(navaid.uuid));
                        if (navaid.certificateTitle != null) {
                            completionAward.setNote(navaid.certificateTitle);
                            completionAward.setTitle(navaid.certificateTitle);
                        } else if (navaid.courseTitle != null) {
                            completionAward.setNote(navaid.courseTitle);
                            completionAward.setTitle(navaid.courseTitle);
                        }
                        appDatabase.saveAchievement(completionAward);
                    }
                }

                // A claimed status is never downgraded. Otherwise the status is set from the
                // requirement check.
                if (navaid.faa != null && creditStatus != CertificateManager.WingsCreditStatus.WINGS_CREDIT_CLAIMED) {
                    if (hasRequirementWings) {
                        creditStatus = CertificateManager.WingsCreditStatus.WINGS_CREDIT_ELIGIBLE;
                    } else {
                        creditStatus = CertificateManager.WingsCreditStatus.WINGS_CREDIT_NOT_ELIGIBLE;
                    }
                }

                if (!certificatesObtained.isEmpty()) {
                    // firstRun is cleared before the certificate dialog is shown.
                    firstRun = false;
                    showCertificateDialog(navaid, certificatesObtained, certificateHandler);
                }

                // If creditStatus is null here, switching on it throws NullPointerException, and
                // the catch below shows the results dialog.
                switch (creditStatus) {
                    case WINGS_CREDIT_NOT_ELIGIBLE:
                        showRequirementsDialog(navaid);
                        break;
                    case WINGS_CREDIT_ELIGIBLE:
                        User student = contentManager.getStore().getUserFor(navaid);
                        Award award = new Award(Award.AwardType.WINGS_CREDIT);
                        award.init(student, navaid, contentManager.getAverageScoreFor(navaid.uuid));
                        award.setTitle(navaid.creditTitle);
                        award.setTimestamp(contentManager.getCredits(navaid.uuid));
                        if (navaid.wikiUrl != null) award.setNote(navaid.wikiUrl);
                        award.setStartDate(Calendar.getInstance().getTime());
                        award.setSubtitle(PlaneEnglish.contentManager.getStore().username);
                        appDatabase.saveAchievement(award);
                        showWingsEmailDialog(navaid, handlerThird);
                        break;
                    default:
                        break;
                }

                // The results dialog is shown directly only when no certificate dialog and no
                // wings dialog was opened.
                if (certificatesObtained.isEmpty() && (creditStatus != CertificateManager.WingsCreditStatus.WINGS_CREDIT_ELIGIBLE &&
                        creditStatus != CertificateManager.WingsCreditStatus.WINGS_CREDIT_NOT_ELIGIBLE)) {
                    dialog = builder.create();
                    dialog.getWindow().setBackgroundDrawable(context.getDrawable(R.drawable.rounded_rectangle));
                    // Without cancel, only the buttons can close the results dialog.
                    dialog.setCancelable(false);
                    dialog.show();
                }

            } catch (Exception exc) {
                exc.printStackTrace();
                dialog = builder.create();
                dialog.getWindow().setBackgroundDrawable(context.getDrawable(R.drawable.rounded_rectangle));
                dialog.setCancelable(false);
                dialog.show();
            }

            // The attempt count rises after the dialogs are shown, so "attempts_required" includes
            // this attempt.
            assignment.attempts++;
            HashMap<String, Object> assignmentStatistics = new HashMap<>();
            assignmentStatistics.put("difficulty", assignment.difficulty);
            assignmentStatistics.put("transmission_score", (double) Math.round(transmissionScore));
            assignmentStatistics.put("grade_accuracy", stats[0]);
            assignmentStatistics.put("grade_rate", stats[1]);
            assignmentStatistics.put("grade_pauses", stats[2]);
            assignmentStatistics.put("grade_verbosity", stats[3]);
            assignmentStatistics.put("knowledge_score", stats[4]);
            assignmentStatistics.put("progress_complete", assignment.archived);
            assignmentStatistics.put("attempts_required", assignment.attempts);
            // This value is stored as formatted text, not as a number of seconds.
            assignmentStatistics.put("duration_sec", SpokenText.formatDuration(Math.round(totalDuration / 1000d)));
            assignmentStatistics.put("currency_scale", assignment.errors);
            if (assignment.dueDate != null) {
                // A due date is logged only when one is set.
                assignmentStatistics.put("currency_until", new Timestamp(assignment.dueDate));
            }
            assignmentStatistics.put("spoken_script_count", spokenScriptCount);
            assignmentStatistics.put("knowledge_script_count", knowledgeScriptCount);
            assignmentStatistics.put("script_type", scriptType);
            assignmentStatistics.put("start_time", startTime);
            assignmentStatistics.put("completion_time", Calendar.getInstance().getTime());
            assignmentStatistics.put("assignment_grades", stats);
            assignmentStatistics.put("missed_words", missedWords);
            assignmentStatistics.put("user_responses", itemMap);
            assignmentStatistics.put("corrected_keys", acceptedWords);
            assignmentStatistics.put("proficiency_score", proficiencyScore);
            assignmentStatistics.put("uncorrected_proficiency_score", correctedProficiencyScore);
            assignmentStatistics.put("uncorrected_accuracy", stats[6]);
            // Both operands are long, so the average is truncated before rounding. A count of zero
            // divides by 1 instead.
            assignmentStatistics.put("avg_response_time", Math.round(totalDurationTwo / (b <= 0 ? 1 : b)));
            assignmentStatistics.put("total_response_time", Math.round(scriptBox.getTotalForTimer(1)));
            assignmentStatistics.put("total_speaking_time", Math.round(scriptBox.getTotalForTimer(2)));
            assignmentStatistics.put("avg_speaking_time", Math.round(totalDuration / (a <= 0 ? 1 : a)));
            PlaneEnglish.accountStore.logCompletion(assignment, appState, assignmentStatistics);
            // A paused assignment leaves right after logging, with the dialog still open.
            if (assignment.paused) onBackPressed();
        } catch (Exception exc) {
            exc.printStackTrace();
            exitRequested = true;
            onBackPressed();
        }
    }
}
