package app.generator;

import app.model.Airport;
import app.model.ChartData;
import app.model.NamedCounter;
import app.model.NamedTally;
import app.model.Navaid;
import app.model.ReportStore;
import app.model.ScenarioState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * All state here is static and shared by every user of the class. The collections created below
 * start empty, and scenarioChoices (the user's scenario choices, which the lesson list reads) starts as an
 * empty ScenarioState. The userProfile, engine, reader, topics, airways, artccNeighbors and voices fields
 * stay null until something assigns them.
 */
public abstract class SpeechState {

   public static AssignmentGenerator engine;
   public static Map<String, Object> userProfile;
   public static ScenarioState scenarioChoices = new ScenarioState();
   public static Navaid reader;
   public static ArrayList topics;

   public static HashMap<String, NamedTally> wordTolerances = new HashMap<>();
   public static HashMap<String, NamedCounter> wordCorrections = new HashMap<>();
   public static HashMap<String, HashMap<String, ChartData>> chartsByContent = new HashMap<>();
   public static HashMap panelsByView = new HashMap();
   public static ArrayList viewOptions = new ArrayList();
   public static HashMap<String, String> resourcePaths = new HashMap<>();
   public static HashMap attachments = new HashMap();
   public static ArrayList<Airport> pending = new ArrayList<>();
   public static ArrayList tokens = new ArrayList();
   public static HashMap airportUpdates = new HashMap();
   public static HashMap<String, ReportStore> sizes = new HashMap<>();
   public static HashMap timings = new HashMap();
   public static HashMap airways;
   public static HashMap artccNeighbors;
   public static HashMap voices;

}
