/*
 * Builds prompts for a simulated air traffic controller and sends them to the "aviationGPT"
 * Firebase callable function, which answers asynchronously. requestAtcResponse reacts to a pilot's
 * transmission: it picks a readback or request system prompt from the categories and the NamedRef,
 * and checks how much of the callsign was heard. requestInstructionResponse asks the controller to
 * issue given instructions verbatim. Both send the same payload shape with a one-message history
 * and, on success, pass the returned text with the caller's responseTag to
 * AssignmentActivity.speakIfCurrent. The fields hold per-call state that requestAtcResponse
 * overwrites on every call.
 */
package llc.planeenglish.planeenglish.Data;

import app.model.Answer;
import app.model.Category;
import app.model.FacilityRecord;
import app.model.NamedRef;

import app.generator.SpeechState;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import llc.planeenglish.planeenglish.AssignmentActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AviationGptClient {
    /**
     * Set by requestAtcResponse only when requestType contains "readback" or "request"; otherwise
     * the value from an earlier call is sent, or null on the first call.
     */
    private String systemPrompt;
    private String queryText;
    /**
     * Inserted into the system prompt as "a more <value> controller", describing the controller's
     * manner with the caller's flightDetail.
     */
    private String controllerType = "";
    private String transcription;
    /**
     * Starts as "request" on each requestAtcResponse call. An "atc instructions" category switches
     * it to "readback", and the rendered NamedRef name replaces it; the system prompt depends on
     * which word it contains.
     */
    private String requestType;

    public AviationGptClient() {
    }

    /**
     * Looks up the pilot's transcription under responseTag, works out the controller identity,
     * callsign and request type, composes the system prompt and query, and sends them without
     * waiting; answers is consulted only for a "who you are" category.
     */
    public void requestAtcResponse(HashMap transcriptions, String callsign, String instructions, ArrayList cats, final AssignmentActivity activity, final int responseTag, String flightDetail, ArrayList<Answer> answers, NamedRef namedRef) {
        // A missing transcription selects the "failed to respond" query further down.
        if (transcriptions.get(responseTag) != null) {
            this.transcription = (String)transcriptions.get(responseTag);
        } else {
            this.transcription = null;
        }

        this.controllerType = flightDetail;

        FirebaseFunctions functions = FirebaseFunctions.getInstance();
        this.requestType = "request";
        // Default controller identity. The first note of a "who you are talking to" category
        // replaces it, and the NamedRef id replaces that when present, so the last match wins.
        String pilotDID = "an air traffic controller (ATC)";
        if (cats != null) {
            Iterator controllerName = cats.iterator();

            while(controllerName.hasNext()) {
                Category aircraftID = (Category)controllerName.next();
                // The name is lowercased and then compared ignoring case, so "ATC Instructions"
                // matches as well.
                if (aircraftID.name.toLowerCase().equalsIgnoreCase("atc instructions")) {
                    this.requestType = "readback";
                }

                double preamble;
                Iterator answerIterator;
                // For a "who you are" category, the callsign is kept only if at least half of its
                // space-separated words were answered correctly.
                if (aircraftID.name.toLowerCase().equalsIgnoreCase("who you are")) {
                    String[] words = callsign.split(" ");
                    preamble = 0.0;

                    // count callsign words that were answered correctly
                    label70:
                    for(String word : words) {
                        // Each callsign word is compared, ignoring case, with every answer, and
                        // each CORRECT answer with the same text adds one, so a word matching two
                        // correct answers counts twice.
                        answerIterator = answers.iterator();

                        while(true) {
                            while(true) {
                                if (!answerIterator.hasNext()) {
                                    continue label70;
                                }

                                Answer answer = (Answer)answerIterator.next();
                                if (word.equalsIgnoreCase(answer.text) && answer.result == Answer.AnswerResult.CORRECT) {
                                    ++preamble;
                                }
                            }
                        }
                    }

                    // Zero matches, or a ratio below 0.5, replaces the callsign: for "November 123
                    // Alpha", one match gives 1/3 and the callsign is replaced, while two matches
                    // give 2/3 and it stays.
                    if (preamble > 0.0D && preamble / (double)callsign.split(" ").length < 0.5D || preamble == 0.0D) {
                        callsign = "an aircraft with an unclear callsign";
                    }
                }

                if (aircraftID.name.toLowerCase().equalsIgnoreCase("who you are talking to") && aircraftID.notes != null && !aircraftID.notes.isEmpty()) {
                    pilotDID = (String)aircraftID.notes.get(0);
                }
            }
        }

        // NamedRef values override what the categories produced: id becomes the controller
        // identity, url the callsign and name the request type, each rendered as written text from
        // its space-separated words.
        if (namedRef != null) {
            if (namedRef.id != null) {
                String idText = namedRef.id;
                String[] idWords = idText.split(" ");
                pilotDID = SpeechState.engine.render((String[])idWords, FacilityRecord.TextVariant.WRITTEN);
            }

            String text;
            if (namedRef.url != null) {
                text = namedRef.url;
                String[] urlWords = text.split(" ");
                callsign = SpeechState.engine.render((String[])urlWords, FacilityRecord.TextVariant.WRITTEN);
            }

            if (namedRef.name != null) {
                text = namedRef.name;
                String[] nameWords = text.split(" ");
                this.requestType = SpeechState.engine.render((String[])nameWords, FacilityRecord.TextVariant.WRITTEN);
            }
        }

        // The test looks for a substring in lowercase, so any rendered name containing "readback"
        // selects the readback prompt, and "readback" is tested before "request".
        if (this.requestType.toLowerCase().contains("readback")) {
            this.systemPrompt = "You are acting strictly as ATC entity controller and communicating with an aircraft. You will receive both the expected pilot read back from instructions you gave previously and the transcription of their read back. If parts of the expected read back are missing from the transcript, are unclear, or incorrect, respond only by prompting the pilot to repeat or clarify the missing parts.\n" +
                    "- You are acting as a more " + this.controllerType + " controller.\n" +
                    "- Use standard FAA/ICAO ATC phraseology when creating your response.\n" +
                    "- Do not make assumptions about the pilot's intent or invent information not supported by the expected read back.\n" +
                    "- Always remain within the bounds of ATC authority, brevity, and clarity.\n" +
                    "- Respond only as an air traffic controller would on frequency.\n" +
                    "The goal is to get the pilot to correct all or part of the transmission to ensure that ATC would understand the pilot's read back. If the pilot\u2019s transcribed read back is understandable but out of context, then respond to the pilot and encourage him to provide the proper read back to your instructions.";
        } else if (this.requestType.toLowerCase().contains("request")) {
            this.systemPrompt = "`You are acting strictly as ATC entity controller and communicating with an aircraft. You will receive both the expected pilot request and the transcription of their request. If parts of the expected request are missing from the transcript, are unclear, or incorrect, respond only by prompting the pilot to repeat or clarify the missing parts without relying on the knowledge of what the missing, unclear or incorrect should be. \n" +
                    "    - You are acting as a more " + this.controllerType + " controller.\n" +
                    "    - Use standard FAA/ICAO ATC phraseology when creating your response. \n" +
                    "    - Do not make assumptions about the pilot's intent or invent information not supported by the expected request. \n" +
                    "    - Always remain within the bounds of ATC authority, brevity, and clarity. \n" +
                    "    - Respond only as an air traffic controller would on frequency. \n" +
                    "    The goal is to get the pilot to correct all or part of the transmission to ensure that ATC would understand the pilot's request. If the pilots transcribed request is understandable but out of context, then respond to the pilot and encourage him to provide a proper request.";
        }

        // With a transcription, the query quotes both the expected and the transcribed response;
        // without one, it tells the model the pilot failed to respond.
        if (this.transcription != null) {
            this.queryText = String.format("You are acting as %s air traffic controller and are talking with %s. The pilot is expected to respond with: '%s' and The transcription of the pilot's response is: '%s'. Respond to the aircraft as %s air traffic controller (ATC) using proper phraseology (make sure to identify yourself and the aircraft by callsign if the callsign was clearly transmitted). Any information that you use from the expected pilot response must be strictly as provided here, especially the pronunciation of numbers.", pilotDID, callsign, instructions, this.transcription, pilotDID, callsign);
        } else {
            this.queryText = String.format("You are acting as %s and are talking with %s. The pilot is expected to respond with: '%s' and The pilot failed to respond. Respond to the aircraft as %s air traffic controller (ATC) using proper phraseology (make sure to identify yourself and the aircraft by callsign if the callsign was clearly transmitted).", pilotDID, callsign, instructions, pilotDID, callsign);
        }

        // The history carries the same query as a single user message, alongside the separate
        // "query" field.
        JSONArray history = new JSONArray();

        try {
            JSONObject message = new JSONObject();
            message.put("content", this.queryText);
            message.put("role", "user");
            history.put(message);
        } catch (JSONException e) {
            // A JSONException while building the message is rethrown unchecked, so the request is
            // never sent.
            throw new RuntimeException(e);
        }

        Map<String, Object> data = new HashMap();
        data.put("query", this.queryText);
        data.put("product", "ARSim");
        data.put("system_prompt", this.systemPrompt);
        data.put("agent_id", "chatGPT4");
        data.put("history", history);
        data.put("user", "feedback-android");
        // The call returns at once, and the listener runs when the function responds.
        functions.getHttpsCallable("aviationGPT").call(data).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
            @Override
            public void onComplete(Task<HttpsCallableResult> task) {
                if (task.isSuccessful()) {
                    try {
                        HttpsCallableResult result = task.getResult();
                        Map resultData = (Map)result.getData();
                        Map payload = (Map)resultData.get("data");
                        // The reply text is read from the "data" map of the result and spoken only
                        // when it is a String; any exception while reading it is caught, and then
                        // nothing is spoken.
                        if (payload.get("text") != null && payload.get("text") instanceof String) {
                            // The same responseTag that selected the transcription is passed back
                            // with the text.
                            activity.speakIfCurrent((String)payload.get("text"), responseTag);
                        }
                    } catch (Exception e) {
                    }

                } else {
                    // A failed call produces no speech.
                    task.getException();
                }
            }
        });
    }

    /**
     * Asks the model to voice the given instructions as the controller even though the pilot's
     * request was unclear; it uses only local values, so the fields are left untouched.
     */
    public void requestInstructionResponse(String response, final AssignmentActivity activity, final int responseTag, ArrayList cats, String flightDetail, NamedRef namedRef) {
        // The controller identity defaults to "air traffic control". As in requestAtcResponse, a
        // "who you are talking to" note overrides it, and the rendered NamedRef id overrides that.
        String pilotDID = "air traffic control";
        if (cats != null) {
            Iterator categoryIterator = cats.iterator();

            while(categoryIterator.hasNext()) {
                Category preamble = (Category)categoryIterator.next();
                if (preamble.name.toLowerCase().equalsIgnoreCase("who you are talking to") && preamble.notes != null && !preamble.notes.isEmpty()) {
                    pilotDID = (String)preamble.notes.get(0);
                }
            }
        }

        if (namedRef != null) {
            if (namedRef.id != null) {
                String idText = namedRef.id;
                String[] idWords = idText.split(" ");
                pilotDID = SpeechState.engine.render((String[])idWords, FacilityRecord.TextVariant.WRITTEN);
            }
        }

        FirebaseFunctions functions = FirebaseFunctions.getInstance();
        // flightDetail sets the controller's manner with the same "a more <value> controller"
        // phrase that requestAtcResponse uses.
        String prompt = "You are acting strictly as ATC entity controller and are issuing instructions or responding based on their request. The pilot request was not fully clear but you will still issue the instructions provided below as written conveying to the pilot that even though the request was unclear.\n" +
                "- You are acting as a more " + flightDetail + " controller.\n" +
                "- Use standard FAA/ICAO ATC phraseology when creating your response.\n" +
                "- Always remain within the bounds of ATC authority, brevity, and clarity and only convey the instructions provided in the query.\n" +
                "- Respond only as an air traffic controller would on frequency.\n" +
                "- Give back any words that are used from the expected response as given.";
        // The instructions are appended unchanged after the request to issue them as written.
        String query = "You are acting as " + pilotDID + ". Respond to the aircraft and issue these instructions, as written here: " + response;
        JSONArray history = new JSONArray();

        try {
            JSONObject message = new JSONObject();
            message.put("content", query);
            message.put("role", "user");
            history.put(message);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        Map<String, Object> data = new HashMap();
        data.put("query", query);
        data.put("product", "ARSim");
        data.put("system_prompt", prompt);
        data.put("agent_id", "chatGPT4");
        data.put("history", history);
        data.put("user", "feedback-android");
        // The reply is handled as in requestAtcResponse: it is spoken through speakIfCurrent on
        // success, and dropped on failure or when the text is missing.
        functions.getHttpsCallable("aviationGPT").call(data).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
            @Override
            public void onComplete(Task<HttpsCallableResult> task) {
                if (task.isSuccessful()) {
                    try {
                        HttpsCallableResult result = task.getResult();
                        Map resultData = (Map)result.getData();
                        Map payload = (Map)resultData.get("data");
                        if (payload.get("text") != null && payload.get("text") instanceof String) {
                            activity.speakIfCurrent((String)payload.get("text"), responseTag);
                        }
                    } catch (Exception e) {
                    }

                } else {
                    task.getException();
                }
            }
        });
    }
}
