// Stand-in for Google Play Billing (com.android.billingclient): which billing program's information dialog to show.
package com.android.billingclient.api;

public final class BillingProgramInformationDialogParams {
    final int billingProgram;
    final String externalTransactionToken;

    private BillingProgramInformationDialogParams(int billingProgram, String externalTransactionToken) {
        this.billingProgram = billingProgram;
        this.externalTransactionToken = externalTransactionToken;
    }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private int billingProgram;
        private String externalTransactionToken;

        private Builder() {
        }

        public Builder setBillingProgram(int billingProgram) {
            this.billingProgram = billingProgram;
            return this;
        }

        public Builder setExternalTransactionToken(String externalTransactionToken) {
            this.externalTransactionToken = externalTransactionToken;
            return this;
        }

        public BillingProgramInformationDialogParams build() {
            return new BillingProgramInformationDialogParams(billingProgram, externalTransactionToken);
        }
    }
}
