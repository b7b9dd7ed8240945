/*
 * Gson fills it from the data object of the /order/verify answer by field name; a key missing
 * there leaves its field at null, 0.0 or false.
 */
package com.star.union.network.entity.response;

/**
 * The backend's answer to /order/verify.
 */
public class VerifyResponse {
    private String order_id;
    private String cp_order_id;
    public String cp_product_id;
    private String product_id;
    private double usd_price;
    /**
     * False both when the backend says so and when it omits sand_box.
     */
    private boolean sand_box;
    private String trans_date;

    public String getOrder_id() {
        return order_id;
    }

    public String getCp_order_id() {
        return cp_order_id;
    }

    public String getCp_product_id() {
        return cp_product_id;
    }

    public String getProduct_id() {
        return product_id;
    }

    public double getUsd_price() {
        return usd_price;
    }

    public boolean isSand_box() {
        return sand_box;
    }

    public String getTrans_date() {
        return trans_date;
    }
}
