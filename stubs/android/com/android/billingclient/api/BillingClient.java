// Stand-in for Google Play Billing (com.android.billingclient): the client; it works against PlayConsole on the device.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

public final class BillingClient {
    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    private static final String TAG = "PlayBilling";
    private static final int DEVELOPER_BILLING_PROGRAM = 4;
    private static final Random RANDOM = new Random();

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final EnableBillingProgramParams billingProgram;  // null when none was enabled
    private volatile boolean ready;

    private BillingClient(Builder b) {
        context = b.context;
        purchasesUpdatedListener = b.listener;
        billingProgram = b.billingProgram;
    }

    public static Builder newBuilder(Context context) { return new Builder(context); }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private EnableBillingProgramParams billingProgram;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        // Pending purchases are accepted but never produced here.
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            Log.d(TAG, "enablePendingPurchases oneTimeProducts=" + params.oneTimeProducts);
            return this;
        }

        public Builder enableBillingProgram(EnableBillingProgramParams params) {
            Log.d(TAG, "enableBillingProgram " + params.billingProgram
                    + " developerListener=" + (params.developerProvidedBillingListener != null));
            this.billingProgram = params;
            return this;
        }

        public BillingClient build() { return new BillingClient(this); }
    }

    public void startConnection(BillingClientStateListener listener) {
        Log.d(TAG, "startConnection");
        // Connects at once and calls the listener with OK before returning; Play Billing binds to
        // the Play Store service and reports setup later.
        ready = true;
        listener.onBillingSetupFinished(result(BillingResponseCode.OK, "connected"));
    }

    public void endConnection() {
        Log.d(TAG, "endConnection");
        ready = false;
    }

    public boolean isReady() { return ready; }

    // Answers with the catalogue products matching both id and type; unknown ones are left out.
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        if (!ready) {
            listener.onProductDetailsResponse(disconnected(), new QueryProductDetailsResult(found));
            return;
        }
        for (QueryProductDetailsParams.Product p : params.productList) {
            ProductDetails details = PlayConsole.product(p.productId, p.productType);
            Log.d(TAG, "queryProductDetailsAsync " + p.productType + "/" + p.productId + (details == null ? " unknown" : ""));
            if (details != null) {
                found.add(details);
            }
        }
        // The listener runs on the caller's thread before this method returns, unlike Play
        // Billing, which answers asynchronously once connected.
        listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), new QueryProductDetailsResult(found));
    }

    // Checks the flow and returns at once; the user's answer is posted to the main looper.
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Log.d(TAG, "launchBillingFlow account=" + params.obfuscatedAccountId + " profile=" + params.obfuscatedProfileId
                + " developerOption=" + (params.developerBillingOption != null));
        if (!ready) {
            return disconnected();
        }
        if (params.productDetailsParamsList.size() != 1 || params.productDetailsParamsList.get(0).productDetails == null) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "one ProductDetailsParams with ProductDetails is needed");
        }
        BillingFlowParams.ProductDetailsParams item = params.productDetailsParamsList.get(0);
        String id = item.productDetails.getProductId();
        String type = item.productDetails.getProductType();
        Log.d(TAG, "launchBillingFlow " + type + "/" + id + " offerToken=" + item.offerToken);
        if (PlayConsole.product(id, type) == null) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE, "product is not in the catalogue: " + id);
        }
        if (ProductType.SUBS.equals(type) && !hasOffer(item.productDetails, item.offerToken)) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "offer token does not belong to " + id);
        }
        DeveloperBillingOptionParams option = params.developerBillingOption;
        if (option != null) {
            Log.d(TAG, "developer billing option program=" + option.billingProgram + " link=" + option.linkUri
                    + " launchMode=" + option.launchMode + " token=" + option.externalTransactionToken);
            if (option.billingProgram != DEVELOPER_BILLING_PROGRAM || !enabled(DEVELOPER_BILLING_PROGRAM)) {
                return result(BillingResponseCode.DEVELOPER_ERROR, "billing program 4 is not enabled on this client");
            }
            if (option.linkUri == null || TextUtils.isEmpty(option.linkUri.toString())) {
                return result(BillingResponseCode.DEVELOPER_ERROR, "developer billing link is empty");
            }
        }
        if (ProductType.INAPP.equals(type) && PlayConsole.ownsInapp(id)) {
            return result(BillingResponseCode.ITEM_ALREADY_OWNED, "already owned: " + id);
        }
        Handler main = new Handler(Looper.getMainLooper());
        if (option != null) {
            // The user picks developer billing; only the developer billing listener hears of it.
            DeveloperProvidedBillingDetails picked = new DeveloperProvidedBillingDetails(
                    option.externalTransactionToken != null ? option.externalTransactionToken : newToken(),
                    option.linkUri.toString(), null,
                    Collections.singletonList(new DeveloperProvidedBillingDetails.Product(id, type, item.offerToken)));
            DeveloperProvidedBillingListener listener = billingProgram.developerProvidedBillingListener;
            main.post(() -> {
                Log.d(TAG, "user selected developer billing for " + id);
                if (listener != null) {
                    listener.onUserSelectedDeveloperBilling(picked);
                }
            });
        } else {
            // No Play purchase screen appears; PlayConsole.paysForTest decides whether the
            // simulated user pays or cancels.
            boolean pays = PlayConsole.paysForTest();
            main.post(() -> answer(pays, id, type, params));
        }
        return result(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        Log.d(TAG, "queryPurchasesAsync " + params.productType);
        List<Purchase> purchases = new ArrayList<>();
        if (!ready) {
            listener.onQueryPurchasesResponse(disconnected(), purchases);
            return;
        }
        for (String json : PlayConsole.ownedJson(params.productType)) {
            purchases.add(purchase(json));
        }
        // As with product details, the purchases are handed over before returning, not
        // asynchronously as in Play Billing.
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        Log.d(TAG, "consumeAsync " + params.purchaseToken);
        if (!ready) {
            listener.onConsumeResponse(disconnected(), params.purchaseToken);
            return;
        }
        int code = PlayConsole.consume(params.purchaseToken);
        String message = code == BillingResponseCode.OK ? "consumed"
                : code == BillingResponseCode.DEVELOPER_ERROR ? "a subscription is not consumable" : "purchase is not owned";
        listener.onConsumeResponse(result(code, message), params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Log.d(TAG, "acknowledgePurchase " + params.purchaseToken);
        if (!ready) {
            listener.onAcknowledgePurchaseResponse(disconnected());
            return;
        }
        int code = PlayConsole.acknowledge(params.purchaseToken);
        listener.onAcknowledgePurchaseResponse(result(code, code == BillingResponseCode.OK ? "acknowledged" : "purchase is not owned"));
    }

    // The country is the device locale's, else the default locale's.
    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener) {
        Log.d(TAG, "getBillingConfigAsync");
        if (!ready) {
            listener.onBillingConfigResponse(disconnected(), null);
            return;
        }
        // Play Billing instead reports the country of the user's Play billing account, whatever
        // the device locale is.
        LocaleList locales = context.getResources().getConfiguration().getLocales();
        String country = locales.isEmpty() ? "" : locales.get(0).getCountry();
        if (country.isEmpty()) {
            country = Locale.getDefault().getCountry();
        }
        listener.onBillingConfigResponse(result(BillingResponseCode.OK, ""), new BillingConfig(country));
    }

    public void isBillingProgramAvailableAsync(int program, BillingProgramAvailabilityListener listener) {
        Log.d(TAG, "isBillingProgramAvailableAsync " + program);
        if (!ready) {
            listener.onBillingProgramAvailabilityResponse(disconnected(), null);
        } else if (enabled(program)) {
            listener.onBillingProgramAvailabilityResponse(result(BillingResponseCode.OK, ""), new BillingProgramAvailabilityDetails());
        } else {
            listener.onBillingProgramAvailabilityResponse(notEnabled(program), null);
        }
    }

    public void createBillingProgramReportingDetailsAsync(BillingProgramReportingDetailsParams params,
                                                          BillingProgramReportingDetailsListener listener) {
        Log.d(TAG, "createBillingProgramReportingDetailsAsync program=" + params.billingProgram
                + " developerBillingType=" + params.developerBillingType);
        if (!ready) {
            listener.onCreateBillingProgramReportingDetailsResponse(disconnected(), null);
        } else if (enabled(params.billingProgram)) {
            listener.onCreateBillingProgramReportingDetailsResponse(result(BillingResponseCode.OK, ""),
                    new BillingProgramReportingDetails(newToken()));
        } else {
            listener.onCreateBillingProgramReportingDetailsResponse(notEnabled(params.billingProgram), null);
        }
    }

    // The dialog is taken as seen and closed at once.
    public void showBillingProgramInformationDialog(Activity activity, BillingProgramInformationDialogParams params,
                                                    BillingProgramInformationDialogListener listener) {
        Log.d(TAG, "showBillingProgramInformationDialog program=" + params.billingProgram
                + " token=" + params.externalTransactionToken);
        if (!ready) {
            listener.onBillingProgramInformationDialogResponse(disconnected());
        } else {
            listener.onBillingProgramInformationDialogResponse(enabled(params.billingProgram)
                    ? result(BillingResponseCode.OK, "") : notEnabled(params.billingProgram));
        }
    }

    // The user's answer to a Play purchase flow: cancel, or pay and own the product.
    private void answer(boolean pays, String productId, String type, BillingFlowParams params) {
        if (purchasesUpdatedListener == null) {
            Log.d(TAG, "no PurchasesUpdatedListener; answer for " + productId + " dropped");
            return;
        }
        if (!pays) {
            Log.d(TAG, "user canceled " + productId);
            purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "user canceled"), null);
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", String.format(Locale.US, "GPA.%04d-%04d-%04d-%05d",
                    RANDOM.nextInt(10000), RANDOM.nextInt(10000), RANDOM.nextInt(10000), RANDOM.nextInt(100000)));
            json.put("packageName", context.getPackageName());
            json.put("productId", productId);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", newToken());
            json.putOpt("obfuscatedAccountId", params.obfuscatedAccountId);
            json.putOpt("obfuscatedProfileId", params.obfuscatedProfileId);
            json.put("acknowledged", false);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String originalJson = json.toString();
        PlayConsole.own(type, json);
        Log.d(TAG, "user paid " + originalJson);
        List<Purchase> purchases = new ArrayList<>();
        purchases.add(purchase(originalJson));
        purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), purchases);
    }

    private boolean enabled(int program) {
        return billingProgram != null && billingProgram.billingProgram == program;
    }

    private static boolean hasOffer(ProductDetails details, String offerToken) {
        if (offerToken == null || details.getSubscriptionOfferDetails() == null) {
            return false;
        }
        for (ProductDetails.SubscriptionOfferDetails offer : details.getSubscriptionOfferDetails()) {
            if (offerToken.equals(offer.getOfferToken())) {
                return true;
            }
        }
        return false;
    }

    private static Purchase purchase(String originalJson) {
        try {
            // Purchases here carry an empty signature, whereas Play Billing signs each purchase's
            // JSON.
            return new Purchase(originalJson, "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String newToken() {
        return UUID.randomUUID().toString();
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "client is not connected; call startConnection");
    }

    private static BillingResult notEnabled(int program) {
        return result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "billing program " + program + " is not enabled on this client");
    }
}
