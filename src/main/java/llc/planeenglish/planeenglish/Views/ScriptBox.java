/*
 * Drives the script panel of an assignment screen: it inflates a layout of prompt text, control
 * icons, timer labels, progress bars and a feedback list, and shows one script element at a time.
 * The host calls setUp first with its handlers and flags, which turns every control tap into a
 * coded Message sent to one of those handlers. Work then arrives on the private handlers exposed
 * through the getters, whose Bundles carry an int "code" or a "targets" array with a "state".
 * showElement renders the element's prompt and, when the index changes, schedules a delayed play
 * step that either starts recording or sends an automatic advance. Two CounterHandler instances
 * post their tick counts to timerHandler for display, and pulseHandler animates colours on the
 * control the user should use next.
 */
package llc.planeenglish.planeenglish.Views;

import app.model.Answer;
import app.model.BestMatch;
import app.model.Category;
import app.model.FacilityRecord;
import app.model.ScenarioState;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import java.util.ArrayList;
import java.util.Random;

import app.generator.SpeechState;
import app.generator.SpokenText;

import llc.planeenglish.planeenglish.Adapters.FeedbackListAdapter;
import llc.planeenglish.planeenglish.AssignmentActivity;
import llc.planeenglish.planeenglish.Data.AppLogger;
import llc.planeenglish.planeenglish.PlaneEnglish;
import llc.planeenglish.planeenglish.R;

import ue.ProgressBarAnimation;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

import ye.CounterHandler;

/**
 * A LinearLayout whose only child is the script_box layout, inflated and added in setUp; until
 * setUp runs, every view field is null, so any public method that touches a view must wait for it.
 */
public class ScriptBox extends LinearLayout {

    // View associations
    private ConstraintLayout rootLayout;
    private RelativeLayout scriptBoxLayout;
    /**
     * Holds one row per answer once showFeedback sets its adapter; showFeedback also anchors the
     * prompt scroll's top to this list's bottom.
     */
    private HeightWrapListView feedbackList;
    private LinearLayout controlLayout;
    /**
     * Label for timer type 1; setUp makes it visible only when showResponseTimer is set, and
     * timerHandler writes its text.
     */
    private TextView responseTimer;
    /**
     * Label for timer type 2; setUp makes it visible only when showSpeakingTimer is set, and
     * showRecordMode hides both labels.
     */
    private TextView speakingTimer;
    private LinearLayout speakerLayout;
    private LinearLayout recordLayout;
    private LinearLayout feedbackLayout;
    private TextView promptText;
    private ScrollView promptScroll;
    private TextView radioInterrupt;
    private ImageView speakIcon;
    private ImageView recordIcon;
    private ImageView helpIcon;
    private ImageView seeAtcIcon;
    private ImageView seeResIcon;
    private ImageView enlargeIcon;
    private TextView seeAtcEntity;
    private TextView seeResEntity;
    private ImageView nextIcon;
    private ImageView backIcon;
    private TextView feedbackButton;
    private TextView exploreText;
    private Button submitButton;
    private TextView gradeText;
    private ImageView answerIcon;
    /**
     * Tracks the element position: showElement sets its max to the element count and its progress
     * to the index plus one.
     */
    private ProgressBar speakingProgress;
    /**
     * Animated by feedbackHandler codes 4 and 5, which the tutorial also sends as each item shows
     * and is dismissed.
     */
    private ProgressBar feedbackProgress;
    /**
     * Shown in place of the prompt by promptHandler code 4; codes 1 to 3 hide it again and show
     * the prompt.
     */
    private LinearLayout loadingLayout;

    // Internal data members
    private boolean interactive = true;
    /**
     * Starts at -1, so the first showElement call, for index 0, counts as a change and schedules
     * the play step.
     */
    private int currentIndex = -1;
    /**
     * Set by the back icon and cleared by the next icon; while set, the play step for an element
     * without expected categories schedules no automatic advance, so returning to an earlier
     * element does not push forward again on its own.
     */
    private boolean promptAdvanceLocked = false;
    /**
     * Picks which correct phrase promptHandler code 2 shows; it is created in setUp, so that code
     * must not arrive before setUp has run.
     */
    private Random random;
    /**
     * The element on screen; set by showElement and by promptHandler code 1, and read without a
     * null check by showFeedback and promptHandler code 3, so those must come after an element has
     * been shown.
     */
    private FacilityRecord currentElement;

    // Timer handling
    private CounterHandler speakingCounter;
    /**
     * Ticks since the speaking timer was last stopped or reset, which is what its label shows;
     * speakingTotal keeps counting across stop and reset and is cleared only by stopTimers.
     */
    private int speakingTicks;
    private int speakingTotal;
    private CounterHandler responseCounter;
    /**
     * Same split as the speaking pair, for timer type 1: ticks feed the label and responseTotal
     * feeds getTotalForTimer(1).
     */
    private int responseTicks;
    private int responseTotal;
    private boolean speakingTimerVisible;
    private boolean responseTimerVisible;

    // Animation handling
    private AnimatorSet feedbackAnimations;
    /**
     * Every pulse set is created empty in setUp, so a non-ACTIVE pulse that arrives before any
     * ACTIVE one can call end() on it without a null check.
     */
    private AnimatorSet nextAnimations;
    private AnimatorSet recordAnimations;
    private AnimatorSet seeAtcAnimations;
    private AnimatorSet seeResAnimations;
    /**
     * Copied from setUp's sE flag; it decides whether help and see icons get listeners, gates the
     * see pulses, and chooses between showing and dimming those icons in iconHandler.
     */
    private boolean seeEnabled;
    private boolean tutorialAllowed;
    /**
     * True only while the tutorial has made a hidden record icon visible, so the dismiss listener
     * knows to hide it again and leaves an already visible icon alone.
     */
    private boolean tutorialIconShown = false;

    // Inter-thread communication
    private Handler mainHandler;
    private Handler micHandler;
    private Handler submitHandler;
    private Handler sendHandler;
    /**
     * The getters hand the private handlers to the host so other code can post coded Messages to
     * this view; each handler is a field initialiser built with new Handler(), so it exists before
     * setUp and is bound to the Looper of the thread that constructs the view.
     */
    public Handler getFeedbackHandler() { return feedbackHandler; }
    public Handler getIconHandler() { return iconHandler; }
    public Handler getPromptHandler() { return promptHandler; }
    public Handler getPulseHandler() { return pulseHandler; }
    public Handler getTextHandler() { return textHandler; }
    public Handler getTutorialHandler() { return tutorialHandler; }

    /**
     * Dims the next icon to 0.2 alpha and turns off both its clickable and enabled flags, so taps
     * do nothing until enableNext or an ACTIVE next pulse restores them.
     */
    public void disableNext() {
        nextIcon.setAlpha(0.2f);
        nextIcon.setClickable(false);
        nextIcon.setEnabled(false);
    }

    /**
     * Turns off click handling on seven controls without changing their look; the speak icon,
     * submit button and enlarge icon are left as they are, and enableIconClicks reverses exactly
     * this set.
     */
    public void disableIconClicks() {
        recordIcon.setClickable(false);
        feedbackButton.setClickable(false);
        backIcon.setClickable(false);
        nextIcon.setClickable(false);
        helpIcon.setClickable(false);
        seeAtcIcon.setClickable(false);
        seeResIcon.setClickable(false);
    }

    /**
     * Restores full opacity and both flags that disableNext cleared; pulseHandler calls it
     * whenever next is pulsed ACTIVE.
     */
    public void enableNext() {
        nextIcon.setAlpha(1f);
        nextIcon.setClickable(true);
        nextIcon.setEnabled(true);
    }

