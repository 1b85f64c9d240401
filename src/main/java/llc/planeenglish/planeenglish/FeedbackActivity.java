/*
 * Shows feedback for one spoken answer. onCreate reads the element, missed keys, analysis results,
 * voice map and flags from the launching intent, then builds a FeedbackListAdapter over the
 * element's entries, or over one category made from the missed keys, and shows the element's
 * stored score. Tapping a word in the list reaches messageHandler, which shows the word, can offer
 * to mark it correct, and wires the speaker icon to the TextToSpeech engine that onInit
 * configures. Marking a word correct updates missedKeys, recomputes the score, refreshes the
 * adapter and counts the word in SpeechState.wordCorrections. Leaving through back returns the
 * recomputed score and the missed keys as the activity result.
 */
package llc.planeenglish.planeenglish;

import app.model.Answer;
import app.model.BestMatch;
import app.model.Category;
import app.model.FacilityRecord;
import app.model.NamedCounter;
import app.model.SpeechSettings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Locale;

import llc.planeenglish.planeenglish.Adapters.FeedbackListAdapter;
import llc.planeenglish.planeenglish.Views.HeightWrapListView;

import app.generator.SpeechState;
import app.generator.SpokenText;

public class FeedbackActivity extends AppCompatActivity implements View.OnClickListener,
        TextToSpeech.OnInitListener
{
    private final String tag = "FeedbackActivity";
    /**
     * Read from the "corrections_enabled" extra. When false, the mark-correct button is hidden at
     * the end of every selection, whatever the switch on the answer result chose.
     */
    private boolean correctionsEnabled;
    private SpeechSettings.SpeechSource analysisSource;
    private BestMatch analysisResults;
    private FeedbackListAdapter adapter;
    // Passed as the TTS parameters; never assigned
    private Bundle speechParams;
    /**
     * Answers from the "current_missed_keys" extra. The adapter is always handed a clone of this
     * list, so the adapter and this field never share the same list object.
     */
    private ArrayList missedKeys;
    private TextToSpeech tts;
    private Context context;
    private Button markCorrectButton;
    /**
     * Replaced in onCreate by the "entity_voice_map" extra, and onInit reads its "Pilot Default"
     * entry.
     */
    private HashMap voiceMap = new HashMap<>();
    private TextView scoreText;
    private ImageView speakImage;
    private LinearLayout selectedWordLayout;
    // Receives the word selected in the feedback list
    private Handler messageHandler = new Handler()
    {
        // Expects a data bundle holding the word under "value" and, optionally, a serialized
        // Answer under "word_order_data". A null Answer shows the word in a neutral color and
        // hides the mark-correct button.
        @Override
        public void handleMessage(Message message)
        {
            try
            {
                Bundle bundle = message.getData();
                String word_text = bundle.getString("value");
                final Answer word_order_data = (Answer) bundle.getSerializable("word_order_data");
                if (word_order_data != null)
                {
                    // Only CORRECT hides the button. Every other result shows the word in the miss
                    // color and offers marking it correct.
                    switch (word_order_data.result)
                    {
                        case CORRECT:
                            selectedWordText.setText(Html.fromHtml(String.format("<font color=\"#2E7D32\">%s</font>", word_text)));
                            markCorrectButton.setVisibility(View.GONE);
                            break;
                        default:
                            selectedWordText.setText(Html.fromHtml(String.format("<font color=\"#FF4081\">%s</font>", word_text)));
                            markCorrectButton.setVisibility(View.VISIBLE);
                            // The listener is replaced on each selection, so the button always
                            // acts on the answer captured by the most recent selection.
                            markCorrectButton.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    // Mutates the captured answer and records the user, rather
                                    // than the analysis, as the source of the correction.
                                    word_order_data.result = Answer.AnswerResult.CORRECT;
                                    word_order_data.hintSource = Answer.HintSource.USER;
                                    selectedWordText.setText(Html.fromHtml(String.format("<font color=\"#2E7D32\">%s</font>", word_text)));
                                    markCorrectButton.setVisibility(View.GONE);
                                    // Replaces the first entry that Answer.equals matches with the
                                    // changed instance, so the score and the adapter both see the
                                    // new result.
                                    for (ListIterator iterator = missedKeys.listIterator(); iterator.hasNext(); )
                                    {
                                        Answer answer = (Answer) iterator.next();
                                        if (answer.equals(word_order_data))
                                        {
                                            iterator.set(word_order_data);
                                            break;
                                        }
                                    }
                                    // Recomputed after the replacement, so the score now counts
                                    // this word as correct.
                                    scoreText.setText(Html.fromHtml(String.format("<font color=\"#4486FB\">%s</font>: %d%%", getString(R.string.feedback_dialog_score), computeScore())));
                                    // Hands the adapter a fresh clone to regroup before
                                    // notifyDataSetChanged redraws the list.
                                    adapter.populateGroups((ArrayList) missedKeys.clone());
                                    adapter.notifyDataSetChanged();
                                    // Counts the displayed word text, not the answer's own text
                                    // field.
                                    submitWord(word_text);
                                }
                            });
                            break;
                    }
                }
                else
                {
                    selectedWordText.setText(Html.fromHtml(String.format("<font color=\"#000000\">%s</font>", word_text)));
                    markCorrectButton.setVisibility(View.GONE);
                }
                selectedWordLayout.setVisibility(View.VISIBLE);
                speakImage.setVisibility(View.VISIBLE);
                // Toggles playback. If the engine is speaking it stops; otherwise it speaks the
                // shown text with QUEUE_FLUSH under utterance id "help". Stopping resets the icon
                // here because SpeechProgressListener handles only start, done and error.
                speakImage.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (tts.isSpeaking())
                        {
                            tts.stop();
                            speakImage.setImageDrawable(context.getDrawable(R.drawable.icon_speaker_circle));
                        }
                        else
                            tts.speak(selectedWordText.getText().toString(), TextToSpeech.QUEUE_FLUSH, speechParams, "help");
                    }
                });
                // Checked last, so it overrides the visibility chosen in the switch above.
                if(!correctionsEnabled)
                    markCorrectButton.setVisibility(View.GONE);
            }
            catch (Exception e)
            {
                // Any failure while handling the message is printed, and views already updated
                // stay as they are.
                e.printStackTrace();
            }
        }

    };
    private Button debugButton;
    private String analysisLog;
    private SharedPreferences preferences;
    private SpeechProgressListener speechListener;
    private TextView selectedWordText;

    // Switches the speaker icon while an utterance is playing. The engine calls these on its own
    // thread, so the icon is changed on the UI thread.
    class SpeechProgressListener extends UtteranceProgressListener
    {

        @Override
        public void onDone(String utteranceId)
        {
            runOnUiThread(() -> speakImage.setImageDrawable(context.getDrawable(R.drawable.icon_speaker_circle)));
        }

        @Override
        public void onError(String utteranceId)
        {
            runOnUiThread(() -> speakImage.setImageDrawable(context.getDrawable(R.drawable.icon_speaker_circle)));
        }

        /**
         * onStart shows the active icon, and onDone and onError both restore the idle one.
         */
        @Override
        public void onStart(String utteranceId)
        {
            runOnUiThread(() -> speakImage.setImageDrawable(context.getDrawable(R.drawable.icon_speaker_circle_active)));
        }

    }

    // Percentage of the missed keys that are now marked correct
    private int computeScore()
    {
        // Counts answers that are not CORRECT and returns the rest as a truncated percentage. For
        // example, 4 keys with 1 miss give 3/4 = 0.75, times 100, which is 75. With 3 keys and 1
        // miss the result is 66. With an empty list, 0f/0 is NaN, which the int cast turns into 0.
        int miss = 0;
        for (Object o : missedKeys)
            if (!((Answer) o).result.equals(Answer.AnswerResult.CORRECT))
                ++miss;
        return (int) (((float) (missedKeys.size() - miss) / missedKeys.size()) * 100f);
    }

    /**
     * Lowercases the word through SpokenText and trims it, so different casings share one counter.
     * It creates a NamedCounter the first time a word is seen, then increments it in the static
     * SpeechState.wordCorrections map. Exceptions are swallowed so the mark-correct flow always
     * finishes.
     */
    private void submitWord(String word)
    {
        try
        {
            word = SpokenText.lowerCase(word).trim();
            if (!SpeechState.wordCorrections.containsKey(word))
                SpeechState.wordCorrections.put(word, new NamedCounter(word));
            SpeechState.wordCorrections.get(word).increment();
        }
        catch (Exception e)
        {}
    }

    /**
     * Stops and shuts down the engine only while it is speaking. The result carries the recomputed
     * score and the missed keys, including user corrections, under "updated_score" and
     * "updated_missed_keys". setResult runs before super.onBackPressed so the result is in place
     * when the activity finishes.
     */
    @Override
    public void onBackPressed()
    {
        if(tts.isSpeaking())
        {
            tts.stop();
            tts.shutdown();
        }
        Intent result = new Intent();
        result.putExtra("updated_score", computeScore());
        result.putExtra("updated_missed_keys",  missedKeys);
        setResult(Activity.RESULT_OK, result);
        super.onBackPressed();
        // Called after super.onBackPressed so the slide-down animation replaces the default exit
        // animation.
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_feedback_activity);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        context = this;
        preferences = getSharedPreferences(getString(R.string.PE_PREFERENCES), MODE_PRIVATE);
        ImageView toolbarBack = (ImageView) findViewById(R.id.feedback_toolbar_back);
        if (tts != null)
        {
            tts.stop();
            tts.shutdown();
        }
        // The engine initializes asynchronously. This activity is the init listener, so language,
        // pitch, rate, the progress listener and the voice are applied only once onInit runs.
        tts = new TextToSpeech(getApplicationContext(), this);
        speechListener = new FeedbackActivity.SpeechProgressListener();
        // The extras must include "current_element", because its entries and score are read below
        // without a null check.
        FacilityRecord current_element = (FacilityRecord) extras.getSerializable("current_element");
        analysisResults = (BestMatch) extras.getSerializable("speech_analysis_results");
        missedKeys = (ArrayList) extras.getSerializable("current_missed_keys");
        voiceMap = (HashMap) extras.getSerializable("entity_voice_map");
        analysisLog = extras.getString("speech_analysis_log");
        correctionsEnabled = extras.getBoolean("corrections_enabled");
        analysisSource = (SpeechSettings.SpeechSource) extras.getSerializable("analysis_source");
        HeightWrapListView situationList = (HeightWrapListView) findViewById(R.id.help_situation_list);
        scoreText = (TextView) findViewById(R.id.feedback_score);
        selectedWordText = (TextView) findViewById(R.id.feedback_selected_word_text);
        speakImage = (ImageView) findViewById(R.id.feedback_selected_word_speak);
        speakImage.setOnClickListener(this);
        selectedWordLayout = (LinearLayout) findViewById(R.id.feedback_selected_word_layout);
        markCorrectButton = (Button) findViewById(R.id.feedback_selected_word_mark_correct);
        debugButton = (Button) findViewById(R.id.feedback_debug_speech_analysis);
        // The technical-details button is shown only when PlaneEnglish.initialized is set, and
        // hidden otherwise.
        if(PlaneEnglish.initialized)
        {
            debugButton.setVisibility(View.VISIBLE);
            // Shows where the transcription ran and the analysis log
            debugButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    LayoutInflater inflater = LayoutInflater.from(context);
                    View mainview = inflater.inflate(R.layout.technical_details_dialog, null);
                    TextView mainbody = (TextView) mainview.findViewById(R.id.technical_details_text);
                    String dialogBody = "This transcription was performed <b><font color=\"#FF0000\">" +
                            (analysisSource.equals(SpeechSettings.SpeechSource.LOCAL) ? "Locally on device" : "On Google Cloud")+
                            "</font></b>.<br>" + "================================================<br>" +
                            analysisLog;
                    mainbody.setText(Html.fromHtml(dialogBody));
                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(getString(R.string.dialog_technical_details));
                    builder.setView(mainview);
                    // The close handler is empty because an AlertDialog button dismisses the
                    // dialog on its own.
                    builder.setNegativeButton(R.string.dialog_close, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    });
                    Dialog dialog = builder.create();
                    dialog.getWindow().setBackgroundDrawable(context.getDrawable(R.drawable.rounded_rectangle));
                    dialog.show();
                }
            });
        }
        else
            debugButton.setVisibility(View.GONE);
        toolbarBack.setOnClickListener(this);
        // With null or empty entries, one category holds all the missed answer texts joined by
        // spaces, and the trailing space is cut. For example, "cleared" and "runway" build
        // "cleared runway " (15 characters), which is trimmed to "cleared runway". With no missed
        // keys the builder stays empty and nothing is cut.
        if (current_element.entries == null || current_element.entries.isEmpty())
        {
            // Without entries, list the missed keys as a single category
            StringBuilder sb = new StringBuilder();
            for (Object o : missedKeys)
                sb.append(((Answer) o).text).append(" ");
            if (sb.length() > 1)
                sb.setLength(sb.length() - 1);
            ArrayList temp_cat = new ArrayList();
            Category category = new Category(getString(R.string.feedback_dialog_key_words));
            category.addItem(sb.toString());
            temp_cat.add(category);
            adapter = new FeedbackListAdapter(context, temp_cat, (ArrayList) missedKeys.clone(), analysisResults, messageHandler);
        }
        else
            adapter = new FeedbackListAdapter(context, current_element.entries, (ArrayList) missedKeys.clone(), analysisResults, messageHandler);
        situationList.setAdapter(adapter);
        // The first score shown is current_element.score, not computeScore, and it is replaced by
        // the recomputed value once a word is marked correct.
        scoreText.setText(Html.fromHtml(String.format("<font color=\"#4486FB\">%s</font>: %d%%", getString(R.string.feedback_dialog_score), current_element.score)));
        scoreText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v)
    {
        // Sends the toolbar back view through onBackPressed, so the result is set the same way as
        // with the system back key.
        switch (v.getId())
        {
            case R.id.feedback_toolbar_back:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The engine is stopped if it is still speaking, and shut down on every destroy so its
        // connection is released.
        if(tts.isSpeaking())
        {
            tts.stop();
        }
        tts.shutdown();
    }

    /**
     * Ignores the init status. Pitch and rate are stored as strings and parsed as floats. Any ATC
     * effects setting other than "none" overrides the chosen pitch with 0.8. A parse failure stops
     * the block before the progress listener and voice are set, so the speaker icon then never
     * switches.
     */
    @Override
    public void onInit(int i)
    {
        try
        {
            tts.setLanguage(Locale.ENGLISH);
            float pitch = Float.parseFloat(preferences.getString(getString(R.string.PREF_SPEECH_PITCH_KEY),
                    getString(R.string.PREF_DEFAULT_SPEECH_PITCH_NORMAL)));
            tts.setPitch(pitch);
            String rate = preferences.getString(getString(R.string.PREF_SPEECH_RATE_KEY), getString(R.string.PREF_DEFAULT_SPEECH_RATE_NORMAL));
            tts.setSpeechRate(Float.parseFloat(rate));
            if (!preferences.getString(getString(R.string.PREF_ATC_EFFECTS_KEY), getString(R.string.PREF_ATC_EFFECTS_DEFAULT)).equals("none"))
                tts.setPitch(0.8f);
            tts.setOnUtteranceProgressListener(speechListener);
            tts.setVoice((Voice)voiceMap.get("Pilot Default"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
