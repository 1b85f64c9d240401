package llc.planeenglish.planeenglish;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import app.compass.BaseQuizFragment;
import app.compass.DigitalElementFragment;
import app.compass.MapFragment;
import app.generator.SpeechState;
import app.generator.SpokenText;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import llc.planeenglish.planeenglish.Data.SpeechResultHandler;
import llc.planeenglish.planeenglish.Views.ScriptBox;
import app.model.Assignment;
import app.model.FacilityRecord;
import app.model.FlightPlan;
import app.model.ScenarioState;
import result.ResultLauncher;

/**
 * This screen plays lesson audio through text-to-speech, switches voices and callsigns per line,
 * and scores spoken answers.
 */
public class AssignmentActivity extends AppCompatActivity implements TextToSpeech.OnInitListener, SpeechResultHandler.SpeechCallback {
    protected ResultLauncher resultLauncher;
    protected ScenarioState appState;
    protected boolean answered2;
    protected ArrayList answers;
    protected BaseQuizFragment quizFragment;
    protected DigitalElementFragment digitalElementFragment;
    protected ScriptBox scriptBox;
    protected Assignment currentAssignment;
    protected ArrayList entries;
    protected FacilityRecord cachedItems;
    protected Assignment activeLesson;
    protected TextView titleView;
    protected TextView subtitleView;
    private SpeechResultHandler connectivityReceiver;
    protected MediaPlayer mainPlayer;
    protected MediaPlayer audioPlayer;
    protected Set idSet;
    protected Button autoPlayButton;
    protected TextToSpeech tts;
    protected Button autoPlayBasicsButton;
    protected com.android.volley.f_2 requestQueue;
    protected Bundle savedState;
    protected Context context;
    protected TtsProgressListener progressListener;
    protected MapFragment mapFragment;
    protected SharedPreferences preferences;
    protected FacilityRecord currentItem;
    protected int scoreThreshold = 75;
    protected final int limit;
    protected final double factor;
    protected final double scale;
    protected ArrayList assignments;
    protected int lessonIndex;
    protected boolean audioEnabled;
    protected boolean autoPlay2;
    protected int attempts;
    protected double elapsedSeconds;
    protected boolean allowRetry;
    protected double delayValue;
    protected boolean speaking;
    protected boolean hasTutorial;
    protected boolean cloudAllowed;
    protected int currentIndex;
    protected String statusText;
    protected HashMap voiceMap;
    protected HashMap itemMap;
    Handler handler;
    private Handler commandHandler;

