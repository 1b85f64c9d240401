package app.generator;

import app.model.AircraftSpec;
import app.model.Airport;
import app.model.AirportIdent;
import app.model.Altitude;
import app.model.Answer;
import app.model.Assignment;
import app.model.ChartData;
import app.model.Described;
import app.model.DialogString;
import app.model.FacilityRecord;
import app.model.FacilityRecord.TextVariant;
import app.model.Frequency;
import app.model.Heading;
import app.model.InputMode;
import app.model.Labeled;
import app.model.MapItem;
import app.model.NumberToken;
import app.model.ReportStore;
import app.model.ScenarioState;
import app.model.TimeOfDay;
import app.model.Variable;
import app.model.WrittenForm;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The scenario and text engine (SpeechState.engine). tryGenerate turns a lesson's script and
 * variables into one concrete scenario; the render calls fill a line's %name% variables with the
 * written, spoken or pronounced form of their values; buildResponseOrder turns an expected
 * response into the Answers that ResponseScorer matches. Calls without a cache use the variables
 * of the scenario last generated or applied.
 * <p>
 * A lesson's variables, by directive: "choice" picks one of its listed options; "get" a map
 * feature of the airport whose type is its "type", "feature" or one of its "feature_types";
 * "frequency" the airport's frequency of its "type"; "airport" the scenario's departure airport,
 * or its destination with "source": "to"; "number" a value from "min" to "max" by "step", a
 * Heading or Altitude with that "type"; "time" the time now plus "offset" minutes; any other
 * directive its "value". The airport is the departure airport, or the variable named by
 * "airport". call_sign and call_sign_short come from the scenario's callsign, else a new one.
 */
public class AssignmentGenerator {

    private static final Pattern VARIABLE = Pattern.compile("%([A-Za-z0-9_]+)%");
    private static AssignmentGenerator instance;

    private final AirportDatabase database;
    private final Random random = new Random();
    private Map context = new HashMap();

    private AssignmentGenerator(AirportDatabase database) {
        this.database = database;
    }

    public static AssignmentGenerator getInstance(AirportDatabase database) {
        if (instance == null || instance.database != database) instance = new AssignmentGenerator(database);
        return instance;
    }

    /**
     * The words joined by spaces, each variable replaced by the given form of its value. A
     * variable with no value stays as written, e.g. "%runway%".
     */
    public String render(String[] words, TextVariant variant) {
        return render(words, variant, context);
    }

    public String render(String[] words, TextVariant variant, Map cache) {
        StringBuilder b = new StringBuilder();
        if (words == null) return "";
        for (String word : words) {
            if (word == null || word.isEmpty()) continue;
            if (b.length() > 0) b.append(' ');
            b.append(fill(word, variant, cache));
        }
        return b.toString();
    }

    /** Fills the variables of one text with their written forms. */
    public String resolveText(String text) {
        return text == null ? null : fill(text, TextVariant.WRITTEN, context);
    }

    /**
     * One Answer per word of the line: the spoken form for VOICE, the written form for TEXT,
     * punctuation dropped, positions counted from 0.
     */
    public ArrayList<Answer> buildResponseOrder(String[] words, InputMode mode) {
        String text = render(words, mode == InputMode.TEXT ? TextVariant.WRITTEN : TextVariant.SPOKEN);
        ArrayList<Answer> answers = new ArrayList<>();
        for (String token : text.replace("-", " ").split("\\s+")) {
            token = token.replaceAll("[^A-Za-z0-9.']", "").replaceAll("^\\.+|\\.+$", "");
            if (token.isEmpty()) continue;
            Answer answer = new Answer();
            answer.text = token;
            answer.position = answers.size();
            answers.add(answer);
        }
        return answers;
    }

    /**
     * The typed value of a text: a lone "%name%" gives the variable's value (Heading, Altitude,
     * DialogString, ...); any other text comes back with its variables filled in.
     */
    public Object normalizeDigitWords(Object value) {
        if (value == null) return null;
        Matcher m = VARIABLE.matcher(value.toString().trim());
        if (m.matches() && context.get(m.group(1)) != null) return valueOf(context.get(m.group(1)));
        return resolveText(value.toString());
    }

    /** The variable of that name ("%name%" or "name"), holding its current value, or its own name while it has none. */
    public Variable resolveVariable(String name) {
        name = SpokenText.stripNonWordChars(name);
        Object value = context.get(name);
        if (value instanceof Variable) return (Variable) value;
        Variable variable = new Variable(name);
        variable.setValue(value != null ? value : new DialogString(name));
        return variable;
    }

