package llc.planeenglish.planeenglish;

import app.model.AircraftSpec;
import model.AirportInfo;
import app.model.Assignment;
import app.model.Category;
import app.model.FacilityRecord;
import model.FeedbackSettings;
import app.model.InputMode;
import app.model.ScenarioState;

import app.compass.BaseQuizFragment;
import app.compass.ClockElementFragment;
import app.compass.CompassDialogFragment;
import app.compass.DigitalElementFragment;
import app.compass.DragDropFragment;
import app.compass.MapFragment;
import app.compass.MapQuizFragment;
import app.compass.MultipleChoiceFragment;
import app.compass.ResourceElementFragment;
import app.compass.StaticMapFragment;
import app.compass.TextElementFragment;
import app.compass.TypeNumberFragment;

import app.fragments.SketchPadFragment;
import app.generator.SpeechState;
import app.generator.SpokenText;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.github.chrisbanes.photoview.PhotoView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

import llc.planeenglish.planeenglish.Data.AndroidContentManager;
import llc.planeenglish.planeenglish.Data.AssignmentGenerator;
import llc.planeenglish.planeenglish.Data.SpeechResultHandler;
import llc.planeenglish.planeenglish.Data.ImageUtils;
import llc.planeenglish.planeenglish.Views.ScriptBox;

/**
 * Screen that steps through an assignment's items. It also receives TTS initialisation and
 * speech-result callbacks, and updates the script box, overlays and quiz fragments mainly through
 * handler messages.
 */
