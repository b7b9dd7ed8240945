// Stand-in for Google Play Billing (com.android.billingclient): asks for reporting details of a billing program.
package com.android.billingclient.api;

public final class BillingProgramReportingDetailsParams {
    final int billingProgram;
    final int developerBillingType;

    private BillingProgramReportingDetailsParams(int billingProgram, int developerBillingType) {
        this.billingProgram = billingProgram;
        this.developerBillingType = developerBillingType;
    }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private int billingProgram;
        private int developerBillingType;

        private Builder() {
        }

        public Builder setBillingProgram(int billingProgram) {
            this.billingProgram = billingProgram;
            return this;
        }

        public Builder setDeveloperBillingType(int developerBillingType) {
            this.developerBillingType = developerBillingType;
            return this;
        }

        public BillingProgramReportingDetailsParams build() {
            return new BillingProgramReportingDetailsParams(billingProgram, developerBillingType);
        }
    }
}
