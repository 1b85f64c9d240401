/*
 * Parses JSON and plain-text content files into model objects for a voice-driven radio training
 * app: lessons with scripted steps, airports and their chart maps, training units, lesson modes,
 * map resources, word lists and institution settings. Public methods take raw file text, or lists
 * of maps from file path to text, and hand each JSON object to private helpers. For example,
 * parseAssignmentGroups calls parseAssignment, then parseSteps and parseStep, and mergeAirportData
 * calls parseAirport, which uses parsePoint and parseDirection, before it adds FAA airport
 * records. Most methods catch their own exceptions, log them and return whatever they built before
 * the failure, so callers get partial results and seldom see an error. The only shared store
 * written here is SpeechState.resourcePaths, which indexResourceFiles and indexIcons fill.
 */
package app.generator;

import app.curriculum.Curriculum;
import app.model.AircraftSpec;
import app.model.Airport;
import app.model.Airport.AccessType;
import app.model.Airport.NightLighting;
import app.model.Airport.Ownership;
import app.model.Airspace;
import app.model.ApproachLighting;
import app.model.Assignment;
import app.model.Assignment.GradingCriterion;
import app.model.Attachment;
import app.model.Attachment2;
import app.model.Attributes;
import app.model.Category;
import app.model.ChartData;
import app.model.Coordinate;
import app.model.DialogString;
import app.model.DownloadState;
import app.model.FacilityRecord;
import app.model.FeatureLink;
import app.model.Setting;
import app.model.Fix;
import app.model.FlightPath;
import app.model.Frequency;
import app.model.InputMode;
import app.model.LessonConfiguration;
import app.model.LessonLink;
import app.model.LinkInfo;
import app.model.LessonLink.LinkPhase;
import app.model.MapItem;
import app.model.MapItem.CompassPoint;
import app.model.Marker;
import app.model.NamedRef;
import app.model.Navaid;
import app.model.NodeGroup;
import app.model.Point2;
import app.model.ReportStore;
import app.model.Resource;
import app.model.Resource.ResourceType;
import app.model.ScenarioConfig;
import app.model.Setting;
import app.model.SpeechSettings;
import app.model.SpeechSettings.DigitFormat;
import app.model.Station;
import app.model.StationAlias;
import app.model.ScenarioState.ContentType;
import app.model.User;
import app.model.Variable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class keeps no per-call state of its own, so one instance can parse any number of files in
 * any order. The only state that outlives a call sits in caller-supplied objects (ReportStore,
 * Station, the curricula map) and in SpeechState.resourcePaths.
 */
public class ScenarioJsonParser
{
    /**
     * Used whenever a step has no "prompt" or no "hint". It is split on single spaces only, so the
     * embedded newline stays inside one token: the words come out as "Listen", "and", "respond",
     * "to", "ATC", "instructions\n(Press", "\"eye\"", "to", "see", "ATC", "transcript)".
     */
    private final String defaultPrompt = "Listen and respond to ATC instructions\n(Press \"eye\" to see ATC transcript)";

