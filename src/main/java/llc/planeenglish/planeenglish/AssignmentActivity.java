package llc.planeenglish.planeenglish;

import app.model.Assignment;
import app.model.BestMatch;
import app.model.ChartData;
import app.model.FacilityRecord;
import app.model.InputMode;
import app.model.ScenarioState;

import app.compass.BaseQuizFragment;
import app.compass.DigitalElementFragment;
import app.compass.MapFragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.github.chrisbanes.photoview.PhotoView;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.UUID;


import llc.planeenglish.planeenglish.Data.AndroidContentManager;
import llc.planeenglish.planeenglish.Data.AssignmentGenerator;
import llc.planeenglish.planeenglish.Data.SpeechResultHandler;
import llc.planeenglish.planeenglish.Views.ScriptBox;

import app.model.Answer;
import app.model.SpeechSettings;
import app.model.SpeechTrack;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Message;
import android.speech.tts.Voice;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import llc.planeenglish.planeenglish.Data.AppLogger;
import llc.planeenglish.planeenglish.Data.AviationGptClient;
import android.util.Base64;
import app.compass.DragDropFragment;
import app.generator.SpeechState;
import app.generator.SpokenText;
import app.scoring.ResponseScorer;
import app.model.AirportIdent;
import app.model.AirportRecord;
import app.model.DownloadState;
import app.model.FlightPlan;
import app.model.Trip;
import app.compass.MultipleChoiceFragment;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import io.github.rupinderjeet.kprogresshud.KProgressHUD;
import java.io.ObjectInputStream;
import com.android.volley.toolbox.Volley;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import android.Manifest;
import android.content.pm.PackageManager;
import android.speech.RecognitionListener;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.regex.Pattern;
import llc.planeenglish.planeenglish.Data.FileObjectStore;
import org.json.JSONArray;
import org.json.JSONObject;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.DefaultRetryPolicy;
import app.model.Navaid;
import android.app.ActivityOptions;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TableRow;
import com.google.firebase.Timestamp;
import app.model.Award;
import app.model.User;
import llc.planeenglish.planeenglish.Data.CertificateManager;
import llc.planeenglish.planeenglish.Data.ScoreProgressStyle;
import android.net.NetworkCapabilities;
import app.model.AircraftSpec;
import app.model.Airport;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import java.io.FileDescriptor;
import app.model.Category;
import app.model.Setting;
import app.compass.ClockElementFragment;
import app.compass.CompassDialogFragment;
import app.compass.MapQuizFragment;
import app.compass.ResourceElementFragment;
import app.compass.StaticMapFragment;
import app.compass.TextElementFragment;
import app.compass.TypeNumberFragment;
import app.fragments.SketchPadFragment;
import java.util.Iterator;
import llc.planeenglish.planeenglish.Data.ImageUtils;
import android.app.Dialog;
import android.util.Patterns;
import app.model.NamedCounter;
import java.util.List;
import app.model.LinkInfo;
import android.content.IntentFilter;
import android.os.Build;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import java.util.concurrent.CompletableFuture;
import android.media.AudioManager;
import android.speech.tts.UtteranceProgressListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import java.util.Arrays;
import androidx.activity.result.ActivityResultLauncher;

/**
 * As a TextToSpeech.OnInitListener, this activity is told through onInit when the speech engine
 * has finished starting. Speech calls made before that may not be handled.
 *
 * State fields of the assignment screen and the message handlers that drive speech
 * recognition, text-to-speech, timing and feedback.
 *
 * This screen plays lesson audio through text-to-speech, switches voices and callsigns per line,
 * and scores spoken answers.
 *
 * Steps through an Assignment's questions, optionally chained across assignments through chainItems.
 * Playback uses TTS and MediaPlayer, and UI changes go through Handler messages.
 *
 * Screen that steps through an assignment's items. It also receives TTS initialisation and
 * speech-result callbacks, and updates the script box, overlays and quiz fragments mainly through
 * handler messages.
 *
 * Screen that runs an assignment's questions, speaks prompts through on-device TextToSpeech or a
 * cloud "tts" function, and receives speech results through SpeechResultHandler.
 */