    private void showAutoPlayDialog() {
        if (!audioEnabled) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
            AssignmentActivity activity = this;
            builder.setTitle(getString(llc.planeenglish.planeenglish.R.string.assignment_auto_play_title))
                    .setMessage(Html.fromHtml(getString(llc.planeenglish.planeenglish.R.string.assignment_auto_play_message)))
                    .setCancelable(true)
                    .setNegativeButton(llc.planeenglish.planeenglish.R.string.dialog_cancel, (dialog, which) -> {
                    })
                    .setPositiveButton(llc.planeenglish.planeenglish.R.string.dialog_activate, (dialog, which) -> {
                        // All three audio sources are stopped before auto-play starts so lines
                        // don't overlap.
                        TextToSpeech tts = activity.tts;
                        if (tts != null && tts.isSpeaking()) {
                            activity.tts.stop();
                        }
                        MediaPlayer audio = activity.audioPlayer;
                        if (audio != null && audio.isPlaying()) {
                            activity.audioPlayer.stop();
                        }
                        MediaPlayer player = activity.mainPlayer;
                        if (player != null && player.isPlaying()) {
                            activity.mainPlayer.stop();
                        }

                        FacilityRecord item = activity.currentItem;
                        // audioEnabled is set only for items with audio. Otherwise the instruction
                        // is spoken and the dialog shows again on the next call.
                        if (item.hasAudio) {
                            String text;
                            // The videos text is used when present; options is the fallback.
                            String[] answerText = item.videos;
                            if (answerText != null) {
                                text = SpeechState.engine.buildText(answerText, FacilityRecord.TextVariant.SPOKEN);
                            } else {
                                text = SpeechState.engine.buildText(item.options, FacilityRecord.TextVariant.SPOKEN);
                            }
                            TextToSpeech speech = activity.tts;
                            if (speech != null) {
                                speech.setVoice((Voice) activity.voiceMap.get("ATC Default"));
                                // QUEUE_FLUSH drops anything still queued, so only this line
                                // plays.
                                activity.tts.speak(text, TextToSpeech.QUEUE_FLUSH, activity.savedState, "autoAnswer");
                            } else {
                                activity.requestSpeech(text, true, null, "autoAnswer");
                            }
                            activity.audioEnabled = true;
                            activity.scriptBox.disableIconClicks();
                            activity.autoPlayButton.setVisibility(View.VISIBLE);
                            activity.autoPlayBasicsButton.setVisibility(View.VISIBLE);
                        } else {
                            activity.speakCurrentInstruction();
                        }
                    });
            builder.show();
        } else {
            FacilityRecord current = this.currentItem;
            if (current.hasAudio) {
                String text;
                String[] answerText = current.videos;
                if (answerText != null) {
                    text = SpeechState.engine.buildText(answerText, FacilityRecord.TextVariant.SPOKEN);
                } else {
                    text = SpeechState.engine.buildText(current.options, FacilityRecord.TextVariant.SPOKEN);
                }
                this.audioEnabled = true;
                this.autoPlayButton.setVisibility(View.VISIBLE);
                this.autoPlayBasicsButton.setVisibility(View.VISIBLE);
                TextToSpeech speech = this.tts;
                if (speech != null) {
                    speech.setVoice((Voice) this.voiceMap.get("ATC Default"));
                    this.tts.speak(text, TextToSpeech.QUEUE_FLUSH, this.savedState, "autoAnswer");
                } else {
                    this.requestSpeech(text, true, null, "autoAnswer");
                }
            } else {
                this.speakCurrentInstruction();
            }
        }
    }

    private void speakNextLine(boolean stopOnly) {
        if (this.mainPlayer != null) {
            this.mainPlayer.stop();
        }

        if (stopOnly) {
            return;
        }

        this.attempts = 0;
        // timeLimit acts as the cursor into questions. The recursion below ends only when a
        // non-null entry is reached, or when refreshCurrentScenario leaves the cursor inside the
        // list.
        if (this.activeLesson.questions.isEmpty() || this.activeLesson.timeLimit < this.activeLesson.questions.size()) {
            if (this.activeLesson.questions.size() != this.activeLesson.timeLimit && this.activeLesson.questions.get(this.activeLesson.timeLimit) != null) {
                this.cachedItems = (FacilityRecord) this.activeLesson.questions.get(this.activeLesson.timeLimit);
                if (this.cachedItems != null) {
                    this.elapsedSeconds = this.cachedItems.ratio;
                }

                // This is a one-shot intro. It speaks the current item's line instead of the
                // lesson line, clears hasTutorial, and returns, so the next call plays
                // cachedItems. It runs only when the lesson item's ratio is nonzero.
                if (this.hasTutorial) {
                    FacilityRecord item = this.currentItem;
                    if (item.hasAudio && this.elapsedSeconds != 0) {
                        String text;

                        String[] answerText = item.videos;
                        if (answerText != null) {
                            text = SpeechState.engine.buildText(answerText, FacilityRecord.TextVariant.SPOKEN);
                        } else {
                            text = SpeechState.engine.buildText(item.options, FacilityRecord.TextVariant.SPOKEN);
                        }
                        this.tts.setVoice((Voice) this.voiceMap.get("ATC Default"));
                        if (this.tts != null) {
                            // The utterance ID is handed back to the utterance progress callbacks.
                            // Each ID string must stay in step with whatever compares against it
                            // there.
                            this.tts.speak(text, TextToSpeech.QUEUE_FLUSH, this.savedState, "playMainATC");
                        } else {
                            this.requestSpeech(text, true, null, "playMainATC");
                        }
                        this.hasTutorial = false;
                        return;
                    }
                }

                this.allowRetry = false;
                String text;
                String[] answerText = this.cachedItems.videos;
                if (answerText != null) {
                    text = SpeechState.engine.buildLessonText(answerText, FacilityRecord.TextVariant.SPOKEN, this.activeLesson.cache);
                } else {
                    text = SpeechState.engine.buildLessonText(this.cachedItems.options, FacilityRecord.TextVariant.SPOKEN, this.activeLesson.cache);
                }

                // Swap the default callsign for the lesson's generated one
                if (SpeechState.voice.getCallsign() != null && SpeechState.voice.getCallsign().enabled) {
                    // A callsign is generated once per lesson from the profile and reused
                    // afterward.
                    if (this.activeLesson.lexicon.getCallsign() == null) {
                        this.activeLesson.lexicon.setCallsign(SpokenText.generateCallsign(PlaneEnglish.instance.getProfile().callsignStyle, null, PlaneEnglish.instance.getProfile().callsignPrefix, PlaneEnglish.instance.getProfile().callsignNumber,
                                PlaneEnglish.instance.getProfile().callsignSuffix));
                    }

                    String newName;
                    String oldName = SpeechState.voice.getCallsign().getSpoken();
                    // The trailing space is trimmed so the match doesn't need a space after the
                    // callsign in the text.
                    if (oldName.substring(oldName.length() - 1).equalsIgnoreCase(" ")) {
                        newName = this.activeLesson.lexicon.getCallsign().getSpoken();
                        oldName = oldName.substring(0, oldName.length() - 1);
                    } else {
                        newName = this.activeLesson.lexicon.getCallsign().getSpoken();
                    }
                    // replaceAll treats oldName as a regular expression, so any regex
                    // metacharacters in the spoken callsign change what matches.
                    text = text.replaceAll(oldName, newName);
                }

                this.autoPlay2 = true;
                if (this.cachedItems.hasAudio) {
                    if (this.tts != null) {
                        this.tts.setVoice((Voice) this.voiceMap.get("ATC Default"));
                        this.tts.speak(text, TextToSpeech.QUEUE_FLUSH, this.savedState, "backgroundAnswer");
                        return;
                    }
                    this.requestSpeech(text, true, null, "backgroundAnswer");
                } else {
                    this.speakBackgroundLine(false);
                }
            } else {
                // Null entries are skipped by advancing the cursor and retrying.
                this.activeLesson.timeLimit++;
                this.speakNextLine(false);
            }
        } else {
            this.refreshCurrentScenario();
            this.speakNextLine(false);
        }
    }

    private void speakBackgroundLine(boolean stopOnly) {

        if (this.audioEnabled && this.mainPlayer != null) {
            this.mainPlayer.stop();
        }

        if (stopOnly) {
            return;
        }

        if (this.activeLesson.questions.isEmpty() || this.activeLesson.timeLimit < this.activeLesson.questions.size()) {

            // The background line sets attempts to 1, while speakNextLine sets it to 0.
            this.attempts = 1;
            String text = SpeechState.engine.buildLessonText((String[]) this.cachedItems.categories.get(0), FacilityRecord.TextVariant.SPOKEN, this.activeLesson.cache);

            // Values from getVoiceMap() are treated as voice names and matched against the
            // engine's installed voices. When nothing matches, the current voice stays.
            for (Map.Entry entry : (Set<Map.Entry>) this.getVoiceMap().entrySet()) {
                if (((String) entry.getKey()).toLowerCase().equalsIgnoreCase("american male")) {
                    String voiceName = ((String) entry.getValue()).toString();

                    for (Voice voice : this.tts.getVoices()) {
                        if (voice.getName().equalsIgnoreCase(voiceName)) {
                            this.tts.setVoice(voice);
                            break;
                        }
                    }
                }
            }

            String newName;
            String oldName;
            if (SpeechState.voice.getCallsign() != null && SpeechState.voice.getCallsign().enabled) {
                if (this.activeLesson.lexicon.getCallsign() == null) {
                    this.activeLesson.lexicon.setCallsign(SpokenText.generateCallsign(PlaneEnglish.instance.getProfile().callsignStyle, null, PlaneEnglish.instance.getProfile().callsignPrefix, PlaneEnglish.instance.getProfile().callsignNumber,
                            PlaneEnglish.instance.getProfile().callsignSuffix));
                }

                oldName = SpeechState.voice.getCallsign().getSpoken();
                if (oldName.substring(oldName.length() - 1).equalsIgnoreCase(" ")) {
                    newName = this.activeLesson.lexicon.getCallsign().getSpoken();
                    oldName = oldName.substring(0, oldName.length() - 1);
                } else {
                    newName = this.activeLesson.lexicon.getCallsign().getSpoken();
                }
                text = text.replaceAll(oldName, newName);
            }

            // Pitch and speech rate persist on the engine after this line. Only the voice is reset
            // below.
            this.tts.setPitch(0.85f);
            String rate = this.preferences.getString(this.getString(llc.planeenglish.planeenglish.R.string.PREF_SPEECH_RATE_KEY), this.getString(llc.planeenglish.planeenglish.R.string.PREF_DEFAULT_SPEECH_RATE_NORMAL));
            // The rate preference must parse as a float, or this throws NumberFormatException.
            this.tts.setSpeechRate(Float.parseFloat(rate));
            // The utterance ID records why the line was played: auto-play, a lesson delay, or
            // plain advance.
            if (this.audioEnabled) {
                if (this.tts != null) {
                    this.tts.speak(text, TextToSpeech.QUEUE_FLUSH, this.savedState, "backgroundAutoPlay");
                } else {
                    this.requestSpeech(text, true, null, "backgroundAutoPlay");
                }
            } else if (this.cachedItems.ratio > 0.0) {
                if (this.tts != null) {
                    this.tts.speak(text, TextToSpeech.QUEUE_FLUSH, this.savedState, "backgroundDelayOn");
                } else {
                    this.requestSpeech(text, true, null, "backgroundDelayOn");
                }
            } else if (this.tts != null) {
                this.tts.speak(text, TextToSpeech.QUEUE_FLUSH, this.savedState, "backgroundNext");
            } else {
                this.requestSpeech(text, true, null, "backgroundNext");
            }
            this.autoPlay2 = true;
            this.allowRetry = false;
            this.delayValue = this.currentItem.delaySeconds;
            if (this.voiceMap != null) {
                // The voice is reset after queuing so later ATC lines use the default voice.
                this.tts.setVoice((Voice) this.voiceMap.get("ATC Default"));
            }

        } else {
            this.refreshCurrentScenario();
            this.speakBackgroundLine(false);
        }
    }

    private void selectMatchingLesson() {
        for (Object entry : assignments) {
            Assignment assignment = (Assignment) entry;
            // The first assignment whose id matches the item's yesText wins.
            if (this.currentItem.yesText.equals(assignment.id.toString())) {
                this.currentAssignment = assignment;
                // A lessonIndex of -1 selects the assignment without applying a scenario or
                // updating the script box.
                if (this.lessonIndex != -1) {
                    this.appState = (ScenarioState) this.answers.get(this.lessonIndex);
                    SpeechState.engine.applyScenario(this.currentAssignment, this.appState);
                    this.scriptBox.showElement(this.currentItem, this.currentIndex, this.currentAssignment.questions.size());
                }
                break;
            }
        }
    }

    private void checkNetworkConnected() {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // True while the network is connecting too, not only when it is connected.
        this.cloudAllowed = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    private FlightPlan getSessionRecord() {
        FlightPlan plan = (FlightPlan) PlaneEnglish.assignmentPlans.get(this.currentAssignment.id);

        // A fresh plan is returned without being stored in assignmentPlans.
        if (plan == null) {
            plan = new FlightPlan();
        }

        // uuid is overwritten with the parent id on every call, including for stored plans.
        plan.uuid = this.currentAssignment.parentId;

        return plan;
    }

    private FlightPlan getRecordByKey(String key) {
        FlightPlan plan = (FlightPlan) PlaneEnglish.recordPlans.get(key);

        if (plan == null) {
            plan = new FlightPlan();
        }

        return plan;
    }

    private static String getRecordKey() {
        return "record";
    }

    private Double[] computeStatistics() {
        Double[] returnStats = new Double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};

        try {
            double itemCount = 0;
            double sumA = 0.0D;
            double sumB = 0.0D;
            double attempts = 0.0D;
            double time = 0.0D;
            double score = 0.0D;
            double ratio = 0.0D;
            double promptScore = 0.0D;
            int promptCount = 0;
            double scriptCount = 0.0D;

            int checkIndex = 0;

            for (Object entry : this.currentAssignment.questions) {
                FacilityRecord item = (FacilityRecord) entry;
                // Items whose payload is Boolean true take no part in any sum.
                if (item.payload == null || !(item.payload instanceof Boolean) || !(Boolean) item.payload) {

                    if (item.endTime > 0 && item.prompt == null) {
                        String[] split = SpeechState.engine.buildText((String[]) item.categories.get(0), FacilityRecord.TextVariant.SPOKEN).split(" ");
                        int length = split.length;
                        int expectedWords = 0;

                        for (int i = 0; i < length; i++) {
                            if (!split[i].isEmpty()) {
                                expectedWords++;
                            }
                        }

                        // itemMap is keyed by question position; checkIndex advances for every
                        // question, skipped ones included, so keys stay aligned with questions.
                        int spokenWords = ((String) this.itemMap.get(checkIndex)).split(" ").length;
                        // endTime is in milliseconds; 12000 ms gives 0.2 minutes.
                        double elapsedMinutes = ((double)item.endTime / 1000D / 60D);
                        // Time beyond 100 words per minute. For example, 13 words in 0.2 minutes
                        // gives 0.2 - 0.13 = 0.07.
                        double delta = Math.max(elapsedMinutes - spokenWords / 100.0, 0.0);
                        time += item.ordinal;
                        score += item.score;
                        // Pace is scored against 130 words per minute and capped at 100. For
                        // example, 13 words in 0.2 minutes is 65 wpm, which scores 50; 13 words in
                        // 0.1 minutes scores 100.
                        ratio += Math.min(100.0D, spokenWords / elapsedMinutes / 130.0D * 100.0D);
                        // Allows 0.008 minutes of slack, then scores by the share of time left
                        // over. A delta of 0.07 over 0.2 minutes scores (1 - 0.31) * 100 = 69.
                        sumA += (1 - Math.max(0.0D, (delta - 0.008D) / elapsedMinutes)) * 100.0D;
                        // Only extra words cost points, because fewer words than expected clamp to
                        // 0 and score 100. For example, 12 spoken against 10 expected scores 80.
                        sumB += (1 - Math.max(0.0D, (spokenWords - expectedWords) / (double)expectedWords)) * 100.0D;
                        attempts += (double) item.attempts;

                        // Locked items add to the sums but count toward scriptCount instead of
                        // itemCount.
                        if (!item.locked) {
                            itemCount++;
                        } else {
                            scriptCount++;
                            // Once set here, answered2 is not cleared by this method.
                            this.answered2 = true;
                        }
                    } else if (!item.categories.isEmpty() && item.prompt == null) {
                        itemCount++;
                        sumA += 100.0D;
                        sumB += 100.0D;
                    }

                    if (item.prompt != null) {
                        promptCount++;
                        promptScore += item.score;
                    }
                }

                checkIndex++;
            }

            // Order is score, pace, timing, wording, prompt score, attempts per locked item, time.
            // A zero count yields NaN or Infinity from double division rather than an exception.
            returnStats = new Double[]{score / itemCount, ratio / itemCount, sumA / itemCount, sumB / itemCount, promptScore / promptCount, attempts / scriptCount, time / itemCount};
        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnStats;
    }

    public boolean hasNetworkTransport(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            NetworkCapabilities capabilities =
                    cm.getNetworkCapabilities(cm.getActiveNetwork());

            if (capabilities != null) {
                // Only Wi-Fi, cellular and Ethernet count. Any other transport, or no active
                // network, returns false.
                return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
            }
        }

        return false;
    }
}
