/*
 * Shows the account screen hosted by AccountActivity. It fills a profile form from
 * SpeechState.userProfile, sends edits and the notification flag to the course store, and offers
 * update check, about, blog, feedback, password change, logout and account deletion. onCreateView
 * wires the layout's views and listeners, and it needs context to have been set by the
 * two-argument constructor or by onAttach. Logout, password change and deletion hand one of three
 * Handler fields to a repository call; each handler dismisses the shared progress HUD before
 * updating the UI. Logout and confirmed deletion both empty the static collections, save the empty
 * copies to disk, sign out of Firebase and start a new activity.
 */
package app.fragments;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;

import io.github.rupinderjeet.kprogresshud.KProgressHUD;

import java.util.HashMap;

import llc.planeenglish.planeenglish.AboutActivity;
import llc.planeenglish.planeenglish.AccountActivity;
import llc.planeenglish.planeenglish.Data.FileObjectStore;
import llc.planeenglish.planeenglish.Data.TokenManager;
import llc.planeenglish.planeenglish.Data.UserManager;
import llc.planeenglish.planeenglish.LoginActivity;
import llc.planeenglish.planeenglish.PlaneEnglish;
import llc.planeenglish.planeenglish.R;
import llc.planeenglish.planeenglish.SplashActivity;

import app.generator.SpeechState;

import app.licensing.License;

/**
 * The Preferences fragment.
 */
public class AccountFragment extends Fragment {

    /**
     * The activity passed in at construction.
     */
    private Activity activity;

    /**
     * The context passed in at construction.
     */
    private Context context;

    /**
     * A progress dialog to inform the user that work is happening in the background.
     */
    private KProgressHUD progressHud;

    /**
     * The toggle for push notifications.
     */
    private SwitchCompat notificationsSwitch;

    /**
     * The layout that starts a manual check for updates.
     */
    private LinearLayout updatesLayout;

    /**
     * The layout containing the user feedback info.
     */
    private LinearLayout feedbackLayout;

    /**
     * The layout containing the about app info.
     */
    private LinearLayout aboutLayout;

    /**
     * The layout containing the link to blog.
     */
    private LinearLayout blogLayout;

    /**
     * The token manager used at logout.
     */
    private TokenManager authService;

    /**
     * The system shared preferences.
     */
    private SharedPreferences prefs;

    /**
     * Handle to write system shared preferences.
     */
    private SharedPreferences.Editor prefsEditor;

    /**
     * Fetched in onCreateView from context. It sends the account deletion and password change
     * requests, which report back through deleteAccountHandler and passwordChangeHandler.
     */
    private UserManager userRepository;

    /**
     * Action buttons wired in onCreateView. Deletion opens a typed-confirmation dialog, logout a
     * yes/no dialog, password change a three-field dialog, and save sends the whole form.
     */
    private Button deleteAccountButton;
    private Button logoutButton;
    private Button changePasswordButton;
    private Button saveProfileButton;

    /**
     * Profile form views, filled from SpeechState.userProfile when the view is created and read
     * back by the save button. proficiencyRow is hidden while the native language spinner shows
     * English.
     */
    private TableRow proficiencyRow;
    private CheckBox emailCommunicationsCheckBox;
    private EditText nameField;
    private EditText referralCodeField;
    private EditText studentIdField;
    private Spinner nativeLanguageSpinner;
    private Spinner proficiencySpinner;
    private EditText otherLanguagesField;
    private Spinner licenseSpinner;
    private EditText flightHoursField;
    private EditText yearsFlyingField;
    private CheckBox instrumentCheckBox;
    private CheckBox instrumentInstructorCheckBox;
    private CheckBox multiEngineCheckBox;
    private CheckBox multiEngineInstructorCheckBox;
    private CheckBox seaplaneCheckBox;
    private CheckBox helicopterCheckBox;

    /**
     * Replaced each time the change-password dialog opens, so passwordChangeHandler puts an "auth"
     * error on the field of the dialog the user is looking at.
     */
    private EditText currentPasswordField;

