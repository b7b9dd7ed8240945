// Stand-in for Google Play Billing (com.android.billingclient): present when a billing program is available (carries nothing more here).
package com.android.billingclient.api;

public final class BillingProgramAvailabilityDetails {
    BillingProgramAvailabilityDetails() {
    }
}
