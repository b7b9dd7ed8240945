// Stand-in for Google Play Billing (com.android.billingclient): a product as the catalogue describes it.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Unlike Play Billing's class, this stub has no getName.
 */
public final class ProductDetails {
    private final String productId;
    private final String productType;
    private final String title;
    private final String description;
    private final OneTimePurchaseOfferDetails oneTimeOffer;       // inapp only
    private final List<SubscriptionOfferDetails> subscriptionOffers;  // subs only

    // An inapp product gets a one-time offer; a subs product one offer with one pricing phase.
    ProductDetails(String productId, String productType, String title, String description,
                   long priceAmountMicros, String currencyCode, String formattedPrice) {
        this.productId = productId;
        this.productType = productType;
        this.title = title;
        this.description = description;
        boolean subs = BillingClient.ProductType.SUBS.equals(productType);
        this.oneTimeOffer = subs ? null
                : new OneTimePurchaseOfferDetails(priceAmountMicros, currencyCode, formattedPrice);
        // Each subs product gets a fresh random offer token, so registering the product again
        // changes the token. Play's offers also carry a base plan id, an offer id and tags, and
        // Play's pricing phases a billing period, recurrence mode and cycle count; this stub has
        // none of these.
        this.subscriptionOffers = !subs ? null : Collections.singletonList(new SubscriptionOfferDetails(
                UUID.randomUUID().toString(), new PricingPhase(priceAmountMicros, currencyCode, formattedPrice)));
    }

    public String getProductId() { return productId; }

    public String getProductType() { return productType; }

    public String getTitle() { return title; }

    public String getDescription() { return description; }

    // Null for a subscription.
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() { return oneTimeOffer; }

    // Null for a one-time product.
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() { return subscriptionOffers; }

    // What a one-time offer and a pricing phase both carry.
    static class Price {
        private final long priceAmountMicros;
        private final String priceCurrencyCode;
        private final String formattedPrice;

        Price(long priceAmountMicros, String priceCurrencyCode, String formattedPrice) {
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
            this.formattedPrice = formattedPrice;
        }

        public long getPriceAmountMicros() { return priceAmountMicros; }

        public String getPriceCurrencyCode() { return priceCurrencyCode; }

        public String getFormattedPrice() { return formattedPrice; }
    }

    public static final class OneTimePurchaseOfferDetails extends Price {
        OneTimePurchaseOfferDetails(long priceAmountMicros, String priceCurrencyCode, String formattedPrice) {
            super(priceAmountMicros, priceCurrencyCode, formattedPrice);
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, PricingPhase phase) {
            this.offerToken = offerToken;
            this.pricingPhases = new PricingPhases(Collections.singletonList(phase));
        }

        public String getOfferToken() { return offerToken; }

        public PricingPhases getPricingPhases() { return pricingPhases; }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() { return pricingPhaseList; }
    }

    public static final class PricingPhase extends Price {
        PricingPhase(long priceAmountMicros, String priceCurrencyCode, String formattedPrice) {
            super(priceAmountMicros, priceCurrencyCode, formattedPrice);
        }
    }
}