    /**
     * The handler for the asynchronous logout code.
     */
    private Handler logoutHandler = new Handler() {

        /**
         * Executed once the logout code runs.
         * @param msg The logout result message.
         */
        @Override
        public void handleMessage(Message msg) {

            // Dismiss the dialog
            if (progressHud != null && progressHud.isShowing()) {
                // The HUD may not be showing, because the logout click shows it only when the
                // network is available; hence the isShowing check before dismissing.
                progressHud.dismiss();
            }

            // Close the database
            PlaneEnglish.contentManager.markUpdating();

            // Nullify the current user
            PlaneEnglish.currentUser = null;

            // Clear the in-memory data structures
            try {

                // Clear the in-memory objects
                SpeechState.userProfile.clear();
                // Each collection is emptied in place, so code holding the same objects sees them
                // empty. An exception at any step skips the remaining clears and writes, and the
                // catch below drops it.
                PlaneEnglish.dataStore.clearInstitutions();
                PlaneEnglish.planUnits.clear();
                PlaneEnglish.assignmentStats.clear();
                PlaneEnglish.subscriptionPlans.clear();
                PlaneEnglish.resourceUnits.clear();
                PlaneEnglish.assignmentHistory.clear();
                PlaneEnglish.airportStats.clear();
                PlaneEnglish.flyStats.clear();
                PlaneEnglish.pendingItems.clear();
                SpeechState.wordCorrections.clear();

                // Update preferences to indicate that in-memory objects need reload
                prefsEditor.remove(getString(R.string.PREF_LOADED_METRICS));
                // Together with the clear done at the logout click, this leaves no flag saying the
                // in-memory metrics are loaded. apply writes in the background without blocking
                // the handler's thread.
                prefsEditor.apply();

                // Write the in-memory objects to the disk storage
                FileObjectStore.writeObject(context, AccountFragment.this.getString(R.string.PREF_USER_INFO_KEY), SpeechState.userProfile);
                // Writing the emptied objects overwrites each stored file, so a later load from
                // disk starts from empty data instead of the previous account's. Each file name
                // comes from a string resource.
                FileObjectStore.writeObject(context, AccountFragment.this.getString(R.string.PREF_CURRENT_SUBSCRIPTION_KEY), PlaneEnglish.pendingItems);
                FileObjectStore.writeObject(context, AccountFragment.this.getString(R.string.PREF_LICENSES_KEY), PlaneEnglish.pendingItems);
                FileObjectStore.writeObject(context, AccountFragment.this.getString(R.string.PREF_ASSIGNMENT_STATS_KEY), PlaneEnglish.assignmentStats);
                FileObjectStore.writeObject(context, AccountFragment.this.getString(R.string.PREF_ASSIGNMENT_HISTORY_KEY), PlaneEnglish.assignmentHistory);
                FileObjectStore.writeObject(context, AccountFragment.this.getString(R.string.PREF_AIRPORT_STATS_KEY), PlaneEnglish.airportStats);
                FileObjectStore.writeObject(context, AccountFragment.this.getString(R.string.PREF_FLY_STATS_KEY), PlaneEnglish.flyStats);
                FileObjectStore.writeObject(context, AccountFragment.this.getString(R.string.PREF_USER_WORD_CORRECTIONS_KEY), SpeechState.wordCorrections);

            } catch (Exception e) {}

            // Sign out of Firebase
            FirebaseAuth.getInstance().signOut();

            // Log out with the stored refresh token
            authService.logout(authService.getRefreshToken(), null);

            // Transfer user to Splash Activity
            Intent intent = new Intent(context, SplashActivity.class);
            // The splash screen is reached only after local state has been cleared, Firebase
            // signed out and the token manager's logout called with the stored refresh token.
            startActivity(intent);
        }
    };

    /**
     * Kept so passwordChangeHandler can dismiss it after a successful change and take its focused
     * view's window token to hide the keyboard.
     */
    private AlertDialog changePasswordDialog;

    /**
     * Kept so deleteAccountHandler can dismiss it once the deletion request returns, whatever the
     * outcome.
     */
    private AlertDialog deleteAccountDialog;

