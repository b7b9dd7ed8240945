// Stand-in for Google Play Billing (com.android.billingclient): offers developer billing (an external link) inside a purchase flow.
package com.android.billingclient.api;

import android.net.Uri;

public final class DeveloperBillingOptionParams {
    final int billingProgram;
    final Uri linkUri;
    final int launchMode;
    final String externalTransactionToken;

    private DeveloperBillingOptionParams(Builder b) {
        billingProgram = b.billingProgram;
        linkUri = b.linkUri;
        launchMode = b.launchMode;
        externalTransactionToken = b.externalTransactionToken;
    }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private int billingProgram;
        private Uri linkUri;
        private int launchMode;
        private String externalTransactionToken;

        private Builder() {
        }

        public Builder setBillingProgram(int billingProgram) {
            this.billingProgram = billingProgram;
            return this;
        }

        public Builder setLinkUri(Uri linkUri) {
            this.linkUri = linkUri;
            return this;
        }

        public Builder setLaunchMode(int launchMode) {
            this.launchMode = launchMode;
            return this;
        }

        public Builder setExternalTransactionToken(String externalTransactionToken) {
            this.externalTransactionToken = externalTransactionToken;
            return this;
        }

        public DeveloperBillingOptionParams build() { return new DeveloperBillingOptionParams(this); }
    }
}
