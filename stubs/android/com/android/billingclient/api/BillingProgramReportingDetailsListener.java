// Stand-in for Google Play Billing (com.android.billingclient): answer to BillingClient.createBillingProgramReportingDetailsAsync.
package com.android.billingclient.api;

public interface BillingProgramReportingDetailsListener {
    // details is null unless the result is OK.
    void onCreateBillingProgramReportingDetailsResponse(BillingResult billingResult, BillingProgramReportingDetails details);
}