    public void enableIconClicks() {
        recordIcon.setClickable(true);
        feedbackButton.setClickable(true);
        backIcon.setClickable(true);
        nextIcon.setClickable(true);
        helpIcon.setClickable(true);
        seeAtcIcon.setClickable(true);
        seeResIcon.setClickable(true);
    }

    /**
     * Type 1 is the response timer and 2 the speaking timer, the same values as the "timer" key in
     * feedbackHandler and timerHandler; any other type gives 0. Totals keep counting across stop
     * and reset, so 5 response ticks, a reset and 3 more ticks make getTotalForTimer(1) return 8.
     */
    public int getTotalForTimer(int timerType) {
        int total = 0;
        switch (timerType) {
            case 1:
                total = responseTotal;
                break;
            case 2:
                total = speakingTotal;
                break;
        }
        return total;
    }

    /**
     * Readies the lower area for a new prompt: help and response-see icons go back to full
     * strength and clickable, the feedback list, grade and answer icon are hidden, the feedback
     * row is shown and submit is hidden, undoing what showRecordMode and feedbackHandler code 9
     * set.
     */
    public void showPromptLayout() {
        seeResIcon.setAlpha(1f);
        seeResIcon.setClickable(true);
        helpIcon.setAlpha(1f);
        helpIcon.setClickable(true);
        feedbackList.setVisibility(View.GONE);
        answerIcon.setVisibility(View.GONE);
        gradeText.setVisibility(View.GONE);
        feedbackLayout.setVisibility(View.VISIBLE);
        submitButton.setVisibility(View.GONE);
    }

    public void hideRadioInterrupt() {
        radioInterrupt.setVisibility(View.GONE);
    }

    /**
     * Hides the feedback, record and speaker rows together; showRecordMode brings the record and
     * speaker rows back and showPromptLayout the feedback row.
     */
    public void hideLayouts() {
        feedbackLayout.setVisibility(View.GONE);
        recordLayout.setVisibility(View.GONE);
        speakerLayout.setVisibility(View.GONE);
    }

    public void hideSubmit() {
        submitButton.setVisibility(View.GONE);
    }

    /**
     * Gives the submit button its blue active background and off-white text and makes it
     * clickable, while next is disabled until something enables it again, such as feedbackHandler
     * code 9, showFeedback or the back icon.
     */
    public void enableSubmit() {
        submitButton.setClickable(true);
        submitButton.setBackground(context.getDrawable(R.drawable.blue_random_button));
        submitButton.setTextColor(context.getResources().getColor(R.color.colorOffWhite));
        nextIcon.setEnabled(false);
    }

    /**
     * Values sent under the "state" key. iconHandler maps ACTIVE, INACTIVE and HINT to drawables
     * and keeps the current image for DISABLED; pulseHandler only tells ACTIVE apart from every
     * other value, including a missing one.
     */
    public enum ControlState {
        ACTIVE, INACTIVE, HINT, DISABLED
    }

    private Context context;
    /**
     * Used to build the showcase tutorial; it is the constructor's context cast to Activity.
     */
    private Activity activity;

    /**
     * Called by XML inflation; it only stores the context, casting it to Activity, so this view
     * can only live in an Activity context, and all wiring waits for setUp.
     */
    public ScriptBox(Context context, AttributeSet as) {
        super(context, as);
        this.context = context;
        this.activity = (Activity)context;
    }

