package llc.planeenglish.planeenglish;

import app.model.Assignment;
import app.model.ChartData;
import app.model.FacilityRecord;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import llc.planeenglish.planeenglish.Data.SpeechResultHandler;
import llc.planeenglish.planeenglish.Views.ScriptBox;

import app.compass.BaseQuizFragment;

public class AssignmentActivity extends AppCompatActivity implements TextToSpeech.OnInitListener, SpeechResultHandler.SpeechCallback {

    /**
     * displayMode decides whether the info bar appears after fadeInContent.
     */
    protected enum DisplayMode { TEXT, MAP, GEOREFERENCED }

    protected final double interval;
    protected final int primaryColor;

    protected BaseQuizFragment activeTask;
    protected BaseQuizFragment defaultFragment;

    protected final static int[] staticRawIds = {R.raw.static_1, R.raw.static_2, R.raw.static_3, R.raw.static_4, R.raw.static_5};
    protected Random random;

    public static FacilityRecord lastPlayedItem = new FacilityRecord();

    protected Context context;
    protected SharedPreferences preferences;

    protected Assignment assignment;
    protected Bundle savedState;

    protected ScriptBox scriptBox;
    protected LinearLayout infoBar, bannerBar, footerLayout;
    protected ImageView imageTwo;
    protected TextView airportView;
    protected Assignment activeLesson;

    protected ChartData airport;
    protected ArrayList avionicsPanels;

    protected ArrayList wordList;
    protected Double[] assignmentGrades;
    protected HashMap answers2;


    protected FacilityRecord currentItem;
    protected DisplayMode displayMode;
    protected MediaPlayer mainPlayer;

    protected boolean audioEnabled, answerRecorded, answered2, allowRetry, showText, canAttempt, paused, delayRunning,
            hasCustomVoice, autoPlay2, autoPlay, cloudSpeechEnabled, listenAllowed;

    protected double elapsedSeconds, delayValue;
    protected float pitch;
    protected Handler answerHandler, tutorialHandler, audioHandler, timerHandler, controlHandler,
            feedbackHandler;
    protected MediaRecorder audioRecorder;

    protected int lessonIndex, bestScore, bestScore2, avionicsPhase, attempts;
    protected String currentEntity;

    Handler handler;
    Runnable advanceTask;

