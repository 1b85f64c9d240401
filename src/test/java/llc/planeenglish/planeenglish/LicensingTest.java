/*
 * Robolectric tests of the account screen's licence list, the institution access-code setup and
 * the two paywalls. Each runs as a signed-in pilot, with setup complete and the local server
 * started. licence writes licence documents straight into the licenses collection.
 * launchedDashboard then goes through the launcher, so the app reads them afresh before the
 * dashboard is built. started empties the queue of started screens, clicks a view and returns the
 * screen that click started; every navigation check here relies on it. Store extends BillingClient
 * and is put into the purchase manager's billingClient field by reflection. It answers connection,
 * product queries, purchase flows and acknowledgements synchronously.
 */
package llc.planeenglish.planeenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static llc.planeenglish.planeenglish.AppHost.text;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.android.billingclient.api.*;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.FirebaseFirestore;

import app.licensing.ContentInfo;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import localserver.LocalServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/** Licences held, the institution access code and the paywalls, reached from the dashboard's account icon. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesOnDevice.class, instrumentedPackages = "com.google.android.gms.common", qualifiers = "w411dp-h891dp")
public class LicensingTest {
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000; licence expiries are given as
     * multiples of it from now.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * The device AppHost prepares, set before each test.
     */
    private Context context;
    /**
     * The signed-in pilot's id, written as the User of every licence.
     */
    private String uid;

    @Before
    public void signedIn() throws Exception {
        context = AppHost.device();
        // The server is started before setup and sign-in.
        LocalServer.start(context);
        AppHost.completeSetup(context);
        uid = AppHost.signInPilot();
    }

    @After
    public void stopServer() {
        LocalServer.stop();
    }

    @Test
    public void licencesHeldShowTheirExpiryAndCanBeRemoved() throws Exception {
        // licences the licence server granted earlier: the trial, an in-app one bought before the old paywall's cutoff, an expired one
        licence("trial", "pe_subscription_trial", "AUTO", 3 * DAY);
        licence("bought", "pe_subscription_monthly", "INAPP", 30 * DAY);
        licence("lapsed", "pe_subscription_annual", "INAPP", -DAY);
        // Tab position 1 holds the list of licences held.
        AccountActivity account = accountTab(1);
        ListView list = account.findViewById(R.id.settings_current_licenses_list);
        assertEquals(3, list.getAdapter().getCount());
        Map<String, View> rows = new HashMap<>();
        // Rows are built straight from the adapter and keyed by the id text, so the checks do not
        // depend on list order.
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.put(text(row, R.id.subscription_id), row);
        }
        assertEquals("Trial Access", text(rows.get("trial"), R.id.subscription_name));
        // The trial's remove button is disabled, while the expired licence has no remove button at
        // all.
        assertFalse(rows.get("trial").findViewById(R.id.subscription_remove).isEnabled());
        assertTrue(text(rows.get("lapsed"), R.id.subscription_expires).startsWith("Expired on"));
        assertEquals(View.GONE, rows.get("lapsed").findViewById(R.id.subscription_remove).getVisibility());
        assertEquals("VFR Monthly", text(rows.get("bought"), R.id.subscription_name));
        assertTrue(text(rows.get("bought"), R.id.subscription_expires).startsWith("Expires on"));

        // With a bought in-app licence held, the add button opens the old paywall.
        assertEquals(OldSubscriptionsActivity.class.getName(), started(account, R.id.settings_add_license).getComponent().getClassName());
        View remove = rows.get("bought").findViewById(R.id.subscription_remove);
        assertEquals(View.VISIBLE, remove.getVisibility());
        // Removing the bought licence starts the splash screen, leaves two entries in pendingItems
        // and adds a Removed field to its document.
        assertEquals(SplashActivity.class.getName(), started(remove).getComponent().getClassName());
        assertEquals(2, PlaneEnglish.pendingItems.size());
        assertNotNull(FirebaseFirestore.getInstance().collection("licenses").document("bought").get().getResult().get("Removed"));
    }

    @Test
    public void institutionIsFoundByItsCodeAndTheLicenceServerRefusesTheRedeem() throws Exception {
        // Makes the institution require its data agreement, so activation asks for it.
        FirebaseFirestore.getInstance().collection("institutions").document("PRAIRIE").update("Show_User_Data_Agreement", true);
        AccountActivity account = accountTab(2);
        Intent setup = started(account, R.id.settings_add_license);
        // The add button on tab 2 starts the licence setup in institution mode.
        assertEquals("institution", setup.getStringExtra("type"));
        LicenseSetupActivity intro = Robolectric.buildActivity(LicenseSetupActivity.class, setup).setup().get();
        tap(intro, "NEXT");
        EditText code = intro.findViewById(R.id.license_setup_finalize_code_edittext);

        // An unknown code gives the search error.
        code.setText("NOSUCH-1234");
        intro.findViewById(R.id.license_setup_finalize_code_activate).performClick();
        assertShown(intro, R.string.settings_institution_error_search);
        code.setText("PRAIRIE-7Q4K");
        intro.findViewById(R.id.license_setup_finalize_code_activate).performClick();
        AppHost.settle(10);
        // Declining the agreement shows its error and stops. Activating again and accepting then
        // reaches the licence server.
        answerAgreement(DialogInterface.BUTTON_NEGATIVE);
        assertShown(intro, R.string.settings_institution_error_user_data_agreement);
        intro.findViewById(R.id.license_setup_finalize_code_activate).performClick();
        AppHost.settle(10);
        answerAgreement(DialogInterface.BUTTON_POSITIVE);
        // The server refuses the redeem, which shows as the access-code error.
        assertShown(intro, R.string.license_error_access_code);

        // DONE without a licence shows the invalid-state message and leaves nothing pending.
        tap(intro, "DONE");
        assertShown(intro, R.string.license_setup_finalize_invalid_state);
        assertTrue(PlaneEnglish.pendingItems.isEmpty());
    }

    @Test
    public void paywallListsThePlansAndBuyingGrantsNoLicence() throws Exception {
        AccountActivity account = accountTab(1);
        // With no licences, the empty view shows.
        assertEquals(View.VISIBLE, account.findViewById(R.id.settings_no_current_subscriptions).getVisibility());
        assertNotNull(PlaneEnglish.purchaseManager);
        Store store = new Store();
        // Replaces the private billingClient field with Store. The connection is then started by
        // hand with the purchase manager as listener, so Store keeps it as the buyer.
        Field client = PlaneEnglish.purchaseManager.getClass().getDeclaredField("billingClient");
        client.setAccessible(true);
        client.set(PlaneEnglish.purchaseManager, store);
        store.startConnection(PlaneEnglish.purchaseManager);
        AppHost.settle(10);
        // The annual price comes from the product details that Store answered.
        assertEquals("$59.99", ((ContentInfo) PlaneEnglish.subscriptionPlans.get("pe_subscription_annual")).price);
        launchedDashboard(); // a restart through the launcher (content switch, update check) reads the rules afresh

        Intent paywallIntent = started(account, R.id.settings_add_license);
        assertEquals(SubscriptionsActivity.class.getName(), paywallIntent.getComponent().getClassName());
        SubscriptionsActivity paywall = Robolectric.buildActivity(SubscriptionsActivity.class, paywallIntent).setup().get();
        AppHost.settle(10);
        RecyclerView plans = paywall.findViewById(R.id.subscription_options);
        // The paywall lists one plan at first, the annual one at $59.99.
        assertEquals(1, plans.getAdapter().getItemCount());
        assertEquals("$59.99", text(plans.getChildAt(0), R.id.subscription_price));
        // The pager's first page is a RecyclerView of features with at least one item.
        assertTrue(((RecyclerView) ((ViewGroup) paywall.findViewById(R.id.subscription_view_pager)).getChildAt(0)).getAdapter().getItemCount() > 0);
        assertEquals(context.getString(R.string.try_free_for_3_days), text(paywall.getWindow().getDecorView(), R.id.subscription_action));

        // Unpaid, the flow runs once and ends as cancelled.
        paywall.findViewById(R.id.subscription_action).performClick();
        AppHost.settle(10);
        assertEquals(1, store.flows);
        // Paid, the flow returns a purchase with token token-1, which gets acknowledged. Even so,
        // no licence is pending or written for the user.
        store.paid = true;
        paywall.findViewById(R.id.subscription_action).performClick();
        AppHost.settle(40);
        assertEquals(List.of("token-1"), store.acknowledged);
        assertTrue(PlaneEnglish.pendingItems.isEmpty());
        assertTrue(FirebaseFirestore.getInstance().collection("licenses").whereEqualTo("User", uid).get().getResult().size() == 0);

        AppHost.tap(paywall.findViewById(R.id.switch_button)); // below the page's four features
        AppHost.settle(10);
        // After the switch, the plan row shows the monthly price.
        assertEquals("$9.99", text(plans.getChildAt(0), R.id.subscription_price));
        // an early in-app subscriber's add button opens the old paywall: plans by billing period, with the free row
        context.getSharedPreferences(context.getString(R.string.PE_PREFERENCES), 0).edit()
                .putBoolean(context.getString(R.string.HAS_SUBSCRIPTION), true).putBoolean(context.getString(R.string.USE_OLD_SUBSCRIPTION), true).commit();
        // The old paywall's list has two rows, the first the monthly plan at $9.99.
        Intent old = started(account, R.id.settings_add_license);
        ListView oldPlans = Robolectric.buildActivity(OldSubscriptionsActivity.class, old).setup().get().findViewById(R.id.subscription_options);
        assertEquals(2, oldPlans.getAdapter().getCount());
        assertEquals("$9.99", ((ContentInfo) oldPlans.getAdapter().getItem(0)).price);
    }

    @Test
    public void dashboardOpensThePaywallOnlyWhenNoLicenceIsValid() throws Exception {
        // With a valid trial, the launch sets HAS_SUBSCRIPTION and the dashboard starts no other
        // screen.
        licence("trial", "pe_subscription_trial", "AUTO", 3 * DAY);
        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.PE_PREFERENCES), 0);
        preferences.edit().putBoolean(context.getString(R.string.PREF_DOWNLOAD_DATA), true).commit(); // the launcher checks for updates
        launchedDashboard();
        assertTrue(preferences.getBoolean(context.getString(R.string.HAS_SUBSCRIPTION), false));
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Moves the trial's expiry a day into the past. The next launch clears the flag and the
        // dashboard starts the paywall.
        FirebaseFirestore.getInstance().collection("licenses").document("trial").update("Expires", new Date(System.currentTimeMillis() - DAY));
        launchedDashboard();
        assertFalse(preferences.getBoolean(context.getString(R.string.HAS_SUBSCRIPTION), true));
        assertEquals(SubscriptionsActivity.class.getName(), Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /** The dashboard that the launcher opens, once it has checked the updates for each licence held. */
    private Activity launchedDashboard() throws Exception {
        // AppHost.launch returns the intent the launcher starts, which must be the dashboard.
        Intent launched = AppHost.launch();
        assertEquals(MainActivityDashboard.class.getName(), launched.getComponent().getClassName());
        ShadowApplication device = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        while (device.getNextStartedActivity() != null) ;
        Activity dashboard = Robolectric.buildActivity(MainActivityDashboard.class, launched).setup().get();
        AppHost.settle(20);
        return dashboard;
    }

    /** The dashboard, the account screen from its icon, and the account tab at the position. */
    private AccountActivity accountTab(int tab) throws Exception {
        Activity dashboard = launchedDashboard();
        Intent intent = started(dashboard, R.id.account_icon);
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
        ((TabLayout) account.findViewById(R.id.account_tabs)).getTabAt(tab).select();
        AppHost.settle(10);
        return account;
    }

    /**
     * Writes a licence document under id for the pilot. The plan id goes in Institution,
     * License_Type is always monthly and Created is fixed. Expires is now plus expiresIn, so a
     * negative value gives a lapsed licence.
     */
    private void licence(String id, String institution, String source, long expiresIn) {
        FirebaseFirestore.getInstance().collection("licenses").document(id).set(new HashMap<>(Map.of("User", uid, "Institution", institution,
                "License_Type", "pe_subscription_monthly", "Source", source, "Created", new Date(1735689600000L),
                "Expires", new Date(System.currentTimeMillis() + expiresIn))));
    }

    /**
     * Looks the view up by id in the activity and clicks it through the overload below.
     */
    private static Intent started(Activity activity, int view) throws Exception {
        return started(activity.findViewById(view));
    }

    /** The screen a click on the view starts (screens started before it, such as the dashboard's offer, are passed over). */
    private static Intent started(View view) throws Exception {
        ShadowApplication device = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        while (device.getNextStartedActivity() != null) ;
        view.performClick();
        AppHost.settle(10);
        // Null if the click started no screen.
        return device.getNextStartedActivity();
    }

    private static void answerAgreement(int button) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        AppHost.settle(40);
    }

    private static void tap(Activity activity, String label) throws Exception {
        List<View> found = new ArrayList<>();
        // The cast through ArrayList<?> lets the List<View> pass where the call needs an
        // ArrayList. Views whose text contains the label are found, and the first is clicked.
        activity.getWindow().getDecorView().findViewsWithText((ArrayList<View>) (ArrayList<?>) found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        AppHost.settle(10);
    }

    /** The message shows (in a snackbar: one at a time, each for a few seconds). */
    private void assertShown(Activity activity, int message) throws Exception {
        ArrayList<View> found = new ArrayList<>();
        // Polls up to 200 times, settling one step before each search, and stops at the first
        // find. A message shown and gone within those steps is still caught.
        for (int i = 0; i < 200 && found.isEmpty(); i++) {
            AppHost.settle(1);
            activity.getWindow().getDecorView().findViewsWithText(found, context.getString(message), View.FIND_VIEWS_WITH_TEXT);
        }
        // The failure message is the expected text.
        assertFalse(context.getString(message), found.isEmpty());
    }

    /**
     * The store's part, in the tests alone: it sells the two active sample plans and, once set to paid, answers a
     * purchase flow with a purchase; unpaid, it answers as a user who leaves the flow.
     */
    static class Store extends BillingClient {
        /**
         * Set true to make the next purchase flow succeed.
         */
        boolean paid;
        /**
         * Counts every launchBillingFlow call, paid or not.
         */
        int flows;
        /**
         * Purchase tokens, in the order they were acknowledged.
         */
        final List<String> acknowledged = new ArrayList<>();
        /**
         * The startConnection listener, which receives every purchase update.
         */
        private PurchasesUpdatedListener buyer;

        /**
         * A result that carries only a response code; 0 is OK.
         */
        static BillingResult result(int code) {
            return BillingResult.newBuilder().setResponseCode(code).build();
        }

        public void startConnection(BillingClientStateListener listener) {
            // The listener must also be a PurchasesUpdatedListener. Setup is reported OK at once.
            buyer = (PurchasesUpdatedListener) listener;
            listener.onBillingSetupFinished(result(BillingClient.BillingResponseCode.OK));
        }

        public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
            try {
                // ProductDetails is built through its private constructor, which takes the product
                // JSON. Both plans are answered whatever the query asked for.
                Constructor<ProductDetails> details = ProductDetails.class.getDeclaredConstructor(String.class);
                details.setAccessible(true);
                listener.onProductDetailsResponse(result(0), List.of(
                        details.newInstance(product("pe_subscription_monthly", "VFR Monthly", "$9.99", 9990000, "P1M")),
                        details.newInstance(product("pe_subscription_annual", "VFR and IFR Annual", "$59.99", 59990000, "P1Y"))));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        private static String product(String id, String name, String price, long micros, String period) {
            // Fills the product JSON: the id also forms the offer token, the name fills title,
            // name and description, and price, micros and period make one pricing phase. Micros
            // are the price × 1,000,000, so $9.99 is 9990000.
            return String.format("{\"productId\":\"%s\",\"type\":\"subs\",\"title\":\"%2$s\",\"name\":\"%2$s\",\"description\":\"%2$s\","
                    + "\"subscriptionOfferDetails\":[{\"basePlanId\":\"base\",\"offerIdToken\":\"offer-%1$s\",\"offerTags\":[],\"pricingPhases\":"
                    + "[{\"formattedPrice\":\"%3$s\",\"priceAmountMicros\":%4$d,\"priceCurrencyCode\":\"USD\",\"billingPeriod\":\"%5$s\","
                    + "\"recurrenceMode\":1,\"billingCycleCount\":0}]}]}", id, name, price, micros, period);
        }

        public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
            // Reports that no purchases are owned.
            listener.onQueryPurchasesResponse(result(0), new ArrayList<>());
        }

        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            // Unpaid, reports USER_CANCELED with no purchases. Paid, reports one unacknowledged
            // annual purchase with token token-1. The returned result is OK either way.
            flows++;
            try {
                if (!paid) buyer.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
                else buyer.onPurchasesUpdated(result(0), List.of(new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"pe_subscription_annual\","
                        + "\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"token-1\",\"acknowledged\":false,\"quantity\":1}", "")));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return result(0);
        }

        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
            // Records the token before answering OK.
            acknowledged.add(params.getPurchaseToken());
            listener.onAcknowledgePurchaseResponse(result(0));
        }

        /**
         * Fixed answers for the rest of the client: it is always connected and ready, the dialogs
         * get code -2, and the remaining calls never call back.
         */
        public int getConnectionState() { return ConnectionState.CONNECTED; }
        public boolean isReady() { return true; }
        public void endConnection() { }
        public BillingResult isFeatureSupported(String feature) { return result(0); }
        public BillingResult showAlternativeBillingOnlyInformationDialog(Activity a, AlternativeBillingOnlyInformationDialogListener l) { return result(-2); }
        public BillingResult showExternalOfferInformationDialog(Activity a, ExternalOfferInformationDialogListener l) { return result(-2); }
        public BillingResult showInAppMessages(Activity a, InAppMessageParams p, InAppMessageResponseListener l) { return result(-2); }
        public void consumeAsync(ConsumeParams p, ConsumeResponseListener l) { }
        public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener l) { }
        public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener l) { }
        public void getBillingConfigAsync(GetBillingConfigParams p, BillingConfigResponseListener l) { }
        public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener l) { }
        public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener l) { }
        public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams p, PurchaseHistoryResponseListener l) { }
        public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener l) { }
        public void queryPurchasesAsync(String type, PurchasesResponseListener l) { }
        public void querySkuDetailsAsync(SkuDetailsParams p, SkuDetailsResponseListener l) { }
    }
}
