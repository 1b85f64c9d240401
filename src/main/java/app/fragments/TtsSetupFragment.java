/*
 * Blocks the setup slide until a text-to-speech engine reports that its voice data is present.
 * When the view is created, and again on resume after the user visits the store, it checks whether
 * the Google TTS package is installed and, if so, asks the engine to check its data. The answer
 * arrives in onActivityResult, which either marks TTS as installed or opens the data install
 * screen. ttsInstalled is the only value the slide policy reads.
 */
package app.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.appintro.SlidePolicy;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import llc.planeenglish.planeenglish.R;

public class TtsSetupFragment extends Fragment implements SlidePolicy {

    private LinearLayout mainLayout;
    private TextView ttsStatusText;
    private Button ttsButton;

    // Used to check if TTS is properly installed
    private boolean ttsInstalled;

    // Set when the user leaves through the button, so the check runs again on return
    private boolean recheckOnResume;

    public TtsSetupFragment() {
        // Required empty public constructor
    }

    @Override
    public boolean isPolicyRespected() {
        return ttsInstalled;
    }

    /**
     * Walks every installed application and compares package names, so it returns true only for an
     * exact match.
     */
    public boolean isPackageInstalled(String packagename) {
        PackageManager pm = getContext().getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);

        for (ApplicationInfo packageInfo : packages) {
            if(packageInfo.packageName.equals(packagename)) return true;
        }
        return false;
    }
    @Override
    public void onUserIllegallyRequestedNextPage() {
        Snackbar.make(ttsButton, getString(R.string.welcome_incomplete_tts), Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 1 matches the one passed to startActivityForResult in checkTtsData.
        if (requestCode == 1) {

            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {

                ttsButton.setVisibility(View.INVISIBLE);
                ttsStatusText.setText(getString(R.string.welcome_tts_installed));
                ttsInstalled = true;

            } else {

                // When voice data is missing, the engine's install screen is opened. A failure to
                // start it is ignored, and ttsInstalled stays false.
                try {

                    Intent installIntent = new Intent();
                    installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    startActivity(installIntent);

                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tts_setup, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mainLayout = getView().findViewById(R.id.main);

        ttsButton = getView().findViewById(R.id.welcome_getTTS);
        ttsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before leaving, so onResume runs the check again when the user returns from
                // the store.
                recheckOnResume = true;
                try {
                    // The market: link opens the store app. When no app handles it, the same page
                    // is opened by its web address.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.google.android.tts")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.tts")));
                }
            }
        });

        ttsStatusText = getView().findViewById(R.id.welcome_tts_message);

        checkTtsData();
    }

    private void checkTtsData() {
        try {

            // When the package is absent, no check is started and ttsInstalled stays false. The
            // slide then stays blocked until a later resume check succeeds.
            if (isPackageInstalled("com.google.android.tts")) {
                Intent checkIntent = new Intent();
                checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                startActivityForResult(checkIntent, 1);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before the check, so each store visit triggers exactly one recheck.
        // No recheck runs once TTS is confirmed.
        if (recheckOnResume && !ttsInstalled) {
            recheckOnResume = false;
            checkTtsData();
        }
    }
}
