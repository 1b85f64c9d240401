/*
 * Picks a practice assignment and generates a concrete instance of it by calling
 * SpeechState.engine.tryGenerate repeatedly against a ScenarioState. generateAssignment walks a
 * shuffled assignment pool. When the session has no departure airport yet, it tries airports that
 * findCandidateAirports finds from a filter built out of the assignment's tags and history.
 * generateFlyModeAssignment instead starts from the session's airport and a set of lesson ids, and
 * narrows the lessons with filterByTags against that airport's aliases. Candidate lists are
 * consumed from the front as each entry fails, and the first non-null generation is returned, or
 * null once everything is exhausted.
 */
package llc.planeenglish.planeenglish.Data;

import app.model.Airport;
import app.model.Assignment;
import app.model.AirportRecord;
import app.model.DownloadState;
import app.model.ScenarioState;
import app.model.SearchFilter;
import app.model.Variable;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import llc.planeenglish.planeenglish.PlaneEnglish;
import llc.planeenglish.planeenglish.R;

import app.generator.SpeechState;

public class AssignmentGenerator {
    /**
     * Tag passed to AppLogger for every progress message written by the generation methods.
     */
    private final String logTag = "AIM";
    private final int maxAttempts = 20;
    private Context context;
    private Random random = new Random(System.currentTimeMillis());
    /**
     * Opened in the constructor and read by generateFlyModeAssignment for the speech phrasing
     * standard.
     */
    private SharedPreferences preferences;

    /**
     * Initializes generator with supplied context.
     * @param ctx Runtime context.
     */
    public AssignmentGenerator(Context ctx) {
        // stash context
        context = ctx;

        // stash user preferences
        preferences = context.getSharedPreferences(context.getString(R.string.PE_PREFERENCES),Context.MODE_PRIVATE);
    }

    /**
     * Builds a space-separated list of an airport's aliases or an assignment's assigned tags for
     * log lines, with a space after each entry, so "KSFO" and "SFO" give "KSFO SFO "; any other
     * object gives an empty string.
     */
    private String joinClassTags(Object obj) {
        StringBuilder builder = new StringBuilder();
        Iterator iterator;
        if (obj instanceof Airport) {
            iterator = ((Airport)obj).aliases.iterator();

            while(iterator.hasNext()) {
                String id1 = (String)iterator.next();
                builder.append(id1 + " ");
            }
        } else if (obj instanceof Assignment) {
            iterator = ((Assignment)obj).assigned.iterator();

            while(iterator.hasNext()) {
                String id = (String)iterator.next();
                builder.append(id + " ");
            }
        }

        return builder.toString();
    }

    /**
     * Builds a SearchFilter from the assignment and returns the matching airports in random order;
     * only airports in the AVAILABLE or DOWNLOADED state are included, and the assignment's own
     * assigned tags are required.
     */
    private ArrayList findCandidateAirports(Assignment assn) {
        SearchFilter filter = new SearchFilter();
        filter.includeNames.add(DownloadState.AVAILABLE);
        filter.includeNames.add(DownloadState.DOWNLOADED);
        if (assn.assigned != null && !assn.assigned.isEmpty()) {
            filter.includeTags.addAll(assn.assigned);
        }

        // For an assignment that belongs to the content group "IFR", airports carrying the "ifr"
        // tag are excluded from the candidates.
        boolean isIFR = assn.hasMember(PlaneEnglish.contentManager.getContent().getGroup("IFR"));
        if (isIFR) {
            filter.excludeTags.add("ifr");
        }

        if (assn.airport != null && !assn.airport.isEmpty()) {
            filter.excludeTags.add(assn.airport);
        }

        // Each history key is looked up in the assignment's cache, and any Variable whose params
        // hold a String[] under "feature_types" adds those strings to the filter's ranges; keys
        // holding other values are skipped.
        if (assn.history != null && !assn.history.isEmpty()) {
            Iterator historyIterator = assn.history.iterator();

            while(historyIterator.hasNext()) {
                String key = (String)historyIterator.next();
                Object value = assn.cache.get(key);
                if (value instanceof Variable && ((Variable)value).getParams() != null && ((Variable)value).getParams().containsKey("feature_types")) {
                    HashMap ftypeMap = ((Variable)value).getParams();
                    if (ftypeMap.containsKey("feature_types")) {
                        Object featureTypes = ftypeMap.get("feature_types");
                        if (featureTypes instanceof String[]) {
                            filter.ranges.addAll(Arrays.asList((String[])featureTypes));
                        }
                    }
                }
            }
        }

        ArrayList airports = PlaneEnglish.contentManager.findAirports(filter);
        // Shuffling makes generateAssignment try airports in a different order on each call.
        Collections.shuffle(airports);
        return airports;
    }

