/*
 * Shows a setup message with a button that opens the system's language and input settings screen.
 * If that screen cannot be launched, the message switches to an alternate text and the button is
 * hidden. onCreateView inflates the layout, and onActivityCreated then looks up views in it and
 * wires the button.
 */
package app.fragments;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import llc.planeenglish.planeenglish.R;

public class KeyboardLanguageSetupFragment extends Fragment {

    private TextView messageView;
    private Button openSettingsButton;
    private LinearLayout mainLayout;

    public KeyboardLanguageSetupFragment() {
        // Required empty public constructor
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mainLayout = getView().findViewById(R.id.main);
        messageView = getView().findViewById(R.id.welcome_keyboard_language_setup_message);

        openSettingsButton = getView().findViewById(R.id.welcome_keyboard_language_setup_open_settings);
        openSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent();
                    // The settings activity is named explicitly by package and class, so the
                    // launch fails on devices that do not have it. The catch below handles that
                    // case by showing the alternate message.
                    intent.setComponent(new ComponentName(
                            "com.android.settings",
                            "com.android.settings.Settings$LanguageAndInputSettingsActivity"));
                    startActivity(intent);
                } catch (Exception e) {
                    messageView.setText(getString(R.string.welcome_keyboard_language_setup_message_alternate));
                    // INVISIBLE rather than GONE keeps the button's space in the layout, so the
                    // message does not move.
                    openSettingsButton.setVisibility(View.INVISIBLE);
                }
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_keyboard_language_setup, container, false);
    }
}
