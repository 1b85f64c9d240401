/*
 * Shows one lesson group's lessons in a searchable list and lets the user open a goals dialog,
 * open the settings screen, or start a random assignment from the group's available lessons.
 * onCreate reads the group from the intent extras, builds the LessonAdapter with it, and wires the
 * search box, toolbar icons and random button. onResume then fills the process-wide
 * AppState.configuration from preferences (callsign and departure/destination airports) the first
 * time it is null, and pushes those airports into the adapter. The adapter reports back through
 * the handler, and openSettings, onBackPressed and the back icon share lastTitle to swap the
 * toolbar between the group title and the settings title.
 */
package llc.planeenglish.planeenglish;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import state.AppState;

import model.Airport;
import model.AirportFilter;
import model.AssignmentConfig;
import model.CallsignConfig;
import model.LessonFilter;
import model.LessonGroup;
import model.LessonStatus;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashSet;

import llc.planeenglish.planeenglish.Adapters.LessonAdapter;
import llc.planeenglish.planeenglish.Data.AndroidContentManager;
import llc.planeenglish.planeenglish.Data.ContentHelper;
import llc.planeenglish.planeenglish.Data.LinkFormatter;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

import settings.SettingsFragment;

public class LessonDetailActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private ListView groupList;
    private LessonAdapter lessonAdapter;
    private Context context;
    private EditText searchEditText;
    private Button random_assignment;

    // shows the empty label instead of the list when the adapter has no lessons
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            msg.getData();
            if (lessonAdapter.getCount() < 1) {
                groupList.setVisibility(View.GONE);
                emptyresult.setVisibility(View.VISIBLE);
            } else if (groupList.getVisibility() != View.VISIBLE) {
                groupList.setVisibility(View.VISIBLE);
                emptyresult.setVisibility(View.GONE);
            }
        }
    };
    private SharedPreferences prefs;
    private TextView emptyresult;
    private ImageView descriptionImage;
    private AlertDialog goalsDialog;
    private ContentHelper contentHelper;
    private LessonGroup group;
    private ImageView settingsIcon;
    private LinkFormatter builder;
    private TextView lessons_title;
    /**
     * Toolbar title saved by openSettings before it shows the settings title, so back navigation
     * can restore it.
     */
    private String lastTitle;
    private TextView random_mission_label;
    private LinearLayout random_mission_layout;
    private SharedPreferences.Editor editor;
    private SettingsFragment settingsFragment;
    /**
     * Log tag derived from the class name.
     */
    private final String tag = LessonDetailActivity.class.getSimpleName();


    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Reverts what openSettings changed: icon tint back to off-white, saved title, and the
        // goals icon visible again.
        settingsIcon.setColorFilter(ContextCompat.getColor(context, R.color.colorOffWhite));

        // change toolbar title back to current title

        lessons_title.setText(lastTitle);
        descriptionImage.setVisibility(View.VISIBLE);

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Use content layout
        setContentView(R.layout.course_module);

        // Kept as a field so anonymous listeners below can build dialogs, snackbars and intents
        // with this activity.
        context = this;
        contentHelper = new ContentHelper(LessonDetailActivity.this);
        prefs =  getSharedPreferences(getString(R.string.PE_PREFERENCES), MODE_PRIVATE);
        builder = LinkFormatter.getInstance(context);
        editor = prefs.edit();

        toolbar = findViewById(R.id.courses_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().t(false);

        lessons_title = findViewById(R.id.courses_toolbar_title);
        back = findViewById(R.id.courses_toolbar_back);

        searchEditText = findViewById(R.id.lesson_search);
        emptyresult = findViewById(R.id.lessons_no_content);
        random_mission_label = findViewById(R.id.lessons_random_label);
        random_mission_layout = findViewById(R.id.lessons_random_layout);

        descriptionImage = findViewById(R.id.courses_toolbar_goals);


        settingsIcon = findViewById(R.id.settingsIcon);
        settingsIcon.setOnClickListener(this::openSettings);

        descriptionImage.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Builds a new goals dialog on every tap from the group's current fields, so no
                // dialog state carries over between taps.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, R.style.DialogTheme);
                View view = getLayoutInflater().inflate(R.layout.lesson_goals_dialog, null);
                TextView message = view.findViewById(R.id.lesson_goals);
                TextView description = view.findViewById(R.id.lesson_description);
                TextView descriptionTitle = view.findViewById(R.id.descriptionTitle);
                TextView goalTitle = view.findViewById(R.id.goalTitle);
                // Group-supplied headings take priority, and fixed English headings are used when
                // the group has none.
                if (group.descriptionTitle != null) {
                    descriptionTitle.setText(group.descriptionTitle);
                } else {
                    descriptionTitle.setText("LESSON DESCRIPTION");
                }
                if (group.goalTitle != null) {
                    goalTitle.setText(group.goalTitle);
                } else {
                    goalTitle.setText("LESSON GOALS");
                }
                // Goals and description go through LinkFormatter with the group's basePath, and
                // LinkMovementMethod makes the resulting links tappable. A null or empty text
                // hides its view instead of leaving a blank block.
                if (group.goals != null && !group.goals.isEmpty()) {
                    message.setMovementMethod(LinkMovementMethod.getInstance());
                    message.setText(builder.format(group.goals, group.basePath));
                } else {
                    message.setVisibility(View.GONE);
                }
                if (group.description != null && !group.description.isEmpty()) {
                    description.setMovementMethod(LinkMovementMethod.getInstance());
                    description.setText(builder.format(group.description, group.basePath));
                } else {
                    description.setVisibility(View.GONE);
                }
                dialogBuilder.setView(view);
                dialogBuilder.m(getString(R.string.dialog_close), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id) {
                        // goalsDialog is a field so this listener, created before the dialog
                        // exists, can still reach the dialog assigned below.
                        goalsDialog.cancel();
                    }
                });

                goalsDialog = dialogBuilder.a();
                goalsDialog.getWindow().setBackgroundDrawable(context.getDrawable(R.drawable.rounded_rectangle));
                goalsDialog.setCancelable(true);
                goalsDialog.show();
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the title, tint and goals icon first, whichever branch runs next. If
                // the fragment manager check fails, it falls back to the activity's own
                // onBackPressed, which restores them again.
                settingsIcon.setColorFilter(ContextCompat.getColor(context, R.color.colorOffWhite));
                lessons_title.setText(lastTitle);
                descriptionImage.setVisibility(View.VISIBLE);
                FragmentManager sfm = getSupportFragmentManager();
                if (sfm.p0() > 0) {
                    sfm.c1();
                } else {
                    onBackPressed();
                }

            }
        });

        random_assignment = findViewById(R.id.lessons_random_button);
        groupList = findViewById(R.id.group_list);

        Bundle bundle = this.getIntent().getExtras();
        // All group-dependent setup is inside this check. Without a "group" extra, lessonAdapter,
        // group and settingsFragment stay null, which is why onResume checks lessonAdapter before
        // using it.
        if(bundle.containsKey("group")) {
            // Defaults to "FAA" when the user never picked a speech standard; the adapter uses it
            // to build its list.
            String speechStandard = prefs.getString(getString(R.string.PREF_SPEECH_STANDARD_KEY), "FAA");
            String title;
            group = (LessonGroup) bundle.getSerializable("group");
            settingsFragment = new SettingsFragment(group);

            title = String.format("%s", group.title);
            lessonAdapter = new LessonAdapter(this, context, group, handler, speechStandard);
            groupList.setAdapter(lessonAdapter);
            lessons_title.setText(title);

            // Publishes the group to the shared AppState so other screens can read the current
            // group.
            AppState.currentGroup = group;
            // When a configuration already exists, the adapter gets its departure and destination
            // exactly as stored, null included. When there is no configuration yet, the adapter is
            // left untouched until onResume creates one.
            if (AppState.configuration != null && AppState.configuration.getDepartureAirport() == null) {
                lessonAdapter.setDepartureAirport(null);
            } else if (AppState.configuration != null){
                lessonAdapter.setDepartureAirport(AppState.configuration.getDepartureAirport());
            }
            if (AppState.configuration != null && AppState.configuration.getDestinationAirport() == null) {
                lessonAdapter.setDestinationAirport(null);
            } else if (AppState.configuration != null){
                lessonAdapter.setDestinationAirport(AppState.configuration.getDestinationAirport());
            }
            searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the Done action is consumed (returns true) after hiding the keyboard.
                    // Other actions return false so the system handles them normally.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {

                        // HIDE THE KEYBOARD
                        try {
                            View view = getCurrentFocus();
                            if (view != null) {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            }
                        } catch (Exception e) {
                           e.printStackTrace();
                        }
                        return true;
                    }
                    return false;
                }
            });

            searchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Filters on every keystroke; the filter's results reach the handler above,
                    // which swaps in the empty label when nothing matches.
                    lessonAdapter.getSearchFilter().filter(s);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            random_assignment.setOnClickListener(new View.OnClickListener()
            {
                // When player clicks the random assignment button

                @Override
                public void onClick(View view) {

                    // Re-read on each click so a speech standard changed in settings since
                    // onCreate is used.
                    String speech_standard = prefs.getString(getString(R.string.PREF_SPEECH_STANDARD_KEY), "FAA");

                    // Selects lessons of this group with AVAILABLE status under the chosen speech
                    // standard; the whole result list is handed to AssignmentActivity.
                    LessonFilter lc = new LessonFilter();
                    lc.statuses.add(LessonStatus.AVAILABLE);
                    lc.groupId = group.id;
                    lc.speechStandard = speech_standard;

                    ArrayList a_list = PlaneEnglish.contentManager.getContent().search(lc);

                    try {
                        // A null or empty result shows a snackbar and stops before any
                        // configuration is touched.
                        if (a_list == null || a_list.isEmpty()) {
                            Snackbar.make(view, context.getString(R.string.subscription_error_no_lessons_available),
                                    Snackbar.LENGTH_LONG).Y();
                            return;
                        }

                        // update the airport list

                        AppState.configuration.setAirports(PlaneEnglish.contentManager.getAssignmentManager().airports);

                        // Copies the assignment manager's airport list and the help preference
                        // (default true) into the shared configuration before it is serialized, so
                        // the next activity receives current values.
                        AppState.configuration.setHelpEnabled(prefs.getBoolean(context.getString(R.string.PREF_ENABLE_HELP), true));
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("assignmentSet", a_list);
                        bundle.putSerializable("configuration", AppState.configuration);

                        Intent intent = new Intent(context, AssignmentActivity.class);
                        intent.putExtras(bundle);
                        context.startActivity(intent,
                                ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_left, R.anim.slide_out_left).toBundle());
                    } catch (Exception e) {
                        // Any exception while preparing or launching the assignment is reported to
                        // the user as an airport error, not as a crash.
                        e.printStackTrace();
                        Snackbar.make(view, context.getString(R.string.error_assignment_airport),
                                        Snackbar.LENGTH_LONG).Y();
                    }

                }
                }
            );

            // hide random assignments on the BASICS group

            if (group.hasTag("BASICS")) {
                // The button, its layout and its label are hidden together so no empty
                // random-mission row is left on BASICS groups.
                random_assignment.setVisibility(View.GONE);
                random_mission_layout.setVisibility(View.GONE);
                random_mission_label.setVisibility(View.GONE);
            }

            // show help to first-time users

            if(!prefs.getBoolean(getString(R.string.PREF_TUTORIAL_LESSONS_COMPLETE), false)) {
                // Runs only while the tutorial-complete preference is false. It highlights the
                // goals icon and then the settings icon, and each dismissal goes to
                // onTutorialStepDone.
                ShowcaseConfig config = new ShowcaseConfig();
                MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this);

                sequence.setConfig(config);
                sequence.addSequenceItem(descriptionImage, getString(R.string.tutorial_lesson_overview), context.getString(R.string.tutorial_got_it));
                sequence.addSequenceItem(settingsIcon, getString(R.string.tutorial_lesson_settings), context.getString(R.string.tutorial_got_it));
                sequence.setOnItemDismissedListener((step,i) -> onTutorialStepDone(step, i));
                sequence.start();
            }
        }
    }

    private void openSettings(View view) {
        FragmentManager fm = getSupportFragmentManager();
        // The fragment is only added, and lastTitle only saved, when no fragment tagged "settings"
        // exists. Otherwise a second tap would save the settings title as lastTitle and back
        // navigation could not restore the group title.
        if (fm.findFragmentByTag("settings") == null) {
            fm.p()
                    .r(R.id.main_container, settingsFragment, "settings")
                    .g(null)
                    .j();
            lastTitle = lessons_title.getText().toString();
        }
        // Runs on every call, so the toolbar always reflects the settings screen even if the
        // fragment was already shown.
        lessons_title.setText(getResources().getText(R.string.nav_settings));
        descriptionImage.setVisibility(View.GONE);
        settingsIcon.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent));
    }

    private void onTutorialStepDone(MaterialShowcaseView step, int i) {
        // Counts dismissed showcase items. The sequence has two items, so reaching 2 means both
        // were dismissed, and the adapter continues the tutorial in the list.
        tutorialStepCount++;

        if(tutorialStepCount == 2) {
            lessonAdapter.continueTutorial();
        }
    }

    /**
     * Collects airports with DOWNLOADED or AVAILABLE status, adding the "ifr" tag for IFR groups.
     * Results go into a HashSet, so duplicates returned by the content manager collapse.
     */
    public HashSet getAvailableAirports() {
        HashSet ap_list = new HashSet<Airport>();
        AirportFilter acfg = new AirportFilter();
        acfg.statuses.add(LessonStatus.DOWNLOADED);
        acfg.statuses.add(LessonStatus.AVAILABLE);

        if (group.hasTag("IFR")) {
            acfg.tags.add("ifr");
        }

        ap_list.addAll(PlaneEnglish.contentManager.findAirports(acfg));

        // If no airport matches, a second search for the single fixed code "KLAF" is used, so
        // callers only get an empty set when both searches find nothing.
        if (ap_list.isEmpty()) {
            acfg = new AirportFilter();
            acfg.code = "KLAF";
            ap_list.addAll(PlaneEnglish.contentManager.findAirports(acfg));
        }
        return ap_list;
    }

    @Override
    public void onResume() {

        super.onResume();

        try {

            // Make sure content manager exists

            if (PlaneEnglish.contentManager == null) {
                // Recreates the content manager when the static reference is null before any
                // content is read.
                PlaneEnglish.contentManager = AndroidContentManager.getInstance(context);
            }

            // With content not ready, it marks an update and restarts at SplashActivity; the
            // NEW_TASK and CLEAR_TASK flags remove this activity from the back stack.
            if (!PlaneEnglish.contentManager.isContentReady()) {
                PlaneEnglish.contentManager.markUpdating();
                Intent newIntent = new Intent(this, SplashActivity.class);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(newIntent);
                return;
            }

            // AppState.configuration is static and shared, so the preference setup below runs only
            // when no configuration exists yet. Later resumes only refresh the list.
            if (AppState.configuration != null) {
                if (lessonAdapter != null) {
                    lessonAdapter.notifyDataSetChanged();
                }
                return;
            } else {
                AppState.configuration = new AssignmentConfig();
            }

            // are we overriding callsign generation?

            if (!prefs.getBoolean(getString(R.string.PREF_RANDOM_CALLSIGN), true)) {
                // With random callsigns turned off, the saved callsign (empty string if none was
                // chosen) is used and flagged manual.
                String callsign = prefs.getString(getString(R.string.PREF_CHOSEN_CALLSIGN), "");
                CallsignConfig manualCallsign = new CallsignConfig(callsign);
                manualCallsign.manual = true;
                AppState.configuration.setCallsign(manualCallsign);
            }

            // randomize airport_from
            if (!prefs.getBoolean(getString(R.string.PREF_RANDOM_AIRPORT_FROM), true)) {

                try {
                    // Departure uses the chosen code, or PREF_DEFAULT_AIRPORT when none was
                    // chosen. Only the first airport whose code matches is considered, and the
                    // loop breaks after it.
                    HashSet<Airport> airport_list = getAvailableAirports();

                    String config_airport_from = prefs.getString(getString(R.string.PREF_CHOSEN_AIRPORT_FROM), getString(R.string.PREF_DEFAULT_AIRPORT));

                    for (Airport a : airport_list) {
                        if (a.code.equals(config_airport_from)) {
                            // A matching airport is used only if the user holds a license for it.
                            // For example, a chosen code that matches an unlicensed airport ends
                            // with departure null, the same as a code that matches nothing.
                            if (PlaneEnglish.userDataStore.isLicensed(a)) {
                                AppState.configuration.setDepartureAirport(a);
                            } else if (!airport_list.isEmpty()) {
                                AppState.configuration.setDepartureAirport(null);
                            } else {
                                Snackbar.make(groupList, getString(R.string.error_no_airports), Snackbar.LENGTH_SHORT).Y();
                            }
                            break;
                        }
                    }

                    // After the loop, a null departure with airports available stays null; with no
                    // airports at all, the user is told by snackbar.
                    if (AppState.configuration.getDepartureAirport() == null) {
                        if (!airport_list.isEmpty()) {
                            AppState.configuration.setDepartureAirport(null);
                        } else {
                            Snackbar.make(groupList, getString(R.string.error_no_airports), Snackbar.LENGTH_SHORT).Y();
                        }
                    }
                } catch (Exception e) {
                    // Any failure in the lookup falls back to the same null-or-snackbar outcome,
                    // which calls getAvailableAirports again.
                    if (!getAvailableAirports().isEmpty()) {
                        AppState.configuration.setDepartureAirport(null);
                    } else {
                        Snackbar.make(groupList, getString(R.string.error_no_airports), Snackbar.LENGTH_SHORT).Y();
                    }
                }
            } else {
                // When departure is set to random, it is left null; the only check made is whether
                // any airport exists at all.
                if (!getAvailableAirports().isEmpty()) {
                    AppState.configuration.setDepartureAirport(null);
                } else {
                    Snackbar.make(groupList, getString(R.string.error_no_airports), Snackbar.LENGTH_SHORT).Y();
                }
            }

            // randomize airport_to
            if (!prefs.getBoolean(getString(R.string.PREF_RANDOM_AIRPORT_TO), true)) {
                try {
                    // Same selection rules as the departure block, using the destination
                    // preferences.
                    HashSet<Airport> airport_list = getAvailableAirports();

                    String config_airport_to = prefs.getString(getString(R.string.PREF_CHOSEN_AIRPORT_TO), getString(R.string.PREF_DEFAULT_AIRPORT));

                    for (Airport a : airport_list) {
                        if (a.code.equals(config_airport_to)) {
                            if (PlaneEnglish.userDataStore.isLicensed(a)) {
                                AppState.configuration.setDestinationAirport(a);
                                // The destination is also stored under "destination_airport" in
                                // the configuration's value map; the departure block does not do
                                // this.
                                AppState.configuration.putValue("destination_airport", AppState.configuration.getDestinationAirport());
                            } else if (!airport_list.isEmpty()) {
                                AppState.configuration.setDestinationAirport(null);
                            } else {
                                Snackbar.make(groupList, getString(R.string.error_no_airports), Snackbar.LENGTH_SHORT).Y();
                            }
                            break;
                        }
                    }

                    if (AppState.configuration.getDestinationAirport() == null) {
                        if (!airport_list.isEmpty()) {
                            AppState.configuration.setDestinationAirport(null);
                        } else {
                            Snackbar.make(groupList, getString(R.string.error_no_airports), Snackbar.LENGTH_SHORT).Y();
                        }
                    }
                } catch (Exception e) {
                    if (!getAvailableAirports().isEmpty()) {
                        AppState.configuration.setDestinationAirport(null);
                    } else {
                        Snackbar.make(groupList, getString(R.string.error_no_airports), Snackbar.LENGTH_SHORT).Y();
                    }
                }
            } else {
                if (!getAvailableAirports().isEmpty()) {
                    AppState.configuration.setDestinationAirport(null);
                } else {
                    Snackbar.make(groupList, getString(R.string.error_no_airports), Snackbar.LENGTH_SHORT).Y();
                }
            }

            if (lessonAdapter != null) {
                // Passes the resolved airports, possibly null, to the adapter before redrawing, so
                // rows reflect the new configuration.
                lessonAdapter.setDepartureAirport(AppState.configuration.getDepartureAirport());
                lessonAdapter.setDestinationAirport(AppState.configuration.getDestinationAirport());
                lessonAdapter.notifyDataSetChanged();
            }

            // Reapplies any text left in the search box, so a resumed screen stays filtered after
            // the refresh.
            if (!searchEditText.getText().toString().isEmpty()) {
                lessonAdapter.getSearchFilter().filter(searchEditText.getText().toString());
            }
        }
        catch(Exception e) {
            // Any failure during resume sends the user back through SplashActivity on a cleared
            // task.
            e.printStackTrace();
            Intent newIntent = new Intent(this, SplashActivity.class);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(newIntent);
        }
    }

    /**
     * Starts at zero per activity instance, so the count for onTutorialStepDone restarts whenever
     * the activity is recreated.
     */
    private int tutorialStepCount = 0;

    /**
     * Toolbar back icon found in onCreate. Its listener restores the toolbar like onBackPressed.
     */
    private ImageView back;

    /**
     * Returns the shared static configuration instead of a copy; it is null until onResume or
     * another screen creates it.
     */
    public AssignmentConfig getAssignmentConfig() {
        return AppState.configuration;
    }

}
