/*
 * Stores each user's practice attempts in the Firestore "metrics" collection and rebuilds the
 * app's in-memory progress from them. reloadMetrics queries the current user's non-deleted
 * documents and sends each one down one of two paths. A document with an assignment_id is turned
 * into a Trip by parseAssignment, and parseMetric then folds that Trip's score into
 * assignmentStats. A document keyed only by a description is folded into flyStats by
 * parseDescriptionMetric. uploadMetric writes documents in the shape these readers expect,
 * deleteMetrics only sets their deleted flag, and loadWordTolerances fills
 * SpeechState.wordTolerances and one preference. The loaders and deleteMetrics answer
 * asynchronously through a Handler message with a "success" boolean, while uploadMetric only logs
 * its result.
 */
package llc.planeenglish.planeenglish.Data;

import app.model.Answer;
import app.model.AirportRecord;
import app.model.Assignment;
import app.model.FlightPlan;
import app.model.FacilityRecord;
import app.model.Navaid;
import app.model.NamedTally;
import app.model.ScenarioState;
import app.model.Trip;
import app.model.User;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import llc.planeenglish.planeenglish.PlaneEnglish;
import llc.planeenglish.planeenglish.R;

import app.generator.SpeechState;
import app.generator.SpokenText;

/**
 * There is one instance per process, shared through getInstance. It reads and writes the static
 * progress maps on PlaneEnglish, and reloadMetrics refills those maps from an asynchronous
 * callback, so their contents reflect whichever reload finished last.
 */
public class MetricsManager {
    private final String logTag = "MetricsManager";

    /**
     * This is the application context passed in by getInstance. It is used only for string
     * resources and for opening preferences.
     */
    private Context context;
    /**
     * Holds the preferences file named by PE_PREFERENCES. It stores the last successful reload
     * time and the global auto-correction threshold, and supplies the speech settings copied into
     * each upload.
     */
    private SharedPreferences preferences;

    private FirebaseFirestore firestore;

    /**
     * The field is volatile so that the double-checked locking in getInstance hands other threads
     * a fully built manager.
     */
    private static volatile MetricsManager instance = null;

    private MetricsManager(Context context) {
        this.context = context;

        firestore = FirebaseFirestore.getInstance();
        preferences = context.getSharedPreferences(context.getString(R.string.PE_PREFERENCES), Context.MODE_PRIVATE);
    }

