// Stand-in for Google Play Billing (com.android.billingclient): the user's answer to a purchase flow.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    // purchases is null unless the result is OK.
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
