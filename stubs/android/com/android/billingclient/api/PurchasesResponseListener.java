// Stand-in for Google Play Billing (com.android.billingclient): answer to BillingClient.queryPurchasesAsync.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    // The list is never null; it is empty when nothing is owned or the call failed.
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