    /**
     * Converts a script array into FacilityRecord steps in input order. The try wraps the whole
     * loop and parseStep catches its own errors, so only getJSONObject can end the loop early. The
     * first element that is not an object stops the loop, and the list keeps just the steps read
     * before it.
     */
    private ArrayList parseSteps(JSONArray elements)
    {
        ArrayList steps = new ArrayList();

        try
        {
            // Each element's position in the returned list matches its position in the script,
            // which is how later code can rely on step order.
            for (int i = 0; i < elements.length(); i++) steps.add(parseStep(elements.getJSONObject(i)));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return steps;
    }

    /**
     * Every key of a step is optional. Absent keys leave the FacilityRecord's own defaults, except
     * the flags and payload that get an explicit false below. The outer catch means a wrong value
     * type or an unknown enum name abandons all keys after it, but the partly filled record is
     * still returned. The order of these blocks therefore decides which fields survive a bad
     * value.
     */
    private FacilityRecord parseStep(JSONObject json)
    {
        FacilityRecord record = new FacilityRecord();

        try
        {
            // ready is set as soon as the key exists, even when the avionics array turns out to be
            // empty.
            if (json.has("avionics"))
            {
                record.ready = true;

                JSONArray array = json.getJSONArray("avionics");

                for (int j = 0; j < array.length(); j++)
                {
                    // toMap copies the entry's top-level keys into a plain HashMap so the spec
                    // holds ordinary Java values rather than org.json objects.
                    HashMap map = toMap(array.getJSONObject(j));

                    if (map != null)
                    {
                        // Only one AircraftSpec ever carries avionics. The first entry creates it
                        // at index 0 of extras, and each later entry replaces its byName map, so
                        // with three avionics entries the third entry's map is the one kept. Draw
                        // elements parsed further down are appended after this spec.
                        if (record.extras != null && !record.extras.isEmpty())
                        {
                            ((AircraftSpec) record.extras.get(0)).byName = map;
                        }
                        else
                        {
                            AircraftSpec spec = new AircraftSpec();
                            spec.byName = map;

                            record.extras.add(spec);
                        }
                    }
                }
            }

            // The prompt is stored as words: "Contact tower now" becomes ["Contact", "tower",
            // "now"]. Without a prompt the step gets the words of defaultPrompt.
            if (json.has("prompt"))
            {
                record.options = json.getString("prompt").split(" ");
            }
            else
            {
                record.options = defaultPrompt.split(" ");
            }

            if (json.has("audio_prompt"))
            {
                Object prompts = json.get("audio_prompt");

                // audio_prompt may be an array of strings or a single value. A single value is
                // cast straight to String, so a number here throws and abandons the rest of the
                // step.
                if (prompts instanceof JSONArray)
                {
                    JSONArray array = (JSONArray) prompts;

                    record.steps = new String[array.length()];

                    for (int j = 0; j < record.steps.length; j++)
                    {
                        String prompt = array.getString(j);

                        record.steps[j] = prompt;
                    }
                }
                else
                {
                    record.steps = new String[1];
                    record.steps[0] = (String) prompts;
                }
            }

            // hint follows the same rule as prompt: split into words, with defaultPrompt's words
            // when it is absent.
            if (json.has("hint"))
            {
                record.choices = json.getString("hint").split(" ");
            }
            else
            {
                record.choices = defaultPrompt.split(" ");
            }

            // The three sub-keys are read independently, so a help_conversation with only "name"
            // sets owner and leaves nameText and phonetic untouched.
            if (json.has("help_conversation"))
            {
                JSONObject helpConversation = json.getJSONObject("help_conversation");

                if (helpConversation.has("color")) record.nameText = helpConversation.getString("color");
                if (helpConversation.has("name")) record.owner = helpConversation.getString("name");
                if (helpConversation.has("hint")) record.phonetic = helpConversation.getString("hint");
            }

            // These three keys hold space-separated words, each kept as an array of tokens in the
            // field it fills.
            if (json.has("runway_rotation")) record.keywords = json.getString("runway_rotation").split(" ");
            if (json.has("prompt_written")) record.images = json.getString("prompt_written").split(" ");
            if (json.has("prompt_spoken")) record.videos = json.getString("prompt_spoken").split(" ");

            if (json.has("image_order"))
            {
                JSONArray array = json.getJSONArray("image_order");

                // Elements are stored through toString, so numeric entries keep their text form:
                // [3, "b"] adds "3" and "b" to notes.
                for (int i = 0; i < array.length(); i++) record.notes.add(array.get(i).toString());
            }

            if (json.has("is_comprehension")) record.locked = json.getBoolean("is_comprehension");

            // "text" sets textVariant to TEXT, but "mode" is read later. A step with both ends up
            // with the ContentType named by mode.
            if (json.has("text"))
            {
                record.aliases = json.getString("text").split(" ");
                record.textVariant = ContentType.TEXT;
            }

            if (json.has("speaker_eye_text")) record.question = json.getString("speaker_eye_text");
            if (json.has("atc_voice")) record.voiceChoice = json.getString("atc_voice");
            if (json.has("mic_eye_text")) record.source = json.getString("mic_eye_text");
            // The isNull check lets "map": null leave title unset. Without it getString would
            // throw and end parsing of the step at this point.
            if (json.has("map") && !json.isNull("map")) record.title = json.getString("map");

            // Both "airport" and "name" are required inside script_map. A missing one throws and
            // stops the remaining keys of the step.
            if (json.has("script_map"))
            {
                record.code = json.getJSONObject("script_map").getString("airport");
                record.summary = json.getJSONObject("script_map").getString("name");
            }

            // settings can end up null, because parseFeedbackSettings returns null when the object
            // cannot be read.
            if (json.has("feedback_settings")) record.settings = parseFeedbackSettings(json.getJSONObject("feedback_settings"));

            if (json.has("type")) record.tags = json.getString("type").split(" ");
            // The mode text is upper-cased before the enum lookup, so "text" resolves to TEXT. A
            // name with no matching constant throws IllegalArgumentException and abandons the rest
            // of the step.
            if (json.has("mode")) record.textVariant = ContentType.valueOf(SpokenText.upperCase(json.getString("mode")));
            if (json.has("backgroundColor")) record.zone = json.getString("backgroundColor");
            if (json.has("interaction_type")) record.prompt = json.getString("interaction_type");
            if (json.has("content")) record.hint = json.getString("content");
            if (json.has("scoring_mode")) record.answer = json.getString("scoring_mode");

            // Option values are stored as text through toString, in array order.
            if (json.has("background_options"))
            {
                JSONArray options = json.getJSONArray("background_options");

                for (int i = 0; i < options.length(); i++) record.lines.add(options.get(i).toString());
            }

            // ref can end up null, because parseFeedbackOptions returns null when the object
            // cannot be read.
            if (json.has("feedback_options")) record.ref = parseFeedbackOptions(json.getJSONObject("feedback_options"));

            // Each expected response becomes one token array in categories, in input order. A
            // response that fails is logged by the inner catch and skipped, and the remaining
            // responses are still read, unlike failures elsewhere in the step.
            if (json.has("expected_responses"))
            {
                JSONArray array = json.getJSONArray("expected_responses");

                for (int i = 0; i < array.length(); i++)
                {
                    try
                    {
                        Object obj = array.get(i);

                        // The object form joins panel, value and direction in that fixed order,
                        // whatever order the JSON keys have.
                        // {"direction":"up","panel":"COM1","value":"121.5"} builds "COM1 121.5 up
                        // ". split drops the trailing empty string, giving ["COM1","121.5","up"].
                        // properties is overwritten by each object, so after the loop it holds,
                        // per key, the value from the last object that had that key.
                        if (obj instanceof JSONObject)
                        {
                            JSONObject res = (JSONObject) obj;
                            StringBuilder sb = new StringBuilder();

                            if (res.has("panel"))
                            {
                                sb.append(res.getString("panel"));
                                sb.append(" ");

                                record.properties.put("panel", res.getString("panel"));
                            }

                            if (res.has("value"))
                            {
                                sb.append(res.getString("value"));
                                sb.append(" ");

                                record.properties.put("value", res.getString("value"));
                            }

                            if (res.has("direction"))
                            {
                                sb.append(res.getString("direction"));
                                sb.append(" ");

                                record.properties.put("direction", res.getString("direction"));
                            }

                            record.categories.add(sb.toString().split(" "));
                        }
                        else
                        {
                            // A plain string response is split into words. Any other element type,
                            // such as a number, fails this cast and lands in the per-response
                            // catch below.
                            String response = (String) obj;

                            record.categories.add(response.split(" "));
                        }
                    }
                    catch (Exception e)
                    {
                        // Steps carry no identifier of their own, so the log names the step by its
                        // prompt text, or by the default prompt when there is none.
                        String prompt = json.has("prompt") ? json.getString("prompt") : defaultPrompt;

                        System.out.println(String.format("Error parsing expected response for prompt: (%s)", prompt));
                    }
                }
            }

            if (json.has("binary"))
            {
                JSONArray array = json.getJSONArray("binary");

                for (int i = 0; i < array.length(); i++)
                {
                    String response = array.getString(i);

                    record.sections.add(response.split(" "));
                }
            }

            // spoken, show_pronunciation, help_override and atc_help_previous are forced to false
            // when absent rather than left at whatever FacilityRecord starts with.
            if (json.has("spoken"))
            {
                record.hasAudio = json.getBoolean("spoken");
            }
            else
            {
                record.hasAudio = false;
            }

            if (json.has("show_pronunciation")) record.hasVideo = json.getBoolean("show_pronunciation");
            else record.hasVideo = false;
            if (json.has("help_override")) record.hasText = json.getBoolean("help_override");
            else record.hasText = false;
            if (json.has("atc_help_previous")) record.isActive = json.getBoolean("atc_help_previous");
            else record.isActive = false;
            if (json.has("goto")) record.subtitle = json.getString("goto");
            // payload holds either the "skip" string or Boolean.FALSE, so code that reads it must
            // check the type before using it.
            if (json.has("skip")) record.payload = json.getString("skip"); else record.payload = Boolean.FALSE;
            if (json.has("reset")) record.published = json.getBoolean("reset");
            if (json.has("altitude")) record.explanation = json.getString("altitude");
            // "facility" takes precedence. "controller" is consulted only when "facility" is
            // missing, so a step with both uses the facility value.
            if (json.has("facility")) record.footer = json.getString("facility"); else if (json.has("controller")) record.footer = json.getString("controller");
            if (json.has("heading")) record.reference = json.getString("heading");
            if (json.has("audio_file")) record.contentText = json.getString("audio_file");
            if (json.has("time_limit")) record.level = json.getInt("time_limit");
            // start_delay is narrowed to float while end_delay and background_delay stay double,
            // so a value such as 0.1 loses precision only here.
            if (json.has("start_delay")) record.minValue = (float) json.getDouble("start_delay");
            if (json.has("end_delay")) record.maxValue = json.getDouble("end_delay");
            if (json.has("background_delay")) record.ratio = json.getDouble("background_delay");

            // A SpeechSettings object is created for every step, so speech is never left unset.
            // enabled is true only when analysis_parameters carries exact_match set to true.
            SpeechSettings settings = new SpeechSettings();

            if (json.has("analysis_parameters"))
            {
                JSONObject analysis = json.getJSONObject("analysis_parameters");

                if (analysis.has("exact_match")) settings.enabled = analysis.getBoolean("exact_match");
                else settings.enabled = false;

                try
                {
                    // number_type is upper-cased and looked up in DigitFormat. An unknown name is
                    // swallowed by the empty catch, leaving format at whatever SpeechSettings
                    // starts with, and the step keeps parsing.
                    if (analysis.has("number_type"))
                    {
                        String s = SpokenText.upperCase(analysis.getString("number_type"));

                        settings.format = DigitFormat.valueOf(s);
                    }
                }
                catch (Exception e)
                {
                }

                record.speech = settings;
            }
            else
            {
                settings.enabled = false;
            }

            record.speech = settings;

            // Each draw entry becomes an AircraftSpec appended in array order after any avionics
            // spec, so an index into extras depends on whether avionics was present.
            if (json.has("draw"))
            {
                JSONArray draw = json.getJSONArray("draw");

                for (int i = 0; i < draw.length(); i++)
                {
                    AircraftSpec spec = parseDrawElement(draw.getJSONObject(i));

                    if (spec != null)
                    {
                        record.extras.add(spec);
                    }
                }
            }

            if (json.has("interaction_type")) record.prompt = json.getString("interaction_type");

            // Each help row is an object whose key names a Category. An array value adds one item
            // per element as text, and a failing element is logged and skipped. A single string
            // adds one item.
            if (json.has("help"))
            {
                JSONArray array = json.getJSONArray("help");

                for (int i = 0; i < array.length(); i++)
                {
                    JSONObject row = array.getJSONObject(i);
                    // Only the iterator's first key of each row is used, so a row holding several
                    // keys contributes a single category.
                    String key = (String) row.keys().next();
                    Category category = new Category(key);

                    if (row.get(key) instanceof JSONArray)
                    {
                        JSONArray hints = row.getJSONArray(key);

                        for (int j = 0; j < hints.length(); j++)
                        {
                            try
                            {
                                category.addItem(hints.get(j).toString());
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                    else
                    {
                        category.addItem(row.getString(key));
                    }

                    record.entries.add(category);
                }
            }

            if (json.has("help_information")) record.identifier = json.getString("help_information");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return record;
    }

    /**
     * Expects {"airport":{"properties":{...},"maps":[...]}}. All properties are first copied
     * generically into cache or extras, then specific keys are mapped onto named fields, and
     * finally each map becomes a ChartData. Any uncaught error logs the whole file text and
     * returns the partly filled Airport, so this method never returns null and callers always get
     * an object.
     */
    private Airport parseAirport(String file)
    {
        Airport airport = new Airport();

        try
        {
            JSONObject json = new JSONObject(file);
            // Both "airport" and its "properties" are required. Without them the outer catch runs
            // and the returned Airport is empty.
            JSONObject properties = json.getJSONObject("airport").getJSONObject("properties");

            for (Iterator<String> keys = properties.keys(); keys.hasNext(); )
            {
                String key = keys.next();
                Object obj = properties.get(key);

                // An array of objects becomes a list of key/value maps in extras. Once an element
                // is not an object, the whole array's JSON text goes into cache and scanning
                // stops. [{"a":1},"x"] puts the text in cache and a one-map list in extras, while
                // ["x"] only fills cache.
                if (obj instanceof JSONArray)
                {
                    JSONArray array = properties.getJSONArray(key);
                    ArrayList list = new ArrayList();

                    for (int j = 0; j < array.length(); j++)
                    {
                        Object element = array.get(j);

                        if (!(element instanceof JSONObject))
                        {
                            airport.cache.put(key, array.toString());
                            break;
                        }

                        Iterator it = ((JSONObject) element).keys();
                        HashMap map = new HashMap<>();

                        while (it.hasNext())
                        {
                            String s = (String) it.next();

                            map.put(s, ((JSONObject) element).get(s));
                        }

                        list.add(map);
                    }

                    if (!list.isEmpty()) airport.extras.put(key, list);
                }
                else
                {
                    // Scalars and nested objects are stored unchanged under their property name,
                    // so cache keeps every non-array property even when a named field below also
                    // takes it.
                    airport.cache.put(key, obj);
                }
            }

            if (properties.has("name")) airport.ident = properties.getString("name");
            // displayName falls back to ident. mergeAirportData later uses displayName to find the
            // airport's FAA record.
            if (properties.has("icao_name")) airport.displayName = properties.getString("icao_name");
            else airport.displayName = airport.ident;

            if (properties.has("tag")) airport.code = properties.getString("tag");
            if (properties.has("spoken_name")) airport.spokenName = properties.getString("spoken_name");
            if (properties.has("location")) airport.shortName = properties.getString("location");
            // moa, stereo, recovery and rsu share one entry format. A plain string becomes a
            // DialogString with only written text. An object needs "written" and may add "spoken"
            // and "pronunciation", and objects without "written" are skipped. The set is created
            // fresh when the key is present, so an empty array yields an empty set while a missing
            // key leaves the field as Airport set it.
            if (properties.has("moa")) {
                airport.fixes = new HashSet<>();
                JSONArray moaList = properties.getJSONArray("moa");

                for (int y = 0; y < moaList.length(); y++) {

                    Object element = moaList.get(y);

                    if (element instanceof String) {
                        airport.fixes.add(new DialogString((String)element));
                    } else if (element instanceof JSONObject){
                        JSONObject entry = (JSONObject)element;
                        if (entry.has("written")) {

                            String str = entry.getString("written");

                            DialogString dialog = new DialogString(str);

                            if (entry.has("spoken")) {
                                dialog.setSpokenText(entry.getString("spoken"));
                            } if (entry.has("pronunciation")) {
                                dialog.setSpokenOverride(entry.getString("pronunciation"));
                            }

                            airport.fixes.add(dialog);
                        }
                    }
                }
            }
            // Same entry format as moa, collected into procedures.
            if (properties.has("stereo")) {

                airport.procedures = new HashSet<>();

                JSONArray stereoList = properties.getJSONArray("stereo");

                for (int y = 0; y < stereoList.length(); y++) {

                    Object element = stereoList.get(y);

                    if (element instanceof String) {
                        airport.procedures.add(new DialogString((String)element));
                    } else if (element instanceof JSONObject){
                        JSONObject entry = (JSONObject)element;
                        if (entry.has("written")) {

                            String str = entry.getString("written");

                            DialogString dialog = new DialogString(str);

                            if (entry.has("spoken")) {
                                dialog.setSpokenText(entry.getString("spoken"));
                            } if (entry.has("pronunciation")) {
                                dialog.setSpokenOverride(entry.getString("pronunciation"));
                            }

                            airport.procedures.add(dialog);
                        }
                    }
                }
            }
            // Same entry format as moa, collected into frequencies.
            if (properties.has("recovery")) {

                airport.frequencies = new HashSet<>();

                JSONArray recoveryList = properties.getJSONArray("recovery");

                for (int y = 0; y < recoveryList.length(); y++) {

                    Object element = recoveryList.get(y);

                    if (element instanceof String) {
                        airport.frequencies.add(new DialogString((String)element));
                    } else if (element instanceof JSONObject){
                        JSONObject entry = (JSONObject)element;
                        if (entry.has("written")) {

                            String str = entry.getString("written");

                            DialogString dialog = new DialogString(str);

                            if (entry.has("spoken")) {
                                dialog.setSpokenText(entry.getString("spoken"));
                            } if (entry.has("pronunciation")) {
                                dialog.setSpokenOverride(entry.getString("pronunciation"));
                            }

                            airport.frequencies.add(dialog);
                        }
                    }
                }
            }
            // rsu additionally accepts a single string, which becomes a one-element set. Other
            // value types leave the set empty.
            if (properties.has("rsu")) {
                airport.runwaysList = new HashSet<>();
                if (properties.get("rsu") instanceof JSONArray) {
                    JSONArray rsuList = properties.getJSONArray("rsu");
                    for (int y = 0; y < rsuList.length(); y++) {

                        Object element = rsuList.get(y);

                        if (element instanceof String) {
                            airport.runwaysList.add(new DialogString((String) element));
                        } else if (element instanceof JSONObject) {
                            JSONObject entry = (JSONObject) element;
                            if (entry.has("written")) {

                                String str = entry.getString("written");

                                DialogString dialog = new DialogString(str);

                                if (entry.has("spoken")) {
                                    dialog.setSpokenText(entry.getString("spoken"));
                                }
                                if (entry.has("pronunciation")) {
                                    dialog.setSpokenOverride(entry.getString("pronunciation"));
                                }

                                airport.runwaysList.add(dialog);
                            }
                        }
                    }
                } else if (properties.get("rsu") instanceof String) {
                    airport.runwaysList.add(new DialogString(properties.getString("rsu")));
                }
            }
            // For an array only the first element is used. An empty array makes getString(0)
            // throw, which ends property parsing and skips the maps.
            if (properties.has("ops")) {

                Object ops = properties.get("ops");

                if (ops instanceof JSONArray) {
                    airport.region  = ((JSONArray) ops).getString(0);
                } else if (ops instanceof String) {
                    airport.region  = (String) ops;
                }
            }

            // availability is upper-cased to a DownloadState name. An unknown name is swallowed
            // and detail stays unset.
            if (properties.has("availability"))
            {
                try
                {
                    String s = SpokenText.upperCase(properties.getString("availability"));

                    airport.detail = DownloadState.valueOf(s);
                }
                catch (Exception e)
                {
                }
            }

            // Typed frequencies take precedence. When frequency_features is an array, the untyped
            // "frequencies" list is ignored entirely, and active is set only on this path.
            if (properties.has("frequency_features") && (properties.get("frequency_features") instanceof JSONArray))
            {
                JSONArray array = properties.getJSONArray("frequency_features");

                for (int i = 0; i < array.length(); i++)
                {
                    try
                    {
                        JSONObject obj = array.getJSONObject(i);
                        // The type is upper-cased and spaces become underscores, so "approach
                        // control" is looked up as "APPROACH_CONTROL". Entries whose type, name or
                        // frequency cannot be read are logged and skipped.
                        String s = SpokenText.upperCase(obj.getString("type")).replace(" ", "_");
                        Frequency.FacilityType type = Frequency.FacilityType.valueOf(s);
                        String name = obj.getString("name");
                        double freq = obj.getDouble("frequency");
                        Frequency range = new Frequency(name, freq, type);

                        // ranges is keyed by facility type, so two entries of the same type leave
                        // only the later one.
                        airport.ranges.put(range.type, range);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                airport.active = true;
            }
            else if (properties.has("frequencies") && (properties.get("frequencies") instanceof JSONArray))
            {
                JSONArray array = properties.getJSONArray("frequencies");

                // frequencies listed without types are assigned by position
                for (int i = 0; i < array.length(); i++)
                {
                    // The position in the list decides the type: index 0 ground, 1 tower, 2
                    // center, 3 departure, 4 approach. [121.7, 118.3] yields GROUND 121.7 and
                    // TOWER 118.3, both with empty names. Entries from the sixth on all use
                    // UNKNOWN, which is also their key in ranges.
                    Frequency.FacilityType type = Frequency.FacilityType.UNKNOWN;

                    switch (i)
                    {
                        case 0:
                            type = Frequency.FacilityType.GROUND;
                            break;
                        case 1:
                            type = Frequency.FacilityType.TOWER;
                            break;
                        case 2:
                            type = Frequency.FacilityType.CENTER;
                            break;
                        case 3:
                            type = Frequency.FacilityType.DEPARTURE;
                            break;
                        case 4:
                            type = Frequency.FacilityType.APPROACH;
                            break;
                    }

                    airport.ranges.put(type, new Frequency("", array.getDouble(i), type));
                }
            }

            // Class entries are stored as text through toString, in array order.
            if (properties.has("classes"))
            {
                JSONArray classes = properties.getJSONArray("classes");

                for (int j = 0; j < classes.length(); j++) airport.aliases.add(classes.get(j).toString());
            }

            if (properties.has("hidden")) airport.visible = properties.getBoolean("hidden");

            // "maps" is required. When it is missing, the outer catch runs after all properties
            // are set, so the airport keeps its properties but gets no charts.
            JSONArray maps = json.getJSONObject("airport").getJSONArray("maps");

            for (int i = 0; i < maps.length(); i++)
            {
                ChartData frame = new ChartData();
                JSONObject obj = maps.getJSONObject(i);

                // The chart type is lower-cased because it becomes the key in charts, and
                // mergeAirportData looks charts up by the lower-case names "sectional" and "ifr".
                if (obj.has("name")) frame.type = SpokenText.lowerCase(obj.getString("name"));
                if (obj.has("file")) frame.query = obj.getString("file");

                if (obj.has("features"))
                {
                    JSONArray array = obj.getJSONArray("features");

                    for (int j = 0; j < array.length(); j++)
                    {
                        JSONObject feature = array.getJSONObject(j);
                        // Each feature needs a valid UUID "id". The parse is not guarded here, so
                        // a bad id ends parsing of all remaining features and maps for this
                        // airport. The same id string is also kept in category.
                        UUID uuid = UUID.fromString(feature.getString("id"));
                        MapItem item = new MapItem(uuid, false);

                        if (feature.has("name")) item.name = feature.getString("name");
                        if (feature.has("id")) item.category = feature.getString("id");
                        if (feature.has("hidden")) item.visible = feature.getBoolean("hidden");
                        if (feature.has("frequency")) item.scale = feature.getDouble("frequency");
                        if (feature.has("direction")) item.heading = parseDirection(feature.getString("direction"));
                        if (feature.has("altitude")) item.height = feature.getInt("altitude");
                        if (feature.has("heading")) item.width = feature.getInt("heading");
                        if (feature.has("spoken_name")) item.alias = feature.getString("spoken_name");
                        if (feature.has("pronunciation_name")) item.customLabel = feature.getString("pronunciation_name");
                        if (feature.has("tag")) item.tag = feature.getString("tag");

                        if (feature.has("type")) {
                            String type = feature.getString("type");
                            // The type must match a MapItemType constant exactly, with no case
                            // conversion, unlike the upper-cased enum lookups elsewhere in this
                            // class.
                            item.type = MapItem.MapItemType.valueOf(type);
                        }

                        if (feature.has("points"))
                        {
                            JSONArray points = feature.getJSONArray("points");

                            for (int k = 0; k < points.length(); k++)
                            {
                                JSONObject point = points.getJSONObject(k);

                                // Points keep the numeric ids from the file. Paths and
                                // point_associations below refer to points by these ids.
                                item.points.add(parsePoint(point, item));
                            }
                        }

                        // Geopoints are stored as [longitude, latitude] pairs and swapped into
                        // Coordinate(lat, lng): [-118.4, 33.9] gives latitude 33.9 and longitude
                        // -118.4. A malformed pair is logged and skipped.
                        if (feature.has("geopoints"))
                        {
                            JSONArray points = feature.getJSONArray("geopoints");

                            for (int k = 0; k < points.length(); k++)
                            {
                                try
                                {
                                    JSONArray array2 = points.getJSONArray(k);
                                    double lng = array2.getDouble(0);
                                    double lat = array2.getDouble(1);

                                    Coordinate c = new Coordinate(lat, lng);

                                    item.coordinates.add(c);
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }

                        frame.airports.add(item);
                    }
                }

                // Paths are read after this map's features have been added to the frame, and
                // findPoint is then called on that frame. Path ids that findPoint cannot resolve
                // are dropped, so [1, 2, 99] with no point 99 keeps two steps. id, src, dst, cross
                // and path are all required, and a failure skips only that path.
                if (obj.has("paths"))
                {
                    JSONArray paths = obj.getJSONArray("paths");

                    for (int j = 0; j < paths.length(); j++)
                    {
                        try
                        {
                            JSONObject path = paths.getJSONObject(j);
                            FlightPath flightPath = new FlightPath();

                            flightPath.pathId = UUID.fromString(path.getString("id"));
                            flightPath.fromId = UUID.fromString(path.getString("src"));
                            flightPath.toId = UUID.fromString(path.getString("dst"));
                            flightPath.crossesRunway = path.getBoolean("cross");

                            JSONArray coordinateIds = path.getJSONArray("path");

                            for (int k = 0; k < coordinateIds.length(); k++)
                            {
                                Point2 point = frame.findPoint(coordinateIds.getInt(k));

                                if (point != null) flightPath.steps.add(point);
                            }

                            frame.paths.add(flightPath);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }

                if (obj.has("point_associations"))
                {
                    JSONArray associations = obj.getJSONArray("point_associations");

                    for (int j = 0; j < associations.length(); j++)
                    {
                        try
                        {
                            JSONObject association = associations.getJSONObject(j);
                            // -1 marks a missing end. A link is created only when both ids are
                            // above zero, so a point with id 0 can never be linked either.
                            int pid0 = -1;
                            int pid1 = -1;

                            if (association.has("src"))
                            {
                                pid0 = association.getInt("src");
                            }

                            if (association.has("dst"))
                            {
                                pid1 = association.getInt("dst");
                            }

                            boolean endAtStart = false;

                            if (association.has("one_way")) endAtStart = association.getBoolean("one_way");

                            // One FeatureLink per association, in file order. one_way defaults to
                            // false when absent.
                            if (pid0 > 0 && pid1 > 0) frame.runways.add(new FeatureLink(pid0, pid1, endAtStart));
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }

                // Builds an undirected adjacency map: each pair is recorded in both directions,
                // and repeated pairs are absorbed by the HashSets. The UUID parses are not
                // guarded, so a bad id ends parsing of the airport.
                if (obj.has("associations"))
                {
                    JSONArray associations = obj.getJSONArray("associations");

                    for (int j = 0; j < associations.length(); j++)
                    {
                        JSONObject association = associations.getJSONObject(j);
                        UUID ida = UUID.fromString(association.getString("src"));
                        UUID idb = UUID.fromString(association.getString("dst"));

                        if (!frame.lookup.containsKey(ida)) frame.lookup.put(ida, new HashSet());
                        if (!frame.lookup.containsKey(idb)) frame.lookup.put(idb, new HashSet());

                        ((HashSet) frame.lookup.get(ida)).add(idb);
                        ((HashSet) frame.lookup.get(idb)).add(ida);
                    }
                }

                // The georeference becomes the chart's selected Marker with map name and zoom
                // bounds. Features are parsed earlier in the same map object, so findById can
                // resolve the center feature.
                if (obj.has("georeference"))
                {
                    frame.selectedFrame = new Marker();

                    JSONObject focus = obj.getJSONObject("georeference");

                    if (focus.has("map")) frame.selectedFrame.text = focus.getString("map");
                    if (focus.has("zoom_min")) frame.selectedFrame.scaleY = focus.getInt("zoom_min");
                    if (focus.has("zoom_max")) frame.selectedFrame.scaleX = focus.getInt("zoom_max");

                    if (focus.has("center"))
                    {
                        try
                        {
                            UUID id = UUID.fromString(focus.getString("center"));
                            MapItem item = frame.findById(id);

                            // The marker takes the center feature's first geopoint. A missing
                            // feature or one without geopoints is logged and leaves position
                            // unset, while the rest of the marker remains.
                            frame.selectedFrame.position = (Coordinate) item.coordinates.get(0);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }

                // Charts are keyed by lower-cased name, so two maps with the same name leave only
                // the later one.
                airport.charts.put(frame.type, frame);
            }
        }
        catch (Exception e)
        {
            System.out.println(String.format("Error parsing file contents: %s", file));
            e.printStackTrace();
        }

        return airport;
    }

    /**
     * Expects {"assignment":{"properties":{...},"script":[...]}} with optional "variables" and
     * "help". Returns null when anything outside the guarded spots fails, which
     * parseAssignmentGroups relies on to drop unreadable files.
     */
    private Assignment parseAssignment(String file)
    {
        Assignment assignment = new Assignment();

        try
        {
            JSONObject json = new JSONObject(file);
            JSONObject properties = json.getJSONObject("assignment").getJSONObject("properties");
            // properties and script are both fetched up front, so a file missing either is
            // rejected before any field is set.
            JSONArray script = json.getJSONObject("assignment").getJSONArray("script");

            // An unreadable id is replaced by a random UUID with a warning so the assignment still
            // loads. The replacement differs on every load, so anything keyed by it will not match
            // across runs.
            if (properties.has("id"))
            {
                try
                {
                    assignment.id = UUID.fromString(properties.getString("id"));
                }
                catch (Exception e)
                {
                    System.err.println(String.format("Warning! UUID %s is invalid. Parsing with random UUID.", properties.getString("id")));
                    assignment.id = UUID.randomUUID();
                }
            }

            // group_id gets the same treatment as id: an unreadable value is logged and replaced
            // by a random UUID.
            if (properties.has("group_id"))
            {
                try
                {
                    assignment.parentId = UUID.fromString(properties.getString("group_id"));
                }
                catch (Exception e)
                {
                    System.err.println(String.format("Warning! UUID %s is invalid. Parsing with random UUID.", properties.getString("group_id")));
                    assignment.parentId = UUID.randomUUID();
                }
            }

            if (properties.has("group")) assignment.lesson = properties.getString("group");
            if (properties.has("name")) assignment.name = properties.getString("name");
            if (properties.has("description")) assignment.setInstructorName(properties.getString("description"));
            if (properties.has("overview")) assignment.setCourseName(properties.getString("overview"));
            if (properties.has("objective")) assignment.setStudentName(properties.getString("objective"));
            if (properties.has("overview_header")) assignment.title = properties.getString("overview_header");
            if (properties.has("objective_header")) assignment.subtitle = properties.getString("objective_header");
            if (properties.has("difficulty")) assignment.attempts = properties.getInt("difficulty");

            if (properties.has("banner")) assignment.category = properties.getString("banner");
            if (properties.has("banner_name")) assignment.status = properties.getString("banner_name");
            if (properties.has("tags")) assignment.kind = properties.getString("tags");
            if (properties.has("hidden_description")) assignment.reason = properties.getString("hidden_description");
            if (properties.has("module")) assignment.target = properties.getString("module");

            if (properties.has("classes"))
            {
                JSONArray classes = properties.getJSONArray("classes");

                for (int i = 0; i < classes.length(); i++) assignment.assigned.add(classes.get(i).toString());
            }

            if (properties.has("airport")) assignment.label = properties.getString("airport");
            if (properties.has("order")) assignment.score = properties.getDouble("order");

            if (assignment.id.toString().equalsIgnoreCase("2dcf904c-4bf9-43ba-88cf-c3a419148caf"))
            {
                System.out.println();
            }

            // The criteria array is sized to the score list and filled by position. Names are
            // upper-cased before lookup, and a name that matches no GradingCriterion leaves its
            // slot null: ["accuracy","bogus"] gives a two-slot array whose second slot is null.
            if (properties.has("score"))
            {
                JSONArray criteria = properties.getJSONArray("score");

                assignment.criteria = new GradingCriterion[criteria.length()];

                for (int i = 0; i < criteria.length(); i++)
                {
                    try
                    {
                        String s = SpokenText.upperCase(criteria.get(i).toString());

                        assignment.criteria[i] = GradingCriterion.valueOf(s);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            else
            {
                assignment.criteria = Arrays.copyOf(assignment.criteria, assignment.criteria.length - 1);
            }

            if (properties.has("plane_icon")) assignment.scenario = properties.getString("plane_icon");
            if (properties.has("show_other_planes")) assignment.graded = properties.getBoolean("show_other_planes");
            if (properties.has("max_generation_attempts")) assignment.maxScore = properties.getInt("max_generation_attempts");

            // The three map sub-keys are independent, so any subset may be present.
            if (properties.has("map"))
            {
                JSONObject map = properties.getJSONObject("map");

                if (map.has("name")) assignment.airport = map.getString("name");
                if (map.has("overlay")) assignment.overlay = map.getString("overlay");
                if (map.has("size")) assignment.aircraft = map.getString("size");
            }

            if (properties.has("skip_airport_validity_check")) assignment.completed = properties.getBoolean("skip_airport_validity_check");

            if (properties.has("background_options"))
            {
                JSONObject options = properties.getJSONObject("background_options");

                // Each lesson reference becomes an Attachment holding its name, parent group id
                // and banner file list. The group_id parse is not guarded, so a bad id makes the
                // whole assignment null.
                if (options.has("lessons"))
                {
                    assignment.steps = new ArrayList();

                    JSONArray lessons = options.getJSONArray("lessons");

                    for (int i = 0; i < lessons.length(); i++)
                    {
                        JSONObject step = lessons.getJSONObject(i);
                        Attachment attachment = new Attachment();

                        if (step.has("name")) attachment.name = step.getString("name");
                        if (step.has("group_id")) attachment.id = UUID.fromString(step.getString("group_id"));

                        if (step.has("banner"))
                        {
                            JSONArray array = step.getJSONArray("banner");

                            attachment.files = new String[array.length()];

                            for (int j = 0; j < array.length(); j++)
                            {
                                attachment.files[j] = array.getString(j);
                            }
                        }

                        assignment.steps.add(attachment);
                    }
                }
            }

            if (assignment.id.toString().equals("34dd65fc-544d-423f-acc8-ce03699f8908"))
            {
                System.out.println();
            }

            // availability is upper-cased to a DownloadState name. An unknown name is swallowed
            // and location stays unset.
            if (properties.has("availability"))
            {
                try
                {
                    String s = SpokenText.upperCase(properties.getString("availability"));

                    assignment.location = DownloadState.valueOf(s);
                }
                catch (Exception e)
                {
                }
            }

            if (properties.has("phraseology_standard")) assignment.standard = properties.getString("phraseology_standard");
            if (properties.has("embedded_links")) assignment.answers = parseLinks(properties.getJSONObject("embedded_links"));
            if (properties.has("feedback_settings")) assignment.config = parseFeedbackSettings(properties.getJSONObject("feedback_settings"));

            // Only object values with a "directive" become Variables, keyed by the variable name.
            // Every key inside the object, the directive included, is also stored as a param.
            // Non-object values are ignored except max_generation_attempts, which replaces any
            // value read from properties earlier.
            if (json.getJSONObject("assignment").has("variables"))
            {
                JSONObject obj = json.getJSONObject("assignment").getJSONObject("variables");

                for (Iterator<String> keys = obj.keys(); keys.hasNext(); )
                {
                    String key = keys.next();

                    if (obj.get(key) instanceof JSONObject)
                    {
                        JSONObject object = obj.getJSONObject(key);

                        if (!object.has("directive")) continue;

                        Variable variable = new Variable(key);

                        variable.setDirective(object.getString("directive"));

                        for (Iterator<String> keyIterator = object.keys(); keyIterator.hasNext(); )
                        {
                            String k = keyIterator.next();
                            Object value = object.get(k);

                            if (value instanceof JSONArray)
                            {
                                // Under the "choice" directive, an array of objects becomes a
                                // DialogString array. Every other array becomes a String array in
                                // which objects are kept as their JSON text, and elements of any
                                // other type leave null slots: [1,"a"] gives [null,"a"].
                                if (variable.getDirective().equals("choice"))
                                {
                                    JSONArray array = (JSONArray) value;

                                    // A null first element skips this param completely, so it is
                                    // never added to the variable.
                                    if (array.isNull(0)) continue;

                                    if (array.get(0) instanceof JSONObject)
                                    {
                                        DialogString[] strings = new DialogString[array.length()];

                                        for (int i = 0; i < array.length(); i++)
                                        {
                                            JSONObject option = array.getJSONObject(i);
                                            // spoken falls back to written, but selected is set
                                            // only when "spoken" was given explicitly.
                                            // {"written":"Two"} gives written and spoken both
                                            // "Two", with selected left unset.
                                            String written = "", spoken = "";

                                            if (option.has("written")) written = option.getString("written");
                                            if (option.has("spoken")) spoken = option.getString("spoken");
                                            else spoken = written;

                                            DialogString string = new DialogString(written, spoken);

                                            if (option.has("spoken")) string.selected = true;

                                            strings[i] = string;

                                            if (option.has("pronunciation")) string.setSpokenOverride(option.getString("pronunciation"));
                                        }

                                        variable.putParam(k, strings);
                                    }
                                    else
                                    {
                                        String[] strings = new String[array.length()];

                                        for (int i = 0; i < array.length(); i++)
                                        {
                                            if (array.get(i) instanceof String)
                                            {
                                                strings[i] = array.getString(i);
                                            }
                                            else if (array.get(i) instanceof JSONObject)
                                            {
                                                strings[i] = array.getJSONObject(i).toString();
                                            }
                                        }

                                        variable.putParam(k, strings);
                                    }
                                }
                                else
                                {
                                    JSONArray array = (JSONArray) value;
                                    String[] strings = new String[array.length()];

                                    for (int i = 0; i < array.length(); i++)
                                    {
                                        if (array.get(i) instanceof String)
                                        {
                                            strings[i] = array.getString(i);
                                        }
                                        else if (array.get(i) instanceof JSONObject)
                                        {
                                            strings[i] = array.getJSONObject(i).toString();
                                        }
                                    }

                                    variable.putParam(k, strings);
                                }
                            }
                            else
                            {
                                variable.putParam(k, object.get(k));
                            }

                            // These checks run for each key after it is stored as a param.
                            // "forward": true records the variable name in settings with a null
                            // value, and a string "forward_as" records a replacement name in
                            // overrides.
                            if (k.equals("forward") && value instanceof Boolean && (Boolean) value)
                            {
                                assignment.settings.put(key, null);
                            }
                            else if (k.equals("forward_as") && value instanceof String)
                            {
                                assignment.overrides.put(key, value.toString());
                            }
                        }

                        // Variables are cached under their JSON key, and variables carrying a
                        // feature_types param are also listed in history in iteration order.
                        assignment.cache.put(key, variable);

                        if (variable.getParams().containsKey("feature_types"))
                        {
                            assignment.history.add(key);
                        }
                    }
                    else if (key.equalsIgnoreCase("max_generation_attempts"))
                    {
                        assignment.maxScore = obj.getInt(key);
                    }
                }
            }

            // Works like the step help rows, except hints here must be strings. A failing hint is
            // not caught locally, so it makes the whole assignment null.
            if (json.getJSONObject("assignment").has("help"))
            {
                JSONArray array = json.getJSONObject("assignment").getJSONArray("help");

                for (int i = 0; i < array.length(); i++)
                {
                    JSONObject row = array.getJSONObject(i);
                    String key = (String) row.keys().next();
                    Category category = new Category(key);

                    if (row.get(key) instanceof JSONArray)
                    {
                        JSONArray hints = row.getJSONArray(key);

                        for (int j = 0; j < hints.length(); j++)
                        {
                            category.addItem(hints.getString(j));
                        }
                    }
                    else
                    {
                        category.addItem(row.getString(key));
                    }

                    assignment.queue.add(category);
                }
            }

            // The script is parsed last, after every property. parseSteps absorbs its own errors,
            // so a broken script yields fewer steps and never a null assignment.
            assignment.questions = parseSteps(script);

            return assignment;
        }
        catch (Exception e)
        {
            // Logs at most the first 180 characters: a 50-character file is shown whole, while a
            // long file is cut.
            System.err.println(String.format("Error parsing assignment: %s...", file.substring(0, Math.min(180, file.length()))));
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Copies a JSON object's top-level keys into a HashMap. Booleans, Integers, Doubles and
     * Strings go in as their Java types, and anything else, such as nested objects, arrays or
     * JSONObject.NULL, is stored as the org.json value itself.
     */
    private HashMap toMap(JSONObject json) throws JSONException
    {
        JSONArray names = json.names();
        HashMap map = new HashMap();

        for (int i = 0; i < names.length(); i++)
        {
            String key = names.getString(i);
            Object value = json.get(key);

            if (value instanceof Boolean)
            {
                map.put(key, ((Boolean) value).booleanValue());
            }
            else if (value instanceof Integer)
            {
                map.put(key, ((Integer) value).intValue());
            }
            else if (value instanceof Double)
            {
                map.put(key, ((Double) value).doubleValue());
            }
            else if (value instanceof String)
            {
                map.put(key, ((String) value));
            }
            else
            {
                map.put(key, value);
            }
        }

        return map;
    }

    /**
     * "method" is required and becomes the identifier. value is kept as an integer only when
     * "condition" is also present, while a string value is kept either way: {"value":5} alone
     * leaves payload unset, and {"value":"5"} sets "5". C0 to C3 fill longitude, altitude, speed
     * and heading as named.
     */
    private Fix parseBehavior(JSONObject json, MapItem parent) throws JSONException
    {
        Fix behavior = new Fix();

        behavior.identifier = json.getString("method");

        if (json.has("lesson_parameter_key")) behavior.name = json.getString("lesson_parameter_key");
        if (json.has("value") && json.has("condition") && (json.get("value") instanceof Integer)) behavior.payload = json.getInt("value");
        else if (json.has("value") && (json.get("value") instanceof String)) behavior.payload = json.getString("value");
        if (json.has("compute")) behavior.label = json.getString("compute");
        if (json.has("decimal_places")) behavior.level = json.getInt("decimal_places");
        if (json.has("condition")) behavior.type = json.getString("condition");
        if (json.has("C0")) behavior.longitude = json.getDouble("C0");
        if (json.has("C1")) behavior.altitude = json.getDouble("C1");
        if (json.has("C2")) behavior.speed = json.getDouble("C2");
        if (json.has("C3")) behavior.heading = json.getDouble("C3");

        return behavior;
    }

    /**
     * Builds an AircraftSpec from one draw entry. It never returns null: when a value fails, the
     * catch logs it and the partly filled spec is returned and appended by the caller.
     */
    private AircraftSpec parseDrawElement(JSONObject json)
    {
        AircraftSpec spec = new AircraftSpec();

        try
        {
            if (json.has("icon"))
            {
                // The icon name is upper-cased before storage, so "Plane" and "PLANE" end up the
                // same.
                String s = SpokenText.upperCase(json.getString("icon"));

                spec.secondary = s;
            }

            if (json.has("icons"))
            {
                JSONArray arr = json.getJSONArray("icons");

                spec.values = new String[arr.length()];

                for (int i = 0; i < arr.length(); i++)
                {
                    spec.values[i] = arr.getString(i);
                }
            }

            // Several keys are copied with get and keep their raw org.json value types (numbers,
            // strings, arrays), so readers of these fields must check types.
            if (json.has("delay")) spec.tertiary = json.get("delay");
            if (json.has("id")) spec.status = json.getString("id");
            if (json.has("point_final")) spec.owner = json.getString("point_final");
            if (json.has("point_speed")) spec.rank = json.getInt("point_speed");
            if (json.has("point")) spec.quaternary = json.getString("point");

            // "points" accepts either an array or a single string.
            if (json.has("points"))
            {
                if (json.get("points") instanceof JSONArray)
                {
                    JSONArray arr = json.getJSONArray("points");

                    spec.tags = new String[arr.length()];

                    for (int i = 0; i < arr.length(); i++)
                    {
                        String s = (String) arr.getString(i);

                        spec.quaternary = s;
                    }
                }
                else
                {
                    String s = (String) json.getString("points");

                    spec.quaternary = s;
                }
            }

            if (json.has("position")) spec.code = json.getString("position");
            if (json.has("direction")) spec.model = json.get("direction");
            if (json.has("heading")) spec.primary = json.get("heading");

            // info strings are copied into tags in array order.
            if (json.has("info"))
            {
                JSONArray arr = json.getJSONArray("info");

                spec.tags = new String[arr.length()];

                for (int i = 0; i < arr.length(); i++)
                {
                    String s = (String) arr.getString(i);

                    spec.tags[i] = s;
                }
            }

            if (json.has("action")) spec.quinary = json.get("action");
            if (json.has("axis")) spec.extra = json.get("axis");
            if (json.has("apply_randomly")) spec.scope = json.get("apply_randomly");
            if (json.has("options")) spec.label = json.getJSONObject("options").toString();
            // The text is stored as words split on single spaces.
            if (json.has("text")) spec.keys = json.getString("text").split(" ");
            if (json.has("text_point")) spec.fallback = json.get("text_point");

            if (json.has("text_options"))
            {
                JSONObject options = json.getJSONObject("text_options");

                // Range is an inner class, so its instance is bound to this spec through spec.new.
                // Only the four listed options are read.
                spec.award = spec.new Range();

                if (options.has("text_color")) spec.award.textColor = options.getString("text_color");
                if (options.has("text_size")) spec.award.textSize = options.getInt("text_size");
                if (options.has("background_color")) spec.award.backgroundColor = options.getString("background_color");
                if (options.has("textbox_width")) spec.award.maxWidth = options.getInt("textbox_width");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return spec;
    }

    /**
     * Matching ignores case because the input is upper-cased first. Hyphenated names map to
     * underscore constants, so "north-northeast" gives NORTH_NORTHEAST.
     */
    private CompassPoint parseDirection(String heading)
    {
        switch (SpokenText.upperCase(heading))
        {
            case "EAST":
                return CompassPoint.EAST;
            case "NORTH":
                return CompassPoint.NORTH;
            case "NORTHEAST":
                return CompassPoint.NORTHEAST;
            case "NORTHWEST":
                return CompassPoint.NORTHWEST;
            case "EAST-NORTHEAST":
                return CompassPoint.EAST_NORTHEAST;
            case "EAST-SOUTHEAST":
                return CompassPoint.EAST_SOUTHEAST;
            case "NORTH-NORTHEAST":
                return CompassPoint.NORTH_NORTHEAST;
            case "NORTH-NORTHWEST":
                return CompassPoint.NORTH_NORTHWEST;
            case "SOUTH":
                return CompassPoint.SOUTH;
            case "SOUTHEAST":
                return CompassPoint.SOUTHEAST;
            case "SOUTHWEST":
                return CompassPoint.SOUTHWEST;
            case "SOUTH-SOUTHEAST":
                return CompassPoint.SOUTH_SOUTHEAST;
            case "SOUTH-SOUTHWEST":
                return CompassPoint.SOUTH_SOUTHWEST;
            case "WEST":
                return CompassPoint.WEST;
            case "WEST-NORTHWEST":
                return CompassPoint.WEST_NORTHWEST;
            case "WEST-SOUTHWEST":
                return CompassPoint.WEST_SOUTHWEST;
        }

        // Any unrecognised heading, such as an abbreviation like "NNE", falls back to NORTH
        // instead of failing.
        return CompassPoint.NORTH;
    }

    /**
     * id, x and y are required integers, and a missing one throws to the caller. name is optional
     * and null when absent. The owning feature is passed in so each point knows its parent.
     */
    private Point2 parsePoint(JSONObject json, MapItem parent) throws JSONException
    {
        int id = json.getInt("id");
        int x = json.getInt("x");
        int y = json.getInt("y");
        String name = json.has("name") ? json.getString("name") : null;

        return new Point2(id, parent, x, y, name);
    }

    /**
     * Walks the given files and their subdirectories and maps each file's base name to its full
     * path in SpeechState.resourcePaths. Files sharing a base name in different folders overwrite
     * one another, and the last one visited wins. The null check also covers directories whose
     * listFiles call returns null.
     */
    public void indexResourceFiles(File[] files)
    {
        if (files != null)
        {
            for (File file : files)
            {
                try
                {
                    if (file.isDirectory())
                    {
                        indexResourceFiles(file.listFiles());
                    }
                    else
                    {
                        // The key is the name before the first dot, so "tower_call.en.mp3" is
                        // stored as "tower_call". A name without a dot makes substring throw, and
                        // the file is logged and skipped.
                        SpeechState.resourcePaths.put(file.getName().substring(0, file.getName().indexOf(".")), file.toString());
                    }
                }
                catch (Exception e)
                {
                    System.out.println(String.format("Error processing resource file: %s", file != null ? file : "NULL"));
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds a map from unit code to User in input order, and appends each stored code to
     * subject.pendingList in the same order. pendingList is created when null but never cleared,
     * so repeated calls keep appending. Null input gives an empty map.
     */
    public LinkedHashMap parseUnits(ReportStore subject, String input)
    {
        LinkedHashMap map = new LinkedHashMap();

        // pendingList is initialised before parsing so it exists even when the input is null or
        // malformed.
        if (subject.pendingList == null) subject.pendingList = new ArrayList();

        try
        {
            // sessionId counter. It advances only for units that reach User creation, so the first
            // unit built gets 0 and the next 1, even if a unit between them failed earlier.
            int k = 0;

            if (input != null)
            {
                JSONArray array = new JSONArray(input);

                for (int i = 0; i < array.length(); i++)
                {
                    try
                    {
                        JSONObject group = array.getJSONObject(i);
                        String department = "", code = "";

                        if (group.has("unit")) department = group.getString("unit");

                        // any failure inside a unit drops the whole unit
                        try
                        {
                            if (group.has("unit_name")) code = group.getString("unit_name");

                            String icon = "";

                            if (group.has("icon"))
                            {
                                icon = group.getString("icon");

                                // The icon name is stored without its .png extension: "wings.png"
                                // becomes "wings".
                                if (icon.contains(".png")) icon = icon.replace(".png", "");
                            }

                            // When unit_name is absent the code falls back to the department:
                            // {"unit":"ABC"} gets code "ABC".
                            if (code.isEmpty()) code = department;

                            User root = new User(code, icon, department);

                            if (group.has("unit_description")) root.email = group.getString("unit_description");
                            if (group.has("unit_wings_icon")) root.phone = group.getString("unit_wings_icon");
                            if (group.has("unit_in_training_plan")) root.enabled = group.getBoolean("unit_in_training_plan");

                            // The counter is read after the User exists, so a unit that fails
                            // later in the groups loop still uses up a number.
                            root.sessionId = k++;

                            // "groups" is required. A missing array throws into the inner catch,
                            // which drops the whole unit.
                            JSONArray subgroups = group.getJSONArray("groups");

                            for (int j = 0; j < subgroups.length(); j++)
                            {
                                JSONObject subgroup = subgroups.getJSONObject(j);
                                Navaid subsubgroup = new Navaid(root);

                                // An unreadable group_id logs and skips only this subgroup. A
                                // missing group_id leaves uuid as Navaid sets it.
                                if (subgroup.has("group_id"))
                                {
                                    try
                                    {
                                        subsubgroup.uuid = UUID.fromString(subgroup.getString("group_id"));
                                    }
                                    catch (Exception e)
                                    {
                                        System.err.println(String.format("\tInvalid group ID in unit %s : %s", code, subgroup.getString("group_id")));
                                        continue;
                                    }
                                }

                                // Each lesson with an id becomes a child UUID plus a placeholder
                                // Assignment holding only its order and banner, keyed by that
                                // UUID. Lessons without an id are left out. An unreadable id here
                                // drops the whole unit.
                                if (subgroup.has("lessons"))
                                {
                                    JSONArray lessons = subgroup.getJSONArray("lessons");

                                    subsubgroup.children = new ArrayList<>();
                                    subsubgroup.cache = new HashMap<>();

                                    for (int y = 0; y < lessons.length(); y++)
                                    {
                                        JSONObject lesson = lessons.getJSONObject(y);
                                        Assignment assignment = new Assignment();

                                        if (lesson.has("order"))
                                        {
                                            // The order is read as an int and widened: 3 becomes
                                            // 3.0.
                                            assignment.score = (double) lesson.getInt("order");
                                        }

                                        if (lesson.has("banner"))
                                        {
                                            assignment.category = lesson.getString("banner");
                                        }

                                        if (lesson.has("id"))
                                        {
                                            subsubgroup.children.add(UUID.fromString(lesson.getString("id")));
                                            subsubgroup.cache.put(UUID.fromString(lesson.getString("id")), assignment);
                                        }
                                    }
                                }

                                if (subgroup.has("hidden"))
                                {
                                    subsubgroup.active = subgroup.getBoolean("hidden");
                                }

                                if (subgroup.has("description_header"))
                                {
                                    subsubgroup.zone = subgroup.getString("description_header");
                                }

                                if (subgroup.has("goals_header"))
                                {
                                    subsubgroup.elevText = subgroup.getString("goals_header");
                                }

                                if (subgroup.has("group_name")) subsubgroup.icao = subgroup.getString("group_name");
                                if (subgroup.has("group_name_extra")) subsubgroup.iata = subgroup.getString("group_name_extra");
                                if (subgroup.has("description")) subsubgroup.frequency = subgroup.getString("description");
                                if (subgroup.has("group_description")) subsubgroup.website = subgroup.getString("group_description");
                                if (subgroup.has("short_description")) subsubgroup.type = subgroup.getString("short_description");
                                if (subgroup.has("transcript_on")) subsubgroup.visible = subgroup.getBoolean("transcript_on");
                                if (subgroup.has("goals")) subsubgroup.latText = subgroup.getString("goals");
                                if (subgroup.has("attempts_count")) subsubgroup.version = subgroup.getInt("attempts_count");
                                if (subgroup.has("attempts_scale")) subsubgroup.phone = subgroup.getString("attempts_scale");
                                if (subgroup.has("phraseology")) subsubgroup.lonText = subgroup.getString("phraseology");
                                if (subgroup.has("order")) subsubgroup.order = subgroup.getInt("order");
                                if (subgroup.has("completion_icon")) subsubgroup.county = subgroup.getString("completion_icon");
                                if (subgroup.has("progress_badge")) subsubgroup.progressBadge = subgroup.getString("progress_badge");

                                if (subgroup.has("radio_chatter"))
                                {
                                    JSONObject chatter = subgroup.getJSONObject("radio_chatter");

                                    // Both radio_chatter values are stored as text, so true
                                    // becomes "true".
                                    if (chatter.has("active")) subsubgroup.summary = chatter.get("active").toString();
                                    if (chatter.has("allow_interruptions")) subsubgroup.description = chatter.get("allow_interruptions").toString();
                                }

                                if (subgroup.has("input_type"))
                                {
                                    try
                                    {
                                        // The input type is upper-cased with String.toUpperCase in
                                        // the default locale. A name with no InputMode constant is
                                        // logged and replaced by VOICE.
                                        subsubgroup.inputMode = InputMode.valueOf(subgroup.getString("input_type").toUpperCase());
                                    }
                                    catch (Exception e)
                                    {
                                        System.err.println(String.format("Failed to parse group input type '%s': %s", subgroup.getString("input_type"), e.getMessage()));
                                        subsubgroup.inputMode = InputMode.VOICE;
                                    }
                                }

                                // The plural array takes precedence over the single certificate,
                                // and both end up as the aliases array.
                                if (subgroup.has("completion_certificates"))
                                {
                                    subsubgroup.aliases = new String[subgroup.getJSONArray("completion_certificates").length()];

                                    for (int l = 0; l < subgroup.getJSONArray("completion_certificates").length(); l++)
                                    {
                                        subsubgroup.aliases[l] = (String) subgroup.getJSONArray("completion_certificates").get(l).toString();
                                    }
                                }
                                else if (subgroup.has("completion_certificate"))
                                {
                                    subsubgroup.aliases = new String[1];
                                    subsubgroup.aliases[0] = subgroup.getString("completion_certificate");
                                }

                                if (subgroup.has("wings_course_check")) subsubgroup.faa = subgroup.getString("wings_course_check");
                                if (subgroup.has("wings_course_count")) subsubgroup.count = subgroup.getInt("wings_course_count");
                                if (subgroup.has("certificate_id")) subsubgroup.operator = subgroup.getString("certificate_id");
                                if (subgroup.has("group_achievement_name")) subsubgroup.fax = subgroup.getString("group_achievement_name");
                                if (subgroup.has("group_achievement_description")) subsubgroup.email = subgroup.getString("group_achievement_description");
                                if (subgroup.has("wings_achievement_description")) subsubgroup.summary = subgroup.getString("wings_achievement_description");
                                if (subgroup.has("certificate_achievement_description")) subsubgroup.notes = subgroup.getString("certificate_achievement_description");
                                if (subgroup.has("course_id")) subsubgroup.wikiUrl = subgroup.getString("course_id");
                                if (subgroup.has("skip_rpl_check")) subsubgroup.enabled = subgroup.getBoolean("skip_rpl_check");
                                if (subgroup.has("unit_link")) subsubgroup.name = subgroup.getString("unit_link");
                                if (subgroup.has("attempts_check")) subsubgroup.level = subgroup.getInt("attempts_check");
                                if (subgroup.has("attempts_check_id")) subsubgroup.owner = subgroup.getString("attempts_check_id");

                                // attempts_email may be a boolean, which sets selected, or a
                                // string, which sets attemptsEmail. The type decides which of the
                                // two blocks applies.
                                if (subgroup.has("attempts_email"))
                                {
                                    if (subgroup.get("attempts_email") instanceof Boolean)
                                    {
                                        subsubgroup.selected = subgroup.getBoolean("attempts_email");
                                    }
                                }

                                if (subgroup.has("attempts_email"))
                                {
                                    if (subgroup.get("attempts_email") instanceof String)
                                    {
                                        subsubgroup.attemptsEmail = subgroup.getString("attempts_email");
                                    }
                                }

                                if (subgroup.has("attempts_duration")) subsubgroup.elevation = subgroup.getInt("attempts_duration");
                                if (subgroup.has("attempts_rpl")) subsubgroup.priority = subgroup.getInt("attempts_rpl");
                                if (subgroup.has("currency_window")) subsubgroup.length = subgroup.getInt("currency_window");
                                if (subgroup.has("attempts_goal")) subsubgroup.rank = subgroup.getInt("attempts_goal");
                                if (subgroup.has("proficiency_name")) subsubgroup.city = subgroup.getString("proficiency_name");
                                if (subgroup.has("progress_name")) subsubgroup.state = subgroup.getString("progress_name");
                                if (subgroup.has("help_on")) subsubgroup.canEdit = subgroup.getBoolean("help_on");
                                if (subgroup.has("corrections_on")) subsubgroup.canView = subgroup.getBoolean("corrections_on");
                                if (subgroup.has("show_timer")) subsubgroup.canDelete = subgroup.getBoolean("show_timer");

                                // Links are read by parseLinks, which keeps only entries with
                                // "text".
                                if (subgroup.has("embedded_links"))
                                {
                                    JSONObject links = subgroup.getJSONObject("embedded_links");

                                    subsubgroup.lookup = parseLinks(links);
                                }

                                if (subgroup.has("feedback_settings"))
                                {
                                    subsubgroup.weather = parseFeedbackSettings(subgroup.getJSONObject("feedback_settings"));
                                }

                                root.tokens.add(subsubgroup);
                            }

                            // A repeated code is stored with "2" appended, so a second "ABC"
                            // becomes "ABC2", and pendingList records the renamed code.
                            if (map.containsKey(code)) code = code + "2";

                            subject.pendingList.add(code);
                            map.put(code, root);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        catch (Exception e)
        {
            System.out.println(String.format("Error parsing group JSON file: %s", e.getMessage()));
        }

        return map;
    }

    /**
     * Builds one Airspace per view entry, in input order. An entry that fails is logged and left
     * out, and null or malformed input gives an empty list.
     */
    public ArrayList parseViews(String input)
    {
        ArrayList views = new ArrayList();

        try
        {
            if (input != null)
            {
                JSONArray array = new JSONArray(input);

                for (int i = 0; i < array.length(); i++)
                {
                    Airspace map = new Airspace();

                    try
                    {
                        JSONObject obj = array.getJSONObject(i);

                        if (obj.has("identifier")) map.code = obj.getString("identifier");
                        if (obj.has("view_name")) map.name = obj.getString("view_name");
                        if (obj.has("settings_group")) map.region = obj.getString("settings_group");
                        if (obj.has("settings_option")) map.active = obj.getBoolean("settings_option");

                        // The view is added only after all four fields have been read without
                        // error.
                        views.add(map);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        catch (Exception e)
        {
            System.out.println(String.format("Error parsing group JSON file: %s", e.getMessage()));
        }

        return views;
    }

    /**
     * Builds a ChartData per map object, keyed by its "identifier". A failing map is logged and
     * left out, while a failing feature drops only that feature.
     */
    public HashMap parseMapFiles(String input, String url)
    {
        HashMap map = new HashMap();

        try
        {
            if (input != null)
            {
                JSONArray maps = new JSONArray(input);

                for (int i = 0; i < maps.length(); i++)
                {
                    ChartData frame = new ChartData();

                    try
                    {
                        JSONObject obj = maps.getJSONObject(i);

                        // The identifier becomes sectionalName, which is the key used to store
                        // this chart in the result.
                        if (obj.has("identifier")) frame.sectionalName = obj.getString("identifier");

                        if (obj.has("name")) frame.type = obj.getString("name");

                        if (obj.has("initial_viewport"))
                        {
                            JSONObject viewport = obj.getJSONObject("initial_viewport");

                            if (viewport.has("x")) frame.count = viewport.getInt("x");
                            if (viewport.has("y")) frame.total = viewport.getInt("y");
                            if (viewport.has("width")) frame.height = viewport.getInt("width");
                        }

                        if (obj.has("frame"))
                        {
                            JSONObject frameInfo = obj.getJSONObject("frame");

                            if (frameInfo.has("height")) frame.index = frameInfo.getInt("height");
                            if (frameInfo.has("width")) frame.ordinal = frameInfo.getInt("width");
                            if (frameInfo.has("x")) frame.version = frameInfo.getInt("x");
                            if (frameInfo.has("y")) frame.width = frameInfo.getInt("y");
                        }

                        // Defaults are copied into ipMap unchanged, so values keep their org.json
                        // types.
                        if (obj.has("defaults"))
                        {
                            JSONObject defaults = obj.getJSONObject("defaults");

                            for (Iterator<String> it = defaults.keys(); it.hasNext(); )
                            {
                                String key = it.next();
                                Object value = defaults.get(key);

                                frame.ipMap.put(key, value);
                            }
                        }

                        if (obj.has("type")) frame.mapName = obj.getString("type");

                        // Panel identifiers are appended to sequence in array order, and panels
                        // without one are ignored.
                        if (obj.has("panel"))
                        {
                            JSONArray panels = obj.getJSONArray("panel");

                            for (int k = 0; k < panels.length(); k++)
                            {
                                JSONObject panel = panels.getJSONObject(k);

                                if (panel.has("identifier"))
                                {
                                    String group = panel.getString("identifier");

                                    frame.sequence.add(group);
                                }
                            }
                        }

                        // "features" is required. Without it the map object fails as a whole and
                        // is left out of the result.
                        JSONArray array = obj.getJSONArray("features");

                        for (int j = 0; j < array.length(); j++)
                        {
                            // The random UUID is drawn before parsing so that, when the id is
                            // unreadable, the logged replacement and the item's UUID are the same
                            // value. A missing "id" key throws again inside the catch, which drops
                            // the feature.
                            UUID uuid = UUID.randomUUID();

                            try
                            {
                                JSONObject truck = array.getJSONObject(j);
                                MapItem item;

                                try
                                {
                                    uuid = UUID.fromString(truck.getString("id"));
                                }
                                catch (Exception e)
                                {
                                    System.out.println(String.format("\t\tParsing UUID %s in Global Map '%s' failed. Using random UUID %s...", truck.getString("id"), frame.type, uuid.toString()));
                                }

                                item = new MapItem(uuid, false);

                                if (truck.has("name")) item.name = truck.getString("name");
                                if (truck.has("spoken_name")) item.alias = truck.getString("spoken_name");
                                // The type must match a MapItemType constant exactly. A mismatch
                                // drops only this feature.
                                if (truck.has("type")) item.type = MapItem.MapItemType.valueOf(truck.getString("type"));
                                if (truck.has("order")) item.level = truck.getInt("order");
                                if (truck.has("image")) item.remarks = truck.getString("image");
                                if (truck.has("text_size")) item.priority = truck.getInt("text_size");
                                if (truck.has("text_color")) item.color = truck.getString("text_color");
                                if (truck.has("text_kerning")) item.rotation = truck.getInt("text_kerning");
                                if (truck.has("panel")) item.symbol = truck.getString("panel");
                                if (truck.has("text_background")) item.group = truck.getString("text_background");
                                if (truck.has("display_name")) item.description = truck.getString("display_name");
                                if (truck.has("help")) item.longName = truck.getString("help");
                                if (truck.has("interaction_type")) item.altText = truck.getString("interaction_type");
                                if (truck.has("min_value")) item.sortKey = truck.getInt("min_value");
                                if (truck.has("max_value")) item.maxValue = truck.getInt("max_value");
                                if (truck.has("step_value")) item.rank = truck.getInt("step_value");
                                if (truck.has("interaction_parameter")) item.shortName = truck.getString("interaction_parameter");
                                if (truck.has("direction")) item.title = truck.getString("direction");
                                if (truck.has("text_format")) item.code = truck.getString("text_format");

                                if (truck.has("points"))
                                {
                                    JSONArray points = truck.getJSONArray("points");

                                    for (int k = 0; k < points.length(); k++)
                                    {
                                        JSONObject point = points.getJSONObject(k);

                                        item.points.add(parsePoint(point, item));
                                    }
                                }

                                // Each behavior goes through parseBehavior and is stored in tags.
                                // A behavior without "method" throws and drops the feature.
                                if (truck.has("behaviors"))
                                {
                                    JSONArray behaviors = truck.getJSONArray("behaviors");

                                    for (int k = 0; k < behaviors.length(); k++)
                                    {
                                        JSONObject behavior = behaviors.getJSONObject(k);

                                        item.tags.add(parseBehavior(behavior, item));
                                    }
                                }

                                frame.airports.add(item);
                            }
                            catch (Exception e)
                            {
                                System.err.println(String.format("\t\tParsing Feature %s in Global Map '%s' failed: %s", uuid, frame.type, e.getMessage()));
                            }
                        }

                        // Icon images map a symbol name to the file name exactly as given, while
                        // parseMapResources prefixes a resource path.
                        if (obj.has("images"))
                        {
                            JSONArray iconImages = obj.getJSONArray("images");
                            HashMap icons = new HashMap();

                            for (int k = 0; k < iconImages.length(); k++)
                            {
                                JSONObject iconObject = iconImages.getJSONObject(k);

                                if (iconObject.has("filename") && iconObject.has("name"))
                                {
                                    String symbolName = iconObject.getString("name");
                                    String iconFileName = iconObject.getString("filename");

                                    icons.put(symbolName, iconFileName);
                                }
                            }

                            frame.nameIndex.putAll(icons);
                        }

                        // Maps without an identifier are stored under a null key, so several of
                        // them replace one another.
                        map.put(frame.sectionalName, frame);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        catch (Exception e)
        {
            System.out.println(String.format("Error parsing group JSON file: %s", e.getMessage()));
        }

        return map;
    }

    /**
     * Each list element maps file paths to file text, and only names containing ".json" are
     * parsed. Every parsed file is stored under its view name, which is the identifier of the map
     * whose type is "view", ignoring case.
     */
    public HashMap indexMapsByView(ArrayList sectionalMap, String domain)
    {
        HashMap charts = new HashMap();

        for (Object current : sectionalMap)
        {
            HashMap sub = (HashMap) current;

            for (Object obj : sub.keySet())
            {
                String filename = (String) obj;

                try
                {
                    String fileName = filename.substring(filename.lastIndexOf("/") + 1);

                    // The check tests the part after the last "/", so "maps/a.json" qualifies, and
                    // so does a name such as "a.json.bak" because it only needs to contain
                    // ".json".
                    if (fileName.contains(".json"))
                    {
                        HashMap map = parseMapFiles((String) sub.get(filename), domain);
                        String viewName = "";

                        for (Object result : map.entrySet())
                        {
                            Map.Entry entry = (Map.Entry) result;
                            ChartData frame = (ChartData) entry.getValue();

                            // When several maps in one file have type "view", the last one seen in
                            // the map's iteration order names the file.
                            if (frame.mapName.equalsIgnoreCase("view"))
                            {
                                viewName = (String) entry.getKey();
                            }
                        }

                        // A file without a view map is stored under "", so several such files
                        // replace one another.
                        charts.put(viewName, map);
                    }
                }
                catch (Exception e)
                {
                    System.out.println(String.format("Error parsing assignment: %s", filename));
                    e.printStackTrace();
                }
            }
        }

        return charts;
    }

    /**
     * Registers every .png path from the given lists in SpeechState.resourcePaths, keyed by bare
     * file name: "charts/icons/tower.png" is stored as "tower.png".
     */
    public void indexIcons(ArrayList chartFiles, String url)
    {
        for (Object current : chartFiles)
        {
            HashMap sub = (HashMap) current;

            for (Object obj : sub.keySet())
            {
                String filename = (String) obj;

                try
                {
                    String fileName = filename.substring(filename.lastIndexOf("/") + 1);

                    if (fileName.contains(".png"))
                    {
                        SpeechState.resourcePaths.put(fileName, filename);
                    }
                }
                catch (Exception e)
                {
                    System.out.println(String.format("Error parsing assignment: %s", filename));
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Maps each entry's "name" to a LinkInfo built from id, description and code, all required.
     * The first failing entry silently ends the loop, keeping entries read before it, and
     * unreadable input gives an empty map.
     */
    public HashMap parseVoices(String input)
    {
        HashMap map = new HashMap();

        try
        {
            JSONArray array = new JSONArray(input);

            for (int i = 0; i < array.length(); i++)
            {
                JSONObject row = array.getJSONObject(i);
                String key = row.getString("name");
                LinkInfo element = new LinkInfo();

                // id, description and code fill label, target and kind respectively.
                element.label = row.getString("id");
                element.target = row.getString("description");
                element.kind = row.getString("code");

                map.put(key, element);
            }
        }
        catch (Exception e)
        {
        }

        return map;
    }

    /**
     * Maps each entry's "name" to a NodeGroup listing its neighbor names in order. As with
     * parseVoices, the first failure silently ends the loop, and earlier entries are kept.
     */
    public HashMap parseNeighbors(String input)
    {
        HashMap map = new HashMap();

        try
        {
            JSONArray array = new JSONArray(input);

            for (int i = 0; i < array.length(); i++)
            {
                JSONObject row = array.getJSONObject(i);
                String key = row.getString("name");
                JSONArray arr = row.getJSONArray("neighbors");
                NodeGroup list = new NodeGroup(key);

                for (int j = 0; j < arr.length(); j++)
                {
                    list.members.add(arr.getString(j));
                }

                map.put(key, list);
            }
        }
        catch (Exception e)
        {
        }

        return map;
    }

    /**
     * Builds one Attributes per topic from title, description, system_prompt and agent_id, plus
     * example prompts. Null input gives an empty list, and the first failing topic ends the loop
     * with a logged trace.
     */
    public ArrayList parseTopics(String file)
    {
        ArrayList topics = new ArrayList();

        try
        {
            if (file != null)
            {
                JSONObject json = new JSONObject(file);
                JSONArray array = new JSONArray(json.getJSONArray("topics").toString());

                for (int i = 0; i < array.length(); i++)
                {
                    JSONObject obj = array.getJSONObject(i);
                    Attributes attributes = new Attributes();

                    if (obj.has("title")) attributes.kind = obj.getString("title");
                    if (obj.has("description")) attributes.first = obj.getString("description");
                    if (obj.has("system_prompt")) attributes.second = obj.getString("system_prompt");
                    if (obj.has("agent_id")) attributes.third = obj.getString("agent_id");

                    // Examples are read only when they form an array. Each element must be a
                    // string, and a failing one ends the loop.
                    if (obj.has("examples") && (obj.get("examples") instanceof JSONArray))
                    {
                        JSONArray examples = new JSONArray(obj.getJSONArray("examples").toString());

                        for (int j = 0; j < examples.length(); j++)
                        {
                            String prompt = examples.getString(j);

                            attributes.entries.add(prompt);
                        }
                    }

                    topics.add(attributes);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return topics;
    }

    /**
     * Works in three phases: parse every airport file, index the FAA file by ICAO code, then
     * enrich each parsed airport from its FAA record and link its coordinates into its sectional
     * and IFR charts. Airports without an FAA record keep only their file data. The list is
     * returned even when the FAA file is unreadable.
     */
    public ArrayList mergeAirportData(HashMap faaFiles, String file)
    {
        ArrayList flights = new ArrayList();
        HashMap<String, JSONObject> airportsMap = null;
        JSONArray airports = null;

        for (Object key : faaFiles.keySet())
        {
            String filename = (String) key;

            try
            {
                // parseAirport never throws, so this catch only covers the path handling on the
                // next line.
                Airport airport = parseAirport((String) faaFiles.get(filename));

                // The airport name is the directory part of its path: "airports/ABC/airport.json"
                // gives "airports/ABC". A path without "/" makes substring throw, and that airport
                // is logged and left out.
                airport.name = filename.substring(0, filename.lastIndexOf("/"));

                flights.add(airport);
            }
            catch (Exception e)
            {
                System.out.println(String.format("Error parsing %s", filename));
                e.printStackTrace();
            }
        }

        try
        {
            airportsMap = new HashMap<>();
            // An unreadable FAA file returns the airports as parsed, with no enrichment at all.
            airports = new JSONObject(file).getJSONArray("airports");

            for (int i = 0; i < airports.length(); i++)
            {
                JSONObject airport = airports.getJSONObject(i);

                // Records are keyed by upper-cased ICAO code, so lookups below must use upper case
                // to match.
                airportsMap.put(SpokenText.upperCase(airport.getString("icao")), airport);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();

            return flights;
        }

        for (Object object : flights)
        {
            try
            {
                Airport airport = (Airport) object;
                String faa_id;

                // A four-character displayName is used as the key as it is. Anything else gets a
                // "K" prefix, so "ABC" looks up "KABC".
                if (airport.displayName != null && airport.displayName.length() == 4)
                {
                    faa_id = airport.displayName;
                }
                else
                {
                    faa_id = "K" + airport.displayName;
                }

                JSONObject faa_data = airportsMap.get(faa_id);

                // Airports without an FAA record are logged and kept unchanged, without
                // coordinates or chart markers.
                if (faa_data == null)
                {
                    System.out.println(String.format("No FAA Airport data exists for %s", airport.displayName));

                    continue;
                }

                if (faa_data.has("name")) airport.city = faa_data.getString("name");
                if (faa_data.has("city")) airport.state = faa_data.getString("city");
                if (faa_data.has("state")) airport.kind = faa_data.getString("state");
                // The CTAF frequency arrives as text and is parsed to a double: "122.8" gives
                // 122.8. It is named with the airport's spoken name and replaces any CTAF entry
                // from the airport file.
                if (faa_data.has("CTAF_frequency")) airport.ranges.put(Frequency.FacilityType.CTAF, new Frequency(airport.spokenName, Double.parseDouble(faa_data.getString("CTAF_frequency")), Frequency.FacilityType.CTAF));
                if (faa_data.has("FSS_name")) airport.fssName = faa_data.getString("FSS_name");
                // "1234 feet" becomes "1234", then 1234.0, then 1234 after the cast. A fractional
                // elevation such as "1234.6 feet" is truncated to 1234.
                if (faa_data.has("elevation")) airport.elevation = (int) Double.parseDouble(faa_data.getString("elevation").replace("feet", "").trim());
                // Only "PRIVATE", in any case, gives PRIVATE access. Every other value, including
                // unusual wording, becomes PUBLIC.
                if (faa_data.has("facility_use")) if (faa_data.getString("facility_use").equalsIgnoreCase("PRIVATE")) airport.access = AccessType.PRIVATE; else airport.access = AccessType.PUBLIC;
                // controlled is set true only for exactly "YES". Other values leave it as it was.
                if (faa_data.has("has_control_tower")) if (faa_data.getString("has_control_tower").equals("YES")) airport.controlled = true;
                if (faa_data.has("magnetic_variation")) airport.status = faa_data.getString("magnetic_variation");
                if (faa_data.has("ownership")) {
                    String ownership = faa_data.getString("ownership");

                    // Wording other than the two recognised phrases is treated as MIL_OWNED.
                    if (ownership.equalsIgnoreCase("PUBLICLY OWNED")) {
                        airport.lighting = Ownership.PUBLICLY_OWNED;
                    } else if (ownership.equalsIgnoreCase("PRIVATELY OWNED")) {
                        airport.lighting = Ownership.PRIVATELY_OWNED;
                    } else {
                        airport.lighting = Ownership.MIL_OWNED;
                    }
                }
                if (faa_data.has("responsible_ARTCC_id")) airport.faaId = faa_data.getString("responsible_ARTCC_id");
                if (faa_data.has("responsible_ARTCC_name")) airport.icaoId  = faa_data.getString("responsible_ARTCC_name");
                if (faa_data.has("fuel_services")) airport.services = faa_data.getString("fuel_services").split(" ");
                if (faa_data.has("lighting_schedule"))
                {
                    String schedule = faa_data.getString("lighting_schedule");

                    // Only the exact texts "NONE" and "SS-SR" are recognised. Every other schedule
                    // maps to SEE_CHART_SUPPLEMENT.
                    switch (schedule)
                    {
                        case "NONE":
                            airport.hours = NightLighting.NONE;
                            break;
                        case "SS-SR":
                            airport.hours = NightLighting.SUNSET_TO_SUNRISE;
                            break;
                        default:
                            airport.hours = NightLighting.SEE_CHART_SUPPLEMENT;
                            break;
                    }
                }

                if (faa_data.has("runways"))
                {
                    JSONArray runways = faa_data.getJSONArray("runways");

                    for (int k = 0; k < runways.length(); k++)
                    {
                        JSONObject panel = runways.getJSONObject(k);
                        // A runway such as "09/27" is split into its ends "09" and "27". Each end
                        // gets its own ApproachLighting built from the same runway record and
                        // stored in types under its end name. An enum or number value that does
                        // not parse throws and ends enrichment of this airport at that point.
                        String[] data = panel.getString("runway").split("/");
                        for (String s : data) {
                            ApproachLighting light = new ApproachLighting();
                            light.name = s;

                            if (panel.has("traffic_pattern")) light.side = ApproachLighting.Side.valueOf(panel.getString("traffic_pattern"));
                            // Slashes in the ILS type become underscores before the lookup:
                            // "ILS/DME" is looked up as "ILS_DME".
                            if (panel.has("ILS_type")) light.lightingType = ApproachLighting.LightingType.valueOf(panel.getString("ILS_type").replace("/", "_"));
                            if (panel.has("length")) light.count = Integer.parseInt(panel.getString("length"));
                            if (panel.has("width")) light.lightCount = Integer.parseInt(panel.getString("width"));
                            if (panel.has("surface_type")) light.description = panel.getString("surface_type");
                            if (panel.has("edge_lighting")) light.intensity = ApproachLighting.Intensity.valueOf(panel.getString("edge_lighting"));
                            if (panel.has("visual_glide_path_angle")) light.spacing = Double.parseDouble(panel.getString("visual_glide_path_angle"));
                            if (panel.has("tdze")) light.angle = Double.parseDouble(panel.getString("tdze"));
                            if (panel.has("visual_glide_slope_indicators")) light.visualAid = ApproachLighting.VisualAidType.valueOf(panel.getString("visual_glide_slope_indicators"));
                            if (panel.has("approach_light_system")) light.system = ApproachLighting.LightingSystem.valueOf(panel.getString("approach_light_system"));
                            if (panel.has("reil")) light.hasCenterline = panel.getString("reil").equals("Y");

                            airport.types.put(s, light);
                        }
                    }
                }

                // The sectional name is lower-cased with spaces replaced: "Los Angeles" becomes
                // "los_angeles". It later becomes the sectional marker text.
                if (faa_data.has("sectional_map")) airport.sectionalMap = SpokenText.lowerCase(faa_data.getString("sectional_map")).replace(" ", "_" );

                if (faa_data.has("ifr_enroute_map")) airport.useType = faa_data.getString("ifr_enroute_map");
                if (faa_data.has("ifr_enroute_map_id")) airport.owner = faa_data.getString("ifr_enroute_map_id");

                // "1000 feet AGL" is reduced to "1000" and parsed to 1000. Text in any other form
                // fails parseInt and ends enrichment of this airport.
                if (faa_data.has("traffic_pattern_altitude"))
                {
                    String altitude = faa_data.getString("traffic_pattern_altitude");

                    altitude = altitude.replace(" feet AGL", "");

                    airport.patternAltitude = Integer.parseInt(altitude);
                }
                else
                {
                    // Without a stated pattern altitude, the elevation plus 1000 is used: an
                    // elevation of 500 gives 1500.
                    airport.patternAltitude = (int) airport.elevation + 1000;
                }

                // store airport location
                if (faa_data.has("latitude") && faa_data.has("longitude"))
                {
                    String latStr = faa_data.getString("latitude");
                    String longStr = faa_data.getString("longitude");

                    // The FAA form is degrees-minutes-seconds joined by "-" with a hemisphere
                    // letter. Latitude "34-12-30.5000N" becomes "34:12:30.5000" with the letter
                    // cut off, before Bearings.toDecimal converts it.
                    latStr = latStr.replace("-", ":");
                    latStr = latStr.substring(0, latStr.length() - 1);

                    longStr = longStr.replace("-", ":");

                    // Longitude "118-24-45.0000W" becomes "-118:24:45.0000W", and then the last
                    // character is cut to give "-118:24:45.0000". The minus sign is added only for
                    // a trailing W.
                    if (longStr.charAt(longStr.length() - 1) == 'W') longStr = "-" + longStr;

                    longStr = longStr.substring(0, longStr.length() - 1);

                    double lat = Bearings.toDecimal(latStr);
                    double lon = Bearings.toDecimal(longStr);
                    Coordinate coords = new Coordinate(lat, lon);

                    airport.fuel = coords;
                }

                // Without coordinates there is nothing to place on the charts, so chart linking is
                // skipped.
                if (airport.fuel == null)
                {
                    continue;
                }

                try
                {
                    // The sectional chart gets a marker at the airport position named after the
                    // sectional map, and the airport's own feature, found by ident, gets the
                    // coordinate appended. The marker is assigned before the feature lookup, so a
                    // missing feature is silently ignored but the marker stays.
                    if (airport.sectionalMap != null && airport.charts.containsKey("sectional"))
                    {
                        Marker frame = new Marker();

                        frame.position = airport.fuel;
                        frame.text = airport.sectionalMap;
                        ((ChartData) airport.charts.get("sectional")).selectedFrame = frame;

                        MapItem feature = ((ChartData) airport.charts.get("sectional")).findByName(airport.ident);

                        // The coordinate is appended, so any geopoints the feature already had
                        // from the airport file come first.
                        feature.coordinates.add(airport.fuel);
                    }
                }
                catch (Exception e)
                {
                }

                try
                {
                    if (airport.useType != null && airport.charts.containsKey("ifr"))
                    {
                        Marker frame = new Marker();

                        frame.position = airport.fuel;
                        // The IFR marker text combines a fixed prefix with the chart id: "L-3"
                        // gives "ifr_enroute_low/L-3".
                        frame.text = String.format("ifr_enroute_low/%s", airport.useType);
                        ((ChartData) airport.charts.get("ifr")).selectedFrame = frame;

                        MapItem feature = ((ChartData) airport.charts.get("ifr")).findByName(airport.ident);

                        feature.coordinates.add(airport.fuel);
                    }
                }
                catch (Exception e)
                {
                }

            }
            catch (Exception e)
            {
                try
                {
                    // The log names the airport by ident. If logging itself fails, the method
                    // stops and returns the airports processed so far.
                    System.out.println(String.format("Error parsing FAA Airport data for %s", ((Airport) object).ident));
                    e.printStackTrace();
                }
                catch (Exception f)
                {
                    f.printStackTrace();

                    return flights;
                }
            }
        }

        return flights;
    }

    /**
     * Each list element maps file paths to assignment JSON text. The result holds one list of
     * Assignments per element, in the same order, so the group positions match the input.
     */
    public ArrayList parseAssignmentGroups(ArrayList dataStore)
    {
        ArrayList assignmentGroups = new ArrayList();

        for (Object current : dataStore)
        {
            HashMap sub = (HashMap) current;
            ArrayList assignments = new ArrayList();

            for (Object obj : sub.keySet())
            {
                String filename = (String) obj;

                try
                {
                    // parseAssignment returns null for unreadable files, and those are simply left
                    // out of the group.
                    Assignment assignment = parseAssignment((String) sub.get(filename));

                    if (assignment != null)
                    {
                        assignment.path = filename;
                        // path keeps the full path while description takes only the file name:
                        // "lessons/a/intro.json" gives "intro.json".
                        assignment.description = filename.substring(filename.lastIndexOf("/") + 1);
                        assignments.add(assignment);
                    }
                }
                catch (Exception e)
                {
                    System.out.println(String.format("Error parsing assignment: %s", filename));
                    e.printStackTrace();
                }
            }

            assignmentGroups.add(assignments);
        }

        return assignmentGroups;
    }

    /**
     * Reads "active" into enabled and "threshold_minimum" into count. A failing value returns null
     * rather than a partly filled Setting, and callers store that null as is.
     */
    public Setting parseFeedbackSettings(JSONObject child)
    {
        try
        {
            Setting settings = new Setting();

            if (child.has("active")) settings.enabled = child.getBoolean("active");
            if (child.has("threshold_minimum")) settings.count = child.getInt("threshold_minimum");

            return settings;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Splits the text on "\n" and keeps each non-empty line untrimmed, in file order. Null input
     * is caught and gives an empty list.
     */
    public ArrayList parseCallsignPrefixes(String file)
    {
        ArrayList list = new ArrayList();

        try
        {
            String[] parts = file.split("\n");

            for (String part : parts)
            {
                // Lines are kept untrimmed, so "  N" stays "  N".
                if (part == null || part.isEmpty()) continue;

                list.add(part);
            }

            System.out.println(String.format("Parsed %d callsign prefixes", list.size()));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Only object values carrying "text" become Resources. "link" takes precedence over
     * "resource", and only the resource form is marked EXTERNAL_RESOURCE. Entries with text but
     * neither target are skipped, and the first failure ends the loop.
     */
    public HashMap parseLinks(JSONObject json)
    {
        HashMap map = new HashMap();

        try
        {
            for (Iterator<String> keys = json.keys(); keys.hasNext(); )
            {
                String key = keys.next();

                if (json.get(key) instanceof JSONObject)
                {
                    JSONObject pair = json.getJSONObject(key);

                    // A pair without display text is skipped even when it has a link.
                    if (!pair.has("text")) continue;

                    // A pair with both "link" and "resource" is read through "link".
                    if (pair.has("link"))
                    {
                        Resource r = new Resource(pair.getString("text"), pair.getString("link"));

                        map.put(key, r);
                    }
                    else if (pair.has("resource"))
                    {
                        Resource r = new Resource(pair.getString("text"), pair.getString("resource"));

                        r.kind = ResourceType.EXTERNAL_RESOURCE;
                        map.put(key, r);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return map;
    }

    /**
     * Collects excluded words, trimmed and lower-cased, so duplicates that differ only in case or
     * surrounding spaces collapse into one entry. The logged count is the number of unique words.
     */
    public HashSet parseExcludedWords(String file)
    {
        HashSet set = new HashSet();

        try
        {
            String[] parts = file.split("\n");

            for (String part : parts)
            {
                if (part == null || part.isEmpty()) continue;

                // Lines are checked for emptiness before trimming, so a line of only spaces is
                // added as "".
                set.add(SpokenText.lowerCase(part.trim()));
            }

            System.out.println(String.format("Parsed %d excluded words", set.size()));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return set;
    }

    /**
     * Returns one map whose keys mix airway names and fix names. Each airway maps to the
     * coordinates of its fixes in order, and each fix maps to a one-element list with its own
     * coordinate. The first failure ends the loop, and airways read before it are kept.
     */
    public HashMap parseAirways(String file)
    {
        HashMap map = new HashMap();

        try
        {
            JSONObject json = new JSONObject(file);
            JSONArray array = json.getJSONArray("airways");

            for (int i = 0; i < array.length(); i++)
            {
                JSONObject airway = array.getJSONObject(i);
                ArrayList points = new ArrayList();
                JSONArray cArray = airway.getJSONArray("points");

                for (int j = 0; j < cArray.length(); j++)
                {
                    JSONObject fix = cArray.getJSONObject(j);

                    // Fixes missing a name, latitude or longitude are skipped, both in the airway
                    // list and as their own key.
                    if (fix.has("name") && fix.has("latitude") && fix.has("longitude"))
                    {
                        String latStr = fix.getString("latitude");
                        String longStr = fix.getString("longitude");

                        latStr = latStr.replace("-", ":");
                        latStr = latStr.substring(0, latStr.length() - 1);

                        longStr = longStr.replace("-", ":");
                        if (longStr.charAt(longStr.length() - 1) == 'W') longStr = "-" + longStr;
                        longStr = longStr.substring(0, longStr.length() - 1);

                        double lat = Bearings.toDecimal(latStr);
                        double lon = Bearings.toDecimal(longStr);
                        Coordinate coords = new Coordinate(lat, lon);
                        ArrayList subList = new ArrayList();

                        // update collections
                        subList.add(coords);
                        points.add(coords);

                        // A fix shared by several airways is stored again each time, always with
                        // the same one-coordinate list.
                        map.put(fix.getString("name"), subList);
                    }
                }

                // The airway is stored after its fixes, so an airway named like one of its fixes
                // keeps the full list under that name.
                map.put(airway.getString("name"), points);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return map;
    }

    /**
     * Reads atc_controller, transmission_type and known_callsign into id, name and url. A failing
     * value returns null rather than a partly filled NamedRef.
     */
    public NamedRef parseFeedbackOptions(JSONObject json)
    {
        try
        {
            NamedRef ref = new NamedRef();

            if (json.has("atc_controller")) ref.id = json.getString("atc_controller");
            if (json.has("transmission_type")) ref.name = json.getString("transmission_type");
            if (json.has("known_callsign")) ref.url = json.getString("known_callsign");

            return ref;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Works in two passes over the same array. The first creates one LessonLink and one Curriculum
     * per mode, with every lesson configuration and scenario. The second, once every lesson
     * exists, connects scenarios to the lessons named in their "next" lists, which may appear
     * later in the file. Any failure stops both passes, and the modes built so far are returned.
     */
    public HashMap parseLessonModes(String file, HashMap curricula)
    {
        HashMap modes = new HashMap<>();

        // curricula is emptied first, so after the call it holds only the modes of this file.
        if (curricula != null) curricula.clear();

        try
        {
            JSONArray arr = new JSONArray(file);

            for (int i = 0; i < arr.length(); i++)
            {
                JSONObject group = arr.getJSONObject(i);
                String key = group.getString("mode");
                LessonLink link = new LessonLink(key);

                // A mode key repeated in the file replaces the Curriculum created for its earlier
                // occurrence.
                curricula.put(key, new Curriculum(ScenarioConfig.class));

                JSONArray children = group.getJSONArray("lessons");

                for (int j = 0; j < children.length(); j++)
                {
                    JSONObject course = children.getJSONObject(j);
                    // Lesson fields are read one by one, so any subset of name, description,
                    // hidden and scenarios may be present.
                    LessonConfiguration config = new LessonConfiguration();

                    if (course.has("name")) config.name = course.getString("name");
                    if (course.has("description")) config.description = course.getString("description");
                    if (course.has("hidden")) config.active = course.getBoolean("hidden");
                    if (course.has("scenarios"))
                    {
                        JSONArray lessons = course.getJSONArray("scenarios");

                        for (int y = 0; y < lessons.length(); y++)
                        {
                            JSONObject lesson = lessons.getJSONObject(y);
                            ScenarioConfig lsn = new ScenarioConfig();

                            // Each scenario records its lesson's name, which may be null when the
                            // lesson has none.
                            lsn.lesson = config.name;

                            if (lesson.has("name")) lsn.name = lesson.getString("name");
                            if (lesson.has("group")) lsn.groupId = UUID.fromString(lesson.getString("group"));
                            // When a scenario has no "hidden", it inherits the lesson's value.
                            if (lesson.has("hidden")) lsn.active = lesson.getBoolean("hidden");
                            else lsn.active = config.active;

                            if (lesson.has("levels"))
                            {
                                JSONArray levels = lesson.getJSONArray("levels");

                                for (int k = 0; k < levels.length(); k++)
                                {
                                    lsn.levels.add(levels.getString(k));
                                }
                            }

                            if (lesson.has("airport"))
                            {
                                // The airport value is upper-cased to a LinkPhase name. An unknown
                                // name throws and stops the whole parse.
                                String s = SpokenText.upperCase(lesson.getString("airport"));

                                lsn.phase = LinkPhase.valueOf(s);
                            }

                            config.scenarios.add(lsn);
                        }
                    }

                    // attach registers the configuration with this mode's link and curriculum.
                    // findConfig uses that registration in the second pass.
                    link.attach(curricula, config);
                }

                modes.put(key, link);
            }

            // second pass: link scenarios once every lesson of every mode exists
            for (int i = 0; i < arr.length(); i++)
            {
                JSONObject group = arr.getJSONObject(i);
                String key = group.getString("mode");
                // The LessonLink built in the first pass is looked up by mode key, so both passes
                // must iterate the same array.
                LessonLink link = (LessonLink) modes.get(key);
                JSONArray lessons = group.getJSONArray("lessons");

                for (int j = 0; j < lessons.length(); j++)
                {
                    JSONObject lesson = lessons.getJSONObject(j);

                    if (!lesson.has("name")) continue;

                    // findConfig finds the lesson configuration registered in the first pass by
                    // its name.
                    LessonConfiguration vertex = link.findConfig(curricula, lesson.getString("name"));

                    if (lesson.has("scenarios"))
                    {
                        JSONArray arr2 = lesson.getJSONArray("scenarios");

                        for (int l = 0; l < arr2.length(); l++)
                        {
                            JSONObject config = arr2.getJSONObject(l);

                            if (!config.has("name")) continue;

                            ScenarioConfig v = null;

                            // The scenario is matched by name within its lesson, and the first
                            // match wins.
                            for (Object candidate : vertex.scenarios)
                            {
                                ScenarioConfig lsn = (ScenarioConfig) candidate;

                                if (!lsn.name.equals(config.getString("name")))
                                {
                                    continue;
                                }

                                v = lsn;
                                break;
                            }

                            // Each successor entry needs both "lesson" and "scenario".
                            // [{"lesson":"B","scenario":"x"},{"lesson":"B","scenario":"y"}] sets
                            // settings to {"B":{"x","y"}} and calls addLink twice, each time from
                            // this lesson to B, through this scenario.
                            if (config.has("next"))
                            {
                                JSONArray successors = config.getJSONArray("next");

                                v.settings = new HashMap<>();

                                for (int m = 0; m < successors.length(); m++)
                                {
                                    JSONObject dialog = successors.getJSONObject(m);

                                    if (!dialog.has("lesson") || !dialog.has("scenario")) continue;

                                    String target = dialog.getString("lesson");
                                    String s = dialog.getString("scenario");

                                    // The set is created on first use per target lesson, so
                                    // repeated scenario names for one target are stored once.
                                    if (!v.settings.containsKey(target)) v.settings.put(target, new HashSet());

                                    ((HashSet) v.settings.get(target)).add(s);

                                    LessonConfiguration successor = link.findConfig(curricula, target);

                                    System.out.println(String.format("[%s] Adding link between %s and %s via %s", key, vertex.name, successor.name, v.name));
                                    ((Curriculum) curricula.get(key)).addLink(vertex, successor, v);
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return modes;
    }

    /**
     * Builds ChartData per map object, keyed by identifier, with a smaller set of feature fields
     * than parseMapFiles. Icon file names are prefixed with the given url, and failures drop only
     * the failing map or feature.
     */
    public HashMap parseMapResources(String file, String url)
    {
        HashMap charts = new HashMap();

        try
        {
            if (file != null)
            {
                JSONArray maps = new JSONArray(file);

                for (int i = 0; i < maps.length(); i++)
                {
                    ChartData frame = new ChartData();

                    try
                    {
                        JSONObject obj = maps.getJSONObject(i);

                        if (obj.has("identifier")) frame.sectionalName = obj.getString("identifier");
                        if (obj.has("name")) frame.type = obj.getString("name");
                        if (obj.has("file")) frame.query = obj.getString("file");
                        if (obj.has("type")) frame.mapName = obj.getString("type");

                        // "features" is required. A map object without it fails and is left out.
                        JSONArray array = obj.getJSONArray("features");

                        for (int j = 0; j < array.length(); j++)
                        {
                            // As in parseMapFiles, the random UUID is drawn first so an unreadable
                            // id is replaced by the value shown in the log. A missing "id" key
                            // drops the feature.
                            UUID uuid = UUID.randomUUID();

                            try
                            {
                                JSONObject truck = array.getJSONObject(j);
                                MapItem item;

                                try
                                {
                                    uuid = UUID.fromString(truck.getString("id"));
                                }
                                catch (Exception e)
                                {
                                    System.out.println(String.format("\t\tParsing UUID %s in Global Map '%s' failed. Using random UUID %s...", truck.getString("id"), frame.type, uuid.toString()));
                                }

                                item = new MapItem(uuid, false);

                                if (truck.has("name")) item.name = truck.getString("name");
                                if (truck.has("spoken_name")) item.alias = truck.getString("spoken_name");
                                if (truck.has("type")) item.type = MapItem.MapItemType.valueOf(truck.getString("type"));
                                if (truck.has("image")) item.remarks = truck.getString("image");
                                if (truck.has("text_size")) item.priority = truck.getInt("text_size");
                                if (truck.has("text_color")) item.color = truck.getString("text_color");
                                if (truck.has("text_kerning")) item.rotation = truck.getInt("text_kerning");
                                if (truck.has("text_background")) item.group = truck.getString("text_background");

                                if (truck.has("points"))
                                {
                                    JSONArray points = truck.getJSONArray("points");

                                    for (int k = 0; k < points.length(); k++)
                                    {
                                        JSONObject point = points.getJSONObject(k);

                                        item.points.add(parsePoint(point, item));
                                    }
                                }

                                frame.airports.add(item);
                            }
                            catch (Exception e)
                            {
                                System.err.println(String.format("\t\tParsing Feature %s in Global Map '%s' failed: %s", uuid, frame.type, e.getMessage()));
                            }
                        }

                        if (obj.has("images"))
                        {
                            JSONArray iconImages = obj.getJSONArray("images");
                            HashMap icons = new HashMap();

                            for (int k = 0; k < iconImages.length(); k++)
                            {
                                JSONObject iconObject = iconImages.getJSONObject(k);

                                if (iconObject.has("filename") && iconObject.has("name"))
                                {
                                    String symbolName = iconObject.getString("name");
                                    String iconFileName = iconObject.getString("filename");

                                    // Icons become resource paths: a url of "base" and the file
                                    // "tower.png" give "base/resources/tower.png".
                                    icons.put(symbolName, url + "/resources/" + iconFileName);
                                }
                            }

                            frame.nameIndex.putAll(icons);
                        }

                        charts.put(frame.sectionalName, frame);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        catch (Exception e)
        {
            System.out.println(String.format("Error parsing group JSON file: %s", e.getMessage()));
        }

        return charts;
    }

    /**
     * Copies up to four known header strings into a map. Null input gives an empty map. Unlike the
     * other parsers, malformed JSON is not caught and reaches the caller as a JSONException.
     */
    public HashMap parseHeaders(String json) throws JSONException
    {
        HashMap map = new HashMap<>();

        if (json != null)
        {
            JSONObject obj = new JSONObject(json);

            if (obj.has("progress_description")) map.put("progress_description", obj.getString("progress_description"));
            if (obj.has("proficiency_description")) map.put("proficiency_description", obj.getString("proficiency_description"));
            if (obj.has("progress_header")) map.put("progress_header", obj.getString("progress_header"));
            if (obj.has("proficiency_header")) map.put("proficiency_header", obj.getString("proficiency_header"));
        }

        return map;
    }

    /**
     * Each non-empty line is "word = replacement", stored trimmed: "two = too" maps "two" to
     * "too". A later line with the same word replaces the earlier one.
     */
    public HashMap parseHomophones(String file)
    {
        HashMap map = new HashMap();

        try
        {
            String[] parts = file.split("\n");

            for (String part : parts)
            {
                if (part == null || part.isEmpty()) continue;

                // The line is split on every "=", so "a=b=c" keeps "b" as the replacement. A line
                // without "=" throws and ends parsing, and earlier lines are kept.
                String[] ps = part.split("=");

                map.put(ps[0].trim(), ps[1].trim());
            }

            System.out.println(String.format("Parsed %d homophones", map.size()));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return map;
    }

    /**
     * Maps upper-cased names to file names: {"name":"tower","file":"t.json"} gives "TOWER" mapped
     * to "t.json".
     */
    public HashMap parseFileIndex(String input) {

        // Null or empty input returns null, not an empty map, so callers must check for null.
        if (input == null || input.isEmpty()) return null;

        HashMap map = new HashMap();

        try {
            JSONArray array = new JSONArray(input);

            for (int i = 0; i < array.length(); i++) {

                JSONObject item = array.getJSONObject(i);

                try {
                    // Entries missing "name" or "file" are skipped silently.
                    map.put(SpokenText.upperCase(item.getString("name")), item.getString("file"));
                } catch (Exception e) {}
            }
        } catch (JSONException e) {
            // Malformed JSON is wrapped in IllegalArgumentException, so callers see an unchecked
            // exception instead of a partial map.
            throw new IllegalArgumentException(e);
        }

        return map;
    }

    /**
     * Builds one Attachment2 per entry from its name. "type" and "source" are required, and
     * "description" and "title" are optional. Entries that fail are logged and left out.
     */
    public HashMap parseSources(String json)
    {
        HashMap map = new HashMap<>();

        try
        {
            JSONArray array = new JSONArray(json);

            for (int i = 0; i < array.length(); i++)
            {
                try
                {
                    JSONObject obj = array.getJSONObject(i);
                    Attachment2 r = new Attachment2(obj.getString("name"));

                    // The type is upper-cased before the enum lookup, so "video" is looked up as
                    // "VIDEO".
                    r.type = Attachment2.AttachmentType.valueOf(SpokenText.upperCase(obj.getString("type")));
                    r.source = obj.getString("source");
                    if (obj.has("description")) r.description = obj.getString("description");
                    if (obj.has("title")) r.displayTitle = obj.getString("title");

                    // Entries are keyed by r.url, so two entries with the same url leave only the
                    // later one.
                    map.put(r.url, r);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return map;
    }

    /**
     * Fills the given Station in place from an institution config. A failure logs the file name
     * and leaves every field set before it, so the Station can be half updated.
     */
    public void loadInstitutionConfig(Station inst, String filename, String input)
    {
        try
        {
            JSONObject obj = new JSONObject(input);

            // altName is the directory part of the path: "institutions/abc/config.json" gives
            // "institutions/abc". A path without "/" throws before any JSON field is read.
            inst.altName = filename.substring(0, filename.lastIndexOf("/"));

            if (obj.has("callsign"))
            {
                JSONObject callsign = obj.getJSONObject("callsign");

                if (callsign.has("base")) inst.altCode = callsign.getString("base");

                if (callsign.has("modifiers"))
                {
                    JSONArray modifiers = callsign.getJSONArray("modifiers");

                    inst.aliases = new String[modifiers.length()];

                    for (int i = 0; i < modifiers.length(); i++)
                    {
                        inst.aliases[i] = modifiers.getString(i);
                    }
                }
            }

            // Loading tips are copied into groupCodes in array order.
            if (obj.has("loading_tips"))
            {
                JSONArray loadingTips = obj.getJSONArray("loading_tips");

                inst.groupCodes = new String[loadingTips.length()];

                for (int i = 0; i < loadingTips.length(); i++)
                {
                    inst.groupCodes[i] = loadingTips.getString(i);
                }
            }

            // Each dashboard resource needs both "name" and "file". A missing one ends the config
            // parse.
            if (obj.has("dashboard_resources"))
            {
                JSONArray resources = obj.getJSONArray("dashboard_resources");

                inst.pieces = new StationAlias[resources.length()];

                for (int i = 0; i < resources.length(); i++)
                {
                    StationAlias resource = new StationAlias();

                    resource.alias = resources.getJSONObject(i).getString("name");
                    resource.target = resources.getJSONObject(i).getString("file");

                    inst.pieces[i] = resource;
                }
            }

            // Plane icons map upper-cased names to files. An entry missing either value is skipped
            // silently, yet the log counts every array entry.
            if (obj.has("plane_icons"))
            {
                JSONArray planeIconMap = obj.getJSONArray("plane_icons");

                inst.attributes = new HashMap<>();

                for (int i = 0; i < planeIconMap.length(); i++)
                {
                    JSONObject child = planeIconMap.getJSONObject(i);
                    String file = "";

                    try
                    {
                        String s = SpokenText.upperCase(child.getString("name"));

                        file = child.getString("file");

                        inst.attributes.put(s, file);
                    }
                    catch (Exception e)
                    {
                    }
                }

                System.out.println(String.format("Parsed %d institution plane icon(s).", planeIconMap.length()));
            }
            else
            {
                // When the key is absent, attributes is reset to null, so reloading a Station
                // clears icons from an earlier config.
                inst.attributes = null;
            }

            if (obj.has("icon_small")) inst.icao = obj.getString("icon_small");

            // The value may be a boolean or a string and is stored as text either way: true
            // becomes "true", and "yes" stays "yes". Any other type leaves remarks unchanged.
            if (obj.has("omit_callsign_suffixes"))
            {
                try
                {
                    inst.remarks = String.valueOf(obj.getBoolean("omit_callsign_suffixes"));
                }
                catch (Exception e)
                {
                    try
                    {
                        inst.remarks = obj.getString("omit_callsign_suffixes");
                    }
                    catch (Exception f)
                    {
                    }
                }
            }

            // callsign_suffix follows the same boolean-or-string rule and fills state.
            if (obj.has("callsign_suffix"))
            {
                try
                {
                    inst.state = String.valueOf(obj.getBoolean("callsign_suffix"));
                }
                catch (Exception e)
                {
                    try
                    {
                        inst.state = obj.getString("callsign_suffix");
                    }
                    catch (Exception f)
                    {
                    }
                }
            }

            if (obj.has("digits_callsign_suffixes")) inst.rank = obj.getInt("digits_callsign_suffixes");
            // One flag sets both enabled and published to the same value.
            if (obj.has("isTrainerUnlockingAvailable")) inst.enabled = inst.published = obj.getBoolean("isTrainerUnlockingAvailable");
        }
        catch (Exception e)
        {
            System.err.println(String.format("Error parsing %s (%s)", filename, e.getMessage()));
        }
    }

    /**
     * Collects keywords, trimmed and lower-cased, one per line. Blank lines are not skipped here,
     * so a file with a blank line contributes "". Null input is caught and gives an empty set.
     */
    public HashSet parseKeywords(String file)
    {
        HashSet set = new HashSet();

        try
        {
            String[] parts = file.split("\n");

            for (String part : parts)
            {
                set.add(SpokenText.lowerCase(part.trim()));
            }

            System.out.println(String.format("Parsed %d keywords", set.size()));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return set;
    }

    /**
     * Splits text into lines. Java's split drops trailing empty strings, so "a\nb\n" gives
     * ["a","b"]. Null input is caught and returns null rather than an empty array.
     */
    public String[] splitLines(String file)
    {
        String[] parsed = null;

        try
        {
            parsed = file.split("\n");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return parsed;
    }
}
