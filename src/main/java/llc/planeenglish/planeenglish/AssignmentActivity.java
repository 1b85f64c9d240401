package llc.planeenglish.planeenglish;

import app.model.Assignment;
import app.model.BestMatch;
import app.model.ChartData;
import app.model.FacilityRecord;
import app.model.InputMode;
import app.model.ScenarioState;

import app.compass.BaseQuizFragment;
import app.compass.DigitalElementFragment;
import compass.FeedbackPanel;
import app.compass.MapFragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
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

import launch.ResultLauncher;

import llc.planeenglish.planeenglish.Data.AndroidContentManager;
import llc.planeenglish.planeenglish.Data.AssignmentGenerator;
import llc.planeenglish.planeenglish.Data.SpeechResultHandler;
import llc.planeenglish.planeenglish.Data.UserProgress;
import llc.planeenglish.planeenglish.Views.ScriptBox;

/**
 * As a TextToSpeech.OnInitListener, this activity is told through onInit when the speech engine
 * has finished starting. Speech calls made before that may not be handled.
 */
public class AssignmentActivity extends AppCompatActivity
        implements TextToSpeech.OnInitListener, SpeechResultHandler.SpeechCallback {

    /**
     * displayMode holds null until it is assigned, so a switch over it before then throws
     * NullPointerException.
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
     */
    public static FacilityRecord lastPlayedItem = new FacilityRecord();
    protected AndroidContentManager contentManager;
    protected ResultLauncher launcher;
    protected AssignmentGenerator assignmentBuilder;
    protected androidx.appcompat.app.c_2 dialog;
    protected ChartData chartData;
    protected Random random;
    protected Handler audioHandler;
    protected Date startTime;
    protected Assignment currentAssignment;
    protected Handler delayHandler;
    protected boolean busy;
    /**
     * Raw ArrayList and HashMap fields get no element-type check at compile time. Reads need a
     * cast, and a wrong cast fails only at runtime with ClassCastException.
     */
    protected ArrayList assignments;
    protected Handler tutorialHandler;
    protected boolean paused;
    protected ArrayList assignmentGroups;
    protected Handler timerHandler;
    protected boolean listening;
    protected ArrayList answerList;
    protected Handler animHandler;
    protected boolean answered;
    protected Handler feedbackHandler;
    protected boolean finished;
    protected String currentText;
    protected boolean hasRecording;
    protected String sessionId;
    protected boolean answerRecorded;
    protected boolean exitRequested;
    protected BaseQuizFragment activeTask;
    protected boolean autoAdvance;
    protected BaseQuizFragment defaultFragment;
    protected boolean isMuted;
    protected DigitalElementFragment avionicsView;
    protected io.github.rupinderjeet.kprogresshud.d_2 progressHud;
    protected RelativeLayout rootLayout;
    protected ScriptBox scriptBox;
    protected ScenarioState assignmentDetails;
    protected LinearLayout contentLayout;
    protected FacilityRecord currentItem;
    protected ArrayList cachedItems;
    protected UUID sessionUuid;
    protected androidx.appcompat.app.c_2 alertDialog;
    protected DisplayMode displayMode;
    protected ImageView compassImage;
    protected BestMatch bestMatch;
    protected float pitch;
    protected TextView answerText;
    protected FrameLayout bannerBar;
    public ArrayList finishedQuestions;
    protected FrameLayout mapContainer;
    protected LinearLayout altitudeLayout;
    protected LinearLayout headingLayout;
    protected FacilityRecord resumeItem;
    protected LinearLayout atisLayout;
    protected ScenarioState activeGame;
    protected LinearLayout bottomPanel;
    protected LinearLayout airportView;
    protected long lastResponseTime;
    protected LinearLayout infoBar;
    protected LinearLayout disclaimerView;
    protected LinearLayout bannerView;
    protected TextView altitudeText;
    protected TextView callSignView;
    protected TextView callSignShortView;
    protected TextView answerText2;
    protected TextView answerText3;
    protected long startTimeMillis;
    protected TextView headingText;
    private SpeechResultHandler speechResultHandler;
    protected TextView footerTextView;
    protected MediaPlayer mainPlayer;
    protected ImageView atisView;
    protected MediaPlayer audioPlayer;
    protected Set lessonProgress;
    protected Button actionButton;
    protected TextToSpeech tts;
    protected Button continueButton;
    protected Activity activity;
    protected com.android.volley.f_2 requestQueue;
    protected Button autoPlayButton;
    protected MapFragment mapFragment;
    protected Bundle savedState;
    protected Context context;
    protected TtsProgressListener utteranceListener;
    protected FeedbackPanel feedbackView;
    protected SharedPreferences preferences;
    protected SpeechRecognizer speechRecognizer;
    protected PhotoView chartImageView;
    protected UserProgress userProgress;
    protected MediaRecorder audioRecorder;
    protected FacilityRecord previousItem;
    /**
     * Unlike the colour constants, textSize is not final, so it can change after it starts at 75.
     */
    protected int textSize = 75;
    /**
     * Color.parseColor with six hex digits sets alpha to fully opaque. So "#FFFFFF" gives
     * 0xFFFFFFFF and "#BEE7EF" gives 0xFFBEE7EF.
     */
    protected final int whiteColor = Color.parseColor("#FFFFFF");
    protected final int lightBlueColor = Color.parseColor("#BEE7EF");
    /**
     * accentColor, highlightColor, decayRate and minimumRatio are final with no initializer, so
     * every constructor must assign each of them exactly once. A constructor that leaves one out,
     * or assigns it twice, fails to compile.
     */
    protected final int accentColor;
    protected final int highlightColor;
    protected final double decayRate;
    protected final double minimumRatio;
    protected ArrayList missedKeys;
    protected ArrayList missedWords;
    /**
     * The elements are boxed Doubles, so a new array holds nulls, not 0.0. Unboxing a slot that
     * was never written throws NullPointerException.
     */
    protected Double[] assignmentGrades;
    protected int interruptionCount;
    protected int answerCount;
    protected int feedbackLevel;
    protected int errorCount;
    protected int bestScore;
    protected int stepIndex;
    protected int atisRepeatCount;
    protected InputMode inputMode;
    protected int nextIndex;
    protected boolean firstRun;
    protected int responseCount;
    protected int attemptCount;
    protected boolean allowRetry;
    protected boolean dialogShown;
    protected boolean autoPlay;
    protected boolean elementCompleted;
    protected int currentQuestion;
    protected boolean delayRunning;
    protected double aspectRatio;
    protected boolean audioEnabled;
    protected boolean cloudSpeechEnabled;
    protected double delayValue;
    protected boolean verbalFeedbackGiven;
    protected boolean pageReady;
    protected boolean atisPending;
    protected double elapsedSeconds;
    protected int finishedCount;
    protected boolean hasSpokenInput;
    protected boolean expectSpokenResponses;
    protected int snackbarCount;
    protected String bestMatchText;
    protected boolean isRecording;
    protected ArrayList acceptedWords;
    protected boolean cloudAllowed;
    protected boolean hasTutorial;
    protected int atisCount;
    protected boolean atisHasBeenHeard;
    protected int maxScore;
    protected boolean requiredCorrectAnswer;
    protected boolean wasForced;
    protected int columnCount;
    protected int rowCount;
    protected int lessonIndex;
    protected boolean showFeedback;
    protected boolean showBanner;
    public String userForDatabase;
    protected boolean classroomActive;
    protected int firstAttempts;
    protected int errorToDisplay;
    protected String nextAssignment;
    protected String startAssignment;
    protected HashMap itemMap;
    /**
     * voiceMap, handler, advanceTask, answerHandler, controlHandler and textHandler have no access
     * modifier. Classes in the same package can read and replace them.
     */
    HashMap voiceMap;
    protected HashMap answerGroupsMap;
    protected HashMap conversionMap;
    protected HashSet checkedSet;
    protected ArrayList recentQuestions;
    protected ArrayList lastAnswers;
    protected AssignmentGenerator.Options generatorOptions;
    protected HashMap progressRecords;
    Handler handler;
    Runnable advanceTask;
    Handler answerHandler;
    Handler controlHandler;
    Handler textHandler;
    /**
     * These handlers are private, so subclasses cannot reach them, unlike the protected fields
     * above.
     */
    private Handler errorHandler;
    private Handler promptHandler;
    private Handler progressHandler;
    private Handler retryHandler;
    private Handler resumeHandler;
    //endregion

}
