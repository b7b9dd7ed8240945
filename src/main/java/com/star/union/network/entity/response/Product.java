/*
 * Gson fills it from an entry of product_ids in the /sku/ids answer, matching JSON keys to these
 * field names, so renaming a field stops it being read.
 */
package com.star.union.network.entity.response;

/**
 * One mapped product. sale_type 1 is a one-time product, 2 a subscription.
 */
public class Product {
    private String cp_product_id;
    private String product_id;
    private int sale_type;
    private String discount;

    public String getCp_product_id() {
        return cp_product_id;
    }

    public String getProduct_id() {
        return product_id;
    }

    public int getSale_type() {
        return sale_type;
    }

    public String getDiscount() {
        return discount;
    }
}
