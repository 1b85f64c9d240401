/*
 * Signs a user in either with email and password through Firebase Authentication or through a
 * MOTAR browser sign-on, then moves on to the splash or welcome screen. The MOTAR path runs as a
 * chain: the MOTAR button saves a random state and opens the sign-in page, and the redirect
 * relaunches this activity with a code. Four Handlers then pass results along in turn (code
 * exchange, profile fetch, Firebase custom token, user existence check), and each one starts the
 * next step on success. The handlers share the progress HUD, the Firestore collections and the
 * TokenManager set up in onCreate, so onCreate must have run before any of them fires. A spinner
 * switches the screen between the email form and the MOTAR button.
 */
package llc.planeenglish.planeenglish;

import android.app.ActivityOptions;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import io.github.rupinderjeet.kprogresshud.KProgressHUD;

import llc.planeenglish.planeenglish.Data.FileObjectStore;
import llc.planeenglish.planeenglish.Data.UserManager;
import llc.planeenglish.planeenglish.Data.AppLogger;
import llc.planeenglish.planeenglish.Data.TokenManager;

import app.generator.SpeechState;

/**
 * Serves as the click listener for the login, sign-up and forgot-password views; the MOTAR button
 * and the login image have their own listeners.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    // View elements.
    private Spinner loginWithSpinner;
    private Button loginButton;
    private Button motarLoginButton;
    private EditText emailInput;
    private EditText passwordInput;
    private TextView signupButton;
    private TextView forgotPasswordButton;
    private TextInputLayout emailLayout;
    private TextInputLayout passwordLayout;
    private RelativeLayout loginContainer;
    /**
     * Built in onCreate with setCancellable(false), so the user cannot dismiss it. It is shown
     * when a redirect passes the state check, and the handlers below dismiss it before showing an
     * error or opening the welcome screen.
     */
    private KProgressHUD progressHud;

    // Firebase user authentication object
    private FirebaseAuth auth;
    /**
     * Reassigned on each successful email sign-in just before the "login" event is logged.
     */
    private FirebaseAnalytics analytics;
    private FirebaseFirestore firestore;
    /**
     * Set in onCreate to the Firestore "users" and "devices" collections. signupHandler writes a
     * new user's profile under the Firebase uid and a device record under the Android ID.
     */
    private CollectionReference usersCollection;
    private CollectionReference devicesCollection;
    /**
     * Obtained once in onCreate through TokenManager.getInstance. It makes the code exchange,
     * profile and token requests for the first three handlers.
     */
    private TokenManager motarClient;

    // Image
    private ImageView loginImage;

    // Context.
    private Context context;

    // To get the current date.
    private Calendar calendar;

        // Handler for the response from the code exchange request.
        private Handler codeExchangeHandler = new Handler() {
            // Created with the no-argument Handler constructor while the activity is built on the
            // main thread, so its messages arrive on the UI thread and can touch views directly.
            // Each handler reads a boolean "success" from the message data. Bundle.getBoolean
            // returns false when the key is absent, so a message without that key counts as a
            // failure.
            @Override
            public void handleMessage(Message msg) {
                final Bundle bundle = msg.getData();

                // Fetch the user's id next...
                if (bundle.getBoolean("success")) {
                    // The access token is read from motarClient, not from this message, and the
                    // profile result is sent on to userIdHandler.
                    motarClient.fetchProfile(motarClient.getAccessToken(), userIdHandler);
                } else {
                    // On failure the spinner is hidden first. The snackbar then shows the reported
                    // "error" text through the auth_failed_reason format, or the generic
                    // auth_failed text when no error string came back. The handlers below repeat
                    // this pattern.
                    if (progressHud != null && progressHud.isShowing()) {
                        progressHud.dismiss();
                    }
                    if (bundle.containsKey("error") && bundle.getString("error") != null) {
                        Snackbar.make(loginContainer, String.format(getString(R.string.auth_failed_reason), bundle.getString("error")), Snackbar.LENGTH_LONG).show();
                    } else {
                        Snackbar.make(loginContainer, getString(R.string.auth_failed), Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        };

        private Handler userIdHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                final Bundle bundle = msg.getData();
                if (bundle.getBoolean("success")) {
                    final String userId = bundle.getString("userId");
                    // nameUUIDFromBytes builds a name-based (MD5, version 3) UUID, so the same
                    // userId always gives the same vendorId on every sign-in and every device.
                    UUID vendorId = UUID.nameUUIDFromBytes(userId.getBytes());

                    // Request a token for Firebase.
                    motarClient.fetchAuthToken(userId, vendorId, tokenSignInHandler);
                } else {
                    if (progressHud != null && progressHud.isShowing()) {
                        progressHud.dismiss();
                    }
                    if (bundle.containsKey("error") && bundle.getString("error") != null) {
                        Snackbar.make(loginContainer, String.format(getString(R.string.auth_failed_reason), bundle.getString("error")), Snackbar.LENGTH_LONG).show();
                    } else {
                        Snackbar.make(loginContainer, getString(R.string.auth_failed), Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        };

        private Handler tokenSignInHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                final Bundle bundle = msg.getData();
                if (bundle.getBoolean("success")) {
                    final String token = bundle.getString("token");
                    // Signing in with the custom token turns the MOTAR account into a Firebase
                    // user. The resulting uid keys both the existence check and the users
                    // document.
                    auth.signInWithCustomToken(token)
                            .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                                @Override
                                public void onComplete(@NonNull Task<AuthResult> task) {
                                    if (task.isSuccessful()) {
                                        Log.d("PE:LoginActivity", "signInWithCustomToken:success");
                                        PlaneEnglish.currentUser = auth.getCurrentUser();

                                        // courseStore is created here if nothing has set it yet,
                                        // so checkUserExists always has an instance to call.
                                        if (PlaneEnglish.courseStore == null) {
                                            PlaneEnglish.courseStore = UserManager.getInstance(context);
                                        }

                                        // Create a new user for this info source.
                                        PlaneEnglish.courseStore.checkUserExists(PlaneEnglish.currentUser.getUid(), signupHandler);

                                    } else {
                                        if (progressHud != null && progressHud.isShowing()) {
                                            progressHud.dismiss();
                                        }
                                        Snackbar.make(loginContainer, String.format(getString(R.string.auth_failed_reason), task.getException()), Snackbar.LENGTH_LONG).show();
                                    }
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    // A failed task calls both this listener and the complete
                                    // listener above. This one only posts a snackbar and leaves
                                    // the HUD to the complete listener.
                                    Snackbar.make(loginContainer, String.format(getString(R.string.auth_failed_reason), e), Snackbar.LENGTH_LONG).show();
                                }
                            });
                } else {
                    if (progressHud != null && progressHud.isShowing()) {
                        progressHud.dismiss();
                    }
                    if (bundle.containsKey("error") && bundle.getString("error") != null) {
                        Snackbar.make(loginContainer, String.format(getString(R.string.auth_failed_reason), bundle.getString("error")), Snackbar.LENGTH_LONG).show();
                    } else {
                        Snackbar.make(loginContainer, getString(R.string.auth_failed), Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        };

        private Handler signupHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // This is the last step of the MOTAR chain and receives the result of
                // checkUserExists. On success it builds the profile in SpeechState.userProfile,
                // stores it, and opens WelcomeActivity.
                final Bundle bundle = msg.getData();

                if (bundle.getBoolean("success")) {

                    // The profile is rebuilt from scratch on every success, so for an existing
                    // user the locally saved copy holds only the Source and MOTAR ID entries.
                    SpeechState.userProfile = new HashMap<>();
                    SpeechState.userProfile.put("Source", "MOTAR");
                    SpeechState.userProfile.put("MOTAR ID", bundle.getString("userId"));

                    // Only a user that checkUserExists reports as new gets the full profile and
                    // the two Firestore writes; an existing user skips both documents.
                    if (!bundle.getBoolean("user_exists")) {
                        Map deviceData = new HashMap();
                        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                        SpeechState.userProfile.put("User Banned", false);
                        SpeechState.userProfile.put("Enable Debug Features", false);
                        SpeechState.userProfile.put("Device ID", androidId);
                        SpeechState.userProfile.put("Logged In Device", androidId);
                        deviceData.put("Device Banned", false);
                        // The time comes from the Calendar created in onCreate, so it records when
                        // this screen was created, not when this message arrived.
                        SpeechState.userProfile.put("Account Creation Time", calendar.getTime());
                        SpeechState.userProfile.put("Platform", "Android");

                        // Neither set call is awaited, and the activity moves on to the welcome
                        // screen at once. Because the devices document is keyed by the Android ID,
                        // every new account on the same device writes to the same entry.
                        usersCollection.document(PlaneEnglish.currentUser.getUid()).set(SpeechState.userProfile);
                        devicesCollection.document(androidId).set(deviceData);
                    }

                    try {
                        // A failure to save the local copy is only logged; the flow still
                        // dismisses the HUD and continues to the welcome screen.
                        FileObjectStore.writeObject(context, getString(R.string.PREF_USER_INFO_KEY), SpeechState.userProfile);
                    } catch (Exception e) {
                        Log.e("PE:LoginActivity", "Failed to save user info", e);
                    }

                    if (progressHud != null && progressHud.isShowing()) {
                        progressHud.dismiss();
                    }

                    // "signup_page" is set to true on this path for new and returning MOTAR users
                    // alike.
                    Intent intent = new Intent(context, WelcomeActivity.class);
                    intent.putExtra("signup_page", true);

                    ActivityOptions activityOptions =
                            ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_up, R.anim.slide_out_up);
                    startActivity(intent, activityOptions.toBundle());
                } else {
                    if (progressHud != null && progressHud.isShowing()) {
                        progressHud.dismiss();
                    }
                    if (bundle.containsKey("error") && bundle.getString("error") != null) {
                        Snackbar.make(loginContainer, String.format(getString(R.string.auth_failed_reason), bundle.getString("error")), Snackbar.LENGTH_LONG).show();
                    } else {
                        Snackbar.make(loginContainer, getString(R.string.auth_failed), Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        };

    /**
     * Email validation.
     */
    public static boolean isValidEmail(CharSequence target) {
        // TextUtils.isEmpty treats null and "" alike, so both return false before the pattern
        // runs. matches() then requires the whole text to fit Patterns.EMAIL_ADDRESS, not just
        // part of it; for example "abc" fails because it has no "@".
        if (TextUtils.isEmpty(target)) {
            return false;
        }
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    @Override
    public void onClick(final View view) {

        // Both fields are read on every click, because the sign-up branch forwards whatever has
        // been typed.
        String email = emailInput.getText().toString();
        String password = passwordInput.getText().toString();

        if (view.equals(loginButton)) {
            // If either field is empty, the user gets a snackbar and no sign-in request is sent.
            if (email == null || password == null || email.isEmpty() || password.isEmpty()) {

                Snackbar.make(view,
                        R.string.login_missing_info,
                        Snackbar.LENGTH_LONG).show();
            } else {

                // Passing the activity as the first argument scopes the listener to it. The Tasks
                // API removes the listener when the activity stops, so a late result cannot start
                // SplashActivity from a stopped screen.
                auth.signInWithEmailAndPassword(email, password)
                        .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                // If sign in fails, display a message to the user.
                                AppLogger.log("PE:LoginActivity", "signInWithEmail:onComplete:" + task.isSuccessful());

                                // A failed sign-in logs its exception, but the user sees only the
                                // generic auth_failed text.
                                if (!task.isSuccessful()) {
                                    Log.w("PE:LoginActivity", String.format("signInWithEmail:failed -- %s", task.getException()));
                                    Snackbar.make(view, R.string.auth_failed,
                                            Snackbar.LENGTH_LONG).show();
                                } else {

                                    // Hide the keyboard if it's active.
                                    try {
                                        // getCurrentFocus returns null when no view has focus; in
                                        // that case there is no window token to pass and nothing
                                        // is hidden.
                                        View inputView = getCurrentFocus();

                                        if (inputView != null) {
                                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Log the event to analytics
                                    try {
                                        // Exceptions from analytics are caught and printed, so
                                        // they cannot block the move to the splash screen.
                                        analytics = FirebaseAnalytics.getInstance(context);
                                        Bundle analytics_bundle = new Bundle();
                                        analytics.logEvent("login", analytics_bundle);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Email sign-in only sets currentUser here. Unlike the MOTAR
                                    // path, it neither checks Firestore nor saves a profile before
                                    // SplashActivity starts.
                                    PlaneEnglish.currentUser = task.getResult().getUser();
                                    AppLogger.log("PE:LoginActivity", "Sign-in successful...");

                                    Intent splashScreen = new Intent(context, SplashActivity.class);
                                    ActivityOptions activityOptions =
                                            ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_up, R.anim.slide_out_up);
                                    startActivity(splashScreen, activityOptions.toBundle());

                                }
                            }
                        });
            }
        } else if (view.equals(signupButton)) {
            Intent signupScreen = new Intent(this, SignupActivity.class);

            // Only non-empty values are passed, so SignupActivity gets no "email" or "password"
            // extra for a field left blank.
            if (email != null && !email.isEmpty()) {
                signupScreen.putExtra("email", email);
            }

            if (password != null && !password.isEmpty()) {
                signupScreen.putExtra("password", password);
            }

            startActivity(signupScreen, ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_left, R.anim.slide_out_left).toBundle());
        } else if (view.equals(forgotPasswordButton)) {
            // The dialog and its input view are built anew on each tap, so no text carries over
            // from an earlier attempt.
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);

            View feedbackView = getLayoutInflater().inflate(R.layout.forgot_password_dialog, null);
            final EditText feedbackInput = (EditText) feedbackView.findViewById(R.id.feedback_content);
            feedbackInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

            // Set the custom layout as alert dialog view
            builder.setView(feedbackView);
            builder.setCancelable(true);

            // Set the dialog title
            String titleHtml = "<font color=\"#4486FB\">" + getString(R.string.signup_forgot_password_dialog_title) + "</font>";
            builder.setTitle(Html.fromHtml(titleHtml));

            builder.setMessage(getString(R.string.signup_forgot_password_dialog_message));

            // Send a password reset email to the entered address
            builder.setPositiveButton(getString(R.string.dialog_send), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Only an address that passes isValidEmail is sent, and a toast then reports
                    // the outcome. Any other entry is dropped without a message, and the dialog
                    // still closes, because the positive button dismisses it.
                    if (feedbackInput.getText() != null && !feedbackInput.getText().toString().isEmpty() && isValidEmail(feedbackInput.getText().toString())) {
                        auth.sendPasswordResetEmail(feedbackInput.getText().toString())
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(Task<Void> task) {
                                        if (task.isSuccessful()) {
                                            Toast.makeText(context, getString(R.string.signup_forgot_password_dialog_success), Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(context, getString(R.string.signup_forgot_password_dialog_failure), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                    }
                }
            });

            Dialog feedbackDialog = builder.create();
            // getWindow has a window to return once create has run, so the rounded background is
            // set between create and show.
            feedbackDialog.getWindow().setBackgroundDrawable(context.getDrawable(R.drawable.rounded_rectangle));
            feedbackDialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // setContentView must come before any findViewById call. loginContainer is looked up early
        // because the redirect handling below can show snackbars on it before the other views are
        // bound.
        setContentView(R.layout.activity_login);
        loginContainer = (RelativeLayout)findViewById(R.id.login_container);
        context = this;

        // Get the date for form submission
        calendar = Calendar.getInstance();

        // Initialize Firebase user authentication object
        auth = FirebaseAuth.getInstance();
        firestore = FirebaseFirestore.getInstance();
        usersCollection = firestore.collection("users");
        devicesCollection = firestore.collection("devices");
        motarClient = TokenManager.getInstance(context);

        // The HUD is only configured here; it becomes visible when a redirect passes the state
        // check.
        progressHud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.data_loading_message))
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);

        // Check if the intent includes deep-linked data
        Intent intent = getIntent();
        // A MOTAR redirect arrives as an ACTION_VIEW intent whose data contains the configured
        // redirect URI; any other launch skips this block.
        if (intent != null && intent.getAction() != null && intent.getData() != null) {
            if (intent.getAction().equals(Intent.ACTION_VIEW)) {
                if (intent.getData().toString().contains(getString(R.string.PREF_MOTAR_REDIRECT_URI))) {
                    try {
                        final String state = intent.getData().getQueryParameter("state");
                        final String error = intent.getData().getQueryParameter("error");
                        final String code = intent.getData().getQueryParameter("code");

                        // An "error" parameter takes priority over the code: a message containing
                        // "User cancelled request" is passed over silently, and any other is
                        // shown. With no error, the code is exchanged only when the returned state
                        // equals the value saved by the MOTAR button. A different state, or no
                        // saved state, gives the generic failure.
                        if (error != null) {
                            if (!error.contains("User cancelled request")) {
                                Snackbar.make(loginContainer, String.format(getString(R.string.auth_failed_reason), error), Snackbar.LENGTH_LONG).show();
                            }
                        } else if (state.equals(getSharedPreferences(getString(R.string.PE_PREFERENCES), MODE_PRIVATE).getString(getString(R.string.PREF_MOTAR_STATE_KEY), null))) {
                            progressHud.show();
                            // Starts the handler chain; the HUD stays up until one of the handlers
                            // dismisses it.
                            motarClient.requestTokens(code, null, false, codeExchangeHandler);
                        } else {
                            Snackbar.make(loginContainer, getString(R.string.auth_failed), Snackbar.LENGTH_LONG).show();
                        }

                    } catch (Exception e) {
                        // Any exception raised while reading or comparing the parameters ends up
                        // here, such as a null state parameter reaching state.equals, and its
                        // message is shown.
                        Snackbar.make(loginContainer, String.format(getString(R.string.auth_failed_reason), e.getMessage()), Snackbar.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
            }
        }

        emailInput = (EditText) findViewById(R.id.input_email);
        passwordInput = (EditText) findViewById(R.id.input_password);
        signupButton = (TextView) findViewById(R.id.btn_signup);
        forgotPasswordButton = (TextView) findViewById(R.id.btn_forgot_password);
        loginButton = (Button) findViewById(R.id.btn_login);
        motarLoginButton = (Button) findViewById(R.id.login_with_motar);

        // Only swaps the pressed and normal backgrounds. Returning false leaves the event
        // unconsumed, so the click listener still runs.
        motarLoginButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        motarLoginButton.setBackground(getDrawable(R.drawable.motar_login_background_press));
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        motarLoginButton.setBackground(getDrawable(R.drawable.motar_login_background));
                        break;
                    }
                }
                return false;
            }
        });

        motarLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A new state for each sign-on; the redirect is taken only with this state
                    String state = UUID.randomUUID().toString();
                    // The new state is saved with apply() before the browser opens. Each tap
                    // replaces the saved value, so the check in onCreate accepts only the state
                    // from the latest tap.
                    getSharedPreferences(getString(R.string.PE_PREFERENCES), MODE_PRIVATE).edit().putString(getString(R.string.PREF_MOTAR_STATE_KEY), state).apply();
                    String integrationPath = String.format(getString(R.string.PREF_MOTAR_SIGN_IN_URL),
                            getString(R.string.PREF_MOTAR_CLIENT_ID),
                            getString(R.string.PREF_MOTAR_REDIRECT_URI), state);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The address is the environment URL from motarClient, a "/" and the filled
                    // sign-in template, so a base "B" and a path "P" give "B/P".
                    intent.setData(Uri.parse(String.format("%s/%s", motarClient.getEnvironmentUrl(), integrationPath)));
                    startActivity(intent);
                } catch (Exception e) {
                    // A failure here, such as no app being able to open the link, is logged and
                    // also shown to the user.
                    Log.e("PE:LoginActivity", "Failed to open sign-in page", e);
                    Snackbar.make(loginContainer, String.format(getString(R.string.auth_failed_reason), e.getMessage()), Snackbar.LENGTH_LONG).show();
                }
            }
        });

        loginImage = (ImageView)findViewById(R.id.login_image);
        loginImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Shows the device's Android ID, the same value signupHandler stores as "Device
                // ID" for a new user.
                Toast.makeText(context, Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID), Toast.LENGTH_LONG).show();
                return true;
            }
        });

        emailLayout = (TextInputLayout)findViewById(R.id.login_email_layout);
        passwordLayout = (TextInputLayout)findViewById(R.id.login_password_layout);

        forgotPasswordButton.setOnClickListener(this);
        signupButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);

        loginWithSpinner = (Spinner)findViewById(R.id.login_with);
        ArrayAdapter<String> loginWithAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.settings_login_with_options));
        loginWithSpinner.setAdapter(loginWithAdapter);
        loginWithSpinner.setSelection(0);
        loginWithSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                // Only the option text "MOTAR" hides the email form and shows the MOTAR button
                // alone. Any other text falls to default, which shows the form and hides the MOTAR
                // button. Writing default first does not change which case matches.
                String selection = loginWithAdapter.getItem(loginWithSpinner.getSelectedItemPosition());
                switch (selection) {
                    default:
                        emailLayout.setVisibility(View.VISIBLE);
                        passwordLayout.setVisibility(View.VISIBLE);
                        loginButton.setVisibility(View.VISIBLE);
                        signupButton.setVisibility(View.VISIBLE);
                        forgotPasswordButton.setVisibility(View.VISIBLE);
                        motarLoginButton.setVisibility(View.GONE);
                        break;

                    case "MOTAR":
                        emailLayout.setVisibility(View.GONE);
                        passwordLayout.setVisibility(View.GONE);
                        loginButton.setVisibility(View.GONE);
                        signupButton.setVisibility(View.GONE);
                        forgotPasswordButton.setVisibility(View.GONE);
                        motarLoginButton.setVisibility(View.VISIBLE);
                        break;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
