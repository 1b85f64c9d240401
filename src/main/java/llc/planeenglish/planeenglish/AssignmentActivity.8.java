package llc.planeenglish.planeenglish;
import app.model.AircraftSpec;
import app.model.Airport;
import app.model.Assignment;
import app.model.FacilityRecord;
import app.generator.SpeechState;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.HashMap;
import llc.planeenglish.planeenglish.Data.SpeechResultHandler;
import llc.planeenglish.planeenglish.Views.ScriptBox;

/**
 * Steps through an Assignment's questions, optionally chained across assignments through wordList.
 * Playback uses TTS and MediaPlayer, and UI changes go through Handler messages.
 */
public class AssignmentActivity extends AppCompatActivity implements TextToSpeech.OnInitListener, SpeechResultHandler.SpeechCallback {

    protected FacilityRecord avionicsSource;
    protected int avionicsPhase;
    protected int currentIndex;
    protected double delayValue;
    protected String defaultPrompt;
    protected double aspectRatio;
    protected boolean cloudAllowed;
    protected boolean autoPlay2;
    protected boolean paused;
    protected LinearLayout contentLayout;
    protected boolean finished;
    protected Handler timerHandler;
    protected Handler feedbackHandler;
    protected Handler answerHandler;
    protected TtsProgressListener utteranceListener;
    protected ScriptBox scriptBox;
    protected FacilityRecord currentItem;
    protected MediaPlayer mainPlayer;
    protected TextView answerText;
    protected String currentUtterance;
    protected TextView airportView;
    protected boolean isMuted;
    protected String currentEntity;
    protected HashMap answers2;
    protected boolean hasCustomVoice;
    protected ArrayList missedKeys;
    protected TextToSpeech tts;
    protected boolean hasTutorial;
    protected Bundle savedState;
    /**
     * In chained mode, the index into wordList of the item on screen. advance appends to wordList
     * only when this equals its last index.
     */
    protected int bestScore2;
    protected int lessonIndex;
    protected ArrayList wordList;
    protected String currentText;
    protected boolean chained;
    protected Context context;
    protected boolean audioEnabled;
    protected MediaPlayer audioPlayer;
    protected Handler controlHandler;
    protected LinearLayout footerLayout;
    protected Assignment assignment;
    protected boolean listening;
    protected boolean elementCompleted;
    protected ArrayList attemptLog;
    protected LinearLayout bottomPanel;
    protected boolean allowRetry;
    protected boolean assignmentCompleted;