    /**
     * Creates the manager lazily. Only the first caller's context is used, and contexts passed on
     * later calls are ignored. The application context is kept, so the singleton does not hold a
     * caller's Activity in memory.
     */
    public static MetricsManager getInstance(Context context) {
        // The first check skips the lock once the manager exists. The second check, inside the
        // lock, stops two threads that both saw null from each building a manager.
        if(instance == null) {
            synchronized (MetricsManager.class) {
                if(instance == null) {
                    instance = new MetricsManager(context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    /**
     * Turns one metrics document into a Trip for assignmentHistory and computes the attempt's
     * score into trip.altitude, which parseMetric reads afterwards. It returns null only when
     * assignment_id is absent. An exception after the Trip is created, such as a malformed
     * assignment_id, is printed, and the partly filled Trip is still returned.
     */
    private Trip parseAssignment(QueryDocumentSnapshot document) {
        Map<String, Object> values = document.getData();
        UUID assignmentId = null;
        Trip trip = null;
        double version = 1;


        // Only comprehension gets -1 here. The other grades are set to -1 just before they are
        // read.
        double accuracy, rate, pauses, delay, phonetics, comprehension = -1;

        // Firestore returns whole numbers as Long and fractional ones as Double, so both types are
        // accepted. A missing version, or one of any other type, stays at 1, which selects the
        // legacy scaling further down.
        if(values.containsKey("metrics_version")) {
            if(values.get("metrics_version") instanceof Double) {
                version = (double)values.get("metrics_version");
            }
            else if(values.get("metrics_version") instanceof Long) {
                version = (long)values.get("metrics_version");
            }
        }

        try {
            Assignment.FlightMode mode = Assignment.FlightMode.UNKNOWN;

            // The mode text is upper-cased before valueOf. An unknown name, or a null value whose
            // toString throws, falls back to UNKNOWN instead of failing the whole document.
            if(values.containsKey("mode")) {
                try {
                    mode = Assignment.FlightMode.valueOf(SpokenText.upperCase(values.get("mode").toString()));
                }
                catch(Exception ignored) {
                    mode = Assignment.FlightMode.UNKNOWN;
                }
            }

            trip = new Trip(mode);

            // A document without assignment_id belongs to the description path in reloadMetrics,
            // so no Trip is returned for it.
            if(values.containsKey("assignment_id")) {
                assignmentId = UUID.fromString(values.get("assignment_id").toString());
                trip.uuid = assignmentId;
            }
            else {
                return null;
            }

            // Document fields are copied into Trip fields with different names: platform goes to
            // callsign, fromAirport to departure and assignment_name to aircraft. The lesson goes
            // to arrival, or the level when there is no lesson.
            if(values.containsKey("platform")) {
                trip.callsign = values.get("platform").toString();
            }

            if(values.containsKey("fromAirport")) {
                trip.departure = values.get("fromAirport").toString();
            }
            if(values.containsKey("assignment_name")) {
                trip.aircraft = values.get("assignment_name").toString();
            }

            if(values.containsKey("assignment_lesson")) {
                trip.arrival = values.get("assignment_lesson").toString();
            }
            else if(values.containsKey("assignment_level")) {
                trip.arrival = values.get("assignment_level").toString();
            }

            // startMillis receives duration_sec as whole seconds. A Double is truncated, so 12.9
            // becomes 12, and any other type gives 0.
            if(values.containsKey("duration_sec")) {
                try {
                    Object rawValue = values.get("duration_sec");

                    if(rawValue instanceof Long) {
                        trip.startMillis = (long)rawValue;
                    }
                    else if(rawValue instanceof Double) {
                        trip.startMillis = (long)(double)rawValue;
                    }
                    else {
                        trip.startMillis = 0;
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }

            // A missing or non-timestamp value ends in an exception that is ignored. created then
            // keeps whatever the Trip constructor set.
            if(values.containsKey("completion_time")) {
                try {
                    Timestamp completionTime = document.getTimestamp("completion_time");

                    trip.created = completionTime.toDate();
                }
                catch(Exception ignored) {}
            }

            // This reverses the ", " join that uploadMetric writes: "ALPHA, BRAVO" adds two
            // waypoints. An empty string splits into one empty piece, which is skipped.
            if(values.containsKey("missed_words")) {
                try {
                    String missedWords = values.get("missed_words").toString();

                    for(String word : missedWords.trim().split(", ")) {
                        if(!word.isEmpty()) {
                            trip.waypoints.add(word);
                        }
                    }
                }
                catch(Exception ignored) {}
            }

            // -1 marks a grade the document lacks. altitude is reset to 0 because the weighted
            // branches below add to it with +=.
            accuracy = -1;
            rate = -1;
            pauses = -1;
            delay = -1;
            phonetics = -1;
            trip.altitude = 0;

            // Each grade accepts a Long or a Double. Any other stored type leaves the grade at -1,
            // and most checks below need a value above zero, so a stored 0 also counts as absent.
            if(values.containsKey("grade_accuracy")) {
                Object rawValue = values.get("grade_accuracy");

                if (rawValue instanceof Double) {
                    accuracy = (double) rawValue;
                }
                else if (rawValue instanceof Long) {
                    accuracy = (long) rawValue;
                }
            }
            if(values.containsKey("grade_rate")) {
                Object rawValue = values.get("grade_rate");

                if (rawValue instanceof Double) {
                    rate = (double) rawValue;
                }
                else if (rawValue instanceof Long) {
                    rate = (long) rawValue;
                }
            }
            if(values.containsKey("grade_pauses")) {
                Object rawValue = values.get("grade_pauses");

                if (rawValue instanceof Double) {
                    pauses = (double) rawValue;
                }
                else if (rawValue instanceof Long) {
                    pauses = (long) rawValue;
                }
            }
            if(values.containsKey("grade_delay")) {
                Object rawValue = values.get("grade_delay");

                if (rawValue instanceof Double) {
                    delay = (double) rawValue;
                }
                else if (rawValue instanceof Long) {
                    delay = (long) rawValue;
                }
            }

            // The grade_verbosity field is the value held in phonetics from here on.
            if(values.containsKey("grade_verbosity")) {
                Object rawValue = values.get("grade_verbosity");

                if (rawValue instanceof Double) {
                    phonetics = (double) rawValue;
                }
                else if (rawValue instanceof Long) {
                    phonetics = (long) rawValue;
                }
            }

            if(values.containsKey("grade_comprehension")) {
                Object rawValue = values.get("grade_comprehension");

                if (rawValue instanceof Double) {
                    comprehension = (double) rawValue;
                }
                else if (rawValue instanceof Long) {
                    comprehension = (long) rawValue;
                }
            }

            // A stored proficiency_score is used as the score and no grade weighting runs. A
            // fractional score is truncated, so 82.7 becomes 82.
            if(values.containsKey("proficiency_score")) {
                Object rawValue = values.get("proficiency_score");

                if(rawValue instanceof Double) {
                    trip.altitude = (int)(double)rawValue;
                }
                else if(rawValue instanceof Long) {
                    trip.altitude = (int)(long)rawValue;
                }
            }
            else {
                // This is true when all four core grades are present (pauses or delay counting as
                // one) or when comprehension was graded. It picks the fixed 70/15/10/5 weights
                // over even reweighting, and it is only consulted for version 2 and later.
                boolean oldMetricGrading = (accuracy > 0 && rate > 0 && (pauses > 0 || delay > 0) && phonetics > 0) || comprehension > -1;

                // backward compatibility for older metrics that are not scaled based on new metrics version
                if(version < 2) {
                    // Version 1 grades may be raw percentages. A grade above its cap is rescaled
                    // from 0-100 onto the cap, and a grade at or below the cap is taken as already
                    // scaled. Example: accuracy 90 becomes 63, rate 80 becomes 12, pauses 50
                    // becomes 5 and verbosity 60 becomes 3, for a score of 83. Pauses and delay
                    // are both added here, and comprehension is ignored.
                    if(accuracy > 70) {
                        accuracy = (accuracy / 100) * 70;
                    }

                    if(rate > 15) {
                        rate = (rate / 100) * 15;
                    }

                    if(pauses > 10) {
                        pauses = (pauses / 100) * 10;
                    }

                    if(delay > 10) {
                        delay = (delay / 100) * 10;
                    }

                    if(phonetics > 5) {
                        phonetics = (phonetics / 100) * 5;
                    }

                    trip.altitude = (int)Math.round((accuracy > 0 ? accuracy : 0) +
                            (rate > 0 ? rate : 0) +
                            ((pauses > 0) ? pauses : 0) +
                            ((delay > 0) ? delay : 0) +
                            (phonetics > 0 ? phonetics : 0));
                }
                // when comprehension is graded it shares the accuracy weight
                else if(oldMetricGrading) {
                    // Each term is rounded on its own. With accuracy 90, rate 80, pauses 50 and
                    // verbosity 60 the score is 63 + 12 + 5 + 3 = 83. Adding comprehension 80
                    // changes the accuracy share to round(31.5) = 32 and adds 28, giving 32 + 12 +
                    // 5 + 3 + 28 = 80.
                    if(accuracy > 0 && comprehension == -1) {
                        trip.altitude += (int)Math.round(accuracy * 0.7);
                    }
                    else if(comprehension > -1) {
                        // comprehension and accuracy each take half of the accuracy weight
                        trip.altitude += (int)Math.round(accuracy * 0.35);
                    }

                    if(rate > 0) {
                        trip.altitude += (int)Math.round(rate * 0.15);
                    }

                    // Pauses and delay share one 10% slot. Delay is used only when pauses is not
                    // above zero.
                    if(pauses > 0) {
                        trip.altitude += (int)Math.round(pauses * 0.1);
                    }
                    else if(delay > 0) {
                        trip.altitude += (int)Math.round(delay * 0.1);
                    }

                    if(phonetics > 0) {
                        trip.altitude += (int)Math.round(phonetics * 0.05);
                    }

                    if(comprehension > -1) {
                        trip.altitude += (int)Math.round(comprehension * 0.35);
                    }
                }
                else {
                    // grades must be reweighted based on the grading criteria that were set
                    int totalGrades = (accuracy > 0 ? 1 : 0) +
                            (rate > 0 ? 1 : 0) +
                            ((pauses > 0 || delay > 0) ? 1 : 0) +
                            (phonetics > 0 ? 1 : 0);

                    // Each grade present gets an equal share. Example: with only accuracy 90 and
                    // rate 60, totalGrades is 2 and the score is 45 + 30 = 75. A share is added
                    // only when its grade is above zero, so the divisor is at least 1 whenever a
                    // share is used, and with no grades the score stays 0.
                    if(accuracy > 0) {
                        trip.altitude += (int)Math.round(accuracy * (1.0 / totalGrades));
                    }

                    if(rate > 0) {
                        trip.altitude += (int)Math.round(rate * (1.0 / totalGrades));
                    }

                    if(pauses > 0) {
                        trip.altitude += (int)Math.round(pauses * (1.0 / totalGrades));
                    }
                    else if(delay > 0) {
                        trip.altitude += (int)Math.round(delay * (1.0 / totalGrades));
                    }

                    if(phonetics > 0) {
                        trip.altitude += (int)Math.round(phonetics * (1.0 / totalGrades));
                    }

                    if(comprehension > 0) {
                        trip.altitude += (int)Math.round(comprehension * ((1.0 / totalGrades)));
                    }
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return trip;
    }

    /**
     * Returns null unless the store knows the assignment. An existing assignmentStats entry is reused,
     * so attempts for the same id accumulate across documents. Its uuid is set to the parentId of
     * the first matching Assignment.
     */
    private FlightPlan findMetricByAssignment(UUID assignmentId) {
        // A record that holds only the id is passed to the content search. Only whether the result
        // is empty is used to decide if the assignment is known.
        AirportRecord v = new AirportRecord();
        v.guid = assignmentId;

        ArrayList existingMetrics = PlaneEnglish.contentManager.getContent().search(v);

        if(!existingMetrics.isEmpty()) {
            FlightPlan flightPlan = (FlightPlan) PlaneEnglish.assignmentStats.get(assignmentId);

            if(flightPlan == null) {
                flightPlan = new FlightPlan();
            }

            // The first result is cast to Assignment. If it is another type, the
            // ClassCastException reaches parseMetric's catch, and that method returns null.
            flightPlan.uuid = ((Assignment)existingMetrics.get(0)).parentId;

            return flightPlan;
        }

        return null;
    }

    /**
     * Never returns null. A description not yet in flyStats gets a fresh FlightPlan, which the
     * caller stores.
     */
    private FlightPlan findMetricByDescription(String description) {
        FlightPlan flightPlan = (FlightPlan) PlaneEnglish.flyStats.get(description);

        if(flightPlan == null) {
            flightPlan = new FlightPlan();
        }

        return flightPlan;
    }

    /**
     * Folds one assignment attempt into the FlightPlan for its assignment_id and returns it for
     * reloadMetrics to store. The score comes from parentTrip.altitude, so parseAssignment must
     * already have run on the same document. In the plan, endTime sums durations in seconds,
     * counts[0] counts attempts, queues[0] lists each score in the order documents arrive, and
     * distance keeps the best score.
     */
    private FlightPlan parseMetric(QueryDocumentSnapshot document, Trip parentTrip) {
        try {
            Map<String, Object> values = document.getData();
            UUID assignmentId = null;

            if(values.containsKey("assignment_id")) {
                assignmentId = UUID.fromString(values.get("assignment_id").toString());

                // developer debugging
                if(assignmentId.toString().equalsIgnoreCase("17fcd9a9-aa03-467d-a0f9-5fe44647c203")) {
                    System.out.println();
                }

                // duration stays 0 when duration_sec is absent or of another type, so such an
                // attempt adds nothing to endTime.
                long duration = 0;
                FlightPlan flightPlan;

                if(values.containsKey("duration_sec")) {
                    try {
                        Object rawValue = values.get("duration_sec");

                        if(rawValue instanceof Long) {
                            duration = (long)rawValue;
                        }
                        else if(rawValue instanceof Double) {
                            duration = (long)(double)rawValue;
                        }
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }

                flightPlan = findMetricByAssignment(assignmentId);

                // When the store has no such assignment, each document gets a new FlightPlan, so
                // only the last attempt for that id stays in assignmentStats.
                if(flightPlan == null) {
                    flightPlan = new FlightPlan();
                }

                // This overwrites rather than sums. The plan ends up holding the completion time,
                // in milliseconds, of the last document processed, with the sub-second part
                // dropped.
                if(values.containsKey("completion_time")) {
                    if (values.get("completion_time") instanceof Timestamp) {
                        Timestamp completionTime = (Timestamp) values.get("completion_time");

                        flightPlan.duration = completionTime.getSeconds() * 1000;
                    }
                }

                // associating the number of attempts required to complete an assignment with the metric for that assignment
                if(values.containsKey("attempts_required")) {
                    // Both Integer and Long values are accepted. Each document overwrites
                    // priority, so the last one read sets it.
                    if(values.get("attempts_required") instanceof Integer) {
                        flightPlan.priority = (int)values.get("attempts_required");
                    }

                    if(values.get("attempts_required") instanceof Long) {
                        flightPlan.priority = (int)(long)values.get("attempts_required");
                    }
                }

                flightPlan.endTime += duration;
                flightPlan.counts[0] += 1;         // tracking the number of attempts to complete
                flightPlan.queues[0].add(parentTrip.altitude);

                // if we found a higher score - note in the distance property
                if(parentTrip.altitude > flightPlan.distance) {
                    flightPlan.distance = parentTrip.altitude;
                }

                return flightPlan;
            }

            // metrics not referencing an assignment ID
            return null;
        }
        catch(Exception e) {
            // Any failure, including an unexpected result type from findMetricByAssignment, is
            // printed and null is returned, so reloadMetrics stores nothing for this document. The
            // Trip has already been added to assignmentHistory by that point.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Folds one description-keyed attempt into the FlightPlan held in flyStats. It accumulates
     * like parseMetric, but the score is computed here and comprehension plays no part in it.
     * Returns null if assignment_description is missing or parsing throws.
     */
    private FlightPlan parseDescriptionMetric(QueryDocumentSnapshot document) {
        try {
            Map<String, Object> values = document.getData();

            if(values.containsKey("assignment_description")) {
                String description = values.get("assignment_description").toString();
                double accuracy, rate, pauses, delay, phonetics;
                // The plan is taken from flyStats and changed in place. Fields set below therefore
                // stay changed even if a later step throws and null is returned.
                FlightPlan flightPlan = findMetricByDescription(description);

                if(values.containsKey("assignment_module")) {
                    try {
                        // assignment_module must match a FlightRules name exactly, with no case
                        // change. An unknown name or a null value leaves rules as it was.
                        flightPlan.rules = FlightPlan.FlightRules.valueOf(values.get("assignment_module").toString());
                    }
                    catch(Exception e) {
                    }
                }

                long duration = 0;

                if(values.containsKey("duration_sec")) {
                    try {
                        Object rawValue = values.get("duration_sec");

                        if(rawValue instanceof Long) {
                            duration = (long)rawValue;
                        }
                        else if(rawValue instanceof Double) {
                            duration = (long)(double)rawValue;
                        }
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }

                // endTime sums whole-second durations across every attempt that shares this
                // description.
                flightPlan.endTime += duration;

                // the metrics version decides how the grades are scaled
                double version = 1;

                // A missing or non-numeric version counts as 1, which triggers the legacy
                // rescaling below.
                if(values.containsKey("metrics_version")) {
                    Object rawVersion = values.get("metrics_version");

                    if(rawVersion instanceof Double) {
                        version = (double)rawVersion;
                    }
                    else if(rawVersion instanceof Long) {
                        version = (long)rawVersion;
                    }
                }

                accuracy = -1;
                rate = -1;
                pauses = -1;
                delay = -1;
                phonetics = -1;

                if(values.containsKey("grade_accuracy")) {
                    Object rawValue = values.get("grade_accuracy");

                    if(rawValue instanceof Double) {
                        accuracy = (double) rawValue;
                    }
                    else if(rawValue instanceof Long) {
                        accuracy = (long) rawValue;
                    }
                }
                if(values.containsKey("grade_rate")) {
                    Object rawValue = values.get("grade_rate");

                    if(rawValue instanceof Double) {
                        rate = (double) rawValue;
                    }
                    else if(rawValue instanceof Long) {
                        rate = (long) rawValue;
                    }
                }
                if(values.containsKey("grade_pauses")) {
                    Object rawValue = values.get("grade_pauses");

                    if(rawValue instanceof Double) {
                        pauses = (double) rawValue;
                    }
                    else if(rawValue instanceof Long) {
                        pauses = (long) rawValue;
                    }
                }
                if(values.containsKey("grade_delay")) {
                    Object rawValue = values.get("grade_delay");

                    if(rawValue instanceof Double) {
                        delay = (double) rawValue;
                    }
                    else if(rawValue instanceof Long) {
                        delay = (long) rawValue;
                    }
                }
                if(values.containsKey("grade_verbosity")) {
                    Object rawValue = values.get("grade_verbosity");

                    if(rawValue instanceof Double) {
                        phonetics = (double) rawValue;
                    }
                    else if(rawValue instanceof Long) {
                        phonetics = (long) rawValue;
                    }
                }

                // difficulty has to be stored as a Long, which is how uploadMetric writes it. Any
                // other type makes the cast throw, and null is returned after endTime has already
                // been increased. startTime keeps the difficulty of the latest attempt.
                if(values.containsKey("difficulty")) {
                    flightPlan.startTime = (long)values.get("difficulty");
                }

                // trackScore stays 0 when no score can be derived, and that 0 is still recorded as
                // an attempt.
                int trackScore = 0;

                if(values.containsKey("proficiency_score")) {
                    Object rawValue = values.get("proficiency_score");

                    if(rawValue instanceof Double) {
                        trackScore = (int)(double)rawValue;
                    }
                    else if(rawValue instanceof Long) {
                        trackScore = (int)(long)rawValue;
                    }
                }
                else {
                    // Unlike parseAssignment, all four core grades are required here and
                    // comprehension is never read. Example: accuracy 90, rate 80, pauses 50 and
                    // verbosity 60 score 63 + 12 + 5 + 3 = 83.
                    boolean oldMetricGrading = accuracy > 0 && rate > 0 && (pauses > 0 || delay > 0) && phonetics > 0;

                    // backward compatibility for older metrics that are not scaled based on new metrics version
                    if(version < 2) {
                        // This is the same version 1 rule as in parseAssignment. A grade above its
                        // cap (70, 15, 10 or 5) is mapped from 0-100 onto that cap, and pauses and
                        // delay are both added.
                        if(accuracy > 70) {
                            accuracy = (accuracy / 100) * 70;
                        }

                        if(rate > 15) {
                            rate = (rate / 100) * 15;
                        }

                        if(pauses > 10) {
                            pauses = (pauses / 100) * 10;
                        }

                        if(delay > 10) {
                            delay = (delay / 100) * 10;
                        }

                        if(phonetics > 5) {
                            phonetics = (phonetics / 100) * 5;
                        }

                        trackScore = (int)Math.round((accuracy > 0 ? accuracy : 0) +
                                (rate > 0 ? rate : 0) +
                                ((pauses > 0) ? pauses : 0) +
                                ((delay > 0) ? delay : 0) +
                                (phonetics > 0 ? phonetics : 0));
                    }
                    else if(oldMetricGrading) {
                        if(accuracy > 0) {
                            trackScore = (int)Math.round(accuracy * 0.7);
                        }

                        if(rate > 0) {
                            trackScore += (int)Math.round(rate * 0.15);
                        }

                        if(pauses > 0) {
                            trackScore += Math.round(pauses * 0.1);
                        }
                        else if(delay > 0) {
                            trackScore += Math.round(delay * 0.1);
                        }

                        if(phonetics > 0) {
                            trackScore += (int)Math.round(phonetics * 0.05);
                        }
                    }
                    else {
                        // grades must be reweighted based on the grading criteria that were set
                        int totalGrades = (accuracy > 0 ? 1 : 0) +
                                (rate > 0 ? 1 : 0) +
                                ((pauses > 0 || delay > 0) ? 1 : 0) +
                                (phonetics > 0 ? 1 : 0);

                        // Grades present get equal shares. Example: only rate 60 and verbosity 40
                        // gives totalGrades 2 and a score of 30 + 20 = 50. Pauses and delay again
                        // count as one grade, with pauses taken first.
                        if(accuracy > 0) {
                            trackScore = (int)Math.round(accuracy * (1.0 / totalGrades));
                        }

                        if(rate > 0) {
                            trackScore += (int)Math.round(rate * (1.0 / totalGrades));
                        }

                        if(pauses > 0) {
                            trackScore += Math.round(pauses * (1.0 / totalGrades));
                        }
                        else if(delay > 0) {
                            trackScore += Math.round(delay * (1.0 / totalGrades));
                        }

                        if(phonetics > 0) {
                            trackScore = (int)Math.round(phonetics * (1.0 / totalGrades)) + trackScore;
                        }
                    }
                }

                // Both branches leave counts[0] one higher than it was.
                if(flightPlan.counts[0] == 0) {
                    flightPlan.counts[0] = 1;
                }
                else {
                    flightPlan.counts[0] += 1;     // tracking the number of attempts to complete
                }

                // As in parseMetric, queues[0] gets this attempt's score and distance keeps the
                // highest score seen.
                flightPlan.queues[0].add(trackScore);

                // if we found a higher score - note in the distance property
                if(trackScore > flightPlan.distance) {
                    flightPlan.distance = trackScore;
                }

                return flightPlan;
            }

        }
        catch(Exception e) {
            // The failure is printed and null is returned, so reloadMetrics skips its put. A plan
            // already in flyStats keeps whatever was changed before the failure.
            e.printStackTrace();
        }

        return null;
    }

    /** Answers reloadMetrics on its handler: whether the metrics were loaded. */
    private static void reportMetrics(Handler handler, boolean success) {
        Message handlerMessage = handler.obtainMessage();
        Bundle messageData = new Bundle();

        messageData.putBoolean("success", success);
        // Both loaders send the same message keys, so the state value is what tells the handler
        // which load this reply belongs to.
        messageData.putSerializable("state", AndroidContentManager.UpdateState.METRICS);
        handlerMessage.setData(messageData);
        handler.sendMessage(handlerMessage);
    }

    /**
     * Replaces the in-memory progress. It clears assignmentHistory, assignmentStats and flyStats, rebuilds
     * them from the user's non-deleted ARSim metrics and reports on the handler with "success" and
     * state METRICS. The maps stay empty until the query completes.
     */
    public void reloadMetrics(Handler handler) {
        try {
            // If the query later fails, nothing refills these maps, so the in-memory progress
            // stays empty until a reload succeeds.
            if(PlaneEnglish.assignmentHistory != null) {
                PlaneEnglish.assignmentHistory.clear();
            }

            if(PlaneEnglish.assignmentStats != null) {
                PlaneEnglish.assignmentStats.clear();
            }

            if(PlaneEnglish.flyStats != null) {
                PlaneEnglish.flyStats.clear();
            }

            // If an exception is thrown before the query is issued, such as when there is no
            // current user, it is printed and the handler is told the load failed.
            firestore.collection("metrics")
                    .whereEqualTo("user_id", PlaneEnglish.currentUser.getUid())
                    .whereEqualTo("product", "ARSim")
                    .whereEqualTo("deleted", false)
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(Task<QuerySnapshot> task) {
                            // The deleted == false filter on this query is what hides documents
                            // that deleteMetrics has marked.
                            if (task.isSuccessful()) {
                                int recordCount = 0;

                                // Each existing document takes at most one path. With
                                // assignment_id it goes to assignmentHistory and assignmentStats;
                                // otherwise it goes to flyStats when assignment_description is
                                // present. Documents with neither field are counted but otherwise
                                // ignored.
                                for (QueryDocumentSnapshot document : task.getResult()) {
                                    if (document != null && document.exists() == true) {
                                        Map<String, Object> documentData = document.getData();
                                        recordCount++;

                                        UUID assignmentId = null;
                                        String description = null;

                                        if(documentData.containsKey("assignment_id")) {
                                            assignmentId = UUID.fromString(documentData.get("assignment_id").toString());
                                        }

                                        if(assignmentId != null) {
                                            Trip parentTrip = parseAssignment(document);

                                            if(parentTrip != null) {
                                                // The Trip is added even if parseMetric fails
                                                // afterwards, so assignmentHistory can hold attempts
                                                // that have no entry in assignmentStats.
                                                PlaneEnglish.assignmentHistory.add(parentTrip);

                                                FlightPlan flightPlan = parseMetric(document, parentTrip);

                                                if(flightPlan != null) {
                                                    // all non-unique metrics for assignments are compiled into the progress map keyed by assignment uuid
                                                    PlaneEnglish.assignmentStats.put(assignmentId, flightPlan);
                                                }
                                            }
                                        }
                                        else {
                                            if(documentData.containsKey("assignment_description")) {
                                                description = documentData.get("assignment_description").toString();
                                            }

                                            if(description != null) {
                                                // A plan already in flyStats was updated in place.
                                                // The put matters for descriptions seen for the
                                                // first time.
                                                FlightPlan flightPlan = parseDescriptionMetric(document);

                                                if(flightPlan != null) {
                                                    PlaneEnglish.flyStats.put(description, flightPlan);
                                                }
                                            }
                                        }


                                    }
                                }

                                // The last-loaded time is written only after a successful query.
                                // apply commits it in the background.
                                SharedPreferences.Editor editor = preferences.edit();

                                editor.putLong(context.getString(R.string.PREF_LAST_LOADED_METRICS), System.currentTimeMillis());

                                editor.apply();

                                // The logged count includes every existing document, even those
                                // that neither path accepted.
                                AppLogger.log(logTag, String.format("Reloaded %d metrics!", recordCount));

                                reportMetrics(handler, true);
                            }
                            else {
                                AppLogger.log(logTag, "Error getting documents: " + task.getException());

                                reportMetrics(handler, false);
                            }
                        }
                    });
        }
        catch(Exception e) {
            e.printStackTrace();

            reportMetrics(handler, false);
        }
    }

    /**
     * Loads the global auto-correction threshold into preferences and per-keyword tolerances into
     * SpeechState.wordTolerances, then reports with state GLOBAL_WORD_TOLERANCES. A failure before the
     * query also sends success false.
     */
    public void loadWordTolerances(Handler handler) {
        try {
            // Both string arrays are read once here and captured by the callback. Their entries
            // decide which per-level and per-language fields are looked up in each tolerance
            // document.
            String[] proficiencyLevels = context.getResources().getStringArray(R.array.signup_english_proficiencies);
            String[] languageList = context.getResources().getStringArray(R.array.signup_languages);

            firestore.collection("word_recognition_tolerances")
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                for (QueryDocumentSnapshot document : task.getResult()) {
                                    if (document != null && document.exists() == true) {
                                        try {
                                            Map<String, Object> documentData = document.getData();

                                            // The document with this id holds the global
                                            // threshold. Every other document is treated as a
                                            // per-keyword tolerance.
                                            if (document.getId().equals("auto_correction_tolerance")) {
                                                SharedPreferences.Editor editor = preferences.edit();

                                                if(documentData.containsKey("correction_count_threshold")) {
                                                    // The value must be a Long. Any other type makes the
                                                    // cast throw, the catch below skips the document,
                                                    // and the threshold preference stays as it was.
                                                    editor.putLong(context.getString(R.string.PREF_GLOBAL_AUTO_CORRECTION_THRESHOLD_KEY), (long)documentData.get("correction_count_threshold"));
                                                }

                                                editor.apply();
                                            }
                                            else {
                                                // parsing individual word thresholds
                                                NamedTally globalTolerance = null;

                                                // A document without a keyword produces no tolerance
                                                // and is skipped.
                                                if(documentData.containsKey("keyword")) {
                                                    globalTolerance = new NamedTally(documentData.get("keyword").toString());
                                                }

                                                if(globalTolerance != null) {
                                                    for (String proficiency : proficiencyLevels) {
                                                        // The field is looked up under SpokenText.lowerCase
                                                        // of the array entry, but the count is stored under
                                                        // the unchanged entry, so lookups in the tally must
                                                        // use the array text.
                                                        String fieldName = SpokenText.lowerCase(proficiency);

                                                        if (documentData.containsKey(fieldName)) {
                                                            // Each count must be stored as a Long. Any other
                                                            // type aborts this document through the catch below.
                                                            globalTolerance.putCount(proficiency, (long) documentData.get(fieldName));
                                                        }
                                                    }

                                                    for (String language : languageList) {
                                                        String fieldName = SpokenText.lowerCase(language);

                                                        if(documentData.containsKey(fieldName)) {
                                                            globalTolerance.putCount(language, (long)documentData.get(fieldName));
                                                        }
                                                    }

                                                    // Tolerances are keyed by keyword, so a later
                                                    // document with the same keyword replaces an earlier
                                                    // one. This method never clears the map, so keywords
                                                    // from an earlier load remain.
                                                    SpeechState.wordTolerances.put(globalTolerance.getName(), globalTolerance);
                                                }
                                            }
                                        } catch (Exception e) {
                                            // A bad field skips only this document, and the load
                                            // still reports success.
                                            continue;
                                        }
                                    }
                                }

                                // Success is reported once every document has been visited,
                                // however many were skipped.
                                Message handlerMessage = handler.obtainMessage();
                                Bundle messageData = new Bundle();

                                messageData.putBoolean("success", true);
                                messageData.putSerializable("state", AndroidContentManager.UpdateState.GLOBAL_WORD_TOLERANCES);
                                handlerMessage.setData(messageData);
                                handler.sendMessage(handlerMessage);
                            }
                            else {
                                AppLogger.log(logTag, "Error getting documents: " + task.getException());

                                Message handlerMessage = handler.obtainMessage();
                                Bundle messageData = new Bundle();

                                messageData.putBoolean("success", false);
                                messageData.putSerializable("state", AndroidContentManager.UpdateState.GLOBAL_WORD_TOLERANCES);
                                handlerMessage.setData(messageData);
                                handler.sendMessage(handlerMessage);
                            }
                        }
                    });
        }
        catch(Exception e) {
            // Reached when reading the arrays or building the query throws. The handler then gets
            // the same failure reply as a failed query.
            e.printStackTrace();

            Message handlerMessage = handler.obtainMessage();
            Bundle messageData = new Bundle();

            messageData.putBoolean("success", false);
            messageData.putSerializable("state", AndroidContentManager.UpdateState.GLOBAL_WORD_TOLERANCES);
            handlerMessage.setData(messageData);
            handler.sendMessage(handlerMessage);
        }
    }

    /*
     * Marks all metrics of the user as deleted instead of removing the documents.
     */
    public void deleteMetrics(final Handler handler) {
        // This query has no deleted filter, so documents that are already marked are updated
        // again.
        final CollectionReference collectionReference = firestore.collection("metrics");

        collectionReference
                .whereEqualTo("user_id", PlaneEnglish.currentUser.getUid())
                .whereEqualTo("product", "ARSim")
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if(task.isSuccessful()) {
                            // One shared update map that sets deleted to true is sent for each
                            // document. The deleted == false filter in reloadMetrics then leaves
                            // those documents out.
                            Map<String, Object> updateRecord = new HashMap<>();

                            updateRecord.put("deleted", true);

                            for(QueryDocumentSnapshot userMetric : task.getResult()) {
                                // Each update is issued without waiting for or checking its
                                // result. Success is therefore reported once the updates are sent,
                                // not once they are written.
                                collectionReference.document(userMetric.getId()).update(updateRecord);
                            }

                            Message handlerMessage = handler.obtainMessage();
                            Bundle messageData = new Bundle();

                            // Unlike the loaders' replies, this message carries no state key.
                            messageData.putBoolean("success", true);
                            handlerMessage.setData(messageData);
                            handler.sendMessage(handlerMessage);
                        }
                        else {
                            Message handlerMessage = handler.obtainMessage();
                            Bundle messageData = new Bundle();

                            messageData.putBoolean("success", false);
                            handlerMessage.setData(messageData);
                            handler.sendMessage(handlerMessage);
                        }
                    }
                });
    }

    /**
     * Builds one metrics document for a finished assignment and adds it to the "metrics"
     * collection. The result is only logged, and the caller is not told. Values in metrics must
     * have the exact types cast below (Integer, Date, Double[], HashSet, HashMap, ArrayList; the
     * times any Number). A mismatch throws, and the outer catch drops the whole upload.
     */
    public void uploadMetric(Assignment assignment, ScenarioState scenarioState, HashMap metrics) {
        try {
            CollectionReference metricStore = firestore.collection("metrics");
            HashMap<String, Object> assignmentMetrics = new HashMap<>();
            Map settings = SpeechState.userProfile;
            String user = PlaneEnglish.currentUser.getUid();
            Date startTime = null;
            Date completionTime = null;
            String flightMode = Assignment.FlightMode.UNKNOWN.toString();

            // fields identifying the user and the product
            assignmentMetrics.put("user_id", user);
            assignmentMetrics.put("product", "ARSim");
            assignmentMetrics.put("deleted", false);

            // The profile is read only for the e-mail. A missing profile or Email entry is
            // printed, and the user_email field is left out.
            try {
                assignmentMetrics.put("user_email", settings.get("Email").toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // preparing assignment metrics data fields
            for(Map.Entry<String, User> channel : (Set<Map.Entry<String, User>>) PlaneEnglish.contentManager.getContent().getGroups().entrySet()) {
                // The mode is the role of a group that lists a token whose uuid equals the
                // assignment's parentId. The break ends only that group's scan, so if several
                // groups match, the last one visited decides. With no match, the mode stays
                // UNKNOWN.
                if(channel.getValue() != null && channel.getValue().tokens != null) {
                    for(Navaid module : (ArrayList<Navaid>) channel.getValue().tokens) {
                        if(module.uuid.equals(assignment.parentId)) {
                            flightMode = channel.getValue().role;
                            break;
                        }
                    }
                }
            }
            assignmentMetrics.put("assignment_mode", flightMode);

            if(metrics.containsKey("difficulty")) {
                // difficulty must be an Integer. It is written as a long, the type that
                // parseDescriptionMetric's cast expects when it reads the value back.
                Integer difficulty = (Integer)metrics.get("difficulty");

                assignmentMetrics.put("difficulty", (long)difficulty.intValue());
            }

            String moduleName = null;

            // This repeats the search above, but the outer break stops at the first match, so here
            // the first matching group supplies the module name (the token's icao). When nothing
            // matches, null is written.
            for(String channel : (Set<String>) PlaneEnglish.contentManager.getContent().getGroups().keySet()) {
                if(PlaneEnglish.contentManager.getContent().getGroup(channel) == null || PlaneEnglish.contentManager.getContent().getGroup(channel).tokens == null) {
                    continue;
                }

                for(Navaid navaid : (ArrayList<Navaid>) PlaneEnglish.contentManager.getContent().getGroup(channel).tokens) {
                    if(navaid.uuid.equals(assignment.parentId)) {
                        moduleName = navaid.icao;
                        break;
                    }
                }

                if(moduleName != null) {
                    break;
                }
            }

            // FLY attempts get no assignment_id, so reloadMetrics sends them to flyStats. Their
            // key is a description made of the departure and destination ICAO ids joined by " - ",
            // and the module comes from the scenario's pending value.
            if(flightMode.equals(Assignment.FlightMode.FLY.toString())) {
                assignmentMetrics.put("assignment_module", scenarioState.getPending().toString());
                assignmentMetrics.put("assignment_description", String.format("%s - %s", scenarioState.getFromAirport().icaoId, scenarioState.getToAirport().icaoId));
            }
            else {
                // Other modes write assignment_id and assignment_name, which parseAssignment reads
                // back as the Trip's uuid and aircraft. assignment_lesson becomes the Trip's
                // arrival.
                assignmentMetrics.put("assignment_id", assignment.id.toString());
                assignmentMetrics.put("assignment_name", assignment.name);
                assignmentMetrics.put("assignment_module", moduleName);
                assignmentMetrics.put("assignment_lesson", assignment.category);
                assignmentMetrics.put("assignment_description", assignment.getInstructorName());
                assignmentMetrics.put("assignment_phraseology_standard", assignment.standard);
            }

            if(metrics.containsKey("start_time")) {
                startTime = (Date)metrics.get("start_time");
            }

            if(metrics.containsKey("completion_time")) {
                completionTime = (Date)metrics.get("completion_time");
            }

            if(metrics.containsKey("avg_response_time")) {
                // The (int) cast on an Object requires an Integer here, while the next three time
                // fields accept any Number and truncate it.
                assignmentMetrics.put("avg_response_time", (int)metrics.get("avg_response_time"));
            }

            if(metrics.containsKey("total_response_time")) {
                assignmentMetrics.put("total_response_time", ((Number) metrics.get("total_response_time")).intValue());
            }

            if(metrics.containsKey("total_speaking_time")) {
                assignmentMetrics.put("total_speaking_time", ((Number) metrics.get("total_speaking_time")).intValue());
            }

            if(metrics.containsKey("avg_speaking_time")) {
                assignmentMetrics.put("avg_speaking_time", ((Number) metrics.get("avg_speaking_time")).intValue());
            }

            if(metrics.containsKey("attempts_required")) {
                // The value must be an Integer. It is read back as a Long into the plan's priority
                // by parseMetric.
                assignmentMetrics.put("attempts_required", (int)metrics.get("attempts_required"));
            }

            if(startTime != null) {
                assignmentMetrics.put("start_time", startTime);
            }

            if(completionTime != null) {
                assignmentMetrics.put("completion_time", completionTime);
            }

            // This field is written only when both dates exist. The millisecond difference is
            // divided as a long, so 95,400 ms gives 95, and taking the absolute value keeps
            // reversed dates positive.
            if(startTime != null && completionTime != null) {
                assignmentMetrics.put("duration_sec", Math.abs(completionTime.getTime() - startTime.getTime()) / 1000);
            }

            // detailed grades for this metric are stored in an array
            if(metrics.containsKey("assignment_grades")) {
                // The grades array uses fixed slots: 0 accuracy, 1 rate, 2 pauses, 3 verbosity, 4
                // comprehension. Only criteria listed on the assignment are written, each
                // truncated toward zero so 87.9 becomes 87, and the array must be long enough for
                // every listed slot. No grade_delay field is written here.
                Double[] grades = (Double[]) metrics.get("assignment_grades");

                for (int i = 0; i < assignment.criteria.length; i++) {
                    switch(assignment.criteria[i]) {
                        case ACCURACY:
                            assignmentMetrics.put("grade_accuracy", (int)(double)grades[0]);
                            break;
                        case RATE:
                            assignmentMetrics.put("grade_rate", (int)(double)grades[1]);
                            break;
                        case PAUSES:
                            assignmentMetrics.put("grade_pauses", (int)(double)grades[2]);
                            break;
                        case VERBOSITY:
                            assignmentMetrics.put("grade_verbosity", (int)(double)grades[3]);
                            break;
                        case COMPREHENSION:
                            assignmentMetrics.put("grade_comprehension", (int)(double)grades[4]);
                            break;
                        default:
                            break;
                    }
                }
            }

            // tail-end calculated fields
            assignmentMetrics.put("proficiency_score", metrics.get("proficiency_score"));
            // The readers treat platform as the Trip's callsign. A metrics_version of 2.0 makes
            // them skip the version 1 rescaling.
            assignmentMetrics.put("platform", "android");
            assignmentMetrics.put("metrics_version", 2.0);       // the version decides how scores are computed when the metric is read back

            // user settings at the time of the metric
            assignmentMetrics.put("settings_speech_rate", preferences.getString(context.getString(R.string.PREF_SPEECH_RATE_KEY), context.getString(R.string.PREF_DEFAULT_SPEECH_RATE_NORMAL)));
            // Each setting falls back to its default resource string when unset, so the field is
            // always present instead of being omitted.
            assignmentMetrics.put("settings_speech_pitch", preferences.getString(context.getString(R.string.PREF_SPEECH_PITCH_KEY), context.getString(R.string.PREF_DEFAULT_SPEECH_PITCH_NORMAL)));
            assignmentMetrics.put("settings_speech_tolerance", preferences.getString(context.getString(R.string.PREF_MATCH_TOLERANCE_KEY), context.getString(R.string.PREF_TOLERANCE_NORMAL)));
            assignmentMetrics.put("settings_speech_sound_effects", preferences.getString(context.getString(R.string.PREF_ATC_EFFECTS_KEY), context.getString(R.string.PREF_ATC_EFFECTS_DEFAULT)));

              // various voices are available to use so retaining the information on which voice was used for this metric with the platform
            assignmentMetrics.put("settings_speech_tts_voice_atc", preferences.getString(context.getString(R.string.PREF_ATC_VOICE_KEY), "unknown"));
            assignmentMetrics.put("settings_speech_tts_voice_pilot", preferences.getString(context.getString(R.string.PREF_PILOT_VOICE_KEY), "unknown"));
            assignmentMetrics.put("settings_phraseology_standard", preferences.getString(context.getString(R.string.PREF_SPEECH_STANDARD_KEY), "FAA"));

            // Stored as the number 1 or 0 rather than as a boolean.
            assignmentMetrics.put("help_enabled", scenarioState.isHoldShort() ? 1 : 0);

            // fromAirport is read back as the Trip's departure. Each airport field is left out
            // when the scenario has no such airport.
            if(scenarioState.getFromAirport() != null) {
                assignmentMetrics.put("fromAirport", scenarioState.getFromAirport().icaoId);
            }

            if(scenarioState.getToAirport() != null) {
                assignmentMetrics.put("toAirport", scenarioState.getToAirport().icaoId);
            }

            if(scenarioState.getAirport() != null) {
                assignmentMetrics.put("enrouteAirport", scenarioState.getAirport().icaoId);
            }

            /*
            * Missed words are uploaded as a comma separated list.
            */
            if(metrics.containsKey("missed_words")) {
                // Words are joined with ", " to match the split in parseAssignment: a set holding
                // ALPHA and BRAVO becomes "ALPHA, BRAVO", in HashSet order. An empty set gives an
                // empty string, and a word that itself contains ", " would be split in two when
                // read back.
                HashSet<String> missedWords = (HashSet<String>)metrics.get("missed_words");
                StringBuilder missedWordsString = new StringBuilder();

                for(String word : missedWords) {
                    missedWordsString.append(word);
                    missedWordsString.append(", ");
                }

                // removing the extra ", "
                if(missedWordsString.length() > 0) {
                    missedWordsString.setLength(missedWordsString.length() - 2);
                }

                assignmentMetrics.put("missed_words", missedWordsString.toString());
            }

            if(metrics.containsKey("user_responses")) {
                // Responses are written only outside FLY mode and only when user_responses is
                // present. Map keys are question indexes, so entry i pairs with
                // expected_response_i.
                HashMap<Integer, String> userResponses = (HashMap<Integer, String>)metrics.get("user_responses");

                if(!flightMode.equals(Assignment.FlightMode.FLY.toString())) {
                    // adding the expected responses
                    for (int i = 0; i < assignment.questions.size(); i++) {
                        String expectedKey = String.format("expected_response_%d", i);

                        try {
                            // Each question must be a FacilityRecord. A failed cast or render
                            // silently leaves out that expected_response key, while a question
                            // with no categories gets "--".
                            if (((FacilityRecord) assignment.questions.get(i)).categories != null && !((FacilityRecord) assignment.questions.get(i)).categories.isEmpty()) {
                                // only the first category is rendered
                                assignmentMetrics.put(expectedKey, SpeechState.engine.render((String[]) ((FacilityRecord) assignment.questions.get(i)).categories.get(0), FacilityRecord.TextVariant.SPOKEN));
                            }
                            else {
                                assignmentMetrics.put(expectedKey, "--");
                            }
                        }
                        catch(Exception e) {
                        }
                    }

                    // adding the student's actual responses
                    for (int i = 0; i < assignment.questions.size(); i++) {
                        try {
                            String userKey = String.format("user_response_%d", i);

                            // Every question index gets a user_response key, set to "--" when the
                            // student gave no answer.
                            if (userResponses.containsKey(i)) {
                                assignmentMetrics.put(userKey, userResponses.get(i));
                            }
                            else {
                                assignmentMetrics.put(userKey, "--");
                            }
                        }
                        catch(Exception e) {
                        }
                    }
                }
            }

            /* uploading the keywords that were auto-corrected */
            ArrayList<Answer> correctedKeys;

            if(metrics.containsKey("corrected_keys")) {
                correctedKeys = (ArrayList<Answer>)metrics.get("corrected_keys");

                ArrayList<HashMap> corrections = new ArrayList<>();

                // Each auto-corrected Answer becomes a map of keyword, hint source name and prior
                // score. An entry that throws, for example one with a null hintSource, is dropped
                // and the others are kept.
                for(Answer intent : correctedKeys) {
                    try {
                        HashMap<String, Object> correction = new HashMap<>();

                        correction.put("keyword", intent.text);
                        correction.put("type", intent.hintSource.toString());
                        correction.put("prior_score", intent.score);

                        corrections.add(correction);
                    }
                    catch(Exception e) {
                        continue;
                    }
                }

                // An empty list is not written, so no corrections field appears in that case.
                if(!corrections.isEmpty()) {
                    assignmentMetrics.put("corrections", corrections);
                }
            }

            // The add runs asynchronously and Firestore generates the document id. The outcome is
            // only logged.
            metricStore
                    .add(assignmentMetrics)
                    .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                        @Override
                        public void onSuccess(DocumentReference documentReference) {
                            AppLogger.log(logTag, String.format("Uploaded metric record %s", documentReference.getId()));
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            AppLogger.log(logTag, String.format("Failed to upload metric record: %s", e.getMessage()));
                        }
                    });
        }
        catch(Exception e) {
            // Any cast or lookup failure above aborts before the add, so nothing at all is
            // uploaded for this attempt.
            e.printStackTrace();
        }
    }
}
