/*
 * Runs the account sign-up screen. onCreate binds the form views, prefills email and password from
 * intent extras, fills the language and proficiency spinners and registers an auth-state listener.
 * Tapping the sign-up button makes onClick validate the fields and both agreement boxes, then link
 * an email credential to the user already signed in through FirebaseAuth. On success it writes a
 * profile to the users collection and a record to the devices collection, logs a sign_up event and
 * opens SplashActivity; on failure it shows a dialog or snackbar and reports to Crashlytics. The
 * static accessors let the anonymous listeners read this instance's fields, and onStop detaches
 * the listener that onCreate attached.
 */
package llc.planeenglish.planeenglish;

import android.app.ActivityOptions;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import llc.planeenglish.planeenglish.Data.AppLogger;

import app.generator.SpeechState;

/**
 * Activity to handle signup
 */
public class SignupActivity extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener {

    /**
     * Stays null until the success path of onClick stores an instance through setAnalytics.
     */
    private FirebaseAnalytics analytics;
    private FirebaseAuth auth;
    /**
     * Attached to auth at the end of onCreate and detached in onStop; it is kept in a field so the
     * same object can be removed.
     */
    private FirebaseAuth.AuthStateListener authStateListener;

    private EditText nameField;
    private EditText emailField;
    private EditText passwordField;
    private EditText referralCodeField;
    private EditText studentIdField;
    private Button signupButton;
    private CheckBox emailCommunicationsCheckBox;
    private CheckBox disclaimerCheckBox;
    private TextView disclaimerView;
    private CheckBox termsCheckBox;
    private TextView termsView;

    private Spinner nativeLanguageSpinner;
    private Spinner proficiencySpinner;
    private TableRow proficiencyRow;

    /**
     * Holds this activity, set in onCreate, so the dialog and intents built inside callbacks have
     * a context to use.
     */
    private Context context;

    private FirebaseFirestore firestore;
    /**
     * Points at the Firestore "users" collection and is set in onCreate before any click can use
     * it; devicesCollection below is set the same way for "devices".
     */
    private CollectionReference usersCollection;
    private CollectionReference devicesCollection;

    private SimpleDateFormat dateFormat;
    /**
     * Created once in onCreate, so its getTime gives the moment the screen was created, and the
     * success path stores that as the account creation time.
     */
    private Calendar calendar;

