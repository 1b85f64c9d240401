package llc.planeenglish.planeenglish;

import app.model.AirportIdent;
import app.model.AirportRecord;
import app.model.Assignment;
import app.model.ChartData;
import app.model.DownloadState;
import app.model.FacilityRecord;
import app.model.FlightPlan;
import app.model.ScenarioState;
import app.model.SpeechSettings;
import app.model.Trip;

import app.compass.BaseQuizFragment;
import app.compass.DigitalElementFragment;
import app.compass.DragDropFragment;
import app.compass.MultipleChoiceFragment;

import app.generator.SpokenText;
import generator.TransmissionText;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.github.rupinderjeet.kprogresshud.KProgressHUD;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;
import llc.planeenglish.planeenglish.Data.AppLogger;
import llc.planeenglish.planeenglish.Data.AssignmentGenerator;
import llc.planeenglish.planeenglish.Data.FileObjectStore;
import llc.planeenglish.planeenglish.Data.SpeechResultHandler;
import llc.planeenglish.planeenglish.Views.ScriptBox;

import org.json.JSONArray;
import org.json.JSONObject;

import requests.PostStringRequest;
import retry.RequestRetryPolicy;

@SuppressWarnings("unchecked")
public class AssignmentActivity extends AppCompatActivity implements TextToSpeech.OnInitListener, SpeechResultHandler.Callback {

