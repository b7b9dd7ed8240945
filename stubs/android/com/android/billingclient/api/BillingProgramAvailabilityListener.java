// Stand-in for Google Play Billing (com.android.billingclient): answer to BillingClient.isBillingProgramAvailableAsync.
package com.android.billingclient.api;

public interface BillingProgramAvailabilityListener {
    // details is null unless the result is OK.
    void onBillingProgramAvailabilityResponse(BillingResult billingResult, BillingProgramAvailabilityDetails details);
}