    /**
     * Shuffles the caller's pool in place and removes assignments from it as they fail, so the
     * list is consumed; returns null when no assignment yields a generation.
     */
    public Assignment generateAssignment(ArrayList<Assignment> pool, ScenarioState session) {
        Collections.shuffle(pool);

        while(!pool.isEmpty()) {
            Assignment asn = pool.get(0);
            // Tries per airport are capped at 20: a maxScore of 5 allows 5 tries, a maxScore of 35
            // allows 20, and a maxScore of 0 or less allows none.
            int maxTries = asn.maxScore < 20 ? asn.maxScore : 20;
            AppLogger.log(logTag, String.format("Beginning normal assignment generation with %s [Class %s]", asn.notes, joinClassTags(asn)));
            if (session.getFromAirport() == null) {
                ArrayList aps = findCandidateAirports(asn);

                while(!aps.isEmpty()) {
                    // The candidate is stored on the session before tryGenerate is called, because
                    // the engine receives the departure airport through the session.
                    session.setFromAirport((Airport)aps.get(0));
                    AppLogger.log(logTag, String.format("Trying random fromAirport %s [Class %s]", session.getFromAirport().ident, joinClassTags(session.getFromAirport())));

                    for(int attempt = 0; attempt < maxTries; ++attempt) {
                        Assignment generated = SpeechState.engine.tryGenerate(asn, session);
                        if (generated != null) {
                            AppLogger.log(logTag, String.format("Assignment %s (%s) succeeded generation!", generated.id, generated.name));
                            return generated;
                        }
                    }

                    aps.remove(0);
                }

                // Clearing the airport after every candidate has failed lets the next assignment
                // in the pool search for its own airports instead of reusing the last one tried.
                session.setFromAirport(null);
            } else {
                // A departure airport already on the session is kept fixed, and only the
                // assignment changes between rounds.
                AppLogger.log(logTag, String.format("Requested fromAirport is %s [Class %s]", session.getFromAirport().ident, joinClassTags(session.getFromAirport())));

                for(int attempt = 0; attempt < maxTries; ++attempt) {
                    Assignment generated = SpeechState.engine.tryGenerate(asn, session);
                    if (generated != null) {
                        return generated;
                    }
                }
            }

            pool.remove(0);
        }

        return null;
    }

    /**
     * Resolves lesson ids to assignments, keeps those tagged with one of the session airport's
     * aliases, and tries each up to maxScore times; the session must already have a departure
     * airport and at least one lesson must resolve, because the log line reads both.
     */
    public Assignment generateFlyModeAssignment(ArrayList<UUID> pool, ScenarioState session) {
        // The phrasing standard defaults to "FAA" when the preference is unset, and it is set as
        // each record's defaultType so the search matches that phrasing.
        String phrasing = preferences.getString(context.getString(R.string.PREF_SPEECH_STANDARD_KEY),"FAA");
        ArrayList<Assignment> lessonSet = new ArrayList();
        Iterator idIterator = pool.iterator();

        while(idIterator.hasNext()) {
            UUID id = (UUID)idIterator.next();
            AirportRecord record = new AirportRecord();
            record.tags.add(DownloadState.AVAILABLE);
            record.defaultType = phrasing;
            record.guid = id;
            lessonSet.addAll(PlaneEnglish.contentManager.getContent().search(record));
        }

        AppLogger.log(logTag, String.format("Attempting fly mode assignment generation for lessons in set %s with %s [Class %s]", lessonSet.get(0).name,session.getFromAirport().ident,joinClassTags(session.getFromAirport())));
        // filterByTags returns null when the airport has no aliases, in which case the loop is
        // skipped and null is returned.
        ArrayList<Assignment> filtered = this.filterByTags(lessonSet, session.getFromAirport().aliases);

        while(filtered != null && !filtered.isEmpty()) {
            try {
                Assignment asn = filtered.get(0);
                AppLogger.log(logTag, String.format("Trying random assignment %s [Class %s]", asn.notes, joinClassTags(asn)));

                for(int attempt = 0; attempt < asn.maxScore; ++attempt) {
                    Assignment generated = SpeechState.engine.tryGenerate(asn, session);
                    if (generated != null) {
                        AppLogger.log(logTag, String.format("Assignment %s (%s) succeeded generation!", generated.id, generated.name));
                        return generated;
                    }
                }

                filtered.remove(0);
            } catch (Exception e) {
                e.printStackTrace();
                filtered.remove(0);
            }
        }

        return null;
    }

    /**
     * Returns the pool entries whose assigned tags contain any filter tag, shuffled; null or empty
     * filters give null rather than an empty list.
     */
    public ArrayList<Assignment> filterByTags(ArrayList<Assignment> pool, Set<String> filters) {
        if (filters != null && !filters.isEmpty()) {
            ArrayList<Assignment> asns = new ArrayList();
            Iterator poolIterator = pool.iterator();

            while(poolIterator.hasNext()) {
                Assignment candidate = (Assignment)poolIterator.next();
                Iterator filterIterator = filters.iterator();

                while(filterIterator.hasNext()) {
                    String tag = (String)filterIterator.next();
                    // An assignment is added once for each filter tag it matches, so one that
                    // matches two aliases appears twice and is more likely to come first after the
                    // shuffle.
                    if (candidate.assigned.contains(tag)) {
                        asns.add(candidate);
                    }
                }
            }

            Collections.shuffle(asns);
            return asns;
        } else {
            return null;
        }
    }
}
