package llc.planeenglish.planeenglish;

import app.model.AirportIdent;
import app.model.Assignment;
import app.model.BestMatch;
import app.model.ChartData;
import app.model.FacilityRecord;
import app.model.FlightPlan;
import app.model.InputMode;
import app.model.Navaid;
import app.model.ScenarioState;
import app.model.SpeechSettings;
import android.app.ActivityOptions;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.snackbar.Snackbar;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;

import llc.planeenglish.planeenglish.Data.AndroidContentManager;
import llc.planeenglish.planeenglish.Data.AppLogger;
import llc.planeenglish.planeenglish.Data.SpeechResultHandler;
import llc.planeenglish.planeenglish.Views.ScriptBox;

public class AssignmentActivity extends AppCompatActivity implements TextToSpeech.OnInitListener, SpeechResultHandler.SpeechCallback {
    // Constants
    protected int threshold = 75;
    protected final int whiteColor = Color.parseColor("#FFFFFF");
    protected final int secondaryColor;
    protected final double delaySeconds;
    protected final double decayRate;
    // Banner bar
    protected LinearLayout bottomPanel, bannerBar, infoBar, atisLayout;
    protected TextView callSignView, atisView, bannerView, disclaimerView, callSignShortView;
    protected SharedPreferences preferences;
    protected FacilityRecord currentItem;
    protected LinearLayout bottomSheet;
    protected io.github.rupinderjeet.kprogresshud.d_2 progressHud;
    protected AlertDialog alertDialog;
    protected AlertDialog promptDialog;
    protected Context context;
    protected RelativeLayout contentLayout;
    protected UUID sessionId;
    protected Assignment assignment;
    protected InputMode assignmentDetails;
    // Answers
    protected ArrayList answers;
    protected ArrayList assignmentGroups;
    protected ArrayList itemList;
    public ArrayList resultList;
    protected ScriptBox scriptBox;
    protected ImageView compassImage;
    protected DisplayMode displayMode;
    protected ScenarioState appState;
    protected ChartData airport;
    protected AndroidContentManager contentManager;
    protected Handler controlHandler;
    protected Handler tutorialHandler;
    Handler uiHandler;
    private Handler playbackHandler;
    private Handler timerHandler;
    protected BestMatch bestMatch;
    protected boolean dialogShown;
    protected boolean exitRequested;
    protected String currentText;
    private SpeechResultHandler speechResultHandler;
    protected Set selectedKeys;
    protected int itemIndex;
    protected int position;
    protected boolean active;
    protected double progress;
    protected boolean finished;
    protected double score;
    protected boolean cloudAllowed;
    protected int attemptCount;
    protected boolean loaded;
    protected boolean paused;
    protected boolean ready;
    protected String currentEntity;
    protected HashMap voiceMap;
    protected ArrayList missedKeys;

    /**
     * TEXT is used when the assignment has no airport, and MAP when its airport chart has a query.
     */
    protected enum DisplayMode {
        TEXT, MAP, GEOREFERENCED
    }

