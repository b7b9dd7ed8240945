// Stand-in for the Facebook SDK's app events logger (com.facebook.appevents): logs purchases.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    /**
     * Only logs here, where the real logger sends an app event.
     */
    public void logPurchase(BigDecimal amount, Currency currency, Bundle parameters) {
        Log.d("Facebook", "logPurchase " + amount + " " + currency.getCurrencyCode() + " "
                + parameters.getString("fb_content_id") + " " + parameters.getString("fb_order_id"));
    }
}
