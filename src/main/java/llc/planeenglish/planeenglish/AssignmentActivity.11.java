package llc.planeenglish.planeenglish;

import app.compass.BaseQuizFragment;
import app.compass.CompassDialogFragment;
import app.compass.MapFragment;
import app.generator.SpeechState;
import app.model.Assignment;
import app.model.FacilityRecord;
import app.model.LinkInfo;
import app.model.ScenarioState;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import llc.planeenglish.planeenglish.Data.SpeechResultHandler;
import llc.planeenglish.planeenglish.Views.ScriptBox;

/**
 * Screen that runs an assignment's questions, speaks prompts through on-device TextToSpeech or a
 * cloud "tts" function, and receives speech results through SpeechResultHandler.
 */
public class AssignmentActivity extends AppCompatActivity
        implements SpeechResultHandler.SpeechCallback, TextToSpeech.OnInitListener {

    protected TextToSpeech tts;
    protected Context context;

    protected enum DisplayMode { TEXT, MAP, GEOREFERENCED };
    protected DisplayMode displayMode;

    protected CompassDialogFragment appState2;

    protected Bundle savedInstanceState;

    //  defaults
    protected int textSize = 75;
    protected final int lightBlueColor = Color.parseColor("#BEE7EF");
    protected final int accentColor;
    protected SpeechRecognizer speechRecognizer;

    // session
    protected Assignment assignment;
    protected Assignment activeLesson;
    private SpeechResultHandler networkReceiver;
    protected Set voices;
    protected MediaPlayer mainPlayer;
    protected MediaPlayer audioPlayer;
    protected boolean cloudSpeechEnabled = false;
    protected String currentUtterance;
    protected int currentIndex;
    protected String currentEntity;
    protected FacilityRecord currentItem;

    protected long startTime2;
    protected float pitch;
    private Handler commandHandler;
    Handler handler;
    private Handler errorHandler;
    protected Handler controlHandler;
    protected Handler audioHandler;
    protected Handler feedbackHandler;
    protected Handler tutorialHandler;
    private Handler animHandler;
    protected Handler timerHandler;
    protected Handler answerHandler;
    Handler handlerFourth;

    // views
    protected MapFragment feedbackView;
    protected ScriptBox scriptBox;
    protected TextView callSignShortView;
    protected LinearLayout infoBar;
    protected LinearLayout bottomPanel;
    protected BaseQuizFragment activeTask;
    protected SharedPreferences preferences;
    protected boolean exitRequested;
    protected HashMap voiceMap;
    HashMap voiceMap2;
    protected HashMap itemMap;
    protected TtsProgressListener utteranceListener;
    protected ArrayList answerList;
    protected ArrayList assignmentGroups;
    protected ScenarioState appState;
    protected ArrayList answers;
    protected HashSet missedWords;
    protected ArrayList missedKeys;
    protected ArrayList acceptedWords;

    /**
     * Each resource is released in its own try block, so a failure in one step does not skip the
     * later ones.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // stop() comes before shutdown() so any utterance still playing is cut off before the
            // engine is released.
            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }
            if (audioPlayer != null) {
                audioPlayer.stop();
                audioPlayer.release();
            }
        } catch (Exception e) {
        }
        try {
            if (mainPlayer != null && mainPlayer.isPlaying()) {
                mainPlayer.stop();
                mainPlayer.release();
            }
        } catch (Exception e) {
        }
        try {
            if (speechRecognizer != null) {
                speechRecognizer.stopListening();
                speechRecognizer.destroy();
            }
        } catch (Exception e) {
        }
        try {
            if (activeTask != null) {
                activeTask.cleanup();
                activeTask = null;
            }
        } catch (Exception e) {
        }
        try {
            if (scriptBox != null) {
                scriptBox.cleanup();
                scriptBox = null;
            }
        } catch (Exception e) {
        }
        try {
            if (feedbackView != null) {
                feedbackView.cleanup();
            }
        } catch (Exception e) {
        }
        try {
            assignment = null;
            answerList = null;
            assignmentGroups = null;
            appState = null;
            answers = null;
            currentItem = null;
            voiceMap = null;
            itemMap = null;
            missedWords = null;
            missedKeys = null;
            acceptedWords = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (commandHandler != null) {
                commandHandler.removeCallbacks(null);
            }
            if (handler != null) {
                handler.removeCallbacks(null);
            }
            if (errorHandler != null) {
                errorHandler.removeCallbacks(null);
            }
            if (controlHandler != null) {
                controlHandler.removeCallbacks(null);
            }
            if (audioHandler != null) {
                audioHandler.removeCallbacks(null);
            }
            if (feedbackHandler != null) {
                feedbackHandler.removeCallbacks(null);
            }
            if (tutorialHandler != null) {
                tutorialHandler.removeCallbacks(null);
            }
            if (animHandler != null) {
                animHandler.removeCallbacks(null);
            }
            if (timerHandler != null) {
                timerHandler.removeCallbacks(null);
            }
            if (answerHandler != null) {
                answerHandler.removeCallbacks(null);
            }
            if (handlerFourth != null) {
                handlerFourth.removeCallbacks(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Called by TextToSpeech once the engine is ready. Voices are read here because getVoices()
     * depends on the initialized engine.
     */
    @Override
    public void onInit(int status) {

        try {
            llc.planeenglish.planeenglish.Data.AppLogger.log("PE:AssignmentActivity", "TTS initialized with status " + status);
            tts.setLanguage(Locale.ENGLISH);
            voices = tts.getVoices();
            // In GEOREFERENCED mode the voice setup is skipped on this first pass.
            if (displayMode != DisplayMode.GEOREFERENCED) {

                setUpVoices();
            }
            String speechRate = preferences.getString(getString(R.string.PREF_SPEECH_RATE_KEY), getString(R.string.PREF_DEFAULT_SPEECH_RATE_NORMAL));
            // The stored rate is a string, so a value that does not parse as a float throws and
            // sends control to the retry below.
            tts.setSpeechRate(Float.parseFloat(speechRate));

            // Any ATC effects setting other than "none" lowers the pitch to 0.8, where 1.0 is the
            // engine's normal pitch.
            if (!preferences.getString(getString(R.string.PREF_ATC_EFFECTS_KEY), getString(R.string.PREF_ATC_EFFECTS_DEFAULT)).equals("none"))
                tts.setPitch((float) .8);
            tts.setOnUtteranceProgressListener(utteranceListener);
        } catch (Exception e) {
            // The retry repeats the whole setup and calls setUpVoices() whatever the display mode.
            // A second failure only shows a toast, so the screen stays open.
            try {
                setUpVoices();
                String speechRate = preferences.getString(getString(R.string.PREF_SPEECH_RATE_KEY), getString(R.string.PREF_DEFAULT_SPEECH_RATE_NORMAL));
                tts.setSpeechRate(Float.parseFloat(speechRate));
                if (!preferences.getString(getString(R.string.PREF_ATC_EFFECTS_KEY), getString(R.string.PREF_ATC_EFFECTS_DEFAULT)).equals("none"))
                    tts.setPitch((float) .8);
                tts.setOnUtteranceProgressListener(utteranceListener);
            } catch (Exception e2) {
                Toast.makeText(context, getString(R.string.error_assignment_tts_voice), Toast.LENGTH_LONG).show();
                e2.printStackTrace();
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (audioPlayer != null) audioPlayer.stop();
            if (tts != null) tts.stop();
            if (mainPlayer != null && mainPlayer.isPlaying()) mainPlayer.stop();
            if (speechRecognizer != null) speechRecognizer.stopListening();

        } catch (Exception e) {
        }
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // this try absorbs, for example after onResume returned early.
        try {
            this.unregisterReceiver(networkReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When an exit was requested, leave at once without registering the receiver or taking
        // over speech results.
        if (exitRequested) {
            onBackPressed();
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

        // RECEIVER_NOT_EXPORTED exists from API 33 (TIRAMISU) and stops other apps from sending to
        // this receiver. Older versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(networkReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(networkReceiver, filter);
        }
        // Speech results are routed through a static field, so the resumed activity claims them
        // each time it returns to the foreground.
        SpeechResultHandler.handler = this;
    }

    /**
     * Playback is only stopped here. The players and the engine are released in onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (audioPlayer != null) audioPlayer.stop();
        if (tts != null) tts.stop();
        if (mainPlayer != null && mainPlayer.isPlaying()) mainPlayer.stop();
    }

    /**
     * The text is recorded as current even when it is not spoken. Speech runs only when call_index
     * still equals currentIndex, so late calls for an earlier question are dropped.
     */
    public void speakIfCurrent(String tts_text, int call_index) {

        currentUtterance = tts_text;
        if (call_index == currentIndex) {
            if (tts != null && !cloudSpeechEnabled) {
                // QUEUE_FLUSH interrupts any prompt still playing. The text itself serves as the
                // utterance id.
                tts.speak(tts_text, TextToSpeech.QUEUE_FLUSH, savedInstanceState, tts_text);
            } else {
                // The cloud path is taken when cloud speech is enabled or when no local engine
                // exists.
                requestSpeech(tts_text, true, null, tts_text);
            }
        }
    }

    public void planeClick(View v) {
        appState2.planeClick(v);
    }

    /**
     * Builds a map from display name to voice name, limited to offline voices listed in
     * PlaneEnglish.getVoiceDisplayNames().
     */
    public HashMap getVoiceMap() {

        HashMap newVoiceMap = new HashMap<String, Voice>();
        HashMap x = PlaneEnglish.getVoiceDisplayNames();
        for (Object vi : voices) {
            Voice v = (Voice) vi;
            if (x.containsKey(v.getName()) && !v.isNetworkConnectionRequired()) {
                try {
                    if (!voiceMap.containsValue(v))
                        newVoiceMap.put(x.get(v.getName()), v.getName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        // In the fallback the voice name serves as both key and value.
        if (newVoiceMap.isEmpty()) {
            // no known voice installed, fall back to any offline English voice
            for (Object vi : voices) {
                Voice v = (Voice) vi;
                if (v.getName().contains("en-") && !v.isNetworkConnectionRequired()) {
                    try {
                        if (!voiceMap.containsValue(v))
                            newVoiceMap.put(v.getName(), v.getName());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // voiceMap2 is filled only while it is empty, so later calls never replace its first
        // contents.
        if (voiceMap2.isEmpty()) {
            voiceMap2.putAll(newVoiceMap);
        }

        return newVoiceMap;
    }

    /**
     * Asks the "tts" cloud function to synthesize the text, then plays the returned bytes under
     * utteranceId.
     */
    public void requestSpeech(String text, boolean mobile, String resource, String utteranceId) {
        String speechRate = preferences.getString(getString(R.string.PREF_SPEECH_RATE_KEY), getString(R.string.PREF_DEFAULT_SPEECH_RATE_NORMAL));

        // Create an instance of CompletableFuture to handle async operations
        CompletableFuture<Void> future = new CompletableFuture<>();
        // Get the Firebase Functions instance
        FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();

        HashMap<String, Object> data = new HashMap<>();
        // The saved ATC voice name, "Emma" by default, picks an entry in SpeechState.phrases. If
        // there is no matching entry, a fixed US English voice is used.
        if (SpeechState.phrases != null
                && SpeechState.phrases.containsKey(preferences.getString(getString(R.string.PREF_ATC_VOICE_KEY), "Emma"))) {
            LinkInfo voiceData = (LinkInfo) SpeechState.phrases.get(preferences.getString(getString(R.string.PREF_ATC_VOICE_KEY),
                    "Emma"));
            data.put("voice", voiceData.label);
            if (voiceData.kind != null && !voiceData.kind.isEmpty())
                data.put("languageCode", voiceData.kind);
        } else {
            data.put("voice", "en-US-Neural2-E");
            data.put("languageCode", "en-US");

        }
        data.put("text", text);
        // Pitch, rate and the mobile flag are all sent as strings.
        data.put("pitch", String.valueOf(pitch));
        data.put("rate", speechRate);
        data.put("mobile", String.valueOf(mobile));

        // send message to disable the record control while the speech is being generated
        Message controlMessage = controlHandler.obtainMessage();
        Bundle controlBundle = new Bundle();
        controlBundle.putStringArray("targets", new String[]{"record"});
        controlBundle.putString("type", "prompt");
        controlBundle.putSerializable("state", ScriptBox.ControlState.DISABLED);
        controlBundle.putBoolean("enabled", false);
        controlMessage.setData(controlBundle);
        controlHandler.sendMessage(controlMessage);

        // Call the Firebase Cloud Function
        mFunctions
                .getHttpsCallable("tts")
                .call(data)
                .addOnCompleteListener(task -> {
                    // The listener is registered without an executor, so Play services Tasks runs
                    // it on the main thread.
                    if (task.isSuccessful()) {
                        HttpsCallableResult callableresult = task.getResult();


                        // Ensure the result is not null and is a HashMap
                        if (callableresult != null && callableresult.getData() instanceof HashMap) {
                            HashMap<String, Object> result = (HashMap<String, Object>) callableresult.getData();

                            // Ensure "data" exists in the result
                            if (result.containsKey("data") && result.get("data") instanceof HashMap) {
                                HashMap<String, Object> cont = (HashMap<String, Object>) result.get("data");

                                // Ensure "audioContent" is present in the "data" map
                                if (cont.containsKey("audioContent")) {

                                    Object audioContentObj = cont.get("audioContent");

                                    // Ensure audioContent is a HashMap
                                    if (audioContentObj instanceof HashMap) {
                                        HashMap<String, Object> audioContentMap = (HashMap<String, Object>) audioContentObj;
                                        // The audio comes back as a map from decimal index strings
                                        // to numbers, for example {"0":73,"1":68} becomes [73,
                                        // 68]. byteValue() narrows each value, so 255 becomes -1.
                                        byte[] audioBytes = new byte[audioContentMap.size()];
                                        int j = 0;

                                        // Convert the byte content into a byte array
                                        for (int i = 0; i < audioContentMap.size(); i++) {
                                            // j advances only for numeric entries, so an index
                                            // with no numeric value leaves the last slots of the
                                            // array at zero.
                                            Object obj = audioContentMap.get(String.valueOf(i));
                                            if (obj instanceof Number) {
                                                audioBytes[j] = ((Number) obj).byteValue();
                                                j++;
                                            }
                                        }
                                        // Play the audio content

                                        playSpeechAudio(audioBytes, utteranceId);


                                    }
                                }
                            }
                        }
                        // Complete the future since the task was successful

                        future.complete(null);

                    } else {
                        // If the task was unsuccessful, complete the future with an exception
                        Exception e = task.getException();
                        Log.e("TTS", "Error fetching TTS data", e);
                        future.completeExceptionally(e);

                    }
                });
    }

    /**
     * A numeric subtitle gives the item's 1-based position and bypasses the skip logic. For
     * example, subtitle "3" with 5 questions gives 2 < 5, which is true.
     */
    public boolean hasNext() {
        try {
            if (currentItem != null) {
                int ind = currentIndex + 1;
                if (currentItem.subtitle != null) {
                    try {
                        ind = Integer.parseInt(currentItem.subtitle);
                        return ind - 1 < assignment.questions.size();
                    } catch (Exception e) {

                    }
                }
                // skip questions flagged to be passed over
                for (; ind < assignment.questions.size(); ind++) {
                    Object quesObj = ((FacilityRecord) assignment.questions.get(ind)).payload;

                    if (quesObj != null && quesObj instanceof Boolean && (Boolean) quesObj) {
                        continue;
                    } else {
                        break;
                    }
                }
                return ind < assignment.questions.size();
            } else {
                // With no current item, only the raw next index is checked and flags are ignored.
                if (currentIndex + 1 < assignment.questions.size()) return true;

            }
        } catch (Exception e) {
        }
        return false;

    }

    /**
     * Mirrors hasNext. A numeric subtitle of "1" still counts as having a previous item, because 1
     * - 1 >= 0.
     */
    public boolean hasPrevious() {
        try {
            if (currentItem != null) {
                if (currentItem.subtitle != null) {
                    try {
                        int ind = Integer.parseInt(currentItem.subtitle);
                        return ind - 1 >= 0;
                    } catch (Exception e) {
                        // A subtitle that is not numeric falls back to the plain index check
                        // without skipping flagged questions.
                        return currentIndex - 1 >= 0;
                    }
                }
                int ind = currentIndex - 1;
                // skip questions flagged to be passed over
                for (; ind >= 0; ind--) {
                    Object quesObj = ((FacilityRecord) assignment.questions.get(ind)).payload;

                    if (quesObj != null && quesObj instanceof Boolean && (Boolean) quesObj) {
                        continue;
                    } else {
                        break;
                    }
                }
                return ind >= 0;
            } else {
                if (currentIndex - 1 >= 0) return true;
            }
        } catch (Exception e) {
        }
        return false;

    }

}
