// Stand-in for Google Play Billing (com.android.billingclient): details to report an external transaction.
package com.android.billingclient.api;

public final class BillingProgramReportingDetails {
    private final String externalTransactionToken;

    BillingProgramReportingDetails(String externalTransactionToken) {
        this.externalTransactionToken = externalTransactionToken;
    }

    public String getExternalTransactionToken() { return externalTransactionToken; }
}