    /**
     * Moves to the next question, skipping Boolean.TRUE payloads or following a numeric subtitle
     * jump. In chained mode it extends or replays wordList. With no next question, it finishes the
     * assignment.
     */
    public void advance() {
        this.checkNetworkConnected();
        this.finished = false;
        this.currentUtterance = "";
        TextToSpeech tts = this.tts;
        if (tts != null && tts.isSpeaking()) {
            Message m = this.controlHandler.obtainMessage();
            Bundle b = new Bundle();
            // Only while TTS is speaking: resets the speak and feedback buttons to INACTIVE and
            // enabled. goBack resets only speak.
            b.putStringArray("targets", new String[] { "speak", "feedback" });
            b.putSerializable("state", ScriptBox.ButtonState.INACTIVE);
            b.putBoolean("enabled", true);
            m.setData(b);
            this.controlHandler.sendMessage(m);
        }
        if (this.hasNext()) {
            this.missedKeys.clear();
            Message tm = this.timerHandler.obtainMessage();
            Bundle tb = new Bundle();
            tb.putInt("code", 8);
            tb.putInt("timer", 2);
            tm.setData(tb);
            this.timerHandler.sendMessage(tm);
            if (this.currentItem == null) {
                // skip questions whose payload is Boolean.TRUE
                int questionIndex = ++this.currentIndex;
                this.currentItem = (FacilityRecord) this.assignment.questions.get(questionIndex);
                Object payloadObj = this.currentItem.payload;
                Boolean payloadBool = null;
                if (payloadObj instanceof Boolean) {
                    payloadBool = (Boolean) payloadObj;
                }
                while (payloadBool != null && payloadBool) {
                    questionIndex = ++this.currentIndex;
                    this.currentItem = (FacilityRecord) this.assignment.questions.get(questionIndex);
                    payloadObj = this.currentItem.payload;
                    payloadBool = null;
                    if (payloadObj instanceof Boolean) {
                        payloadBool = (Boolean) payloadObj;
                    }
                }
            }
            else {
                int tempIndex = this.currentIndex + 1;
                String subtitle = this.currentItem.subtitle;
                if (subtitle == null) {
                    // Scan forward past Boolean.TRUE payloads; a null or non-Boolean payload stops
                    // the scan like FALSE does.
                    while (tempIndex < this.assignment.questions.size()) {
                        Object payloadObj = ((FacilityRecord) this.assignment.questions.get(tempIndex)).payload;
                        Boolean payloadBool = null;
                        if (payloadObj instanceof Boolean) {
                            payloadBool = (Boolean) payloadObj;
                        }
                        if (payloadBool == null || !payloadBool) {
                            break;
                        }
                        tempIndex++;
                    }
                    this.currentIndex = tempIndex;
                    this.currentItem = (FacilityRecord) this.assignment.questions.get(tempIndex);
                }
                else {
                    // the subtitle holds the 1-based number of the question to jump to
                    try {
                        // Example: subtitle "3" jumps to index 2. Only currentItem moves on a
                        // jump; currentIndex keeps its old value.
                        int questionIndex = Integer.parseInt(subtitle) - 1;
                        this.currentItem = (FacilityRecord) this.assignment.questions.get(questionIndex);
                    }
                    catch (Exception e) {
                        int questionIndex = ++this.currentIndex;
                        this.currentItem = (FacilityRecord)this.assignment.questions.get(questionIndex);
                    }
                }
            }
            if (!this.attemptLog.contains(this.currentIndex)) {
                Object payloadObj = this.currentItem.payload;
                Boolean payloadBool = null;
                if (payloadObj instanceof Boolean) {
                    payloadBool = (Boolean) payloadObj;
                }
                // Next is locked only for an explicit Boolean.FALSE payload with at least one
                // category, and only for an index not yet in attemptLog; a null payload leaves
                // Next enabled.
                if (payloadBool != null && !payloadBool) {
                    ArrayList categories = this.currentItem.categories;
                    if (categories != null && !categories.isEmpty()) {
                        this.scriptBox.disableNext();
                    }
                }
            }
            ArrayList extras = this.currentItem.extras;
            int extrasSize = extras.size();
            // Any extra with an owner pins the item. extras has to be non-null here.
            for (int i = 0; i < extrasSize; i++) {
                AircraftSpec spec = (AircraftSpec) extras.get(i);
                if (spec.owner != null) {
                    this.currentItem.pinned = true;
                    break;
                }
            }
            // A ready item becomes avionicsSource and shows contentLayout, hidden with
            // avionicsPhase 1 when it has no extras. An unready item with extras unmutes and hides
            // the layout. Otherwise an earlier source keeps it visible and muted.
            if (this.currentItem.ready) {
                this.contentLayout.setVisibility(View.VISIBLE);
                this.avionicsSource = this.currentItem;
                this.isMuted = true;
                ArrayList innerExtras = this.avionicsSource.extras;
                if (innerExtras == null || innerExtras.isEmpty()) {
                    this.contentLayout.setVisibility(View.GONE);
                    this.avionicsPhase = 1;
                }
            }
            else if (!this.currentItem.extras.isEmpty()) {
                this.isMuted = false;
                this.contentLayout.setVisibility(View.INVISIBLE);
            }
            else if (this.avionicsSource != null) {
                this.isMuted = true;
                this.contentLayout.setVisibility(View.VISIBLE);
            }
            // Checked last so a missing or empty SpeechState.symbolMap overrides every visibility
            // chosen above.
            HashMap symbolMap = SpeechState.symbolMap;
            if (symbolMap == null || symbolMap.isEmpty()) {
                this.contentLayout.setVisibility(View.INVISIBLE);
            }
            // When bestScore2 sits on the last wordList entry, the item is appended to the chain,
            // tagged with this assignment's id in yesText, and bestScore2 moves onto it. Example:
            // size 3, bestScore2 2 gives size 4, bestScore2 3, so the replay check below does not
            // fire.
            if (this.chained) {
                int curBest = this.bestScore2;
                int maxIndex = this.wordList.size() - 1;
                if (curBest == maxIndex) {
                    this.currentItem.yesText = this.assignment.id.toString();
                    this.wordList.add(this.currentItem);
                    this.inheritItemData();
                    int newBest = this.bestScore2 + 1;
                    this.bestScore2 = newBest;
                }
            }
            // Below the end of wordList the item comes from the chain, not the assignment,
            // replaying an earlier visit: size 4, bestScore2 1 gives bestScore2 2 and wordList[2].
            // selectMatchingLesson runs only at question 0.
            int bestScoreVal = this.bestScore2;
            int listSize = this.wordList.size();
            if (bestScoreVal < listSize - 1) {
                int next = ++this.bestScore2;
                this.currentItem = (FacilityRecord) this.wordList.get(next);
                if (this.currentIndex == 0) {
                    this.selectMatchingLesson();
                }
            }
            if (!this.allowRetry && this.autoPlay2 && this.currentItem.hasAudio && !this.audioEnabled) {
                this.hasTutorial = true;
                MediaPlayer mediaPlayer = this.audioPlayer;
                // && binds before ||, so the prompt plays when the player exists and is idle, or
                // whenever TTS is not speaking, whatever the player is doing.
                if (mediaPlayer != null && !mediaPlayer.isPlaying() || !this.tts.isSpeaking()) {
                    this.playPendingPrompt(false);
                }
            }
            else if (this.autoPlay2 && !this.audioEnabled) {
                MediaPlayer mediaPlayer = this.audioPlayer;
                if (mediaPlayer != null && !mediaPlayer.isPlaying() || !this.tts.isSpeaking()) {
                    this.playPendingPrompt(false);
                }
            }
            else {
                MediaPlayer mediaPlayer = this.audioPlayer;
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                }
                TextToSpeech textToSpeech = this.tts;
                if (textToSpeech != null) {
                    textToSpeech.stop();
                }
            }
            // With answers present, an item without its own audio moves straight to the next
            // spoken line, with listening and elementCompleted reset.
            HashMap a2Map = this.answers2;
            if (a2Map != null && !a2Map.isEmpty()) {
                boolean itemHasAudio2 = this.currentItem.hasAudio;
                if (!itemHasAudio2) {
                    this.listening = false;
                    this.elementCompleted = false;
                    this.speakNextLine(false);
                }
            }
            if (this.currentItem.summary != null) {
                Airport airport = (Airport)this.assignment.cache.get(this.currentItem.code);
                this.airportView.setText(airport.ident);
            }
            else {
                this.airportView.setText(this.defaultPrompt);
            }
            // Stops any clip still playing before the screen is redrawn for the new item.
            if ((audioPlayer != null) && audioPlayer.isPlaying())
                audioPlayer.stop();
            this.updateScreen(false);
            return;
        }
        // Reached only when hasNext is false; finishAssignment is skipped once assignmentCompleted
        // is set.
        if (!this.assignmentCompleted) {
            this.finishAssignment();
        }
    }

    /**
     * Each call builds a new MediaPlayer and stores it in mainPlayer. A volume of 0 or less keeps
     * the player's default. Errors are printed and swallowed, so playback just does not start.
     */
    public void playRawResource(float vol, int rawResId, boolean loop) {
        try {
            this.mainPlayer = new MediaPlayer();
            if (vol > 0.0f) {
                this.mainPlayer.setVolume(vol, vol);
            }
            AssetFileDescriptor afd = this.context.getResources().openRawResourceFd(rawResId);
            if (afd == null) {
                return;
            }
            AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
            // Usage 1 and content type 2 are AudioAttributes.USAGE_MEDIA and CONTENT_TYPE_MUSIC.
            AudioAttributes attrs = attrBuilder.setUsage(1).setContentType(2).build();
            this.mainPlayer.setAudioAttributes(attrs);
            MediaPlayer mediaPlayer = this.mainPlayer;
            FileDescriptor fileDescriptor = afd.getFileDescriptor();
            long startOffset = afd.getStartOffset();
            long fileSize = afd.getLength();
            mediaPlayer.setDataSource(fileDescriptor, startOffset, fileSize);
            this.mainPlayer.setLooping(loop);
            // setDataSource has already taken the descriptor, so the asset descriptor can be
            // closed before preparing.
            afd.close();
            this.mainPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer player) {
                    AssignmentActivity.this.mainPlayer.start();
                }
            });
            // Prepares without blocking the caller; playback starts in onPrepared, which starts
            // whatever mainPlayer holds at that moment.
            this.mainPlayer.prepareAsync();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same as playRawResource for a file path or URL string, never looping. A null path returns
     * with an unprepared player already stored in mainPlayer.
     */
    public void playAudioFile(float vol, String audioPath) {
        try {
            this.mainPlayer = new MediaPlayer();
            if (vol > 0.0f) {
                this.mainPlayer.setVolume(vol, vol);
            }
            if (audioPath == null) {
                return;
            }
            AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
            AudioAttributes attrs = attrBuilder.setUsage(1).setContentType(2).build();
            this.mainPlayer.setAudioAttributes(attrs);
            this.mainPlayer.setDataSource(audioPath);
            this.mainPlayer.setLooping(false);
            this.mainPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer player) {
                    AssignmentActivity.this.mainPlayer.start();
                }
            });
            this.mainPlayer.prepareAsync();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Steps back one question, skipping Boolean.TRUE payloads, or in chained mode one wordList
     * entry, which can reload the previous assignment.
     */
    public void goBack() {
        MediaPlayer mediaPlayer = this.mainPlayer;
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            this.mainPlayer.stop();
        }
        this.finished = false;
        this.currentUtterance = "";
        TextToSpeech textToSpeech = this.tts;
        if (textToSpeech != null && textToSpeech.isSpeaking()) {
            Message m = this.controlHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putStringArray("targets", new String[] { "speak" });
            b.putSerializable("state", ScriptBox.ButtonState.INACTIVE);
            b.putBoolean("enabled", true);
            m.setData(b);
            this.controlHandler.sendMessage(m);
        }
        if (this.chained) {
            int idx = this.currentIndex;
            // Going back crosses into the chain only at question 0 with an earlier chain entry.
            // selectMatchingLesson may switch assignment. The method returns here either way and
            // redraws only when the assignment changed.
            if (idx == 0) {
                int bestIdx = this.bestScore2;
                if (bestIdx != 0) {
                    // step back to the previous chained item; reload if it belongs to another assignment
                    Assignment backup = this.assignment;
                    int newBest = bestIdx - 1;
                    this.bestScore2 = newBest;
                    this.lessonIndex--;
                    this.currentItem = (FacilityRecord) this.wordList.get(newBest);
                    this.selectMatchingLesson();
                    if (!backup.id.toString().equals(this.assignment.id.toString())) {
                        // The earlier assignment opens at its last question, so stepping back
                        // lands at its end.
                        this.currentIndex = this.assignment.questions.size() - 1;
                        this.populateAssignment();
                        this.updateScreen(true);
                    }
                    return;
                }
            }
        }
        if (this.hasPrevious()) {
            Message tm = this.timerHandler.obtainMessage();
            Bundle tb = new Bundle();
            tb.putInt("code", 8);
            tb.putInt("timer", 2);
            tm.setData(tb);
            this.timerHandler.sendMessage(tm);
            this.scriptBox.enableNext();
            // In chained mode the wordList position and currentIndex step back together, with no
            // skipping of Boolean.TRUE payloads.
            if (this.chained) {
                int idx = --this.bestScore2;
                this.currentItem = (FacilityRecord) this.wordList.get(idx);
                int newIdx = this.currentIndex - 1;
                this.currentIndex = newIdx;
            }
            else if (this.currentItem != null) {
                // skip back over questions whose payload is Boolean.TRUE
                int idx = --this.currentIndex;
                while (idx >= 0) {
                    Object payloadObj = ((FacilityRecord) this.assignment.questions.get(idx)).payload;
                    Boolean payloadBool = null;
                    if (payloadObj instanceof Boolean) {
                        payloadBool = (Boolean) payloadObj;
                    }
                    if (payloadBool == null || !payloadBool) {
                        break;
                    }
                    idx = --this.currentIndex;
                }
                this.currentIndex = idx;
                this.currentItem = (FacilityRecord) this.assignment.questions.get(idx);
            }
            FacilityRecord itemForAudio = this.currentItem;
            if (!this.allowRetry && this.autoPlay2 && itemForAudio != null && itemForAudio.hasAudio) {
                this.hasTutorial = true;
                if (!this.audioPlayer.isPlaying()
                        || !this.tts.isSpeaking()) {
                    this.playPendingPrompt(false);
                }
            }
            else if (this.autoPlay2) {
                if (!this.audioPlayer.isPlaying()
                        || !this.tts.isSpeaking()) {
                    this.playPendingPrompt(false);
                }
            }
            else {
                MediaPlayer player = this.audioPlayer;
                if (player != null) {
                    player.stop();
                }
                TextToSpeech speech = this.tts;
                if (speech != null) {
                    speech.stop();
                }
            }
            if (this.currentItem.summary != null) {
                Airport airport = (Airport)this.assignment.cache.get(this.currentItem.code);
                this.airportView.setText(airport.ident);
            }
            else {
                this.airportView.setText(this.defaultPrompt);
            }
            if (this.currentItem.ready) {
                this.contentLayout.setVisibility(View.VISIBLE);
                this.avionicsSource = this.currentItem;
                this.isMuted = true;
                ArrayList extras = this.avionicsSource.extras;
                if (extras == null || extras.isEmpty()) {
                    this.contentLayout.setVisibility(View.GONE);
                    this.avionicsPhase = 1;
                }
            }
            else if (!this.currentItem.extras.isEmpty()) {
                this.isMuted = false;
                this.contentLayout.setVisibility(View.INVISIBLE);
            }
            else if (this.avionicsSource != null) {
                this.isMuted = true;
                this.contentLayout.setVisibility(View.VISIBLE);
            }
            HashMap symbolMap = SpeechState.symbolMap;
            if (symbolMap == null || symbolMap.isEmpty()) {
                this.contentLayout.setVisibility(View.INVISIBLE);
            }
            // Unlike advance, going back sets hasCustomVoice and redraws with updateScreen(true).
            this.hasCustomVoice = true;
            this.updateScreen(true);
        }
    }
}
