/*
 * Runs the license activation slide: the user enters an access code, the code is looked up as an
 * institution, an agreement dialog may be shown, and then the license is redeemed. The lookup and
 * the redemption both answer asynchronously through two Handlers. institutionHandler stores the
 * found institution in a field, and licenseHandler later saves it alongside the license. Only a
 * successful redemption sets agreed, which is the value the slide policy checks before allowing
 * the user to move on.
 */
package app.fragments;

import app.model.Station;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.github.appintro.SlidePolicy;
import com.google.android.material.snackbar.Snackbar;

import io.github.rupinderjeet.kprogresshud.KProgressHUD;

import java.util.concurrent.atomic.AtomicBoolean;

import llc.planeenglish.planeenglish.Data.UserManager;
import llc.planeenglish.planeenglish.Data.InstitutionManager;
import llc.planeenglish.planeenglish.PlaneEnglish;
import llc.planeenglish.planeenglish.R;

import app.licensing.License;

public class LicenseSetupFragment extends Fragment implements SlidePolicy, View.OnClickListener {

    private UserManager dataStore;
    private Context hostContext;
    /**
     * Set to true only after a successful redemption. isPolicyRespected returns it, so the slide
     * cannot be left before activation. It is reset to false each time the view is created.
     */
    private AtomicBoolean agreed;

    private LinearLayout mainLayout, successLayout, codeLayout, inAppLayout, webLayout;
    private TextView titleView, webMessage;
    private EditText codeEditText;
    private Button codeActivateButton, webButton;

    private KProgressHUD progressHud;
    /**
     * The institution found by the code lookup. institutionHandler writes it and licenseHandler
     * reads it when saving, so the lookup must finish before redemption starts.
     */
    private Station institution;

    /**
     * Receives the redemption result as a Bundle with a "success" flag and either a serialized
     * License under "license" or an "error" message. The no-argument Handler is bound to the
     * looper of the thread that constructed the fragment, so handleMessage runs on that thread.
     */
    private Handler licenseHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            Bundle b = message.getData();

