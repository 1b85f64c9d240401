/*
 * Runs a slide-based setup flow with a welcome slide followed by either an institution setup slide
 * or a license selection slide and a finalize slide. The intent's "type" extra picks the path.
 * Choosing a license sends a message to the handler, which tells the finalize fragment which
 * layout to show. Done and Skip both mark content as updating and open SplashActivity with a
 * slide-down animation.
 */
package llc.planeenglish.planeenglish;

import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.fragment.app.Fragment;

import com.github.appintro.AppIntro;
import com.github.appintro.AppIntroFragment;
import com.github.appintro.model.SliderPage;

import app.fragments.LicenseSelectFragment;
import app.fragments.LicenseSetupFinalizeFragment;
import app.fragments.LicenseSetupFragment;

public class LicenseSetupActivity extends AppIntro {

    private final String tag = "LicenseSetupActivity";
    private LicenseSetupFragment institutionSlide;
    private LicenseSelectFragment licenseSlide;
    private LicenseSetupFinalizeFragment licenseFragment;
    /**
     * onStart runs again every time the activity returns to the foreground, so this flag keeps the
     * slides from being added twice.
     */
    private boolean slidesAdded = false;

    /**
     * Receives the license choice from the selection slide. The choice is read from the message
     * bundle under the PREF_LICENSE_SELECT_CHOICE key and is 0 when absent.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            Bundle data = message.getData();
            int choice = data.getInt(getString(R.string.PREF_LICENSE_SELECT_CHOICE));
            licenseFragment.showLayoutForOption(choice);
        }
    };


    @Override // animates the transition back
    public void onBackPressed() {
        super.onBackPressed();
        // Applied after super so the slide-down animation is used for this finish.
        this.overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the skip button, which leads through onSkipPressed to the same finish as Done.
        this.setSkipButtonEnabled(true);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        // Content is marked as updating before the splash screen starts.
        PlaneEnglish.contentManager.markUpdating();
        ActivityOptions options = ActivityOptions.makeCustomAnimation(this, R.anim.slide_in_down, R.anim.slide_out_down);
        Bundle extras = new Bundle();
        Intent intent = new Intent(this, SplashActivity.class);
        intent.putExtras(extras);
        // Starts the splash screen with the custom animation and an empty extras bundle. This
        // activity is not finished here.
        startActivity(intent ,options.toBundle());

    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        // Skip runs the library's own handling first, then the same path as Done.
        onDonePressed(currentFragment);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (slidesAdded) {
            return;
        }
        slidesAdded = true;
        SliderPage setupPage = new SliderPage();
        setupPage.setImageDrawable(R.drawable.setup_license_welcome);
        setupPage.setBackgroundColor(Color.parseColor("#4486FB"));

        // Only a "type" extra equal to "institution" picks the institution path. A missing intent,
        // a missing extra or any other value falls to the license path.
        if(this.getIntent() != null && this.getIntent().hasExtra("type") && (this.getIntent().getStringExtra("type").equals("institution"))) { // INSTITUTION
            setupPage.setTitle(getString(R.string.institution_setup_title));
            setupPage.setDescription(getString(R.string.institution_setup_description));
            addSlide(AppIntroFragment.newInstance(setupPage));
            institutionSlide = new LicenseSetupFragment();
            addSlide(institutionSlide);

        } else { // LICENSE
            setupPage.setTitle(getString(R.string.license_setup_title));
            setupPage.setDescription(getString(R.string.license_setup_description));
            addSlide(AppIntroFragment.newInstance(setupPage));
            // The selection slide gets the handler so that its choice reaches licenseFragment.
            licenseSlide = new LicenseSelectFragment(handler);
            licenseFragment = new LicenseSetupFinalizeFragment();
            addSlide(licenseSlide);
            addSlide(licenseFragment);
        }

    }

}
