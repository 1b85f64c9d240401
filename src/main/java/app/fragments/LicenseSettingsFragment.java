/*
 * Shows the user's current licenses in a list, or a text saying there are none, plus a floating
 * button for adding one. The button's click checks the current user. With no user or an anonymous
 * one, a dialog's positive button opens the login screen. Otherwise one of two subscription
 * screens opens, chosen from two stored preference flags. The context field comes from the second
 * constructor or from onAttach, and onCreateView must run before onClick because it sets the
 * preferences that onClick reads.
 */
package app.fragments;

import android.app.ActivityOptions;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import llc.planeenglish.planeenglish.Adapters.SubscriptionAdapter2;
import llc.planeenglish.planeenglish.LoginActivity;
import llc.planeenglish.planeenglish.OldSubscriptionsActivity;
import llc.planeenglish.planeenglish.PlaneEnglish;
import llc.planeenglish.planeenglish.R;
import llc.planeenglish.planeenglish.SubscriptionsActivity;

/**
 * License Settings fragment
 */
public class LicenseSettingsFragment extends Fragment implements View.OnClickListener {
    private ListView licensesList;
    private TextView noSubscriptionsText;
    private FloatingActionButton addLicenseButton;

    /**
     * Built in onCreateView with the false flag; its count at that moment decides whether the list
     * or the empty-state text is visible.
     */
    private SubscriptionAdapter2 licensesAdapter;

    /**
     * Used for the adapter, preferences, dialog and intents; set once, by whichever of the
     * constructor or onAttach runs first.
     */
    private Context context;

    /**
     * Preferences file named by the PE_PREFERENCES string; onClick reads the subscription flags
     * from it, and it stays null until onCreateView runs.
     */
    private SharedPreferences preferences;

    public LicenseSettingsFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps a context already given to the constructor and only fills the field when the
        // no-argument constructor was used.
        if (this.context == null) {
            this.context = context;
        }
    }

    /**
     * This constructor sets context, or onAttach does when the system recreates the fragment
     * through the no-argument constructor. onCreateView and onClick both use it.
     */
    public LicenseSettingsFragment(Context context) {
        this.context = context;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_license_settings, container, false);

        licensesList = v.findViewById(R.id.settings_current_licenses_list);
        noSubscriptionsText = v.findViewById(R.id.settings_no_current_subscriptions);
        addLicenseButton = v.findViewById(R.id.settings_add_license);
        addLicenseButton.setOnClickListener(this);

        licensesAdapter = new SubscriptionAdapter2(context, false);
        preferences = context.getSharedPreferences(getString(R.string.PE_PREFERENCES), 0);

        licensesList.setAdapter(licensesAdapter);

        // Visibility is chosen once, from the count at creation: zero entries shows the text and
        // hides the list. Nothing in this class toggles it again later.
        if (licensesAdapter.getCount() < 1) {
            licensesList.setVisibility(View.GONE);
            noSubscriptionsText.setVisibility(View.VISIBLE);
        } else {
            licensesList.setVisibility(View.VISIBLE);
            noSubscriptionsText.setVisibility(View.GONE);
        }

        return v;
    }
    
    public void onClick(View v) {
        // Only the add button registers this listener, so the check keeps any other view from
        // acting.
        if (v.equals(addLicenseButton)) {
            // A missing or anonymous user has to log in before choosing a subscription, so they
            // get a prompt instead of the subscription screens.
            if (PlaneEnglish.currentUser == null || PlaneEnglish.currentUser.isAnonymous()) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button acts. The negative button and cancelling just
                        // close the dialog, since no other case is handled.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityOptions options = ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_up, R.anim.slide_out_up);
                                Intent intent = new Intent(context, LoginActivity.class);
                                startActivity(intent, options.toBundle());
                            }
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
                builder.setMessage(getString(R.string.login_required_prompt))
                        .setPositiveButton(getString(R.string.login_login_button), dialogClickListener)
                        .setNegativeButton(getString(R.string.dialog_cancel), dialogClickListener)
                        .setCancelable(true);

                Dialog dialog = builder.create();
                // The window background is set between create and show so that the dialog first
                // appears with the rounded background.
                dialog.getWindow().setBackgroundDrawable(context.getDrawable(R.drawable.rounded_rectangle));
                dialog.show();

            } else {
                ActivityOptions options = ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_up, R.anim.slide_out_up);
                // Empty bundle, attached as extras to whichever intent is started below.
                Bundle bundle = new Bundle();

                // The older screen opens only when both flags are true; a missing flag reads as
                // false. Example: HAS_SUBSCRIPTION true and USE_OLD_SUBSCRIPTION false opens
                // SubscriptionsActivity.
                if(preferences.getBoolean(getContext().getString(R.string.HAS_SUBSCRIPTION), false) && preferences.getBoolean(getContext().getString(R.string.USE_OLD_SUBSCRIPTION), false)) {
                    Intent intent = new Intent(context, OldSubscriptionsActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent, options.toBundle());
                } else {
                    Intent intent = new Intent(context, SubscriptionsActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent, options.toBundle());
                }
            }
        }
    }
}
