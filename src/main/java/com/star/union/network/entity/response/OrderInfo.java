package com.star.union.network.entity.response;

/**
 * The platform order made by /order/create.
 */
public class OrderInfo {
    private String order_id;

    public String getOrder_id() {
        return order_id;
    }
}
