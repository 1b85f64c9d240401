/*
 * Runs the sign-up intro. On each onStart with Play services available, it requests the automatic
 * trial license. On the first such start, it adds a welcome slide, plus an
 * EmailVerificationFragment slide for unverified users. Without Play services, a single warning
 * slide is added instead. Done saves the initial-setup flag and opens SplashActivity with
 * first_launch, but only when Play services are present. Back returns to signup or login according
 * to the launching intent's "signup_page" extra.
 */
package llc.planeenglish.planeenglish;

import android.app.ActivityOptions;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.github.appintro.AppIntro;
import com.github.appintro.AppIntroFragment;
import com.github.appintro.model.SliderPage;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.auth.FirebaseAuth;

import llc.planeenglish.planeenglish.Data.LicenseManager;
import llc.planeenglish.planeenglish.Data.AppLogger;
import app.fragments.EmailVerificationFragment;
import app.licensing.License;
import app.generator.SpeechState;

public class WelcomeActivity extends AppIntro {

    final private String tag = "WelcomeActivity";

    /**
     * Keeps repeated onStart calls from adding the slides again.
     */
    private boolean slidesAdded = false;

    /**
     * Only ConnectionResult.SUCCESS counts. Missing, outdated or disabled services all give false.
     */
    private boolean isPlayServicesAvailable() {
        GoogleApiAvailability gaa = GoogleApiAvailability.getInstance();
        int resultCode = gaa.isGooglePlayServicesAvailable(this);

        if (resultCode == ConnectionResult.SUCCESS)
            return true;
        else {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        Bundle bundle = getIntent().getExtras();
        Intent intent;

        // Goes to SignupActivity, flagged with back_pressed, only when the "signup_page" extra is
        // true. Missing extras lead to LoginActivity. finish drops the intro from the back stack.
        if (bundle != null && bundle.getBoolean("signup_page")) {
            intent = new Intent(this, SignupActivity.class);
            intent.putExtra("back_pressed", true);
        } else {
            intent = new Intent(this, LoginActivity.class);
        }

        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With skip hidden, the user has to reach the done step. The flags keep the intro
        // full-screen and immersive.
        setSkipButtonEnabled(false);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        // Without Play services, Done does nothing, so the user stays on the warning slide.
        if (isPlayServicesAvailable()) {
            SharedPreferences preferences = getSharedPreferences(
                    getString(R.string.PE_PREFERENCES), MODE_PRIVATE);
            SharedPreferences.Editor preferenceEditor = preferences.edit();
            preferenceEditor.putBoolean(getString(R.string.PREF_INITIAL_SETUP_COMPLETE), true);
            preferenceEditor.apply();

            ActivityOptions options =
                    ActivityOptions.makeCustomAnimation(this,
                            R.anim.slide_in_down, R.anim.slide_out_down);
            Intent intent = new Intent(this, SplashActivity.class);
            intent.putExtra("first_launch", true);
            startActivity(intent, options.toBundle());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (isPlayServicesAvailable()) {
            try {
                // Creates the shared store lazily if nothing else has set it yet.
                if (PlaneEnglish.userDataStore == null)
                    PlaneEnglish.userDataStore = LicenseManager.getInstance(this);

                // Runs on every onStart with Play services, not just the first. The result is only
                // logged through the handler. Any thrown exception is printed, and slide setup
                // still continues.
                PlaneEnglish.userDataStore.redeemLicense("pe_subscription_trial",
                        null,
                        "pe_subscription_trial",
                        License.ActivationMethod.AUTO.toString(),
                        new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                Bundle resultData = msg.getData();
                                if (resultData.getBoolean("success")) {
                                    AppLogger.log(tag, String.format("Activated trial license: %s",
                                            ((License) resultData.getSerializable("license")).name));
                                } else {
                                    AppLogger.log(tag, "Failed to activate trial license.");
                                }
                            }
                        });
            }
            catch (Exception ee) {
                ee.printStackTrace();
            }

            // Only the slide setup is guarded. The trial request above is not.
            if (!slidesAdded) {
            slidesAdded = true;
            SliderPage welcomeScreen = new SliderPage();
            welcomeScreen.setTitle(getString(R.string.nav_welcome));
            welcomeScreen.setDescription(getString(R.string.welcome_message_signup));
            welcomeScreen.setImageDrawable(R.mipmap.ic_launcher);
            welcomeScreen.setBackgroundColor(Color.parseColor("#4486FB"));
            addSlide(AppIntroFragment.newInstance(welcomeScreen));

            FirebaseAuth mAuth = FirebaseAuth.getInstance();
            // The verification slide is added only for a signed-in, non-anonymous, unverified
            // user whose userProfile has no "Source" or has "PlaneEnglish" as the Source.
            if (mAuth.getCurrentUser() != null && !mAuth.getCurrentUser().isAnonymous()
                    && !mAuth.getCurrentUser().isEmailVerified() &&
                    (SpeechState.userProfile == null || !SpeechState.userProfile.containsKey("Source") ||
                            SpeechState.userProfile.get("Source").toString().equals("PlaneEnglish"))){
                addSlide(new EmailVerificationFragment());
            }
            }
        }
        else if (!slidesAdded) {
            slidesAdded = true;
            SliderPage welcomeScreen = new SliderPage();
            welcomeScreen.setTitle(getString(R.string.welcome_no_google_play_title));
            welcomeScreen.setDescription(getString(R.string.welcome_no_google_play_message));
            welcomeScreen.setImageDrawable(R.drawable.profile_background_strikethrough);
            welcomeScreen.setBackgroundColor(Color.parseColor("#4486FB"));
            addSlide(AppIntroFragment.newInstance(welcomeScreen));
        }
    }
}
