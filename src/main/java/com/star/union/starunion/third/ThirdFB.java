/*
 * Holds one lazily made instance whose methods call the Facebook SDK's static API; purchase takes
 * its context from FacebookSdk, so that SDK must be initialized first, as the tests do with
 * sdkInitialize.
 */
package com.star.union.starunion.third;

import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Facebook app events.
 */
public class ThirdFB {
    private static ThirdFB instance;

    public static synchronized ThirdFB getInstance() {
        if (instance == null) {
            instance = new ThirdFB();
        }
        return instance;
    }

    public void setAutoLogAppEventsEnabled(boolean enabled) {
        FacebookSdk.setAutoLogAppEventsEnabled(enabled);
    }

    public void purchase(String productId, String productName, double revenue, String currency, String orderId) {
        Bundle params = new Bundle();
        params.putString("fb_content_id", productId);
        params.putString("fb_description", productName);
        params.putString("fb_order_id", orderId);
        // BigDecimal.valueOf goes through the double's string form, so 0.99 is logged as 0.99;
        // Currency.getInstance rejects a code that is not ISO 4217, which throws out of purchase.
        AppEventsLogger.newLogger(FacebookSdk.getApplicationContext())
                .logPurchase(BigDecimal.valueOf(revenue), Currency.getInstance(currency), params);
    }
}
