// Stand-in for Google Play Billing (com.android.billingclient): answer to BillingClient.getBillingConfigAsync.
package com.android.billingclient.api;

public interface BillingConfigResponseListener {
    // billingConfig is null unless the result is OK.
    void onBillingConfigResponse(BillingResult billingResult, BillingConfig billingConfig);
}