    /* Sends instructions that either enable or disable icons, media players or voice recognition. */
    private void handleSpeechDone(String utteranceId) {

        /* Records stop time for item event */
        currentItem.offset = System.currentTimeMillis();
        // From here startTime holds the elapsed playback time, not a timestamp: handleSpeechStart
        // stored the start time in it. Started at 1000 ms and done at 4500 ms gives 3500.
        currentItem.startTime = currentItem.offset - currentItem.startTime;

        // A "help" utterance skips all control updates and only resets the speaker icon.
        if (!utteranceId.equals("help")) {

            if (currentItem.hasAudio) {

                Message message = timerHandler.obtainMessage();
                Bundle bundle = new Bundle();

                bundle.putInt("timer", 1);
                bundle.putInt("code", 6);

                message.setData(bundle);
                timerHandler.sendMessage(message);
            }

            Message message1 = controlHandler.obtainMessage();

            Bundle bundle1 = new Bundle();

            bundle1.putStringArray("targets", new String[] {"speak"});
            bundle1.putSerializable("state", ScriptBox.ControlState.INACTIVE);
            bundle1.putBoolean("enabled", true);

            message1.setData(bundle1);

            controlHandler.sendMessage(message1);

            // The pending prompt auto-plays only for items without their own audio, outside
            // background utterances, and while audioEnabled is false.
            if (!currentItem.hasAudio && autoPlay2 && !(utteranceId.equalsIgnoreCase("backgroundNext")) &&
                    !(utteranceId.equalsIgnoreCase("backgroundDelayOn")) && !(utteranceId.equalsIgnoreCase("backgroundAnswer")) && !audioEnabled) {

                playPendingPrompt(false);
            }


            // Enable mic button
            if (!currentItem.categories.isEmpty() && !(utteranceId.equalsIgnoreCase("backgroundNext")) && !(utteranceId.equalsIgnoreCase("backgroundAnswer")) && !(utteranceId.equalsIgnoreCase("backgroundDelayOn"))) {

                Message message = controlHandler.obtainMessage();

                Bundle bundle = new Bundle();

                bundle.putStringArray("targets", new String[] {"record"});
                bundle.putString("source", "TTSListener: onDone");
                bundle.putBoolean("enabled", true);
                bundle.putSerializable("state", ScriptBox.ControlState.INACTIVE);

                message.setData(bundle);

                controlHandler.sendMessage(message);
            }

            if (currentItem.textVariant != null && currentItem.textVariant.toString().contains("INTERACTIVE")) {

                // disable the record button
                Message message2 = feedbackHandler.obtainMessage();

                Bundle bundle2 = new Bundle();

                bundle2.putStringArray("targets", new String[] {"record"});
                bundle2.putSerializable("state", ScriptBox.ControlState.INACTIVE);

                message2.setData(bundle2);

                feedbackHandler.sendMessage(message2);

                Message message3 = controlHandler.obtainMessage();
                Bundle bundle3 = new Bundle();

                bundle3.putStringArray("targets", new String[] {"record"});
                bundle3.putString("source", "TTSListener: onDone");
                bundle3.putBoolean("enabled", false);
                bundle3.putSerializable("state", ScriptBox.ControlState.INACTIVE);

                message3.setData(bundle3);

                // Sent on controlHandler after the enable at the mic step, so the queue handles it
                // later and interactive items end with record disabled.
                controlHandler.sendMessage(message3);

                Message message4 = feedbackHandler.obtainMessage();

                Bundle bundle4 = new Bundle();

                bundle4.putStringArray("targets", new String[] {"see"});
                bundle4.putString("type", "prompt");
                bundle4.putSerializable("state", ScriptBox.ControlState.ACTIVE);

                message4.setData(bundle4);

                feedbackHandler.sendMessage(message4);

                Message message5 = feedbackHandler.obtainMessage();

                Bundle bundle5 = new Bundle();

                bundle5.putStringArray("targets", new String[] {"see"});
                bundle5.putString("type", "response");
                bundle5.putSerializable("state", ScriptBox.ControlState.ACTIVE);

                message5.setData(bundle5);

                feedbackHandler.sendMessage(message5);
            }
        } else {

            if (imageTwo != null) {
                imageTwo.setImageDrawable(context.getDrawable(R.drawable.icon_speaker_circle));
            }
        }

        // Enable feedback button
        Message message8 = controlHandler.obtainMessage();

        Bundle bundle8 = new Bundle();

        bundle8.putStringArray("targets", new String[] {"feedback"});

        bundle8.putBoolean("enabled", true);

        message8.setData(bundle8);

        controlHandler.sendMessage(message8);

        // Stops the static started in handleSpeechStart once speech ends.
        if (mainPlayer != null && mainPlayer.isPlaying()) {
            mainPlayer.stop();
        }

        // Items with no categories never get the record button enabled above, and they move on by
        // themselves unless a delay is running. A negative maxValue matches neither branch, so
        // nothing advances.
        if (currentItem.categories.isEmpty() && !delayRunning) {

            if (currentItem.maxValue > 0) {

                // maxValue is in seconds, so 2.5 gives a 2500 ms delay. lastPlayedItem is static
                // and set only when the advance is scheduled here.
                handler.postDelayed(advanceTask, (long) (currentItem.maxValue * 1000));

                lastPlayedItem = currentItem;
            }
            else if (currentItem.maxValue == 0) {

                advanceTask.run();
            }
        }

        // Posted whether or not the empty-categories step above already scheduled advanceTask.
        if (utteranceId.equalsIgnoreCase("autoNext") && hasNext()) {

            handler.postDelayed(advanceTask, (long) (currentItem.maxValue * 1000));
        }

        if (utteranceId.equalsIgnoreCase("autoNext") && !hasNext()) {

            audioEnabled = false;

            // Built through runOnUiThread, so the dialog is created on the main thread whichever
            // thread delivers this call.
            runOnUiThread(() -> {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                /* Create the layout and content */
                builder.p(getString(R.string.assignment_auto_play_title_end))
                        .h(Html.fromHtml(getString(R.string.assignment_auto_play_message_end)))
                        .d(false)

                        .i(R.string.dialog_no, (final DialogInterface dialog, int id) -> {

                            // "No" leaves the screen.
                            onBackPressed();
                        })

                        .m(R.string.dialog_yes, (final DialogInterface dialog, int id) -> {

                            // "Yes" turns icon clicks back on before the lesson restarts.
                            scriptBox.enableIconClicks();
                            resetLesson();
                        })

                        .r();
            });
        }

        if (utteranceId.equalsIgnoreCase("backgroundAutoPlay")) {

            if (mainPlayer != null && mainPlayer.isPlaying()) {
                mainPlayer.stop();
            }

            if (currentItem.ratio != 0) {

                // If the prompt counter is not on the last prompt and is not done
                if (activeLesson.questions.get(activeLesson.timeLimit) != null && !paused) {

                    speakNextLine(false);

                    // Checks the entry at the index just spoken, before the increment. A nonzero
                    // ratio sets paused, so the next backgroundAutoPlay call takes the last branch
                    // instead of speaking.
                    if (((FacilityRecord) activeLesson.questions.get(activeLesson.timeLimit)).ratio != 0) {
                        paused = true;
                    }

                    activeLesson.timeLimit++;
                }

                // If it's the last prompt, start again from the first one
                else if (activeLesson.questions.get(activeLesson.timeLimit) == null && !paused) {

                    // Wraps to the first prompt. Unlike the branch above, the index is not
                    // incremented after speaking.
                    activeLesson.timeLimit = 0;

                    speakNextLine(false);

                    if (((FacilityRecord) activeLesson.questions.get(activeLesson.timeLimit)).ratio != 0) {
                        paused = true;
                    }
                }

                else {

                    // Clearing paused makes the following call speak again, so a line with nonzero
                    // ratio holds for one extra cycle.
                    paused = false;

                    handler.postDelayed(advanceTask, (long) (currentItem.maxValue * 1000));
                }
            }
            else {
                handler.postDelayed(advanceTask, (long) (currentItem.maxValue * 1000));
            }
        }

        if (utteranceId.equalsIgnoreCase("autoAnswer")) {

            speakCurrentInstruction();
        }

        if (utteranceId.equalsIgnoreCase("backgroundNext")) {

            // The index is advanced now, before the delay, so the delayed runnable sees the next
            // position.
            activeLesson.timeLimit++;

            // Trigger playback again using auto play
            Runnable nextRunnable = new Runnable() {
                @Override
                public void run() {

                    // When listenAllowed is false, the first delayed run only sets it back to true
                    // and skips applyLessonState.
                    if (listenAllowed) {

                        applyLessonState(AssignmentActivity.this, false);

                    } else {

                        listenAllowed = true;
                    }
                }
            };

            // Uses the maxValue of the item current when this is posted.
            handler.postDelayed(nextRunnable, (long) (currentItem.maxValue * 1000));

        }

        if (utteranceId.equalsIgnoreCase("backgroundDelayOn")) {

            selectRandomScenario();
        }

        if (utteranceId.equalsIgnoreCase("backgroundAnswer")) {

            speakBackgroundLine(false);
        }

        // If there's still a prompt to be played
        if (currentItem.prompt != null) {

            Message message6 = feedbackHandler.obtainMessage();

            Bundle bundle6 = new Bundle();

            bundle6.putStringArray("targets", new String[] {"record", "see"});
            bundle6.putString("type", "response");
            bundle6.putSerializable("state", ScriptBox.ControlState.INACTIVE);

            message6.setData(bundle6);
            feedbackHandler.sendMessage(message6);

            if (!currentItem.hasAudio) {

                Message message7b = controlHandler.obtainMessage();

                Bundle bundle7b = new Bundle();

                bundle7b.putStringArray("targets", new String[] {"record", "speak", "see"});
                bundle7b.putString("type", "prompt");
                bundle7b.putSerializable("state", ScriptBox.ControlState.DISABLED);
                bundle7b.putBoolean("enabled", false);

                message7b.setData(bundle7b);

                controlHandler.sendMessage(message7b);
            } else {

                Message message7b = controlHandler.obtainMessage();

                Bundle bundle7b = new Bundle();

                bundle7b.putStringArray("targets", new String[] {"record", "see"});
                bundle7b.putString("type", "prompt");
                bundle7b.putSerializable("state", ScriptBox.ControlState.DISABLED);
                bundle7b.putBoolean("enabled", false);

                message7b.setData(bundle7b);

                controlHandler.sendMessage(message7b);
            }
        }
    }

