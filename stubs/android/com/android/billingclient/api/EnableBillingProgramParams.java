// Stand-in for Google Play Billing (com.android.billingclient): a billing program to enable on the client.
package com.android.billingclient.api;

public final class EnableBillingProgramParams {
    final int billingProgram;
    final DeveloperProvidedBillingListener developerProvidedBillingListener;

    private EnableBillingProgramParams(Builder b) {
        billingProgram = b.billingProgram;
        developerProvidedBillingListener = b.developerProvidedBillingListener;
    }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private int billingProgram;
        private DeveloperProvidedBillingListener developerProvidedBillingListener;

        private Builder() {
        }

        public Builder setBillingProgram(int billingProgram) {
            this.billingProgram = billingProgram;
            return this;
        }

        public Builder setDeveloperProvidedBillingListener(DeveloperProvidedBillingListener listener) {
            this.developerProvidedBillingListener = listener;
            return this;
        }

        public EnableBillingProgramParams build() { return new EnableBillingProgramParams(this); }
    }
}
