/*
 * Lists the institution's licences and lets the user add one. onCreateView fills a list from
 * SubscriptionAdapter2 and shows a no-subscriptions message instead when the list is empty. For a
 * signed-in user, the add button opens LicenseSetupActivity with type institution. With no user or
 * an anonymous user, it asks the user to log in first.
 */
package app.fragments;

import android.app.ActivityOptions;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseUser;

import llc.planeenglish.planeenglish.Adapters.SubscriptionAdapter2;
import llc.planeenglish.planeenglish.LicenseSetupActivity;
import llc.planeenglish.planeenglish.LoginActivity;
import llc.planeenglish.planeenglish.PlaneEnglish;
import llc.planeenglish.planeenglish.R;

public class InstitutionSettingsFragment extends Fragment implements View.OnClickListener {

    private Context context;
    private FloatingActionButton addLicenseButton;
    private SubscriptionAdapter2 licenseAdapter;
    private TextView noSubscriptionsText;
    private ListView licensesList;


    public InstitutionSettingsFragment() {}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Sets context only when the constructor did not, so a context passed in explicitly takes
        // priority over the host.
        if (this.context == null) {
            this.context = context;
        }
    }

    /**
     * context is set by this constructor, or on attach when the fragment is recreated, and every method here uses it.
     */
    public InstitutionSettingsFragment(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(View view){
        if (view.equals(addLicenseButton)) {
            FirebaseUser u = PlaneEnglish.currentUser;
            // A null user and an anonymous sign-in both count as not logged in.
            if (u == null || u.isAnonymous()) {
                DialogInterface.OnClickListener buttonPress = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button acts. Negative and cancel just close the
                        // dialog.
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityOptions options = ActivityOptions.makeCustomAnimation(context,R.anim.slide_in_up,R.anim.slide_out_up);
                                Intent i = new Intent(context, LoginActivity.class);
                                startActivity(i, options.toBundle());
                                break;
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
                builder.setMessage(getString(R.string.login_required_prompt)).setPositiveButton(getString(R.string.login_login_button), buttonPress).setNegativeButton(getString(R.string.dialog_cancel), buttonPress).setCancelable(true);
                Dialog dialog = builder.create();
                // The rounded drawable is set as the window background before the dialog is shown.
                dialog.getWindow().setBackgroundDrawable(context.getDrawable(R.drawable.rounded_rectangle));
                dialog.show();
            } else {
                ActivityOptions options = ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_up, R.anim.slide_out_up);
                Bundle license_options = new Bundle();
                // The setup screen receives type set to institution in its extras.
                license_options.putString("type", "institution");
                Intent i = new Intent(context, LicenseSetupActivity.class);
                i.putExtras(license_options);
                startActivity(i, options.toBundle());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_institution_settings, container, false);
        licensesList = v.findViewById(R.id.settings_current_licenses_list);
        noSubscriptionsText = v.findViewById(R.id.settings_no_current_subscriptions);
        addLicenseButton = v.findViewById(R.id.settings_add_license);
        addLicenseButton.setOnClickListener(this);
        // The second constructor argument is true. Whether the list is empty is checked once, when
        // the view is built.
        licenseAdapter = new SubscriptionAdapter2(context,true);
        licensesList.setAdapter(licenseAdapter);
        if (licenseAdapter.getCount() < 1) {
            licensesList.setVisibility(View.GONE);
            noSubscriptionsText.setVisibility(View.VISIBLE);
        } else {
            licensesList.setVisibility(View.VISIBLE);
            noSubscriptionsText.setVisibility(View.GONE);
        }
        return v;
    }
}
