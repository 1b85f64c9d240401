/*
 * Acts as a slide in an AppIntro flow that finishes license setup in one of three ways, chosen by
 * the caller through showLayoutForOption: a list of in-app plans grouped by category, an
 * access-code entry, or a web link followed by code entry. Moving forward is blocked until
 * policyRespected turns true, either from a purchase message or from a successful code redemption.
 * A code runs through two asynchronous steps. fetchInstitution reports to institutionHandler,
 * which stores the Station and calls redeemLicense. That result reaches licenseHandler, which
 * saves the institution and shows the success layout. The progress HUD shown on click is dismissed
 * by whichever handler ends the chain.
 */
package app.fragments;

import app.model.Station;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.appintro.SlidePolicy;
import com.google.android.material.snackbar.Snackbar;

import io.github.rupinderjeet.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import llc.planeenglish.planeenglish.Adapters.SubscriptionAdapter;
import llc.planeenglish.planeenglish.Data.UserManager;
import llc.planeenglish.planeenglish.PlaneEnglish;
import llc.planeenglish.planeenglish.R;
import llc.planeenglish.planeenglish.Views.HeightWrapListView;

import app.licensing.ContentInfo;
import app.licensing.License;
import app.licensing.SubscriptionGroup;

public class LicenseSetupFinalizeFragment extends Fragment implements SlidePolicy, View.OnClickListener {
    /**
     * Read by isPolicyRespected. It is created false in onCreateView and set true only by
     * licenseHandler on success or by purchaseHandler.
     */
    private AtomicBoolean policyRespected;

    private TextView titleText;

    private LinearLayout mainLayout;
    private LinearLayout successLayout;
    private LinearLayout codeLayout;
    private LinearLayout inappLayout;
    private LinearLayout webLayout;

    private EditText codeEditText;

    private Button activateButton;

    private Button webButton;

    private Context context;

    private TextView webMessageText;

    /**
     * Station returned by fetchInstitution. institutionHandler sets it before calling
     * redeemLicense, and licenseHandler then saves it and reads its code.
     */
    private Station selectedInstitution;

    private UserManager dataStore;

    /**
     * A new HUD is created on each activate click; the handler that ends the request chain
     * dismisses it.
     */
    private KProgressHUD progressHud;

    public LicenseSetupFinalizeFragment() {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_license_setup_finalize, container, false);

        dataStore = UserManager.getInstance(getContext());
        policyRespected = new AtomicBoolean(false);
        titleText = v.findViewById(R.id.license_setup_finalize_title);
        mainLayout = v.findViewById(R.id.main);
        successLayout = v.findViewById(R.id.license_setup_finalize_success_layout);
        codeLayout = v.findViewById(R.id.license_setup_finalize_code_layout);
        inappLayout = v.findViewById(R.id.license_setup_finalize_inapp_layout);
        webLayout = v.findViewById(R.id.license_setup_finalize_web_layout);
        codeEditText = v.findViewById(R.id.license_setup_finalize_code_edittext);
        webMessageText = v.findViewById(R.id.license_setup_finalize_web_message);
        activateButton = v.findViewById(R.id.license_setup_finalize_code_activate);
        activateButton.setOnClickListener(this);
        webButton = v.findViewById(R.id.license_setup_finalize_web_button);
        webButton.setOnClickListener(this);

        // Captured after inflation; showLayoutForOption and licenseHandler build views and
        // preferences from it.
        context = getContext();

