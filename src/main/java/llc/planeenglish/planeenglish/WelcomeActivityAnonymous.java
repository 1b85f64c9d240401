/*
 * Runs a setup intro. With Play services available, it shows a welcome slide followed by
 * TtsSetupFragment, PermissionsFragment, KeyboardLanguageSetupFragment and TutorialSetupFragment,
 * in that order. Without them, it shows a single warning slide. Done saves the initial-setup flag
 * and opens SplashActivity with first_launch, but only when Play services are available. Back goes
 * to SignupActivity or LoginActivity according to the launching intent's "signup_page" extra.
 */
package llc.planeenglish.planeenglish;

import android.app.ActivityOptions;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.github.appintro.AppIntro;
import com.github.appintro.AppIntroFragment;
import com.github.appintro.model.SliderPage;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import app.fragments.PermissionsFragment;
import app.fragments.TtsSetupFragment;
import app.fragments.KeyboardLanguageSetupFragment;
import app.fragments.TutorialSetupFragment;

public class WelcomeActivityAnonymous extends AppIntro {

    final private String tag = "WelcomeActivity";

    /**
     * True once the slides have been added, so a later onStart does not add them again.
     */
    private boolean slidesAdded = false;

    /**
     * Returns true only for ConnectionResult.SUCCESS.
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

        // A true "signup_page" extra returns to SignupActivity with back_pressed set, and anything
        // else goes to LoginActivity. finish removes the intro.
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

        // Hiding skip forces the user through each slide to Done, and the system bars stay hidden.
        setSkipButtonEnabled(false);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        // Done is ignored without Play services, so the warning slide can only be left with back.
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

        // This early return means Play services are checked only on the first onStart. The slide
        // set chosen then stays even if availability changes.
        if (slidesAdded) {
            return;
        }
        slidesAdded = true;

        if (isPlayServicesAvailable()) {

            SliderPage welcomeScreen = new SliderPage();
            welcomeScreen.setTitle(getString(R.string.nav_welcome));
            welcomeScreen.setDescription(getString(R.string.welcome_message));
            welcomeScreen.setImageDrawable(R.mipmap.ic_launcher);
            welcomeScreen.setBackgroundColor(Color.parseColor("#4486FB"));
            addSlide(AppIntroFragment.newInstance(welcomeScreen));

            // Slides appear in the order they are added here.
            addSlide(new TtsSetupFragment());

            addSlide(new PermissionsFragment());

            addSlide(new KeyboardLanguageSetupFragment());

            addSlide(new TutorialSetupFragment());
        }
        else {
            // The warning slide is the only slide in this case, so Done is the sole forward
            // action, and it does nothing here.
            SliderPage welcomeScreen = new SliderPage();
            welcomeScreen.setTitle(getString(R.string.welcome_no_google_play_title));
            welcomeScreen.setDescription(getString(R.string.welcome_no_google_play_message));
            welcomeScreen.setImageDrawable(R.drawable.profile_background_strikethrough);
            welcomeScreen.setBackgroundColor(Color.parseColor("#4486FB"));
            addSlide(AppIntroFragment.newInstance(welcomeScreen));
        }
    }
}