    /** Sets a variable of the scenario in use; a String becomes a DialogString. */
    public void setVariable(String name, Object value) {
        if (value == null) context.remove(name);
        else context.put(name, value instanceof String ? new DialogString((String) value) : value);
    }

    /**
     * Makes the assignment's variables the ones in use, with the scenario's preset variables
     * (carried from an earlier leg or chosen in settings) put over them.
     */
    public void applyScenario(Assignment assignment, ScenarioState scenario) {
        if (scenario != null) putPresets(assignment.cache, scenario);
        context = assignment.cache;
    }

    /**
     * A copy of the lesson with every variable given a concrete value chosen from the loaded
     * content, the departure airport and callsign taken from the scenario. Null when a variable
     * can't be filled this time (a random choice failed, or the airport lacks a feature), so that
     * the caller tries again.
     */
    public Assignment tryGenerate(Assignment lesson, ScenarioState scenario) {
        Assignment assignment = Assignment.copy(lesson);
        if (assignment == null) return null;
        Map cache = assignment.cache;
        putPresets(cache, scenario);

        if (!cache.containsKey("call_sign")) {
            AirportIdent callsign = scenario.getCurrentStep() != null ? scenario.getCurrentStep() : newCallsign();
            cache.put("call_sign", callsign);
            if (!cache.containsKey("call_sign_short")) cache.put("call_sign_short", callsign.withForced(false));
        }

        // A variable may name another (e.g. the airport of a runway), so unresolved ones are
        // retried while any progress is made.
        boolean progress = true;
        while (progress) {
            progress = false;
            boolean pending = false;
            for (Object key : new ArrayList(cache.keySet())) {
                if (!(cache.get(key) instanceof Variable)) continue;
                Object value = choose((Variable) cache.get(key), cache, scenario, assignment.standard);
                if (value == null) {
                    pending = true;
                    continue;
                }
                cache.put(key, value);
                progress = true;
            }
            if (!pending) break;
            if (!progress) {
                System.err.println(String.format("Generation of %s failed on unresolved variables", assignment.name));
                return null;
            }
        }

        // Forwarded variables carry their values, under their alias when they have one.
        for (Object key : new ArrayList(assignment.settings.keySet())) assignment.settings.put(key, cache.get(key));
        for (Object key : assignment.overrides.keySet()) assignment.settings.put(assignment.overrides.get(key), cache.get(key));

        // A drawn element names its chart points by variable ("%hold%"): the point of the map
        // feature the variable holds is put in its place.
        for (Object item : assignment.questions) {
            for (Object element : ((FacilityRecord) item).extras) {
                AircraftSpec spec = (AircraftSpec) element;
                spec.quaternary = pointOf(spec.quaternary, cache);
                spec.owner = pointOf(spec.owner, cache);
                spec.model = pointOf(spec.model, cache);
            }
        }

        context = cache;
        return assignment;
    }

    private static Object pointOf(Object value, Map cache) {
        Matcher m = value instanceof String ? VARIABLE.matcher((String) value) : null;
        if (m == null || !m.matches() || cache.get(m.group(1)) == null) return value;
        Object held = valueOf(cache.get(m.group(1)));
        return held instanceof MapItem ? ((MapItem) held).firstPoint() : held;
    }

    private void putPresets(Map cache, ScenarioState scenario) {
        for (Object key : scenario.getProperties().keySet()) {
            Object value = scenario.getProperties().get(key);
            if (value != null) cache.put(key, value);
        }
    }

    private AirportIdent newCallsign() {
        ReportStore content = database == null ? null : database.getContent();
        return SpokenText.generateCallsign(content == null ? null : content.orderedList, null, null, 0, null);
    }

