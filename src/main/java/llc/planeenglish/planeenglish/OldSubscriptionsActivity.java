/*
 * Shows the subscription plans the user can still buy, grouped by billing period, and lets them
 * pick a period, choose a plan and start a purchase or open the Play Store redeem page. onCreate
 * builds the groups once from PlaneEnglish.subscriptionPlans, attaches a SubscriptionItemAdapter,
 * and shows the "Month" group first. Picking a chip swaps the adapter's list through
 * showOptionsFor. The adapter reports choices back through updateHandler, which updates the action
 * button label and selectedDuration, and the action button then reads selectedDuration. On resume,
 * a just-purchased flag in the shared preferences sends the user to SplashActivity.
 */
package llc.planeenglish.planeenglish;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import llc.planeenglish.planeenglish.Adapters.SubscriptionItemAdapter;

/**
 * The subscriptions page to purchase subscriptions
 */
public class OldSubscriptionsActivity extends androidx.appcompat.app.AppCompatActivity {

    //State
    private Context context;
    /**
     * Same object as context, kept so the click listener can pass this activity to
     * launchPurchaseFlow.
     */
    private Activity activity;
    /**
     * Opened in onCreate and read again in onResume, so onCreate must run first.
     */
    private SharedPreferences preferences;
    private final String logTag = "SubscriptionsActivity";

    //Elements
    private TextView doneButton;

    /**
     * Single-selection chip group with selection required, so exactly one period chip stays
     * checked once one has been checked.
     */
    private ChipGroup lengthSelector;
    /**
     * The three period chips have their text colours set by SelectionHandler: white for the
     * checked chip, black for the others.
     */
    private Chip monthChip;
    private Chip sixMonthChip;
    private Chip yearChip;

    private Button actionButton;
    private Button redeemButton;

    /**
     * Shows the plans of the chosen period through optionsAdapter.
     */
    private ListView optionsList;
    /**
     * Maps groupKey to app.licensing.SubscriptionGroup. showOptionsFor looks up the keys "Month", "6
     * Months" and "Year" here.
     */
    private HashMap subscriptionGroups;

    /**
     * Created once in onCreate, and its list is replaced on every period change.
     */
    private SubscriptionItemAdapter optionsAdapter;

    //States
    private String selectedDuration = null;

    //Handler for events
    private final Handler updateHandler = new Handler() {
        // Gets messages from the adapter, which receives this handler in showOptionsFor. A "free"
        // flag picks the button label. A "selectedSubscription" value, when present, replaces
        // selectedDuration; when absent, the earlier selection stays.
        public void handleMessage(Message message) {
            Bundle bundle = message.getData();

            //Update the action button
            if(bundle.getBoolean("free")) {
                actionButton.setText(context.getString(R.string.subscriptions_action_free));
            } else {
                actionButton.setText(context.getString(R.string.subscriptions_action_purchase));
            }

            if (bundle.containsKey("selectedSubscription")) {
                selectedDuration = bundle.getString("selectedSubscription");
            }
        }
    };

    //Builds the subscription groups for display
    private HashMap buildSubscriptionGroups() {

        HashMap groups = new HashMap();

        //Find the distinct groups
        for(app.licensing.ContentInfo content : (Collection<app.licensing.ContentInfo>) PlaneEnglish.subscriptionPlans.values()) {
            //Do we include this content?
            boolean includeContent = !content.name.contains("IFR Access") || content.name.contains("VFR");
            // A plan is kept only if it is not hidden, is active, and the user's license for its
            // id counts as expired. With the line above, a name containing "IFR Access" is dropped
            // unless it also contains "VFR".
            includeContent = includeContent && !content.hidden && content.active && PlaneEnglish.userDataStore.isExpired(PlaneEnglish.userDataStore.findLicense(content.id));
            // Plans with a null or empty price are skipped, which also keeps them away from the
            // price parsing in the sort below.
            includeContent = includeContent && (content.price != null && !content.price.isEmpty());
            // Groups are keyed by billingPeriod, and the first plan seen in a period also gives
            // the group its name.
            if(includeContent) {
                //Is this the first?
                if(!groups.containsKey(content.billingPeriod)) {
                    //Add it
                    app.licensing.SubscriptionGroup group = new app.licensing.SubscriptionGroup();
                    group.name = content.name;
                    group.items.add(content);
                    groups.put(content.billingPeriod, group);
                } else {
                    //Append it to the existing group
                    app.licensing.SubscriptionGroup group = (app.licensing.SubscriptionGroup)groups.get(content.billingPeriod);
                    group.items.add(content);
                }
            }
        }

        //Add the free plans
        for(String key : (Set<String>)groups.keySet()) {
            // Each group gets its own free entry priced "0.00". It has no id or billing period, so
            // it can only be told apart by its price and name.
            app.licensing.ContentInfo free = new app.licensing.ContentInfo();
            free.name = this.getString(R.string.subscriptions_selector_free_access);
            free.price = "0.00";
            free.groupName = "";

            ((app.licensing.SubscriptionGroup)groups.get(key)).items.add(free);

            //Sort from most to least expensive
            ((app.licensing.SubscriptionGroup)groups.get(key)).items.sort(
                    new Comparator<app.licensing.ContentInfo>() {
                        @Override
                        public int compare(app.licensing.ContentInfo a, app.licensing.ContentInfo b) {
                            // Every character except digits and dots is removed before parsing.
                            // For example, "$9.99" becomes 9.99 and "0.00" becomes 0.0. A price
                            // with no digits left makes parseFloat throw NumberFormatException.
                            Float priceA = Float.parseFloat(a.price.replaceAll("[^0-9\\.]", ""));
                            Float priceB = Float.parseFloat(b.price.replaceAll("[^0-9\\.]", ""));
                            // Multiplying by -1 reverses the ascending order, so the most
                            // expensive plan comes first and the free entry, at 0.0, comes last
                            // unless other plans also cost 0.
                            return priceA.compareTo(priceB) * -1;
                        }
                    }
            );
        }

        return groups;
    }

