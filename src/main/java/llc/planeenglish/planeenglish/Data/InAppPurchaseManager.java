package llc.planeenglish.planeenglish.Data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.volley.RequestQueue;
import com.google.common.collect.ImmutableList;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.generator.SpokenText;

import llc.planeenglish.planeenglish.PlaneEnglish;
import llc.planeenglish.planeenglish.R;

import com.android.volley.toolbox.Volley;

import app.licensing.ContentInfo;
import app.licensing.License;

/**
 * PurchaseManager deals with in-app subscriptions and purchases associated with the user's account.
 */
public class InAppPurchaseManager  implements PurchasesUpdatedListener, BillingClientStateListener {
    private final String TAG = "InAppPurchaseManager";

    private SharedPreferences                   preferences;
    private Context                             context;
    private BillingClient                       billingClient;
    private InAppPurchaseManager                self;
    private RequestQueue                requestQueue;
    private FirebaseFirestore                   firestore;
    private FirebaseAnalytics                   analytics;
    private Handler                             uiHandler;
    private Handler                             purchaseHandler;
    private ArrayList                           pendingItems;


    /**
     * Instantiate the purchase manager. When the network is available, builds the billingClient
     * object and starts its connection.
     *
     * @param context         Parent context.
     * @param handler         Handler that receives status and error messages.
     * @param purchaseHandler Handler passed on when purchases are redeemed.
     */
    public InAppPurchaseManager(Context context, Handler handler, Handler purchaseHandler) {
        this.context         = context;
        this.self            = this;
        this.preferences     = context.getSharedPreferences(context.getString(R.string.PE_PREFERENCES), Context.MODE_PRIVATE);
        this.requestQueue    = Volley.newRequestQueue(context);
        this.firestore       = FirebaseFirestore.getInstance();
        this.pendingItems    = new ArrayList();
        this.analytics       = FirebaseAnalytics.getInstance(context);
        this.uiHandler       = handler;
        this.purchaseHandler = purchaseHandler;

        if (PlaneEnglish.contentManager.isNetworkAvailable()) {
            billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
            billingClient.startConnection(this);
        }
    }


    /**
     * Receives purchase updates. Errors are sent to the handler so the UI can show the user
     * an explanatory error message.
     *
     * @param billingResult Object with details about the transaction.
     * @param list          Purchases that were updated.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List list) {

        // Good response. Store the subscripton data for later reading by the MainActivity.
        if (billingResult.getResponseCode() == 0 && list != null) {
            try {
                SharedPreferences.Editor prefEditor = this.preferences.edit();
                prefEditor.putBoolean(context.getString(R.string.PREF_SUBSCRIPTION_JUST_PURCHASED), true);
                prefEditor.apply();
            }
            catch (Exception e) { e.printStackTrace(); }

            handlePurchases(list, purchaseHandler);
        }

        // User cancelled; nothing is reported.
        else if (billingResult.getResponseCode() == 1) {
        }

        // All other errors.
        else {
            sendError(String.format ("%s (Error code: %d)", context.getString(R.string.subscription_error_purchase), billingResult.getResponseCode()));
        }
    }

    /**
     * On a successful billing setup, notifies the UI handler; otherwise tells the user
     * what has happened.
     *
     * @param billingClient Indicates the success/failure of the google play purchasing services.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingClient) {
        if (billingClient.getResponseCode() == 0) {

            if (uiHandler != null) {
                Message message = uiHandler.obtainMessage();
                Bundle data = new Bundle();
                data.putInt("code", 1);    // Inapp Purchasing.
                data.putSerializable("state", AndroidContentManager.UpdateState.INAPP_SUB);
                message.setData(data);
                uiHandler.sendMessage(message);
            }
        }
        else {
            sendError(String.format(context.getString(R.string.subscription_error_generic), billingClient.getDebugMessage()));
        }
    }


    /**
     * Reconnect billing client to service after it was disconnected.
     */
    @Override
    public void onBillingServiceDisconnected() {
        AppLogger.log(TAG, "Billing services disconnected.");

        try                    { if (PlaneEnglish.contentManager.isNetworkAvailable()) { this.billingClient.startConnection(this); } }
        catch (Exception e)    { e.printStackTrace(); }
    }



