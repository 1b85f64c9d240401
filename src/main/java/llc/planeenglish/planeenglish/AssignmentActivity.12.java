package llc.planeenglish.planeenglish;
import app.model.Assignment;
import app.model.BestMatch;
import app.model.FacilityRecord;
import app.model.InputMode;
import app.model.SpeechSettings;
import app.model.SpeechTrack;
import app.model.Answer;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import llc.planeenglish.planeenglish.Data.AppLogger;
import llc.planeenglish.planeenglish.Data.SpeechResultHandler;
import llc.planeenglish.planeenglish.Views.ScriptBox;

import app.compass.BaseQuizFragment;
import app.compass.MultipleChoiceFragment;
import app.compass.DigitalElementFragment;
import app.compass.StaticMapFragment;
import app.scoring.ResponseScorer;
import user.UserProfile;

public class AssignmentActivity extends AppCompatActivity
        implements TextToSpeech.OnInitListener, SpeechResultHandler.SpeechCallback {
    protected FacilityRecord currentItem;
    protected HashMap itemMap, voiceMap;
    protected Context context;
    protected Assignment assignment, activeLesson;
    protected boolean answered, expectSpokenResponses, listening, cloudSpeechEnabled, paused;
    protected HashSet missedWords;
    protected ArrayList missedKeys, acceptedWords;
    protected int textSize = 75;
    protected int currentIndex, nextIndex, responseCount, attempts, columnCount, bestScore;
    protected InputMode assignmentDetails;
    protected Set voices;
    protected String currentText, currentEntity, bestMatchText;
    protected ScriptBox scriptBox;
    protected DigitalElementFragment avionicsView;
    protected BaseQuizFragment activeTask;
    protected final int lightBlueColor = Color.parseColor("#BEE7EF");
    protected final int primaryColor;
    protected final double decayRate;
    protected double elapsedSeconds;
    protected MediaRecorder audioRecorder;
    protected BestMatch bestMatch;
    protected Date startTime;
    protected Bundle savedState;
    protected MediaPlayer mainPlayer;
    protected Handler controlHandler, feedbackHandler, timerHandler;
    protected AlertDialog dialog;
    protected TextToSpeech tts;
    protected float pitch;
    protected TtsProgressListener utteranceListener;
    protected SharedPreferences preferences;
    protected SpeechRecognizer speechRecognizer;
    protected DisplayMode displayMode;
    protected LinearLayout bottomPanel;
    protected TextView answerText;
    protected long lastResponseTime;
    Handler mainHandler;

    protected enum DisplayMode {TEXT, MAP, GEOREFERENCED}

    public void setUpVoices() {
        if (columnCount >= 8) cloudSpeechEnabled = true;
        columnCount++;

        String atcId = preferences.getString(getString(R.string.PREF_ATC_VOICE_KEY), null);
        String sendId = preferences.getString(getString(R.string.PREF_PILOT_VOICE_KEY), null);
        final HashMap tmp = getVoiceMap();
        if (cloudSpeechEnabled) {
            fadeInContent();
            startTime = Calendar.getInstance().getTime();
            advance();
            if (!preferences.getBoolean(getString(R.string.PREF_TUTORIAL_ASSIGNMENT_COMPLETE), false) && displayMode == DisplayMode.MAP) showInfoBarTutorial();
        } else {
            // The name map is filled only once and skips voices already assigned in voiceMap; keys
            // and values are both the voice name, so the spinner text is the value stored.
            if (tmp.isEmpty()) {
                for (Voice t : (Set<Voice>) voices) {
                    try {
                        if (!voiceMap.containsValue(t)) tmp.put(t.getName(), t.getName());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            savedState = new Bundle();
            savedState.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC);
            savedState.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 0.5f);

            if (atcId == null || sendId == null) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
                LayoutInflater inflater = getLayoutInflater();
                View view = inflater.inflate(R.layout.voice_selection_dialog, null);

                // Both spinners share one adapter over the same alphabetically sorted names.
                final String[] keys = (String[]) tmp.keySet().toArray(new String[tmp.size()]);
                Arrays.sort(keys);
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, keys);

                final Spinner atcSpinner = view.findViewById(R.id.voice_atc_spinner);
                atcSpinner.setAdapter(dataAdapter);

                final Spinner pilotSpinner = view.findViewById(R.id.voice_pilot_spinner);
                pilotSpinner.setAdapter(dataAdapter);

                builder.q(view);
                builder.d(false);
                builder.p(getString(R.string.assignment_voice_dialog_title));
                builder.h(getString(R.string.assignment_voice_dialog_message));
                builder.n(getString(R.string.dialog_save), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        HashMap<String, Object> voicePrefs = new HashMap<>();
                        SharedPreferences.Editor editor = preferences.edit();

                        String resolvedAtc = null, resolvedSend = null;
                        if (atcSpinner.getSelectedItem() != null) {
                            resolvedAtc = (String) tmp.get(atcSpinner.getSelectedItem().toString());
                            editor.putString(getString(R.string.PREF_ATC_VOICE_KEY), resolvedAtc);
                            voicePrefs.put(getString(R.string.PREF_ATC_VOICE_KEY), resolvedAtc);
                        }
                        if (pilotSpinner.getSelectedItem() != null) {
                            resolvedSend = (String) tmp.get(pilotSpinner.getSelectedItem().toString());
                            editor.putString(getString(R.string.PREF_PILOT_VOICE_KEY), resolvedSend);
                            voicePrefs.put(getString(R.string.PREF_PILOT_VOICE_KEY), resolvedSend);
                        }
                        // apply() writes asynchronously; a failure in the course store is only
                        // printed and does not stop setup.
                        editor.apply();
                        try {
                            PlaneEnglish.courseStore.savePreferences(voicePrefs);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Both voices must resolve before the assignment starts; a spinner with no
                        // selection leaves its value null and leads to the error toast.
                        if (resolvedAtc != null && resolvedSend != null) {
                            for (final Voice t : tts.getVoices()) {
                                if (t.getName().equals(resolvedAtc)) voiceMap.put("ATC Default", t);
                                if (t.getName().equals(resolvedSend)) voiceMap.put("Pilot Default", t);
                            }
                            tts.setVoice((Voice) voiceMap.get("ATC Default"));
                            tts.setPitch(pitch);
                            refreshAssignment(AssignmentActivity.this);
                            startTime = Calendar.getInstance().getTime();
                            advance();
                            String s = preferences.getString(getString(R.string.PREF_SPEECH_RATE_KEY), getString(R.string.PREF_DEFAULT_SPEECH_RATE_NORMAL));
                            tts.setSpeechRate(Float.parseFloat(s));
                            if (!preferences.getString(getString(R.string.PREF_ATC_EFFECTS_KEY), getString(R.string.PREF_ATC_EFFECTS_DEFAULT)).equals("none")) tts.setPitch(0.8F);
                            tts.setOnUtteranceProgressListener(utteranceListener);
                            if (!preferences.getBoolean(getString(R.string.PREF_TUTORIAL_ASSIGNMENT_COMPLETE), false) && displayMode == DisplayMode.MAP) forwardShowInfoBarTutorial(AssignmentActivity.this);
                        } else {
                            Toast.makeText(context, getString(R.string.error_assignment_tts_voice), Toast.LENGTH_LONG).show();
                            // Re-entering counts toward the eight-call limit, so repeated failed
                            // saves end on the cloud path instead of looping forever.
                            setUpVoices();
                        }
                    }
                });
                dialog = builder.a();
                Window window = dialog.getWindow();
                window.setBackgroundDrawable(context.getDrawable(R.drawable.rounded_rectangle));
                // With cancel disabled, saving is the only way to close the dialog.
                dialog.setCancelable(false);
                dialog.show();
            } else {
                for (final Voice t : tts.getVoices()) {
                    if (t.getName().equals(atcId)) voiceMap.put("ATC Default", t);
                    if (t.getName().equals(sendId)) voiceMap.put("Pilot Default", t);
                }
                // A stored voice name that no installed voice matches clears both preferences and
                // re-enters, so the next call finds both null and shows the selection dialog; the
                // return keeps the missing voices from being used below.
                if (!voiceMap.containsKey("ATC Default") || !voiceMap.containsKey("Pilot Default")) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.remove(getString(R.string.PREF_ATC_VOICE_KEY));
                    editor.remove(getString(R.string.PREF_PILOT_VOICE_KEY));
                    editor.apply();
                    setUpVoices();
                    return;
                }
                tts.setVoice((Voice) voiceMap.get("ATC Default"));
                tts.setPitch(pitch);
                fadeInContent();
                startTime = Calendar.getInstance().getTime();
                advance();
                if (!preferences.getBoolean(getString(R.string.PREF_TUTORIAL_ASSIGNMENT_COMPLETE), false) && displayMode == DisplayMode.MAP) showInfoBarTutorial();
            }
        }
    }

    public void evaluateResponse(String result, ArrayList nlitems) {
        // endTime holds the milliseconds since the previous response, not a clock time.
        currentItem.endTime = System.currentTimeMillis() - lastResponseTime;
        lastResponseTime = System.currentTimeMillis();

        StringBuilder response = new StringBuilder();
        listening = false;
        // The record control is turned inactive and disabled while the response is evaluated.
        Message m = controlHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putStringArray("targets", new String[]{"record"});
        b.putSerializable("state", ScriptBox.ControlState.INACTIVE);
        b.putBoolean("enabled", false);
        m.setData(b);
        controlHandler.sendMessage(m);

        // Revive the feedback button if it is disabled
        if (currentItem.prompt == null) {
            m = feedbackHandler.obtainMessage();
            b = new Bundle();
            b.putStringArray("targets", new String[]{"feedback", "next", "see"});
            b.putString("type", "response");
            b.putSerializable("state", ScriptBox.ControlState.ACTIVE);
            m.setData(b);
            feedbackHandler.sendMessage(m);
        } else {
            m = feedbackHandler.obtainMessage();
            b = new Bundle();
            b.putStringArray("targets", new String[]{"next"});
            b.putString("type", "response");
            b.putSerializable("state", ScriptBox.ControlState.ACTIVE);
            m.setData(b);
            feedbackHandler.sendMessage(m);
        }

        // "1" means the recognized words in nlitems are joined with trailing spaces; "0" means no
        // answer, recorded as "-" with bestMatchText "0"; anything else is used as typed.
        if (result.equalsIgnoreCase("1")) {
            for (Object item : nlitems) {
                response.append(((Answer) item).text + " ");
            }
            bestMatchText = response.toString();
        } else if (result.equalsIgnoreCase("0")) {
            response.append("-");
            bestMatchText = "0";
        } else {
            response = new StringBuilder(result);
        }
        // The custom tolerance overrides the preset only once PlaneEnglish.initialized is set and
        // the stored value is zero or more.
        int tolerance = Integer.parseInt(preferences.getString(getString(R.string.PREF_MATCH_TOLERANCE_KEY), getString(R.string.PREF_TOLERANCE_NORMAL)));
        if (PlaneEnglish.initialized && preferences.getInt(getString(R.string.PREF_TOLERANCE_CUSTOM_KEY), -1) > -1) {
            tolerance = preferences.getInt(getString(R.string.PREF_TOLERANCE_CUSTOM_KEY), -1);
        }
        ArrayList responses = new ArrayList<>();
        if (!result.equals("1") && !result.equals("0") && currentItem.prompt == null) {
            responses.add(result);
            currentItem.speech.format = SpeechSettings.DigitFormat.RAW;
        } else {
            responses.add(response.toString());
        }
        currentItem.speech.mode = assignmentDetails;
        SpeechTrack input = new SpeechTrack(responses, currentItem.categories, currentItem.speech);
        // The fields index, timestamp and text carry tolerance, auto-correction threshold and
        // proficiency as they stand; proficiency falls back to "Expert".
        input.index = tolerance;
        input.timestamp = preferences.getLong(context.getString(R.string.PREF_GLOBAL_AUTO_CORRECTION_THRESHOLD_KEY), Long.parseLong(context.getString(R.string.PREF_GLOBAL_AUTO_CORRECTION_THRESHOLD_DEFAULT)));
        input.text = UserProfile.settings.containsKey("English Proficiency") ? UserProfile.settings.get("English Proficiency").toString() : "Expert";
        // Select best match and score response
        bestMatch = ResponseScorer.pickBestMatch(input);
        AppLogger.log("PE:AssignmentActivity", "***** Best match with " + bestMatch.getMissedCount() + " missed word(s) and a total score of " + bestMatch.getTotalScore());
        AppLogger.log("PE:AssignmentActivity", String.format("Matched given response: %s", bestMatch.getText()));
        // A failure while logging the expected response is swallowed so it cannot stop scoring.
        try {
            AppLogger.log("PE:AssignmentActivity", String.format("Matched expected response: %s", (Object[]) currentItem.categories.get(bestMatch.getRank())));
        } catch (Exception e) {
        }
        input.buffer.append("Best match with <font color=\"#FF4081\">" + bestMatch.getMissedCount() + "</font> missed word(s) and a total score of <font color=\"#FF4081\">" + bestMatch.getTotalScore() + "</font><br>");
        currentText = input.buffer.toString();
        // Copy the best match's words into missedKeys and collect the ones that were not correct
        missedKeys = new ArrayList<>();
        for (Object match : bestMatch.getMatches()) {
            Answer word = (Answer) match;
            missedKeys.add(Answer.deepCopy(word));
            // missedWords is a set, so a word missed repeatedly is kept once.
            if (word.result != Answer.AnswerResult.CORRECT) missedWords.add(word.text);
        }
        bestMatch.getTotalScore();
        int words = bestMatch.getMissedCount();
        // Weight is the share of words matched: 2 missed out of 8 gives 0.75.
        currentItem.weight = 1f - ((float) words / missedKeys.size());
        if (currentItem.speech.format != null && currentItem.speech.format.equals(SpeechSettings.DigitFormat.RAW)) {
            bestScore = ResponseScorer.scoreKeywords(result, (ArrayList<String>) input.getItemsFor(InputMode.VOICE).get(0));
        }
        if (bestMatchText != null) itemMap.put(currentIndex, bestMatchText);
        // Keep track of user/auto corrected words
        for (Object entry : missedKeys) {
            Answer item = (Answer) entry;
            // Only words corrected automatically or by the user are added to acceptedWords.
            if (item.hintSource == Answer.HintSource.AUTO || item.hintSource == Answer.HintSource.USER) acceptedWords.add(item);
        }

        // Integer percentage of matched words, truncated: 2 missed of 8 gives 75, 1 missed of 3
        // gives 66.
        int resultScore = (int) ((float) (missedKeys.size() - words) / missedKeys.size() * 100);
        // Any bestScore other than -1 replaces the word-ratio score.
        if (bestScore != -1) resultScore = bestScore;
        // A locked item records its score in ordinal and leaves score untouched.
        if (currentItem.locked) currentItem.ordinal = resultScore;
        else currentItem.score = resultScore;
        m = timerHandler.obtainMessage();
        b = new Bundle();
        b.putInt("code", 5);
        // A score of zero is reported to the timer handler as 5; other scores pass unchanged.
        b.putInt("progress", resultScore == 0 ? 5 : resultScore);
        m.setData(b);
        timerHandler.sendMessage(m);
        responseCount++;
        answered = true;

        // After a response the multiple-choice task no longer accepts answers.
        if (activeTask instanceof MultipleChoiceFragment) ((MultipleChoiceFragment) activeTask).answerable = false;

        // Test panels grade as correct only on a score of exactly 100, reveal direction words in
        // the feedback and disable touch on the map and avionics views before sending code 9.
        if (currentItem.prompt != null && currentItem.prompt.equalsIgnoreCase("test_panel")) {
            m = timerHandler.obtainMessage();
            b = new Bundle();
            if (currentItem.score == 100) b.putString("grade", "correct");
            else {
                b.putString("grade", "incorrect");
                ((Answer) missedKeys.get(1)).result = ((Answer) missedKeys.get(0)).result;
            }
            for (Object entry : missedKeys) {
                Answer word = (Answer) entry;
                if (word.text.equalsIgnoreCase("up") || word.text.equalsIgnoreCase("down") || word.text.equalsIgnoreCase("left") || word.text.equalsIgnoreCase("right")) word.revealed = true;
            }
            scriptBox.showFeedback(missedKeys, currentItem.entries, bestMatch, this);
            if (avionicsView != null) avionicsView.touchEnabled = false;
            if (activeTask instanceof StaticMapFragment) ((StaticMapFragment) activeTask).touchEnabled = false;
            b.putInt("code", 9);
            m.setData(b);
            timerHandler.sendMessage(m);
        }
    }

    class TtsProgressListener extends UtteranceProgressListener {
        @Override
        public void onDone(String id) {
            forwardHandleSpeechDone(AssignmentActivity.this, id);
        }

        @Override
        public void onError(String id) {
            // Errors on the background utterance ids leave the controls as they are; any other
            // failed utterance re-enables speak, record and feedback.
            if (!id.equalsIgnoreCase("backgroundNext") && !id.equalsIgnoreCase("backgroundDelayOn") && !id.equalsIgnoreCase("backgroundAnswer") && !id.equalsIgnoreCase("backgroundAutoPlay")) {
                Message m = controlHandler.obtainMessage();
                Bundle b = new Bundle();
                b.putStringArray("targets", new String[]{"speak"});
                b.putSerializable("state", ScriptBox.ControlState.INACTIVE);
                b.putBoolean("enabled", true);
                m.setData(b);
                controlHandler.sendMessage(m);

                m = controlHandler.obtainMessage();
                b = new Bundle();
                b.putStringArray("targets", new String[]{"record", "feedback"});
                b.putSerializable("state", ScriptBox.ControlState.INACTIVE);
                b.putBoolean("enabled", true);
                m.setData(b);
                controlHandler.sendMessage(m);
            }

            // The media player is stopped on every utterance error, background or not.
            if (mainPlayer != null && mainPlayer.isPlaying()) {
                mainPlayer.stop();
            }
        }

        @Override
        public void onStart(String id) {
            forwardHandleSpeechStart(AssignmentActivity.this, id);
        }
    }
}
