// Stand-in for the AppsFlyer purchase connector (com.appsflyer.api): logs that it observes
// transactions, with the settings and the event values its data sources give.
package com.appsflyer.api;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PurchaseClient {
    public interface EventDataSource {
        Map<String, Object> onNewPurchases(List<Object> purchases);
    }

    private final Builder builder;

    private PurchaseClient(Builder builder) {
        this.builder = builder;
    }

    /**
     * Unlike the real connector, which listens to Google Play Billing and hands each new purchase
     * to the data sources, this stub only logs once, calling both sources with an empty list.
     */
    public void startObservingTransactions() {
        Log.d("AppsFlyer", "purchase connector started: store=" + builder.store + ", inApps=" + builder.autoLogInApps
                + ", subscriptions=" + builder.logSubscriptions + ", sandbox=" + builder.sandbox
                + ", inAppValues=" + builder.inAppSource.onNewPurchases(Collections.emptyList())
                + ", subsValues=" + builder.subsSource.onNewPurchases(Collections.emptyList()));
    }

    public static class Builder {
        private final Store store;
        private boolean autoLogInApps, logSubscriptions, sandbox;
        private EventDataSource inAppSource, subsSource;

        public Builder(Context context, Store store) {
            this.store = store;
        }

        public Builder autoLogInApps(boolean enabled) {
            autoLogInApps = enabled;
            return this;
        }

        public Builder logSubscriptions(boolean enabled) {
            logSubscriptions = enabled;
            return this;
        }

        public Builder setSandbox(boolean enabled) {
            sandbox = enabled;
            return this;
        }

        public Builder setInAppPurchaseEventDataSource(EventDataSource source) {
            inAppSource = source;
            return this;
        }

        public Builder setSubscriptionPurchaseEventDataSource(EventDataSource source) {
            subsSource = source;
            return this;
        }

        public PurchaseClient build() {
            return new PurchaseClient(this);
        }
    }
}