    private void populateAssignment() {
        // Content not yet loaded
        if (assignment == null) {
            showProblemDialog();
            return;
        }
        Navaid currentNavaid = PlaneEnglish.instance.getContentLibrary().findNavaid(assignment.navaidId);
        // assignmentDetails keeps its previous value when the navaid or its input mode is missing.
        if ((currentNavaid != null) && (currentNavaid.inputMode != null)) {
            assignmentDetails = currentNavaid.inputMode;
        }
        // Set assignment banner
        // Uses name property for assignment name and category for assignment number
        if (assignment.hasMember(PlaneEnglish.instance.getContentLibrary().getModule("BASICS"))) {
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
                AirportIdent shortSign = callSignIdent.derive(((AirportIdent)assignment.cache.get("call_sign_short")).value);
                shortSign.label = ((AirportIdent)assignment.cache.get("call_sign_short")).label;
                shortSign.shortForm = true;
                shortSign.speechStandard = standard;
                shortSign.value = ((AirportIdent)assignment.cache.get("call_sign_short")).value;
                // This overwrites the cached "call_sign_short" entry with the derived object, so
                // later reads such as launchHelp receive the flagged short form.
                assignment.cache.put(String.format("call_sign_short"), shortSign);
            }
            callSignView.setText(callSignIdent.getDisplayText());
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
        } else if (this.appState.getChart().airportCharts.get(assignment.airport) != null) {
            airport = (ChartData) this.appState.getChart().airportCharts.get(assignment.airport);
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
        if ((assignmentGroups == null) && (answers == null)) {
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
        promptBuilder.p(getString(R.string.assignment_problem_dialog_title))
                .h(Html.fromHtml(getString(R.string.assignment_problem_dialog_msg)))
                .d(false)
                .i(R.string.dialog_try_again, (dialog, which) -> {
                    // exitRequested is set first so it is already true while onBackPressed and
                    // finish run.
                    exitRequested = true;
                    this.onBackPressed();
                    this.finish();
                });
        // Two fixed session ids get special handling. The first shows the airport error when the
        // chart has no airports. The second shows it when every chart entry is an airport.
        if ((this.sessionId != null) && this.sessionId.equals(UUID.fromString("9f7ed37a-9206-4b7a-866e-8e1b48ec5837"))) {
            if (this.appState.getChart().getAirportCount() < 1) {
                // No airport
                promptBuilder.h(this.context.getString(R.string.error_assignment_airport));
                promptBuilder.i(R.string.dialog_okay, (DialogInterface dialog, int which) -> {
                            // Dismiss prompt and go to previous screen
                            exitRequested = true;
                            this.onBackPressed();
                            this.finish();
                        });
            }
        } else if ((this.sessionId != null) && this.sessionId.equals(UUID.fromString("805ffc31-f938-420f-9967-b0c07571b5fc"))) {
            if (this.appState.getChart().getAirportCount() == this.appState.getChart().getTotalCount()) {
                // No airport
                promptBuilder.h(this.context.getString(R.string.error_assignment_airport));
                promptBuilder.i(R.string.dialog_okay, (DialogInterface dialog, int which) -> {
                            // Dismiss prompt and go to previous screen
                            exitRequested = true;
                            this.onBackPressed();
                            this.finish();
                        });
            }
        }
        // Check for debug mode
        // Technical details option
        if (PlaneEnglish.debugMode) {
            promptBuilder.m(R.string.dialog_technical_details, (dialog, which) -> {
                        // Create the output view
                        LayoutInflater inflater = LayoutInflater.from(this.context);
                        View view = inflater.inflate(R.layout.technical_details_dialog, null);
                        TextView errorDetails = view.findViewById(R.id.technical_details_text);
                        errorDetails.setText(Html.fromHtml(this.appState.trace.toString()));
                        errorDetails.setTextSize(7.0f);
                        AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this.context);
                        errorBuilder.p(this.getString(R.string.dialog_technical_details));
                        errorBuilder.q(view);
                        errorBuilder.m(R.string.dialog_copy_and_close, (dialog2, which2) -> {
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
                        AlertDialog errorDialog = errorBuilder.a();
                        errorDialog.getWindow().setBackgroundDrawable(this.context.getDrawable(R.drawable.rounded_rectangle));
                        errorDialog.show();
                    });
        } else {
            AppLogger.log("PE:AssignmentActivity", appState.trace.toString());
        }
        // Set before the dialog appears, so the flag is true as soon as it is visible.
        dialogShown = true;
        // Show the dialog
        promptBuilder.r();
    }

    /**
     * Nothing happens when permission is granted. isGranted must not be null, since unboxing a
     * null Boolean throws.
     */
    public static void showRecordPermissionDialog(AssignmentActivity contextRef, Boolean isGranted) {
        if (!isGranted) {
            contextRef.alertDialog = new AlertDialog.Builder(contextRef.context, R.style.DialogTheme)
                    .p(contextRef.getString(R.string.welcome_lesson_record_permission_denied_title))
                    .h(contextRef.getString(R.string.welcome_lesson_record_permission_denied_message))
                    .j(contextRef.getString(R.string.welcome_permissions_give),
                            new GrantPermissionListener(contextRef))
                    .n(contextRef.getString(R.string.dialog_close),
                            new ClosePermissionDialogListener(contextRef))
                    .a();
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
            Snackbar.make(scriptBox, getString(R.string.no_feedback_dialog), Snackbar.LENGTH_SHORT).X();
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
            bundle.putBoolean("is_basics", this.assignment.hasMember(PlaneEnglish.instance.getContentLibrary().getModule("BASICS")));
            // assignment.name must not be null here. A null name throws inside the try, which
            // shows the no-help snackbar instead of opening help.
            bundle.putBoolean("is_basics_alphabet", this.assignment.name.equalsIgnoreCase("Alphabet"));
            intent.putExtras(bundle);
            this.startActivity(intent, helpOptions.toBundle());
        } catch (Exception ex) {
            ex.printStackTrace();
            Snackbar.make(scriptBox, getString(R.string.no_help_dialog), Snackbar.LENGTH_SHORT).X();
        }
    }

    private void showInfoBarTutorial() {
        uk.co.deanwild.materialshowcaseview.i_2 config = new uk.co.deanwild.materialshowcaseview.i_2();
        uk.co.deanwild.materialshowcaseview.e_2 sequence = new uk.co.deanwild.materialshowcaseview.e_2(this);
        sequence.f(config);
        sequence.b(infoBar, getString(R.string.tutorial_assignment_infobar_message),
                this.context.getString(R.string.tutorial_got_it));
        // When this showcase is dismissed, a "show_tutorial" message goes to the tutorial handler
        // so the next tutorial in the series can run.
        sequence.g((materialShowcaseView, tag) -> {
            // Show the next one in the series
            Message message = this.tutorialHandler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putBoolean("show_tutorial", true);
            message.setData(bundle);
            this.tutorialHandler.sendMessage(message);
        });
        sequence.k();
    }

}