    /* Sends instructions that update the controls and start the static noise once playback starts. */
    private void handleSpeechStart(String utteranceId) {

        /* Records start time for item event */
        currentItem.duration = System.currentTimeMillis();
        // Saved twice on purpose. handleSpeechDone overwrites startTime with the elapsed time,
        // while duration keeps the raw start.
        currentItem.startTime = currentItem.duration;

        // Background utterances only enable speak and start static. They do not disable record,
        // next, feedback or see.
        if (!utteranceId.equalsIgnoreCase("backgroundNext") &&
                !utteranceId.equalsIgnoreCase("backgroundAnswer") && !utteranceId.equalsIgnoreCase("backgroundDelayOn")) {

            if (!utteranceId.equals("help") && !utteranceId.equalsIgnoreCase("autoNext")) {

                // Activate the speak button
                Message message3 = feedbackHandler.obtainMessage();

                Bundle bundle3 = new Bundle();

                bundle3.putStringArray("targets", new String[] {"speak"});
                bundle3.putSerializable("state", ScriptBox.ControlState.ACTIVE);
                bundle3.putBoolean("enabled", true);

                message3.setData(bundle3);
                controlHandler.sendMessage(message3);

                Message message5 = feedbackHandler.obtainMessage();

                Bundle bundle5 = new Bundle();

                // Disable all elements which are unused during speech
                bundle5.putStringArray("targets", new String[] {"record", "next", "feedback", "see"});
                bundle5.putString("type", "response");
                bundle5.putSerializable("state", ScriptBox.ControlState.INACTIVE);

                message5.setData(bundle5);

                feedbackHandler.sendMessage(message5);

                // Disable the record and feedback buttons
                Message message6 = controlHandler.obtainMessage();

                Bundle bundle6 = new Bundle();

                bundle6.putStringArray("targets", new String[] {"record", "feedback"});
                bundle6.putSerializable("state", ScriptBox.ControlState.INACTIVE);
                bundle6.putBoolean("enabled", false);

                message6.setData(bundle6);

                controlHandler.sendMessage(message6);

                // Start playing a static noise defined by the value saved in user preferences
                if (mainPlayer == null || !mainPlayer.isPlaying()) {

                    float volume;

                    switch (preferences.getString(getString(R.string.PREF_ATC_EFFECTS_KEY), getString(R.string.PREF_ATC_EFFECTS_DEFAULT))) {

                        case "minimal":

                            // Volume is 1 - log100(75), about 1 - 0.9375 = 0.0625. Any preference
                            // value other than "minimal" or "full" plays no static, because the
                            // switch has no default.
                            volume = (float) (1 - (Math.log(75) / Math.log(100)));
                            // nextInt(length) picks an index from 0 to 4, one of the five static
                            // clips.
                            playRawResource(volume, staticRawIds[this.random.nextInt(staticRawIds.length)], true);
                            break;

                        case "full":
                            // Volume is 1 - log100(50), about 1 - 0.85 = 0.15, so "full" static is
                            // louder than "minimal".
                            volume = (float) (1 - (Math.log(50) / Math.log(100)));
                            playRawResource(volume, staticRawIds[this.random.nextInt(staticRawIds.length)], true);
                            break;
                    }
                }
            }

        } else {

            // Enable the speak button
            Message message3 = controlHandler.obtainMessage();

            Bundle bundle3 = new Bundle();

            bundle3.putStringArray("targets", new String[] {"speak"});
            bundle3.putSerializable("state", ScriptBox.ControlState.ACTIVE);
            bundle3.putBoolean("enabled", true);

            message3.setData(bundle3);
            controlHandler.sendMessage(message3);

            // Start playing a static noise defined by the value saved in user preferences
            if (mainPlayer == null || !mainPlayer.isPlaying()) {

                float volume;

                switch (preferences.getString(getString(R.string.PREF_ATC_EFFECTS_KEY), getString(R.string.PREF_ATC_EFFECTS_DEFAULT))) {

                    case "minimal":

                        volume = (float) (1 - (Math.log(75) / Math.log(100)));
                        playRawResource(volume, staticRawIds[this.random.nextInt(staticRawIds.length)], true);
                        break;

                    case "full":
                        volume = (float) (1 - (Math.log(50) / Math.log(100)));
                        playRawResource(volume, staticRawIds[this.random.nextInt(staticRawIds.length)], true);
                        break;
                }
            }
        }

        if (utteranceId.equalsIgnoreCase("autoNext")) {

            // Disable the speak button
            Message message1 = controlHandler.obtainMessage();

            Bundle bundle = new Bundle();

            bundle.putStringArray("targets", new String[] {"speak"});
            bundle.putSerializable("state", ScriptBox.ControlState.INACTIVE);
            bundle.putBoolean("enabled", false);

            message1.setData(bundle);
            controlHandler.sendMessage(message1);

            // Disable the record button
            Message message2 = feedbackHandler.obtainMessage();

            Bundle bundle2 = new Bundle();

            bundle2.putStringArray("targets", new String[] {"record"});
            bundle2.putSerializable("state", ScriptBox.ControlState.INACTIVE);
            bundle2.putBoolean("enabled", false);

            message2.setData(bundle2);
            feedbackHandler.sendMessage(message2);

            // Enable record button
            Message message3 = controlHandler.obtainMessage();

            Bundle bundle3 = new Bundle();

            // Sent after the INACTIVE record message on feedbackHandler, so autoNext leaves record
            // active on the control side.
            bundle3.putStringArray("targets", new String[] {"record"});
            bundle3.putSerializable("state", ScriptBox.ControlState.ACTIVE);
            bundle3.putString("source", "recognitionHandler: recording");
            bundle3.putBoolean("enabled", true);

            message3.setData(bundle3);
            controlHandler.sendMessage(message3);

            // Play a static noise defined by the value saved in user preferences
            float volume;

            // Unlike the branches above, this plays static without checking whether mainPlayer is
            // already playing.
            switch (preferences.getString(getString(R.string.PREF_ATC_EFFECTS_KEY), getString(R.string.PREF_ATC_EFFECTS_DEFAULT))) {

                case "minimal":

                    volume = (float) (1 - (Math.log(75) / Math.log(100)));
                    playRawResource(volume, staticRawIds[this.random.nextInt(staticRawIds.length)], true);
                    break;

                case "full":
                    volume = (float) (1 - (Math.log(50) / Math.log(100)));
                    playRawResource(volume, staticRawIds[this.random.nextInt(staticRawIds.length)], true);
                    break;
            }
        }

        // Disable the record button
        if (!answers2.isEmpty() && autoPlay && !answerRecorded) {

            Message message1 = feedbackHandler.obtainMessage();

            Bundle bundle1 = new Bundle();

            bundle1.putStringArray("targets", new String[] {"record"});
            bundle1.putString("type", "prompt");
            bundle1.putSerializable("state", ScriptBox.ControlState.DISABLED);
            bundle1.putBoolean("enabled", false);

            message1.setData(bundle1);

            feedbackHandler.sendMessage(message1);

            Message message2 = controlHandler.obtainMessage();

            Bundle bundle2 = new Bundle();

            bundle2.putStringArray("targets", new String[] {"record"});
            bundle2.putString("type", "prompt");
            bundle2.putSerializable("state", ScriptBox.ControlState.DISABLED);
            bundle2.putBoolean("enabled", false);

            message2.setData(bundle2);

            controlHandler.sendMessage(message2);
        }
    }

    /* Takes the extras and title of the nearest preceding item that has extras. */
    private void inheritItemData() {

        if (currentItem.extras == null || currentItem.extras.isEmpty()) {

            int input_grp_num = bestScore2;

            while (currentItem.extras == null || currentItem.extras.isEmpty()) {

                if (input_grp_num >= 0) {

                    currentItem.extras = ((FacilityRecord) wordList.get(input_grp_num)).extras;

                    // Inherit the title as well
                    if (((FacilityRecord) wordList.get(input_grp_num)).title != null && !((FacilityRecord) wordList.get(input_grp_num)).title.isEmpty()) {

                        currentItem.title = ((FacilityRecord) wordList.get(input_grp_num)).title;
                    }

                    input_grp_num--;
                } else {
                    break;
                }
            }
        }
    }

    private void fadeInContent() {

        // One Animation instance drives both views, and its listener handles the end for both.
        Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);

        scriptBox.startAnimation(fadeInAnimation);
        infoBar.startAnimation(fadeInAnimation);

        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                scriptBox.setVisibility(View.VISIBLE);
                // The info bar is shown only outside TEXT mode. The script box is always shown.
                if (displayMode != DisplayMode.TEXT) {

                    infoBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }
}
