// Stand-in for Google Play Billing (com.android.billingclient): told when the user picks developer billing in a flow.
package com.android.billingclient.api;

public interface DeveloperProvidedBillingListener {
    void onUserSelectedDeveloperBilling(DeveloperProvidedBillingDetails details);
}