            if (b.getBoolean("success", false)) {

                License license = (License) b.getSerializable("license");

                // A failure while storing the institution, the preferences or the license is only
                // printed. The screen still switches to the success state below.
                try {
                    PlaneEnglish.dataStore.addInstitution(institution);
                    SharedPreferences.Editor editor = hostContext.getSharedPreferences(getString(R.string.PE_PREFERENCES), Context.MODE_PRIVATE).edit();
                    editor.putBoolean(getString(R.string.PREF_DOWNLOAD_DATA), true);
                    editor.putBoolean("license_activated", true);
                    // apply() writes both flags to the preferences file asynchronously.
                    editor.apply();
                    PlaneEnglish.dataStore.saveInstitutions();

                    PlaneEnglish.courseStore.addLicense(license.id);
                    // A null institution code is passed as an empty string.
                    PlaneEnglish.courseStore.updateInstitution(institution.code != null ? institution.code : "", license.id);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                agreed.set(true);
                mainLayout.setBackgroundColor(Color.parseColor("#2e7d32"));
                titleView.setText(getString(R.string.license_setup_finalize_success_title));
                codeLayout.setVisibility(View.GONE);
                successLayout.setVisibility(View.VISIBLE);

            } else {

                // The internet error text is only the starting value; the Bundle's "error" entry
                // replaces it.
                String error = getContext().getString(R.string.settings_institution_error_internet);

                try {
                    error = b.getString("error");
                } catch (Exception e) {

                }

                Snackbar.make(titleView, error, Snackbar.LENGTH_LONG).show();
            }

            // The HUD stays visible through both the lookup and the redemption, so it is closed
            // here on success and on failure.
            if (progressHud.isShowing()) {
                progressHud.dismiss();
            }

        }
    };

    /**
     * Receives the lookup result as a "success" flag and a serialized Station under "institution".
     */
    private Handler institutionHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            Bundle b = message.getData();

            if (b.getBoolean("success", false)) {
                institution = (Station) b.getSerializable("institution");

                if (institution.active) {

                    // An active institution with no name is rejected as a bad access code unless
                    // PlaneEnglish.initialized is set. This path closes the HUD and returns
                    // without redeeming.
                    if (institution.name == null && !PlaneEnglish.initialized) {
                        Snackbar.make(titleView, getContext().getString(R.string.settings_institution_error_access_code), Snackbar.LENGTH_LONG).show();
                        if (progressHud.isShowing()) {
                            progressHud.dismiss();
                        }
                        return;
                    }

                    LicenseSetupFragment.this.confirmAndActivate(institution);
                } else {
                    LicenseSetupFragment.this.confirmAndActivate(institution);
                }
            } else {
                Snackbar.make(titleView, getContext().getString(R.string.settings_institution_error_search), Snackbar.LENGTH_LONG).show();

                if (progressHud.isShowing()) {
                    progressHud.dismiss();
                }
            }
        }
    };

    public LicenseSetupFragment() {
        // Required empty public constructor
    }

    /**
     * When order.deleted is set, the user must agree in a dialog before the license is redeemed;
     * otherwise redemption starts at once. Both paths pass the code and name of order to
     * redeemLicense and report the result to licenseHandler.
     */
    private void confirmAndActivate(Station order) {

        if (order.deleted) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:

                            PlaneEnglish.userDataStore.redeemLicense(order.code, order.name,
                                    null, License.ActivationMethod.CODE.toString(), licenseHandler);

                            break;

                        // Disagreeing closes the HUD and stops the flow without redeeming, so
                        // agreed stays false.
                        case DialogInterface.BUTTON_NEGATIVE:

                            if (progressHud.isShowing()) {
                                progressHud.dismiss();
                            }
                            Snackbar.make(titleView,
                                    getString(R.string.settings_institution_error_user_data_agreement), Snackbar.LENGTH_LONG).show();
                            break;
                    }
                }
            };


            AlertDialog.Builder builder = new AlertDialog.Builder(hostContext, R.style.DialogTheme);
            // The dialog text is order.label when it is present, and the default agreement string
            // otherwise.
            builder.setMessage(order.label != null ? order.label : getString(R.string.license_institution_data_agreement_text))
                    .setTitle(getString(R.string.license_institution_data_agreement_title))
                    .setPositiveButton(getString(R.string.dialog_agree), dialogClickListener)
                    .setNegativeButton(getString(R.string.dialog_disagree), dialogClickListener)
                    .setCancelable(true);
            final Dialog dialog = builder.create();

            Window window = dialog.getWindow();
            // The window background is set before show(), so the dialog appears with the rounded
            // drawable.
            window.setBackgroundDrawable(hostContext.getDrawable(R.drawable.rounded_rectangle));
            dialog.show();

        } else {

            PlaneEnglish.userDataStore.redeemLicense(order.code, order.name,
                    null, License.ActivationMethod.CODE.toString(), licenseHandler);

        }
    }

    @Override
    public boolean isPolicyRespected() {
        return agreed.get();
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {
        Snackbar.make(titleView, getString(R.string.license_setup_finalize_invalid_state), Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View view) {

        int viewID = view.getId();

        // An empty code shows a select error. Otherwise the text is split at its first hyphen:
        // "AB-12-C" is looked up as prefix "AB" with postfix "12-C", while "AB12" is looked up
        // whole with a null postfix.
        if (viewID == R.id.license_setup_finalize_code_activate) {

            String code = codeEditText.getText().toString();

            if (code != null && !code.isEmpty()) {

                if (code.contains("-")) {
                    String prefix = code.substring(0, code.indexOf('-'));
                    String postfix = code.substring(code.indexOf('-') + 1);

                    progressHud = KProgressHUD.create(getContext())
                            .setCancellable(false)
                            .setDimAmount(0.5f)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel(getContext().getString(R.string.data_add_institution));
                    progressHud.show();

                    PlaneEnglish.dataStore.fetchInstitution(prefix, postfix, institutionHandler);

                } else {

                    progressHud = KProgressHUD.create(getContext())
                            .setCancellable(false)
                            .setDimAmount(0.5f)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel(getContext().getString(R.string.data_add_institution));
                    progressHud.show();

                    // This branch creates PlaneEnglish.dataStore when it is still null, before
                    // fetching.
                    if (PlaneEnglish.dataStore == null) {
                        PlaneEnglish.dataStore = InstitutionManager.getInstance(hostContext);
                    }
                    PlaneEnglish.dataStore.fetchInstitution(code, null, institutionHandler);

                }
            } else {
                Snackbar.make(titleView, getContext().getString(R.string.settings_institution_error_select), Snackbar.LENGTH_LONG).show();
            }

        } else if (viewID == R.id.license_setup_finalize_web_button) {

            // Opens the configured web address in a browser, then replaces the web prompt with the
            // code entry section so the user can enter a code obtained there.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getString(R.string.license_setup_finalize_web_url)));
            startActivity(intent);

            webMessage.setVisibility(View.GONE);
            webButton.setVisibility(View.GONE);
            titleView.setText(getString(R.string.license_setup_finalize_title_code));
            codeLayout.setVisibility(View.VISIBLE);

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_license_setup_finalize, container, false);

        dataStore = UserManager.getInstance(getContext());
        agreed = new AtomicBoolean(false);

        titleView = v.findViewById(R.id.license_setup_finalize_title);
        mainLayout = v.findViewById(R.id.main);
        successLayout = v.findViewById(R.id.license_setup_finalize_success_layout);
        codeLayout = v.findViewById(R.id.license_setup_finalize_code_layout);
        inAppLayout = v.findViewById(R.id.license_setup_finalize_inapp_layout);
        webLayout = v.findViewById(R.id.license_setup_finalize_web_layout);
        codeEditText = v.findViewById(R.id.license_setup_finalize_code_edittext);
        webMessage = v.findViewById(R.id.license_setup_finalize_web_message);

        codeActivateButton = v.findViewById(R.id.license_setup_finalize_code_activate);
        codeActivateButton.setOnClickListener(this);

        webButton = v.findViewById(R.id.license_setup_finalize_web_button);
        webButton.setOnClickListener(this);

        // The handlers and the agreement dialog use hostContext for preferences, the dialog
        // builder and its drawable.
        hostContext = getContext();

        // Every section starts hidden and then only the code entry section is shown, so the slide
        // always opens on code entry.
        inAppLayout.setVisibility(View.GONE);
        webLayout.setVisibility(View.GONE);
        codeLayout.setVisibility(View.GONE);
        successLayout.setVisibility(View.GONE);

        mainLayout.setBackgroundColor(Color.parseColor("#4486FB"));
        titleView.setText(getString(R.string.license_setup_finalize_title_code));
        codeLayout.setVisibility(View.VISIBLE);

        return v;
    }
}
