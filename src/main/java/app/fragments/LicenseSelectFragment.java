package app.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.github.appintro.SlidePolicy;
import com.google.android.material.snackbar.Snackbar;

import llc.planeenglish.planeenglish.R;

/**
 * A class that represents the license select portion of the setup menu.
 * 
 * Implements on sliding slide and check if user should be allowed to move to next fragment.
 */
public class LicenseSelectFragment extends Fragment implements SlidePolicy {
    private RadioGroup licenseOptions;
    private Handler handler;

    public LicenseSelectFragment(Handler h) {
        this.handler = h;
    }

    /**
     * Check to see if one of the license choices has been selected.
     */
    @Override
    public boolean isPolicyRespected() {
        // RadioGroup returns -1 when no button is checked, so the slide blocks until one choice is
        // made. licenseOptions is set in onCreateView, so this must not run before the view
        // exists.
        return licenseOptions.getCheckedRadioButtonId() != -1;
    }

    /**
     * Implements method to create view for fragment.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        View view = inflater.inflate(
                R.layout.fragment_license_setup_select, container, false
        );
        licenseOptions = view.findViewById(R.id.license_select_options);
        return view;
    }

    /**
     * Set on check listener to detect when selection has changed.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Set again on every resume. Setting it replaces the previous listener, so only one is
        // active at a time.
        licenseOptions.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Message m = handler.obtainMessage();
                Bundle b = new Bundle();
                // Keyed by the preference-key string so the receiver reads the same key. The value
                // can be -1 if the group is cleared.
                b.putInt(getString(R.string.PREF_LICENSE_SELECT_CHOICE), group.getCheckedRadioButtonId());
                m.setData(b);
                handler.sendMessage(m);
            }
        });
    }

    /**
     * Show snackbar error to inform user of invalid choice.
     */
    @Override
    public void onUserIllegallyRequestedNextPage() {
        Snackbar.make(
                licenseOptions,
                getString(R.string.license_setup_select_invalid_choice),
                Snackbar.LENGTH_LONG
        ).show();
    }
}