@SuppressWarnings("unchecked")
public class AssignmentActivity extends AppCompatActivity
        implements TextToSpeech.OnInitListener, SpeechResultHandler.SpeechCallback {

    /**
     * displayMode holds null until it is assigned, so a switch over it before then throws
     * NullPointerException.
     *
     * TEXT is used when the assignment has no airport, and MAP when its airport chart has a query.
     *
     * displayMode decides whether the info bar appears after fadeInContent.
     */
    protected enum DisplayMode {
        TEXT, MAP, GEOREFERENCED
    }

    //region Global Variables

    // Background radio static clips
    protected static final int[] STATIC_SOUND_IDS = {R.raw.static_1,
            R.raw.static_2, R.raw.static_3,
            R.raw.static_4, R.raw.static_5};
    /**
     * Static fields belong to the class, not to one activity instance. They keep their values when
     * the activity is destroyed and recreated, for as long as the process lives. Any class can
     * write activeIndex because it is public.
     */
    public static int activeIndex = 0;
    protected static int retryCount = 0;
    /**
     * This starts as a non-null record, so code that runs before any item is assigned can read its
     * fields without a null check.
     *
     * Static and shared by all instances. advanceTask compares it to currentItem by reference, not
     * by value.
     */
    public static FacilityRecord lastPlayedItem = new FacilityRecord();
    /**
     * Manager responsible for store and retrieve content
     */
    protected AndroidContentManager contentManager;
    protected ActivityResultLauncher<String> launcher;
    /**
     * Worker responsible for managing assignments.
     */
    protected AssignmentGenerator assignmentBuilder;

    /**
     * Dialog box showing the results of the assignment.
     */
    protected AlertDialog dialog;
    protected ChartData chartData;
    protected Random random;
    protected Handler audioHandler;
    /**
     * The time at which the assignment was started
     */
    protected Date startTime;
    protected Handler delayHandler;
    protected boolean busy = false;
    /**
     * Raw ArrayList and HashMap fields get no element-type check at compile time. Reads need a
     * cast, and a wrong cast fails only at runtime with ClassCastException.
     */
    protected ArrayList assignments = new ArrayList<>();
    protected Handler tutorialHandler;
    protected boolean paused = false;
    /**
     * The assignment ids belonging to each scenario of a chained flight
     */
    protected ArrayList assignmentGroups;
    protected Handler timerHandler;
    protected boolean listening;
    /**
     * The scenarios flown one after another in a chained flight
     */
    protected ArrayList answerList;
    /**
     * Toggles recording on each message. Cloud mode records to a file and platform mode starts the
     * system recognizer.
     */
    protected Handler animHandler = new Handler() {
        public void handleMessage(Message message) {
            AssignmentActivity.this.hasSpokenInput = true;
            AssignmentActivity.this.listenAllowed = false;
            // A tap during auto-play stops every playback source once and turns auto-play off.
            if (AssignmentActivity.this.autoPlay2) {
                AssignmentActivity.this.autoPlay2 = false;
                if (AssignmentActivity.this.tts != null) {
                    AssignmentActivity.this.tts.stop();
                }
                if (AssignmentActivity.this.audioPlayer != null && AssignmentActivity.this.audioPlayer.isPlaying()) {
                    AssignmentActivity.this.audioPlayer.stop();
                }
                if (AssignmentActivity.this.mainPlayer != null && AssignmentActivity.this.mainPlayer.isPlaying()) {
                    AssignmentActivity.this.mainPlayer.stop();
                }
            }
            // A second tap while listening ends the recording. Timer 2 is stopped, the end chime
            // plays and the record control goes inactive.
            if (AssignmentActivity.this.listening) {
                Message message_1 = AssignmentActivity.this.timerHandler.obtainMessage();
                Bundle bundle_1 = new Bundle();
                bundle_1.putInt("timer", 2);
                bundle_1.putInt("code", 7);
                message_1.setData(bundle_1);
                AssignmentActivity.this.timerHandler.sendMessage(message_1);
                // Volume on a log scale: 1 - ln 75 / ln 100 is about 1 - 0.9375 = 0.0625, so the
                // end-of-recording chime plays at roughly 6% volume.
                float endVolume = (float) (1.0 - Math.log(75.0) / Math.log(100.0));
                AssignmentActivity.this.playRawResource(endVolume, R.raw.speak_finished, false);
                AssignmentActivity.this.listening = false;
                Message message_3 = AssignmentActivity.this.controlHandler.obtainMessage();
                Bundle bundle_3 = new Bundle();
                bundle_3.putStringArray("targets", new String[]{"record"});
                bundle_3.putSerializable("state", ScriptBox.ControlState.INACTIVE);
                bundle_3.putString("source", "recognitionHandler: not recording");
                bundle_3.putBoolean("enabled", true);
                message_3.setData(bundle_3);
                AssignmentActivity.this.controlHandler.sendMessage(message_3);
                // The cloud path must stop and release the recorder before the file is read, or
                // the file may be incomplete. The same file name is used for writing and reading.
                if (AssignmentActivity.this.cloudAllowed && AssignmentActivity.this.preferences.getBoolean(AssignmentActivity.this.getString(R.string.PREF_SPEECH_RECOGNITION_CLOUD), false)) {
                    FileInputStream in = null;
                    try {
                        if (AssignmentActivity.this.audioRecorder != null) {
                            AssignmentActivity.this.audioRecorder.stop();
                            AssignmentActivity.this.audioRecorder.release();
                            AssignmentActivity.this.audioRecorder = null;
                        }
                        File file = new File(AssignmentActivity.this.getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath() + File.separator + SPEECH_RECORDING_FILENAME);
                        // The buffer is sized from the file length cast to int, and the file is
                        // read with a single read call.
                        byte[] bytes = new byte[(int) file.length()];
                        in = new FileInputStream(file);
                        in.read(bytes);
                        String recognized = new String(Base64.encode(bytes, Base64.NO_WRAP));
                        ArrayList spokenCategories = new ArrayList();
                        try {
                            for (Object category : AssignmentActivity.this.currentItem.categories) {
                                spokenCategories.add(SpeechState.engine.render((String[]) category, FacilityRecord.TextVariant.SPOKEN));
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        // Hands the encoded audio and every category's spoken form to the deferred
                        // step. A category that fails to compose stops the loop, and only the
                        // forms composed before it are passed on.
                        AssignmentActivity.this.recognizeSpeech(recognized, spokenCategories, AssignmentActivity.this.recognitionResultHandler);
                        try {
                            in.close();
                            return;
                        } catch (Exception closeException) {
                            return;
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        try {
                            if (in != null) {
                                in.close();
                                return;
                            }
                            return;
                        } catch (Exception closeException) {
                            return;
                        }
                    } catch (Throwable throwable) {
                        try {
                            if (in != null) {
                                in.close();
                            }
                        } catch (Exception closeException) {
                        }
                        throw throwable;
                    }
                } else {
                    // Local recognition results arrive later through the recognizer callback, not
                    // here.
                    AssignmentActivity.this.speechRecognizer.stopListening();
                    return;
                }
            } else {
                // The first tap starts recording. Timer 2 is started (code 6) and all response
                // controls are disabled until a result comes back.
                Message message_6 = AssignmentActivity.this.timerHandler.obtainMessage();
                Bundle bundle_7 = new Bundle();
                bundle_7.putInt("timer", 2);
                bundle_7.putInt("code", 6);
                message_6.setData(bundle_7);
                AssignmentActivity.this.timerHandler.sendMessage(message_6);
                // Listening stays false when an answer is already recorded and retries are not
                // allowed, but recording still starts below.
                if (AssignmentActivity.this.answerRecorded && !AssignmentActivity.this.backgroundScenarios.isEmpty() && !AssignmentActivity.this.allowRetry) {
                    AssignmentActivity.this.listening = false;
                } else {
                    AssignmentActivity.this.listening = true;
                }
                Message message_8 = AssignmentActivity.this.feedbackHandler.obtainMessage();
                Bundle bundle_8 = new Bundle();
                bundle_8.putStringArray("targets", new String[]{"record", "see", "feedback", "next"});
                bundle_8.putString("type", "response");
                bundle_8.putSerializable("state", ScriptBox.ControlState.INACTIVE);
                message_8.setData(bundle_8);
                AssignmentActivity.this.feedbackHandler.sendMessage(message_8);
                try {
                    float endVolume = (float) (1.0 - Math.log(75.0) / Math.log(100.0));
                    AssignmentActivity.this.playRawResource(endVolume, R.raw.speak_started, false);
                    if (AssignmentActivity.this.cloudAllowed && AssignmentActivity.this.preferences.getBoolean(AssignmentActivity.this.getString(R.string.PREF_SPEECH_RECOGNITION_CLOUD), false)) {
                        // Microphone source, 3GPP container and AMR narrowband encoder, matching
                        // the .3gp file name.
                        AssignmentActivity.this.audioRecorder = new MediaRecorder();
                        AssignmentActivity.this.audioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        AssignmentActivity.this.audioRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                        AssignmentActivity.this.audioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                        AssignmentActivity.this.audioRecorder.setOutputFile(new File(AssignmentActivity.this.getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath() + File.separator + SPEECH_RECORDING_FILENAME));
                        try {
                            // Stamps the start time that the result handler uses to compute the
                            // response duration.
                            AssignmentActivity.this.currentItem.createdAt = System.currentTimeMillis();
                            AssignmentActivity.this.currentItem.endTime = AssignmentActivity.this.currentItem.createdAt;
                        } catch (Exception exception) {
                        }
                        try {
                            AssignmentActivity.this.audioRecorder.prepare();
                            AssignmentActivity.this.audioRecorder.start();
                        } catch (IllegalStateException illegalState) {
                            illegalState.printStackTrace();
                        } catch (IOException ioException) {
                            ioException.printStackTrace();
                        }
                    } else {
                        // Static, so the mode is shared by every instance of this screen.
                        AssignmentActivity.recognizerMode = 1;
                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        // Both silence limits are 5000 ms, so the recognizer waits 5 seconds of
                        // silence before ending.
                        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, new Long(5000L));
                        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, new Long(5000L));
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.ENGLISH);
                        AssignmentActivity.this.currentItem.createdAt = System.currentTimeMillis();
                        AssignmentActivity.this.currentItem.endTime = AssignmentActivity.this.currentItem.createdAt;
                        AssignmentActivity.this.speechRecognizer.startListening(intent);
                    }
                } catch (Exception exception) {
                    FirebaseCrashlytics.getInstance().setCustomKey("SPEECH_ERROR", "speechRecognizer: onInit");
                    FirebaseCrashlytics.getInstance().recordException(exception);
                    exception.printStackTrace();
                    Toast.makeText(AssignmentActivity.this.context, AssignmentActivity.this.getString(R.string.error_speech_recognition_general), Toast.LENGTH_LONG).show();
                }
                Message message_9 = AssignmentActivity.this.controlHandler.obtainMessage();
                Bundle bundle_9 = new Bundle();
                bundle_9.putStringArray("targets", new String[]{"record"});
                bundle_9.putSerializable("state", ScriptBox.ControlState.ACTIVE);
                bundle_9.putString("source", "recognitionHandler: recording");
                bundle_9.putBoolean("enabled", true);
                message_9.setData(bundle_9);
                AssignmentActivity.this.controlHandler.sendMessage(message_9);
            }
        }
    };
    protected boolean answered = false;
    protected Handler feedbackHandler;
    protected boolean finished;
    protected String currentText;
    protected boolean hasRecording;
    protected UUID sessionId;
    /**
     * Flag indicating that comprehension performance was measured for the
     * current assignment attempt.
     */
    protected boolean answerRecorded;
    /**
     * Flag that indicates the activity should terminate
     */
    protected boolean exitRequested;
    protected BaseQuizFragment activeTask;
    protected boolean autoAdvance;
    protected BaseQuizFragment defaultFragment;
    protected boolean isMuted;
    protected DigitalElementFragment avionicsView;
    protected KProgressHUD progressHud;
    protected RelativeLayout rootLayout;
    /**
     * A scripting component that controls the data being displayed in the view
     */
    protected ScriptBox scriptBox;
    protected InputMode assignmentDetails = InputMode.VOICE;
    protected LinearLayout contentLayout;
    /**
     * The data item currently being displayed and spoken
     */
    protected FacilityRecord currentItem;
    protected FacilityRecord cachedItems;
    protected UUID sessionUuid;
    protected AlertDialog alertDialog;
    /**
     * Flag indiciating the type of display being drawn on the view.
     */
    protected DisplayMode displayMode;
    protected ImageView compassImage;
    protected BestMatch bestMatch;
    protected float pitch;
    protected TextView answerText;
    protected LinearLayout bannerBar;
    public ArrayList finishedQuestions;
    protected FrameLayout mapContainer;
    protected LinearLayout altitudeLayout;
    protected LinearLayout headingLayout;
    protected FacilityRecord resumeItem;
    protected LinearLayout atisLayout;
    protected ScenarioState activeGame;
    protected LinearLayout bottomPanel;
    protected TextView airportView;
    protected long lastResponseTime = 0L;
    protected LinearLayout infoBar;
    protected TextView disclaimerView;
    protected TextView bannerView;
    protected TextView altitudeText;
    protected TextView callSignView;
    protected TextView callSignShortView;
    protected TextView answerText2;
    protected TextView answerText3;
    /**
     * The time in milliseconds at which the assignment was started
     */
    protected long startTimeMillis;
    protected TextView headingText;
    private SpeechResultHandler speechResultHandler;
    protected TextView footerTextView;
    protected MediaPlayer mainPlayer;
    protected TextView atisView;
    protected MediaPlayer audioPlayer;
    /**
     * Maps item index to the first rendered result bitmap for that item.
     */
    protected HashMap resultBitmaps = new HashMap<Integer, Bitmap>();
    protected Button actionButton;
    protected TextToSpeech tts;
    protected Button continueButton;
    protected Activity activity;
    protected RequestQueue requestQueue;
    protected Button autoPlayButton;
    protected MapFragment mapFragment;
    protected Bundle savedState;
    /**
     * Crossbar for holding the current context.
     */
    protected Context context;
    protected TtsProgressListener utteranceListener;
    protected MapFragment feedbackView;
    /**
     * Access to shared preferences
     */
    protected SharedPreferences preferences;
    protected SpeechRecognizer speechRecognizer;
    protected PhotoView chartImageView;
    protected MediaRecorder audioRecorder;
    protected FacilityRecord previousItem;
    /**
     * Unlike the colour constants, textSize is not final, so it can change after it starts at 75.
     *
     * The font size used for rendering and displaying text
     */
    protected int textSize = 75;
    /**
     * Color.parseColor with six hex digits sets alpha to fully opaque. So "#FFFFFF" gives
     * 0xFFFFFFFF and "#BEE7EF" gives 0xFFBEE7EF.
     *
     * The color white used for text and shapes on the screen
     */
    protected final int whiteColor = Color.parseColor("#FFFFFF");
    /**
     * The light blue color used to style elements on the screen with light
     * accents
     */
    protected final int lightBlueColor = Color.parseColor("#BEE7EF");
    protected final int accentColor = 3;
    protected int highlightColor;
    protected final double decayRate = 0.008;
    protected double minimumRatio;
    protected ArrayList missedKeys = new ArrayList<Answer>();
    protected HashSet missedWords = new HashSet<>();
    /**
     * The grades recorded in the assignment, including accuracy, rate, delay and verbosity; a
     * chained flight adds each leg's grades to them, so they start at 0.
     */
    protected Double[] assignmentGrades = {0d, 0d, 0d, 0d};
    protected int interruptionCount = 0;
    protected int answerCount = 0;
    protected int feedbackLevel = 0;
    public static int errorCount;
    protected int bestScore = -1;
    protected int stepIndex = 0;
    protected int atisRepeatCount = 0;
    protected InputMode inputMode;
    protected int nextIndex = 0;
    protected boolean firstRun = true;
    protected int responseCount = 0;
    protected int attemptCount = 0;
    protected boolean allowRetry = false;
    protected boolean dialogShown;
    protected boolean autoPlay;
    protected boolean elementCompleted = false;
    protected int currentQuestion;
    protected boolean delayRunning = false;
    protected double aspectRatio = 0.0;
    protected boolean audioEnabled = false;
    protected boolean cloudSpeechEnabled = false;
    protected double delayValue = 0.0;
    protected boolean verbalFeedbackGiven = false;
    protected boolean pageReady;
    protected boolean atisPending = false;
    protected double elapsedSeconds = 0.0;
    protected int finishedCount;
    protected boolean hasSpokenInput;
    protected boolean expectSpokenResponses = false;
    protected int snackbarCount;
    protected String bestMatchText = "";
    protected boolean isRecording = false;
    protected ArrayList acceptedWords = new ArrayList<Answer>();
    protected boolean cloudAllowed = true;
    protected boolean hasTutorial = false;
    protected int atisCount;
    protected boolean atisHasBeenHeard;
    protected int maxScore;
    protected boolean requiredCorrectAnswer;
    protected boolean wasForced;
    protected int columnCount = 0;
    protected int rowCount;
    /**
     * The index of the scenario currently flown in a chained flight
     */
    protected int lessonIndex = 0;
    protected boolean showFeedback;
    protected boolean showBanner;
    public String userForDatabase;
    protected boolean classroomActive;
    protected int firstAttempts = 0;
    protected int errorToDisplay;
    protected String nextAssignment;
    protected String startAssignment;
    /**
     * Maps item index to the best matched response text, which is later sent with feedback
     * requests.
     */
    protected HashMap itemMap = new HashMap<Integer, String>();
    /**
     * voiceMap, handler, advanceTask, answerHandler, controlHandler and textHandler have no access
     * modifier. Classes in the same package can read and replace them.
     */
    HashMap voiceMap = new HashMap<>();
    protected HashMap answerGroupsMap;
    protected HashMap conversionMap;
    protected HashSet checkedSet;
    protected ArrayList recentQuestions;
    protected ArrayList lastAnswers;
    protected HashMap progressRecords;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity,
     * which is the main thread, so every handler here runs on the UI thread.
     */
    Handler handler = new Handler();
    Runnable advanceTask = new Runnable() {
        public void run() {
            try {
                // When audio is enabled this never returns and the code 1 message is always
                // posted. Otherwise it posts only for an unfinished item with no categories that
                // is either the same object as lastPlayedItem (compared by reference) or not
                // chained. A null currentItem throws and ends in the catch below.
                if ((AssignmentActivity.this.finished || !AssignmentActivity.this.currentItem.categories.isEmpty() || AssignmentActivity.lastPlayedItem != AssignmentActivity.this.currentItem) && ((AssignmentActivity.this.finished || !AssignmentActivity.this.currentItem.categories.isEmpty() || AssignmentActivity.this.chained) && !AssignmentActivity.this.audioEnabled)) {
                    return;
                }
                Message message = AssignmentActivity.this.commandHandler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putInt("code", 1);
                message.setData(bundle);
                AssignmentActivity.this.commandHandler.sendMessage(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    Handler answerHandler;
    Handler controlHandler;
    Handler textHandler;
    /**
     * These handlers are private, so subclasses cannot reach them, unlike the protected fields
     * above.
     *
     * Plays the current prompt, using step audio files, the local speech engine or requestSpeech,
     * depending on the item and settings.
     */
    private Handler errorHandler = new Handler() {
        public void handleMessage(Message message) {
            Bundle bundle = message.getData();
            // Code 9 turns spoken-response mode on, and nothing in this handler turns it off
            // again.
            if (bundle.getInt("code") == 9) {
                AssignmentActivity.this.expectSpokenResponses = true;
            }
            // Plays the prompt only when the audio mode is off, and during auto-play only once
            // spoken responses are expected.
            if (!AssignmentActivity.this.audioEnabled && (!AssignmentActivity.this.autoPlay2 || AssignmentActivity.this.expectSpokenResponses)) {
                if (AssignmentActivity.this.tts != null && AssignmentActivity.this.tts.isSpeaking() && !AssignmentActivity.this.autoPlay2) {
                    AssignmentActivity.this.tts.stop();
                }
                // If prompt audio is already playing outside auto-play, this tap only stops it;
                // nothing is replayed.
                if (AssignmentActivity.this.audioPlayer != null && AssignmentActivity.this.audioPlayer.isPlaying() && !AssignmentActivity.this.autoPlay2) {
                    AssignmentActivity.this.audioPlayer.stop();
                    if (AssignmentActivity.this.mainPlayer != null && AssignmentActivity.this.mainPlayer.isPlaying()) {
                        AssignmentActivity.this.mainPlayer.stop();
                    }
                } else {
                    if (AssignmentActivity.this.mainPlayer != null && AssignmentActivity.this.mainPlayer.isPlaying()) {
                        AssignmentActivity.this.mainPlayer.stop();
                    }
                    // With dynamic ATC voices on, the voice is picked by the current speaking
                    // entity; otherwise the "ATC Default" voice is used. Errors from a missing
                    // entry are printed and the current voice is kept.
                    if (AssignmentActivity.this.voiceMap != null && AssignmentActivity.this.preferences.getBoolean(AssignmentActivity.this.getString(R.string.PREF_DYNAMIC_ATC_VOICE_KEY), false)) {
                        try {
                            AssignmentActivity.this.tts.setVoice((Voice) AssignmentActivity.this.voiceMap.get(AssignmentActivity.this.currentEntity));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            AssignmentActivity.this.tts.setVoice((Voice) AssignmentActivity.this.voiceMap.get("ATC Default"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (!AssignmentActivity.this.cloudSpeechEnabled && AssignmentActivity.this.tts != null && AssignmentActivity.this.currentItem != null && AssignmentActivity.this.currentItem.voiceChoice != null) {
                        String selectedVoice = "";
                        AssignmentActivity.this.getVoiceMap();
                        // An alternate label is chosen only if voiceMap2 contains it. The voice
                        // name it maps to is then looked up among the engine's installed voices.
                        if (AssignmentActivity.this.currentItem.voiceChoice.equalsIgnoreCase("alternate2") && AssignmentActivity.this.voiceMap2.containsKey("American Male")) {
                            selectedVoice = "American Male";
                        }
                        if (AssignmentActivity.this.currentItem.voiceChoice.equalsIgnoreCase("alternate3") && AssignmentActivity.this.voiceMap2.containsKey("British Male")) {
                            selectedVoice = "British Male";
                        }
                        if (AssignmentActivity.this.currentItem.voiceChoice.equalsIgnoreCase("alternate4") && AssignmentActivity.this.voiceMap2.containsKey("Australian Male")) {
                            selectedVoice = "Australian Male";
                        }
                        for (Object entryObject : AssignmentActivity.this.voiceMap2.entrySet()) {
                            Map.Entry entry = (Map.Entry) entryObject;
                            if (((String) entry.getKey()).toLowerCase().equalsIgnoreCase(selectedVoice)) {
                                String voiceName = (String) entry.getValue();
                                for (Voice voice : AssignmentActivity.this.tts.getVoices()) {
                                    if (voice.getName().equalsIgnoreCase(voiceName)) {
                                        AssignmentActivity.this.tts.setVoice(voice);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // Prompt playback requires an assignment and an item with audio. Timer 1 is
                    // started (code 8) before playback begins.
                    if (AssignmentActivity.this.assignment != null && AssignmentActivity.this.currentItem.hasAudio) {
                        Message message_2 = AssignmentActivity.this.timerHandler.obtainMessage();
                        Bundle bundle_2 = new Bundle();
                        bundle_2.putInt("code", 8);
                        bundle_2.putInt("timer", 1);
                        message_2.setData(bundle_2);
                        AssignmentActivity.this.timerHandler.sendMessage(message_2);
                        if (AssignmentActivity.this.contentManager.getContent().source != null && AssignmentActivity.this.currentItem.steps != null && AssignmentActivity.this.currentItem.steps.length > 0) {
                            // Stays -1 when the effects setting is neither "full" nor "minimal".
                            // "full" gives 1 - ln 50 / ln 100, about 0.15, and "minimal" about
                            // 0.0625, so "full" is the louder of the two.
                            float endVolume = -1.0f;
                            String string = AssignmentActivity.this.preferences.getString(AssignmentActivity.this.getString(R.string.PREF_ATC_EFFECTS_KEY), AssignmentActivity.this.getString(R.string.PREF_ATC_EFFECTS_DEFAULT));
                            if (string.equals("full")) {
                                endVolume = (float) (1.0 - Math.log(50.0) / Math.log(100.0));
                            } else if (string.equals("minimal")) {
                                endVolume = (float) (1.0 - Math.log(75.0) / Math.log(100.0));
                            }
                            int counter = 0;
                            ArrayList<String> stepPaths = new ArrayList<>();
                            // Every step file is played in array order, with the path built as
                            // "<audio directory>/<step>".
                            while (counter < AssignmentActivity.this.currentItem.steps.length) {
                                stepPaths.add(String.format("%s/%s", new Object[]{AssignmentActivity.this.contentManager.getContent().source, AssignmentActivity.this.currentItem.steps[counter]}));
                                counter++;
                            }
                            AssignmentActivity.this.playStepFiles(endVolume, stepPaths, 0);
                        } else if (AssignmentActivity.this.assignment.hasMember(PlaneEnglish.contentManager.getContent().getGroup("BASICS")) && !AssignmentActivity.this.currentItem.hasAudio) {
                            String spoken = SpeechState.engine.render((String[]) AssignmentActivity.this.currentItem.categories.get(0), FacilityRecord.TextVariant.SPOKEN);
                            if (AssignmentActivity.this.currentItem.textVariant != null && (AssignmentActivity.this.currentItem.textVariant.toString().equals("CLOCK_NUMBERED") || AssignmentActivity.this.currentItem.textVariant.toString().equals("CLOCK"))) {
                                if (spoken.contains("One One")) {
                                    spoken = spoken.replace("One One", "eleven");
                                }
                                if (spoken.contains("One Two")) {
                                    spoken = spoken.replace("One Two", "twelve");
                                }
                                if (spoken.contains("One Zero")) {
                                    spoken = spoken.replace("One Zero", "ten");
                                }
                            }
                            if (AssignmentActivity.this.tts != null && !AssignmentActivity.this.cloudSpeechEnabled) {
                                try {
                                    AssignmentActivity.this.tts.speak(spoken, 0, AssignmentActivity.this.savedState, spoken);
                                } catch (Exception e) {
                                    AssignmentActivity.this.requestSpeech(spoken, true, (String) null, spoken);
                                }
                            } else {
                                AssignmentActivity.this.requestSpeech(spoken, true, (String) null, spoken);
                            }
                        } else if (AssignmentActivity.this.currentItem.options != null && AssignmentActivity.this.currentItem.videos == null && !AssignmentActivity.this.hasTutorial) {
                            String pronounced = SpeechState.engine.render(AssignmentActivity.this.currentItem.options, FacilityRecord.TextVariant.PRONUNCIATION);
                            // Every occurrence of "Wind" is respelled "wInd". This applies only to
                            // the PRONUNCIATION text given to the speech engine.
                            if (pronounced.contains("Wind")) {
                                pronounced = pronounced.replace("Wind", "wInd");
                            }
                            // After verbal feedback has been given, the instruction is sent to the
                            // aviation client for a response instead of being read out.
                            if (AssignmentActivity.this.verbalFeedbackGiven && AssignmentActivity.this.preferences.getBoolean(AssignmentActivity.this.context.getString(R.string.PREF_VERBAL_FEEDBACK), false) && AssignmentActivity.this.currentItem.hasAudio && (AssignmentActivity.this.feedbackLevel == 1 || (AssignmentActivity.this.atisPending && AssignmentActivity.this.feedbackLevel == 0))) {
                                Message message_9 = AssignmentActivity.this.feedbackHandler.obtainMessage();
                                Bundle bundle_9 = new Bundle();
                                bundle_9.putStringArray("targets", new String[]{"speak"});
                                bundle_9.putSerializable("state", ScriptBox.ControlState.ACTIVE);
                                bundle_9.putBoolean("enabled", true);
                                message_9.setData(bundle_9);
                                AssignmentActivity.this.controlHandler.sendMessage(message_9);
                                String instruction = SpeechState.engine.render(AssignmentActivity.this.currentItem.options, FacilityRecord.TextVariant.SPOKEN);
                                AviationGptClient client = new AviationGptClient();
                                client.requestInstructionResponse(instruction, (AssignmentActivity) AssignmentActivity.this, AssignmentActivity.this.currentIndex, AssignmentActivity.this.currentItem.entries, AssignmentActivity.this.preferences.getString(AssignmentActivity.this.getString(R.string.PREF_CHOSEN_FEEDBACK_TYPE), "Friendly"), AssignmentActivity.this.currentItem.ref);
                            } else if (AssignmentActivity.this.currentUtterance == null || AssignmentActivity.this.currentUtterance.isEmpty()) {
                                if (AssignmentActivity.this.tts != null && !AssignmentActivity.this.cloudSpeechEnabled) {
                                    try {
                                        // Queue mode 0 flushes anything still queued. The text
                                        // doubles as the utterance id.
                                        AssignmentActivity.this.tts.speak(pronounced, 0, AssignmentActivity.this.savedState, pronounced);
                                    } catch (Exception e) {
                                        // Falls back to requestSpeech if the local engine throws.
                                        // The same fallback is used when the engine is missing or
                                        // cloud speech is on.
                                        AssignmentActivity.this.requestSpeech(pronounced, true, (String) null, pronounced);
                                    }
                                } else {
                                    AssignmentActivity.this.requestSpeech(pronounced, true, (String) null, pronounced);
                                }
                            }
                        } else if (AssignmentActivity.this.currentItem.videos != null && !AssignmentActivity.this.hasTutorial) {
                            String pronounced = SpeechState.engine.render(AssignmentActivity.this.currentItem.videos, FacilityRecord.TextVariant.PRONUNCIATION);
                            // The same hour merge as in the feedback path. The replacements are
                            // case-sensitive and only match the capitalized "One One", "One Two"
                            // and "One Zero".
                            if (AssignmentActivity.this.currentItem.textVariant != null && (AssignmentActivity.this.currentItem.textVariant.toString().equals("CLOCK_NUMBERED") || AssignmentActivity.this.currentItem.textVariant.toString().equals("CLOCK") || AssignmentActivity.this.currentItem.textVariant.toString().equals("INTERACTIVE_PLANES"))) {
                                if (pronounced.contains("One One")) {
                                    pronounced = pronounced.replace("One One", "eleven");
                                }
                                if (pronounced.contains("One Two")) {
                                    pronounced = pronounced.replace("One Two", "twelve");
                                }
                                if (pronounced.contains("One Zero")) {
                                    pronounced = pronounced.replace("One Zero", "ten");
                                }
                            }
                            if (AssignmentActivity.this.tts != null && !AssignmentActivity.this.cloudSpeechEnabled) {
                                try {
                                    AssignmentActivity.this.tts.speak(pronounced, 0, AssignmentActivity.this.savedState, pronounced);
                                } catch (Exception e) {
                                    AssignmentActivity.this.requestSpeech(pronounced, true, (String) null, pronounced);
                                }
                            } else {
                                AssignmentActivity.this.requestSpeech(pronounced, true, (String) null, pronounced);
                            }
                        }
                    }
                }
                // Speaks a pending feedback utterance for items without prompt audio, under the
                // same preference and feedback-level rule used for requesting it.
                if (!AssignmentActivity.this.currentItem.hasAudio && AssignmentActivity.this.currentUtterance != null && !AssignmentActivity.this.currentUtterance.isEmpty() && AssignmentActivity.this.preferences.getBoolean(AssignmentActivity.this.context.getString(R.string.PREF_VERBAL_FEEDBACK), false) && (AssignmentActivity.this.feedbackLevel == 1 || (AssignmentActivity.this.atisPending && AssignmentActivity.this.feedbackLevel == 0))) {
                    Message message_12 = AssignmentActivity.this.feedbackHandler.obtainMessage();
                    Bundle bundle_12 = new Bundle();
                    bundle_12.putStringArray("targets", new String[]{"speak"});
                    bundle_12.putSerializable("state", ScriptBox.ControlState.ACTIVE);
                    bundle_12.putBoolean("enabled", true);
                    message_12.setData(bundle_12);
                    AssignmentActivity.this.controlHandler.sendMessage(message_12);
                    if (AssignmentActivity.this.tts != null && !AssignmentActivity.this.cloudSpeechEnabled) {
                        try {
                            AssignmentActivity.this.tts.speak(AssignmentActivity.this.currentUtterance, 0, AssignmentActivity.this.savedState, AssignmentActivity.this.currentUtterance);
                        } catch (Exception e) {
                            AssignmentActivity.this.requestSpeech(AssignmentActivity.this.currentUtterance, true, (String) null, AssignmentActivity.this.currentUtterance);
                        }
                    } else {
                        AssignmentActivity.this.requestSpeech(AssignmentActivity.this.currentUtterance, true, (String) null, AssignmentActivity.this.currentUtterance);
                    }
                }
            }
        }
    };
    private Handler promptHandler;
    private Handler progressHandler;
    private Handler retryHandler;
    private Handler resumeHandler;
    /**
     * The recorder writes this file and the stop path reads it back, so both must use the same
     * name and directory.
     */
    private static final String SPEECH_RECORDING_FILENAME = "current_dialog_speech.3gp";
    /**
     * Set to 1 when the platform recognizer is started; it is static, so every instance shares it.
     */
    public static int recognizerMode = 0;
    protected ActivityResultLauncher<String> alertDialogBuilder;
    protected String defaultPrompt;
    /**
     * Metadata that describes the assignment to complete.
     */
    protected Assignment assignment;
    protected ArrayList avionicsPanels;
    public ArrayList dataList;
    protected Assignment activeLesson;
    protected LinearLayout footerLayout;
    protected Set voices;
    protected final int primaryColor = 2;
    protected final double delaySeconds = 130.0;
    protected ArrayList chainItems = new ArrayList<>();
    protected int countTwo = 0;
    protected int countFour = 0;
    protected int countFive = 0;
    protected int countSix = 0;
    /**
     * Flag set when several scenarios are flown one after another
     */
    protected boolean chained = false;
    /**
     * In chained mode, the index into chainItems of the item on screen. advance appends to chainItems
     * only when this equals its last index.
     */
    protected int chainIndex = -1;
    protected boolean autoPlay2 = false;
    protected int attempts = -1;
    protected boolean answered2 = false;
    protected int avionicsPhase = -1;
    protected boolean hasCustomVoice = false;
    protected String currentUtterance = "";
    protected ArrayList attemptLog = new ArrayList<>();
    protected boolean listenAllowed = true;
    protected boolean isAnswerCorrect = false;
    protected boolean cancelRequested = false;
    public String recognizedText = "";
    /**
     * Stays -1 until the first item is shown, and is sent as "current_element" in that state too.
     */
    protected int currentIndex = -1;
    /**
     * Matches the fallback key used for voiceMap lookups when dynamic voices are off.
     */
    protected String currentEntity = "ATC Default";
    HashMap voiceMap2 = new HashMap<>();
    protected llc.planeenglish.planeenglish.Data.CertificateManager.WingsCreditStatus creditStatus = llc.planeenglish.planeenglish.Data.CertificateManager.WingsCreditStatus.WINGS_CREDIT_NOT_APPLICABLE;
    protected HashMap backgroundScenarios = new HashMap<Integer, ArrayList>();
    /**
     * Answer of the certificate request (showCertificateDialog): on success the returned
     * certificates are saved as achievements. Either way the results dialog follows.
     */
    Handler certificateHandler = new Handler() {
        public void handleMessage(Message message) {
            Bundle bundle = message.getData();
            if (AssignmentActivity.this.progressHud != null && AssignmentActivity.this.progressHud.isShowing()) {
                AssignmentActivity.this.progressHud.dismiss();
            }
            if (bundle.getBoolean("success")) {
                for (Object award : (List) bundle.getSerializable("certificates")) {
                    AssignmentActivity.this.certificateManager.saveAchievement((Award) award);
                }
            } else {
                Snackbar.make(AssignmentActivity.this.scriptBox, AssignmentActivity.this.getString(R.string.achievement_email_failure), Snackbar.LENGTH_LONG).show();
            }
            AssignmentActivity.this.showResultsDialog();
        }
    };
    /**
     * Answer of the WINGS credit request (showWingsEmailDialog, state 2): success, a credit already
     * claimed (its award then gets today's end date), or the server's code. Then the results
     * dialog.
     */
    Handler wingsCreditHandler = new Handler() {
        public void handleMessage(Message message) {
            Bundle bundle = message.getData();
            if (AssignmentActivity.this.progressHud != null && AssignmentActivity.this.progressHud.isShowing()) {
                AssignmentActivity.this.progressHud.dismiss();
            }
            if (bundle.getBoolean("success")) {
                Snackbar.make(AssignmentActivity.this.scriptBox, AssignmentActivity.this.getString(R.string.wings_certificate_request_success), Snackbar.LENGTH_LONG).show();
            } else {
                String errorCode = bundle.getString("code");
                if (errorCode != null && errorCode.contains("WINGS credit already claimed for")) {
                    Snackbar.make(AssignmentActivity.this.scriptBox, AssignmentActivity.this.getString(R.string.wings_certificate_request_failure_already_claimed), Snackbar.LENGTH_LONG).show();
                    try {
                        Award award = (Award) bundle.getSerializable("achievement");
                        award.setEndDate(Calendar.getInstance().getTime());
                        AssignmentActivity.this.certificateManager.saveAchievement(award);
                    } catch (Exception e) {
                    }
                } else {
                    Snackbar.make(AssignmentActivity.this.scriptBox, String.format(AssignmentActivity.this.getString(R.string.wings_certificate_request_failure_generic), errorCode), Snackbar.LENGTH_LONG).show();
                }
            }
            AssignmentActivity.this.showResultsDialog();
        }
    };
    /**
     * Answers of the exercise screens: 5 the map type (background colour), 7 and 8 an answer with
     * its response order, kept for Submit (submitHandler), which turns active, 10 the panel's own
     * submit, 11 a map bitmap with its rotation to show over the chart, or hide_image to hide it.
     */
    Handler exerciseHandler = new Handler() {
        public void handleMessage(Message message) {
            Bundle bundle = message.getData();
            switch (bundle.getInt("code")) {
                case 5:
                    AssignmentActivity.this.applyBackgroundColor(bundle.getString("map"));
                    break;
                case 7:
                case 8:
                    AssignmentActivity.this.recognizedText = bundle.getString("answer");
                    AssignmentActivity.this.dataList = (ArrayList) bundle.getSerializable("responseOrder");
                    // An explore item has no submit step: its tap is graded at once.
                    if ("explore_panel".equalsIgnoreCase(AssignmentActivity.this.currentItem.prompt)) {
                        AssignmentActivity.this.submitHandler.sendEmptyMessage(0);
                    } else {
                        AssignmentActivity.this.scriptBox.enableSubmit();
                    }
                    break;
                case 10:
                    AssignmentActivity.this.submitHandler.sendEmptyMessage(0);
                    break;
                case 11:
                    if (bundle.getBoolean("hide_image")) {
                        AssignmentActivity.this.chartImageView.setVisibility(View.GONE);
                    } else {
                        AssignmentActivity.this.chartImageView.setImageBitmap((Bitmap) bundle.getParcelable("bitmap_image"));
                        AssignmentActivity.this.chartImageView.setRotation(bundle.getInt("rotation"));
                        AssignmentActivity.this.chartImageView.setVisibility(View.VISIBLE);
                        AssignmentActivity.this.applyBackgroundColor(bundle.getString("map"));
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Dispatches screen commands by "code": 1 advances, 2 refreshes the current element, 3 shows
     * help, 4 shows feedback, 6 goes back, 8 refreshes the lesson view and 12 shows a prompt.
     * Other codes are ignored.
     */
    private Handler commandHandler = new Handler() {
        public void handleMessage(Message message) {
            Bundle bundle = message.getData();
            switch (bundle.getInt("code")) {
                case 1:
                    try {
                        // Cleared before advancing, so the delay counts as over even if the
                        // advance throws.
                        AssignmentActivity.this.delayRunning = false;
                        if (AssignmentActivity.this.audioEnabled) {
                            AssignmentActivity.this.advance();
                            AssignmentActivity.this.showAutoPlayDialog();
                        } else {
                            if (AssignmentActivity.this.mainPlayer != null && AssignmentActivity.this.mainPlayer.isPlaying()) {
                                AssignmentActivity.this.mainPlayer.stop();
                            }
                            // Published items are forwarded to the next item instead of advancing
                            // inside this assignment.
                            if (AssignmentActivity.this.currentItem.published) {
                                AssignmentActivity.this.resetLesson();
                            } else {
                                AssignmentActivity.this.advance();
                            }
                        }
                        break;
                    } catch (Exception e) {
                        break;
                    }
                case 3:
                    // Help needs at least one expected category; otherwise a short snackbar is
                    // shown (-1 is the short duration).
                    if (AssignmentActivity.this.currentItem != null && AssignmentActivity.this.currentItem.categories != null && !AssignmentActivity.this.currentItem.categories.isEmpty()) {
                        AssignmentActivity.this.launchHelp(AssignmentActivity.this.currentItem);
                    } else {
                        Snackbar.make(AssignmentActivity.this.scriptBox, AssignmentActivity.this.getString(R.string.no_help_dialog), Snackbar.LENGTH_SHORT).show();
                    }
                    break;
                case 4:
                    // Marks the item finished before the feedback is shown, whether or not any
                    // missed words exist.
                    AssignmentActivity.this.finished = true;
                    // For clock-style items the recognizer can split an hour into two missed
                    // entries. Only the first two entries are merged into one ("one one" becomes
                    // "eleven", "one two" becomes "twelve", "one zero" becomes "ten"). The size
                    // check guards get(1), and after a merge the first condition fails, so get(1)
                    // is not reached again.
                    if (AssignmentActivity.this.missedKeys != null && AssignmentActivity.this.missedKeys.size() > 1 && AssignmentActivity.this.currentItem.textVariant != null && (AssignmentActivity.this.currentItem.textVariant.toString().equals("CLOCK_NUMBERED") || AssignmentActivity.this.currentItem.textVariant.toString().equals("CLOCK") || AssignmentActivity.this.currentItem.textVariant.toString().equals("INTERACTIVE_PLANES"))) {
                        if (((Answer) AssignmentActivity.this.missedKeys.get(0)).text.equalsIgnoreCase("one") && ((Answer) AssignmentActivity.this.missedKeys.get(1)).text.equalsIgnoreCase("one")) {
                            AssignmentActivity.this.missedKeys.remove(0);
                            ((Answer) AssignmentActivity.this.missedKeys.get(0)).text = "eleven";
                        }
                        if (((Answer) AssignmentActivity.this.missedKeys.get(0)).text.equalsIgnoreCase("one") && ((Answer) AssignmentActivity.this.missedKeys.get(1)).text.equalsIgnoreCase("two")) {
                            AssignmentActivity.this.missedKeys.remove(0);
                            ((Answer) AssignmentActivity.this.missedKeys.get(0)).text = "twelve";
                        }
                        if (((Answer) AssignmentActivity.this.missedKeys.get(0)).text.equalsIgnoreCase("one") && ((Answer) AssignmentActivity.this.missedKeys.get(1)).text.equalsIgnoreCase("zero")) {
                            AssignmentActivity.this.missedKeys.remove(0);
                            ((Answer) AssignmentActivity.this.missedKeys.get(0)).text = "ten";
                        }
                    }
                    if (AssignmentActivity.this.missedKeys != null && !AssignmentActivity.this.missedKeys.isEmpty()) {
                        Message message_4 = AssignmentActivity.this.feedbackHandler.obtainMessage();
                        Bundle bundle_4 = new Bundle();
                        // Disables all four controls first; the next message then turns "next"
                        // back on. Both go to the same handler and are handled in send order, so
                        // swapping them would leave "next" inactive.
                        bundle_4.putStringArray("targets", new String[]{"next", "feedback", "record", "see"});
                        bundle_4.putString("type", "response");
                        bundle_4.putSerializable("state", ScriptBox.ControlState.INACTIVE);
                        message_4.setData(bundle_4);
                        AssignmentActivity.this.feedbackHandler.sendMessage(message_4);
                        Message message_5 = AssignmentActivity.this.feedbackHandler.obtainMessage();
                        Bundle bundle_5 = new Bundle();
                        bundle_5.putStringArray("targets", new String[]{"next"});
                        bundle_5.putSerializable("state", ScriptBox.ControlState.ACTIVE);
                        message_5.setData(bundle_5);
                        AssignmentActivity.this.feedbackHandler.sendMessage(message_5);
                        AssignmentActivity.this.launchFeedback();
                        break;
                    } else {
                        Snackbar.make(AssignmentActivity.this.scriptBox, AssignmentActivity.this.getString(R.string.no_feedback_dialog), Snackbar.LENGTH_SHORT).show();
                        break;
                    }
                case 6:
                    try {
                        if (AssignmentActivity.this.mainPlayer != null && AssignmentActivity.this.mainPlayer.isPlaying()) {
                            AssignmentActivity.this.mainPlayer.stop();
                        }
                        // Set before going back; case 1 clears it again.
                        AssignmentActivity.this.delayRunning = true;
                        if (AssignmentActivity.this.currentItem.published) {
                            AssignmentActivity.this.resetLesson();
                        } else {
                            AssignmentActivity.this.goBack();
                        }
                        break;
                    } catch (Exception e) {
                        System.out.println();
                        break;
                    }
                case 8:
                    try {
                        AssignmentActivity.this.showAutoPlayDialog();
                        break;
                    } catch (Exception e) {
                        break;
                    }
                case 12:
                    AlertDialog.Builder builder = new AlertDialog.Builder(AssignmentActivity.this.context);
                    builder.setMessage(bundle.getString("prompt")).setCancelable(true).setNegativeButton(R.string.dialog_cancel, (dialog, which) -> {
                    });
                    builder.show();
                    // After showing the prompt, the script element is refreshed as for code 2.
                case 2:
                    // Sends the current element, the question count and the current index to the
                    // audio handler as code 1.
                    Message message2 = AssignmentActivity.this.audioHandler.obtainMessage();
                    Bundle bundle2 = new Bundle();
                    bundle2.putInt("code", 1);
                    bundle2.putSerializable("script_element", AssignmentActivity.this.currentItem);
                    bundle2.putInt("num_elements", AssignmentActivity.this.assignment.questions.size());
                    bundle2.putInt("current_element", AssignmentActivity.this.currentIndex);
                    message2.setData(bundle2);
                    AssignmentActivity.this.audioHandler.sendMessage(message2);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Grades non-speech tasks. It runs only when both a data list and recognized text are present,
     * and it always ends by sending code 9 to the timer handler.
     */
    private Handler submitHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (AssignmentActivity.this.dataList != null && !AssignmentActivity.this.recognizedText.isEmpty()) {
                AssignmentActivity.this.evaluateResponse(AssignmentActivity.this.recognizedText, AssignmentActivity.this.dataList);
                Message message_1 = AssignmentActivity.this.timerHandler.obtainMessage();
                Bundle bundle_1 = new Bundle();
                String interactionType = AssignmentActivity.this.currentItem.prompt;
                if (interactionType != null) {
                    AssignmentActivity.this.currentItem.extra = AssignmentActivity.this.recognizedText;
                    if (interactionType.equalsIgnoreCase("choose_panel")) {
                        // Only the first rendered result for an index is stored. Later attempts
                        // still render against it, but the stored bitmap is not replaced.
                        Bitmap previous = AssignmentActivity.this.resultBitmaps.containsKey(AssignmentActivity.this.currentIndex) ? (Bitmap) AssignmentActivity.this.resultBitmaps.get(AssignmentActivity.this.currentIndex) : null;
                        Bitmap result = AssignmentActivity.this.avionicsView.showOverlay(previous);
                        AssignmentActivity.this.avionicsView.touchEnabled = false;
                        if (!AssignmentActivity.this.resultBitmaps.containsKey(AssignmentActivity.this.currentIndex)) {
                            AssignmentActivity.this.resultBitmaps.put(AssignmentActivity.this.currentIndex, result);
                        }
                    } else if (AssignmentActivity.this.currentItem.prompt.equalsIgnoreCase("drag_and_drop") && AssignmentActivity.this.activeTask instanceof DragDropFragment) {
                        DragDropFragment dragDrop = (DragDropFragment) AssignmentActivity.this.activeTask;
                        Bitmap previous = AssignmentActivity.this.resultBitmaps.containsKey(AssignmentActivity.this.currentIndex) ? (Bitmap) AssignmentActivity.this.resultBitmaps.get(AssignmentActivity.this.currentIndex) : null;
                        Bitmap result = dragDrop.showResultMarks(previous);
                        if (!AssignmentActivity.this.resultBitmaps.containsKey(AssignmentActivity.this.currentIndex)) {
                            AssignmentActivity.this.resultBitmaps.put(AssignmentActivity.this.currentIndex, result);
                        }
                        ((DragDropFragment) AssignmentActivity.this.activeTask).touchEnabled = false;
                    } else if (AssignmentActivity.this.currentItem.prompt.equalsIgnoreCase("interactive_draw") && AssignmentActivity.this.activeTask instanceof StaticMapFragment) {
                        StaticMapFragment drawing = (StaticMapFragment) AssignmentActivity.this.activeTask;
                        Bitmap previous = AssignmentActivity.this.resultBitmaps.containsKey(AssignmentActivity.this.currentIndex) ? (Bitmap) AssignmentActivity.this.resultBitmaps.get(AssignmentActivity.this.currentIndex) : null;
                        Bitmap result = drawing.renderMap(previous, AssignmentActivity.this.recognizedText);
                        if (!AssignmentActivity.this.resultBitmaps.containsKey(AssignmentActivity.this.currentIndex)) {
                            AssignmentActivity.this.resultBitmaps.put(AssignmentActivity.this.currentIndex, result);
                        }
                        ((StaticMapFragment) AssignmentActivity.this.activeTask).touchEnabled = false;
                    } else if (AssignmentActivity.this.currentItem.prompt.equalsIgnoreCase("binary_question") && AssignmentActivity.this.activeTask instanceof MultipleChoiceFragment) {
                        ((MultipleChoiceFragment) AssignmentActivity.this.activeTask).highlightCorrectAnswer();
                    }
                    // Tap-style tasks report their outcome as the text "1" for correct; a typed
                    // answer is correct when it scored 100.
                    if (AssignmentActivity.this.recognizedText.equalsIgnoreCase("1") || AssignmentActivity.this.currentItem.score == 100) {
                        bundle_1.putString("grade", "correct");
                    } else {
                        bundle_1.putString("grade", "incorrect");
                    }
                    // The pending input is cleared only when the item has an interaction type.
                    // Otherwise both fields stay set and no grade is put in the code 9 message.
                    AssignmentActivity.this.dataList = null;
                    AssignmentActivity.this.recognizedText = "";
                }
                bundle_1.putInt("code", 9);
                message_1.setData(bundle_1);
                AssignmentActivity.this.timerHandler.sendMessage(message_1);
            }
        }
    };
    /**
     * Handles a finished recognition. Both timers are stopped, timing and controls are updated,
     * then the response is scored against the item's expected categories.
     */
    private Handler recognitionResultHandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            final Message message_1 = AssignmentActivity.this.audioHandler.obtainMessage();
            Bundle bundle_1 = new Bundle();
            bundle_1.putInt("code", 1);
            bundle_1.putSerializable("script_element", AssignmentActivity.this.currentItem);
            bundle_1.putInt("num_elements", AssignmentActivity.this.assignment.questions.size());
            bundle_1.putInt("current_element", AssignmentActivity.this.currentIndex);
            message_1.setData(bundle_1);
            AssignmentActivity.this.audioHandler.sendMessage(message_1);
            Message message_2 = AssignmentActivity.this.timerHandler.obtainMessage();
            Bundle bundle_2 = new Bundle();
            bundle_2.putInt("timer", 1);
            bundle_2.putInt("code", 7);
            message_2.setData(bundle_2);
            AssignmentActivity.this.timerHandler.sendMessage(message_2);
            Message message_3 = AssignmentActivity.this.timerHandler.obtainMessage();
            Bundle bundle_3 = new Bundle();
            bundle_3.putInt("timer", 2);
            bundle_3.putInt("code", 7);
            message_3.setData(bundle_3);
            AssignmentActivity.this.timerHandler.sendMessage(message_3);
            // With no current item the activity is left through onBackPressed, with exitRequested
            // set.
            if (AssignmentActivity.this.currentItem == null) {
                AssignmentActivity.this.exitRequested = true;
                AssignmentActivity.this.onBackPressed();
                return;
            }
            try {
                // createdAt is stamped when recording starts, so this turns it into the
                // response duration in milliseconds. A zero createdAt means nothing was stamped
                // and endTime is left as is.
                if (AssignmentActivity.this.currentItem.createdAt != 0L) {
                    AssignmentActivity.this.currentItem.endTime = System.currentTimeMillis() - AssignmentActivity.this.currentItem.createdAt;
                }
                // A value below 1 means updatedAt was never set. It is then derived from createdAt
                // minus an offset: the item's own offset when it has audio, otherwise the offset
                // of the last played item. Both values must be positive.
                if (AssignmentActivity.this.currentItem.updatedAt < 1L) {
                    if (!AssignmentActivity.this.currentItem.hasAudio) {
                        if (AssignmentActivity.lastPlayedItem != null && AssignmentActivity.this.currentItem.createdAt > 0L && AssignmentActivity.lastPlayedItem.offset > 0L) {
                            AssignmentActivity.this.currentItem.updatedAt = AssignmentActivity.this.currentItem.createdAt - AssignmentActivity.lastPlayedItem.offset;
                        }
                    } else if (AssignmentActivity.this.currentItem.createdAt > 0L && AssignmentActivity.this.currentItem.offset > 0L) {
                        AssignmentActivity.this.currentItem.updatedAt = AssignmentActivity.this.currentItem.createdAt - AssignmentActivity.this.currentItem.offset;
                    }
                }
            } catch (Exception exception) {
            }
            AssignmentActivity.this.elementCompleted = true;
            if (AssignmentActivity.this.autoPlay2) {
                AssignmentActivity.this.playPendingPrompt(true);
            }
            AssignmentActivity.this.listening = false;
            Message message_6 = AssignmentActivity.this.controlHandler.obtainMessage();
            Bundle bundle_5 = new Bundle();
            bundle_5.putStringArray("targets", new String[]{"record", "see"});
            bundle_5.putString("type", "response");
            bundle_5.putSerializable("state", ScriptBox.ControlState.INACTIVE);
            bundle_5.putBoolean("enabled", true);
            message_6.setData(bundle_5);
            AssignmentActivity.this.controlHandler.sendMessage(message_6);
            Message message_7 = AssignmentActivity.this.feedbackHandler.obtainMessage();
            Bundle bundle_7 = new Bundle();
            bundle_7.putStringArray("targets", new String[]{"feedback", "next"});
            bundle_7.putSerializable("state", ScriptBox.ControlState.ACTIVE);
            message_7.setData(bundle_7);
            AssignmentActivity.this.feedbackHandler.sendMessage(message_7);
            ArrayList<String> results = null;
            // On failure only the control and timer messages above take effect, and the item keeps
            // its previous score.
            if (data.getBoolean("success")) {
                // Local recognition delivers results under "results_recognition" and the cloud
                // path under "transcripts". Any other source leaves results null, so nothing is
                // scored.
                if ((SpeechSettings.SpeechSource) data.getSerializable("source") == SpeechSettings.SpeechSource.LOCAL) {
                    results = data.getStringArrayList("results_recognition");
                } else if ((SpeechSettings.SpeechSource) data.getSerializable("source") == SpeechSettings.SpeechSource.GCP) {
                    results = data.getStringArrayList("transcripts");
                }
                // The match tolerance is stored as a string preference. A custom integer
                // preference overrides it only once the app is initialized and the stored value is
                // 0 or more.
                int maxDiffs = Integer.parseInt(AssignmentActivity.this.preferences.getString(AssignmentActivity.this.getString(R.string.PREF_MATCH_TOLERANCE_KEY), AssignmentActivity.this.getString(R.string.PREF_TOLERANCE_NORMAL)));
                if (PlaneEnglish.initialized && AssignmentActivity.this.preferences.getInt(AssignmentActivity.this.getString(R.string.PREF_TOLERANCE_CUSTOM_KEY), -1) > -1) {
                    maxDiffs = AssignmentActivity.this.preferences.getInt(AssignmentActivity.this.getString(R.string.PREF_TOLERANCE_CUSTOM_KEY), -1);
                }
                if (results != null) {
                    SpokenText.normalizeTokens(results);
                    AssignmentActivity.this.currentItem.speech.mode = AssignmentActivity.this.assignmentDetails;
                    SpeechTrack track = new SpeechTrack(results, AssignmentActivity.this.currentItem.categories, AssignmentActivity.this.currentItem.speech);
                    track.index = maxDiffs;
                    track.timestamp = AssignmentActivity.this.preferences.getLong(AssignmentActivity.this.context.getString(R.string.PREF_GLOBAL_AUTO_CORRECTION_THRESHOLD_KEY), Long.parseLong(AssignmentActivity.this.context.getString(R.string.PREF_GLOBAL_AUTO_CORRECTION_THRESHOLD_DEFAULT)));
                    // Falls back to "Expert" when no proficiency level is set.
                    track.text = SpeechState.userProfile.containsKey("English Proficiency") ? SpeechState.userProfile.get("English Proficiency").toString() : "Expert";
                    track.attributes = AssignmentActivity.this.contentManager.getContent().typeMap;
                    track.rows = AssignmentActivity.this.currentItem.entries;
                    AssignmentActivity.this.bestMatch = ResponseScorer.pickBestMatch(track);
                    AppLogger.log("PE:AssignmentActivity", AssignmentActivity.this.bestMatch.toString());
                    AppLogger.log("PE:AssignmentActivity", String.format("Matched given response: %s", new Object[]{AssignmentActivity.this.bestMatch.getText()}));
                    try {
                        // Logging only; a rank outside the category list is ignored.
                        AppLogger.log("PE:AssignmentActivity", String.format("Matched expected response: %s", (Object[]) AssignmentActivity.this.currentItem.categories.get(AssignmentActivity.this.bestMatch.getRank())));
                    } catch (Exception exception) {
                    }
                    // Appends an HTML summary line, and currentText keeps the whole buffer for
                    // display.
                    track.buffer.append(String.format("Best match with <font color=\"#FF4081\">%d</font> missed word(s) and a total score of <font color=\"#FF4081\">%d</font><br>", new Object[]{Integer.valueOf(AssignmentActivity.this.bestMatch.getMissedCount()), Integer.valueOf(AssignmentActivity.this.bestMatch.getTotalScore())}));
                    AssignmentActivity.this.currentText = track.buffer.toString();
                    // Replaced on every result, so the feedback dialog (code 4) always shows the
                    // latest attempt. missedWords and acceptedWords keep growing across attempts
                    // instead.
                    AssignmentActivity.this.missedKeys = new ArrayList();
                    for (Object match : AssignmentActivity.this.bestMatch.getMatches()) {
                        Answer item = (Answer) match;
                        // The rename happens on the shared match object before it is copied, so
                        // both the copy and missedWords see "oclock".
                        if (item.text.equalsIgnoreCase("zerozero")) {
                            item.text = "oclock";
                        }
                        AssignmentActivity.this.missedKeys.add(Answer.deepCopy(item));
                        if (item.result != Answer.AnswerResult.CORRECT) {
                            AssignmentActivity.this.missedWords.add(item.text);
                        }
                    }
                    AssignmentActivity.this.bestMatchText = SpokenText.applyReplacements(track.attributes, AssignmentActivity.this.bestMatch.getText());
                    AssignmentActivity.this.bestMatch.getTotalScore();
                    int missedCount = AssignmentActivity.this.bestMatch.getMissedCount();
                    // For example, 2 missed out of 8 gives a weight of 0.75. With an empty match
                    // list the division is by 0.0f, so the weight becomes NaN and the rank below
                    // becomes 0, because NaN cast to int is 0.
                    AssignmentActivity.this.currentItem.weight = (int) (1.0f - (AssignmentActivity.this.bestMatch.getMissedCount() / (float) AssignmentActivity.this.missedKeys.size()));
                    if (AssignmentActivity.this.bestMatchText != null) {
                        // Kept per index so later feedback requests can refer to what was said.
                        AssignmentActivity.this.itemMap.put(AssignmentActivity.this.currentIndex, AssignmentActivity.this.bestMatchText);
                    }
                    for (Object key : AssignmentActivity.this.missedKeys) {
                        Answer answer = (Answer) key;
                        // Only words whose hint came from auto-correction or the user are
                        // collected; duplicates from repeated attempts are kept.
                        if (answer.hintSource == Answer.HintSource.AUTO || answer.hintSource == Answer.HintSource.USER) {
                            AssignmentActivity.this.acceptedWords.add(answer);
                        }
                    }
                    // Percent of expected words matched, truncated. For example, 8 words with 2
                    // missed gives 6 / 8 * 100 = 75, and 3 words with 1 missed gives 66. The float
                    // cast keeps this from becoming integer division.
                    int rank = (int) (((AssignmentActivity.this.missedKeys.size() - missedCount) / (float) AssignmentActivity.this.missedKeys.size()) * 100.0f);
                    AssignmentActivity.this.currentItem.ordinal = rank;
                    // The score only moves up, so an item keeps its best rank across attempts.
                    if (AssignmentActivity.this.currentItem.score == 0 || AssignmentActivity.this.currentItem.score < rank) {
                        AssignmentActivity.this.currentItem.score = rank;
                    }
                    Message message_8 = AssignmentActivity.this.timerHandler.obtainMessage();
                    Bundle bundle_8 = new Bundle();
                    bundle_8.putInt("code", 5);
                    // A rank of 0 is sent as 5, so the progress message never carries 0.
                    bundle_8.putInt("progress", rank == 0 ?  5 : rank);
                    message_8.setData(bundle_8);
                    AssignmentActivity.this.timerHandler.sendMessage(message_8);
                    AssignmentActivity.this.responseCount++;
                    // Spoken feedback is requested only when the preference is on, the score is
                    // below atisRepeatCount, and the feedback level is 1, or is 0 while
                    // atisPending is set.
                    if (AssignmentActivity.this.preferences.getBoolean(AssignmentActivity.this.context.getString(R.string.PREF_VERBAL_FEEDBACK), false) && AssignmentActivity.this.currentItem.score < AssignmentActivity.this.atisRepeatCount && (AssignmentActivity.this.feedbackLevel == 1 || (AssignmentActivity.this.atisPending && AssignmentActivity.this.feedbackLevel == 0))) {
                        if (AssignmentActivity.this.isNetworkAvailable(AssignmentActivity.this.context)) {
                            Message message_9 = AssignmentActivity.this.feedbackHandler.obtainMessage();
                            Bundle bundle_9 = new Bundle();
                            bundle_9.putStringArray("targets", new String[]{"speak"});
                            bundle_9.putSerializable("state", ScriptBox.ControlState.ACTIVE);
                            bundle_9.putBoolean("enabled", true);
                            message_9.setData(bundle_9);
                            // The message is obtained from feedbackHandler, but sendMessage
                            // retargets it to the handler it is sent through, so controlHandler is
                            // the one that handles it.
                            AssignmentActivity.this.controlHandler.sendMessage(message_9);
                        }
                        AssignmentActivity.this.verbalFeedbackGiven = true;
                        // The expected phrase is always the spoken form of the first category.
                        String expected = SpeechState.engine.render((String[]) AssignmentActivity.this.currentItem.categories.get(0), FacilityRecord.TextVariant.SPOKEN);
                        AviationGptClient client = new AviationGptClient();
                        client.requestAtcResponse(AssignmentActivity.this.itemMap, ((AirportIdent) AssignmentActivity.this.assignment.cache.get("call_sign")).text(), expected, AssignmentActivity.this.currentItem.entries, (AssignmentActivity) AssignmentActivity.this, AssignmentActivity.this.currentIndex, AssignmentActivity.this.preferences.getString(AssignmentActivity.this.getString(R.string.PREF_CHOSEN_FEEDBACK_TYPE), "Friendly"), AssignmentActivity.this.missedKeys, AssignmentActivity.this.currentItem.ref);
                        // Returns so the reset below is skipped while a feedback request is
                        // outstanding.
                        return;
                    }
                    // A passing score clears the flag, so the next prompt is spoken normally
                    // instead of going through the instruction request.
                    if (AssignmentActivity.this.preferences.getBoolean(AssignmentActivity.this.context.getString(R.string.PREF_VERBAL_FEEDBACK), false) && AssignmentActivity.this.currentItem.score >= AssignmentActivity.this.atisRepeatCount && (AssignmentActivity.this.feedbackLevel == 1 || (AssignmentActivity.this.atisPending && AssignmentActivity.this.feedbackLevel == 0))) {
                        AssignmentActivity.this.verbalFeedbackGiven = false;
                    }
                }
            }
        }
    };
    /**
     * Hands the platform recognizer's results to recognitionResultHandler as a local result. An error ends
     * the recording there as a failed result.
     */
    RecognitionListener recognitionListener = new RecognitionListener() {
        public void onReadyForSpeech(Bundle params) {
        }

        public void onBeginningOfSpeech() {
        }

        public void onRmsChanged(float rmsdB) {
        }

        public void onBufferReceived(byte[] buffer) {
        }

        public void onEndOfSpeech() {
        }

        public void onError(int error) {
            Message message = AssignmentActivity.this.recognitionResultHandler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putBoolean("success", false);
            message.setData(bundle);
            AssignmentActivity.this.recognitionResultHandler.sendMessage(message);
        }

        public void onResults(Bundle results) {
            Message message = AssignmentActivity.this.recognitionResultHandler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putBoolean("success", true);
            bundle.putSerializable("source", SpeechSettings.SpeechSource.LOCAL);
            bundle.putStringArrayList("results_recognition", results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION));
            message.setData(bundle);
            AssignmentActivity.this.recognitionResultHandler.sendMessage(message);
        }

        public void onPartialResults(Bundle partialResults) {
        }

        public void onEvent(int eventType, Bundle params) {
        }
    };
    /**
     * The current state managed by the application
     */
    protected ScenarioState appState;
    protected BaseQuizFragment secondaryFragment;
    protected ChartData airport;
    protected Button autoPlayBasicsButton;
    protected MultipleChoiceFragment choiceFragment;
    protected DragDropFragment dragDropFragment;
    // Constants
    protected int threshold = 75;
    protected int secondaryColor;
    protected LinearLayout bottomSheet;
    protected AlertDialog promptDialog;
    protected ArrayList itemList;
    public ArrayList resultList;
    Handler uiHandler;
    private Handler playbackHandler;
    protected Set selectedKeys;
    protected int itemIndex;
    protected int position;
    protected boolean active;
    protected double progress;
    protected double score;
    protected boolean loaded;
    protected boolean ready;

    protected double interval;
    protected ImageView imageTwo;
    protected boolean showText, canAttempt;

    /**
     * Manager responsible for the achievements earned by the user
     */
    protected CertificateManager certificateManager;

    protected AlertDialog infoDialog;

    /**
     * Flag to enable/disable comprehension-based questions during an assignment
     */
    protected boolean comprehensionEnabled;

    protected ArrayList pendingScenarios;

    protected boolean resultsShown;

    protected boolean interruptionsEnabled;

    protected BaseQuizFragment quizFragment;

    protected LinearLayout controlBar;

    protected TextView statusView;


    protected FacilityRecord avionicsSource;

    protected ArrayList pendingItems;

    protected ArrayList completedItems;

    protected int totalSpeakingTime;

    protected int totalElapsedTime;

    protected int totalResponseTime;

    protected int speakingCount;

    protected int totalDifficulty;

    protected boolean recognizerReady;

    protected int correctAnswers;

    protected String assignmentKey;

    protected HashMap interruptions;
    protected DigitalElementFragment digitalElementFragment;
    protected ArrayList entries;
    protected TextView titleView;
    protected TextView subtitleView;
    protected Set idSet;
    protected int scoreThreshold = 75;
    protected int limit;
    protected double factor;
    protected double scale;
    protected boolean speaking;
    protected String statusText;
    protected boolean assignmentCompleted;

    protected long startTime2 = 0L;
    protected CompassDialogFragment compassFragment;
    protected FrameLayout frameTwo;
    protected boolean avionicsMode;
    protected ImageView compassImg;
    protected LinearLayout minorScreen;
    protected LinearLayout majorScreen;
    protected TextView answerTxt;
    protected ArrayList tokens;
    protected int currentLine;
    protected int max;
    protected boolean isLoaded;
    protected String curTxt;
    Handler mainHandler;
    //endregion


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
            StringRequest request = new StringRequest(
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
            request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));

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
                        AssignmentActivity.this.handleSpeechStart(utteranceId);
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
        // Picks a random entry. backgroundScenarios must be non-empty, since nextInt(0) throws, and keyed by
        // Integers 0..size-1, because the random index is used as the map key.
        nextIndex = rand.nextInt(backgroundScenarios.size());
        activeLesson = (Assignment) backgroundScenarios.get(nextIndex);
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
                        AssignmentActivity.this.speakNextLine(false);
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
                contentText = SpeechState.engine.render(cachedItems.videos, FacilityRecord.TextVariant.SPOKEN, activeLesson.cache);
            } else {
                contentText = SpeechState.engine.render(cachedItems.options, FacilityRecord.TextVariant.SPOKEN, activeLesson.cache);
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
                SpeechState.engine.render((String[]) currentItem.categories.get(0), FacilityRecord.TextVariant.SPOKEN);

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

            AirportIdent callsign = SpokenText.generateCallsign(PlaneEnglish.contentManager.getContent().orderedList,
                    null, PlaneEnglish.contentManager.getContent().ownerName, PlaneEnglish.contentManager.getContent().entryCount,
                    PlaneEnglish.contentManager.getContent().ownerCode);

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
            resultBitmaps.clear();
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

                ChartData chart = (ChartData) appState.getFromAirport().charts.get(assignment.airport);

                AppLogger.log("PE:AssignmentActivity", String.format("Resetting lesson--loading Airport: %s, Map: %s", appState.getFromAirport().ident, assignment.airport));

                // The georeferenced view is used only when the chart has a frame and the
                // preference is on. The preference defaults to off.
                if (!chart.hasFrame()
                        || !preferences.getBoolean(getString(R.string.PREF_ENABLE_GEOREFERENCED_CONTENT), false)) {
                    advance();
                    return;
                }

            } catch (Exception e) {

                e.printStackTrace();

                // Logging here calls getFromAirport() again, which may be what threw, so it gets
                // its own try.
                try {
                    AppLogger.log("PE:AssignmentActivity", String.format("Error resetting lesson--loading Airport: %s, Map: %s", appState.getFromAirport().ident, assignment.airport));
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
        ArrayList results = PlaneEnglish.contentManager.getContent().search(searchOptions);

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
            backgroundScenarios.put(nextIndex, activeLesson);
        }
    }

    private void saveAssignmentResults(FlightPlan scoreSlip, Trip quiz) {

        //save score history, progress data to device
        if (scoreSlip != null) {

            // Each of the three saves has its own try, so one failed write doesn't stop the
            // others.
            try {

                // Keyed by assignment id, so a newer score replaces the older one.
                PlaneEnglish.assignmentStats.put(assignment.id, scoreSlip);
                FileObjectStore.writeObject(AssignmentActivity.this, getString(R.string.PREF_ASSIGNMENT_STATS_KEY), PlaneEnglish.assignmentStats);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //track assignment history
        if (quiz != null) {

            if (PlaneEnglish.assignmentHistory == null) {
                PlaneEnglish.assignmentHistory = new ArrayList();
            }

            try {
                // Inserted at the front, so the history list is newest first.
                PlaneEnglish.assignmentHistory.add(0, quiz);
                FileObjectStore.writeObject(AssignmentActivity.this, getString(R.string.PREF_ASSIGNMENT_HISTORY_KEY), PlaneEnglish.assignmentHistory);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //track exercise history for airport
        try {

            if (appState.getFromAirport() != null) {

                String entity = appState.getFromAirport().ident;

                //track airport stats
                if (PlaneEnglish.airportStats.containsKey(entity)) {
                    // Per-airport counter: an existing count goes up by one, for example 3 becomes
                    // 4; a new airport starts at 1.
                    int entityCount = (int) PlaneEnglish.airportStats.get(entity);
                    entityCount++;
                    PlaneEnglish.airportStats.put(entity, entityCount);
                } else {
                    PlaneEnglish.airportStats.put(entity, 1);
                }

                FileObjectStore.writeObject(AssignmentActivity.this, getString(R.string.PREF_AIRPORT_STATS_KEY), PlaneEnglish.airportStats);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void populateAssignment() {
        // Content not yet loaded
        if (assignment == null) {
            showProblemDialog();
            return;
        }
        Navaid currentNavaid = PlaneEnglish.contentManager.getContent().findEntry(assignment.parentId);
        // assignmentDetails keeps its previous value when the navaid or its input mode is missing.
        if ((currentNavaid != null) && (currentNavaid.inputMode != null)) {
            assignmentDetails = currentNavaid.inputMode;
        }
        // Set assignment banner
        // Uses name property for assignment name and category for assignment number
        if (assignment.hasMember(PlaneEnglish.contentManager.getContent().getGroup("BASICS"))) {
            disclaimerView.setVisibility(View.INVISIBLE);
            StringBuilder bannerText = new StringBuilder();
            if (assignment.name != null) {
                bannerText.append(assignment.name);
            }
            if (assignment.category != null) {
                if (bannerText.length() > 0) {
                    bannerText.append(": ");
                }
                // The first character of category is dropped. For example, "M3" shows as "3".
                // Category must be at least one character long here.
                bannerText.append(String.format("%s %s",
                        context.getString(R.string.module_assignment_singular),
                        assignment.category.substring(1)));
            }
            // The banner bar is shown only when a name or category produced some text. Otherwise
            // it keeps its previous visibility.
            if (bannerText.length() > 0) {
                bannerBar.setVisibility(View.VISIBLE);
                bannerView.setText(bannerText.toString());
            }
        }
        // Add other elements
        if (assignment.cache.containsKey("call_sign")) {
            AirportIdent callSignIdent = (AirportIdent) assignment.cache.get("call_sign");
            // Check for short sign only
            if (assignment.cache.containsKey("call_sign_short")) {
                // The assignment's own speech standard wins. Only a null or empty one falls back
                // to the stored preference, which itself defaults to an empty string.
                String standard = ((assignment.standard == null) || assignment.standard.isEmpty()) ?
                        preferences.getString(context.getString(R.string.PREF_SPEECH_STANDARD_KEY), "") :
                        assignment.standard;
                // The short sign is derived from the full call sign, then takes its label and
                // value from the cached short entry.
                AirportIdent shortSign = callSignIdent.withForced(((AirportIdent)assignment.cache.get("call_sign_short")).forced);
                shortSign.spokenOverride = ((AirportIdent)assignment.cache.get("call_sign_short")).spokenOverride;
                shortSign.typed = true;
                shortSign.codeType = standard;
                shortSign.forced = ((AirportIdent)assignment.cache.get("call_sign_short")).forced;
                // This overwrites the cached "call_sign_short" entry with the derived object, so
                // later reads such as launchHelp receive the flagged short form.
                assignment.cache.put(String.format("call_sign_short"), shortSign);
            }
            callSignView.setText(callSignIdent.getWritten());
            bottomPanel.setVisibility(View.VISIBLE);
        } else {
            bottomPanel.setVisibility(View.GONE);
        }
        String atisLabel = assignment.weather;
        if (atisLabel != null) {
            atisView.setText(atisLabel);
            atisLayout.setVisibility(View.VISIBLE);
        } else {
            atisLayout.setVisibility(View.GONE);
        }
        // If airport code not listed, just display content as text
        if (assignment.airport == null) {
            displayMode = DisplayMode.TEXT;
            infoBar.setVisibility(View.GONE);
            callSignView.setVisibility(View.GONE);
            callSignShortView.setVisibility(View.GONE);
            atisView.setVisibility(View.GONE);
            compassImage.setVisibility(View.GONE);
        // Display as map
        } else if (this.appState.getFromAirport().charts.get(assignment.airport) != null) {
            airport = (ChartData) this.appState.getFromAirport().charts.get(assignment.airport);
            bannerBar.setVisibility(View.GONE);
            if (airport.query != null) {
                displayMode = DisplayMode.MAP;
                disclaimerView.setVisibility(View.VISIBLE);
            }
            applyBackgroundColor(assignment.airport);
        }
        // Initialize the object for accepting text
        Message hintMsg = controlHandler.obtainMessage();
        Bundle data = new Bundle();
        String[] keys = {getRecordKey()};
        data.putStringArray("targets", keys);
        data.putString("source", "setupAssignment");
        data.putSerializable("state", ScriptBox.ControlState.INACTIVE);
        data.putBoolean("enabled", true);
        hintMsg.setData(data);
        controlHandler.sendMessage(hintMsg);
        // Mark the session record as started unless it is already finished
        if ((assignmentGroups == null) && (answerList == null)) {
            FlightPlan assignmentResults = getSessionRecord();
            if ((assignmentResults.status != null) && (assignmentResults.status == FlightPlan.FlightStatus.FINISHED)) {
                // Pass if finished
            } else {
                assignmentResults.status = FlightPlan.FlightStatus.STARTED;
                // startTime is advanced by the assignment's attempt count each time this runs. For
                // example, 10 with 2 attempts becomes 12.
                assignmentResults.startTime = assignmentResults.startTime + assignment.attempts;
                saveAssignmentResults(assignmentResults, null);
            }
        }
        // Set up banner
        if (preferences.getBoolean(context.getString(R.string.PREF_SHOW_LESSON_INFO_BAR), false)) {
            bannerView.setText(String.format("%s—%s %s", this.assignment.target, this.assignment.name, this.assignment.category));
            bannerBar.setVisibility(View.VISIBLE);
        }
    }

    private void showProblemDialog() {
        AlertDialog.Builder promptBuilder = new AlertDialog.Builder(context);
        promptBuilder.setTitle(getString(R.string.assignment_problem_dialog_title))
                .setMessage(Html.fromHtml(getString(R.string.assignment_problem_dialog_msg)))
                .setCancelable(false)
                .setNegativeButton(R.string.dialog_try_again, (dialog, which) -> {
                    // exitRequested is set first so it is already true while onBackPressed and
                    // finish run.
                    exitRequested = true;
                    this.onBackPressed();
                    this.finish();
                });
        // Two fixed session ids get special handling. The first shows the airport error when the
        // chart has no airports. The second shows it when every chart entry is an airport.
        if ((this.sessionId != null) && this.sessionId.equals(UUID.fromString("9f7ed37a-9206-4b7a-866e-8e1b48ec5837"))) {
            if (this.appState.getFromAirport().countHolds() < 1) {
                // No airport
                promptBuilder.setMessage(this.context.getString(R.string.error_assignment_airport));
                promptBuilder.setNegativeButton(R.string.dialog_okay, (DialogInterface dialog, int which) -> {
                            // Dismiss prompt and go to previous screen
                            exitRequested = true;
                            this.onBackPressed();
                            this.finish();
                        });
            }
        } else if ((this.sessionId != null) && this.sessionId.equals(UUID.fromString("805ffc31-f938-420f-9967-b0c07571b5fc"))) {
            if (this.appState.getFromAirport().countHolds() == this.appState.getFromAirport().countFromAirport()) {
                // No airport
                promptBuilder.setMessage(this.context.getString(R.string.error_assignment_airport));
                promptBuilder.setNegativeButton(R.string.dialog_okay, (DialogInterface dialog, int which) -> {
                            // Dismiss prompt and go to previous screen
                            exitRequested = true;
                            this.onBackPressed();
                            this.finish();
                        });
            }
        }
        // Check for debug mode
        // Technical details option
        if (PlaneEnglish.initialized) {
            promptBuilder.setPositiveButton(R.string.dialog_technical_details, (dialog, which) -> {
                        // Create the output view
                        LayoutInflater inflater = LayoutInflater.from(this.context);
                        View view = inflater.inflate(R.layout.technical_details_dialog, null);
                        TextView errorDetails = view.findViewById(R.id.technical_details_text);
                        errorDetails.setText(Html.fromHtml(this.appState.trace.toString()));
                        errorDetails.setTextSize(7.0f);
                        AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this.context);
                        errorBuilder.setTitle(this.getString(R.string.dialog_technical_details));
                        errorBuilder.setView(view);
                        errorBuilder.setPositiveButton(R.string.dialog_copy_and_close, (dialog2, which2) -> {
                                    // Copy the information to the clipboard
                                    ClipboardManager errorClipboard = (ClipboardManager) this.getSystemService(CLIPBOARD_SERVICE);
                                    ClipData errorData = ClipData.newPlainText(String.format("%s Lesson Error Log", "ARSim"), this.appState.trace.toString());
                                    errorClipboard.setPrimaryClip(errorData);
                                    Toast.makeText(this.context, "Error Log Copied To Clipboard", Toast.LENGTH_SHORT).show();
                                    // Dismiss the prompt and close
                                    exitRequested = true;
                                    this.onBackPressed();
                                    this.finish();
                                });
                        AlertDialog errorDialog = errorBuilder.create();
                        errorDialog.getWindow().setBackgroundDrawable(this.context.getDrawable(R.drawable.rounded_rectangle));
                        errorDialog.show();
                    });
        } else {
            AppLogger.log("PE:AssignmentActivity", appState.trace.toString());
        }
        // Set before the dialog appears, so the flag is true as soon as it is visible.
        dialogShown = true;
        // Show the dialog
        promptBuilder.show();
    }

    /**
     * Nothing happens when permission is granted. isGranted must not be null, since unboxing a
     * null Boolean throws.
     */
    public static void showRecordPermissionDialog(AssignmentActivity contextRef, Boolean isGranted) {
        if (!isGranted) {
            contextRef.alertDialog = new AlertDialog.Builder(contextRef.context, R.style.DialogTheme)
                    .setTitle(contextRef.getString(R.string.welcome_lesson_record_permission_denied_title))
                    .setMessage(contextRef.getString(R.string.welcome_lesson_record_permission_denied_message))
                    .setNegativeButton(contextRef.getString(R.string.welcome_permissions_give),
                            new GrantPermissionListener(contextRef))
                    .setPositiveButton(contextRef.getString(R.string.dialog_close),
                            new ClosePermissionDialogListener(contextRef))
                    .create();
            contextRef.alertDialog.getWindow().setBackgroundDrawable(contextRef.context.getDrawable(R.drawable.rounded_rectangle));
            contextRef.alertDialog.show();
        }
    }

    private void launchFeedback() {
        // Load bundle and start new activity
        try {
            ActivityOptions feedbackOptions = ActivityOptions.makeCustomAnimation(this.context, R.anim.slide_in_up, R.anim.slide_out_up);
            Intent intent = new Intent(this.context, FeedbackActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("current_element", this.currentItem);
            // Cloud analysis is reported only when the activity allows it and the user preference
            // is on. The preference defaults to off; every other case reports LOCAL.
            if (this.cloudAllowed && (this.preferences.getBoolean(this.getString(R.string.PREF_SPEECH_RECOGNITION_CLOUD), false))) {
                bundle.putSerializable("analysis_source", SpeechSettings.SpeechSource.GCP);
            } else {
                bundle.putSerializable("analysis_source", SpeechSettings.SpeechSource.LOCAL);
            }
            bundle.putSerializable("speech_analysis_results", bestMatch);
            bundle.putSerializable("current_missed_keys", missedKeys);
            bundle.putSerializable("entity_voice_map", voiceMap);
            bundle.putString("speech_analysis_log", currentText);
            bundle.putBoolean("corrections_enabled", appState.isCrossing());
            intent.putExtras(bundle);
            // Request code 4 identifies this feedback launch when its result comes back.
            this.startActivityForResult(intent, 4, feedbackOptions.toBundle());
        } catch (Exception ex) {
            ex.printStackTrace();
            Snackbar.make(scriptBox, getString(R.string.no_feedback_dialog), Snackbar.LENGTH_SHORT).show();
        }
    }

    private void launchHelp(FacilityRecord item) {
        // Load bundle and start new activity
        try {
            ActivityOptions helpOptions = ActivityOptions.makeCustomAnimation(this.context, R.anim.slide_in_up, R.anim.slide_out_up);
            Intent intent = new Intent(this.context, HelpActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("current_element", item);
            bundle.putSerializable("embedded_links", assignment.answers);
            bundle.putSerializable("help_items", assignment.queue);
            bundle.putSerializable("call_sign", (AirportIdent) this.assignment.cache.get("call_sign"));
            bundle.putSerializable("call_sign_short", (AirportIdent)this.assignment.cache.get("call_sign_short"));
            bundle.putSerializable("entity_voice_map", voiceMap);
            bundle.putString("current_entity", currentEntity);
            bundle.putBoolean("is_basics", this.assignment.hasMember(PlaneEnglish.contentManager.getContent().getGroup("BASICS")));
            // assignment.name must not be null here. A null name throws inside the try, which
            // shows the no-help snackbar instead of opening help.
            bundle.putBoolean("is_basics_alphabet", this.assignment.name.equalsIgnoreCase("Alphabet"));
            intent.putExtras(bundle);
            this.startActivity(intent, helpOptions.toBundle());
        } catch (Exception ex) {
            ex.printStackTrace();
            Snackbar.make(scriptBox, getString(R.string.no_help_dialog), Snackbar.LENGTH_SHORT).show();
        }
    }

    private void showInfoBarTutorial() {
        uk.co.deanwild.materialshowcaseview.ShowcaseConfig config = new uk.co.deanwild.materialshowcaseview.ShowcaseConfig();
        uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence sequence = new uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence(this);
        sequence.setConfig(config);
        sequence.addSequenceItem(infoBar, getString(R.string.tutorial_assignment_infobar_message),
                this.context.getString(R.string.tutorial_got_it));
        // When this showcase is dismissed, a "show_tutorial" message goes to the tutorial handler
        // so the next tutorial in the series can run.
        sequence.setOnItemDismissedListener((materialShowcaseView, tag) -> {
            // Show the next one in the series
            Message message = this.tutorialHandler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putBoolean("show_tutorial", true);
            message.setData(bundle);
            this.tutorialHandler.sendMessage(message);
        });
        sequence.start();
    }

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
                builder.setTitle(getString(R.string.assignment_auto_play_title_end))
                        .setMessage(Html.fromHtml(getString(R.string.assignment_auto_play_message_end)))
                        .setCancelable(false)

                        .setNegativeButton(R.string.dialog_no, (final DialogInterface dialog, int id) -> {

                            // "No" leaves the screen.
                            onBackPressed();
                        })

                        .setPositiveButton(R.string.dialog_yes, (final DialogInterface dialog, int id) -> {

                            // "Yes" turns icon clicks back on before the lesson restarts.
                            scriptBox.enableIconClicks();
                            resetLesson();
                        })

                        .show();
            });
        }

        if (utteranceId.equalsIgnoreCase("backgroundAutoPlay")) {

            if (mainPlayer != null && mainPlayer.isPlaying()) {
                mainPlayer.stop();
            }

            if (currentItem.ratio != 0) {

                // If the prompt counter is not on the last prompt and is not done
                if (activeLesson.timeLimit < activeLesson.questions.size() && activeLesson.questions.get(activeLesson.timeLimit) != null && !paused) {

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
                else if ((activeLesson.timeLimit >= activeLesson.questions.size() || activeLesson.questions.get(activeLesson.timeLimit) == null) && !paused) {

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
                    // and skips speakNextLine.
                    if (listenAllowed) {

                        speakNextLine(false);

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
                            playRawResource(volume, STATIC_SOUND_IDS[this.random.nextInt(STATIC_SOUND_IDS.length)], true);
                            break;

                        case "full":
                            // Volume is 1 - log100(50), about 1 - 0.85 = 0.15, so "full" static is
                            // louder than "minimal".
                            volume = (float) (1 - (Math.log(50) / Math.log(100)));
                            playRawResource(volume, STATIC_SOUND_IDS[this.random.nextInt(STATIC_SOUND_IDS.length)], true);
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
                        playRawResource(volume, STATIC_SOUND_IDS[this.random.nextInt(STATIC_SOUND_IDS.length)], true);
                        break;

                    case "full":
                        volume = (float) (1 - (Math.log(50) / Math.log(100)));
                        playRawResource(volume, STATIC_SOUND_IDS[this.random.nextInt(STATIC_SOUND_IDS.length)], true);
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
                    playRawResource(volume, STATIC_SOUND_IDS[this.random.nextInt(STATIC_SOUND_IDS.length)], true);
                    break;

                case "full":
                    volume = (float) (1 - (Math.log(50) / Math.log(100)));
                    playRawResource(volume, STATIC_SOUND_IDS[this.random.nextInt(STATIC_SOUND_IDS.length)], true);
                    break;
            }
        }

        // Disable the record button
        if (!backgroundScenarios.isEmpty() && autoPlay && !answerRecorded) {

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

            int input_grp_num = chainIndex;

            while (currentItem.extras == null || currentItem.extras.isEmpty()) {

                if (input_grp_num >= 0) {

                    currentItem.extras = ((FacilityRecord) chainItems.get(input_grp_num)).extras;

                    // Inherit the title as well
                    if (((FacilityRecord) chainItems.get(input_grp_num)).title != null && !((FacilityRecord) chainItems.get(input_grp_num)).title.isEmpty()) {

                        currentItem.title = ((FacilityRecord) chainItems.get(input_grp_num)).title;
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

    /**
     * Finishes the current assignment. For a chained flight, it either loads the next leg or shows
     * and records the whole route. Otherwise it scores this assignment, records it, grants any
     * certificates or wings credit, and shows the results.
     */
    private void finishAssignment() {
        try {
            // All playback stops first so no speech or audio runs under the results dialog.
            if (tts != null) tts.stop();
            if (audioPlayer != null) audioPlayer.stop();
            // The main player is stopped only while playing. The other two are stopped whenever
            // they exist.
            if (mainPlayer != null && mainPlayer.isPlaying()) {
                mainPlayer.stop();
            }

            // A chained flight sums each leg's grades, counting NaN as 0. The totals are averaged
            // only after the last leg.
            if (chained) {
                Double[] stats = computeStatistics();
                assignmentGrades[0] += stats[0].isNaN() ? 0 : stats[0];
                assignmentGrades[1] += stats[1].isNaN() ? 0 : stats[1];
                assignmentGrades[2] += stats[2].isNaN() ? 0 : stats[2];
                assignmentGrades[3] += stats[3].isNaN() ? 0 : stats[3];
                // Only a fifth grade is added here when present. The averaging below divides just
                // the first four.
                if (assignmentGrades.length > 4) assignmentGrades[4] += stats[4].isNaN() ? 0 : stats[4];

                //Accumulate the speaking and response times of this leg
                for (Object entry : assignment.questions) {
                    FacilityRecord questionEntry = (FacilityRecord) entry;
                    try {
                        long entryDuration = questionEntry.endTime;
                        if (entryDuration > 0) {
                            totalSpeakingTime += entryDuration;
                            speakingCount++;
                        }
                        long entryDurationTwo = questionEntry.updatedAt;
                        if (entryDurationTwo > 0) {
                            // The compound assignment narrows the double back to int, so the
                            // fraction left after dividing by 1000 is dropped.
                            totalResponseTime += entryDurationTwo / 1000d;
                            responseCount++;
                        }
                        // The elapsed total adds both raw values, not the scaled one. It is
                        // divided by 1000 only when shown.
                        totalElapsedTime += entryDuration + entryDurationTwo;
                    } catch (Exception exc) { }
                }

                // When more legs remain, this leg's preset variables are copied into the next
                // scenario's state before it loads. The method then returns without showing
                // results, and the running totals carry over in the fields.
                if (lessonIndex + 1 < answerList.size()) {
                    //Move on to the next leg of the flight
                    lessonIndex++;
                    try {
                        // A failure while copying presets is only printed. The next leg still
                        // loads with whatever variables were set.
                        for (String key : (Set<String>) assignment.settings.keySet()) {
                            ((ScenarioState) answerList.get(lessonIndex)).putProperty(key, assignment.settings.get(key));
                            if (PlaneEnglish.initialized) {
                                AppLogger.log("PE:AssignmentActivity",
                                        String.format("Adding preset variable %s from %s", key, assignment.name));
                            }
                        }
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                    resetLesson();
                    return;
                }

                exitRequested = true;
                // Each total is divided by the number of assignment-id entries, not by the number
                // of scenarios flown.
                assignmentGrades[0] = assignmentGrades[0] / assignmentGroups.size();
                assignmentGrades[1] = assignmentGrades[1] / assignmentGroups.size();
                assignmentGrades[2] = assignmentGrades[2] / assignmentGroups.size();
                assignmentGrades[3] = assignmentGrades[3] / assignmentGroups.size();

                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
                View view = getLayoutInflater().inflate(R.layout.assignment_finished_dialog, null);

                TextView speechScoreView = (TextView) view.findViewById(R.id.assignment_finished_speech_score);
                TextView rateScoreView = (TextView) view.findViewById(R.id.assignment_finished_rate_score);
                TextView delayScoreView = (TextView) view.findViewById(R.id.assignment_finished_delay_score);
                TextView verbosityScoreView = (TextView) view.findViewById(R.id.assignment_finished_verbosity_score);
                TextView interruptionScoreView = (TextView) view.findViewById(R.id.assignment_finished_interruption_score);
                TextView responseTimeView = (TextView) view.findViewById(R.id.assignment_finished_response_time);
                TextView speakingTimeView = (TextView) view.findViewById(R.id.assignment_finished_speaking_time);
                TableRow accuracyRow = (TableRow) view.findViewById(R.id.assignment_finished_accuracy_row);
                TableRow rateRow = (TableRow) view.findViewById(R.id.assignment_finished_rate_row);
                TableRow delayRow = (TableRow) view.findViewById(R.id.assignment_finished_delay_row);
                TableRow verbosityRow = (TableRow) view.findViewById(R.id.assignment_finished_verbosity_row);
                TableRow interruptionRow = (TableRow) view.findViewById(R.id.assignment_finished_interruption_row);
                TableRow responseTimeRow = (TableRow) view.findViewById(R.id.assignment_finished_response_time_row);
                TableRow speakingTimeRow = (TableRow) view.findViewById(R.id.assignment_finished_speaking_time_row);
                ProgressBar scoreBar = (ProgressBar) view.findViewById(R.id.assignment_score_progress);
                TextView scoreText = (TextView) view.findViewById(R.id.assignment_score_text);

                // The chained flight always uses the fixed weights 0.7, 0.15, 0.1 and 0.05,
                // whatever criteria the assignment lists. For example, averages of 80, 60, 50 and
                // 100 round to 75.
                int proficiencyScore = (int) Math.round(assignmentGrades[0] * 0.7 + assignmentGrades[1] * 0.15
                        + assignmentGrades[2] * 0.1 + assignmentGrades[3] * 0.05);
                // The bar shows the level from ScoreProgressStyle, not the raw percentage.
                scoreBar.setMax(6);
                int level = ScoreProgressStyle.getProgressLevel(proficiencyScore);
                scoreBar.setProgress(level);
                int progressDrawable = ScoreProgressStyle.getProgressDrawable(proficiencyScore);
                String colorHex = ScoreProgressStyle.getColor(proficiencyScore);
                String levelText = String.format(context.getString(R.string.assignment_results_radio_proficiency_level), level);
                try {
                    scoreBar.setProgressDrawable(context.getDrawable(progressDrawable));
                } catch (Exception ignored) { }

                //Build the route from the facilities of every leg
                HashSet visitedFacilities = new HashSet<>();
                StringBuilder route = new StringBuilder();
                for (Object entry : answerList) {
                    ScenarioState scenario = (ScenarioState) entry;
                    if (!visitedFacilities.contains(scenario.getFromAirport().ident)) {
                        route.append(String.format("%s - ", scenario.getFromAirport().ident));
                        visitedFacilities.add(scenario.getFromAirport().ident);
                    }
                }
                if (route.length() > 0) {
                    route.setLength(route.length() - 3);
                }
                // An empty scenarios list throws here, and the outer catch then leaves the
                // activity.
                if (((ScenarioState) answerList.get(answerList.size() - 1)).getAirport() != null) {
                    route.append(String.format(" (via %s)",
                            ((ScenarioState) answerList.get(answerList.size() - 1)).getAirport().ident));
                }

                //The flight is IFR when the first assignment found belongs to the IFR category
                boolean instrumentRules = false;
                for (Object entry : assignmentGroups) {
                    ArrayList assignmentIds = (ArrayList) entry;
                    if (assignmentIds != null && assignmentIds.size() > 0) {
                        try {
                            AirportRecord query = new AirportRecord();
                            query.active = true;
                            query.guid = (UUID) assignmentIds.get(0);
                            instrumentRules = ((Assignment) PlaneEnglish.contentManager.getContent().search(query).get(0))
                                    .hasMember(PlaneEnglish.contentManager.getContent().getGroup("IFR"));
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }
                        break;
                    }
                }

                responseTimeView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_response_time_key)
                        + ": <font color=\"#FF4081\">" + SpokenText.formatDuration(Math.round(totalElapsedTime / 1000.0)) + "</font>"));
                speakingTimeView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_speaking_time_key)
                        + ": <font color=\"#FF4081\">" + SpokenText.formatDuration(Math.round(totalSpeakingTime / 1000.0)) + "</font>"));
                scoreText.setText(Html.fromHtml("<b><font color=\"" + colorHex + "\">" + levelText + "</font></b>"));
                speechScoreView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_speech_accuracy_key) + ": <font color=\"#FF4081\">" + assignmentGrades[0].intValue() + "%</font>"));
                rateScoreView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_speech_rate_key) + ": <font color=\"#FF4081\">" + assignmentGrades[1].intValue() + "%</font>"));
                delayScoreView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_speech_delay_key) + ": <font color=\"#FF4081\">" + assignmentGrades[2].intValue() + "%</font>"));
                verbosityScoreView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_speech_verbosity_key) + ": <font color=\"#FF4081\">" + assignmentGrades[3].intValue() + "%</font>"));
                accuracyRow.setVisibility(View.VISIBLE);
                rateRow.setVisibility(View.VISIBLE);
                delayRow.setVisibility(View.VISIBLE);
                verbosityRow.setVisibility(View.VISIBLE);
                if (interruptionsEnabled && !interruptions.isEmpty()) {
                    interruptionRow.setVisibility(View.VISIBLE);
                    interruptionScoreView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_interruption_key) + ": <font color=\"#FF4081\">" + interruptionCount + "</font>"));
                }

                builder.setView(view);
                builder.setTitle(getString(R.string.assignment_fly_results_dialog_title));
                builder.setMessage(Html.fromHtml(String.format("%s <font color=\"#FF4081\">%s</font>",
                        getString(R.string.assignment_results_dialog_message), route.toString().replace("-", "\u2192"))));
                builder.setNegativeButton(getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        // Close is the only way out of this dialog, since it cannot be cancelled.
                        AssignmentActivity.this.onBackPressed();
                    }
                });
                dialog = builder.create();
                dialog.getWindow().setBackgroundDrawable(context.getDrawable(R.drawable.rounded_rectangle));
                dialog.setCancelable(false);
                dialog.show();

                // Stats for a chained flight are kept per route string, so repeating the same
                // route adds to one record.
                FlightPlan flightRecord = getRecordByKey(route.toString());
                // The absolute value keeps the added duration non-negative even if the clock moved
                // backwards. It is added in whole seconds.
                flightRecord.endTime += Math.abs(Calendar.getInstance().getTimeInMillis() - startTime.getTime()) / 1000L;
                flightRecord.rules = instrumentRules ? FlightPlan.FlightRules.IFR : FlightPlan.FlightRules.VFR;
                flightRecord.queues[0].add(Integer.valueOf(proficiencyScore));
                // The flight count starts at 1 on the first record, and each later flight adds
                // one.
                if (flightRecord.counts[0] != 0) {
                    flightRecord.counts[0]++;
                } else { flightRecord.counts[0] = 1; }
                if (proficiencyScore > flightRecord.distance) {
                    flightRecord.distance = proficiencyScore;
                }
                // The in-memory stats map is updated before saving. A save failure is only
                // printed, so memory and storage can differ.
                PlaneEnglish.flyStats.put(route.toString(), flightRecord);
                try {
                    FileObjectStore.writeObject(this, getString(R.string.PREF_FLY_STATS_KEY), PlaneEnglish.flyStats);
                } catch (Exception exc) {
                    exc.printStackTrace();
                }

                HashMap<String, Object> assignmentStatistics = new HashMap<>();
                // The average difficulty is truncated to an int.
                assignmentStatistics.put("difficulty", (int) ((double) totalDifficulty / assignmentGroups.size()));
                assignmentStatistics.put("start_time", startTime);
                assignmentStatistics.put("completion_time", Calendar.getInstance().getTime());
                assignmentStatistics.put("assignment_grades", assignmentGrades);
                assignmentStatistics.put("missed_words", missedWords);
                assignmentStatistics.put("user_responses", itemMap);
                assignmentStatistics.put("corrected_keys", acceptedWords);
                assignmentStatistics.put("proficiency_score", proficiencyScore);
                // Both operands are int, so the average is truncated before rounding. A count of
                // zero divides by 1 instead.
                assignmentStatistics.put("avg_response_time", Math.round(totalResponseTime / (responseCount <= 0 ? 1 : responseCount)));
                assignmentStatistics.put("total_response_time", Math.round(totalElapsedTime / 1000.0));
                assignmentStatistics.put("total_speaking_time", Math.round(totalSpeakingTime / 1000.0));
                assignmentStatistics.put("avg_speaking_time", Math.round(totalSpeakingTime / 1000.0 / (speakingCount <= 0 ? 1 : speakingCount)));
                PlaneEnglish.metricsManager.uploadMetric(assignment, (ScenarioState) answerList.get(0), assignmentStatistics);
                return;
            }

            // With nothing spoken and nothing answered, and the assignment not paused, the
            // activity leaves without results, recording or logging.
            if (!hasSpokenInput && !answered && !assignment.paused) { //Did not answer anything at all, go back
                exitRequested = true;
                onBackPressed();
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
            View view = getLayoutInflater().inflate(R.layout.assignment_finished_dialog, null);

            TextView speechScoreView = (TextView) view.findViewById(R.id.assignment_finished_speech_score);
            TextView rateScoreView = (TextView) view.findViewById(R.id.assignment_finished_rate_score);
            TextView delayScoreView = (TextView) view.findViewById(R.id.assignment_finished_delay_score);
            TextView verbosityScoreView = (TextView) view.findViewById(R.id.assignment_finished_verbosity_score);
            TextView comprehensionScoreView = (TextView) view.findViewById(R.id.assignment_finished_comprehension_score);
            TextView responseTimeView = (TextView) view.findViewById(R.id.assignment_finished_response_time);
            TextView speakingTimeView = (TextView) view.findViewById(R.id.assignment_finished_speaking_time);
            TextView knowledgeScoreView = (TextView) view.findViewById(R.id.assignment_finished_knowledge_proficiency_score);
            TextView transmissionScoreView = (TextView) view.findViewById(R.id.assignment_finished_transmission_score);
            TextView totalProficiencyView = (TextView) view.findViewById(R.id.assignment_finished_total_proficiency_score);
            TextView totalDurationView = (TextView) view.findViewById(R.id.total_duration);

            TableRow totalProficiencyRow = (TableRow) view.findViewById(R.id.assignment_finished_total_proficiency_row);
            TableRow transmissionRow = (TableRow) view.findViewById(R.id.assignment_finished_transmission_row);
            TableRow accuracyRow = (TableRow) view.findViewById(R.id.assignment_finished_accuracy_row);
            TableRow rateRow = (TableRow) view.findViewById(R.id.assignment_finished_rate_row);
            TableRow delayRow = (TableRow) view.findViewById(R.id.assignment_finished_delay_row);
            TableRow verbosityRow = (TableRow) view.findViewById(R.id.assignment_finished_verbosity_row);
            TableRow comprehensionRow = (TableRow) view.findViewById(R.id.assignment_finished_comprehension_row);
            TableRow responseTimeRow = (TableRow) view.findViewById(R.id.assignment_finished_response_time_row);
            TableRow speakingTimeRow = (TableRow) view.findViewById(R.id.assignment_finished_speaking_time_row);
            TableRow knowledgeRow = (TableRow) view.findViewById(R.id.assignment_finished_knowledge_proficiency_row);
            TableRow interruptionRow = (TableRow) view.findViewById(R.id.assignment_finished_interruption_row);
            TextView interruptionScoreView = (TextView) view.findViewById(R.id.assignment_finished_interruption_score);

            String scriptType = "";
            // This is set before scoring, so it holds even when the scoring below fails.
            resultsShown = true;
            Double[] stats = computeStatistics();
            // Both scores stay -1 when scoring below throws. The score bar and the logged
            // statistics then receive -1.
            int proficiencyScore = -1;
            int correctedProficiencyScore = -1;
            double transmissionScore = 0;
            int knowledgeScriptCount = 0;
            int spokenScriptCount = 0;

            // Any failure in scoring or recording is only printed. The results dialog is still
            // built, with whatever values were reached.
            try {
                FlightPlan record = getSessionRecord();
                Trip flightData = new Trip(PlaneEnglish.flightMode);
                record.status = FlightPlan.FlightStatus.FINISHED;
                // The count starts at 1 on the first finish, and each later finish adds one.
                if (record.counts[0] != 0) {
                    record.counts[0]++;
                } else { record.counts[0] = 1; }

                // The number of criteria needed for the fixed weights is every GradingCriterion
                // value except one, or all of them when comprehension is enabled.
                int total = Assignment.GradingCriterion.values().length - 1;
                if (comprehensionEnabled) total = Assignment.GradingCriterion.values().length;
                //Fixed weights are only used when every criterion is graded
                boolean allCriteria = assignment.criteria.length >= total;

                // An attempt with zero accuracy and zero rate but a perfect 100 for pauses and
                // verbosity has pauses and verbosity forced to 0. Without this, such an attempt
                // would still earn 100 * 0.1 + 100 * 0.05 = 15 points under the fixed weights.
                if (stats[0].intValue() == 0 && stats[1].intValue() == 0 && stats[2] == 100.0 && stats[3] == 100.0) {
                    stats[2] = 0d;
                    stats[3] = 0d;
                }

                double uncorrectedGrade = 0;
                // With every criterion graded, the weights 0.7, 0.15, 0.1 and 0.05 add up to 1.0.
                // For example, accuracy 80, rate 60, pauses 50 and verbosity 100 give 56 + 9 + 5 +
                // 5 = 75. When a comprehension answer was recorded, accuracy and comprehension
                // take 0.35 each in place of the 0.7, so the sum stays 1.0. With fewer criteria,
                // each one counts equally at 1/n.
                for (Assignment.GradingCriterion g : assignment.criteria) {
                    switch (g) {
                        case ACCURACY:
                            // This branch takes 0.35 whenever comprehension was answered, whether
                            // or not allCriteria holds. COMPREHENSION below falls back to 1/n in
                            // the same case.
                            if (comprehensionEnabled && answerRecorded) {
                                transmissionScore += stats[0] * 0.35;
                                // uncorrectedGrade mirrors transmissionScore, except that accuracy
                                // comes from stats[6]. That value is logged as
                                // "uncorrected_accuracy".
                                uncorrectedGrade += stats[6] * 0.35;
                            } else if (allCriteria) {
                                transmissionScore += stats[0] * 0.7;
                                uncorrectedGrade += stats[6] * 0.7;
                            } else {
                                transmissionScore += 1.0 / assignment.criteria.length * stats[0];
                                uncorrectedGrade += stats[6] * (1.0 / assignment.criteria.length);
                            }
                            break;
                        case RATE:
                            if (allCriteria) {
                                transmissionScore += stats[1] * 0.15;
                                uncorrectedGrade += stats[1] * 0.15;
                            } else {
                                transmissionScore += 1.0 / assignment.criteria.length * stats[1];
                                uncorrectedGrade += stats[1] * (1.0 / assignment.criteria.length);
                            }
                            break;
                        case PAUSES:
                            if (allCriteria) {
                                transmissionScore += stats[2] * 0.1;
                                uncorrectedGrade += stats[2] * 0.1;
                            } else {
                                transmissionScore += 1.0 / assignment.criteria.length * stats[2];
                                uncorrectedGrade += stats[2] * (1.0 / assignment.criteria.length);
                            }
                            break;
                        case VERBOSITY:
                            if (allCriteria) {
                                transmissionScore += stats[3] * 0.05;
                                uncorrectedGrade += stats[3] * 0.05;
                            } else {
                                transmissionScore += 1.0 / assignment.criteria.length * stats[3];
                                uncorrectedGrade += stats[3] * (1.0 / assignment.criteria.length);
                            }
                            break;
                        case COMPREHENSION:
                            // Comprehension adds nothing unless it is enabled and an answer was
                            // recorded. In that case the remaining weights are not scaled up.
                            if (comprehensionEnabled && answerRecorded) {
                                if (allCriteria) {
                                    transmissionScore += stats[5] * 0.35;
                                    uncorrectedGrade += stats[5] * 0.35;
                                } else {
                                    transmissionScore += stats[5] * (1.0 / assignment.criteria.length);
                                    uncorrectedGrade += stats[5] * (1.0 / assignment.criteria.length);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }

                // An entry with a prompt counts as knowledge. Otherwise it counts as spoken only
                // when its payload is Boolean false and it has a non-empty category list. Entries
                // matching neither count toward neither total.
                for (Object entry : assignment.questions) {
                    FacilityRecord a = (FacilityRecord) entry;
                    if (a.prompt != null) knowledgeScriptCount++;
                    else if (a.payload != null && a.payload instanceof Boolean &&
                            !((Boolean) a.payload) && a.categories != null && !a.categories.isEmpty()) {
                        spokenScriptCount++;
                    }
                }

                if (knowledgeScriptCount > 0 && spokenScriptCount == 0) {
                    scriptType = "knowledge";
                    speakingTimeRow.setVisibility(View.GONE);
                    responseTimeRow.setVisibility(View.GONE);
                    // This overwrites the criteria on the assignment object itself. The
                    // per-criterion rows below then stay hidden, and the changed criteria go along
                    // with the assignment passed to logCompletion.
                    assignment.criteria = new Assignment.GradingCriterion[]{Assignment.GradingCriterion.KNOWLEDGE};
                    proficiencyScore = (int) Math.round(stats[4]);
                    correctedProficiencyScore = (int) Math.round(stats[4]);
                    transmissionRow.setVisibility(View.GONE);
                } else if (knowledgeScriptCount > 0 && spokenScriptCount > 0) {
                    scriptType = "both";
                    // Both weights divide by every question, so unclassified entries make them sum
                    // below 1. For example, 10 questions with 4 knowledge and 5 spoken give
                    // weights 0.4 and 0.5.
                    double knowledgeWeight = knowledgeScriptCount / (double) assignment.questions.size();
                    double scriptWeight = spokenScriptCount / (double) assignment.questions.size();
                    // With knowledge 90, transmission 70 and weights 0.4 and 0.6, this gives 36 +
                    // 42 = 78. The cast to int truncates rather than rounds.
                    proficiencyScore = (int) ((Math.round(stats[4]) * knowledgeWeight) + (((int) Math.round(transmissionScore)) * scriptWeight));
                    correctedProficiencyScore = (int) ((Math.round(stats[4]) * knowledgeWeight) + (((int) Math.round(uncorrectedGrade)) * scriptWeight));
                    totalProficiencyRow.setVisibility(View.VISIBLE);
                    totalProficiencyView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_total_proficiency_key) + ": <font color=\"#FF4081\">" + proficiencyScore + "%</font>"));
                    transmissionScoreView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_transmission_proficiency_key) + ": <font color=\"#FF4081\">" + (int) Math.round(transmissionScore) + "%</font>"));
                } else {
                    scriptType = "transmission";
                    proficiencyScore = (int) Math.round(transmissionScore);
                    correctedProficiencyScore = (int) Math.round(uncorrectedGrade);
                    transmissionScoreView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_transmission_proficiency_key) + ": <font color=\"#FF4081\">" + proficiencyScore + "%</font>"));
                }

                flightData.altitude = proficiencyScore;
                record.endTime += Math.abs(Calendar.getInstance().getTimeInMillis() - startTime.getTime()) / 1000L;
                record.queues[0].add(Integer.valueOf(flightData.altitude));
                if (flightData.altitude > record.distance) {
                    record.distance = flightData.altitude;
                }
                flightData.uuid = assignment.id;
                flightData.departure = assignment.category;
                flightData.arrival = assignment.name;
                // A facility name is recorded only for assignments outside the BASICS category and
                // the "basics" program.
                if (!assignment.hasMember(PlaneEnglish.contentManager.getContent().getGroup("BASICS"))
                        && !assignment.target.equalsIgnoreCase("basics")) {
                    flightData.aircraft = appState.getFromAirport().name;
                }
                // The session is recorded only after scoring completes. A failure before this
                // point skips it.
                saveAssignmentResults(record, flightData);
            } catch (Exception exc) {
                exc.printStackTrace();
            }

            ProgressBar scoreBar = (ProgressBar) view.findViewById(R.id.assignment_score_progress);
            TextView scoreText = (TextView) view.findViewById(R.id.assignment_score_text);
            scoreBar.setMax(6);
            int level = ScoreProgressStyle.getProgressLevel(proficiencyScore);
            scoreBar.setProgress(level);
            int progressDrawable = ScoreProgressStyle.getProgressDrawable(proficiencyScore);
            String colorHex = ScoreProgressStyle.getColor(proficiencyScore);
            String levelText = String.format(context.getString(R.string.assignment_results_radio_proficiency_level), level);
            try {
                scoreBar.setProgressDrawable(context.getDrawable(progressDrawable));
            } catch (Exception ignored) { }
            scoreText.setText(Html.fromHtml("<b><font color=\"" + colorHex + "\">" + levelText + "</font></b>"));

            // Rows appear only for graded criteria. The comprehension row stays hidden unless an
            // answer was recorded.
            if (assignment.criteria != null && assignment.criteria.length > 0) {
                for (int i = 0; i < assignment.criteria.length; i++) {
                    switch (assignment.criteria[i]) {
                        case ACCURACY:
                            speechScoreView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_speech_accuracy_key) + ": <font color=\"#FF4081\">" + stats[0].intValue() + "%</font>"));
                            accuracyRow.setVisibility(View.VISIBLE);
                            break;
                        case RATE:
                            rateScoreView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_speech_rate_key) + ": <font color=\"#FF4081\">" + stats[1].intValue() + "%</font>"));
                            rateRow.setVisibility(View.VISIBLE);
                            break;
                        case PAUSES:
                            delayScoreView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_speech_delay_key) + ": <font color=\"#FF4081\">" + stats[2].intValue() + "%</font>"));
                            delayRow.setVisibility(View.VISIBLE);
                            break;
                        case VERBOSITY:
                            verbosityScoreView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_speech_verbosity_key) + ": <font color=\"#FF4081\">" + stats[3].intValue() + "%</font>"));
                            verbosityRow.setVisibility(View.VISIBLE);
                            break;
                        case COMPREHENSION:
                            comprehensionScoreView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_comprehension_key) + ": <font color=\"#FF4081\">" + stats[5].intValue() + "%</font>"));
                            comprehensionRow.setVisibility(View.VISIBLE);
                            if (!answerRecorded) comprehensionRow.setVisibility(View.GONE);
                            break;
                        default:
                            break;
                    }
                }
                // The knowledge row depends on the question count, not on the criteria. This also
                // covers the knowledge-only case above, whose single KNOWLEDGE criterion matches
                // no case.
                if (knowledgeScriptCount > 0) {
                    knowledgeRow.setVisibility(View.VISIBLE);
                    knowledgeScoreView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_knowledge_key) + ": <font color=\"#FF4081\">" + stats[4].intValue() + "%</font>"));
                }
            } else {
                speechScoreView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_speech_accuracy_key) + ": <font color=\"#FF4081\">" + stats[0].intValue() + "%</font>"));
                rateScoreView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_speech_rate_key) + ": <font color=\"#FF4081\">" + stats[1].intValue() + "%</font>"));
                delayScoreView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_speech_delay_key) + ": <font color=\"#FF4081\">" + stats[2].intValue() + "%</font>"));
                verbosityScoreView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_speech_verbosity_key) + ": <font color=\"#FF4081\">" + stats[3].intValue() + "%</font>"));
                comprehensionScoreView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_comprehension_key) + ": <font color=\"#FF4081\">" + stats[5].intValue() + "%</font>"));
                comprehensionRow.setVisibility(View.VISIBLE);
                accuracyRow.setVisibility(View.VISIBLE);
                rateRow.setVisibility(View.VISIBLE);
                delayRow.setVisibility(View.VISIBLE);
                verbosityRow.setVisibility(View.VISIBLE);
            }

            if (interruptionsEnabled && !interruptions.isEmpty()) {
                interruptionRow.setVisibility(View.VISIBLE);
                interruptionScoreView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_interruption_key) + ": <font color=\"#FF4081\">" + interruptionCount + "</font>"));
            }

            //Calculate total speaking time and total response time
            long totalDuration = 0;
            long totalDurationTwo = 0;
            int a = 0;
            int b = 0;
            for (Object entry : assignment.questions) {
                FacilityRecord questionEntry = (FacilityRecord) entry;
                try {
                    long entryDuration = questionEntry.endTime;
                    if (entryDuration > 0) {
                        totalDuration += entryDuration;
                        a++;
                    }
                    long entryDurationTwo = questionEntry.updatedAt;
                    if (entryDurationTwo > 0) {
                        totalDurationTwo += entryDurationTwo / 1000d;
                        b++;
                    }
                } catch (Exception exc) { }
            }

            responseTimeView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_response_time_key) + ": <font color=\"#FF4081\">" + SpokenText.formatDuration(Math.round((double) scriptBox.getTotalForTimer(1) / (b > 0 ? b : 1))) + "</font>"));
            speakingTimeView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_speaking_time_key) + ": <font color=\"#FF4081\">" + SpokenText.formatDuration(Math.round((double) scriptBox.getTotalForTimer(2) / (b > 0 ? b : 1))) + "</font>"));
            // The total duration is wall-clock time since startTimeMillis, not a sum of
            // per-question times.
            totalDurationView.setText(Html.fromHtml(getString(R.string.assignment_results_dialog_duration) + ": <font color=\"#FF4081\">" + SpokenText.formatDuration(Math.round((System.currentTimeMillis() - startTimeMillis) / 1000d)) + "</font>"));

            builder.setView(view);
            builder.setTitle(getString(R.string.assignment_results_dialog_title));
            builder.setMessage(Html.fromHtml(String.format("%s <font color=\"#FF4081\">%s %s</font>", getString(R.string.assignment_results_dialog_message), assignment.name, assignment.category)));

            builder.setNegativeButton(getString(R.string.dialog_back), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int id) {
                    // Back clears the correctness flag before leaving.
                    AssignmentActivity activity = AssignmentActivity.this;
                    activity.isAnswerCorrect = false;
                    activity.onBackPressed();
                }
            });

            //Give the user a second chance
            builder.setNeutralButton(getString(R.string.dialog_repeat), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int id) {
                    // Repeat resets the correct-answer count and moves on through resetLesson.
                    AssignmentActivity activity = AssignmentActivity.this;
                    activity.correctAnswers = 0;
                    activity.isAnswerCorrect = false;
                    activity.resetLesson();
                }
            });

            //Use for indicating correct words
            builder.setPositiveButton(getString(R.string.dialog_correct), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int id) {
                    // Correct marks the answer as right and moves on through resetLesson.
                    AssignmentActivity activity = AssignmentActivity.this;
                    activity.isAnswerCorrect = true;
                    activity.resetLesson();
                }
            });

            // Kept for the certificate and WINGS handlers, which show it once their request ends.
            dialog = builder.create();

            //Certificates earned by completing this assignment
            HashSet certificatesObtained = new HashSet<>();

            try {
                // The navaid is looked up through the assignment's parent id. Any failure in this
                // block falls through to the catch, which still shows the results dialog.
                Navaid navaid = contentManager.getContent().findEntry(assignment.parentId);

                // A selected navaid earns a completion award once per user. It needs enough credit
                // unless the skip-check preference is set.
                if (navaid.selected) {
                    if (!certificateManager.hasAchievements(Award.AwardType.COMPLETION_GROUP, navaid.uuid, PlaneEnglish.contentManager.getContent().title)) {
                        if (contentManager.hasEnoughCredit(navaid, navaid.uuid, navaid.level, 1, false) || preferences.getBoolean(
                                getString(R.string.PREF_SKIP_CERTIFICATE_COMPLETION_CHECK), false)) {
                            User student = contentManager.getContent().findGroupOf(navaid);
                            Award completionAward = new Award(Award.AwardType.COMPLETION_GROUP);
                            completionAward.init(student, navaid, contentManager.getAverageScoreFor(navaid.uuid));
                            completionAward.setStartDate(Calendar.getInstance().getTime());
                            completionAward.setSubtitle(PlaneEnglish.contentManager.getContent().title);
                            completionAward.setTimestamp(contentManager.getCredits(navaid.uuid));
                            certificateManager.saveAchievement(completionAward);
                        }
                    }
                }

                // Each alias the user does not yet hold, and may attempt, becomes a certificate.
                // They are collected so one dialog lists them all.
                if (navaid.aliases != null && navaid.aliases.length > 0) {
                    for (String certificateKey : navaid.aliases) {
                        if (!certificateManager.hasAchievement(Award.AwardType.CERTIFICATE, certificateKey, PlaneEnglish.contentManager.getContent().title)
                                && (contentManager.canAttempt(navaid, assignment.parentId) || preferences.getBoolean(
                                getString(R.string.PREF_SKIP_CERTIFICATE_COMPLETION_CHECK), false))) {
                            certificatesObtained.add(certificateKey);
                        }
                    }
                }

                boolean hasRequirementWings = false;
                if (navaid.faa != null) {
                    // If the progress store already matches this user, the wings credit counts as
                    // claimed and no requirement check runs.
                    if (!PlaneEnglish.certificateManager.hasWingsCredit(navaid.wikiUrl, contentManager.getContent().title)) {
                        // When faa equals wikiUrl ignoring case, 4 is passed to canEarnCreditFor
                        // instead of 1.
                        if (navaid.wikiUrl != null && navaid.faa != null && navaid.faa.equalsIgnoreCase(navaid.wikiUrl)) {
                            hasRequirementWings = contentManager.canEarnCreditFor(4, navaid.name, navaid) || preferences.getBoolean(
                                    getString(R.string.PREF_SKIP_CERTIFICATE_COMPLETION_CHECK), false);
                        } else {
                            hasRequirementWings = contentManager.canEarnCreditFor(1, navaid.name, navaid) || preferences.getBoolean(
                                    getString(R.string.PREF_SKIP_CERTIFICATE_COMPLETION_CHECK), false);
                        }
                    } else {
                        creditStatus = CertificateManager.WingsCreditStatus.WINGS_CREDIT_CLAIMED;
                        hasRequirementWings = false;
                    }
                }

                //Course completion certificate
                if (navaid.county != null) {
                    // A course completion award also requires no existing completion award and
                    // enough credit, with no skip-check override here. The certificate title is
                    // preferred over the course title.
                    if (!certificateManager.hasAchievements(Award.AwardType.COMPLETION_GROUP, navaid.uuid, PlaneEnglish.contentManager.getContent().title)
                            && contentManager.hasEnoughCredit(navaid, navaid.uuid, navaid.level, 1, true)) {
                        User student = contentManager.getContent().findGroupOf(navaid);
                        Award completionAward = new Award(Award.AwardType.COMPLETION_GROUP);
                        completionAward.init(student, navaid, contentManager.getAverageScoreFor(navaid.uuid));
                        completionAward.setStartDate(Calendar.getInstance().getTime());
                        completionAward.setSubtitle(PlaneEnglish.contentManager.getContent().title);
                        completionAward.setTimestamp(contentManager.getCredits(navaid.uuid));
                        if (navaid.fax != null) {
                            completionAward.setNote(navaid.fax);
                            completionAward.setTitle(navaid.fax);
                        } else if (navaid.owner != null) {
                            completionAward.setNote(navaid.owner);
                            completionAward.setTitle(navaid.owner);
                        }
                        certificateManager.saveAchievement(completionAward);
                    }
                }

                // A claimed status is never downgraded. Otherwise the status is set from the
                // requirement check.
                if (navaid.faa != null && creditStatus != CertificateManager.WingsCreditStatus.WINGS_CREDIT_CLAIMED) {
                    if (hasRequirementWings) {
                        creditStatus = CertificateManager.WingsCreditStatus.WINGS_CREDIT_ELIGIBLE;
                    } else {
                        creditStatus = CertificateManager.WingsCreditStatus.WINGS_CREDIT_NOT_ELIGIBLE;
                    }
                }

                if (!certificatesObtained.isEmpty()) {
                    // firstRun is cleared before the certificate dialog is shown.
                    firstRun = false;
                    showCertificateDialog(navaid, certificatesObtained, certificateHandler);
                }

                // If creditStatus is null here, switching on it throws NullPointerException, and
                // the catch below shows the results dialog.
                switch (creditStatus) {
                    case WINGS_CREDIT_NOT_ELIGIBLE:
                        showRequirementsDialog(navaid);
                        break;
                    case WINGS_CREDIT_ELIGIBLE:
                        User student = contentManager.getContent().findGroupOf(navaid);
                        Award award = new Award(Award.AwardType.WINGS_CREDIT);
                        award.init(student, navaid, contentManager.getAverageScoreFor(navaid.uuid));
                        award.setTitle(navaid.icao);
                        award.setTimestamp(contentManager.getCredits(navaid.uuid));
                        if (navaid.wikiUrl != null) award.setNote(navaid.wikiUrl);
                        award.setStartDate(Calendar.getInstance().getTime());
                        award.setSubtitle(PlaneEnglish.contentManager.getContent().title);
                        certificateManager.saveAchievement(award);
                        showWingsEmailDialog(navaid, wingsCreditHandler);
                        break;
                    default:
                        break;
                }

                // The results dialog is shown directly only when no certificate dialog and no
                // wings dialog was opened.
                if (certificatesObtained.isEmpty() && (creditStatus != CertificateManager.WingsCreditStatus.WINGS_CREDIT_ELIGIBLE &&
                        creditStatus != CertificateManager.WingsCreditStatus.WINGS_CREDIT_NOT_ELIGIBLE)) {
                    dialog = builder.create();
                    dialog.getWindow().setBackgroundDrawable(context.getDrawable(R.drawable.rounded_rectangle));
                    // Without cancel, only the buttons can close the results dialog.
                    dialog.setCancelable(false);
                    dialog.show();
                }

            } catch (Exception exc) {
                exc.printStackTrace();
                dialog = builder.create();
                dialog.getWindow().setBackgroundDrawable(context.getDrawable(R.drawable.rounded_rectangle));
                dialog.setCancelable(false);
                dialog.show();
            }

            // The attempt count rises after the dialogs are shown, so "attempts_required" includes
            // this attempt.
            assignment.attempts++;
            HashMap<String, Object> assignmentStatistics = new HashMap<>();
            assignmentStatistics.put("difficulty", assignment.attempts);
            assignmentStatistics.put("transmission_score", (double) Math.round(transmissionScore));
            assignmentStatistics.put("grade_accuracy", stats[0]);
            assignmentStatistics.put("grade_rate", stats[1]);
            assignmentStatistics.put("grade_pauses", stats[2]);
            assignmentStatistics.put("grade_verbosity", stats[3]);
            assignmentStatistics.put("knowledge_score", stats[4]);
            assignmentStatistics.put("progress_complete", assignment.archived);
            assignmentStatistics.put("attempts_required", assignment.attempts);
            // This value is stored as formatted text, not as a number of seconds.
            assignmentStatistics.put("duration_sec", SpokenText.formatDuration(Math.round(totalDuration / 1000d)));
            assignmentStatistics.put("currency_scale", assignment.errors);
            if (assignment.dueDate != null) {
                // A due date is logged only when one is set.
                assignmentStatistics.put("currency_until", new Timestamp(assignment.dueDate));
            }
            assignmentStatistics.put("spoken_script_count", spokenScriptCount);
            assignmentStatistics.put("knowledge_script_count", knowledgeScriptCount);
            assignmentStatistics.put("script_type", scriptType);
            assignmentStatistics.put("start_time", startTime);
            assignmentStatistics.put("completion_time", Calendar.getInstance().getTime());
            assignmentStatistics.put("assignment_grades", stats);
            assignmentStatistics.put("missed_words", missedWords);
            assignmentStatistics.put("user_responses", itemMap);
            assignmentStatistics.put("corrected_keys", acceptedWords);
            assignmentStatistics.put("proficiency_score", proficiencyScore);
            assignmentStatistics.put("uncorrected_proficiency_score", correctedProficiencyScore);
            assignmentStatistics.put("uncorrected_accuracy", stats[6]);
            // Both operands are long, so the average is truncated before rounding. A count of zero
            // divides by 1 instead.
            assignmentStatistics.put("avg_response_time", Math.round(totalDurationTwo / (b <= 0 ? 1 : b)));
            assignmentStatistics.put("total_response_time", Math.round(scriptBox.getTotalForTimer(1)));
            assignmentStatistics.put("total_speaking_time", Math.round(scriptBox.getTotalForTimer(2)));
            assignmentStatistics.put("avg_speaking_time", Math.round(totalDuration / (a <= 0 ? 1 : a)));
            PlaneEnglish.metricsManager.uploadMetric(assignment, appState, assignmentStatistics);
            // A paused assignment leaves right after logging, with the dialog still open.
            if (assignment.paused) onBackPressed();
        } catch (Exception exc) {
            exc.printStackTrace();
            exitRequested = true;
            onBackPressed();
        }
    }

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
                                text = SpeechState.engine.render(answerText, FacilityRecord.TextVariant.SPOKEN);
                            } else {
                                text = SpeechState.engine.render(item.options, FacilityRecord.TextVariant.SPOKEN);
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
                    text = SpeechState.engine.render(answerText, FacilityRecord.TextVariant.SPOKEN);
                } else {
                    text = SpeechState.engine.render(current.options, FacilityRecord.TextVariant.SPOKEN);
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
                            text = SpeechState.engine.render(answerText, FacilityRecord.TextVariant.SPOKEN);
                        } else {
                            text = SpeechState.engine.render(item.options, FacilityRecord.TextVariant.SPOKEN);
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
                    text = SpeechState.engine.render(answerText, FacilityRecord.TextVariant.SPOKEN, this.activeLesson.cache);
                } else {
                    text = SpeechState.engine.render(this.cachedItems.options, FacilityRecord.TextVariant.SPOKEN, this.activeLesson.cache);
                }

                // Swap the default callsign for the lesson's generated one
                if (SpeechState.scenarioChoices.getCurrentStep() != null && SpeechState.scenarioChoices.getCurrentStep().forced) {
                    // A callsign is generated once per lesson from the profile and reused
                    // afterward.
                    if (this.activeLesson.lexicon.getCurrentStep() == null) {
                        this.activeLesson.lexicon.setCurrentStep(SpokenText.generateCallsign(PlaneEnglish.contentManager.getContent().orderedList, null, PlaneEnglish.contentManager.getContent().ownerName, PlaneEnglish.contentManager.getContent().entryCount,
                                PlaneEnglish.contentManager.getContent().ownerCode));
                    }

                    String newName;
                    String oldName = SpeechState.scenarioChoices.getCurrentStep().text();
                    // The trailing space is trimmed so the match doesn't need a space after the
                    // callsign in the text.
                    if (oldName.substring(oldName.length() - 1).equalsIgnoreCase(" ")) {
                        newName = this.activeLesson.lexicon.getCurrentStep().text();
                        oldName = oldName.substring(0, oldName.length() - 1);
                    } else {
                        newName = this.activeLesson.lexicon.getCurrentStep().text();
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
            String text = SpeechState.engine.render((String[]) this.cachedItems.categories.get(0), FacilityRecord.TextVariant.SPOKEN, this.activeLesson.cache);

            // Values from getVoiceMap() are treated as voice names and matched against the
            // engine's installed voices. When nothing matches, the current voice stays.
            for (Map.Entry entry : (Set<Map.Entry>) this.getVoiceMap().entrySet()) {
                if (((String) entry.getKey()).toLowerCase().equalsIgnoreCase("american male")) {
                    String voiceName = (String) entry.getValue();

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
            if (SpeechState.scenarioChoices.getCurrentStep() != null && SpeechState.scenarioChoices.getCurrentStep().forced) {
                if (this.activeLesson.lexicon.getCurrentStep() == null) {
                    this.activeLesson.lexicon.setCurrentStep(SpokenText.generateCallsign(PlaneEnglish.contentManager.getContent().orderedList, null, PlaneEnglish.contentManager.getContent().ownerName, PlaneEnglish.contentManager.getContent().entryCount,
                            PlaneEnglish.contentManager.getContent().ownerCode));
                }

                oldName = SpeechState.scenarioChoices.getCurrentStep().text();
                if (oldName.substring(oldName.length() - 1).equalsIgnoreCase(" ")) {
                    newName = this.activeLesson.lexicon.getCurrentStep().text();
                    oldName = oldName.substring(0, oldName.length() - 1);
                } else {
                    newName = this.activeLesson.lexicon.getCurrentStep().text();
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
            this.delayValue = this.currentItem.ratio;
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
                this.assignment = assignment;
                // A lessonIndex of -1 selects the assignment without applying a scenario or
                // updating the script box.
                if (this.lessonIndex != -1) {
                    this.appState = (ScenarioState) this.answerList.get(this.lessonIndex);
                    SpeechState.engine.applyScenario(this.assignment, this.appState);
                    this.scriptBox.showElement(this.currentItem, this.currentIndex, this.assignment.questions.size());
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
        FlightPlan plan = (FlightPlan) PlaneEnglish.assignmentStats.get(this.assignment.id);

        // A fresh plan is returned without being stored in assignmentPlans.
        if (plan == null) {
            plan = new FlightPlan();
        }

        // uuid is overwritten with the parent id on every call, including for stored plans.
        plan.uuid = this.assignment.parentId;

        return plan;
    }

    private FlightPlan getRecordByKey(String key) {
        FlightPlan plan = (FlightPlan) PlaneEnglish.flyStats.get(key);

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

            for (Object entry : this.assignment.questions) {
                FacilityRecord item = (FacilityRecord) entry;
                // Items whose payload is Boolean true take no part in any sum.
                if (item.payload == null || !(item.payload instanceof Boolean) || !(Boolean) item.payload) {

                    if (item.endTime > 0 && item.prompt == null) {
                        String[] split = SpeechState.engine.render((String[]) item.categories.get(0), FacilityRecord.TextVariant.SPOKEN).split(" ");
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

    /**
     * Moves to the next question, skipping Boolean.TRUE payloads or following a numeric subtitle
     * jump. In chained mode it extends or replays chainItems. With no next question, it finishes the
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
            b.putSerializable("state", ScriptBox.ControlState.INACTIVE);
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
            // Checked last so a missing or empty SpeechState.panelsByView overrides every visibility
            // chosen above.
            HashMap symbolMap = SpeechState.panelsByView;
            if (symbolMap == null || symbolMap.isEmpty()) {
                this.contentLayout.setVisibility(View.INVISIBLE);
            }
            // When chainIndex sits on the last chainItems entry, the item is appended to the chain,
            // tagged with this assignment's id in yesText, and chainIndex moves onto it. Example:
            // size 3, chainIndex 2 gives size 4, chainIndex 3, so the replay check below does not
            // fire.
            if (this.chained) {
                int maxIndex = this.chainItems.size() - 1;
                if (this.chainIndex == maxIndex) {
                    this.currentItem.yesText = this.assignment.id.toString();
                    this.chainItems.add(this.currentItem);
                    this.inheritItemData();
                    this.chainIndex++;
                }
            }
            // Below the end of chainItems the item comes from the chain, not the assignment,
            // replaying an earlier visit: size 4, chainIndex 1 gives chainIndex 2 and chainItems[2].
            // selectMatchingLesson runs only at question 0.
            if (this.chainIndex < this.chainItems.size() - 1) {
                int next = ++this.chainIndex;
                this.currentItem = (FacilityRecord) this.chainItems.get(next);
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
            // With background scenarios present, an item without its own audio moves straight to the next
            // spoken line, with listening and elementCompleted reset.
            if (this.backgroundScenarios != null && !this.backgroundScenarios.isEmpty()) {
                if (!this.currentItem.hasAudio) {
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
            if (this.mainPlayer != null) {
                this.mainPlayer.release();
            }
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
            if (this.mainPlayer != null) {
                this.mainPlayer.release();
            }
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
     * Plays the given files one after another, each starting when the previous one completes.
     */
    private void playStepFiles(final float vol, final ArrayList<String> paths, final int index) {
        if (index >= paths.size()) {
            return;
        }
        this.playAudioFile(vol, paths.get(index));
        final MediaPlayer stepPlayer = this.mainPlayer;
        if (stepPlayer != null) {
            stepPlayer.setOnCompletionListener(mp -> {
                if (this.mainPlayer == stepPlayer) {
                    this.playStepFiles(vol, paths, index + 1);
                }
            });
        }
    }

    /**
     * Steps back one question, skipping Boolean.TRUE payloads, or in chained mode one chainItems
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
            b.putSerializable("state", ScriptBox.ControlState.INACTIVE);
            b.putBoolean("enabled", true);
            m.setData(b);
            this.controlHandler.sendMessage(m);
        }
        if (this.chained) {
            // Going back crosses into the chain only at question 0 with an earlier chain entry.
            // selectMatchingLesson may switch assignment. The method returns here either way and
            // redraws only when the assignment changed.
            if (this.currentIndex == 0) {
                if (this.chainIndex != 0) {
                    // step back to the previous chained item; reload if it belongs to another assignment
                    Assignment backup = this.assignment;
                    this.chainIndex--;
                    this.lessonIndex--;
                    this.currentItem = (FacilityRecord) this.chainItems.get(this.chainIndex);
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
            // In chained mode the chainItems position and currentIndex step back together, with no
            // skipping of Boolean.TRUE payloads.
            if (this.chained) {
                int idx = --this.chainIndex;
                this.currentItem = (FacilityRecord) this.chainItems.get(idx);
                this.currentIndex--;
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
                if (this.audioPlayer == null || !this.audioPlayer.isPlaying()
                        || !this.tts.isSpeaking()) {
                    this.playPendingPrompt(false);
                }
            }
            else if (this.autoPlay2) {
                if (this.audioPlayer == null || !this.audioPlayer.isPlaying()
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
            HashMap symbolMap = SpeechState.panelsByView;
            if (symbolMap == null || symbolMap.isEmpty()) {
                this.contentLayout.setVisibility(View.INVISIBLE);
            }
            // Unlike advance, going back sets hasCustomVoice and redraws with updateScreen(true).
            this.hasCustomVoice = true;
            this.updateScreen(true);
        }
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
            Setting feedbackSettings = currentItem.settings;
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
                    appState.getFromAirport().aliases != null &&
                    appState.getFromAirport().aliases.size() == 1 && appState.getFromAirport().aliases.contains("E")) {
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
                                    random = AssignmentActivity.this.random.nextInt(availableVoices.size());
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

                    Message controlMessage4 = feedbackHandler.obtainMessage();
                    Bundle controlDetails4 = new Bundle();
                    controlDetails4.putStringArray("targets", new String[]{"record", "see"});
                    controlDetails4.putString("type", "response");
                    controlDetails4.putSerializable("state", ScriptBox.ControlState.ACTIVE);
                    controlMessage4.setData(controlDetails4);
                    feedbackHandler.sendMessage(controlMessage4);
                }

                // The match is on the name, so every variant containing INTERACTIVE counts, for
                // example INTERACTIVE_PLANES, INTERACTIVE_COMPASS, INTERACTIVE_NUMBERS and
                // AF_PATTERN_TOUCH_INTERACTIVE. These messages come after the audio branch, so
                // they win: record is turned off, and see is activated for both prompt and
                // response.
                if (currentItem.textVariant != null && currentItem.textVariant.toString().contains("INTERACTIVE")) {

                    Message controlMessage5 = feedbackHandler.obtainMessage();
                    Bundle controlDetails5 = new Bundle();
                    controlDetails5.putStringArray("targets", new String[]{"record"});
                    controlDetails5.putSerializable("state", ScriptBox.ControlState.INACTIVE);
                    controlMessage5.setData(controlDetails5);
                    feedbackHandler.sendMessage(controlMessage5);

                    Message controlMessage = controlHandler.obtainMessage();
                    Bundle controlDetails = new Bundle();
                    controlDetails.putStringArray("targets", new String[]{"record"});
                    controlDetails.putString("source", "TTSListener: onDone");
                    controlDetails.putBoolean("enabled", false);
                    controlDetails.putSerializable("state", ScriptBox.ControlState.INACTIVE);
                    controlMessage.setData(controlDetails);
                    controlHandler.sendMessage(controlMessage);

                    Message controlMessage6 = feedbackHandler.obtainMessage();
                    Bundle controlDetails6 = new Bundle();
                    controlDetails6.putStringArray("targets", new String[]{"see"});
                    controlDetails6.putString("type", "prompt");
                    controlDetails6.putSerializable("state", ScriptBox.ControlState.ACTIVE);
                    controlMessage6.setData(controlDetails6);
                    feedbackHandler.sendMessage(controlMessage6);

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
            if (!assignment.hasMember(PlaneEnglish.contentManager.getContent().getGroup("BASICS"))) {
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
            if (preferences.getBoolean(getString(R.string.PREF_ENABLE_GEOREFERENCED_CONTENT), false)) {
                // The item's title, when set, replaces the assignment's airport as the key into
                // the from-airport's airport map.
                String airport = assignment.airport;
                if (currentItem.title != null) {
                    airport = currentItem.title;
                }

                if (((ChartData) appState.getFromAirport().charts.get(airport)).hasFrame()) {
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
                if (!PlaneEnglish.iconPaths.containsKey(entityName) || PlaneEnglish.iconPaths.get(entityName) == null) {
                    // generate plane/helicopter if needed
                    switch (entityName) {
                        case "HELICOPTER_TRAFFIC":
                            PlaneEnglish.iconBitmaps.put(AircraftSpec.AircraftType.HELICOPTER_TRAFFIC.toString(), ImageUtils.decodeScaledResource(context.getResources(), R.drawable.traffic_helicopter, traffic, traffic));
                            break;
                        case "PLANE_TRAFFIC":
                            PlaneEnglish.iconBitmaps.put(AircraftSpec.AircraftType.PLANE_TRAFFIC.toString(), ImageUtils.decodeScaledResource(context.getResources(), R.drawable.traffic_plane, traffic, traffic));
                            break;
                        case "PLANE":
                            PlaneEnglish.iconBitmaps.put(AircraftSpec.AircraftType.PLANE.toString(), ImageUtils.decodeScaledResource(context.getResources(), R.drawable.default_plane, traffic, traffic));
                            break;
                        case "HELICOPTER":
                            PlaneEnglish.iconBitmaps.put(AircraftSpec.AircraftType.HELICOPTER.toString(), ImageUtils.decodeScaledResource(context.getResources(), R.drawable.default_helicopter, traffic, traffic));
                            break;
                        case "TRAFFIC":
                            PlaneEnglish.iconBitmaps.put("TRAFFIC", ImageUtils.decodeScaledResource(context.getResources(), R.drawable.traffic_plane, traffic, traffic));
                            break;
                    }
                }
            }
        }

        // ui display modes
        if (currentItem.prompt != null && currentItem.prompt.equalsIgnoreCase("binary_question")) {
            // ui changes
            lastResponseTime = System.currentTimeMillis();
            chartImageView.setVisibility(View.GONE);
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
            activeTask = new MultipleChoiceFragment(currentItem, exerciseHandler);
        } else {
            if (currentItem.prompt != null && currentItem.prompt.equalsIgnoreCase("content")) {
                chartImageView.setVisibility(View.GONE);
                activeTask = new ResourceElementFragment(currentItem, assignment, exerciseHandler);
                infoBar.setVisibility(View.GONE);
                compassImage.setVisibility(View.GONE);
                airportView.setVisibility(View.GONE);

            } else {
                if (currentItem.prompt != null && currentItem.prompt.equalsIgnoreCase("drag_and_drop")) {
                    lastResponseTime = System.currentTimeMillis();
                    activeTask = new DragDropFragment(currentItem, appState, assignment, exerciseHandler, context);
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
                            activeTask = new StaticMapFragment(currentItem, appState, assignment, exerciseHandler, firstAttempts, context);
                        } else {
                            if (currentItem.textVariant.equals(ScenarioState.ContentType.ANIMATION)) {
                                disclaimerView.setVisibility(View.VISIBLE);
                                activeTask = new MapQuizFragment(currentItem, appState, assignment, exerciseHandler);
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
                                if (!currentItem.notes.isEmpty() && ((String) currentItem.notes.get(0)).equalsIgnoreCase("avionics") || avionicsMode && avionicsPhase == 1 && SpeechState.panelsByView != null && !SpeechState.panelsByView.isEmpty()) {
                                    avionicsPhase = 1;
                                    avionicsPanels = currentItem.notes;

                                    compassImage.setVisibility(View.INVISIBLE);
                                    airportView.setVisibility(View.INVISIBLE);
                                    // The avionics fragment is built from avionicsSource, not from
                                    // the current item, and is kept in avionicsView as well as
                                    // activeTask.
                                    activeTask = avionicsView = new DigitalElementFragment(avionicsSource, exerciseHandler, context, firstAttempts);
                                } else {
                                    activeTask = new StaticMapFragment(currentItem, appState, assignment, exerciseHandler, firstAttempts, context);
                                }

                                // A static map fragment is always prepared as defaultFragment,
                                // even when the avionics fragment is shown.
                                defaultFragment = new StaticMapFragment(currentItem, appState, assignment, exerciseHandler, firstAttempts, context);
                            } else if (currentItem.textVariant.equals(ScenarioState.ContentType.GEOREFERENCED_MAP)) {
                                disclaimerView.setVisibility(View.VISIBLE);
                                // A single MapFragment is reused across items and updated in place
                                // rather than rebuilt.
                                if (feedbackView == null) {
                                    feedbackView = new MapFragment(currentItem, appState, assignment, exerciseHandler);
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

                                activeTask = new StaticMapFragment(currentItem, appState, assignment, exerciseHandler, firstAttempts, context);
                            }
                        }
                    }
                }
            }
        }

        // allow other display versions
        if (currentItem.textVariant.equals(ScenarioState.ContentType.TEXT)) {
            disclaimerView.setVisibility(View.INVISIBLE);
            activeTask = new TextElementFragment(assignment.questions, currentItem, exerciseHandler);
        } else {
            if (currentItem.textVariant.equals(ScenarioState.ContentType.CLOCK_NUMBERED) || currentItem.textVariant.equals(ScenarioState.ContentType.CLOCK)) {
                lastResponseTime = System.currentTimeMillis();
                disclaimerView.setVisibility(View.INVISIBLE);
                String customString = SpeechState.engine.render(currentItem.aliases, FacilityRecord.TextVariant.WRITTEN);
                activeTask = new ClockElementFragment(currentItem, customString, exerciseHandler);
            } else {
                if (currentItem.textVariant.equals(ScenarioState.ContentType.INTERACTIVE_PLANES)) {
                    lastResponseTime = System.currentTimeMillis();
                    disclaimerView.setVisibility(View.INVISIBLE);
                    String customString = SpeechState.engine.render(currentItem.aliases, FacilityRecord.TextVariant.WRITTEN);
                    activeTask = new ClockElementFragment(currentItem, customString, exerciseHandler);
                } else {
                    if (currentItem.textVariant.equals(ScenarioState.ContentType.INTERACTIVE_COMPASS) || currentItem.textVariant.equals(ScenarioState.ContentType.RUNWAY) || currentItem.textVariant.equals(ScenarioState.ContentType.COMPASS_RUNWAY) || currentItem.textVariant.equals(ScenarioState.ContentType.LIGHT_SIGNALS) || currentItem.textVariant.equals(ScenarioState.ContentType.FLIGHT_DIRECTION) || currentItem.textVariant.equals(ScenarioState.ContentType.AF_PATTERN) || currentItem.textVariant.equals(ScenarioState.ContentType.AF_PATTERN_TOUCH_INTERACTIVE)) {
                        lastResponseTime = System.currentTimeMillis();
                        disclaimerView.setVisibility(View.INVISIBLE);
                        activeTask = compassFragment = new CompassDialogFragment(currentItem, exerciseHandler);
                    } else {
                        if (currentItem.textVariant.equals(ScenarioState.ContentType.INTERACTIVE_NUMBERS)) {
                            lastResponseTime = System.currentTimeMillis();
                            disclaimerView.setVisibility(View.INVISIBLE);
                            activeTask = new TypeNumberFragment(currentItem, exerciseHandler);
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
                        beginTransaction().
                        replace(R.id.fragment_view, activeTask).
                        commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // radio static effects, louder in full mode
        if (autoPlay2) {
            // Static is started only when the main player is absent or silent, so it never stacks
            // on top of playing audio.
            if (mainPlayer == null || !mainPlayer.isPlaying()) {
                String playbackMode = preferences.getString(getString(R.string.PREF_ATC_EFFECTS_KEY), getString(R.string.PREF_ATC_EFFECTS_DEFAULT));
                switch (playbackMode) {
                    case "full":
                        double percentage = 50.0;
                        // Volume is 1 - log(p)/log(100). For "full", p = 50 gives 1 - 0.849 ≈
                        // 0.15. For "minimal", p = 75 gives 1 - 0.937 ≈ 0.06. So full mode plays
                        // the static roughly two and a half times louder, and any other preference
                        // value plays nothing.
                        final float fadeSides = (float) (1 - (Math.log(percentage) / Math.log(100.0)));
                        // Picks one of the five static clips uniformly.
                        playRawResource(fadeSides, STATIC_SOUND_IDS[random.nextInt(STATIC_SOUND_IDS.length)], true);
                        break;
                    case "minimal":
                        double max = 75.0;
                        final float fadeSide = (float) (1 - (Math.log(max) / Math.log(100.0)));
                        playRawResource(fadeSide, STATIC_SOUND_IDS[random.nextInt(STATIC_SOUND_IDS.length)], true);
                        break;
                }
            }
        }

        // reset controls left by a previous task item
        if (cancelRequested) {
            scriptBox.showPromptLayout();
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
            // While auto-play has background scenarios and no answer is recorded, record is disabled on
            // both the feedback and control sides.
            if (!backgroundScenarios.isEmpty() && !answerRecorded) {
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
                                .beginTransaction()
                                .replace(R.id.sketchpad_layout, sketch)
                                .commit();
                        isRecording = true;
                    }
                    frameTwo.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Shows the results dialog that finishAssignment built, once the certificate or WINGS request
     * has answered.
     */
    private void showResultsDialog() {
        if (dialog != null && !dialog.isShowing()) {
            dialog.getWindow().setBackgroundDrawable(context.getDrawable(R.drawable.rounded_rectangle));
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * A null key gets the same background as "airport" and "runway". Any key not listed gets
     * white.
     */
    protected void applyBackgroundColor(String str){
        if(str == null){
            rootLayout.setBackgroundColor(lightBlueColor);
            return;
        }
        switch (str){
            case "airport":
            case "runway":
                rootLayout.setBackgroundColor(lightBlueColor);
                break;
            case "sectional":
            case "ifr":
                rootLayout.setBackgroundColor(whiteColor);
                break;
            default:
                rootLayout.setBackgroundColor(whiteColor);
        }
    }

    public void showCertificateDialog(final Navaid callSignGiven, final HashSet allCallSignsTogether, final Handler callback) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
            LayoutInflater factory = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
            final View mView = factory.inflate(R.layout.certificate_dialog, null);

            final TextView prompt = mView.findViewById(R.id.certificate_dialog_prompt);
            final TextView name = mView.findViewById(R.id.certificate_dialog_name);
            // With more than one call sign only the button wording changes. The prompt is the same
            // in both branches.
            if (allCallSignsTogether.size() > 1) {
                // fax is shown when present. Otherwise icao is used.
                if (callSignGiven.fax != null) {
                    prompt.setText(Html.fromHtml(String.format(context.getString(R.string.certificate_dialog_name_prompt), String.format("<font color=\"#4486FB\">%s</font>", callSignGiven.fax))));
                } else {
                    prompt.setText(Html.fromHtml(String.format(context.getString(R.string.certificate_dialog_name_prompt), String.format("<font color=\"#4486FB\">%s</font>", callSignGiven.icao))));
                }
                builder.setPositiveButton(context.getString(R.string.certificate_dialog_okay_multiple), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
            } else {
                if (callSignGiven.fax != null) {
                    prompt.setText(Html.fromHtml(String.format(context.getString(R.string.certificate_dialog_name_prompt), String.format("<font color=\"#4486FB\">%s</font>", callSignGiven.fax))));
                } else {
                    prompt.setText(Html.fromHtml(String.format(context.getString(R.string.certificate_dialog_name_prompt), String.format("<font color=\"#4486FB\">%s</font>", callSignGiven.icao))));
                }
                builder.setPositiveButton(context.getString(R.string.certificate_dialog_okay), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
            }

            //Populate the name if known
            if (SpeechState.userProfile.containsKey("Name")) {
                name.setText(SpeechState.userProfile.get("Name").toString());
            }

            builder.setView(mView);
            builder.setCancelable(false);
            final AlertDialog dialog = builder.create();
            dialog.getWindow().setBackgroundDrawable(context.getDrawable(R.drawable.rounded_rectangle));
            dialog.show();

            // The click listener is replaced only after show(), because getButton returns null
            // before then and the builder's own listener would dismiss the dialog on every tap.
            // This one keeps the dialog open until the name is filled in.
            Button okayButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            okayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (name.getText() == null || name.getText().toString().isEmpty()) {
                        name.setError(AssignmentActivity.this.getString(R.string.certificate_dialog_name_error));
                    } else {
                        // The progress HUD is raised before the request starts, and the dialog
                        // closes right after it is sent.
                        progressHud.show();
                        certificateManager.requestCertificates(assignment.id, callSignGiven, allCallSignsTogether, name.getText().toString(), callback);
                        dialog.dismiss();
                    }
                }
            });
        } catch (Exception e) {
            // Any failure while building the dialog still sends success=false to the callback, so
            // the caller always gets an answer.
            e.printStackTrace();
            Message doneMsg = callback.obtainMessage();
            Bundle b = new Bundle();
            b.putBoolean("success", false);
            doneMsg.setData(b);
            callback.sendMessage(doneMsg);
        }
    }

    public void showWingsEmailDialog(Navaid airportObj, final Handler callback) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
            LayoutInflater factory = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
            final View mView = factory.inflate(R.layout.certificate_dialog, null);

            final TextView prompt = mView.findViewById(R.id.certificate_dialog_prompt);
            final TextView email = mView.findViewById(R.id.certificate_dialog_name);

            if (airportObj.fax != null) {
                prompt.setText(Html.fromHtml(String.format(context.getString(R.string.wings_certificate_message), String.format("<font color=\"#4486FB\">%s</font>", airportObj.fax))));
            } else {
                prompt.setText(Html.fromHtml(String.format(context.getString(R.string.wings_certificate_message), String.format("<font color=\"#4486FB\">%s</font>", airportObj.icao))));
            }
            builder.setPositiveButton(context.getString(R.string.wings_certificate_email_okay), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            //Populate the email if known
            if (SpeechState.userProfile.containsKey("Email")) {
                email.setText(SpeechState.userProfile.get("Email").toString());
            }

            builder.setView(mView);
            builder.setCancelable(false);
            final AlertDialog dialog = builder.create();
            dialog.getWindow().setBackgroundDrawable(context.getDrawable(R.drawable.rounded_rectangle));
            dialog.show();

            // Same order as the certificate dialog: the button exists only after show(), and this
            // listener dismisses only when the text matches the email pattern.
            Button okayButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            okayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (email.getText() == null || !Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches()) {
                        email.setError(AssignmentActivity.this.getString(R.string.wings_certificate_email_error));
                    } else {
                        progressHud.show();
                        certificateManager.requestWingsCreditForCourse(airportObj, email.getText().toString(), callback);
                        dialog.dismiss();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Message doneMsg = callback.obtainMessage();
            Bundle b = new Bundle();
            b.putBoolean("success", false);
            doneMsg.setData(b);
            callback.sendMessage(doneMsg);
        }
    }

    /**
     * The dialog can't be cancelled, so the close button is the only way out. It also leaves the
     * screen through onBackPressed.
     */
    public void showRequirementsDialog(Navaid airportObj){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.DialogTheme);
        alertDialog.setCancelable(false);

        alertDialog.setTitle(getString(R.string.wings_requirements_not_satisfied_title));

        alertDialog.setMessage(Html.fromHtml(String.format(getString(R.string.wings_requirements_not_satisfied_message), String.format("<font color=\"#4486FB\">%s</font>", airportObj.name))));

        alertDialog.setNegativeButton(context.getString(R.string.dialog_close),
                (dialog, which) -> onBackPressed());

        Dialog alertDialog1 = alertDialog.create();
        alertDialog1.getWindow().setBackgroundDrawable(context.getDrawable(R.drawable.rounded_rectangle));
        alertDialog1.show();
    }

    @Override
    public void setCloudAllowed(boolean cloudAllowed) {
        this.cloudAllowed = cloudAllowed;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 4 is handled here. Other codes reach only the superclass.
        if (requestCode == 4) {
            // This reset runs before the result code is checked, so the record control becomes
            // inactive and disabled even when the result was cancelled.
            if(currentItem.textVariant != null && currentItem.textVariant.toString().contains("INTERACTIVE")) {
                //Reset the record control
                Message contMsg = controlHandler.obtainMessage();
                Bundle contBundle = new Bundle();
                contBundle.putStringArray("targets", new String[]{"record"});
                contBundle.putString("source", "basicsSpeechRecognizer: onResult");
                contBundle.putSerializable("state", ScriptBox.ControlState.INACTIVE);
                contBundle.putBoolean("enabled", false);
                contMsg.setData(contBundle);
                controlHandler.sendMessage(contMsg);
            }
            // finished is cleared for every result with this request code, whether or not it
            // succeeded.
            finished = false;
            if (resultCode == RESULT_OK) {
                try{
                    // missedKeys is replaced by the returned list. Only answers with an AUTO or
                    // USER hint source are appended to acceptedWords. A missing extra throws
                    // inside the try and is ignored, so the other steps still run.
                    missedKeys = (ArrayList)data.getSerializableExtra("updated_missed_keys");
                    for(Object obj : missedKeys){
                        if(((Answer)obj).hintSource ==
                                        Answer.HintSource.AUTO ||
                                        ((Answer)obj).hintSource ==
                                                Answer.HintSource.USER
                        ){
                            acceptedWords.add((Answer)obj);
                        }
                    }
                }catch(Exception ignored){ }

                try{
                    //Raw formats keep their score; others take the updated one
                    if(currentItem.speech.format == null || !currentItem.speech.format.equals(SpeechSettings.DigitFormat.RAW)) {
                        // The current score is the default, so a result without "updated_score"
                        // leaves it unchanged.
                        currentItem.score = data.getIntExtra("updated_score", currentItem.score);
                    }
                    Message msg = timerHandler.obtainMessage();
                    Bundle b = new Bundle();
                    b.putInt("code", 5);
                    // A score of zero is shown as a progress of 5, not 0. For example, a score of
                    // 0 sends 5 and a score of 80 sends 80. RAW formats then overwrite this with
                    // bestScore.
                    b.putInt("progress", (currentItem.score != 0 ? currentItem.score : 5));
                    if(currentItem.speech.format != null && currentItem.speech.format.equals(SpeechSettings.DigitFormat.RAW)){
                        b.putInt("progress", bestScore);
                    }
                    msg.setData(b);
                    timerHandler.sendMessage(msg);
                }catch(Exception ignored){}

                try{
                    //Save the correction exemptions
                    Map<String, Object> records = new HashMap<>();
                    List<Map> list = new ArrayList<>();
                    for (String name : SpeechState.wordCorrections.keySet()) {
                        NamedCounter nc = SpeechState.wordCorrections.get(name);
                        Map<String, Object> t = new HashMap<>();
                        t.put("keyword", nc.getName());
                        t.put("markedCorrectCount", nc.getCount());
                        list.add(t);
                    }
                    records.put("correctionExemptions", list);
                    PlaneEnglish.courseStore.updateUserProfile(records);
                }catch(Exception ignored){}
            }
        }
    }

    @Override
    public void onBackPressed() {
        try {
            if (audioPlayer != null) {
                audioPlayer.stop();
            }
            if (tts != null) {
                // After shutdown this TextToSpeech instance can't be used again, so leaving by
                // back always needs a new one.
                tts.stop();
                tts.shutdown();
            }
            if (mainPlayer != null && mainPlayer.isPlaying()) {
                mainPlayer.stop();
            }
            if(speechRecognizer != null){
                speechRecognizer.stopListening();
            }
            // The lessons flag is set on every back press, even when a dialog only blocks leaving.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(context.getString(R.string.SHOW_LESSONS), true);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // While a dialog is flagged as shown, back only clears the flag and stays on this
            // screen. The media, speech and preference cleanup above has already run by then.
            if (dialogShown) {
                dialogShown = false;
                return;
            }
            super.onBackPressed();
        } catch (Exception ignored) {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }
    }

    /**
     * Callers start this screen in one of three ways: "assignmentSet" with "configuration" (a
     * BASICS lesson), "assignment_file" with "configuration" (a serialized assignment), or
     * "assignmentSetChain" with "configurationChain" (a fly-mode flight).
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assignment);
        context = this;
        savedState = savedInstanceState;
        preferences = getSharedPreferences(getString(R.string.PE_PREFERENCES), MODE_PRIVATE);
        contentManager = PlaneEnglish.contentManager;
        certificateManager = CertificateManager.getInstance(this);
        assignmentBuilder = new AssignmentGenerator(this);
        requestQueue = Volley.newRequestQueue(this);
        progressHud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.data_loading_message))
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);
        random = new Random();
        sessionId = UUID.randomUUID();
        startTime = Calendar.getInstance().getTime();
        startTimeMillis = System.currentTimeMillis();
        speechResultHandler = new SpeechResultHandler();
        utteranceListener = new TtsProgressListener();

        scriptBox = findViewById(R.id.script_box);
        frameTwo = findViewById(R.id.sketchpad_layout);
        rootLayout = findViewById(R.id.root_layout);
        contentLayout = findViewById(R.id.content_layout);
        infoBar = findViewById(R.id.info_bar);
        bannerBar = findViewById(R.id.banner_bar);
        altitudeLayout = findViewById(R.id.altitude_layout);
        headingLayout = findViewById(R.id.heading_layout);
        atisLayout = findViewById(R.id.atis_layout);
        bottomPanel = findViewById(R.id.bottom_panel);
        footerLayout = findViewById(R.id.footer_layout);
        airportView = findViewById(R.id.airport_view);
        disclaimerView = findViewById(R.id.disclaimer_view);
        bannerView = findViewById(R.id.banner_view);
        altitudeText = findViewById(R.id.altitude_text);
        callSignView = findViewById(R.id.call_sign_view);
        callSignShortView = findViewById(R.id.call_sign_short_view);
        atisView = findViewById(R.id.atis_view);
        compassImage = findViewById(R.id.compass_image);
        imageTwo = findViewById(R.id.image_two);
        chartImageView = findViewById(R.id.chart_image_view);
        autoPlayButton = findViewById(R.id.auto_play_button);
        autoPlayBasicsButton = findViewById(R.id.auto_play_basics_button);
        actionButton = findViewById(R.id.action_button);
        audioHandler = scriptBox.getPromptHandler();
        controlHandler = scriptBox.getIconHandler();
        feedbackHandler = scriptBox.getPulseHandler();
        timerHandler = scriptBox.getFeedbackHandler();
        answerHandler = scriptBox.getTextHandler();
        tutorialHandler = scriptBox.getTutorialHandler();

        Intent intent = getIntent();
        if (intent.hasExtra("assignmentSetChain")) {
            chained = true;
            assignmentGroups = (ArrayList) intent.getSerializableExtra("assignmentSetChain");
            answerList = (ArrayList) intent.getSerializableExtra("configurationChain");
            appState = (ScenarioState) answerList.get(lessonIndex);
            assignment = assignmentBuilder.generateFlyModeAssignment((ArrayList) assignmentGroups.get(lessonIndex), appState);
            assignments.add(assignment);
        } else {
            appState = (ScenarioState) intent.getSerializableExtra("configuration");
            if (intent.hasExtra("assignmentSet")) {
                assignment = assignmentBuilder.generateAssignment((ArrayList<Assignment>) intent.getSerializableExtra("assignmentSet"), appState);
            } else if (intent.hasExtra("assignment_file")) {
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(intent.getStringExtra("assignment_file")))) {
                    assignment = assignmentBuilder.generateAssignment(new ArrayList<>(Arrays.asList((Assignment) in.readObject())), appState);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        scriptBox.setUp(errorHandler, animHandler, submitHandler, commandHandler,
                !preferences.getBoolean(getString(R.string.PREF_TUTORIAL_ASSIGNMENT_COMPLETE), false),
                appState.isHoldShort(), appState.isPlaying(), appState.isPlaying());
        tts = new TextToSpeech(this, this);
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        speechRecognizer.setRecognitionListener(recognitionListener);
        launcher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                isGranted -> showRecordPermissionDialog(this, isGranted));
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            launcher.launch(Manifest.permission.RECORD_AUDIO);
        }

        // The first item comes from setUpVoices once the speech engine is ready.
        populateAssignment();
    }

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
            if (audioRecorder != null) {
                try {
                    audioRecorder.stop();
                } catch (Exception stopException) {
                }
                audioRecorder.release();
                audioRecorder = null;
            }
        } catch (Exception e) {
        }
        try {
            if (activeTask != null) {
                activeTask.text();
                activeTask = null;
            }
        } catch (Exception e) {
        }
        try {
            if (scriptBox != null) {
                scriptBox.stopTimers();
                scriptBox = null;
            }
        } catch (Exception e) {
        }
        try {
            if (feedbackView != null) {
                feedbackView.text();
            }
        } catch (Exception e) {
        }
        try {
            assignment = null;
            answerList = null;
            assignmentGroups = null;
            appState = null;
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
                handler.removeCallbacksAndMessages(null);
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
            if (exerciseHandler != null) {
                exerciseHandler.removeCallbacks(null);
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
            this.unregisterReceiver(speechResultHandler);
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
            this.registerReceiver(speechResultHandler, filter, RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(speechResultHandler, filter);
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
                tts.speak(tts_text, TextToSpeech.QUEUE_FLUSH, savedState, tts_text);
            } else {
                // The cloud path is taken when cloud speech is enabled or when no local engine
                // exists.
                requestSpeech(tts_text, true, null, tts_text);
            }
        }
    }

    public void planeClick(View v) {
        compassFragment.planeClick(v);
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
        // The saved ATC voice name, "Emma" by default, picks an entry in SpeechState.voices. If
        // there is no matching entry, a fixed US English voice is used.
        if (SpeechState.voices != null
                && SpeechState.voices.containsKey(preferences.getString(getString(R.string.PREF_ATC_VOICE_KEY), "Emma"))) {
            LinkInfo voiceData = (LinkInfo) SpeechState.voices.get(preferences.getString(getString(R.string.PREF_ATC_VOICE_KEY),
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

                builder.setView(view);
                builder.setCancelable(false);
                builder.setTitle(getString(R.string.assignment_voice_dialog_title));
                builder.setMessage(getString(R.string.assignment_voice_dialog_message));
                builder.setPositiveButton(getString(R.string.dialog_save), new DialogInterface.OnClickListener() {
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
                            PlaneEnglish.courseStore.updateUserProfile(voicePrefs);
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
                            fadeInContent();
                            startTime = Calendar.getInstance().getTime();
                            advance();
                            String s = preferences.getString(getString(R.string.PREF_SPEECH_RATE_KEY), getString(R.string.PREF_DEFAULT_SPEECH_RATE_NORMAL));
                            tts.setSpeechRate(Float.parseFloat(s));
                            if (!preferences.getString(getString(R.string.PREF_ATC_EFFECTS_KEY), getString(R.string.PREF_ATC_EFFECTS_DEFAULT)).equals("none")) tts.setPitch(0.8F);
                            tts.setOnUtteranceProgressListener(utteranceListener);
                            if (!preferences.getBoolean(getString(R.string.PREF_TUTORIAL_ASSIGNMENT_COMPLETE), false) && displayMode == DisplayMode.MAP) showInfoBarTutorial();
                        } else {
                            Toast.makeText(context, getString(R.string.error_assignment_tts_voice), Toast.LENGTH_LONG).show();
                            // Re-entering counts toward the eight-call limit, so repeated failed
                            // saves end on the cloud path instead of looping forever.
                            setUpVoices();
                        }
                    }
                });
                dialog = builder.create();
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
        input.text = SpeechState.userProfile.containsKey("English Proficiency") ? SpeechState.userProfile.get("English Proficiency").toString() : "Expert";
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
        currentItem.weight = (int) (1f - ((float) words / missedKeys.size()));
        bestScore = -1;
        if (currentItem.speech.format != null && currentItem.speech.format.equals(SpeechSettings.DigitFormat.RAW)) {
            bestScore = ResponseScorer.scoreKeywords(result, (ArrayList<Answer>) input.getItemsFor(InputMode.VOICE).get(0));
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
            runOnUiThread(() -> handleSpeechDone(id));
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
            runOnUiThread(() -> handleSpeechStart(id));
        }
    }

    /**
     * "Give permission" in the record-permission dialog: asks for the microphone again through the
     * permission launcher.
     */
    static class GrantPermissionListener implements DialogInterface.OnClickListener {
        private final AssignmentActivity activity;

        GrantPermissionListener(AssignmentActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            activity.launcher.launch(Manifest.permission.RECORD_AUDIO);
        }
    }

    /**
     * "Close" in the record-permission dialog: closes it and stays on the assignment.
     */
    static class ClosePermissionDialogListener implements DialogInterface.OnClickListener {
        ClosePermissionDialogListener(AssignmentActivity activity) {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }
}