        return v;
    }

    @Override
    public boolean isPolicyRespected() {
        return policyRespected.get();
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {
        // Runs when the user tries to advance while isPolicyRespected is false.
        Snackbar.make(titleText, getString(R.string.license_setup_finalize_invalid_state), 0).show();
    }

    /**
     * Takes the id of the option view picked on an earlier slide. Any other id leaves all four
     * layouts hidden, with the blue background reset.
     */
    public void showLayoutForOption(int layoutId) {
        // Any exception thrown while building stops the method silently and leaves the views as
        // far as they got.
        try {
            inappLayout.setVisibility(View.GONE);
            webLayout.setVisibility(View.GONE);
            codeLayout.setVisibility(View.GONE);
            successLayout.setVisibility(View.GONE);

            // Reset on every call, because a success in licenseHandler turns the background green.
            mainLayout.setBackgroundColor(Color.parseColor("#4486FB"));

            switch (layoutId) {
                case R.id.license_select_option_inapp: {
                    titleText.setText(getString(R.string.license_setup_finalize_title_inapp));
                    inappLayout.setVisibility(View.VISIBLE);
                    // Clears the views from an earlier call so that choosing this option again
                    // does not add the categories twice.
                    inappLayout.removeAllViews();

                    HashMap<Object, SubscriptionGroup> categories = new HashMap<>();

                    for (ContentInfo s : (Collection<ContentInfo>) PlaneEnglish.subscriptionPlans.values()) {
                        // A plan is listed only when it is unrestricted or its restriction is
                        // lifted, the user's license for its id counts as expired, and its price
                        // is non-empty.
                        if ((!s.restricted || s.restrictionLifted) && PlaneEnglish.userDataStore.isExpired(PlaneEnglish.userDataStore.findLicense(s.id)) && s.price != null && !s.price.isEmpty()) {
                            // Groups are keyed by groupName. The first plan of a group creates it,
                            // with its order taken from groupNumber (0 when null); later plans are
                            // appended.
                            if (!categories.containsKey(s.groupName)) {
                                SubscriptionGroup group = new SubscriptionGroup();

                                group.name = s.groupName;
                                group.order = s.groupNumber != null ? s.groupNumber.intValue() : 0;

                                group.items.add(s);

                                categories.put(s.groupName, group);

                            } else {
                                categories.get(s.groupName).items.add(s);
                            }
                        }
                    }

                    ArrayList<SubscriptionGroup> sortedGroups = new ArrayList<>(categories.values());

                    // Sorts ascending by order; e.g. groups with orders 2, 0 and 1 are laid out as
                    // 0, 1, 2.
                    Collections.sort(sortedGroups, new Comparator<SubscriptionGroup>() {
                        @Override
                        public int compare(SubscriptionGroup o1, SubscriptionGroup o2) {
                            if (o1.order < o2.order) return -1;
                            else return 1;
                        }
                    });

                    for (SubscriptionGroup g : sortedGroups) {
                        if (g.items.size() < 1) continue;

                        // Order the plans of a category by the numeric part of their price
                        Collections.sort(g.items, new Comparator<ContentInfo>() {
                            @Override
                            public int compare(ContentInfo o1, ContentInfo o2) {
                                // Everything except digits and dots is stripped before parsing.
                                // For example, "$4.99" and "$19.99" compare as 4.99 and 19.99, so
                                // the cheaper plan comes first, whereas comparing the text would
                                // put "$19.99" first.
                                return (Float.valueOf(Float.parseFloat(o1.price.replaceAll("[^0-9\\.]", "")))).compareTo(Float.valueOf(Float.parseFloat(o2.price.replaceAll("[^0-9\\.]", ""))));
                            }
                        });

                        // Each category gets its own list, sized to its content, with a bold white
                        // heading added above it in inappLayout.
                        HeightWrapListView categoryList = new HeightWrapListView(context, null);

                        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        listParams.setMargins(15, 2, 15, 10);

                        categoryList.setBackground(context.getDrawable(R.drawable.dashboard_tile));
                        categoryList.setDividerHeight(1);
                        categoryList.setPadding(2, 2, 2, 2);
                        categoryList.setLayoutParams(listParams);

                        // Every category's adapter gets purchaseHandler, so a purchase from any
                        // list unlocks the slide.
                        SubscriptionAdapter categoryAdapter = new SubscriptionAdapter(getActivity(), g.items, purchaseHandler);

                        categoryList.setAdapter(categoryAdapter);

                        LinearLayout.LayoutParams categoryTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        categoryTextParams.setMargins(30, 5, 30, 3);

                        TextView categoryText = new TextView(context);
                        categoryText.setLayoutParams(categoryTextParams);
                        // The group name is wrapped in a bold tag and parsed as HTML so that the
                        // heading renders bold.
                        categoryText.setText(Html.fromHtml(String.format("<b>%s</b>", g.name)));
                        categoryText.setTextSize(20);
                        categoryText.setTextColor(Color.WHITE);

                        inappLayout.addView(categoryText);
                        inappLayout.addView(categoryList);
                    }

                    break;
                }

                case R.id.license_select_option_code: {
                    titleText.setText(getString(R.string.license_setup_finalize_title_code));
                    codeLayout.setVisibility(View.VISIBLE);
                    break;
                }

                case R.id.license_select_option_web: {
                    // Shows the message and button again, because the web-button click hides them
                    // after opening the page.
                    webMessageText.setVisibility(View.VISIBLE);
                    webButton.setVisibility(View.VISIBLE);
                    titleText.setText(getString(R.string.license_setup_finalize_title_web));
                    webLayout.setVisibility(View.VISIBLE);

                    break;
                }
            }
        } catch (Exception ex) {
        }
    }
    
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.license_setup_finalize_code_activate: {
                String text = codeEditText.getText().toString();

                // Empty input stops here with a snackbar, before any HUD is shown.
                if (text == null || text.isEmpty()) {
                    Snackbar.make(titleText, getContext().getString(R.string.settings_institution_error_select), 0).show();
                    return;
                }

                // A code of the form "institution-access" carries both parts
                if (text.contains("-")) {
                    // Splits at the first hyphen only; e.g. "ABC-12-3" gives institution "ABC" and
                    // access code "12-3".
                    int index = text.indexOf('-');
                    String institutionCode = text.substring(0, index);
                    String accessCode = text.substring(index + 1);

                    // Not cancellable, so the user waits until a handler dismisses it.
                    progressHud = KProgressHUD.create(getContext())
                            .setCancellable(false)
                            .setDimAmount(0.5f)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel(getContext().getString(R.string.data_add_institution));

                    progressHud.show();
                    PlaneEnglish.dataStore.fetchInstitution(institutionCode, accessCode, institutionHandler);

                } else {
                    progressHud = KProgressHUD.create(getContext())
                            .setCancellable(false)
                            .setDimAmount(0.5f)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel(getContext().getString(R.string.data_add_institution));

                    progressHud.show();
                    // Without a hyphen, the whole text is the institution code and the access code
                    // is null.
                    PlaneEnglish.dataStore.fetchInstitution(text, null, institutionHandler);
                }

                break;
            }
            case R.id.license_setup_finalize_web_button: {
                // Opens the URL from resources in an external viewer, then swaps the web prompt
                // for code entry so the user can enter the code obtained there.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.license_setup_finalize_web_url)));
                startActivity(intent);

                webMessageText.setVisibility(View.GONE);
                webButton.setVisibility(View.GONE);
                titleText.setText(getString(R.string.license_setup_finalize_title_code));
                codeLayout.setVisibility(View.VISIBLE);

                break;
            }
        }
    }

    /**
     * Receives the redeemLicense result. On success it stores the institution and license, marks
     * the preference flag, unlocks the slide and shows the success layout. On failure it shows the
     * bundle's error.
     */
    private Handler licenseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            String errorMessage;

            if(data.getBoolean("success", false)) {
                License license = (License) data.getSerializable("license");

                try {
                    // An exception in any of these storage steps is only printed; the remaining
                    // steps in the block are skipped, yet the slide still switches to success
                    // below.
                    PlaneEnglish.dataStore.addInstitution(selectedInstitution);
                    PlaneEnglish.dataStore.saveInstitutions();

                    SharedPreferences prefs = context.getSharedPreferences(getString(R.string.PE_PREFERENCES), 0);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("license_activated", true);
                    editor.apply();

                    PlaneEnglish.dataStore.loadInstitutions();

                    PlaneEnglish.courseStore.addLicense(license.id);
                    // A null institution code is passed as an empty string.
                    PlaneEnglish.courseStore.updateInstitution(selectedInstitution.code != null ? selectedInstitution.code : "", license.id);
                } catch (Exception e) { e.printStackTrace(); }

                policyRespected.set(true);
                mainLayout.setBackgroundColor(Color.parseColor("#2e7d32"));
                titleText.setText(getString(R.string.license_setup_finalize_success_title));

                if (codeLayout != null)
                    codeLayout.setVisibility(View.GONE);
                if (successLayout != null)
                    successLayout.setVisibility(View.VISIBLE);

            } else {
                // Default message, replaced by the bundle's "error" string when that read does not
                // throw.
                errorMessage = getContext().getString(R.string.settings_institution_error_internet);
                try {
                    errorMessage = data.getString("error");
                } catch (Exception ex) {
                }

                Snackbar.make(titleText, errorMessage, 0).show();
            }

            // Dismissed on both outcomes, ending the chain that began in onClick.
            if (progressHud.isShowing()) {
                progressHud.dismiss();
            }
        }
    };

    /**
     * Receives the fetchInstitution result and, on success, starts redemption through
     * redeemLicense with licenseHandler as its callback.
     */
    private Handler institutionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();

            if (data.getBoolean("success", false)) {
                selectedInstitution = (Station) data.getSerializable("institution");

                // Redeems at once when the institution is inactive or the app is initialized.
                // Otherwise a name is required, and a null name stops with the access-code error;
                // both redeem calls pass the same arguments.
                if (!selectedInstitution.active || PlaneEnglish.initialized)
                    PlaneEnglish.userDataStore.redeemLicense(
                            selectedInstitution.code,
                            selectedInstitution.name,
                            null,
                            License.ActivationMethod.CODE.toString(),
                            licenseHandler);

                else {
                    if (selectedInstitution.name != null) {
                        PlaneEnglish.userDataStore.redeemLicense(
                                selectedInstitution.code,
                                selectedInstitution.name,
                                null,
                                License.ActivationMethod.CODE.toString(),
                                licenseHandler);
                    } else {
                        Snackbar.make(titleText, getContext().getString(R.string.settings_institution_error_access_code), 0).show();
                        if (progressHud.isShowing()) {
                            progressHud.dismiss();
                        }
                    }
                }
            } else {
                // The lookup failed, so no redemption is attempted; the HUD is hidden here because
                // licenseHandler will not run.
                Snackbar.make(titleText, getContext().getString(R.string.settings_institution_error_search), 0).show();
                if (progressHud.isShowing()) {
                    progressHud.dismiss();
                }
            }
        }
    };

    private Handler purchaseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any message unlocks the slide; its contents are not read.
            policyRespected.set(true);
        }
    };
}
