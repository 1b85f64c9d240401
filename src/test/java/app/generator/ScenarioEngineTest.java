/*
 * Exercises the lesson pipeline end to end: setUp parses one lesson and one airport from test
 * resources, builds a stub database whose only content is an aircraft list holding Cessna, and
 * takes the generator for it. The tests then ask the generator for a filled-in lesson from a
 * scenario state and check the rendered lines, or search the database with a filter.
 */
package app.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.model.Airport;
import app.model.AirportIdent;
import app.model.DownloadState;
import app.model.Assignment;
import app.model.FacilityRecord;
import app.model.FacilityRecord.TextVariant;
import app.model.MapItem;
import app.model.NodeGroup;
import app.model.ReportStore;
import app.model.ScenarioState;
import app.model.SearchFilter;
import app.model.Variable;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import org.junit.Before;
import org.junit.Test;

/** A lesson file becomes a lesson, the engine makes a scenario of it and renders its lines. */
public class ScenarioEngineTest {
    private final ScenarioJsonParser parser = new ScenarioJsonParser();
    private AirportDatabase database;
    private AssignmentGenerator engine;
    private Assignment lesson;
    private Airport airport;

    /**
     * Reads a file from the /engine/ folder on the test classpath as UTF-8; a missing resource
     * makes getResourceAsStream return null, so setUp fails with an exception.
     */
    static String read(String name) throws Exception {
        try (InputStream in = ScenarioEngineTest.class.getResourceAsStream("/engine/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Lesson groups are passed as a list of maps from file path to JSON text; the parser
        // returns one list per group, so get(0).get(0) is the single lesson.
        HashMap lessons = new HashMap();
        lessons.put("Modules/Assignments/land.json", read("lesson.json"));
        ArrayList groups = new ArrayList();
        groups.add(lessons);
        lesson = (Assignment) ((ArrayList) parser.parseAssignmentGroups(groups).get(0)).get(0);
        HashMap airports = new HashMap();
        airports.put("Airports/KSMO/airport.json", read("airport.json"));
        airport = (Airport) parser.mergeAirportData(airports, "{\"airports\":[]}").get(0);
        ReportStore content = new ReportStore("ARSim Lessons", "");
        // The ordered list supplies the aircraft names that call signs are built from, which is
        // why generated call signs start with CESSNA.
        content.orderedList = new ArrayList();
        content.orderedList.add("Cessna");
        // The stub overrides only content lookup and node group lookup, which always returns null;
        // findAirports comes from the base class.
        database = new AirportDatabase() {
            public ReportStore getContent() { return content; }
            public NodeGroup findNodeGroup(String id) { return null; }
        };
        engine = AssignmentGenerator.getInstance(database);
    }

    private ScenarioState scenario(Airport from) {
        ScenarioState scenario = new ScenarioState();
        scenario.setFromAirport(from);
        return scenario;
    }

    @Test
    public void lessonFileParsesIntoTheModel() {
        assertEquals("6f1c2b7e-0a4e-4c1e-9a57-1d2f3e4a5b6c", lesson.id.toString());
        // The expected description is the last segment of the map key used in setUp.
        assertEquals("land.json", lesson.description);
        assertEquals(2, lesson.criteria.length);
        assertEquals("get", ((Variable) lesson.cache.get("runway")).getDirective());
        assertEquals(2, lesson.questions.size());
        FacilityRecord step = (FacilityRecord) lesson.questions.get(1);
        // Index 5 of the written words holds the runway placeholder, which renders as 21 in a
        // generated lesson.
        assertEquals("%runway%", step.options[5]);
        assertEquals("cleared", step.categories.get(0)[0]);
        assertEquals("speech", step.prompt);
        assertFalse(step.speech.enabled);
        assertTrue(airport.hasKindOf(MapItem.MapItemType.RUNWAY));
    }

    @Test
    public void generatedScenarioFillsEveryLine() {
        Assignment generated = engine.tryGenerate(lesson, scenario(airport));
        assertNotNull(generated);
        assertTrue(generated.cache.get("call_sign").toString().startsWith("CESSNA "));
        for (Object o : generated.questions) {
            FacilityRecord step = (FacilityRecord) o;
            // A leftover percent sign would mean a placeholder that generation did not fill, in
            // either the written words or the first spoken alternative.
            assertFalse(engine.render(step.options, TextVariant.WRITTEN).contains("%"));
            assertFalse(engine.render(step.categories.get(0), TextVariant.SPOKEN).contains("%"));
        }
        // the lesson itself keeps its variables for the next try
        assertTrue(lesson.cache.get("runway") instanceof Variable);
    }

    @Test
    public void valueNamingAnotherVariableWaitsForIt() {
        Variable line = new Variable("atis");
        line.setDirective("value");
        line.getParams().put("value", "runway %runway%");
        lesson.cache.put("atis", line);
        Assignment generated = engine.tryGenerate(lesson, scenario(airport));
        // The atis value refers to runway, so it can only be filled once runway is chosen; the
        // airport file yields 21.
        assertEquals("runway 21", ((app.model.DialogString) generated.cache.get("atis")).getWritten());
    }

    @Test
    public void candidateAirportsFollowTheLessonsClassesAndFeatures() {
        SpeechState.pending = new ArrayList<>();
        SpeechState.pending.add(airport);
        SearchFilter filter = new SearchFilter();
        filter.includeNames.add(DownloadState.AVAILABLE);
        filter.includeTags.addAll(lesson.assigned);
        filter.ranges.add("runway");
        assertEquals(1, database.findAirports(filter).size());
        // Requiring parking and tag B still finds the airport; excluding tag D then leaves
        // nothing, so the airport carries D as well.
        filter.ranges.add("parking");
        filter.includeTags.add("B");
        assertEquals(1, database.findAirports(filter).size());
        filter.excludeTags.add("D");
        assertTrue(database.findAirports(filter).isEmpty());
    }

    @Test
    public void airportWithoutTheFeatureGivesNoScenario() {
        Airport bare = new Airport();
        bare.ident = "KXXX";
        // An airport holding only an ident lacks the features the lesson needs, so generation
        // returns null rather than a partial lesson.
        assertNull(engine.tryGenerate(lesson, scenario(bare)));
    }

    @Test
    public void lineRendersWrittenAndSpoken() {
        ScenarioState state = scenario(airport);
        state.setCurrentStep(new AirportIdent("CESSNA 123AB"));
        Assignment generated = engine.tryGenerate(lesson, state);
        String[] line = ((FacilityRecord) generated.questions.get(1)).options;
        assertEquals("CESSNA 123AB , wind calm , runway 21 , cleared to land .", engine.render(line, TextVariant.WRITTEN));
        // Spoken rendering with the cache reads digits in radio style: 21 becomes two one, and the
        // call sign's 123 becomes One Two Tree.
        String spoken = engine.render(line, TextVariant.SPOKEN, generated.cache);
        assertTrue(spoken, spoken.endsWith(", wind calm , runway two one , cleared to land ."));
        assertTrue(spoken, spoken.startsWith("CESSNA One Two Tree Alpha Bravo"));
        // the exercise screens' calls: a typed value, and a variable set and read back
        assertEquals("21", ((MapItem) engine.normalizeDigitWords("%runway%")).getWritten());
        engine.setVariable("panel_test", "COM1");
        assertEquals("COM1", engine.resolveVariable("%panel_test%").text());
    }
}