    /** The value a variable's directive gives, or null when it can't be given now. */
    private Object choose(Variable variable, Map cache, ScenarioState scenario, String standard) {
        HashMap params = variable.getParams();
        String directive = variable.getDirective() == null ? "" : SpokenText.lowerCase(variable.getDirective());
        Airport airport = airportFor(params, cache, scenario);

        if (directive.equals("choice")) {
            for (Object key : params.keySet()) {
                Object options = params.get(key);
                if (key.equals("feature_types") || !(options instanceof Object[]) || ((Object[]) options).length == 0) continue;
                Object option = ((Object[]) options)[random.nextInt(((Object[]) options).length)];
                return option instanceof String ? new DialogString((String) option) : option;
            }
            return null;
        }
        if (directive.equals("airport")) {
            return "to".equals(params.get("source")) ? scenario.getToAirport() : scenario.getFromAirport();
        }
        if (directive.equals("get") || params.containsKey("feature_types")) {
            return airport == null ? null : pickFeature(airport, params);
        }
        if (directive.equals("frequency")) {
            if (airport == null || !params.containsKey("type")) return null;
            return airport.ranges.get(Frequency.FacilityType.valueOf(SpokenText.upperCase(params.get("type").toString())));
        }
        if (directive.equals("number")) {
            int min = intParam(params, "min", 0), max = intParam(params, "max", min), step = Math.max(1, intParam(params, "step", 1));
            int value = min + step * random.nextInt((max - min) / step + 1);
            String type = params.containsKey("type") ? params.get("type").toString() : "";
            if (type.equalsIgnoreCase("heading")) return new Heading(value);
            if (type.equalsIgnoreCase("altitude")) return new Altitude(value, standard);
            return new NumberToken(value);
        }
        if (directive.equals("time")) {
            return new TimeOfDay(new Date()).plusMinutes(intParam(params, "offset", 0));
        }
        if (params.get("value") != null) {
            Object value = params.get("value");
            if (value instanceof String) {
                Matcher m = VARIABLE.matcher((String) value);
                while (m.find()) if (cache.get(m.group(1)) instanceof Variable && cache.get(m.group(1)) != variable) return null;
            }
            return value instanceof String ? new DialogString(fill((String) value, TextVariant.WRITTEN, cache), fill((String) value, TextVariant.SPOKEN, cache)) : value;
        }
        return null;
    }

    /** The airport a variable names in its "airport" param, else the scenario's departure airport. */
    private Airport airportFor(HashMap params, Map cache, ScenarioState scenario) {
        if (params.get("airport") != null) {
            Object named = cache.get(SpokenText.stripNonWordChars(params.get("airport").toString()));
            return named instanceof Airport ? (Airport) named : null;
        }
        return scenario.getFromAirport();
    }

    /** A random map feature of the airport whose type is one the variable asks for. */
    private MapItem pickFeature(Airport airport, HashMap params) {
        HashSet<MapItem.MapItemType> kinds = new HashSet<>();
        ArrayList<String> names = new ArrayList<>();
        if (params.get("feature_types") instanceof String[]) for (String s : (String[]) params.get("feature_types")) names.add(s);
        if (params.get("type") != null) names.add(params.get("type").toString());
        if (params.get("feature") != null) names.add(params.get("feature").toString());
        for (String name : names) {
            try {
                kinds.add(MapItem.MapItemType.valueOf(SpokenText.upperCase(name)));
            } catch (Exception e) {
                System.err.println("Unknown feature type " + name);
            }
        }
        ArrayList<MapItem> found = new ArrayList<>();
        for (Object chart : airport.charts.values()) {
            if (params.get("chart") != null && !params.get("chart").equals(((ChartData) chart).type)) continue;
            for (Object item : ((ChartData) chart).airports) {
                if (kinds.contains(((MapItem) item).type) && !found.contains(item)) found.add((MapItem) item);
            }
        }
        return found.isEmpty() ? null : found.get(random.nextInt(found.size()));
    }

    private static int intParam(HashMap params, String key, int fallback) {
        Object value = params.get(key);
        if (value instanceof Number) return ((Number) value).intValue();
        try {
            return value == null ? fallback : Integer.parseInt(value.toString());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private String fill(String text, TextVariant variant, Map cache) {
        Matcher m = VARIABLE.matcher(text);
        StringBuffer b = new StringBuffer();
        while (m.find()) {
            Object value = cache == null ? null : cache.get(m.group(1));
            String form = value == null ? null : formOf(valueOf(value), variant);
            m.appendReplacement(b, Matcher.quoteReplacement(form == null ? m.group() : form));
        }
        m.appendTail(b);
        return b.toString();
    }

    private static Object valueOf(Object value) {
        return value instanceof Variable && ((Variable) value).getValue() != null ? ((Variable) value).getValue() : value;
    }

    /** WRITTEN: the written form; SPOKEN: the spoken text; PRONUNCIATION: the label to speak. */
    private static String formOf(Object value, TextVariant variant) {
        if (value instanceof Variable) return null;
        String form = null;
        if (variant == TextVariant.PRONUNCIATION && value instanceof Labeled) form = ((Labeled) value).label();
        if (form == null && variant != TextVariant.WRITTEN && value instanceof Described) form = ((Described) value).text();
        if (form == null && value instanceof WrittenForm) form = ((WrittenForm) value).getWritten();
        return form == null ? value.toString() : form;
    }
}
