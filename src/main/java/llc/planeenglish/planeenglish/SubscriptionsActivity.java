/*
 * Shows the subscription purchase screen. onCreate records that the popup was shown and sets up a
 * pager, a horizontal list of plans, and the action, redeem and close controls. It then fills the
 * list with the "VFR and IFR" group. groupSubscriptions buckets the visible, priced plans from
 * PlaneEnglish.subscriptionPlans by groupName and sorts each bucket by numeric price. Both
 * adapters receive messageHandler, which stores the chosen plan and switches the listed group. The
 * action button launches a purchase for the stored plan, or closes the screen if none is chosen,
 * and onResume opens SplashActivity while the just-purchased preference is true.
 */
package llc.planeenglish.planeenglish;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;
import java.util.function.Predicate;

import llc.planeenglish.planeenglish.Adapters.SubscriptionListAdapter;
import llc.planeenglish.planeenglish.Adapters.SubscriptionPagerAdapter;

import me.relex.circleindicator.CircleIndicator3;

import app.licensing.ContentInfo;
import app.licensing.License;
import app.licensing.SubscriptionGroup;

public class SubscriptionsActivity extends AppCompatActivity {

    final private String tag = "SubscriptionsActivity";

    private Context context;
    private SharedPreferences preferences;

    /**
     * Set only by messageHandler. While it is null, the action button closes the screen instead of
     * starting a purchase.
     */
    private String selectedSubscription = null;

    private RecyclerView optionsRecycler;
    private LinearLayoutManager layoutManager;
    private SubscriptionListAdapter optionsAdapter;

    private ArrayList subscriptionList = new ArrayList();
    private ArrayList typeList = new ArrayList();

    /**
     * Maps a group name to its SubscriptionGroup. It is built once in onCreate and later trimmed
     * in place by selectSubscriptionType.
     */
    private HashMap groupedSubscriptions;

    private ImageView doneButton;
    private Button actionButton;
    private TextView redeemCodeView, cyberMondayView;

    private ViewPager2 viewPager;
    private CircleIndicator3 circleIndicator;

    private Activity activity;

    /**
     * Strips a price string down to its digits and its first decimal point so Float.parseFloat can
     * read it. For example, "$1,299.99" becomes "1299.99" and "1.2.3" becomes "1.23". A string
     * with no digits gives "", which the float parse in the comparator rejects.
     */
    private String parsePrice(String price) {
        String parsedPrice = null;
        int decimalIndex = 0;

        try {
            parsedPrice = price.replaceAll("[^0-9.]","");
            decimalIndex = parsedPrice.indexOf('.');
            if (decimalIndex != -1) {
                parsedPrice = parsedPrice.substring(0, decimalIndex + 1)
                + parsedPrice.substring(decimalIndex + 1).replaceAll("\\.", "");
            }
        }
        catch (Exception ee) {
            ee.printStackTrace();
            // On any failure, such as a null price, the input is returned unchanged.
            parsedPrice = price;
        }

        return parsedPrice;
    }