    /**
     * The handler for the asynchronous password change code.
     */
    private Handler passwordChangeHandler = new Handler() {

        /**
         * Executed once the password change code runs.
         * @param msg The success of the request.
         */
        @Override
        public void handleMessage(Message msg) {

            // Get the output message
            Bundle bundle = msg.getData();

            // Dismiss the dialog
            if (progressHud != null && progressHud.isShowing()) {
                // The save click shows the HUD only when it is not already showing; either way, it
                // is dismissed here before the outcome is shown.
                progressHud.dismiss();
            }

            // Check for success
            if(bundle.getBoolean("success", false)) {

                // Dismiss the dialog
                if(changePasswordDialog != null) {
                    // The password dialog closes only on success. On failure it stays open so the
                    // user can correct the fields and press save again.
                    changePasswordDialog.dismiss();
                }

                // Programmatically hide keyboard
                try {
                    // Uses the window token of the view focused in the dialog. If nothing has
                    // focus, getCurrentFocus returns null, and the resulting exception is
                    // swallowed, leaving the keyboard as it is.
                    InputMethodManager imm = (InputMethodManager)context.getSystemService(Service.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(changePasswordDialog.getCurrentFocus().getApplicationWindowToken(), 0);
                } catch (Exception e) {}

                // Build the success result dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // A separate confirmation dialog is built. Its OK button does nothing beyond the
                // default dismiss, and it is cancelable.
                builder.setMessage(getString(R.string.signup_change_password_success));
                builder.setCancelable(true);
                builder.setPositiveButton(getString(R.string.dialog_okay), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });
                final AlertDialog dialog = builder.create();
                // The window exists after create, so the rounded background is set between create
                // and show.
                dialog.getWindow().setBackgroundDrawable(context.getDrawable(R.drawable.rounded_rectangle));
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        // The positive button exists only once the dialog is shown, so its accent
                        // colour is set in the show listener rather than right after create.
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.colorAccent));
                    }
                });
                dialog.show();

            } else {

                // Check the password for errors processing on the server
                if(bundle.getString("message").equals("auth")) {

                    // The password was bad or did not correctly reauth the user
                    if(currentPasswordField != null) {
                        // A message of "auth" means the current password was wrong or failed to
                        // re-authenticate. It becomes an inline error on the still-open dialog's
                        // field instead of a popup.
                        currentPasswordField.setError(getString(R.string.signup_incorrect_password));
                    }

                } else {

                    // Build the error result dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    // Any other server message is substituted into the failure template through
                    // String.format and shown in a dialog.
                    builder.setMessage(String.format(getString(R.string.signup_change_password_failure), bundle.getString("message")));
                    builder.setCancelable(true);
                    builder.setPositiveButton(getString(R.string.dialog_okay), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                    });
                    final AlertDialog dialog = builder.create();
                    dialog.getWindow().setBackgroundDrawable(context.getDrawable(R.drawable.rounded_rectangle));
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.colorAccent));
                        }
                    });
                    dialog.show();
                }
            }
        }
    };

    /**
     * The handler for the asynchronous account deletion code.
     */
    private Handler deleteAccountHandler = new Handler() {

        /**
         * Executed once the account deletion request runs.
         * @param msg The account deletion result message.
         */
        @Override
        public void handleMessage(Message msg) {

            // Get the output message
            Bundle bundle = msg.getData();

            // Dismiss the dialog
            if (progressHud != null && progressHud.isShowing()) {
                // The HUD was shown by the confirmation button just before the request, so it is
                // cleared first.
                progressHud.dismiss();
            }

            // Dismiss the dialog
            if(deleteAccountDialog != null) {
                // Unlike the password dialog, the confirmation dialog closes on failure too, so
                // trying again means opening it anew.
                deleteAccountDialog.dismiss();
            }

            // Programmatically hide keyboard
            try {
                InputMethodManager imm = (InputMethodManager)context.getSystemService(Service.INPUT_METHOD_SERVICE);
                // The dialog has just been dismissed, so getCurrentFocus may be null. The
                // resulting exception is swallowed.
                imm.hideSoftInputFromWindow(deleteAccountDialog.getCurrentFocus().getApplicationWindowToken(), 0);
            } catch (Exception e) {}

            // A failed request keeps the account and its local data
            if (!bundle.getBoolean("success")) {
                // getBoolean defaults to false here, so a bundle without the success key also
                // counts as a failure and leaves all local data untouched.
                Toast.makeText(context, getString(R.string.signup_request_account_deletion_failure), Toast.LENGTH_LONG).show();
                return;
            }

            // Build the result dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // The cleanup lives in this dialog's OK button. Local state is cleared and the user
            // moved on only when OK is pressed, not when the dialog is cancelled.
            builder.setMessage(getString(R.string.signup_request_account_deletion_success));
            builder.setCancelable(true);
            builder.setPositiveButton(getString(R.string.dialog_okay), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Close the database
                    PlaneEnglish.contentManager.markUpdating();

                    // Nullify the current user
                    PlaneEnglish.currentUser = null;

                    // Clear the in-memory data structures
                    try {

                        // Clear the in-memory objects
                        SpeechState.userProfile.clear();
                        // The same clearing and disk writes as in logoutHandler. Here
                        // PREF_LOADED_METRICS is not removed and no token-manager logout is made.
                        PlaneEnglish.dataStore.clearInstitutions();
                        PlaneEnglish.planUnits.clear();
                        PlaneEnglish.assignmentStats.clear();
                        PlaneEnglish.subscriptionPlans.clear();
                        PlaneEnglish.resourceUnits.clear();
                        PlaneEnglish.assignmentHistory.clear();
                        PlaneEnglish.airportStats.clear();
                        PlaneEnglish.flyStats.clear();
                        PlaneEnglish.pendingItems.clear();
                        SpeechState.wordCorrections.clear();

                        // Write the in-memory objects to the disk storage
                        FileObjectStore.writeObject(context, AccountFragment.this.getString(R.string.PREF_USER_INFO_KEY), SpeechState.userProfile);
                        FileObjectStore.writeObject(context, AccountFragment.this.getString(R.string.PREF_CURRENT_SUBSCRIPTION_KEY), PlaneEnglish.pendingItems);
                        FileObjectStore.writeObject(context, AccountFragment.this.getString(R.string.PREF_LICENSES_KEY), PlaneEnglish.pendingItems);
                        FileObjectStore.writeObject(context, AccountFragment.this.getString(R.string.PREF_ASSIGNMENT_STATS_KEY), PlaneEnglish.assignmentStats);
                        FileObjectStore.writeObject(context, AccountFragment.this.getString(R.string.PREF_ASSIGNMENT_HISTORY_KEY), PlaneEnglish.assignmentHistory);
                        FileObjectStore.writeObject(context, AccountFragment.this.getString(R.string.PREF_AIRPORT_STATS_KEY), PlaneEnglish.airportStats);
                        FileObjectStore.writeObject(context, AccountFragment.this.getString(R.string.PREF_FLY_STATS_KEY), PlaneEnglish.flyStats);
                        FileObjectStore.writeObject(context, AccountFragment.this.getString(R.string.PREF_USER_WORD_CORRECTIONS_KEY), SpeechState.wordCorrections);

                    } catch (Exception e) {}

                    // Sign out of Firebase
                    FirebaseAuth.getInstance().signOut();

                    // Transfer user to Login Activity
                    Intent intent = new Intent(context, LoginActivity.class);
                    // Unlike logout, which returns to the splash screen, a deleted account is sent
                    // to the login screen.
                    startActivity(intent);
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.getWindow().setBackgroundDrawable(context.getDrawable(R.drawable.rounded_rectangle));
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // The button exists only after show, so its accent colour is applied from the
                    // show listener.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.colorAccent));
                }
            });
            dialog.show();
        }
    };

    /**
     * The framework re-creates fragments through a public no-argument constructor. context and
     * activity are set by the other constructor, or then by onAttach; onCreateView relies on them.
     */
    public AccountFragment() {}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only fills context and activity when the two-argument constructor has not, which is the
        // case when the framework re-creates the fragment through the no-argument constructor.
        if (this.context == null) {
            this.context = context;
            // The host must be an AccountActivity, or this cast throws a ClassCastException during
            // attachment.
            this.activity = (AccountActivity) context;
        }
    }

    /**
     * Creates the fragment with the context and hosting activity it works with.
     */
    public AccountFragment(Context context, AccountActivity activity) {
        this.context = context;
        // With both fields set here, onAttach leaves them unchanged.
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Nothing is restored from savedInstanceState; all setup happens in onCreateView.
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Get the fragment view
        View v = inflater.inflate(R.layout.fragment_account, container, false);

        // Initialize the user repository
        userRepository = UserManager.getInstance(context);

        // Get the system shared preferences
        prefs = context.getSharedPreferences(getString(R.string.PE_PREFERENCES), Context.MODE_PRIVATE);
        // A single editor is shared by the switch, update, logout and logout-handler code. Each
        // change is committed with apply.
        prefsEditor = prefs.edit();

        // Initialize the repository controller
        authService = TokenManager.getInstance(context);

        // Build the progress indicator
        progressHud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.data_loading_message))
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);

        /*
         * NOTIFICATIONS SWITCH
         */
        notificationsSwitch = (SwitchCompat) v.findViewById(R.id.enableNotificationsSwitch);
        // The switch starts on when no preference has been stored yet.
        notificationsSwitch.setChecked(prefs.getBoolean(getString(R.string.PREF_NOTIFICATIONS_SWITCH), true));
        // A toggle saves the flag locally and in the profile store, then joins or leaves the
        // platform topic, a fixed topic and each license's institution topic.
        notificationsSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {

            // Add the preference to the update map
            HashMap<String, Object> installers = new HashMap<>();
            // The profile store receives a one-entry map keyed by the same preference name used
            // locally.
            installers.put(getString(R.string.PREF_NOTIFICATIONS_SWITCH), isChecked);

            // Store the preference
            prefsEditor.putBoolean(getString(R.string.PREF_NOTIFICATIONS_SWITCH), isChecked);
            PlaneEnglish.courseStore.updateUserProfile(installers);
            prefsEditor.apply();

            // Move the user to the appropriate topics
            if(isChecked) {
                // Turning on subscribes to the platform topic from resources and to the fixed
                // topic string.
                PlaneEnglish.userDataStore.subscribeToTopic2(context.getString(R.string.PREF_NOTIFICATION_TOPIC_PLATFORM));
                PlaneEnglish.userDataStore.subscribeToTopic2("ARSim");
            } else {
                // Turning off leaves the same two topics that turning on joins.
                PlaneEnglish.userDataStore.unsubscribeFromTopic(context.getString(R.string.PREF_NOTIFICATION_TOPIC_PLATFORM));
                PlaneEnglish.userDataStore.unsubscribeFromTopic("ARSim");
            }

            // Subscribe to or unsubscribe from the topic of each license
            for(License lic : PlaneEnglish.pendingItems) {
                // Each license is handled in its own try, so a failure on one is printed and the
                // loop goes on to the next.
                try {

                    // Skip licenses without a topic
                    if(lic == null || lic.institution == null) {
                        // A null license, or one with no institution, has no topic to join or
                        // leave.
                        continue;
                    } else if(isChecked) {

                        // Subscribe if not yet subscribed
                        if(!PlaneEnglish.userDataStore.isSubscribed(lic)) {
                            // isSubscribed is checked only when subscribing. When turning off,
                            // unsubscribe is requested for every license with an institution.
                            PlaneEnglish.userDataStore.subscribeToTopic2(lic.institution);
                        }

                    } else {
                        PlaneEnglish.userDataStore.unsubscribeFromTopic(lic.institution);
                    }
                } catch (Exception e) {e.printStackTrace();}
            }
        });

        /*
         * Manual update check button
         */
        updatesLayout = (LinearLayout) v.findViewById(R.id.settings_updates);
        // Starts a manual update check by restarting through the splash screen.
        updatesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Store the preference
                prefsEditor.putBoolean("manual_check_for_updates", true);
                // The flag is written before leaving, so it is already in the preference file when
                // the splash screen starts.
                prefsEditor.apply();

                // Close the database
                PlaneEnglish.contentManager.markUpdating();

                // Transfer user to Splash Activity
                Intent intent = new Intent(context, SplashActivity.class);
                startActivity(intent);
            }
        });

        /*
         * Intent to view the About Activity
         */
        aboutLayout = (LinearLayout) v.findViewById(R.id.settings_about);
        aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Create an intent to move to the about page
                ActivityOptions options = ActivityOptions.makeCustomAnimation(context,
                        R.anim.slide_in_left, R.anim.slide_out_left);
                // The about screen opens with the slide-in-left and slide-out-left animations
                // passed as activity options.
                Intent intent = new Intent(context, AboutActivity.class);

                // Start the about activity
                context.startActivity(intent, options.toBundle());
            }
        });

        /*
         * User Feedback UI Dialog
         */
        feedbackLayout = (LinearLayout) v.findViewById(R.id.settings_feedback);
        feedbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The feedback dialog is built fresh on each click by openFeedback.
                openFeedback();
            }
        });

        /*
         * Blog link intent
         */
        blogLayout = (LinearLayout) v.findViewById(R.id.settings_blog);
        blogLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The blog address comes from a string resource and opens in whichever app handles
                // ACTION_VIEW for it.
                Uri uri = Uri.parse(context.getString(R.string.settings_blog_url));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        /*
         * Request Account Deletion Button
         */
        deleteAccountButton = (Button) v.findViewById(R.id.btn_request_account_deletion);
        // Opens a dialog that asks the user to type a confirmation word before deletion is
        // requested.
        deleteAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
                View layoutView = getLayoutInflater().inflate(R.layout.account_delete_dialog, null);
                // The user types the confirmation word into this field. It is checked only when
                // the positive button is pressed.
                EditText validation = (EditText) layoutView.findViewById(R.id.delete_account_confirm);
                builder.setTitle(context.getString(R.string.signup_request_account_deletion_dialog_title));
                builder.setView(layoutView);
                builder.setCancelable(true);
                builder.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Programmatically hide keyboard
                        try {
                            InputMethodManager imm = (InputMethodManager)context.getSystemService(Service.INPUT_METHOD_SERVICE);
                            // Cancelling hides the keyboard using the dialog layout's own window
                            // token.
                            imm.hideSoftInputFromWindow(layoutView.getWindowToken(), 0);
                        } catch (Exception e) {}
                    }
                });
                // The listener here is empty because the real one is attached after show. A
                // builder listener would dismiss the dialog on every tap, even when the
                // confirmation is wrong.
                builder.setPositiveButton(getString(R.string.dialog_delete_account), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });
                deleteAccountDialog = builder.create();
                deleteAccountDialog.getWindow().setBackgroundDrawable(context.getDrawable(R.drawable.rounded_rectangle));
                // getButton returns the button only after show, so show must come before the
                // override below.
                deleteAccountDialog.show();

                // Override the positive button onclick listener -- to prevent auto-dismiss
                deleteAccountDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Clear previous errors
                        validation.setError(null);

                        // Request the account deletion when the confirmation text matches
                        if(validation.getText().toString().equalsIgnoreCase(context.getString(R.string.signup_request_account_deletion_confirm_type))) {
                            // The typed text must equal the confirmation resource, ignoring case;
                            // the same word typed in lower case passes. The HUD stays up until
                            // deleteAccountHandler dismisses it.
                            progressHud.show();
                            userRepository.requestAccountDeletion(deleteAccountHandler);
                        } else {
                            // A mismatch leaves the dialog open with an inline error and sends no
                            // request.
                            validation.setError(context.getString(R.string.signup_request_account_deletion_confirm_error_confirm));
                        }
                    }
                });
            }
        });

        /*
         * Initialize logout button
         */
        logoutButton = (Button) v.findViewById(R.id.btn_logout);
        // Logout asks for yes/no confirmation. One listener serves both buttons and tells them
        // apart by the which argument.
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Create the click handler
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // On dialog confirmation, clear the preferences and log out
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:

                                // Reset the user's preferences on the Android device
                                if(PlaneEnglish.contentManager.isNetworkAvailable() && progressHud != null && !progressHud.isShowing()) {
                                    // The HUD is shown only when the network is available and it
                                    // is not already visible.
                                    progressHud.show();
                                }
                                // The whole preference file is cleared when the user confirms,
                                // before the logout request is made rather than after it returns.
                                prefsEditor.clear().apply();

                                // Log out and notify the logout handler
                                PlaneEnglish.courseStore.clearLoggedInDevice(logoutHandler);
                                // clearLoggedInDevice reports back through logoutHandler, which
                                // does the rest of the logout.
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // No only closes the dialog; the dialog is also cancelable.
                                break;
                        }
                    }
                };

                // Prompt the user for confirmation to log out
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme)
                        .setMessage(getString(R.string.logout_dialog_message))
                        .setPositiveButton(getString(R.string.dialog_yes), dialogClickListener)
                        .setNegativeButton(getString(R.string.dialog_no), dialogClickListener)
                        .setCancelable(true);
                final Dialog dialog = builder.create();
                // The rounded background is applied to the window between create and show.
                dialog.getWindow().setBackgroundDrawable(context.getDrawable(R.drawable.rounded_rectangle));
                dialog.show();
            }
        });

        /*
         * Registration form
         */
        emailCommunicationsCheckBox = (CheckBox) v.findViewById(R.id.signup_email_communications_agree);
        // Each field is filled only when the profile map exists and holds its key; otherwise the
        // layout default stays. The email flag is cast straight to boolean, so it must be stored
        // as a Boolean.
        if(SpeechState.userProfile != null && SpeechState.userProfile.containsKey("Agreed To Email Communications")) {
            emailCommunicationsCheckBox.setChecked((boolean)SpeechState.userProfile.get("Agreed To Email Communications"));
        }
        nameField = (EditText) v.findViewById(R.id.signup_name);
        if(SpeechState.userProfile != null && SpeechState.userProfile.containsKey("Name")) {
            // Values are shown through toString, so a number saved by the save button, such as
            // flight hours, appears as its digits.
            nameField.setText(SpeechState.userProfile.get("Name").toString());
        }
        referralCodeField = (EditText) v.findViewById(R.id.signup_referral_code);
        if(SpeechState.userProfile != null && SpeechState.userProfile.containsKey("Referral Code")) {
            referralCodeField.setText(SpeechState.userProfile.get("Referral Code").toString());
        }
        studentIdField = (EditText) v.findViewById(R.id.signup_student_id);
        if(SpeechState.userProfile != null && SpeechState.userProfile.containsKey("Student ID")) {
            studentIdField.setText(SpeechState.userProfile.get("Student ID").toString());
        }


        otherLanguagesField = (EditText) v.findViewById(R.id.signup_other_languages);
        if(SpeechState.userProfile != null && SpeechState.userProfile.containsKey("Other Languages")) {
            otherLanguagesField.setText(SpeechState.userProfile.get("Other Languages").toString());
        }
        flightHoursField = (EditText) v.findViewById(R.id.signup_flight_hours);
        if(SpeechState.userProfile != null && SpeechState.userProfile.containsKey("Flight Hours")) {
            flightHoursField.setText(SpeechState.userProfile.get("Flight Hours").toString());
        }
        yearsFlyingField = (EditText) v.findViewById(R.id.signup_years_flying);
        if(SpeechState.userProfile != null && SpeechState.userProfile.containsKey("Years Flying")) {
            yearsFlyingField.setText(SpeechState.userProfile.get("Years Flying").toString());
        }

        // English Proficiency
        proficiencyRow = (TableRow) v.findViewById(R.id.signup_proficiency_layout);
        // proficiencySpinner lives inside proficiencyRow, so hiding the row also hides it.
        proficiencySpinner = (Spinner) v.findViewById(R.id.signup_proficiency);
        // Spinner choices come from a string array resource. The stored text selects the matching
        // entry.
        ArrayAdapter<String> adapter2 = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.signup_english_proficiencies));
        proficiencySpinner.setAdapter(adapter2);
        if (SpeechState.userProfile != null && SpeechState.userProfile.containsKey("English Proficiency")) {
            String selected = SpeechState.userProfile.get("English Proficiency").toString();
            // getPosition gives -1 for a stored value that is not in the array.
            proficiencySpinner.setSelection(adapter2.getPosition(selected));
        }

        // Native Language
        nativeLanguageSpinner = (Spinner) v.findViewById(R.id.signup_native_language);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.signup_languages));
        nativeLanguageSpinner.setAdapter(adapter);
        if (SpeechState.userProfile != null && SpeechState.userProfile.containsKey("Native Language")) {
            // Any failure while selecting the stored language is swallowed, leaving the spinner's
            // default selection.
            try {
                String selected = SpeechState.userProfile.get("Native Language").toString();
                nativeLanguageSpinner.setSelection(adapter.getPosition(selected));
            } catch (Exception e) {}
        }

        licenseSpinner = (Spinner) v.findViewById(R.id.signup_license_spinner);
        ArrayAdapter<String> licenseAdapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.signup_pilot_licenses));
        licenseSpinner.setAdapter(licenseAdapter);
        if (SpeechState.userProfile != null && SpeechState.userProfile.containsKey("Pilot License Type")) {
            String selected = SpeechState.userProfile.get("Pilot License Type").toString();
            // The stored license text selects its entry in the same way as proficiency.
            licenseSpinner.setSelection(licenseAdapter.getPosition(selected));
        }

        instrumentCheckBox = (CheckBox) v.findViewById(R.id.signup_rating_instrument);
        instrumentInstructorCheckBox = (CheckBox) v.findViewById(R.id.signup_rating_instrument_instructor);
        multiEngineCheckBox = (CheckBox) v.findViewById(R.id.signup_rating_multi_engine);
        multiEngineInstructorCheckBox = (CheckBox) v.findViewById(R.id.signup_rating_multi_engine_instructor);
        seaplaneCheckBox = (CheckBox) v.findViewById(R.id.signup_rating_seaplane);
        helicopterCheckBox = (CheckBox) v.findViewById(R.id.signup_rating_helicopter);
        if (SpeechState.userProfile != null && SpeechState.userProfile.containsKey("Pilot Ratings")) {

            // Ratings are stored as one ", "-joined string. For example, "Instrument, Seaplane"
            // splits into two pieces. Each piece is matched ignoring case against the rating
            // strings, and a piece with no match is ignored.
            String[] ratings = SpeechState.userProfile.get("Pilot Ratings").toString().split(", ");
            for(String rating : ratings) {
                if(rating.equalsIgnoreCase(getString(R.string.signup_rating_instrument))) {
                    instrumentCheckBox.setChecked(true);
                } else if(rating.equalsIgnoreCase(getString(R.string.signup_rating_instrument_instructor))) {
                    instrumentInstructorCheckBox.setChecked(true);
                } else if(rating.equalsIgnoreCase(getString(R.string.signup_rating_multiengine))) {
                    multiEngineCheckBox.setChecked(true);
                } else if(rating.equalsIgnoreCase(getString(R.string.signup_rating_multiengine_instructor))) {
                    multiEngineInstructorCheckBox.setChecked(true);
                } else if(rating.equalsIgnoreCase(getString(R.string.signup_rating_seaplane))) {
                    seaplaneCheckBox.setChecked(true);
                } else if(rating.equalsIgnoreCase(getString(R.string.signup_rating_helicopter))) {
                    helicopterCheckBox.setChecked(true);
                }
            }
        }

        /*
         * Change Password Button
         */
        changePasswordButton = (Button) v.findViewById(R.id.btn_change_password);
        // Opens a dialog with current, new and confirm password fields. Checks run on save, and
        // the dialog stays open until the request succeeds.
        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Make a change password dialog box
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
                View layoutView = getLayoutInflater().inflate(R.layout.password_reset_dialog, null);
                EditText newPasswordField = (EditText) layoutView.findViewById(R.id.change_password_new_password);
                EditText newPasswordConfirmField = (EditText) layoutView.findViewById(R.id.change_password_confirm_new_password);
                // The field reference is stored in the fragment field so passwordChangeHandler can
                // mark it after the asynchronous reply.
                currentPasswordField = (EditText) layoutView.findViewById(R.id.change_password_current_password);
                builder.setView(layoutView);
                builder.setCancelable(true);
                builder.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Programmatically hide keyboard
                        try {
                            InputMethodManager imm = (InputMethodManager)context.getSystemService(Service.INPUT_METHOD_SERVICE);
                            // Cancelling hides the keyboard through the dialog layout's window
                            // token.
                            imm.hideSoftInputFromWindow(layoutView.getWindowToken(), 0);
                        } catch (Exception e) {}
                    }
                });
                // Empty for the same reason as in the deletion dialog: the real listener is set
                // after show so that invalid input does not close the dialog.
                builder.setPositiveButton(getString(R.string.dialog_save), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });
                changePasswordDialog = builder.create();
                changePasswordDialog.getWindow().setBackgroundDrawable(context.getDrawable(R.drawable.rounded_rectangle));
                // show comes before getButton below, which returns the button only once the dialog
                // is shown.
                changePasswordDialog.show();

                // Override the positive button onclick listener -- to prevent auto-dismiss
                changePasswordDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Clear previous errors
                        currentPasswordField.setError(null);
                        // Errors from an earlier attempt are cleared on all three fields before
                        // the new checks run.
                        newPasswordField.setError(null);
                        newPasswordConfirmField.setError(null);

                        // Make sure passwords are filled out
                        if(currentPasswordField.getText().toString().isEmpty() ||
                                newPasswordField.getText().toString().isEmpty() ||
                                newPasswordConfirmField.getText().toString().isEmpty()) {
                            // Nothing is done while a field is empty
                        } else if(newPasswordField.getText().toString().length() < 7) {

                            // Reject a password that is too short
                            newPasswordField.setError(getString(R.string.signup_password_content));
                        } else if(newPasswordField.getText().toString().equals(newPasswordConfirmField.getText().toString())) {

                            // Show progress and request the password change
                            if(progressHud != null && !progressHud.isShowing()) {
                                // Getting here means all three fields are filled, the new password
                                // has at least 7 characters (six, as in "abcdef", is rejected
                                // above) and both new entries match exactly, case included.
                                progressHud.show();
                            }
                            // The reply arrives in passwordChangeHandler, which dismisses the HUD
                            // and either closes the dialog or shows the error.
                            userRepository.changePassword(currentPasswordField.getText().toString(), newPasswordField.getText().toString(), passwordChangeHandler);
                        } else {
                            // A mismatch marks both new-password fields and sends no request.
                            newPasswordField.setError(getString(R.string.signup_passwords_do_not_match));
                            newPasswordConfirmField.setError(getString(R.string.signup_passwords_do_not_match));
                        }
                    }
                });
            }
        });

        /*
         * Save Data Button
         */
        saveProfileButton = (Button) v.findViewById(R.id.btn_save_profile);
        // Collects the form into a map keyed by profile names and sends it to the profile store in
        // one update.
        saveProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                    // Update the map with all data
                    HashMap<String, Object> installers = new HashMap<>();
                    // Name and the email agreement are always included. The other entries are
                    // added only when their view yields a value.
                    installers.put("Name", nameField.getText().toString());
                    installers.put("Agreed To Email Communications", emailCommunicationsCheckBox.isChecked());
                    if(referralCodeField.getText() != null) {
                        installers.put("Referral Code", referralCodeField.getText().toString());
                    }
                    if(studentIdField.getText() != null) {
                        installers.put("Student ID", studentIdField.getText().toString());
                    }
                    if(nativeLanguageSpinner.getSelectedItem() != null) {
                        installers.put("Native Language", nativeLanguageSpinner.getSelectedItem().toString());
                    }
                    if(proficiencySpinner.getSelectedItem() != null) {
                        installers.put("English Proficiency", proficiencySpinner.getSelectedItem().toString());
                    }
                    if(otherLanguagesField.getText() != null) {
                        installers.put("Other Languages", otherLanguagesField.getText().toString());
                    }
                    if(licenseSpinner.getSelectedItem() != null) {
                        installers.put("Pilot License Type", licenseSpinner.getSelectedItem().toString());
                    }
                    if(flightHoursField.getText() != null) {
                        try {
                            // Flight hours and years flying are stored as Integers. Text like
                            // "250" becomes 250, while "12.5" or an empty field throws, and that
                            // key is left out of the map.
                            installers.put("Flight Hours", Integer.parseInt(flightHoursField.getText().toString()));
                        } catch (Exception e) {}
                    }
                    if(yearsFlyingField.getText() != null) {
                        try {
                            installers.put("Years Flying", Integer.parseInt(yearsFlyingField.getText().toString()));
                        } catch (Exception e) {}
                    }
                    // The checked ratings are appended in a fixed order, each followed by ", ".
                    StringBuilder ratings = new StringBuilder();
                    if(instrumentCheckBox.isChecked()) {
                        ratings.append("Instrument, ");
                    }
                    if(instrumentInstructorCheckBox.isChecked()) {
                        ratings.append("Instrument Instructor, ");
                    }
                    if(multiEngineCheckBox.isChecked()) {
                        ratings.append("Multi-Engine, ");
                    }
                    if(multiEngineInstructorCheckBox.isChecked()) {
                        ratings.append("Multi-Engine Instructor, ");
                    }
                    if(seaplaneCheckBox.isChecked()) {
                        ratings.append("Seaplane, ");
                    }
                    if(helicopterCheckBox.isChecked()) {
                        ratings.append("Helicopter, ");
                    }
                    // Removes the final separator. With Instrument and Seaplane checked,
                    // "Instrument, Seaplane, " (22 chars) becomes "Instrument, Seaplane". With
                    // none checked, the builder stays empty.
                    if(ratings.length() > 2) {
                        ratings.setLength(ratings.length() - 2);
                    }
                    // Always sent, so unchecking every box stores an empty string.
                    installers.put("Pilot Ratings", ratings.toString());

                    // Update the store
                    PlaneEnglish.courseStore.updateUserProfile(installers);

                    // User feedback
                    Toast.makeText(context,
                            context.getString(R.string.settings_update_success), Toast.LENGTH_SHORT).show();
                    // After the toast, the host activity's back handling leaves the screen.
                    activity.onBackPressed();
            }
        });

        // Hide the proficiency row for native English speakers
        nativeLanguageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Also runs for the initial selection once the spinner is laid out, so the row starts
            // hidden or visible to match the restored language.
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Compared ignoring case with the literal "ENGLISH", so only that entry of the
                // language array hides the row.
                if(nativeLanguageSpinner.getSelectedItem().toString().equalsIgnoreCase("ENGLISH")) {
                    proficiencyRow.setVisibility(View.GONE);
                } else {
                    proficiencyRow.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        // The fully wired view is returned for the fragment manager to attach.
        return v;
    }

    /**
     * Shows a dialog to get user feedback on the app.
     */
    private void openFeedback() {

        // Builds a fresh dialog on each call. Choosing positive leads to the app's store page, and
        // choosing negative opens a feedback email.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);

        // Set up the input
        final View view = getLayoutInflater().inflate(R.layout.feedback_dialog, null);

        // Handle radio button changes
        final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.feedback_select_options);
        // Shows a description of what Next will do for the chosen option.
        final TextView description = (TextView) view.findViewById(R.id.user_feedback_dialog_next_description);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Only the two known option ids change the description; any other id leaves it
                // unchanged.
                switch(radioGroup.getCheckedRadioButtonId()) {
                    case R.id.user_feedback_dialog_option_positive:
                        description.setText(getString(R.string.user_feedback_dialog_option_positive_description));
                        break;
                    case R.id.user_feedback_dialog_option_negative:
                        description.setText(getString(R.string.user_feedback_dialog_option_negative_description));
                        break;
                }
            }
        });

        // Set up the buttons
        builder.setView(view);
        // The dialog is cancelable, and only a Next button is added, which always closes it after
        // handling.
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.dialog_next), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Go through the radio group to process the user selection
                int selectedId = radioGroup.getCheckedRadioButtonId();
                // RadioGroup reports -1 when no option is checked, in which case Next just closes
                // the dialog.
                if(selectedId != -1){
                    RadioButton radioButton = (RadioButton) view.findViewById(selectedId);
                    // The option is chosen by comparing the button's text with the two option
                    // strings, not by its id.
                    String selectedOption = radioButton.getText().toString();
                    if(selectedOption.equals(context.getString(R.string.user_feedback_dialog_option_positive))) {

                        // Open the Google Play store page for the app if user selected positive feedback
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            // The store page address is built from the running app's package name.
                            i.setData(Uri.parse(String.format("https://play.google.com/store/apps/details?id=%s", context.getApplicationContext().getPackageName())));
                            // Limiting the intent to the store app's package makes startActivity
                            // throw when that app is missing, which leads to the toast below.
                            i.setPackage("com.android.vending");
                            startActivity(i);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any failure to open the store page is printed and reported with a
                            // long toast.
                            Toast.makeText(context, getString(R.string.user_feedback_dialog_failure_review), Toast.LENGTH_LONG).show();
                        }
                    } else if(selectedOption.equals(context.getString(R.string.user_feedback_dialog_option_negative))) {

                        // Open an email if user selected negative feedback to request feedback
                        try {
                            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                            // The version text combines versionName with versionCode in
                            // parentheses, and it is put into the email subject.
                            String version = String.format("%s (%d)", pInfo.versionName, pInfo.versionCode);
                            String subject = String.format("PlaneEnglish Feedback -- Android version %s", version);
                            // The subject is passed through Uri.encode so spaces and symbols
                            // survive in the mailto query. The address comes from a string
                            // resource.
                            emailIntent.setData(Uri.parse(String.format("mailto:%s?subject=%s",
                                    getString(R.string.PREF_CONTACT_EMAIL),
                                    Uri.encode(subject))));
                            // If no app handles ACTION_SENDTO, the exception is caught below and a
                            // toast is shown.
                            startActivity(emailIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, getString(R.string.user_feedback_dialog_failure_email), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });

        // Show the dialog
        Dialog dialog = builder.create();
        // The rounded background is set on the window before the dialog is shown.
        dialog.getWindow().setBackgroundDrawable(context.getDrawable(R.drawable.rounded_rectangle));
        dialog.show();
    }

}
