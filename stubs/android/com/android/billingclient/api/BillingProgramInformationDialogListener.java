// Stand-in for Google Play Billing (com.android.billingclient): answer to BillingClient.showBillingProgramInformationDialog.
package com.android.billingclient.api;

public interface BillingProgramInformationDialogListener {
    void onBillingProgramInformationDialogResponse(BillingResult billingResult);
}