    /**
     * Builds a fresh map each call from PlaneEnglish.subscriptionPlans. Each kept plan goes into
     * the group named by its groupName, and each group is then sorted cheapest first.
     */
    private HashMap groupSubscriptions() {
        HashMap groupedSubscriptions = new HashMap();

        for (ContentInfo subscription : (Collection<ContentInfo>) PlaneEnglish.subscriptionPlans.values()) {
            // Skips plans whose name has "IFR Access" without "VFR", inactive or hidden plans, and
            // restricted plans whose restriction has not been lifted.
            if ((subscription.name.contains("IFR Access") && !subscription.name.contains("VFR")) ||
                    !subscription.active || subscription.hidden || (subscription.restricted && !subscription.restrictionLifted)) {
                continue;
            }

            // Plans with a null or empty price join no group, so every grouped item has a non-null
            // price for the later "0.00" check.
            if (subscription.price != null && !subscription.price.isEmpty()) {
                // The first plan seen for a group name creates its SubscriptionGroup, and later
                // plans with that name are appended to it.
                if (!groupedSubscriptions.containsKey(subscription.groupName)) {
                    SubscriptionGroup group = new SubscriptionGroup();
                    group.name = subscription.groupName;
                    group.items.add(subscription);

                    groupedSubscriptions.put(subscription.groupName, group);
                } else {
                    ((SubscriptionGroup) groupedSubscriptions.get(subscription.groupName))
                            .items.add(subscription);
                }
            }
        }

        // A price that still fails Float.parseFloat after parsePrice throws out of the comparator.
        // It is caught here, which ends the loop and leaves any groups not yet reached unsorted.
        try {
            for (String type : (Set<String>) groupedSubscriptions.keySet()) {
                ((SubscriptionGroup) groupedSubscriptions.get(type)).items.sort(new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareByPrice((ContentInfo) o1, (ContentInfo) o2);
                    }

                    public int compareByPrice(ContentInfo o1, ContentInfo o2) {
                        // Compares parsed prices ascending, so "$4.99" (4.99) sorts before
                        // "$19.99" (19.99).
                        return Float.valueOf(Float.parseFloat(parsePrice(o1.price)))
                                .compareTo(Float.parseFloat(parsePrice(o2.price)));
                    }
                });
            }
        }
        catch (Exception ee) {
            ee.printStackTrace();
        }

        return groupedSubscriptions;
    }

    /**
     * Passed to both adapters. The "selectedSubscription" key stores the plan the action button
     * will buy, and the "subscriptionType" key switches the list to that group. When one message
     * carries both keys, the plan is stored first.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();

            if (data.containsKey("selectedSubscription")) {
                selectedSubscription = data.getString("selectedSubscription");
            }

            if (data.containsKey("subscriptionType")) {
                selectSubscriptionType(
                        data.getString("subscriptionType"));
            }
        }
    };

    /**
     * Asks the Play Store app to open the redeem page. If no activity in that package handles it,
     * the same URL is opened by any app that can view it.
     */
    private void onRedeemClicked() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/redeem"));
            intent.setPackage("com.android.vending");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        catch (ActivityNotFoundException ex) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/redeem")));
        }
    }

    /**
     * Removes plans priced "0.00" or "0.0" from the named group in the shared map, so they stay
     * gone on later switches. It then hands that list and messageHandler to the adapter. An
     * unknown group name yields null, and the resulting exception is caught, leaving the list
     * unchanged.
     */
    private void selectSubscriptionType(String subscriptionType) {
        try {
            ((SubscriptionGroup) groupedSubscriptions.get(subscriptionType)).items.removeIf(
                    (Predicate<ContentInfo>) subscription -> subscription.price.equalsIgnoreCase("0.00") ||
                                subscription.price.equalsIgnoreCase("0.0"));
            optionsAdapter.setSubscriptions(messageHandler,
                    ((SubscriptionGroup) groupedSubscriptions.get(subscriptionType)).items);

            optionsAdapter.notifyDataSetChanged();
        }
        catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * These calendars take the time when the activity object is created, so now is not refreshed
     * later.
     */
    private Calendar cyberMondayStart = Calendar.getInstance();
    private Calendar cyberMondayEnd = Calendar.getInstance();
    private Calendar now = Calendar.getInstance();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies the slide-down animation to the closing transition.
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.context = this;
        this.activity = this;

        setContentView(R.layout.updated_subscriptions_activity);

        this.preferences = getSharedPreferences(
                getString(R.string.PE_PREFERENCES), Context.MODE_PRIVATE);

        // Stores that this screen has been shown. apply writes asynchronously.
        SharedPreferences.Editor preferenceEditor = preferences.edit();
        preferenceEditor.putBoolean(getString(R.string.PREF_SUBSCRIPTION_DIALOG_POPUP_SHOWN), true);
        preferenceEditor.apply();

        doneButton = findViewById(R.id.subscriptions_dialog_done);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        this.viewPager = findViewById(R.id.subscription_view_pager);
        this.circleIndicator = findViewById(R.id.circle_indicator);

        viewPager.setAdapter(new SubscriptionPagerAdapter(context, messageHandler));
        viewPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        circleIndicator.setViewPager(viewPager);

        this.redeemCodeView = findViewById(R.id.redeem_code);
        this.actionButton = findViewById(R.id.subscription_action);
        this.cyberMondayView = findViewById(R.id.cyber_monday);

        // The offer is shown from November 24 through December 3 of the current year.
        this.cyberMondayStart.set(cyberMondayStart.get(Calendar.YEAR), Calendar.NOVEMBER, 24, 0, 0, 0);
        this.cyberMondayEnd.set(cyberMondayEnd.get(Calendar.YEAR), Calendar.DECEMBER, 3, 23, 59, 59);

        // Both bounds are inclusive, so December 3 at 23:59:30 still shows the offer.
        if (now.compareTo(cyberMondayStart) >= 0 && now.compareTo(cyberMondayEnd) <= 0) {
            cyberMondayView.setVisibility(View.VISIBLE);
        }
        else {
            cyberMondayView.setVisibility(View.GONE);
        }

        // The free-trial label is the default. Any pending license whose source is INAPP switches
        // it to the purchase label.
        actionButton.setText(context.getString(R.string.try_free_for_3_days));
        for (Object license : PlaneEnglish.pendingItems) {
            if (((License) license).source == License.ActivationMethod.INAPP) {
                actionButton.setText(context.getString(R.string.subscriptions_action_purchase));
                break;
            }
        }

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SubscriptionsActivity.this.selectedSubscription != null) {
                    PlaneEnglish.purchaseManager.launchPurchaseFlow(
                            SubscriptionsActivity.this.selectedSubscription,
                            activity);
                }
                else {
                    onBackPressed();
                }
            }
        });

        redeemCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRedeemClicked();
            }
        });

        // The groups and the adapter must both exist before selectSubscriptionType runs below,
        // because it reads both.
        this.optionsRecycler = findViewById(R.id.subscription_options);
        this.groupedSubscriptions = groupSubscriptions();

        this.layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        this.optionsAdapter = new SubscriptionListAdapter(context);

        optionsRecycler.setLayoutManager(layoutManager);
        optionsRecycler.setAdapter(optionsAdapter);

        // If no "VFR and IFR" group survived filtering, the lookup fails inside
        // selectSubscriptionType and the list stays empty.
        selectSubscriptionType("VFR and IFR");
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is not cleared here, so every resume while it is true starts SplashActivity
        // again.
        if (preferences.getBoolean(
                context.getString(R.string.PREF_SUBSCRIPTION_JUST_PURCHASED), false)) {
            startActivity(new Intent(context, SplashActivity.class));
        }
    }
}
