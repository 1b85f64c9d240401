/*
 * Shows help for one assignment element. onCreate reads the element and its data from the intent
 * extras, renders the expected spoken response through SpeechState.engine and fills the text and
 * label lists for a chat-style RecyclerView; it may also show linked extra information and a list
 * of situation entries. The TextToSpeech engine created in onCreate is set up later in onInit from
 * shared preferences and the entity voice map. The speaker button speaks responseText, and the
 * record button starts or stops VoiceRecorder and then gives the recorded file to the audio
 * player. SpeechProgressListener keeps the speaker icon in step with speech, and onDestroy shuts
 * down the engine and releases the recorder.
 */
package llc.planeenglish.planeenglish;

import app.model.FacilityRecord;
import app.model.AirportIdent;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rygelouv.audiosensei.player.AudioSenseiPlayerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.List;

import llc.planeenglish.planeenglish.Adapters.HelpChatAdapter;
import llc.planeenglish.planeenglish.Adapters.HelpItemAdapter;
import llc.planeenglish.planeenglish.Data.ResourceLinkifier;
import llc.planeenglish.planeenglish.Views.HeightWrapListView;

import app.generator.SpeechState;
import recorder.VoiceRecorder;

/**
 * Shows the expected response for the current assignment element, lets the user hear it
 * spoken and record a practice attempt.
 */
public class HelpActivity extends AppCompatActivity implements TextToSpeech.OnInitListener, View.OnClickListener {

    private final String tag = HelpActivity.class.getSimpleName();
    private Context context;

    private RecyclerView messageView;
    private TextToSpeech tts;
    private SharedPreferences preferences;
    private SpeechProgressListener utteranceListener;
    private float pitch;
    private AudioSenseiPlayerView audioPlayer;

    private ImageView speakImage;
    private ImageView recordImage;
    private boolean recording;
    /**
     * Replaced by the "current_entity" extra in onCreate and later used in onInit as the key into
     * entityVoiceMap to choose the speaking voice.
     */
    private String currentEntity = "ATC Default";
    /**
     * Maps entity names to Voice objects; replaced by the "entity_voice_map" extra, and a missing
     * key gives a null lookup in onInit.
     */
    private HashMap entityVoiceMap = new HashMap();
    private Bundle speakParams;
    private String responseText = "";
    private String pronunciationText = null;
    /**
     * onCreate adds message texts here and labels to messageLabels, and setUpMessageList gives
     * both lists to HelpChatAdapter.
     */
    private ArrayList messageTexts = new ArrayList();
    private ArrayList messageLabels = new ArrayList();

    private LinearLayoutManager layoutManager;
    private HelpChatAdapter messageAdapter;
    private ResourceLinkifier dataStore;

