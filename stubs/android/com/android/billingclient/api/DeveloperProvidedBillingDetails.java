// Stand-in for Google Play Billing (com.android.billingclient): what the app gets when the user picks developer billing.
package com.android.billingclient.api;

import java.util.List;

public final class DeveloperProvidedBillingDetails {
    private final String externalTransactionToken;
    private final String linkUri;
    private final String originalExternalTransactionId;
    private final List<Product> products;

    DeveloperProvidedBillingDetails(String externalTransactionToken, String linkUri,
                                    String originalExternalTransactionId, List<Product> products) {
        this.externalTransactionToken = externalTransactionToken;
        this.linkUri = linkUri;
        this.originalExternalTransactionId = originalExternalTransactionId;
        this.products = products;
    }

    public String getExternalTransactionToken() { return externalTransactionToken; }

    public String getLinkUri() { return linkUri; }

    // Null for a first purchase.
    public String getOriginalExternalTransactionId() { return originalExternalTransactionId; }

    public List<Product> getProducts() { return products; }

    // One product of the flow; offerToken is null for a one-time product.
    public static final class Product {
        private final String id;
        private final String type;
        private final String offerToken;

        Product(String id, String type, String offerToken) {
            this.id = id;
            this.type = type;
            this.offerToken = offerToken;
        }

        public String getId() { return id; }

        public String getType() { return type; }

        public String getOfferToken() { return offerToken; }
    }
}