    /**
     * Must be called once before anything else: it builds the counters, animator sets and Random,
     * inflates script_box and adds it as a child. mH gets speak and play-step messages,
     * parentMicHandler record taps, parentSubmitHandler submit taps, and sH the other control
     * codes: 1 next, 3 help, 4 feedback, 6 back, 8 next long press, 12 enlarge. sE enables the
     * help and see icons.
     */
    public void setUp(Handler mH, Handler parentMicHandler, Handler parentSubmitHandler,
                      Handler sH, boolean tA, boolean sE, boolean showResponseTimer, boolean showSpeakingTimer) {
        mainHandler = mH;
        submitHandler = parentSubmitHandler;
        micHandler = parentMicHandler;
        sendHandler = sH;
        tutorialAllowed = tA;
        seeEnabled = sE;
        responseTimerVisible = showResponseTimer;
        speakingTimerVisible = showSpeakingTimer;

        random = new Random();
        feedbackAnimations = new AnimatorSet();
        nextAnimations = new AnimatorSet();
        recordAnimations = new AnimatorSet();
        seeAtcAnimations = new AnimatorSet();
        seeResAnimations = new AnimatorSet();
        // Each tick raises both the shown count and the running total, then posts the count to
        // timerHandler with timer 2, which formats it into the speaking label; start and pause
        // come from feedbackHandler codes 6 and 7.
        speakingCounter = new CounterHandler(new Runnable() {
            @Override
            public void run() {
                speakingTicks++;
                speakingTotal++;
                Bundle b = new Bundle();
                b.putInt("timer", 2);
                b.putInt("count", speakingTicks);
                Message m = timerHandler.obtainMessage();
                m.setData(b);
                timerHandler.sendMessage(m);
            }
        }, 1000, false);
        // Mirrors the speaking counter with timer 1, driving the response label and responseTotal.
        responseCounter = new CounterHandler(new Runnable() {
            @Override
            public void run() {
                responseTicks++;
                responseTotal++;
                Bundle b = new Bundle();
                b.putInt("timer", 1);
                b.putInt("count", responseTicks);
                Message m = timerHandler.obtainMessage();
                m.setData(b);
                timerHandler.sendMessage(m);
            }
        }, 1000, false);


        LayoutInflater inflate = LayoutInflater.from(getContext());
        // Inflated with a null parent and attached later by addView, so the XML root's own
        // layout_width and layout_height are not applied and addView gives it default LinearLayout
        // params.
        final View v = inflate.inflate(R.layout.script_box, null);

        rootLayout = (ConstraintLayout) v.findViewById(R.id.constraint_layout);
        scriptBoxLayout = (RelativeLayout) v.findViewById(R.id.script_box_layout);
        promptScroll = (ScrollView) v.findViewById(R.id.script_box_prompt_scroll_layout);
        controlLayout = (LinearLayout) v.findViewById(R.id.script_box_control_layout);
        recordLayout = (LinearLayout) v.findViewById(R.id.script_box_record_layout);
        speakerLayout = (LinearLayout) v.findViewById(R.id.script_box_speaker_layout);
        feedbackLayout = (LinearLayout) v.findViewById(R.id.script_box_feedback_layout);
        promptText = (TextView) v.findViewById(R.id.script_box_prompt);
        loadingLayout = (LinearLayout) v.findViewById(R.id.script_box_loading);
        speakingProgress = (ProgressBar) v.findViewById(R.id.script_box_progress);
        feedbackProgress = (ProgressBar) v.findViewById(R.id.script_box_feedback_progress);
        submitButton = (Button) v.findViewById(R.id.submit);
        exploreText = (TextView) v.findViewById(R.id.explore_text);
        gradeText = (TextView) v.findViewById(R.id.interactive_grade);
        answerIcon = (ImageView) v.findViewById(R.id.answer_icon);
        feedbackList = (HeightWrapListView) v.findViewById(R.id.feedback_script_box);
        speakIcon = (ImageView) v.findViewById(R.id.script_box_speak);
        recordIcon = (ImageView) v.findViewById(R.id.script_box_record);
        helpIcon = (ImageView) v.findViewById(R.id.script_box_help);
        seeAtcIcon = (ImageView) v.findViewById(R.id.script_box_see_atc);
        seeResIcon = (ImageView) v.findViewById(R.id.script_box_see_res);
        seeAtcEntity = (TextView) v.findViewById(R.id.script_box_see_atc_entity);
        seeResEntity = (TextView) v.findViewById(R.id.script_box_see_res_entity);
        speakingTimer = (TextView) v.findViewById(R.id.script_box_timer_speaking_time);
        responseTimer = (TextView) v.findViewById(R.id.script_box_timer_response_time);
        nextIcon = (ImageView) v.findViewById(R.id.script_box_next);
        feedbackButton = (TextView) v.findViewById(R.id.script_box_feedback_button);
        radioInterrupt = (TextView) v.findViewById(R.id.radio_interrupt);
        // Starts hidden; showRadioInterrupt and hideRadioInterrupt toggle it, and showElement
        // hides it again for every element shown.
        radioInterrupt.setVisibility(View.GONE);
        backIcon = (ImageView) v.findViewById(R.id.script_box_back);
        enlargeIcon = (ImageView) v.findViewById(R.id.enlarge_text);

        // The timer labels are only ever made visible here, and stay so until showRecordMode sets
        // both to GONE.
        if (showSpeakingTimer) { speakingTimer.setVisibility(View.VISIBLE); }
        if (showResponseTimer) { responseTimer.setVisibility(View.VISIBLE); }
        // Resets state so a setUp call begins with no element, the see toggle in its hint-showing
        // position and no tutorial-revealed record icon.
        currentElement = null;
        interactive = true;
        tutorialIconShown = false;

        // Sends code 12 with the prompt's current plain text, read from the TextView rather than
        // the element, so whatever is showing, including a hint or a correct phrase, is what gets
        // enlarged; toString drops the bold and colour styling.
        enlargeIcon.setOnClickListener((l) -> {
            final Message m = sH.obtainMessage();
            final Bundle b = new Bundle();
            b.putInt("code", 12);
            b.putString("prompt", promptText.getText().toString());
            m.setData(b);
            sH.sendMessage(m);
        });

        // Help gets a listener only when see is enabled; otherwise it keeps no listener and is
        // dimmed to 0.2 alpha.
        if (sE) {
            helpIcon.setVisibility(View.VISIBLE);
            helpIcon.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Message m = sH.obtainMessage();
                    Bundle b = new Bundle();
                    b.putInt("code", 3);
                    m.setData(b);
                    sH.sendMessage(m);
                }

            });
        } else {
            helpIcon.setAlpha(0.2f);
        }

        if (sE) {
            seeAtcIcon.setVisibility(View.VISIBLE);
            // Both see icons post promptHandler code 3 with a "see" of atc or res and the element
            // current at tap time under "script_element"; the handler itself reads the
            // currentElement field.
            seeAtcIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Message m = promptHandler.obtainMessage();
                    Bundle b = new Bundle();
                    b.putInt("code", 3);
                    b.putString("see", "atc");
                    b.putSerializable("script_element", currentElement);
                    m.setData(b);
                    promptHandler.sendMessage(m);
                }
            });
        } else {
            seeAtcIcon.setAlpha(0.2f);
            seeAtcEntity.setAlpha(0.2f);
        }

        if (sE) {
            seeResIcon.setVisibility(View.VISIBLE);
            seeResIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Message m = promptHandler.obtainMessage();
                    Bundle b = new Bundle();
                    b.putInt("code", 3);
                    b.putString("see", "res");
                    b.putSerializable("script_element", currentElement);
                    m.setData(b);
                    promptHandler.sendMessage(m);
                }
            });
        } else {
            seeResIcon.setAlpha(0.2f);
            seeResEntity.setAlpha(0.2f);
        }

        // Clears promptAdvanceLocked before asking the host for the next element, so that
        // element's play step may send its automatic advance again.
        nextIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                promptAdvanceLocked = false;
                final Message m = sH.obtainMessage();
                final Bundle b = new Bundle();
                b.putInt("code", 1);
                m.setData(b);
                sH.sendMessage(m);
            }
        });

        // Re-enables feedback and next and sets promptAdvanceLocked before sending code 6, so when
        // the earlier element is shown again its play step does not auto-advance.
        backIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                feedbackButton.setEnabled(true);
                nextIcon.setEnabled(true);
                promptAdvanceLocked = true;
                final Message m = sH.obtainMessage();
                final Bundle b = new Bundle();
                b.putInt("code", 6);
                m.setData(b);
                sH.sendMessage(m);
            }
        });

        feedbackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                final Message m = sH.obtainMessage();
                final Bundle b = new Bundle();
                b.putInt("code", 4);
                m.setData(b);
                sH.sendMessage(m);
            }
        });

        // Each tap raises the static AssignmentActivity.errorCount and then sends empty message 0
        // to the mic handler passed to setUp.
        recordIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AssignmentActivity.errorCount++;
                parentMicHandler.sendEmptyMessage(0);
            }
        });

        // Returning true consumes the long press, so the plain click listener on next does not
        // also fire and only code 8 is sent.
        nextIcon.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final Message m = sH.obtainMessage();
                final Bundle b = new Bundle();
                b.putInt("code", 8);
                m.setData(b);
                sH.sendMessage(m);
                return true;
            }
        });

        if (!sE) {
            helpIcon.setAlpha(0.2f);
            seeAtcIcon.setAlpha(0.2f);
            seeResIcon.setAlpha(0.2f);
        }
        // Added only after every listener is wired; it becomes this layout's single child.
        addView(v);
    }

    /**
     * Runs the submit listener set by showElement, with the usual click sound and accessibility
     * event; before any showElement the button has no listener and nothing is sent.
     */
    public void clickSubmit() {
        submitButton.performClick();
    }

    /**
     * Drops every pending message and posted Runnable on the seven handler fields, then pauses
     * both counters and zeroes both ticks and totals, so getTotalForTimer returns 0 afterwards.
     * The play-step and auto-advance Runnables from showElement sit on their own local Handlers
     * and are not removed here.
     */
    public void stopTimers() {
        try {
            if (iconHandler != null) {
                iconHandler.removeCallbacksAndMessages(null);
            }
            if (promptHandler != null) {
                promptHandler.removeCallbacksAndMessages(null);
            }
            if (feedbackHandler != null) {
                feedbackHandler.removeCallbacksAndMessages(null);
            }
            if (tutorialHandler != null) {
                tutorialHandler.removeCallbacksAndMessages(null);
            }
            if (pulseHandler != null) {
                pulseHandler.removeCallbacksAndMessages(null);
            }
            if (textHandler != null) {
                textHandler.removeCallbacksAndMessages(null);
            }
            if (timerHandler != null) {
                timerHandler.removeCallbacksAndMessages(null);
            }
            if (speakingCounter != null) {
                speakingCounter.pause();
                // Reset values
                speakingTicks = 0;
                speakingTotal = 0;
            }
            if (responseCounter != null) {
                responseCounter.pause();
                // Reset values
                responseTicks = 0;
                responseTotal = 0;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows feedback for the current element using the passed context, not the field. If the
     * element has expected entries, the adapter compares against those; otherwise the user's
     * answers are joined into one category titled by feedback_dialog_key_words. Both paths pass a
     * shallow clone of entriesList, so the adapter's list is separate from the caller's but shares
     * the Answer objects.
     */
    public void showFeedback(ArrayList<Answer> entriesList, ArrayList history,
                             BestMatch bestMatch, Context context) {
        nextIcon.setEnabled(true);
        // Cloning the root's constraints, changing one connection and applying them back keeps
        // every other constraint in the layout as it was.
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        constraintSet.connect(R.id.script_box_prompt_scroll_layout, ConstraintSet.TOP,
                R.id.feedback_script_box, ConstraintSet.BOTTOM, 0);
        constraintSet.applyTo(rootLayout);
        feedbackList.setVisibility(View.VISIBLE);
        FeedbackListAdapter feedbackListAdapter;
        if (currentElement.entries != null && !currentElement.entries.isEmpty()) {
            feedbackListAdapter = new FeedbackListAdapter(context, currentElement.entries,
                    (ArrayList<Answer>) entriesList.clone(), bestMatch, null);
        } else {
            // Joins answer texts with single spaces: "cleared" and "to land" build "cleared to
            // land " and the trailing space is cut just below.
            StringBuilder userEntry = new StringBuilder();
            for (Answer answer : entriesList) {
                userEntry.append(answer.text).append(" ");
            }
            // Trims only when longer than one char, so an empty answer list gives an empty item
            // and a single answer with empty text leaves one space.
            if (userEntry.length() > 1) {
                userEntry.setLength(userEntry.length() - 1);
            }
            ArrayList<Category> userCategories = new ArrayList<>();
            Category answerCategory = new Category(context.getString(
                    R.string.feedback_dialog_key_words));
            answerCategory.addItem(userEntry.toString());
            userCategories.add(answerCategory);
            feedbackListAdapter = new FeedbackListAdapter(context, userCategories,
                    (ArrayList<Answer>) entriesList.clone(), bestMatch, null);
        }
        feedbackList.setAdapter(feedbackListAdapter);
    }

    public void showRadioInterrupt() { radioInterrupt.setVisibility(View.VISIBLE); }

    /**
     * Shows one element: updates the progress bar, renders a bold prompt, wires speak and submit,
     * and on an index change schedules the play step after minValue seconds. The play step shows
     * the record icon and sends 0 to mainHandler for audio elements; for elements without expected
     * categories it sends code 1 to sendHandler after maxValue seconds. All of that is skipped
     * when options is null, and the previous prompt text stays.
     */
    public void showElement(FacilityRecord currentElement, int currentIndex, int numElements) {

        boolean changedElement;
        // Compared before the field is overwritten; a repeat call with the same index, such as a
        // resent promptHandler code 1, re-renders the prompt but schedules no second play step.
        if (currentIndex != this.currentIndex) { changedElement = true; }
        else { changedElement = false; }
        this.currentIndex = currentIndex;
        this.currentElement = currentElement;

        // Progress counts from one: index 2 of 5 elements gives max 5 and progress 3.
        speakingProgress.setMax(numElements);
        speakingProgress.setProgress(currentIndex + 1);
        radioInterrupt.setVisibility(View.GONE);

        // Prompt precedence here: for audio elements choices, falling back to the default_prompt
        // string; otherwise options; and images, when set, replaces either.
        if (currentElement.options != null) {
            String promptString;
            if (currentElement.hasAudio) {
                if (currentElement.choices != null) {
                    promptString = SpeechState.engine.render(currentElement.choices,
                            FacilityRecord.TextVariant.WRITTEN);
                    // Pulls the space before full stops and commas, so "Cleared , runway two ."
                    // reads "Cleared, runway two.".
                    promptString = promptString.replace(" .", ".").replace(" ,", ",");
                    promptText.setText(Html.fromHtml("<b>" + promptString + "</b>"));
                } else {
                    promptText.setText(Html.fromHtml("<b>"
                            + context.getString(R.string.default_prompt) + "</b>"));
                }
            } else {
                promptString = SpeechState.engine.render(currentElement.options,
                        FacilityRecord.TextVariant.WRITTEN);
                promptString = promptString.replace(" .", ".").replace(" ,", ",");
                promptText.setText(Html.fromHtml("<b>" + promptString + "</b>"));
            }
            if (currentElement.images != null) {
                promptString = SpeechState.engine.render(currentElement.images,
                        FacilityRecord.TextVariant.WRITTEN);
                promptString = promptString.replace(" .", ".").replace(" ,", ",");
                promptText.setText(Html.fromHtml("<b>" + promptString + "</b>"));
            }

            // Both listeners are replaced for every element shown; a speak tap sends code 9 to
            // mainHandler.
            speakIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Message mH = mainHandler.obtainMessage();
                    final Bundle b = new Bundle();
                    b.putInt("code", 9);
                    mH.setData(b);
                    mainHandler.sendMessage(mH);
                }
            });

            // A submit tap sends the parent submit handler a message with no data; the grade later
            // comes back through feedbackHandler code 9.
            submitButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    final Message m = submitHandler.obtainMessage();
                    submitHandler.sendMessage(m);
                }
            });

            // new Handler() binds to the calling thread's Looper, so showElement must run on a
            // thread with one, as it does when reached through promptHandler code 1.
            final Handler iterationHandler = new Handler();
            Runnable playIteration = new Runnable() {
                @Override
                public void run() {
                    // Inside this Runnable the bare currentElement is the showElement parameter,
                    // the element captured when the step was scheduled, while
                    // ScriptBox.this.currentElement is the field, whatever is showing when it
                    // runs.
                    if (currentElement.hasAudio) {
                        recordIcon.setVisibility(View.VISIBLE);
                        mainHandler.sendEmptyMessage(0);
                    } else if (currentElement.categories.isEmpty()) {
                        Runnable runnable = new Runnable() {
                            public void run() {
                                // Checked again when the timer fires: code 1 goes out only if the
                                // element still has no categories and the static lastPlayedItem is
                                // the same object as the element showing now, so leaving before
                                // maxValue elapses cancels the advance.
                                if (currentElement.categories.isEmpty()
                                        && AssignmentActivity.lastPlayedItem == ScriptBox.this.currentElement) {
                                    Message m = sendHandler.obtainMessage();
                                    Bundle b = new Bundle();
                                    b.putInt("code", 1);
                                    m.setData(b);
                                    sendHandler.sendMessage(m);
                                }
                            }
                        };
                        Handler handler = new Handler();
                        // Nothing is scheduled while promptAdvanceLocked is set, or when maxValue
                        // is negative.
                        if (!promptAdvanceLocked) {
                            // maxValue is in seconds: 2.5 waits 2500 ms, and this element is
                            // stored as lastPlayedItem for the check made when the delay ends.
                            if (ScriptBox.this.currentElement.maxValue > 0) {
                                handler.postDelayed(runnable,
                                        (long) (ScriptBox.this.currentElement.maxValue * 1000.0));
                                AssignmentActivity.lastPlayedItem = ScriptBox.this.currentElement;
                            } else if (ScriptBox.this.currentElement.maxValue == 0) {
                                // Display and check next item immediately
                                runnable.run();
                            }
                        }
                    }
                }
            };
            // minValue is in seconds and the cast truncates: 1.5 waits 1500 ms and 0.0004 gives a
            // delay of 0 ms.
            if (changedElement) {
                iterationHandler.postDelayed(playIteration,
                        (long) (this.currentElement.minValue * 1000.0));
            }
        }

        // Output expected data
        if (PlaneEnglish.initialized) {
            // Runs whether or not options was null; each expected category is logged in its spoken
            // form, one line per category.
            for (int i = 0; i < currentElement.categories.size(); i++) {
                AppLogger.log("PE:ScriptBox", "Expecting: "
                    + SpeechState.engine.render(currentElement.categories.get(i),
                        FacilityRecord.TextVariant.SPOKEN));
            }
        }
    }

    /**
     * Switches to answering: shows the record and speaker rows, hides feedback, grade, answer icon
     * and both timer labels, and gives submit its inactive look, which enableSubmit later turns
     * blue. Response-see and help are always dimmed and made unclickable; outside the "test_panel"
     * scene, matched ignoring case, submit is shown and the ATC see icon is dimmed too, while in
     * that scene the ATC icon keeps its state.
     */
    public void showRecordMode(String sceneName) {
        recordLayout.setVisibility(View.VISIBLE);
        speakerLayout.setVisibility(View.VISIBLE);
        feedbackList.setVisibility(View.GONE);
        answerIcon.setVisibility(View.GONE);
        gradeText.setVisibility(View.GONE);
        feedbackLayout.setVisibility(View.GONE);

        // Style submit button
        submitButton.setBackground(context.getDrawable(R.drawable.random_button));
        submitButton.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        responseTimer.setVisibility(View.GONE);
        speakingTimer.setVisibility(View.GONE);

        // Hide all Control or Explore Assistance Buttons
        if (!sceneName.equalsIgnoreCase("test_panel")) {
            submitButton.setVisibility(View.VISIBLE);
            seeAtcIcon.setAlpha(0.2f);
            seeAtcEntity.setAlpha(0.2f);
            seeAtcIcon.setClickable(false);
        }
        seeResIcon.setAlpha(0.2f);
        seeResEntity.setAlpha(0.2f);
        seeResIcon.setClickable(false);
        helpIcon.setAlpha(0.2f);
        helpIcon.setClickable(false);
    }

    /**
     * Dims both see icons and their entity labels to 0.2 and blocks taps on the icons;
     * enableSeeIcons restores full alpha and clickability whatever seeEnabled is.
     */
    public void disableSeeIcons() {
        seeResIcon.setAlpha(0.2f);
        seeResEntity.setAlpha(0.2f);
        seeResIcon.setClickable(false);
        seeAtcIcon.setAlpha(0.2f);
        seeAtcEntity.setAlpha(0.2f);
        seeAtcIcon.setClickable(false);
    }

    public void enableSeeIcons() {
        seeResIcon.setAlpha(1.0f);
        seeResEntity.setAlpha(1.0f);
        seeResIcon.setClickable(true);
        seeAtcIcon.setAlpha(1.0f);
        seeAtcEntity.setAlpha(1.0f);
        seeAtcIcon.setClickable(true);
    }

    // Handles all message-based ScriptBox functions
    private Handler promptHandler = new Handler() {

        // A bundle without "code" reads 0 and does nothing. Codes 1 to 3 also hide the loading
        // layout and show the prompt, undoing code 4, so any of them ends a loading state.
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            int code = b.getInt("code");

            switch (code) {
                case 1:  // Show script element
                    loadingLayout.setVisibility(View.GONE);
                    promptText.setVisibility(View.VISIBLE);
                    interactive = true;
                    // Sets the field here as well as inside showElement; "num_elements" and
                    // "current_element" read 0 when missing, and 0 counts as a new element only
                    // when the previous index differs.
                    FacilityRecord scriptElement = (FacilityRecord) b.getSerializable("script_element");
                    currentElement = scriptElement;
                    int numElements = b.getInt("num_elements");
                    int elementIndex = b.getInt("current_element");
                    showElement(scriptElement, elementIndex, numElements);
                    break;
                case 2: // Show a random correct phrase
                    loadingLayout.setVisibility(View.GONE);
                    promptText.setVisibility(View.VISIBLE);
                    Resources resources = context.getResources();
                    String[] phrases = resources.getStringArray(R.array.script_correct_phrases);
                    // The index comes from random.nextInt(phrases.length), so with four phrases
                    // any of indexes 0 to 3 may show, in green bold.
                    promptText.setText(Html.fromHtml("<b><font color=\"#4CAF50\">"
                            + phrases[random.nextInt(phrases.length)] + "</font></b>"));
                    break;
                case 3: // Toggle optional assistance text and update the see icons
                    loadingLayout.setVisibility(View.GONE);
                    promptText.setVisibility(View.VISIBLE);
                    String promptString;
                    // Two iconHandler messages go out per tap, the first with this branch's state
                    // and the second with INACTIVE for the same see icon; iconHandler changes only
                    // visibility or alpha for see icons, so neither state alters the drawable.
                    final Message m = iconHandler.obtainMessage();
                    final Bundle ib = new Bundle();
                    if (b.getString("see").equals("atc")) {
                        ib.putStringArray("targets", new String[]{ "see" });
                        ib.putString("type", "prompt");
                        // The ATC hint text is chosen in order: options when isActive, else videos
                        // when present, else options.
                        if (interactive && (currentElement.options != null || currentElement.names != null)) {
                            if (currentElement.isActive) {
                                promptString = SpeechState.engine.render(currentElement.options,
                                        FacilityRecord.TextVariant.WRITTEN);
                                promptText.setText(Html.fromHtml("<i><font color=\"#FF4081\">"
                                        + promptString + "</font></i>"));
                            } else if (currentElement.videos != null) {
                                promptString = SpeechState.engine.render(currentElement.videos,
                                        FacilityRecord.TextVariant.WRITTEN);
                                promptText.setText(Html.fromHtml("<i><font color=\"#FF4081\">"
                                        + promptString + "</font></i>"));
                            } else {
                                promptString = SpeechState.engine.render(currentElement.options,
                                        FacilityRecord.TextVariant.WRITTEN);
                                promptText.setText(Html.fromHtml("<i><font color=\"#FF4081\">"
                                        + promptString + "</font></i>"));
                            }
                            ib.putSerializable("state", ControlState.ACTIVE);
                        } else {
                            // With the hint off, or no options and no names, the normal prompt is
                            // restored in bold: for audio elements or ones without options the
                            // order is images, then choices, then default_prompt; otherwise
                            // options.
                            if (currentElement.hasAudio || currentElement.options == null) {
                                if (currentElement.images != null) {
                                    promptString = SpeechState.engine.render(currentElement.images,
                                            FacilityRecord.TextVariant.WRITTEN);
                                    promptText.setText(Html.fromHtml(String.format("<b>%s</b>",
                                            promptString)));
                                } else if (currentElement.choices != null) {
                                    promptString = SpeechState.engine.render(currentElement.choices,
                                            FacilityRecord.TextVariant.WRITTEN);
                                    promptString = promptString.replace(" .", ".")
                                            .replace(" ,", ",");
                                    promptText.setText(Html.fromHtml("<b>" + promptString + "</b>"));
                                } else {
                                    promptText.setText(Html.fromHtml(String.format("<b>%s</b>",
                                            context.getString(R.string.default_prompt))));
                                }
                            } else {
                                promptString = SpeechState.engine.render(currentElement.options,
                                        FacilityRecord.TextVariant.WRITTEN);
                                promptText.setText(Html.fromHtml(String.format("<b>%s</b>",
                                        promptString)));
                            }
                            ib.putSerializable("state", ControlState.INACTIVE);
                        }
                    } else {
                        ib.putStringArray("targets", new String[]{ "see" });
                        ib.putString("type", "response");
                        // The response hint shows the first expected category in spoken form, or
                        // written form for INTERACTIVE_NUMBERS; when hasVideo is set and the
                        // pronunciation form differs, it is added on a new line in brackets.
                        if (interactive && !currentElement.categories.isEmpty()) {
                            promptString = SpeechState.engine.render(currentElement.categories.get(0),
                                    FacilityRecord.TextVariant.SPOKEN);
                            if (currentElement.textVariant != null && currentElement.textVariant
                                    .equals(ScenarioState.ContentType.INTERACTIVE_NUMBERS)) {
                                promptString = SpeechState.engine.render(currentElement.categories.get(0),
                                        FacilityRecord.TextVariant.WRITTEN);
                            }
                            if (currentElement.hasVideo) {
                                String promptPronun = SpeechState.engine.render(currentElement.categories.get(0),
                                        FacilityRecord.TextVariant.PRONUNCIATION);
                                if (!promptString.equals(promptPronun)) {
                                    promptString += String.format("<br>(%s)", promptPronun);
                                }
                            }
                            promptText.setText(Html.fromHtml("<i><font color=\"#FF4081\">"
                                    + promptString + "</font></i>"));
                            ib.putSerializable("state", ControlState.ACTIVE);
                            // The clock checks run in order and each can overwrite the last, so
                            // spoken text containing both "One One" and "One Two" ends as Twelve
                            // o'clock; text with none of the three keeps the rendered hint.
                            if (currentElement.textVariant != null &&
                                    (currentElement.textVariant.toString().equals("CLOCK_NUMBERED")
                                            || currentElement.textVariant.toString().equals("CLOCK")
                                            || currentElement.textVariant.toString().equals("INTERACTIVE_PLANES"))) {
                                // Spoken clock positions are shown as o'clock text
                                if (promptString.contains("One One")) {
                                    promptText.setText(Html.fromHtml("<i><font color=\"#FF4081\">"
                                            + "Eleven o'clock" + "</font></i>"));
                                }
                                if (promptString.contains("One Zero")) {
                                    promptText.setText(Html.fromHtml("<i><font color=\"#FF4081\">"
                                            + "Ten o'clock" + "</font></i>"));
                                }
                                if (promptString.contains("One Two")) {
                                    promptText.setText(Html.fromHtml("<i><font color=\"#FF4081\">"
                                            + "Twelve o'clock" + "</font></i>"));
                                }
                            }
                        } else {
                            if (currentElement.hasAudio) {
                                if (currentElement.choices != null) {
                                    promptString = SpeechState.engine.render(currentElement.choices,
                                            FacilityRecord.TextVariant.WRITTEN);
                                    promptString = promptString.replace(" .", ".")
                                            .replace(" ,", ",");
                                    promptText.setText(Html.fromHtml("<b>" + promptString + "</b>"));
                                } else {
                                    promptText.setText(Html.fromHtml(String.format("<b>%s</b>",
                                            context.getString(R.string.default_prompt))));
                                }
                            } else {
                                promptString = SpeechState.engine.render(currentElement.options,
                                        FacilityRecord.TextVariant.WRITTEN);
                                promptText.setText(Html.fromHtml(String.format("<b>%s</b>",
                                        promptString)));
                            }
                            ib.putSerializable("state", ControlState.INACTIVE);
                        }
                    }
                    // enabled is always true on these messages, so iconHandler never takes its
                    // disabled path for them.
                    ib.putBoolean("enabled", true);
                    m.setData(ib);
                    iconHandler.sendMessage(m);
                    // One flag serves both see icons and flips after every tap: tapping atc shows
                    // its hint and sets false, then tapping res takes the restore branch and
                    // brings back the prompt rather than the response hint.
                    interactive = !interactive;

                    final Message m1 = iconHandler.obtainMessage();
                    final Bundle ib1 = new Bundle();
                    ib1.putStringArray("targets", new String[]{ "see" });
                    if (b.getString("see").equals("atc")) {
                        ib1.putString("type", "prompt");
                    } else {
                        ib1.putString("type", "response");
                    }
                    ib1.putSerializable("state", ControlState.INACTIVE);
                    ib1.putBoolean("enabled", true);
                    m1.setData(ib1);
                    iconHandler.sendMessage(m1);

                    // Scrolls the prompt view back to its own top, so a long hint or restored
                    // prompt is read from its start.
                    promptScroll.scrollTo(promptText.getLeft(), promptText.getTop());
                    AppLogger.log("PE:ScriptBox", promptText.getText().toString());
                    break;
                case 4: // Show Loading layout
                    loadingLayout.setVisibility(View.VISIBLE);
                    promptText.setVisibility(View.GONE);
                    break;
                case 5: // Hide Prompt
                    promptText.setVisibility(View.GONE);
                    break;
                case 6: // Show Prompt
                    promptText.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    };

    // Handles all icon-based ScriptBox functions
    private Handler iconHandler = new Handler() {

        // Applies one state to each target named in the "targets" array: speak, record, see, next,
        // help or feedback. Speak and record have four drawables, next and help one image for both
        // active and inactive, and see uses seeAtcIcon for type "prompt" and seeResIcon for any
        // other type. A missing "enabled" reads false, which disables each target.
        @Override
        public void handleMessage(Message msg) {

            Bundle b = msg.getData();
            String[] targets = b.getStringArray("targets");
            ControlState controlState = (ControlState) b.getSerializable("state");
            boolean enabled = b.getBoolean("enabled");
            String type;

            ImageView icon = null;
            Drawable active_icon = null;
            Drawable inactive_icon = null;
            Drawable hint_icon = null;
            Drawable disabled_icon = null;

            // icon and the active and inactive drawables are not cleared between iterations, so a
            // target name that matches nothing reapplies the previous target's icon and state.
            for (String target : targets) {
                // Only the hint and disabled drawables are cleared on each pass, so see, next and
                // help never get one; a disabled next icon is dimmed to 0.2 alpha instead of
                // swapped.
                hint_icon = null;
                disabled_icon = null;
                if (target.equalsIgnoreCase("speak")) {
                    icon = speakIcon;
                    active_icon = getResources().getDrawable(R.drawable.icon_speaker_circle_active);
                    inactive_icon = getResources().getDrawable(R.drawable.icon_speaker_circle);
                    hint_icon = getResources().getDrawable(R.drawable.icon_speaker_circle_hint);
                    disabled_icon = getResources().getDrawable(R.drawable.icon_speaker_circle_disabled);
                } else if (target.equalsIgnoreCase("record")) {
                    icon = recordIcon;
                    active_icon = getResources().getDrawable(R.drawable.icon_mic_circle_active);
                    inactive_icon = getResources().getDrawable(R.drawable.icon_mic_circle);
                    hint_icon = getResources().getDrawable(R.drawable.icon_mic_circle_hint);
                    disabled_icon = getResources().getDrawable(R.drawable.icon_mic_circle_disabled);
                } else if (target.equalsIgnoreCase("see")) {
                    type = b.getString("type");
                    if (type.equalsIgnoreCase("prompt")) {
                        icon = seeAtcIcon;
                    } else {
                        icon = seeResIcon;
                    }
                    active_icon = getResources().getDrawable(R.drawable.icon_see_active);
                    inactive_icon = getResources().getDrawable(R.drawable.icon_see);
                } else if (target.equalsIgnoreCase("next")) {
                    icon = nextIcon;
                    active_icon = getResources().getDrawable(R.drawable.icon_next);
                    inactive_icon = getResources().getDrawable(R.drawable.icon_next);
                } else if (target.equalsIgnoreCase("help")) {
                    icon = helpIcon;
                    active_icon = getResources().getDrawable(R.drawable.icon_help);
                    inactive_icon = getResources().getDrawable(R.drawable.icon_help);
                } else if (target.equalsIgnoreCase("feedback")) {
                    // Feedback has no drawable: enabled gives pink, enabled text; disabled gives
                    // grey, disabled text. continue skips the icon block so the previous target's
                    // icon is not touched again.
                    if (enabled) {
                        feedbackButton.setTextColor(Color.parseColor("#FF4081"));
                        feedbackButton.setEnabled(true);
                    } else {
                        feedbackButton.setTextColor(Color.GRAY);
                        feedbackButton.setEnabled(false);
                    }
                    continue;
                }
                if (icon != null) {
                    // For help and see icons the state and enabled flag are ignored; seeEnabled
                    // alone chooses between making them visible and dimming them to 0.2.
                    if (skipColorFilter(icon)) {
                        if (seeEnabled) {
                            icon.setVisibility(View.VISIBLE);
                        } else {
                            icon.setAlpha(0.2f);
                        }
                    } else {
                        // Clears any colour filter, such as the one left by a pulse, before the
                        // drawable is swapped.
                        icon.setColorFilter(null);
                        if (!enabled) {
                            icon.setEnabled(false);
                            if (disabled_icon != null) {
                                icon.setImageDrawable(disabled_icon);
                            } else {
                                icon.setAlpha(0.2f);
                            }
                        } else {
                            // DISABLED and a missing state keep the current image but still enable
                            // and show the icon.
                            if (controlState != null) {
                                switch (controlState) {
                                    case ACTIVE:
                                        icon.setImageDrawable(active_icon);
                                        break;
                                    case INACTIVE:
                                        icon.setImageDrawable(inactive_icon);
                                        break;
                                    case HINT:
                                        icon.setImageDrawable(hint_icon);
                                        break;
                                    case DISABLED:
                                        break;
                                }
                            }
                            icon.setEnabled(true);
                            icon.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }

        // Help and see icons only get their visibility or alpha changed
        private boolean skipColorFilter(ImageView icon) {
            // Matches by reference against the three view fields, so only those exact instances
            // skip the drawable logic.
            boolean skip = false;
            if ((icon == helpIcon) || (icon == seeAtcIcon) || (icon == seeResIcon)) {
                skip = true;
            }
            return skip;
        }
    };

    /**
     * Sets the label under a see icon: target "seePromptEntity" picks the ATC label and
     * "seeResponseEntity" the response label; an unknown target or a missing "text" changes
     * nothing.
     */
    private Handler textHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            String text = null;
            TextView target = null;
            if (b.containsKey("text")) { text = b.getString("text"); }
            if (b.containsKey("target")) {
                String targetId = b.getString("target");
                if (targetId.equals("seePromptEntity")) {
                    target = seeAtcEntity;
                } else if (targetId.equals("seeResponseEntity")) {
                    target = seeResEntity;
                }
            }
            if (target != null && text != null) { target.setText(text); }
        }
    };

    /**
     * Codes 4 and 5 run a ProgressBarAnimation on feedbackProgress, from its current progress to 0
     * over 200 ms or from 0 to "progress" over 400 ms; 6 to 8 start, stop and reset the timer
     * picked by "timer", 1 response and 2 speaking; 9 shows the submit grade. Any other code does
     * nothing.
     */
    private Handler feedbackHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            int code = b.getInt("code");
            int nextProgress;
            switch (code) {
                case 4: // Stop progress bar
                    Animation animStop = new ProgressBarAnimation(feedbackProgress,
                            feedbackProgress.getProgress(), 0.0f);
                    animStop.setDuration(200);
                    feedbackProgress.startAnimation(animStop);
                    break;
                case 5: // Start progress bar
                    nextProgress = b.getInt("progress");
                    Animation animStart = new ProgressBarAnimation(feedbackProgress, 0.0f, nextProgress);
                    animStart.setDuration(400);
                    feedbackProgress.startAnimation(animStart);
                    break;
                case 7: // Stop timer
                    switch (b.getInt("timer")) {
                        case 1:
                            // Stop acts only on a running counter; it zeroes the shown ticks but
                            // not the total and sends nothing to timerHandler, so the label keeps
                            // its last value until a reset or the next tick.
                            if (responseCounter != null && responseCounter.isRunning()) {
                                responseTicks = 0;  // Reset to 0
                                responseCounter.pause();
                            }
                            break;
                        case 2:
                            if (speakingCounter != null && speakingCounter.isRunning()) {
                                speakingTicks = 0;  // Reset to 0
                                speakingCounter.pause();
                            }
                            break;
                    }
                    break;
                case 6: // Start timer
                    switch (b.getInt("timer")) {
                        case 1:
                            // Start keeps the current tick count, which is 0 after a stop or a
                            // reset, so a restarted timer shows 1 on its first tick.
                            if (responseCounter != null) {
                                responseCounter.start();
                            }
                            break;
                        case 2:
                            if (speakingCounter != null) {
                                speakingCounter.start();
                            }
                            break;
                    }
                    break;
                case 8: // Reset timer
                    // Reset zeroes the ticks and shows 0 at once without pausing, so a running
                    // timer keeps counting up from 0; with an unknown timer the message carries no
                    // "timer" key and timerHandler changes no label.
                    Bundle b2 = new Bundle();
                    Message m = timerHandler.obtainMessage();
                    b2.putInt("count", 0);
                    switch (b.getInt("timer")) {
                        case 1:
                            responseTicks = 0;
                            b2.putInt("timer", 1);
                            break;
                        case 2:
                            speakingTicks = 0;
                            b2.putInt("timer", 2);
                            break;
                    }
                    m.setData(b2);
                    timerHandler.sendMessage(m);
                    break;
                case 9: // Display Submit button results
                    // Next comes back at full strength and enabled, while submit becomes
                    // INVISIBLE, keeping its space in the layout, so the grade replaces it in
                    // place.
                    nextIcon.setEnabled(true);
                    nextIcon.setAlpha(1f);
                    submitButton.setVisibility(View.INVISIBLE);
                    answerIcon.setVisibility(View.VISIBLE);
                    gradeText.setVisibility(View.VISIBLE);
                    // Any grade other than "correct", compared ignoring case, shows the red cross
                    // and Incorrect; "CORRECT" counts as correct.
                    if (b.getString("grade").equalsIgnoreCase("correct")) {
                        answerIcon.setImageDrawable(context.getDrawable(R.drawable.ic_check_green));
                        gradeText.setText("Correct");
                        gradeText.setTextColor(getResources().getColor(R.color.green));
                    } else {
                        answerIcon.setImageDrawable(context.getDrawable(R.drawable.ic_cancel_red));
                        gradeText.setText("Incorrect");
                        gradeText.setTextColor(getResources().getColor(R.color.red));
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Shows the tutorial only when the message carries "show_tutorial" set to true; a missing key
     * reads false and nothing happens.
     */
    private Handler tutorialHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            if (b.getBoolean("show_tutorial")) {
                showTutorial();
            }
        }
    };

    /**
     * The only place either timer label's text changes: timer 1 writes the response label and 2
     * the speaking label, each from the "count" int passed through SpokenText.formatDuration.
     */
    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            switch (b.getInt("timer")) {
                case 1:
                    responseTimer.setText(SpokenText.formatDuration(b.getInt("count")));
                    break;
                case 2:
                    speakingTimer.setText(SpokenText.formatDuration(b.getInt("count")));
                    break;
            }
        }
    };

    /**
     * ACTIVE starts an endless 750 ms colour pulse that reverses on each repeat. Any other state,
     * including a missing one, ends it and restores the base colour. Each ACTIVE replaces the
     * stored AnimatorSet, so send a non-ACTIVE state before each repeat ACTIVE, because only the
     * newest set gets ended. An ACTIVE next, sent once an answer is in, also enables it.
     */
    private Handler pulseHandler = new Handler() {
        // Targets are feedback, next, record and see; see pulses only when seeEnabled is set,
        // picking the ATC icon and label for type "prompt" and the response ones for any other
        // type.
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            String[] targets = b.getStringArray("targets");
            ControlState controlState = (ControlState) b.getSerializable("state");
            String type = null;
            ImageView icon = null;
            TextView iconEntity = null;

            for (String target : targets) {
                if (target.equalsIgnoreCase("feedback")) {
                    if (controlState == ControlState.ACTIVE) {
                        // Feedback pulses its text colour between pink and blue; the non-ACTIVE
                        // path sets the text back to pink.
                        ObjectAnimator textColor = ObjectAnimator.ofInt(feedbackButton, "textColor",
                                Color.parseColor("#FF4081"), Color.parseColor("#4486FB"));
                        textColor.setInterpolator(new LinearInterpolator());
                        textColor.setDuration(750);
                        textColor.setRepeatCount(ValueAnimator.INFINITE);
                        textColor.setRepeatMode(ValueAnimator.REVERSE);
                        textColor.setEvaluator(new ArgbEvaluator());

                        feedbackAnimations = new AnimatorSet();
                        feedbackAnimations.play(textColor);
                        feedbackAnimations.start();
                    } else {
                        feedbackAnimations.end();
                        feedbackButton.setTextColor(Color.parseColor("#FF4081"));
                    }
                } else if (target.equalsIgnoreCase("next")) {
                    if (controlState == ControlState.ACTIVE) {
                        enableNext();
                        // Next pulses its colour filter from black to pink; stopping leaves a
                        // black filter in place, which iconHandler clears the next time it sets
                        // next's drawable.
                        ObjectAnimator colorFilter = ObjectAnimator.ofInt(nextIcon, "ColorFilter",
                                Color.parseColor("#000000"), Color.parseColor("#FF4081"));
                        colorFilter.setInterpolator(new LinearInterpolator());
                        colorFilter.setDuration(750);
                        colorFilter.setRepeatCount(ValueAnimator.INFINITE);
                        colorFilter.setRepeatMode(ValueAnimator.REVERSE);
                        colorFilter.setEvaluator(new ArgbEvaluator());

                        nextAnimations = new AnimatorSet();
                        nextAnimations.play(colorFilter);
                        nextAnimations.start();
                    } else {
                        nextAnimations.end();
                        nextIcon.setColorFilter(Color.parseColor("#000000"));
                    }
                } else if (target.equalsIgnoreCase("record")) {
                    if (controlState == ControlState.ACTIVE) {
                        // Record pulses its colour filter from blue to pink; stopping leaves the
                        // blue filter as its base colour.
                        ObjectAnimator colorFilter = ObjectAnimator.ofInt(recordIcon, "ColorFilter",
                                Color.parseColor("#4486FB"), Color.parseColor("#FF4081"));
                        colorFilter.setInterpolator(new LinearInterpolator());
                        colorFilter.setDuration(750);
                        colorFilter.setRepeatCount(ValueAnimator.INFINITE);
                        colorFilter.setRepeatMode(ValueAnimator.REVERSE);
                        colorFilter.setEvaluator(new ArgbEvaluator());

                        recordAnimations = new AnimatorSet();
                        recordAnimations.play(colorFilter);
                        recordAnimations.start();
                    } else {
                        recordAnimations.end();
                        recordIcon.setColorFilter(Color.parseColor("#4486FB"));
                    }
                } else if (target.equalsIgnoreCase("see")) {
                    if (seeEnabled) {
                        type = b.getString("type");
                        if (type.equalsIgnoreCase("prompt")) {
                            icon = seeAtcIcon;
                            iconEntity = seeAtcEntity;
                        } else {
                            icon = seeResIcon;
                            iconEntity = seeResEntity;
                        }
                        if ((icon == null) || (iconEntity == null)) {
                            continue;
                        }
                        if (controlState == ControlState.ACTIVE) {
                            ObjectAnimator iconColor = ObjectAnimator.ofInt(icon, "ColorFilter",
                                    Color.parseColor("#000000"), Color.parseColor("#FF4081"));
                            iconColor.setInterpolator(new LinearInterpolator());
                            iconColor.setDuration(750);
                            iconColor.setRepeatCount(ValueAnimator.INFINITE);
                            iconColor.setRepeatMode(ValueAnimator.REVERSE);
                            iconColor.setEvaluator(new ArgbEvaluator());
                            // The icon's animator is stored in seeAtcAnimations and the label's in
                            // seeResAnimations whichever see icon is pulsing, so a non-ACTIVE
                            // message for either type ends both sets and resets that icon and
                            // label to black.
                            seeAtcAnimations = new AnimatorSet();

                            ObjectAnimator entityColor = ObjectAnimator.ofInt(iconEntity, "textColor",
                                    Color.parseColor("#000000"), Color.parseColor("#FF4081"));
                            entityColor.setInterpolator(new LinearInterpolator());
                            entityColor.setDuration(750);
                            entityColor.setRepeatCount(ValueAnimator.INFINITE);
                            entityColor.setRepeatMode(ValueAnimator.REVERSE);
                            entityColor.setEvaluator(new ArgbEvaluator());
                            seeResAnimations = new AnimatorSet();

                            seeAtcAnimations.play(iconColor);
                            seeResAnimations.play(entityColor);
                            seeAtcAnimations.start();
                            seeResAnimations.start();
                        } else {
                            seeAtcAnimations.end();
                            seeResAnimations.end();
                            icon.setColorFilter(Color.parseColor("#000000"));
                            iconEntity.setTextColor(Color.parseColor("#000000"));
                        }
                    }
                }
            } // End targets loop
        }
    };

    /**
     * Runs a MaterialShowcaseSequence over the prompt, the controls row, the feedback row, the
     * record icon and the speak icon, each dismissed with GOT IT. While each item shows,
     * feedbackProgress animates up to 99 and a hidden record icon is revealed; on each dismissal
     * the bar runs back to 0, a revealed icon is hidden again and the assignment tutorial is saved
     * as complete.
     */
    private void showTutorial() {
        final MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(activity);

        MaterialShowcaseView.Builder promptTargetLabel = new MaterialShowcaseView.Builder(activity)
                .setTarget(promptText)
                .setContentText(context.getString(R.string.tutorial_script_box_prompt_message))
                .setDismissText("GOT IT")
                .withRectangleShape();
        MaterialShowcaseView.Builder controlTargetLabel = new MaterialShowcaseView.Builder(activity)
                .setTarget(controlLayout)
                .setContentText(context.getString(R.string.tutorial_script_box_controls_message))
                .setDismissText("GOT IT")
                .withRectangleShape();
        MaterialShowcaseView.Builder feedbackTargetLabel = new MaterialShowcaseView.Builder(activity)
                .setTarget(feedbackLayout)
                .setContentText(context.getString(R.string.tutorial_script_box_feedback_message))
                .setDismissText("GOT IT")
                .withRectangleShape();

        sequence.addSequenceItem(promptTargetLabel.build());
        sequence.addSequenceItem(controlTargetLabel.build());
        sequence.addSequenceItem(feedbackTargetLabel.build());

        sequence.addSequenceItem(recordIcon,
                context.getString(R.string.tutorial_script_box_mic_message), "GOT IT");
        sequence.addSequenceItem(speakIcon,
                context.getString(R.string.tutorial_script_box_speak_message), "GOT IT");

        // Fires for every item, and each dismissal hides the icon again, so the record icon is
        // revealed afresh for each step, including the one that points at it.
        sequence.setOnItemShownListener(new MaterialShowcaseSequence.OnSequenceItemShownListener() {
            @Override
            public void onShow(MaterialShowcaseView showcaseView, int itemIndex) {
                final Message m = feedbackHandler.obtainMessage();
                final Bundle b = new Bundle();
                b.putInt("code", 5);
                b.putInt("progress", 99);
                m.setData(b);
                feedbackHandler.sendMessage(m);
                if (recordIcon.getVisibility() != View.VISIBLE) {
                    tutorialIconShown = true;
                    recordIcon.setVisibility(View.VISIBLE);
                }
            }
        });

        sequence.setOnItemDismissedListener(new MaterialShowcaseSequence.OnSequenceItemDismissedListener() {
            @Override
            public void onDismiss(MaterialShowcaseView showcaseView, int itemIndex) {
                final Message m = feedbackHandler.obtainMessage();
                final Bundle b = new Bundle();
                b.putInt("code", 4);
                m.setData(b);
                feedbackHandler.sendMessage(m);

                if (tutorialIconShown) {
                    tutorialIconShown = false;
                    recordIcon.setVisibility(View.INVISIBLE);
                }

                // Written on every dismissal, so leaving after the first item already marks the
                // tutorial complete; apply saves the change in the background.
                SharedPreferences preferences =
                        context.getSharedPreferences(context.getString(R.string.PE_PREFERENCES),
                                Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(context.getString(R.string.PREF_TUTORIAL_ASSIGNMENT_COMPLETE), true);
                editor.apply();
            }
        });

        // Both listeners are set before start, so they cover the sequence from its first item.
        sequence.start();
    }
}
