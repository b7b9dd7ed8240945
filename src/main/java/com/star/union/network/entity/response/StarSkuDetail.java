/*
 * A plain holder filled through its setters and serialized with Gson inside SkuInfos, so the JSON
 * the game gets uses these field names as keys, mixed naming styles included.
 */
package com.star.union.network.entity.response;

/**
 * One product's store details; productId is the game's (cp) product id.
 */
public class StarSkuDetail {
    private String productId;
    private String title;
    private String description;
    private String price;
    /**
     * Price in millionths of the currency unit: 990000 goes with price $0.99 and currency USD.
     */
    private long price_amount_micros;
    private String price_currency_code;
    private String type;
    /**
     * Fields that only have setters here, such as this one and title, reach the game only through
     * serialization.
     */
    private String discount;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public long getPrice_amount_micros() {
        return price_amount_micros;
    }

    public void setPrice_amount_micros(long price_amount_micros) {
        this.price_amount_micros = price_amount_micros;
    }

    public String getPrice_currency_code() {
        return price_currency_code;
    }

    public void setPrice_currency_code(String price_currency_code) {
        this.price_currency_code = price_currency_code;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }
}