    /**
     * Needs messageView to be found and both lists filled first, so onCreate calls it as the last
     * step of its setup block.
     */
    private void setUpMessageList() {
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        messageAdapter = new HelpChatAdapter(context, messageTexts, messageLabels);
        messageView.setLayoutManager(layoutManager);
        messageView.setAdapter(messageAdapter);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed so the finishing screen slides down instead of using the
        // default transition.
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.help_toolbar_back) {
            // Pressed the back button.
            onBackPressed();
        } else if (v.getId() == R.id.help_practice_record) {
            // The recording flag decides the mode. On stop, the file at the recorder's output path
            // becomes the player's target, and the player is shown only after a take has finished.
            if (recording) {
                try {
                    recording = false;
                    VoiceRecorder.getInstance().stop();
                    recordImage.setImageDrawable(getDrawable(R.drawable.icon_mic_circle));
                    audioPlayer.setAudioTarget(VoiceRecorder.getInstance().getOutputPath());
                    audioPlayer.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // Any speech in progress is stopped and its icon reset before recording
                    // starts, so playback and recording do not overlap.
                    if (tts.isSpeaking()) {
                        tts.stop();
                        speakImage.setImageDrawable(context.getDrawable(R.drawable.icon_speaker_circle));
                    }
                    recording = true;
                    audioPlayer.setVisibility(View.INVISIBLE);
                    recordImage.setImageDrawable(getDrawable(R.drawable.icon_mic_circle_active));
                    // The file name includes the current time in milliseconds so that each take
                    // gets its own name; output uses the MPEG_4 container.
                    VoiceRecorder.builder().withContext(HelpActivity.this).withFileName(String.format("planeenglish_%d", System.currentTimeMillis())).withMode(MediaRecorder.OutputFormat.MPEG_4).start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else if (v.getId() == R.id.help_response_speak) {
            // The same button starts and stops speech. QUEUE_FLUSH drops anything still queued,
            // and the utterance id "help" is what SpeechProgressListener receives.
            if (tts.isSpeaking()) {
                tts.stop();
                speakImage.setImageDrawable(context.getDrawable(R.drawable.icon_speaker_circle));
            } else {
                tts.speak(responseText, TextToSpeech.QUEUE_FLUSH, speakParams, "help");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.help_activity);

        Bundle bundleExtras = getIntent().getExtras();
        TextView helpMoreInformationText;
        FacilityRecord slice;
        HashMap sentenceGroup;
        List sets;
        AirportIdent calledAirport = null;
        AirportIdent myIdent = null;
        preferences = getSharedPreferences(getString(R.string.PE_PREFERENCES), Context.MODE_PRIVATE);
        dataStore = ResourceLinkifier.getInstance(context);
        boolean is_basics = false;

        // Shuts down any engine that already exists before making a new one. The engine reports
        // through onInit later, so its settings are applied there, not here.
        if(tts != null) {
            tts.stop();
            tts.shutdown();
        }
        tts = new TextToSpeech(this, this);
        // Must exist before onInit runs, because onInit registers it with the engine.
        utteranceListener = new HelpActivity.SpeechProgressListener();

        // Any failure in this block, such as missing extras or a failed cast, is only printed, and
        // the screen is left partly set up.
        try {
            slice = (FacilityRecord)bundleExtras.getSerializable("current_element");
            sentenceGroup = (HashMap)bundleExtras.getSerializable("embedded_links");
            sets = (List)bundleExtras.getSerializable("help_items");
            myIdent = (AirportIdent)bundleExtras.getSerializable("call_sign");
            calledAirport = (AirportIdent)bundleExtras.getSerializable("call_sign_short");
            is_basics = bundleExtras.getBoolean("is_basics");
            bundleExtras.getBoolean("is_basics_alphabet");
            currentEntity = bundleExtras.getString("current_entity");
            entityVoiceMap = (HashMap)bundleExtras.getSerializable("entity_voice_map");

            // Grab the responses early
            if (slice.textVariant == null) {
                responseText = SpeechState.engine.render(slice.categories.get(0), FacilityRecord.TextVariant.SPOKEN);
            } else if (slice.textVariant.name().equals("INTERACTIVE_PLANES") ||
                    slice.textVariant.name().equals("CLOCK_NUMBERED")||
                    slice.textVariant.name().equals("CLOCK")) {
                responseText = SpeechState.engine.render(slice.categories.get(0), FacilityRecord.TextVariant.SPOKEN);
                if(responseText.contains("One One"))
                    responseText = "Eleven o'clock";
                if(responseText.contains("One Zero"))
                    responseText = "Ten o'clock";
                if(responseText.contains("One Two"))
                    responseText = "Twelve o'clock";
            } else {
                responseText = SpeechState.engine.render(slice.categories.get(0), FacilityRecord.TextVariant.SPOKEN);
            }
            // Reset first, so a pronunciation line appears only for basics elements.
            pronunciationText = null;
            if (is_basics) {
                pronunciationText =SpeechState.engine.render(slice.categories.get(0), FacilityRecord.TextVariant.PRONUNCIATION);
                // The separate pronunciation line is kept only when it differs from the spoken
                // text and the element has no text variant.
                if (responseText.equals(pronunciationText) || slice.textVariant != null) {
                    pronunciationText = null;
                }
            }

            messageView = findViewById(R.id.help_message_view);
            audioPlayer = findViewById(R.id.help_audio_player);
            speakImage = findViewById(R.id.help_response_speak);
            recordImage = findViewById(R.id.help_practice_record);
            LinearLayout helpSituationLayout = findViewById(R.id.help_situation_layout);
            HeightWrapListView helpSituationList = findViewById(R.id.help_situation_list);
            LinearLayout helpMoreInformationLayout = findViewById(R.id.help_more_information_layout);
            helpMoreInformationText = findViewById(R.id.help_more_information_text);
            TextView helpTitle = findViewById(R.id.help_title);
            ImageView helpToolbarBack = findViewById(R.id.help_toolbar_back);
            helpToolbarBack.setOnClickListener(this);

            String[] parts;
            // For an active element, the rendered options are listed first under the ATC label.
            if (slice.isActive) {
                parts = slice.options;

                String temp = SpeechState.engine.render(parts, FacilityRecord.TextVariant.WRITTEN);
                messageTexts.add(temp);
                messageLabels.add(context.getString(R.string.assignment_help_dialog_atc));
            }
            if (slice.phonetic != null) {
                parts = slice.phonetic.split(" ");
                String temp = SpeechState.engine.render(parts, FacilityRecord.TextVariant.WRITTEN);
                // Rendering the split words leaves a space before punctuation; these replacements
                // remove it, so "Hold short ." becomes "Hold short.".
                temp = temp.replace(" .", ".")
                        .replace(" ,", ",");
                messageLabels.add(context.getString(R.string.assignment_help_dialog_atc));
                messageTexts.add(temp);
            } else if (!slice.isActive) {
                messageTexts.add(getString(R.string.assignment_help_dialog_atc_listening_for_request));
            }

            // A phonetic line was added with its own label above, so none is added for it here.
            if(slice.phonetic == null && slice.owner != null) {
                // The owner text is rendered and tidied like the phonetic text but is added as a
                // label, not as a message.
                parts = slice.owner.split(" ");
                String temp = SpeechState.engine.render(parts, FacilityRecord.TextVariant.WRITTEN);
                temp = temp.replace(" .", ".")
                        .replace(" ,", ",");
                messageLabels.add(temp);
            } else if (slice.phonetic == null && !slice.isActive) {
                messageLabels.add(context.getString(R.string.assignment_help_dialog_atc));
            }
            // The expected response is added after every ATC line, with its own label.
            messageTexts.add(responseText);
            messageLabels.add(context.getString(R.string.assignment_help_dialog_expected_response));

            // Both null and empty pronunciation text are skipped.
            if ((pronunciationText != null) && !pronunciationText.isEmpty()) {
                messageTexts.add(pronunciationText);
                messageLabels.add(context.getString(R.string.assignment_help_dialog_expected_response_pronunciation));
            }

            // The identifier is turned into links using the embedded_links map. LinkMovementMethod
            // lets those links be clicked, and the section is hidden if linking throws.
            if (slice.identifier != null) {
                try {
                    helpMoreInformationText.setMovementMethod(LinkMovementMethod.getInstance());
                    helpMoreInformationText.setText(dataStore.linkify(slice.identifier , sentenceGroup));
                    helpMoreInformationLayout.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                    helpMoreInformationLayout.setVisibility(View.GONE);
                }
            } else {
                helpMoreInformationLayout.setVisibility(View.GONE);
            }
            recordImage.setOnClickListener(this);
            speakImage.setOnClickListener(this);

            // A non-empty entry list gives a request or readback title, depending on isActive.
            // Otherwise the situation section is hidden and the basics title is shown.
            if (!slice.entries.isEmpty()) {
                // Set the title based on the communication situation for the activity,
                // update our title view with it, and bind the response options into the listview.

                if (!slice.isActive) {
                    helpTitle.setText(getString(R.string.assignment_help_dialog_request_title));
                } else {
                    helpTitle.setText(getString(R.string.assignment_help_dialog_readback_title));
                }
                helpSituationList.setAdapter(new HelpItemAdapter(context, slice.entries, 0, null, 1, false));
            } else {
                helpSituationLayout.setVisibility(View.GONE);
                helpTitle.setText(getString(R.string.assignment_help_dialog_basics_title));
            }
            setUpMessageList();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops speech first and then shuts the engine down. Errors from releasing the recorder
        // are ignored so that teardown can finish.
        if (tts.isSpeaking()) {
            tts.stop();
        }
        tts.shutdown();
        try {
            recording = false;
            if (VoiceRecorder.getInstance() != null)
                VoiceRecorder.getInstance().release();
        } catch (Exception e) {}
    }

    /**
     * The status argument is not checked. Pitch and rate are stored as strings in preferences and
     * parsed here; a value that is not a number throws, which shows the general error toast.
     */
    @Override
    public void onInit(int arg0) {
        String rateValue;
        String audioKey;

        try {

            // Select English.
            tts.setLanguage(Locale.ENGLISH);

            pitch = Float.parseFloat(preferences.getString(getString(R.string.PREF_SPEECH_PITCH_KEY),
                    getString(R.string.PREF_DEFAULT_SPEECH_PITCH_NORMAL)));
            tts.setPitch(pitch);
            rateValue = preferences.getString(getString(R.string.PREF_SPEECH_RATE_KEY),
                    getString(R.string.PREF_DEFAULT_SPEECH_RATE_NORMAL));
            tts.setSpeechRate(Float.parseFloat(rateValue));
            audioKey = preferences.getString(getString(R.string.PREF_ATC_EFFECTS_KEY), getString(R.string.PREF_ATC_EFFECTS_DEFAULT));

            // Any ATC effects setting other than "none" overrides the preference pitch with 0.8 on
            // the engine, while the pitch field keeps the preference value.
            if (!audioKey.equals("none")) {
                tts.setPitch(0.8f);
            }
            tts.setOnUtteranceProgressListener(utteranceListener);

            // Sets the voice found for the current entity in the map passed in the extras.
            tts.setVoice((Voice)entityVoiceMap.get(currentEntity));
        } catch (Exception e) {
            Toast.makeText(context, getString(R.string.error_assignment_general), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Updates the speaker icon when speaking starts, finishes or fails. The engine calls these on
     * its own thread, so the icon is changed on the UI thread.
     */
    class SpeechProgressListener extends UtteranceProgressListener {
        @Override
        public void onStart(String utteranceId) {
            // The active speaker icon is shown while an utterance plays.
            runOnUiThread(() -> speakImage.setImageDrawable(context.getDrawable(R.drawable.icon_speaker_circle_active)));
        }
        @Override
        public void onDone(String utteranceId) {
            runOnUiThread(() -> speakImage.setImageDrawable(context.getDrawable(R.drawable.icon_speaker_circle)));
        }
        @Override
        public void onError(String utteranceId) {
            // Errors reset the icon the same way onDone does, so a failed utterance does not leave
            // it looking active.
            runOnUiThread(() -> speakImage.setImageDrawable(context.getDrawable(R.drawable.icon_speaker_circle)));
        }
    }
}