public class AssignmentActivity extends AppCompatActivity
        implements TextToSpeech.OnInitListener, SpeechResultHandler.SpeechCallback {

    protected String currentEntity;
    protected HashMap voiceMap;
    protected HashMap answers2;

    protected int currentIndex;
    protected int answerCount;
    protected int stepIndex;

    // display variables
    protected int textSize = 75;
    protected final int whiteColor = Color.parseColor("#FFFFFF");
    protected final int primaryColor;
    protected final int accentColor;

    protected Context context;

    protected final double decayRate;

    // android content manager
    protected AndroidContentManager contentManager;
    protected SharedPreferences prefs;
    protected Handler audioHandler;

    protected long startTime2 = 0L;

    protected long lastResponseTime = 0L;

    protected e.c_2 launcher;
    protected Random randomizer;

    // Fragment implementations for various assignment types
    protected BaseQuizFragment activeTask;
    protected BaseQuizFragment defaultFragment;
    protected DigitalElementFragment avionicsView;
    protected CompassDialogFragment compassFragment;
    protected MapFragment feedbackView;
    protected AssignmentGenerator assignmentBuilder;
    protected FrameLayout frameTwo;
    // script box (speech bar)
    protected ScriptBox scriptBox;
    protected ScenarioState appState;
    protected Assignment assignment;
    protected FacilityRecord currentItem;
    protected DisplayMode displayMode;
    // views
    protected LinearLayout infoBar;
    protected LinearLayout bannerBar;
    protected LinearLayout bottomPanel;
    protected LinearLayout footerLayout;
    protected LinearLayout altitudeLayout;
    protected LinearLayout headingLayout;
    protected TextView callSignShortView;
    protected TextView altitudeText;
    protected TextView airportView;
    protected TextView answerText;
    protected TextView disclaimerView;
    protected Button actionButton;
    // text to speech manager
    protected TextToSpeech tts;
    protected Set voices;
    protected Activity hostActivity;
    // network manager
    protected com.android.volley.f_2 requestQueue;

    protected boolean isRecording;
    protected boolean paused;

    protected Handler timerHandler;

    protected Handler feedbackHandler;

    protected Handler controlHandler;
    protected Handler answerHandler;

    Handler handler;
    Handler handlerFourth;

    protected ImageView compassImage;
    protected PhotoView photoView;
    // audio player instance
    protected MediaPlayer audioPlayer;
    protected MediaPlayer mainPlayer;

    // state
    protected boolean answered;
    protected boolean answered2;
    protected boolean audioEnabled;
    protected boolean expectSpokenResponses;
    protected boolean autoPlay;
    protected boolean autoPlay2;
    protected InputMode assignmentDetails;

    // phase for managing avionics
    protected int avionicsPhase;
    protected boolean avionicsMode;
    protected ArrayList avionicsPanels;
    protected FacilityRecord avionicsSource;

    protected ArrayList wordList;
    protected boolean answerRecorded;
    protected boolean cancelRequested;
    protected boolean chained;
    protected boolean isAnswerCorrect;
    protected int firstAttempts;
    protected int bestScore;
    protected double elapsedSeconds;

    // feedback level variables
    protected int feedbackLevel;
    protected int atisRepeatCount;

    protected boolean hasTutorial;

    protected double delayValue;

    protected Double[] assignmentGrades;

    protected boolean hasCustomVoice;

    protected double aspectRatio;

    protected enum DisplayMode {
        TEXT, MAP, GEOREFERENCED
    }

    // updates the app
    public void updateScreen(boolean finished) {
        // Drives one item's screen. It queues control, answer, timer and audio messages, picks and
        // shows the fragment for the item's prompt and variant, and starts static effects.
        // `finished` only matters for the custom-voice map choice. Auto-play speaks the next line
        // here only when TTS is idle and audio is disabled.
        if (autoPlay2) {
            if (!tts.isSpeaking()) {
                if (!audioEnabled) {
                    speakNextLine(false);
                }
            }
        }

        if (currentItem != null) {
            FeedbackSettings feedbackSettings = currentItem.settings;
            // feedbackLevel is 1 when feedback is enabled with a positive count (the count is
            // copied into atisRepeatCount), -1 when explicitly disabled, and 0 when settings are
            // absent or enabled with a count of 0 or less. atisRepeatCount keeps its old value
            // unless the level is 1.
            if (feedbackSettings != null && feedbackSettings.enabled && feedbackSettings.count > 0) {
                atisRepeatCount = feedbackSettings.count;
                feedbackLevel = 1;
            } else if (feedbackSettings != null && !feedbackSettings.enabled) {
                feedbackLevel = -1;
            } else {
                feedbackLevel = 0;
            }
            // A from-airport whose only choice is "E" forces feedback off, whatever the item
            // settings say.
            if (appState != null && appState.getFromAirport() != null &&
                    appState.getFromAirport().choices != null &&
                    appState.getFromAirport().choices.size() == 1 && appState.getFromAirport().choices.contains("E")) {
                feedbackLevel = -1;
            }


            // Null question or source text falls back to the default prompt and response strings.
            String promptText = currentItem.question;
            if (promptText == null) {
                promptText = context.getString(R.string.assignment_see_prompt_default);
            }

            String responseText = currentItem.source;
            if (responseText == null) {
                responseText = context.getString(R.string.assignment_see_response_default);
            }



            // Messages sent to the same handler are handled in the order sent. A later message on
            // answerHandler, controlHandler or feedbackHandler therefore overrides an earlier one
            // for the same targets, and this method's ordering relies on that.
            Message answerMessage = answerHandler.obtainMessage();
            Bundle answerDetails = new Bundle();
            answerDetails.putString("target", "seePromptEntity");
            answerDetails.putString("text", promptText);
            answerMessage.setData(answerDetails);
            answerHandler.sendMessage(answerMessage);

            Message answerMessage2 = answerHandler.obtainMessage();
            Bundle answerDetails2 = new Bundle();
            answerDetails2.putString("target", "seeResponseEntity");
            answerDetails2.putString("text", responseText);
            answerMessage2.setData(answerDetails2);
            answerHandler.sendMessage(answerMessage2);
            //check that voice map isn't empty and that there aren't two voices (ATC Default, Pilot Default)
            if (!voiceMap.isEmpty() && voiceMap.size() != 2) {
                if (currentItem.entries != null && !currentItem.entries.isEmpty()) {
                    for (Object entityObject : currentItem.entries) {
                        Category entity = (Category) entityObject;

                        if (entity.name.trim().equalsIgnoreCase("Who you are talking to")) {
                            currentEntity = SpokenText.upperCase((String) entity.items.get(0)).trim();
                            if (!voiceMap.containsKey(currentEntity)) {
                                HashMap availableVoices = getVoiceMap();
                                // no voice left: reset to the default voices and ask again
                                if (availableVoices.isEmpty()) {
                                    Voice atcVoice = (Voice) voiceMap.get("ATC Default");
                                    Voice pilotVoice = (Voice) voiceMap.get("Pilot Default");
                                    voiceMap.clear();
                                    voiceMap.put("ATC Default", atcVoice);
                                    voiceMap.put("Pilot Default", pilotVoice);
                                    availableVoices = getVoiceMap();
                                }

                                int random =0;

                                if (availableVoices.size() > 0) {
                                    random = randomizer.nextInt(availableVoices.size());
                                }

                                String voiceName = null;
                                // obtain random voice from map
                                int maximum = random;
                                int increasing = 0;
                                for (Object mapKeyObject : availableVoices.keySet()) {
                                    String mapKey = (String) mapKeyObject;
                                    if (increasing++ == maximum) {
                                        voiceName = (String) availableVoices.get(mapKey);
                                        break;
                                    }
                                }
                                // The chosen name is matched against the TTS engine's voice set.
                                // Only the first Voice with that exact name is stored for the
                                // entity.
                                Iterator listIterator = voices.iterator();
                                while (listIterator.hasNext()) {
                                    Voice voice = (Voice) listIterator.next();
                                    if (voice.getName().equals(voiceName)) {
                                        voiceMap.put(currentEntity, voice);
                                        break;
                                    }
                                }
                            }
                            // Only the first "Who you are talking to" category sets currentEntity.
                            // Later ones are ignored.
                            break;
                        }
                    }
                }
            } else {
                boolean entityFound = false;
                if (currentItem.entries != null && !currentItem.entries.isEmpty()) {
                    for (Object entityObject : currentItem.entries) {
                        Category entity = (Category) entityObject;

                        if (entity.name.trim().equalsIgnoreCase("Who you are talking to")) {
                            // With only the default voices, or none, every entity speaks with the
                            // "ATC Default" voice. Entity names are upper-cased and trimmed so
                            // they match voiceMap keys however the content spells them.
                            currentEntity = SpokenText.upperCase((String) entity.items.get(0)).trim();
                            voiceMap.put(currentEntity, voiceMap.get("ATC Default"));
                            entityFound = true;
                            break;
                        }
                    }
                }
                // fall back to the assignment's entries
                if (!entityFound && assignment.queue != null && !assignment.queue.isEmpty()) {
                    for (Object entityObject : assignment.queue) {
                        Category entity = (Category) entityObject;

                        if (entity.name.trim().equalsIgnoreCase("Who you are talking to")) {
                            currentEntity = SpokenText.upperCase((String) entity.items.get(0)).trim();
                            voiceMap.put(currentEntity, voiceMap.get("ATC Default"));
                            break;
                        }
                    }
                }
            }

            Message controlMessage1 = controlHandler.obtainMessage();
            Bundle controlDetails1 = new Bundle();
            controlDetails1.putStringArray("targets", new String[]{"help", "see"});
            controlDetails1.putString("type", "prompt");
            controlDetails1.putSerializable("state", ScriptBox.ControlState.INACTIVE);
            // The prompt help and see controls are enabled only when the item has expected
            // response categories.
            if (currentItem.categories.isEmpty()) {
                controlDetails1.putBoolean("enabled", false);
            } else {
                controlDetails1.putBoolean("enabled", true);
            }
            controlMessage1.setData(controlDetails1);
            controlHandler.sendMessage(controlMessage1);

            Message controlMessage2 = controlHandler.obtainMessage();
            Bundle controlDetails2 = new Bundle();
            controlDetails2.putStringArray("targets", new String[]{"see"});
            controlDetails2.putString("type", "response");
            controlDetails2.putSerializable("state", ScriptBox.ControlState.INACTIVE);
            if (currentItem.categories.isEmpty()) {
                controlDetails2.putBoolean("enabled", false);
            } else {
                controlDetails2.putBoolean("enabled", true);
            }
            controlMessage2.setData(controlDetails2);
            controlHandler.sendMessage(controlMessage2);

            // Resets next, see, record and feedback to inactive first. The branches below may then
            // switch some of them back to active.
            Message controlMessage3 = feedbackHandler.obtainMessage();
            Bundle controlDetails3 = new Bundle();
            controlDetails3.putStringArray("targets", new String[]{"next", "see", "record", "feedback"});
            controlDetails3.putString("type", "response");
            controlDetails3.putSerializable("state", ScriptBox.ControlState.INACTIVE);
            controlMessage3.setData(controlDetails3);
            feedbackHandler.sendMessage(controlMessage3);

            // An item with audio only enables record. Without audio, record and response see are
            // also made active at once, since there is no spoken line to wait for.
            if (!currentItem.categories.isEmpty()) {
                if (currentItem.hasAudio) {
                    expectSpokenResponses = true;
                    Message controlMessage = controlHandler.obtainMessage();
                    Bundle controlDetails = new Bundle();
                    controlDetails.putStringArray("targets", new String[]{"record"});
                    controlDetails.putString("source", "next: expected responses and spoken");
                    controlDetails.putBoolean("enabled", true);
                    controlDetails.putSerializable("state", ScriptBox.ControlState.INACTIVE);
                    controlMessage.setData(controlDetails);
                    controlHandler.sendMessage(controlMessage);
                } else {
                    Message controlMessage = controlHandler.obtainMessage();
                    Bundle controlDetails = new Bundle();
                    controlDetails.putStringArray("targets", new String[]{"record"});
                    controlDetails.putString("source", "next: expected responses and not spoken");
                    controlDetails.putBoolean("enabled", true);
                    controlDetails.putSerializable("state", ScriptBox.ControlState.INACTIVE);
                    controlMessage.setData(controlDetails);
                    controlHandler.sendMessage(controlMessage);

                    Message controlMessage2 = feedbackHandler.obtainMessage();
                    Bundle controlDetails2 = new Bundle();
                    controlDetails2.putStringArray("targets", new String[]{"record", "see"});
                    controlDetails2.putString("type", "response");
                    controlDetails2.putSerializable("state", ScriptBox.ControlState.ACTIVE);
                    controlMessage2.setData(controlDetails2);
                    feedbackHandler.sendMessage(controlMessage2);
                }

                // The match is on the name, so every variant containing INTERACTIVE counts, for
                // example INTERACTIVE_PLANES, INTERACTIVE_COMPASS, INTERACTIVE_NUMBERS and
                // AF_PATTERN_TOUCH_INTERACTIVE. These messages come after the audio branch, so
                // they win: record is turned off, and see is activated for both prompt and
                // response.
                if (currentItem.textVariant != null && currentItem.textVariant.toString().contains("INTERACTIVE")) {

                    Message controlMessage3 = feedbackHandler.obtainMessage();
                    Bundle controlDetails3 = new Bundle();
                    controlDetails3.putStringArray("targets", new String[]{"record"});
                    controlDetails3.putSerializable("state", ScriptBox.ControlState.INACTIVE);
                    controlMessage3.setData(controlDetails3);
                    feedbackHandler.sendMessage(controlMessage3);

                    Message controlMessage = controlHandler.obtainMessage();
                    Bundle controlDetails = new Bundle();
                    controlDetails.putStringArray("targets", new String[]{"record"});
                    controlDetails.putString("source", "TTSListener: onDone");
                    controlDetails.putBoolean("enabled", false);
                    controlDetails.putSerializable("state", ScriptBox.ControlState.INACTIVE);
                    controlMessage.setData(controlDetails);
                    controlHandler.sendMessage(controlMessage);

                    Message controlMessage2 = feedbackHandler.obtainMessage();
                    Bundle controlDetails2 = new Bundle();
                    controlDetails2.putStringArray("targets", new String[]{"see"});
                    controlDetails2.putString("type", "prompt");
                    controlDetails2.putSerializable("state", ScriptBox.ControlState.ACTIVE);
                    controlMessage2.setData(controlDetails2);
                    feedbackHandler.sendMessage(controlMessage2);

                    Message controlMessage4 = feedbackHandler.obtainMessage();
                    Bundle controlDetails4 = new Bundle();
                    controlDetails4.putStringArray("targets", new String[]{"see"});
                    controlDetails4.putString("type", "response");
                    controlDetails4.putSerializable("state", ScriptBox.ControlState.ACTIVE);
                    controlMessage4.setData(controlDetails4);
                    feedbackHandler.sendMessage(controlMessage4);
                }
            } else {
                // With no expected responses, recording is off and only next is offered.
                Message controlMessage = controlHandler.obtainMessage();
                Bundle controlDetails = new Bundle();
                controlDetails.putStringArray("targets", new String[]{"record"});
                controlDetails.putString("source", "next: no expected responses");
                controlDetails.putBoolean("enabled", false);
                controlMessage.setData(controlDetails);
                controlHandler.sendMessage(controlMessage);

                Message feedbackMessage = feedbackHandler.obtainMessage();
                Bundle feedbackDetails = new Bundle();
                feedbackDetails.putStringArray("targets", new String[]{"next"});
                feedbackDetails.putSerializable("state", ScriptBox.ControlState.ACTIVE);
                feedbackMessage.setData(feedbackDetails);
                feedbackHandler.sendMessage(feedbackMessage);
            }

            Message controlMessage = controlHandler.obtainMessage();
            Bundle controlDetails = new Bundle();
            controlDetails.putStringArray("targets", new String[]{"speak"});
            // Both branches give the same result: the speak control is enabled exactly when the
            // item has audio.
            if (!assignment.hasMember(PlaneEnglish.subscriptions.getRules().isAllowed("BASICS"))) {
                if (!currentItem.hasAudio) {
                    controlDetails.putBoolean("enabled", false);
                } else {
                    controlDetails.putBoolean("enabled", true);
                }
            } else {
                if (!currentItem.hasAudio) {
                    controlDetails.putBoolean("enabled", false);
                } else {
                    controlDetails.putBoolean("enabled", true);
                }
            }
            controlDetails.putSerializable("state", ScriptBox.ControlState.INACTIVE);
            controlMessage.setData(controlDetails);
            controlHandler.sendMessage(controlMessage);

            // A wrong answer zeroes the item score and sends timer code 4. A right answer sends
            // code 5 with the stored score as progress, using 5 when the score is 0. For example,
            // score 0 gives progress 5, and score 3 gives 3.
            if (!isAnswerCorrect) {
                currentItem.score = 0;
                Message message = timerHandler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putInt("code", 4);
                message.setData(bundle);
                timerHandler.sendMessage(message);
            } else {
                Message message = timerHandler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putInt("code", 5);
                bundle.putInt("progress", currentItem.score == 0 ? 5 : currentItem.score);
                message.setData(bundle);
                timerHandler.sendMessage(message);
                // enable next button
                scriptBox.enableNext();
            }

            // show current
            scriptBox.showElement(currentItem, currentIndex, assignment.questions.size());

            // Only N, E, S and W change the compass image. Any other non-null value leaves the
            // previous image in place.
            if (currentItem.feedback != null) {
                // display with direction
                switch (currentItem.feedback) {
                    case "N":
                        compassImage.setImageDrawable(getResources().getDrawable(R.drawable.compass_north));
                        break;
                    case "E":
                        compassImage.setImageDrawable(getResources().getDrawable(R.drawable.compass_east));
                        break;
                    case "S":
                        compassImage.setImageDrawable(getResources().getDrawable(R.drawable.compass_south));
                        break;
                    case "W":
                        compassImage.setImageDrawable(getResources().getDrawable(R.drawable.compass_west));
                        break;
                }

            } else {
                // reset
                compassImage.setImageDrawable(getResources().getDrawable(R.drawable.north_arrow));
            }

            if (currentItem.explanation != null) {
                // Values containing "%" leave the altitude row untouched. A flight level such as
                // "FL180" is shown as is, and "3500" becomes "3500 ft".
                if (!currentItem.explanation.contains("%")) {
                    altitudeLayout.setVisibility(View.VISIBLE);
                    String altitudeTransformed = currentItem.explanation.trim();
                    if (altitudeTransformed.contains("FL")) {
                        altitudeText.setText(altitudeTransformed);
                    } else {
                        altitudeText.setText(String.format("%s ft", altitudeTransformed));
                    }
                }
            } else {
                altitudeLayout.setVisibility(View.GONE);
            }

            if (currentItem.reference != null) {
                // As with altitude, a heading containing "%" leaves the row as it was.
                if (!currentItem.reference.contains("%")) {
                    headingLayout.setVisibility(View.VISIBLE);
                    answerText.setText(currentItem.reference.trim());
                }
            } else {
                headingLayout.setVisibility(View.GONE);
            }

            if (currentItem.footer != null) {
                footerLayout.setVisibility(View.VISIBLE);
                callSignShortView.setText(currentItem.footer);
            } else {
                footerLayout.setVisibility(View.GONE);
            }
        }

        // Aircraft bitmaps are decoded square at this size: textSize (75 by default), or
        // MapFragment.DEFAULT_LIMIT for georeferenced maps.
        int traffic = textSize;
        // vary display mode
        if (currentItem.textVariant == null) {
            // consult setting for map
            if (prefs.getBoolean(getString(R.string.PREF_ENABLE_GEOREFERENCED_CONTENT), false)) {
                // The item's title, when set, replaces the assignment's airport as the key into
                // the from-airport's airport map.
                String airport = assignment.airport;
                if (currentItem.title != null) {
                    airport = currentItem.title;
                }

                if (((AirportInfo) appState.getFromAirport().airportMap.get(airport)).hasFrame()) {
                    currentItem.textVariant = ScenarioState.ContentType.GEOREFERENCED_MAP;
                    traffic = MapFragment.DEFAULT_LIMIT;

                    // setup listener for compass image
                    compassImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (feedbackView != null) {
                                feedbackView.centerOnContent();
                            }
                        }
                    });

                } else {
                    if (currentItem.pinned) {
                        currentItem.textVariant = ScenarioState.ContentType.ANIMATION;
                    } else {
                        currentItem.textVariant = ScenarioState.ContentType.STATIC_IMAGE;
                    }
                }
            } else {
                if (currentItem.pinned) {
                    currentItem.textVariant = ScenarioState.ContentType.ANIMATION;
                } else {
                    currentItem.textVariant = ScenarioState.ContentType.STATIC_IMAGE;
                }
            }
        }

        // loads aircraft content
        if (!currentItem.extras.isEmpty()) {
            for (Object audioObject : currentItem.extras) {
                AircraftSpec source = (AircraftSpec) audioObject;
                if (source.secondary == null) {
                    continue;
                }
                // Upper-cased so it matches the case labels below. Names outside these five cases
                // are not generated.
                String entityName = SpokenText.upperCase(source.secondary.toString());
                // if any element is missing
                if (!PlaneEnglish.contentMap.containsKey(entityName) || PlaneEnglish.contentMap.get(entityName) == null) {
                    // generate plane/helicopter if needed
                    switch (entityName) {
                        case "HELICOPTER_TRAFFIC":
                            PlaneEnglish.contentIndex.put(AircraftSpec.AircraftType.HELICOPTER_TRAFFIC.toString(), ImageUtils.decodeScaledResource(context.getResources(), R.drawable.traffic_helicopter, traffic, traffic));
                            break;
                        case "PLANE_TRAFFIC":
                            PlaneEnglish.contentIndex.put(AircraftSpec.AircraftType.PLANE_TRAFFIC.toString(), ImageUtils.decodeScaledResource(context.getResources(), R.drawable.traffic_plane, traffic, traffic));
                            break;
                        case "PLANE":
                            PlaneEnglish.contentIndex.put(AircraftSpec.AircraftType.PLANE.toString(), ImageUtils.decodeScaledResource(context.getResources(), R.drawable.default_plane, traffic, traffic));
                            break;
                        case "HELICOPTER":
                            PlaneEnglish.contentIndex.put(AircraftSpec.AircraftType.HELICOPTER.toString(), ImageUtils.decodeScaledResource(context.getResources(), R.drawable.default_helicopter, traffic, traffic));
                            break;
                        case "TRAFFIC":
                            PlaneEnglish.contentIndex.put("TRAFFIC", ImageUtils.decodeScaledResource(context.getResources(), R.drawable.traffic_plane, traffic, traffic));
                            break;
                    }
                }
            }
        }

        // ui display modes
        if (currentItem.prompt != null && currentItem.prompt.equalsIgnoreCase("binary_question")) {
            // ui changes
            lastResponseTime = System.currentTimeMillis();
            photoView.setVisibility(View.GONE);
            infoBar.setVisibility(View.GONE);
            compassImage.setVisibility(View.GONE);
            airportView.setVisibility(View.GONE);

            // Exactly one of audio codes 5 and 6 is sent per call. Code 5 goes for binary
            // questions here, and code 6 for every other prompt, including none, further down.
            Message message = audioHandler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putInt("code", 5);
            message.setData(bundle);
            audioHandler.sendMessage(message);

            disclaimerView.setVisibility(View.VISIBLE);
            activeTask = new MultipleChoiceFragment(currentItem, handlerFourth);
        } else {
            if (currentItem.prompt != null && currentItem.prompt.equalsIgnoreCase("content")) {
                photoView.setVisibility(View.GONE);
                activeTask = new ResourceElementFragment(currentItem, assignment, handlerFourth);
                infoBar.setVisibility(View.GONE);
                compassImage.setVisibility(View.GONE);
                airportView.setVisibility(View.GONE);

            } else {
                if (currentItem.prompt != null && currentItem.prompt.equalsIgnoreCase("drag_and_drop")) {
                    lastResponseTime = System.currentTimeMillis();
                    activeTask = new DragDropFragment(currentItem, appState, assignment, handlerFourth, context);
                } else {
                    // otherwise show current view
                    if (currentItem.extras != null && !currentItem.extras.isEmpty()) {
                        // Any fragment left from the previous item gets its text() call and is
                        // cleared before a new one is chosen.
                        if (activeTask != null) {
                            activeTask.text();
                            activeTask = null;
                        }
                        // With a custom voice and `finished` set, the static map fragment is used
                        // whatever the item's variant.
                        if (hasCustomVoice && finished) {
                            activeTask = new StaticMapFragment(currentItem, appState, assignment, handlerFourth, firstAttempts, context);
                        } else {
                            if (currentItem.textVariant.equals(ScenarioState.ContentType.ANIMATION)) {
                                disclaimerView.setVisibility(View.VISIBLE);
                                activeTask = new MapQuizFragment(currentItem, appState, assignment, handlerFourth);
                            } else if (currentItem.textVariant.equals(ScenarioState.ContentType.STATIC_IMAGE)) {
                                lastResponseTime = System.currentTimeMillis();
                                currentItem.createdAt = System.currentTimeMillis();
                                infoBar.setVisibility(View.VISIBLE);
                                disclaimerView.setVisibility(View.VISIBLE);
                                // Each static-image item with a prompt adds one to firstAttempts.
                                // The running count is passed to the fragments built below.
                                if (currentItem.prompt != null) {
                                    firstAttempts += 1;
                                }

                                // avionics notes, or an avionics phase still running
                                if (!currentItem.notes.isEmpty() && ((String) currentItem.notes.get(0)).equalsIgnoreCase("avionics") || avionicsMode && avionicsPhase == 1 && SpeechState.symbolMap != null && !SpeechState.symbolMap.isEmpty()) {
                                    avionicsPhase = 1;
                                    avionicsPanels = currentItem.notes;

                                    compassImage.setVisibility(View.INVISIBLE);
                                    airportView.setVisibility(View.INVISIBLE);
                                    // The avionics fragment is built from avionicsSource, not from
                                    // the current item, and is kept in avionicsView as well as
                                    // activeTask.
                                    activeTask = avionicsView = new DigitalElementFragment(avionicsSource, handlerFourth, context, firstAttempts);
                                } else {
                                    activeTask = new StaticMapFragment(currentItem, appState, assignment, handlerFourth, firstAttempts, context);
                                }

                                // A static map fragment is always prepared as defaultFragment,
                                // even when the avionics fragment is shown.
                                defaultFragment = new StaticMapFragment(currentItem, appState, assignment, handlerFourth, firstAttempts, context);
                            } else if (currentItem.textVariant.equals(ScenarioState.ContentType.GEOREFERENCED_MAP)) {
                                disclaimerView.setVisibility(View.VISIBLE);
                                // A single MapFragment is reused across items and updated in place
                                // rather than rebuilt.
                                if (feedbackView == null) {
                                    feedbackView = new MapFragment(currentItem, appState, assignment, handlerFourth);
                                } else {
                                    feedbackView.updateFromHost(currentItem);
                                }
                                activeTask = feedbackView;
                            }
                        }
                    } else if (currentItem.extras == null || currentItem.extras.isEmpty()) {
                        // reuse the previous item's map content
                        if (currentItem.textVariant.equals(ScenarioState.ContentType.STATIC_IMAGE)) {
                            // previous item
                            int lastItem = currentIndex - 1;
                            if (lastItem >= 0) {
                                if (((FacilityRecord) assignment.questions.get(lastItem)).title != null &&
                                        !((FacilityRecord) assignment.questions.get(currentIndex - 1)).title.isEmpty()) {
                                    // set title
                                    currentItem.title = ((FacilityRecord) assignment.questions.get(currentIndex - 1)).title;
                                }
                                currentItem.extras = ((FacilityRecord) assignment.questions.get(currentIndex - 1)).extras;

                                activeTask = new StaticMapFragment(currentItem, appState, assignment, handlerFourth, firstAttempts, context);
                            }
                        }
                    }
                }
            }
        }

        // allow other display versions
        if (currentItem.textVariant.equals(ScenarioState.ContentType.TEXT)) {
            disclaimerView.setVisibility(View.INVISIBLE);
            activeTask = new TextElementFragment(assignment.questions, currentItem, handlerFourth);
        } else {
            if (currentItem.textVariant.equals(ScenarioState.ContentType.CLOCK_NUMBERED) || currentItem.textVariant.equals(ScenarioState.ContentType.CLOCK)) {
                lastResponseTime = System.currentTimeMillis();
                disclaimerView.setVisibility(View.INVISIBLE);
                String customString = SpeechState.instance.resolve(currentItem.aliases, FacilityRecord.TextVariant.WRITTEN);
                activeTask = new ClockElementFragment(currentItem, customString, handlerFourth);
            } else {
                if (currentItem.textVariant.equals(ScenarioState.ContentType.INTERACTIVE_PLANES)) {
                    lastResponseTime = System.currentTimeMillis();
                    disclaimerView.setVisibility(View.INVISIBLE);
                    String customString = SpeechState.instance.resolve(currentItem.aliases, FacilityRecord.TextVariant.WRITTEN);
                    activeTask = new ClockElementFragment(currentItem, customString, handlerFourth);
                } else {
                    if (currentItem.textVariant.equals(ScenarioState.ContentType.INTERACTIVE_COMPASS) || currentItem.textVariant.equals(ScenarioState.ContentType.RUNWAY) || currentItem.textVariant.equals(ScenarioState.ContentType.COMPASS_RUNWAY) || currentItem.textVariant.equals(ScenarioState.ContentType.LIGHT_SIGNALS) || currentItem.textVariant.equals(ScenarioState.ContentType.FLIGHT_DIRECTION) || currentItem.textVariant.equals(ScenarioState.ContentType.AF_PATTERN) || currentItem.textVariant.equals(ScenarioState.ContentType.AF_PATTERN_TOUCH_INTERACTIVE)) {
                        lastResponseTime = System.currentTimeMillis();
                        disclaimerView.setVisibility(View.INVISIBLE);
                        activeTask = new CompassDialogFragment(currentItem, handlerFourth);
                    } else {
                        if (currentItem.textVariant.equals(ScenarioState.ContentType.INTERACTIVE_NUMBERS)) {
                            lastResponseTime = System.currentTimeMillis();
                            disclaimerView.setVisibility(View.INVISIBLE);
                            activeTask = new TypeNumberFragment(currentItem, handlerFourth);
                        }
                    }
                }
            }
        }

        if (currentItem.prompt == null || (currentItem.prompt != null && !currentItem.prompt.equalsIgnoreCase("binary_question"))) {
            Message message = audioHandler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putInt("code", 6);
            message.setData(bundle);
            audioHandler.sendMessage(message);
        }

        // launch fragment
        if (activeTask != null) {
            // Exceptions from the fragment transaction are printed and otherwise ignored, so the
            // rest of the update still runs.
            try {
                getSupportFragmentManager().
                        q().
                        p(R.id.fragment_view, activeTask).
                        h();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // radio static effects, louder in full mode
        if (autoPlay2) {
            // Static is started only when the main player is absent or silent, so it never stacks
            // on top of playing audio.
            if (mainPlayer == null || !mainPlayer.isPlaying()) {
                String playbackMode = prefs.getString(getString(R.string.PREF_ATC_EFFECTS_KEY), getString(R.string.PREF_ATC_EFFECTS_DEFAULT));
                switch (playbackMode) {
                    case "full":
                        double percentage = 50.0;
                        // Volume is 1 - log(p)/log(100). For "full", p = 50 gives 1 - 0.849 ≈
                        // 0.15. For "minimal", p = 75 gives 1 - 0.937 ≈ 0.06. So full mode plays
                        // the static roughly two and a half times louder, and any other preference
                        // value plays nothing.
                        final float fadeSides = (float) (1 - (Math.log(percentage) / Math.log(100.0)));
                        // Picks one of the five static clips uniformly.
                        playRawResource(fadeSides, staticRawIds[randomizer.nextInt(staticRawIds.length)], true);
                        break;
                    case "minimal":
                        double max = 75.0;
                        final float fadeSide = (float) (1 - (Math.log(max) / Math.log(100.0)));
                        playRawResource(fadeSide, staticRawIds[randomizer.nextInt(staticRawIds.length)], true);
                        break;
                }
            }
        }

        // reset controls left by a previous task item
        if (cancelRequested) {
            scriptBox.resetControls();
        }

        // An item with a prompt marks the controls for reset on the next update. It then disables
        // the response record and see controls before the layout below is set.
        if (currentItem.prompt != null) {
            cancelRequested = true;
            Message controlMessage1 = feedbackHandler.obtainMessage();
            Bundle controlDetails1 = new Bundle();
            controlDetails1.putStringArray("targets", new String[]{"record", "see"});
            controlDetails1.putString("type", "response");
            controlDetails1.putSerializable("state", ScriptBox.ControlState.INACTIVE);
            controlMessage1.setData(controlDetails1);
            feedbackHandler.sendMessage(controlMessage1);

            if (currentItem.prompt.equalsIgnoreCase("content")) {
                scriptBox.hideLayouts();
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) scriptBox.getLayoutParams();
                // Content prompts shrink the script box to weight 0.8, and other prompts give it
                // 1.9. Screens with an aspect ratio under 1.25 then get weight 4, and 1.25 up to
                // 1.9 get weight 3. For example, 1.5 gives 3, and 2.0 keeps 1.9.
                layoutParams.weight = 0.8f;
                scriptBox.setLayoutParams(layoutParams);
            } else {
                scriptBox.showRecordMode(currentItem.prompt);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) scriptBox.getLayoutParams();
                layoutParams.weight = 1.9f;
                scriptBox.setLayoutParams(layoutParams);

                if (aspectRatio < 1.25) {
                    // These are new params with zero height and MATCH_PARENT width, replacing the
                    // ones just set, so only the weight carries over from this branch.
                    LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            0);
                    layoutParams2.weight = 4;
                    scriptBox.setLayoutParams(layoutParams2);
                } else if (aspectRatio >= 1.25 && aspectRatio < 1.9) {
                    LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            0);
                    layoutParams2.weight = 3;
                    scriptBox.setLayoutParams(layoutParams2);
                }
            }
            // Record and see are disabled for the prompt either way. Speak is disabled too only
            // when the item has no audio.
            if (!currentItem.hasAudio) {
                Message controlMessage = controlHandler.obtainMessage();
                Bundle controlDetails = new Bundle();
                controlDetails.putStringArray("targets", new String[]{"record", "speak", "see"});
                controlDetails.putString("type", "prompt");
                controlDetails.putSerializable("state", ScriptBox.ControlState.DISABLED);
                controlDetails.putBoolean("enabled", false);
                controlMessage.setData(controlDetails);
                controlHandler.sendMessage(controlMessage);
            } else {
                Message controlMessage = controlHandler.obtainMessage();
                Bundle controlDetails = new Bundle();
                controlDetails.putStringArray("targets", new String[]{"record", "see"});
                controlDetails.putString("type", "prompt");
                controlDetails.putSerializable("state", ScriptBox.ControlState.DISABLED);
                controlDetails.putBoolean("enabled", false);
                controlMessage.setData(controlDetails);
                controlHandler.sendMessage(controlMessage);
            }

            disclaimerView.setVisibility(View.GONE);
            // The explore_panel prompt has no submit step, so the submit control is hidden.
            if (currentItem.prompt.equalsIgnoreCase("explore_panel")) {
                scriptBox.hideSubmit();
            }
        }

        if (autoPlay) {
            // While auto-play has pending answers that are not yet recorded, record is disabled on
            // both the feedback and control sides.
            if (!answers2.isEmpty() && !answerRecorded) {
                Message controlMessage = feedbackHandler.obtainMessage();
                Bundle controlDetails = new Bundle();
                controlDetails.putStringArray("targets", new String[]{"record"});
                controlDetails.putString("type", "prompt");
                controlDetails.putSerializable("state", ScriptBox.ControlState.DISABLED);
                controlDetails.putBoolean("enabled", false);
                controlMessage.setData(controlDetails);
                feedbackHandler.sendMessage(controlMessage);

                Message controlMessage2 = controlHandler.obtainMessage();
                Bundle controlDetails2 = new Bundle();
                controlDetails2.putStringArray("targets", new String[]{"record"});
                controlDetails2.putString("type", "prompt");
                controlDetails2.putSerializable("state", ScriptBox.ControlState.DISABLED);
                controlDetails2.putBoolean("enabled", false);
                controlMessage2.setData(controlDetails2);
                controlHandler.sendMessage(controlMessage2);
            }
        }

        // sketchpad toggle, the fragment is added on first use
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding only changes visibility. The sketch fragment is not removed, so reopening
                // shows the one added first. isRecording marks that it has been added.
                if (frameTwo.getVisibility() == View.VISIBLE) {
                    frameTwo.setVisibility(View.GONE);
                }else{
                    if(!isRecording) {
                        SketchPadFragment sketch = new SketchPadFragment();
                        getSupportFragmentManager()
                                .q()
                                .p(R.id.sketchpad_layout, sketch)
                                .h();
                        isRecording = true;
                    }
                    frameTwo.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    // static resources to use for effects
    static final protected int[] staticRawIds = {R.raw.static_1, R.raw.static_2, R.raw.static_3, R.raw.static_4, R.raw.static_5};
}
