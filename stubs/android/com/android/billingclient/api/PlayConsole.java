// Stand-in for Google Play Billing (com.android.billingclient): test-facing Play Console catalogue and the device account's owned purchases.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PlayConsole {
    // Catalogue keyed by "type/productId"; owned purchases keyed by purchase token, per type.
    private static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
    private static final Map<String, JSONObject> ownedInapp = new LinkedHashMap<>();
    private static final Map<String, JSONObject> ownedSubs = new LinkedHashMap<>();
    private static boolean pays;

    private PlayConsole() {
    }

    // Registers (or replaces) a product; type is BillingClient.ProductType.INAPP or SUBS.
    public static synchronized void addProduct(String productId, String type, String title, String description,
                                               long priceAmountMicros, String currencyCode, String formattedPrice) {
        if (!BillingClient.ProductType.INAPP.equals(type) && !BillingClient.ProductType.SUBS.equals(type)) {
            throw new IllegalArgumentException("product type must be inapp or subs: " + type);
        }
        catalogue.put(type + "/" + productId, new ProductDetails(productId, type, title, description,
                priceAmountMicros, currencyCode, formattedPrice));
    }

    // Whether the user pays in the next purchase flows (default false: the user cancels).
    public static synchronized void setPaysForTest(boolean paysForTest) {
        pays = paysForTest;
    }

    // Clears the catalogue, the owned purchases and the pay switch.
    public static synchronized void reset() {
        catalogue.clear();
        ownedInapp.clear();
        ownedSubs.clear();
        pays = false;
    }

    static synchronized ProductDetails product(String productId, String type) {
        return catalogue.get(type + "/" + productId);
    }

    static synchronized boolean paysForTest() {
        return pays;
    }

    static synchronized void own(String type, JSONObject purchaseJson) {
        owned(type).put(purchaseJson.optString("purchaseToken"), purchaseJson);
    }

    static synchronized boolean ownsInapp(String productId) {
        for (JSONObject json : ownedInapp.values()) {
            if (json.optString("productId").equals(productId)) {
                return true;
            }
        }
        return false;
    }

    // Current JSON of the purchases owned for that type.
    static synchronized List<String> ownedJson(String type) {
        List<String> list = new ArrayList<>();
        for (JSONObject json : owned(type).values()) {
            list.add(json.toString());
        }
        return list;
    }

    // Only one-time purchases can be consumed; a consumed purchase is no longer owned.
    static synchronized int consume(String purchaseToken) {
        if (ownedInapp.remove(purchaseToken) != null) {
            return BillingClient.BillingResponseCode.OK;
        }
        return ownedSubs.containsKey(purchaseToken) ? BillingClient.BillingResponseCode.DEVELOPER_ERROR
                : BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
    }

    static synchronized int acknowledge(String purchaseToken) {
        JSONObject json = ownedInapp.containsKey(purchaseToken) ? ownedInapp.get(purchaseToken) : ownedSubs.get(purchaseToken);
        if (json == null) {
            return BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
        }
        try {
            json.put("acknowledged", true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return BillingClient.BillingResponseCode.OK;
    }

    private static Map<String, JSONObject> owned(String type) {
        if (BillingClient.ProductType.SUBS.equals(type)) {
            return ownedSubs;
        }
        return BillingClient.ProductType.INAPP.equals(type) ? ownedInapp : new LinkedHashMap<>();
    }
}