    protected AlertDialog alertDialog;
    protected Handler controlHandler;
    protected Date startTime;
    protected ScenarioState appState;
    protected Handler audioHandler;
    protected Handler tutorialHandler;
    protected ArrayList answerList;
    protected Handler timerHandler;
    protected ArrayList assignmentGroups;
    protected Handler feedbackHandler;
    protected boolean isMuted;
    protected boolean listening;
    protected boolean autoPlay;
    protected BaseQuizFragment defaultFragment;
    protected BaseQuizFragment secondaryFragment;
    protected DigitalElementFragment avionicsView;
    protected KProgressHUD progressHud;
    protected ScriptBox scriptBox;
    protected Assignment assignment;
    protected ArrayList avionicsPanels;
    protected DisplayMode displayMode;
    protected ChartData airport;
    protected LinearLayout infoBar;
    protected LinearLayout bottomPanel;
    protected FacilityRecord cachedItems;
    protected LinearLayout bannerBar;
    protected Assignment activeLesson;
    protected TextView answerText;
    protected MediaPlayer mainPlayer;
    protected MediaPlayer audioPlayer;
    protected Button autoPlayButton;
    protected TextToSpeech tts;
    protected Button autoPlayBasicsButton;
    protected Activity hostActivity;
    protected RequestQueue requestQueue;
    protected MultipleChoiceFragment choiceFragment;
    protected Bundle savedState;
    protected Context context;
    protected DragDropFragment dragDropFragment;
    protected SharedPreferences preferences;
    protected AssignmentGenerator assignmentBuilder;
    protected FacilityRecord currentItem;
    protected int textSize = 75;
    protected final int whiteColor = Color.parseColor("#FFFFFF");
    protected final double decayRate;
    protected ArrayList assignments;
    protected int stepIndex;
    protected int lessonIndex;
    protected boolean chained;
    protected boolean audioEnabled;
    protected boolean autoPlay2;
    protected int attempts;
    protected boolean elementCompleted;
    protected double elapsedSeconds;
    protected boolean paused;
    protected boolean allowRetry;
    protected double delayValue;
    protected boolean answered;
    protected boolean cloudAllowed;
    protected boolean isAnswerCorrect;
    protected int currentIndex;
    protected int nextIndex;
    protected String currentEntity;
    protected HashMap voiceMap;
    protected HashMap itemMap;
    protected HashMap lessonProgress;
    protected HashSet missedWords;
    protected ArrayList missedKeys;
    protected ArrayList acceptedWords;
    protected HashMap answers2;
    Handler handler;

    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports false when the connectivity service is missing or there is no active network.
        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        }
        return false;
    }

    private void recognizeSpeech(final String encodedSpeech, final ArrayList expectedResponses, final Handler callback) {

        try {

            // starting transcription — update icon
            Message ctrlMsg = audioHandler.obtainMessage();
            Bundle ctrlData = new Bundle();
            ctrlData.putInt("code", 4);
            ctrlMsg.setData(ctrlData);
            audioHandler.sendMessage(ctrlMsg);

            //build request for cloud speech recognition
            PostStringRequest request = new PostStringRequest(
                    Request.Method.POST,
                    context.getString(R.string.PREF_GCP_SPEECH_ANALYZE_ENDPOINT),
                    new Response.Listener() {
                        @Override
                        public void onResponse(Object o) {
                            handleResponse((String) o);
                        }

                        public void handleResponse(String responseBody) {

                            try {

                                // reset script box after speech response received
                                scriptBox.enableNext();
                                JSONObject responseObject = new JSONObject(responseBody);

                                if (responseObject.getInt("code") != 200) {

                                    //report speech recognition error, fall back to local source
                                    cloudAllowed = false;
                                    Message errMsg = callback.obtainMessage();
                                    Bundle errData = new Bundle();
                                    // Every reply carries success=true, even on failure. The
                                    // callback tells a cloud result from a fallback by "source"
                                    // (GCP or LOCAL) and by whether "transcripts" or "error" is
                                    // set.
                                    errData.putSerializable("success", true);
                                    errData.putSerializable("source", SpeechSettings.SpeechSource.LOCAL);
                                    errData.putString("error", responseObject.getString("message"));
                                    errMsg.setData(errData);
                                    callback.sendMessage(errMsg);
                                    return;

                                } else {

                                    Message successMsg = callback.obtainMessage();
                                    Bundle successData = new Bundle();
                                    successData.putSerializable("success", true);
                                    successData.putSerializable("source", SpeechSettings.SpeechSource.GCP);

                                    // Extract transcripts from response
                                    JSONArray extractor = responseObject.getJSONArray("message");

                                    ArrayList transcripts = new ArrayList();
                                    for (int i = 0; i < extractor.length(); i++) {
                                        transcripts.add(extractor.getJSONObject(i).getString("transcript"));
                                    }

                                    successData.putStringArrayList("transcripts", transcripts);
                                    successMsg.setData(successData);
                                    callback.sendMessage(successMsg);
                                }

                            } catch (Exception ex) {

                                // log parsing error
                                cloudAllowed = false;
                                ex.printStackTrace();
                                Message errorMsg = callback.obtainMessage();
                                Bundle errorData = new Bundle();
                                errorData.putSerializable("success", true);
                                errorData.putSerializable("source", SpeechSettings.SpeechSource.LOCAL);
                                errorData.putString("error", ex.getMessage());
                                errorMsg.setData(errorData);
                                callback.sendMessage(errorMsg);
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError volleyError) {

                    // disable loading
                    scriptBox.enableNext();
                    cloudAllowed = false;
                    volleyError.printStackTrace();

                    //report speech recognition error, fall back to local source
                    Message errorMsg = callback.obtainMessage();
                    Bundle errorData = new Bundle();
                    errorData.putSerializable("success", true);
                    errorData.putSerializable("source", SpeechSettings.SpeechSource.LOCAL);
                    errorData.putString("error", volleyError.getMessage());
                    errorMsg.setData(errorData);
                    callback.sendMessage(errorMsg);
                }
            }) {
                @Override
                public String getBodyContentType() {
                    // Volley form-encodes the map from getParams() into the body, so the content
                    // type must stay form-urlencoded.
                    return "application/x-www-form-urlencoded; charset=UTF-8";
                }

                @Override
                protected Map getParams() {

                    Map pd = new HashMap();
                    pd.put("user_id", PlaneEnglish.currentUser.getUid());
                    pd.put("encoded_speech", encodedSpeech);
                    // These describe encodedSpeech to the endpoint, so they must match how the
                    // recording was actually encoded.
                    pd.put("encoding", "AMR");
                    pd.put("sample_rate", "8000");

                    // Split expected responses on . and ,
                    Pattern p = Pattern.compile("[.,]");
                    // Keys run expected_response_1, _2, … with no gaps, because empty and skipped
                    // fragments don't advance count. For example, "Roger., runway two" gives
                    // "Roger" as _1 and "runway two" as _2.
                    int count = 1;
                    for (Object o : expectedResponses) {
                        String s = (String) o;
                        String[] parts = p.split(s);
                        for (String part : parts) {
                            String trimmed = part.trim();
                            if (!trimmed.isEmpty() && trimmed.length() <= 100) {
                                String key = String.format("expected_response_%d", count);
                                pd.put(key, trimmed);
                                count++;
                            } else if (trimmed.length() > 100) {
                                Log.w("SpeechRecognition", "Skipping or truncating fragment >100 chars: " + trimmed);
                            }
                        }
                    }

                    return pd;
                }
            };

            // extending retry schedule
            request.setRetryPolicy(new RequestRetryPolicy(30000, 1, 1.0f));

            requestQueue.add(request);

        } catch (Exception ex) {

            // If building or queuing the request throws, the exception is only logged and the
            // callback never gets a message.
            ex.printStackTrace();
        }
    }

    private void playSpeechAudio(byte[] bytesSpeech, String utteranceId) {

        try {

            // Create temp file
            File tempFile = File.createTempFile("tts_audio", ".mp3", context.getCacheDir());
            FileOutputStream fos = new FileOutputStream(tempFile);
            fos.write(bytesSpeech);
            fos.close();

            audioPlayer = new MediaPlayer();
            audioPlayer.setVolume(0.4f, 0.4f);
            audioPlayer.setDataSource(tempFile.getAbsolutePath());

            audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {

                    audioPlayer.start();
                    // Start and done notifications are sent only while an item is active.
                    if (currentItem != null) {
                        AssignmentActivity.handleSpeechStart(AssignmentActivity.this, utteranceId);
                    }
                }
            });

            // Playback starts in onPrepared, not here. The completion listener is set afterwards,
            // which still works because completion can only follow start.
            audioPlayer.prepareAsync();
            audioPlayer.setOnCompletionListener(mp -> {
                if (currentItem != null) {
                    handleSpeechDone(utteranceId);
                }
            });

        } catch (Exception e) { }

    }

    private void selectRandomScenario() {

        // Delay before the next line
        if (cachedItems != null) {
            // The previous line's ratio is the delay in seconds before the next one. A value of 0
            // stops here and nothing further is scheduled.
            elapsedSeconds = cachedItems.ratio;
        }

        if (elapsedSeconds == 0) {
            return;

        }

        // Randomly select next scenario
        Random rand = new Random();
        // Picks a random entry. answers2 must be non-empty, since nextInt(0) throws, and keyed by
        // Integers 0..size-1, because the random index is used as the map key.
        nextIndex = rand.nextInt(answers2.size());
        activeLesson = (Assignment) answers2.get(nextIndex);
        // timeLimit is used as the index of the current question. The delayed replay below
        // increments it, and refreshCurrentScenario resets it to 0.
        cachedItems = (FacilityRecord) activeLesson.questions.get(activeLesson.timeLimit);

        feedbackHandler.obtainMessage();

        Message configureMsg = controlHandler.obtainMessage();
        Bundle configureData = new Bundle();
        configureData.putStringArray("targets", new String[]{"record", "see"});
        configureData.putString("type", "prompt");
        configureData.putSerializable("state", ScriptBox.ControlState.ACTIVE);
        configureData.putBoolean("enabled", true);
        configureMsg.setData(configureData);
        controlHandler.sendMessage(configureMsg);

        if (!audioEnabled) {
            // Schedule next replay after the line's delay
            Runnable autoPlayRunnable = new Runnable() {
                @Override
                public void run() {
                    allowRetry = false;
                    // Conditions are checked again when the runnable fires, because listening,
                    // completion or speech may have changed during the delay.
                    if (!listening && !elementCompleted && tts != null && voiceMap != null && !tts.isSpeaking()) {
                        activeLesson.timeLimit++;
                        AssignmentActivity.applyLessonState(AssignmentActivity.this, false);
                    }
                }
            };

            // allowRetry stays true only while a delayed replay is pending. The runnable clears it
            // when it fires.
            allowRetry = true;
            // Seconds to milliseconds: a delay of 2.5 posts after 2500 ms.
            handler.postDelayed(autoPlayRunnable, (long) (elapsedSeconds * 1000));
            return;

        }

        if (!listening && !elementCompleted && tts != null && voiceMap != null && !tts.isSpeaking()) {

            String contentText;

            // Spoken text comes from videos when present, otherwise from options.
            if (cachedItems.videos != null) {
                contentText = TransmissionText.Companion.getTransmission(cachedItems.videos, FacilityRecord.TextVariant.SPOKEN, activeLesson.cache);
            } else {
                contentText = TransmissionText.Companion.getTransmission(cachedItems.options, FacilityRecord.TextVariant.SPOKEN, activeLesson.cache);
            }

            autoPlay2 = true;

            // speak prompt
            if (cachedItems.hasAudio) {

                if (tts != null) {
                    tts.setVoice((Voice) voiceMap.get("ATC Default"));
                    tts.speak(contentText, TextToSpeech.QUEUE_FLUSH, savedState, "backgroundAnswer");
                } else {
                    requestSpeech(contentText, true, null, "backgroundAnswer");
                }

            } else {

                // speak prompt
                speakNextLine(false);
            }

        }

        // Cleared on every pass that gets this far, whether or not anything was spoken.
        elementCompleted = false;
    }

    private void playPendingPrompt(boolean delayed) {
        // The first attempt speaks the next line; later attempts use the background line.
        if (attempts == 0) {
            speakNextLine(delayed);
        } else {
            speakBackgroundLine(delayed);
        }
    }

    private void speakCurrentInstruction() {

        // Stop any playing audio first so it doesn't overlap the instruction.
        if (mainPlayer != null) {
            mainPlayer.stop();
        }

        String speakingContent =
                TransmissionText.Companion.getSpokenTransmission((String[]) currentItem.categories.get(0), FacilityRecord.TextVariant.SPOKEN);

        // audio playing; show auto-play buttons
        audioEnabled = true;
        scriptBox.disableIconClicks();
        autoPlayButton.setVisibility(View.VISIBLE);
        autoPlayBasicsButton.setVisibility(View.VISIBLE);

        //set pilot voice
        if (tts != null && voiceMap != null) {
            tts.setVoice((Voice) voiceMap.get("Pilot Default"));
        }

        if (autoPlay) {

            AirportIdent callsign = SpokenText.generateCallsign(PlaneEnglish.database.store().callsign,
                    null, PlaneEnglish.database.store().aircraftType, PlaneEnglish.database.store().airline,
                    PlaneEnglish.database.store().tailNumber);

            // replace aircraft type with specific callsign
            speakingContent = speakingContent
                    .replace(appState.getCurrentStep().text(), callsign.text());

            if (tts != null) {
                // The utterance id is what the speech callbacks receive, so these strings have to
                // stay in step with how those callbacks tell the modes apart.
                this.tts.speak(speakingContent, TextToSpeech.QUEUE_FLUSH, savedState, "backgroundAutoPlay");
            } else {
                requestSpeech(speakingContent, true, null, "backgroundAutoPlay");
            }

        } else {

            if (tts != null) {
                this.tts.speak(speakingContent, TextToSpeech.QUEUE_FLUSH, savedState, "autoNext");
            } else {
                requestSpeech(speakingContent, true, null, "autoNext");
            }
        }
    }

    private void resetLesson() {
        // reset ui
        autoPlayBasicsButton.setVisibility(View.GONE);
        autoPlayButton.setVisibility(View.GONE);

        if (chained) {
            //load next assignment
            appState = (ScenarioState) answerList.get(lessonIndex);
            assignment = assignmentBuilder.generateFlyModeAssignment((ArrayList) assignmentGroups.get(lessonIndex), appState);

            // The contains check keeps repeated resets from adding the same assignment twice.
            if (!assignments.contains(assignment)) {
                assignments.add(assignment);
            }

        } else {

            //reset progress data for assignment
            for (Object o : assignment.questions) {
                FacilityRecord temp = (FacilityRecord) o;

                if (temp.extra != null) {
                    temp.extra = null;
                }
            }
            lessonProgress.clear();
            startTime = Calendar.getInstance().getTime();
            missedWords.clear();
            // Item data is kept when the last answer was correct and cleared otherwise.
            if (!isAnswerCorrect) {
                itemMap.clear();
            }
            acceptedWords.clear();
        }

        populateAssignment();

        // reset assignment session
        currentItem = null;
        isMuted = false;
        missedKeys = new ArrayList(); // reset missed items
        // -1 means no item is selected yet.
        currentIndex = -1;

        if (assignment != null) {

            try {

                // Without a start airport or a chart for this assignment, skip straight to
                // advance().
                if (appState.getFromAirport() == null || appState.getFromAirport().charts.get(assignment.airport) == null) {
                    advance();
                    return;
                }

                ChartData aiport = (ChartData) appState.getFromAirport().charts.get(assignment.airport);

                AppLogger.log("PE:AssignmentActivity", String.format("Resetting lesson--loading Airport: %s, Map: %s", appState.getFromAirport().type, assignment.airport));

                // The georeferenced view is used only when the chart has a frame and the
                // preference is on. The preference defaults to off.
                if (!aiport.hasFrame()
                        || !preferences.getBoolean(getString(R.string.PREF_ENABLE_GEOREFERENCED_CONTENT), false)) {
                    advance();
                    return;
                }

            } catch (Exception e) {

                e.printStackTrace();

                // Logging here calls getFromAirport() again, which may be what threw, so it gets
                // its own try.
                try {
                    AppLogger.log("PE:AssignmentActivity", String.format("Error resetting lesson--loading Airport: %s, Map: %s", appState.getFromAirport().type, assignment.airport));
                    AppLogger.log("PE:AssignmentActivity", String.format("Encountered issue with fly mode lesson %d/%d", lessonIndex, answerList.size()));
                } catch (Exception ex) {

                }
            }
        }
    }

    private void refreshCurrentScenario() {

        //reload the active scenario from the stored assignments
        AirportRecord searchOptions = new AirportRecord();
        searchOptions.tags.add(DownloadState.AVAILABLE);
        searchOptions.guid = activeLesson.id;
        ArrayList results = PlaneEnglish.database.store().findAssignments(searchOptions);

        // Results are limited to AVAILABLE downloads. The id check compares the string forms,
        // ignoring case.
        if (!results.isEmpty() && ((Assignment) results.get(0)).id.toString().equalsIgnoreCase(activeLesson.id.toString())) {
            ArrayList temp = new ArrayList();
            temp.add((Assignment) results.get(0));
            appState.setCurrentStep(null);
            activeLesson = assignmentBuilder.generateAssignment(temp, appState);
            activeLesson.timeLimit = 0; // reset time limit
            if (activeLesson.cache.containsKey("atis")) {
                // Lessons that use ATIS take their weather from the current assignment.
                activeLesson.weather = assignment.weather;
            }
            // Replaces the entry that selectRandomScenario chose, under the same key.
            answers2.put(nextIndex, activeLesson);
        }
    }

    private void saveAssignmentResults(FlightPlan scoreSlip, Trip quiz) {

        //save score history, progress data to device
        if (scoreSlip != null) {

            // Each of the three saves has its own try, so one failed write doesn't stop the
            // others.
            try {

                // Keyed by assignment id, so a newer score replaces the older one.
                PlaneEnglish.progressMap.put(assignment.id, scoreSlip);
                FileObjectStore.writeObject(AssignmentActivity.this, getString(R.string.PREF_ASSIGNMENT_STATS_KEY), PlaneEnglish.progressMap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //track assignment history
        if (quiz != null) {

            if (PlaneEnglish.queuedItems == null) {
                PlaneEnglish.queuedItems = new ArrayList();
            }

            try {
                // Inserted at the front, so the history list is newest first.
                PlaneEnglish.queuedItems.add(0, quiz);
                FileObjectStore.writeObject(AssignmentActivity.this, getString(R.string.PREF_ASSIGNMENT_HISTORY_KEY), PlaneEnglish.queuedItems);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //track exercise history for airport
        try {

            if (appState.getFromAirport() != null) {

                String entity = appState.getFromAirport().type;

                //track airport stats
                if (PlaneEnglish.exerciseMap.containsKey(entity)) {
                    // Per-airport counter: an existing count goes up by one, for example 3 becomes
                    // 4; a new airport starts at 1.
                    int entityCount = (int) PlaneEnglish.exerciseMap.get(entity);
                    entityCount++;
                    PlaneEnglish.exerciseMap.put(entity, entityCount);
                } else {
                    PlaneEnglish.exerciseMap.put(entity, 1);
                }

                FileObjectStore.writeObject(AssignmentActivity.this, getString(R.string.PREF_AIRPORT_STATS_KEY), PlaneEnglish.exerciseMap);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