    public static boolean isAllowedEmailDomain(String email){
        if (email != null && !email.isEmpty() && email.contains(".")){
            String emailTld = email.substring(email.lastIndexOf('.') + 1);
            for (String tld : PlaneEnglish.voiceIds){
                if (emailTld.equalsIgnoreCase(tld)){
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isValidEmail(CharSequence target) {
        // Null or empty input fails here before the pattern runs; otherwise the whole sequence
        // must match Android's EMAIL_ADDRESS pattern.
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Overrides the back button behavior to return back to the login screen if it is pressed
     */
    @Override
    public void onBackPressed(){
        // The default back handling runs first, then LoginActivity is started explicitly, so back
        // always leads to the login screen whatever lay below this activity.
        super.onBackPressed();
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        startActivity(intent);
    }


    /**
     * Handles onclick events for the buttons on the page
     */
    @Override
    public void onClick(final View v) {
        // Checks run in a fixed order: required fields and email format, then the domain, then the
        // terms box, then the disclaimer box. The first failure shows its own snackbar and
        // returns, so one tap produces at most one message.
        if (v.equals(signupButton)){
            final String name = nameField.getText().toString().trim();;
            final String email = emailField.getText().toString().trim();
            // Unlike name and email, the password is not trimmed, so leading or trailing spaces
            // are part of it.
            String password = passwordField.getText().toString();
            if (name.isEmpty() || email.isEmpty() || password.isEmpty() || !isValidEmail(email)){
                Snackbar.make(v, R.string.signup_missing_info, Snackbar.LENGTH_LONG).show();
                return;
            }

            if (!isAllowedEmailDomain(email)){
                Snackbar.make(v, getString(R.string.error_email_domain), Snackbar.LENGTH_LONG).show();
                return;
            }

            //Display an error if the terms and conditions or disclaimer are not checked
            if (!termsCheckBox.isChecked()){
                String errorText = getString(R.string.error_terms_and_conditions_agree);
                Snackbar.make(v, errorText, Snackbar.LENGTH_LONG).show();
                return;
            }
            if (!disclaimerCheckBox.isChecked()){
                String errorText = getString(R.string.error_disclaimer_agree);
                Snackbar.make(v, errorText, Snackbar.LENGTH_LONG).show();
                return;
            }

            //Link the user account, which will create a new account with provided credentials or throw an error
            AuthCredential credential = EmailAuthProvider.getCredential(email, password);
            // Sign-up converts the currently signed-in user by linking the email credential to it.
            // With no current user nothing is created and only the generic error is shown.
            if (auth != null && auth.getCurrentUser() != null){
                // Passing this activity as the first argument scopes the listener to the activity,
                // so the Task API drops it when the activity stops.
                auth.getCurrentUser().linkWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        //On a failure to create an account, report it to the user
                        if (!task.isSuccessful()) {
                            Exception ex = task.getException();
                            // A collision means the email already belongs to another account. That
                            // case gets an informational dialog and is not sent to Crashlytics,
                            // while every other failure gets the generic snackbar plus a report.
                            if (ex instanceof FirebaseAuthUserCollisionException) {
                                Dialog d = new AlertDialog.Builder(context, R.style.DialogTheme)
                                        .setTitle(Html.fromHtml("<font color=\"#4486FB\">" + context.getString(R.string.signup_error_account_exists_title) + "</font>"))
                                        .setMessage(context.getString(R.string.signup_error_account_exists_message))
                                        .setPositiveButton(getString(R.string.dialog_okay), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                //No action needed
                                            }
                                        })
                                        .create();
                                // The rounded background is applied to the built dialog's window
                                // after create() and before show().
                                d.getWindow().setBackgroundDrawable(context.getDrawable(R.drawable.rounded_rectangle));
                                d.show();
                            } else {
                                Snackbar.make( v, getString(R.string.signup_error_generic), Snackbar.LENGTH_LONG).show();
                                // The outer try keeps any Crashlytics failure from crashing the
                                // callback, and the two inner tries let a failure reading package
                                // or build info still reach recordException below.
                                try {
                                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                                    // Tags the report with the address the user typed, alongside
                                    // fixed platform and product keys.
                                    crashlytics.setCustomKey("email", email);
                                    crashlytics.setCustomKey("platform", "Android");
                                    crashlytics.setCustomKey("product", "ARSim");
                                    try {
                                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                                        crashlytics.setCustomKey("app_version", pInfo.versionCode);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        crashlytics.setCustomKey("device_brand", Build.BRAND);
                                        crashlytics.setCustomKey("device_model", Build.MODEL);
                                        crashlytics.setCustomKey("android_sdk_version", Build.VERSION.SDK_INT);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    crashlytics.recordException(ex);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            //On success, write the user to the database, show a success message, and redirect to the splash activity screen
                            Map<String, Object> data = new HashMap<>();
                            // The device document only ever holds "Device Banned" set to false.
                            Map<String, Object> devices = new HashMap<>();
                            data.put("Name", name);
                            data.put("Email", email);
                            // An empty field still passes this null check, so the profile stores
                            // an empty string rather than omitting the key. The student ID below
                            // behaves the same way.
                            if (getReferralCodeField(SignupActivity.this).getText() != null){
                                data.put("Referral Code", getReferralCodeField(SignupActivity.this).getText().toString());
                            }
                            if (getStudentIdField(SignupActivity.this).getText() != null){
                                data.put("Student ID", getStudentIdField(SignupActivity.this).getText().toString());
                            }
                            // ANDROID_ID serves as the devices document key and fills both the
                            // Device ID and Logged In Device fields of the profile.
                            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                            data.put("Source", "PlaneEnglish");
                            data.put("User Banned", false);
                            data.put("Enable Debug Features", false);
                            data.put("Device ID", deviceId);
                            data.put("Logged In Device", deviceId);
                            devices.put("Device Banned", false);
                            // These re-read the boxes; terms and disclaimer are always true here
                            // because the checks above returned early otherwise.
                            data.put("Agreed To Terms and Conditions", getTermsCheckBox(SignupActivity.this).isChecked());
                            data.put("Agreed To Disclaimer", getDisclaimerCheckBox(SignupActivity.this).isChecked());
                            data.put("Agreed To Email Communications", getEmailCommunicationsCheckBox(SignupActivity.this).isChecked());
                            data.put("Account Creation Time", getCalendar(SignupActivity.this).getTime());
                            data.put("Platform", "Android");
                            // Native Language and English Proficiency are stored whenever their
                            // spinner has a selection, even when the proficiency row is hidden for
                            // English speakers.
                            if (getNativeLanguageSpinner(SignupActivity.this).getSelectedItem() != null){
                                data.put("Native Language", getNativeLanguageSpinner(SignupActivity.this).getSelectedItem().toString());
                            }
                            if (getProficiencySpinner(SignupActivity.this).getSelectedItem() != null){
                                data.put("English Proficiency", getProficiencySpinner(SignupActivity.this).getSelectedItem().toString());
                            }

                            Snackbar.make(v, R.string.signup_successful,
                                    Snackbar.LENGTH_SHORT).show();

                            // The linked user from the task result becomes the shared
                            // PlaneEnglish.currentUser that other screens read.
                            FirebaseUser user = ((AuthResult)task.getResult()).getUser();
                            PlaneEnglish.currentUser = user;

                            // Any exception from requesting the verification email is swallowed,
                            // so it cannot block the profile writes and navigation below.
                            try {
                                user.sendEmailVerification();
                            } catch (Exception ex){

                            }

                            // set replaces any document with the same uid. Neither write is
                            // awaited, so navigation continues before Firestore confirms either.
                            getUsersCollection(SignupActivity.this).document(getAuth(SignupActivity.this).getCurrentUser().getUid()).set(data);
                            getDevicesCollection(SignupActivity.this).document(deviceId).set(devices);

                            // Hides the soft keyboard of whichever view has focus before leaving
                            // the screen. With no focused view, nothing happens.
                            try{
                                View focusedView = getCurrentFocus();
                                if (focusedView != null) {
                                    InputMethodManager imm = (InputMethodManager)getSystemService(
                                            Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                                }
                            } catch (Exception ex){
                                ex.printStackTrace();
                            }


                            try {
                                // The analytics instance is obtained only here, on success, and
                                // kept in the field before the empty-bundle sign_up event is
                                // logged.
                                setAnalytics(SignupActivity.this, FirebaseAnalytics.getInstance(getContext(SignupActivity.this)));
                                Bundle bundle = new Bundle();
                                getAnalytics(SignupActivity.this).logEvent("sign_up", bundle);
                            } catch (Exception ex){
                                ex.printStackTrace();
                            }

                            // The signup_page extra tells SplashActivity it was opened from
                            // sign-up. This activity is not finished, so it stays in the back
                            // stack.
                            Intent intent = new Intent(getContext(SignupActivity.this), SplashActivity.class);
                            intent.putExtra("signup_page", true);
                            ActivityOptions options = ActivityOptions.makeCustomAnimation(getContext(SignupActivity.this), R.anim.slide_in_up, R.anim.slide_out_up);
                            startActivity(intent, options.toBundle());
                        }
                    }
                });
            } else {
                Snackbar.make(v, getString(R.string.signup_error_generic), Snackbar.LENGTH_LONG).show();
                return;
            }
        }

        // Opens the disclaimer URL string resource in an external viewer. Any exception, such as
        // no app able to handle the link, is ignored. The terms link below works the same way.
        if (v.equals(disclaimerView)){
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.disclaimer_url)));
                startActivity(intent);
            } catch (Exception ex){

            }
        }

        if (v.equals(termsView)){
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.terms_and_conditions_url)));
                startActivity(intent);
            } catch (Exception ex){

            }
        }
    }

    /**
     * Actions to take on activity creation initially
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        Toolbar toolbar = findViewById(R.id.login_toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here only because the toolbar was installed on the line
        // before.
        getSupportActionBar().setTitle(getString(R.string.signup_title));

        context = this;
        calendar = Calendar.getInstance();
        // The date format is built with a fixed US locale so month names do not vary with the
        // device language.
        dateFormat = new SimpleDateFormat("MMMM dd, yyyy", java.util.Locale.US);

        auth = FirebaseAuth.getInstance();

        firestore = FirebaseFirestore.getInstance();
        usersCollection = firestore.collection("users");
        devicesCollection = firestore.collection("devices");

        emailCommunicationsCheckBox = findViewById(R.id.signup_email_communications_agree);

        disclaimerCheckBox = findViewById(R.id.signup_disclaimer_agree);
        disclaimerView = findViewById(R.id.signup_disclaimer_view);
        // The label is HTML: the agree text followed by the underlined, coloured disclaimer title.
        // The whole view is the click target routed to onClick.
        disclaimerView.setText(Html.fromHtml(getString(R.string.i_agree) + " <u><font color=\"#4486FB\">" + getString(R.string.disclaimer_title) + "</font></u>"));
        disclaimerView.setOnClickListener(this);

        termsCheckBox = findViewById(R.id.signup_terms_and_conditions_agree);
        termsView = findViewById(R.id.signup_terms_and_conditions_view);
        termsView.setText(Html.fromHtml(getString(R.string.i_agree) + " <u><font color=\"#4486FB\">" + getString(R.string.terms_and_conditions_title) + "</font></u>"));
        termsView.setOnClickListener(this);

        nameField = findViewById(R.id.signup_name);
        emailField = findViewById(R.id.signup_email);
        passwordField = findViewById(R.id.signup_password);
        referralCodeField = findViewById(R.id.signup_referral_code);
        studentIdField = findViewById(R.id.signup_student_id);
        signupButton = findViewById(R.id.btn_signup);
        // The activity itself is the listener for the sign-up button and both agreement labels,
        // and onClick tells them apart by view identity.
        signupButton.setOnClickListener(this);

        // Read once here and captured by the auth-state listener below.
        Bundle intentExtras = getIntent().getExtras();

        try {
            Intent intent = getIntent();
            // Focus moves to the first field still empty. Email alone focuses the password,
            // password alone focuses the email, and both focus the name, because the later
            // requestFocus wins.
            if (intent.hasExtra("email")){
                emailField.setText(intent.getStringExtra("email"));
                passwordField.requestFocus();
            }
            if (intent.hasExtra("password")){
                passwordField.setText(intent.getStringExtra("password"));
                if (intent.hasExtra("email")) {
                    nameField.requestFocus();
                } else {
                    emailField.requestFocus();
                }
            }
        } catch (Exception ex){

        }

        proficiencyRow = findViewById(R.id.signup_proficiency_layout);
        proficiencySpinner = findViewById(R.id.signup_proficiency);
        ArrayAdapter<CharSequence> proficiencyAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.signup_english_proficiencies));
        proficiencySpinner.setAdapter(proficiencyAdapter);
        // Preselects the proficiency saved in SpeechState.userProfile when it has an "English
        // Proficiency" entry. The saved text is matched by the adapter against the array resource
        // entries.
        Map<String, Object> settings = SpeechState.userProfile;
        if (settings != null){
            if (settings.containsKey("English Proficiency")){
                String prof = SpeechState.userProfile.get("English Proficiency").toString();
                int spinnerPosition = proficiencyAdapter.getPosition(prof);
                proficiencySpinner.setSelection(spinnerPosition);
            }
        }


        nativeLanguageSpinner = findViewById(R.id.signup_native_language);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.signup_languages));
        nativeLanguageSpinner.setAdapter(adapter);
        nativeLanguageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The proficiency row is hidden when the chosen language reads "ENGLISH" in any
                // letter case and shown for every other choice.
                if (getNativeLanguageSpinner(SignupActivity.this).getSelectedItem().toString().equalsIgnoreCase("ENGLISH")){
                    getProficiencyRow(SignupActivity.this).setVisibility(View.GONE);
                } else {
                    getProficiencyRow(SignupActivity.this).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Invoked when registered and on each sign-in change. If this screen was opened with
        // back_pressed set to true and a user is signed in, that user is deleted and the shared
        // current user is cleared.
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                try {
                    if (intentExtras != null && intentExtras.getBoolean("back_pressed") && firebaseAuth.getCurrentUser() != null) {
                        // The deletion outcome is ignored; the completion listener does nothing.
                        firebaseAuth.getCurrentUser().delete().addOnCompleteListener(task -> {});
                        PlaneEnglish.currentUser = null;
                    }
                } catch (Exception ex){
                    // On any exception the screen starts a fresh copy of itself and finishes this
                    // instance.
                    ex.printStackTrace();
                    AppLogger.log("PE:SignupActivity", "Recovering from crash? Reloading main activity :c");
                    Intent intent = new Intent(getApplicationContext(), SignupActivity.class);
                    startActivity(intent);
                    SignupActivity.this.finish();
                }
            }
        };

        // Registering the listener makes FirebaseAuth call it once right away with the current
        // state.
        auth.addAuthStateListener(authStateListener);
    }

    @Override
    public void onStop(){
        super.onStop();
        // The null check only matters if onCreate never reached the point of assigning the
        // listener.
        if (authStateListener != null){
            auth.removeAuthStateListener(authStateListener);
        }
    }

    /**
     * Each static accessor returns the given instance's field directly. The anonymous listeners in
     * onClick and onCreate call them with SignupActivity.this, and a field read before onCreate
     * assigns it comes back null.
     */
    static CheckBox getDisclaimerCheckBox(SignupActivity signupActivity) {
        return signupActivity.disclaimerCheckBox;
    }

    static CheckBox getEmailCommunicationsCheckBox(SignupActivity signupActivity) {
        return signupActivity.emailCommunicationsCheckBox;
    }

    static CheckBox getTermsCheckBox(SignupActivity signupActivity) {
        return signupActivity.termsCheckBox;
    }

    /**
     * Returns the calendar created in onCreate, not a fresh time, which is why the stored creation
     * time is the screen's start time.
     */
    static Calendar getCalendar(SignupActivity signupActivity) {
        return signupActivity.calendar;
    }

    static Context getContext(SignupActivity signupActivity) {
        return signupActivity.context;
    }

    static CollectionReference getDevicesCollection(SignupActivity signupActivity) {
        return signupActivity.devicesCollection;
    }

    static FirebaseAuth getAuth(SignupActivity signupActivity) {
        return signupActivity.auth;
    }

    /**
     * Returns null until setAnalytics has run on the success path.
     */
    static FirebaseAnalytics getAnalytics(SignupActivity signupActivity) {
        return signupActivity.analytics;
    }

    static Spinner getNativeLanguageSpinner(SignupActivity signupActivity) {
        return signupActivity.nativeLanguageSpinner;
    }

    static Spinner getProficiencySpinner(SignupActivity signupActivity) {
        return signupActivity.proficiencySpinner;
    }

    static TableRow getProficiencyRow(SignupActivity signupActivity) {
        return signupActivity.proficiencyRow;
    }

    static EditText getReferralCodeField(SignupActivity signupActivity) {
        return signupActivity.referralCodeField;
    }

    static EditText getStudentIdField(SignupActivity signupActivity) {
        return signupActivity.studentIdField;
    }

    static CollectionReference getUsersCollection(SignupActivity signupActivity) {
        return signupActivity.usersCollection;
    }

    /**
     * Only the success path of onClick calls this, storing the instance that getAnalytics then
     * returns.
     */
    static void setAnalytics(SignupActivity signupActivity, FirebaseAnalytics analytics) {
        signupActivity.analytics = analytics;
    }
}