    /**
     * Maps billing period codes to a display label.
     *
     * @param period Billing period code, e.g. P1M.
     * @return       The label, or the given period if it is not known.
     */
    public String getSubscriptionLabel ( String period ) {

        switch (SpokenText.upperCase(period)) {
            case ("P1W"):
                return context.getString(R.string.settings_subscription_1W);

            case ("P1M"):
                return context.getString(R.string.settings_subscription_1M);

            case ("P3M"):
                return context.getString(R.string.settings_subscription_3M);

            case ("P6M"):
                return context.getString(R.string.settings_subscription_6M);

            case ("P1Y"):
                return context.getString(R.string.settings_subscription_1Y);
        }

        return period;
    }


    /**
     * Get product details for subscriptions.
     */
    public void queryProductDetails ( HashMap subscriptionPlans ) {

        List productList = new ArrayList<>();

        for (Map.Entry<String, ContentInfo> entry : ((HashMap<String, ContentInfo>)subscriptionPlans).entrySet()) {
            if (entry.getValue().active && (!entry.getValue().restricted || entry.getValue().restrictionLifted))
                productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(entry.getKey()).setProductType("subs").build());
        }

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(ImmutableList.copyOf(productList)).build();

        // The handler to receive the product details.
        ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List productDetailsList) {

                if (billingResult.getResponseCode() == 0) {
                    for (ProductDetails productDetail : (List<ProductDetails>) productDetailsList) {
                        String productId = productDetail.getProductId();
                        PlaneEnglish.cachedLessons.put(productId, productDetail);
                        ContentInfo plan = (ContentInfo)PlaneEnglish.subscriptionPlans.get(productId);
                        plan.storeText = productDetail.getDescription();

                        for (ProductDetails.SubscriptionOfferDetails offerDetail : (List<ProductDetails.SubscriptionOfferDetails>) productDetail.getSubscriptionOfferDetails()) {
                            List pricingPhaseDetails = offerDetail.getPricingPhases().getPricingPhaseList();

                            // With more than one phase, the first one is the introductory phase.
                            int startingPhase = 0;
                            if (pricingPhaseDetails.size() > 1) {
                                plan.introductoryPrice = ((ProductDetails.PricingPhase)pricingPhaseDetails.get(startingPhase)).getFormattedPrice();
                                plan.introductoryPeriod = getSubscriptionLabel(((ProductDetails.PricingPhase)pricingPhaseDetails.get(startingPhase)).getBillingPeriod());
                                startingPhase = 1;
                            }

                            for (int i = startingPhase; i < pricingPhaseDetails.size(); i++) {
                                plan.price = ((ProductDetails.PricingPhase)pricingPhaseDetails.get(i)).getFormattedPrice();
                                plan.billingPeriod = getSubscriptionLabel(((ProductDetails.PricingPhase)pricingPhaseDetails.get(i)).getBillingPeriod());
                            }
                        }
                        PlaneEnglish.subscriptionPlans.put(productId, plan);
                    }

                    // Write the subscriptionPlans collection to local storage.
                    try { FileObjectStore.writeObject(context, context.getString(R.string.PREF_SUBSCRIPTION_RULES_KEY), PlaneEnglish.subscriptionPlans); }
                    catch (Exception e) { }

                    if (uiHandler != null) {
                        Message message = uiHandler.obtainMessage();
                        Bundle data = new Bundle();
                        data.putInt("code", 2);
                        data.putSerializable("state", AndroidContentManager.UpdateState.INAPP_SUB);
                        message.setData(data);
                        uiHandler.sendMessage(message);
                    }

                }
            }
        };

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener);
    }


    /**
     * Queries the user's subscription purchases and handles them.
     */
    public void querySubscriptions() {
        this.billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType("subs").build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List list) {

                        if (billingResult.getResponseCode() == 0) {
                            handlePurchases(list, purchaseHandler);
                        }

                        else {
                            sendError(String.format("%s (Error code: %d)", String.format(context.getString(R.string.subscription_error_generic), billingResult.getDebugMessage()), billingResult.getResponseCode()));
                        }
                    }
                }
            );
    }


    /**
     * Calls the launchBillingFlow() method which originates from the billingClient. This creates the pop-up purchase box
     * that collects payment.
     *
     * @param productId             The id identifying the product/subscription to be bought
     * @param activity              The parent activity
     */
    public void launchPurchaseFlow ( String productId, Activity activity ) {

        try {
            ProductDetails productDetails = (ProductDetails) PlaneEnglish.cachedLessons.get(productId);

            // Use the offer token of the first subscription offer, if there is one.
            String offerToken = productDetails != null && productDetails.getSubscriptionOfferDetails() != null && productDetails.getSubscriptionOfferDetails().size() > 0 ? ((ProductDetails.SubscriptionOfferDetails)productDetails.getSubscriptionOfferDetails().get(0)).getOfferToken() : "";

            List productDetailsParams = ImmutableList.of(
                    BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).setOfferToken(offerToken).build()
            );

            //  Go google play pay dialog.
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParams).build();
            billingClient.launchBillingFlow(activity, billingFlowParams);

            // Firebase analytics.
            String priceString = ((ContentInfo)PlaneEnglish.subscriptionPlans.get(productId)).price.replace("$", "");

            Bundle productData = new Bundle();
            productData.putString("item_id", productId);
            productData.putString("item_name", ((ContentInfo)PlaneEnglish.subscriptionPlans.get(productId)).name);
            productData.putDouble("price", Double.parseDouble(priceString));
            productData.putString("affiliation", "ARSim");
            productData.putLong("quantity", 1);

            Bundle eventData = new Bundle();
            eventData.putParcelableArray("items", new Parcelable[] { productData });
            eventData.putString("currency", "USD");
            eventData.putDouble("value", Double.parseDouble(priceString));
            analytics.logEvent("begin_checkout", eventData);
        }

        catch (Exception e) {
            sendError(context.getString(R.string.subscription_error_purchase));
        }
    }


    /**
     * Send off an error message that tells the user that something went wrong.
     *
     */
    public void sendError(String message) {

        if (uiHandler != null) {
            Message uiMessage = uiHandler.obtainMessage();
            Bundle data = new Bundle();
            data.putInt("code", -1);
            data.putString("error", message);
            data.putSerializable("state", AndroidContentManager.UpdateState.INAPP_SUB);
            uiMessage.setData(data);
            uiHandler.sendMessage(uiMessage);
        }
    }


    /**
     * Redeems purchased products, acknowledges and logs purchases that are not yet acknowledged,
     * then notifies the UI handler that the purchases were checked.
     *
     * @param purchases     List of purchases, and the id's of products associated with them.
     * @param handler       Handler passed on to the license redemption.
     */
    public void handlePurchases(List purchases, Handler handler) {

        if (purchases != null && !purchases.isEmpty()) {

            for (Purchase purchase : (List<Purchase>) purchases) {
                try {

                    // User purchased the product. Send off the redemption request.
                    if (purchase.getPurchaseState() == 1) {
                        for (String skuId : purchase.getProducts())
                            PlaneEnglish.userDataStore.redeemLicense(skuId, null, purchase.getOrderId(), License.ActivationMethod.INAPP.toString(), handler);
                    }


                    // Check if the purchase needs acknowledgment.
                    if ( !purchase.isAcknowledged() ) {
                        final Purchase currPurchase = purchase;

                        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingClient) {
                                AppLogger.log(TAG, String.format("Purchase acknowledgement result for %s: %d (%s)", currPurchase.getOrderId(), billingClient.getResponseCode(), billingClient.getDebugMessage()));
                            }
                        });

                        try {
                            // For analytics.
                            String productId = purchase.getProducts().get(0);
                            String priceString = ((ContentInfo)PlaneEnglish.subscriptionPlans.get(productId)).price.replace("$", "");

                            Bundle productData = new Bundle();
                            productData.putString("item_id", productId);
                            productData.putString("item_name", ((ContentInfo)PlaneEnglish.subscriptionPlans.get(productId)).name);
                            productData.putDouble("price", Double.parseDouble(priceString));
                            productData.putString("affiliation", "ARSim");
                            productData.putLong("quantity", purchase.getQuantity());

                            Bundle eventData = new Bundle();
                            eventData.putParcelableArray("items", new Parcelable[] { productData });
                            eventData.putString("currency", "USD");
                            eventData.putDouble("value", Double.parseDouble(priceString));
                            eventData.putString("transaction_id", purchase.getOrderId());
                            analytics.logEvent("purchase", eventData);
                        }
                        catch (Exception e) { e.printStackTrace(); }
                    }
                }
                catch (Exception e) { e.printStackTrace(); }
            }
        }

        if (uiHandler != null) {
            Message message = uiHandler.obtainMessage();
            Bundle data = new Bundle();
            data.putInt("code", 3);
            data.putSerializable("state", AndroidContentManager.UpdateState.INAPP_SUB);
            message.setData(data);
            uiHandler.sendMessage(message);
        }
    }


}