    //Displays the page for redeeming a code on Google Play
    private void openRedeemPage() {
        // First tries the Play Store app by package. If it is not installed,
        // ActivityNotFoundException sends the same link to any app that can view it.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/redeem"));
            intent.setPackage("com.android.vending");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/redeem"));
            startActivity(intent);
        }
    }

    //Displays subscriptions for the specified type
    private void showOptionsFor(String groupKey) {
        try {
            //Display this group
            optionsAdapter.setSubscriptions(updateHandler, ((app.licensing.SubscriptionGroup)subscriptionGroups.get(groupKey)).items);
            optionsAdapter.notifyDataSetChanged();
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the slide-down animation for closing the page; the done button and the action
        // button without a selection also come through here.
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Add my state
        this.context = this;
        this.activity = this;

        this.setContentView(R.layout.old_subscriptions_activity);

        //Get existing preferences
        preferences = getSharedPreferences(getString(R.string.PE_PREFERENCES), MODE_PRIVATE);
        // Records that the subscription popup has been shown. apply writes to disk in the
        // background.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(getString(R.string.PREF_SUBSCRIPTION_DIALOG_POPUP_SHOWN), true);
        editor.apply();

        //Setup the header
        doneButton = this.findViewById(R.id.subscriptions_dialog_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OldSubscriptionsActivity.this.onBackPressed();
            }
        });

        //Setup the duration selector
        lengthSelector = this.findViewById(R.id.subscriptions_dialog_length_selector);

        monthChip = this.findViewById(R.id.subscriptions_selector_month);
        sixMonthChip = this.findViewById(R.id.subscriptions_selector_6_month);
        yearChip = this.findViewById(R.id.subscriptions_selector_year);

        // With selection required, the user cannot uncheck the only checked chip, so
        // SelectionHandler's else branch normally means the month chip.
        lengthSelector.setSelectionRequired(true);
        lengthSelector.setSingleSelection(true);
        lengthSelector.setOnCheckedStateChangeListener(new SelectionHandler());

        //Setup the action button
        redeemButton = this.findViewById(R.id.redeem_code);

        actionButton = (Button)this.findViewById(R.id.subscription_action);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null selectedDuration means the adapter has not yet sent a selection, and the
                // button then just closes the page.
                if(selectedDuration!=null) {
                    PlaneEnglish.purchaseManager.launchPurchaseFlow(selectedDuration, activity);
                } else {
                    OldSubscriptionsActivity.this.onBackPressed();
                }
            }
        });
        redeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Go to the redeem page
                OldSubscriptionsActivity.this.openRedeemPage();
            }
        });

        //Display the subscriptions for the groups
        optionsList = (ListView)this.findViewById(R.id.subscription_options);
        // The groups must be built before any showOptionsFor call, because showOptionsFor reads
        // subscriptionGroups.
        subscriptionGroups = buildSubscriptionGroups();

        //Display the options
        optionsAdapter = new SubscriptionItemAdapter(context);
        // The adapter is attached before the first showOptionsFor call, so the call can fill the
        // visible list.
        optionsList.setAdapter(optionsAdapter);

        //Display monthly as default
        lengthSelector.check(R.id.subscriptions_selector_month);
        // Loads the month plans directly as the default view, to match the month chip checked just
        // above.
        showOptionsFor("Month");
    }

    /**
     * Maps the checked chip to a group key ("6 Months", "Year", or "Month" for anything else) and
     * highlights that chip in white.
     */
    private class SelectionHandler implements ChipGroup.OnCheckedStateChangeListener {

        @Override
        public void onCheckedChanged(@NonNull ChipGroup group, @NonNull List<Integer> checkedIds) {
            if(checkedIds.contains(R.id.subscriptions_selector_6_month)) {
                //Update the button states
                showOptionsFor("6 Months");

                monthChip.setTextColor(Color.BLACK);
                sixMonthChip.setTextColor(Color.WHITE);
                yearChip.setTextColor(Color.BLACK);

            } else if(checkedIds.contains(R.id.subscriptions_selector_year)) {
                //Update the UI
                showOptionsFor("Year");

                monthChip.setTextColor(Color.BLACK);
                sixMonthChip.setTextColor(Color.BLACK);
                yearChip.setTextColor(Color.WHITE);

            } else {
                //Update the UI
                showOptionsFor("Month");

                monthChip.setTextColor(Color.WHITE);
                sixMonthChip.setTextColor(Color.BLACK);
                yearChip.setTextColor(Color.BLACK);
            }
        }
    }

    @Override
    public void onResume() {
        // Nothing here clears the just-purchased flag or finishes this page, so every resume opens
        // SplashActivity again while the flag stays true.
        super.onResume();

        //Refresh the page if the user purchased an item
        if(preferences.getBoolean(context.getString(R.string.PREF_SUBSCRIPTION_JUST_PURCHASED), false)) {
            //Go to main page and refresh
            startActivity(new Intent(context, SplashActivity.class));
        }
    }
}
