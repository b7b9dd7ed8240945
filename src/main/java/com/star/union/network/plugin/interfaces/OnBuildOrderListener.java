package com.star.union.network.plugin.interfaces;

import com.star.union.network.entity.response.OrderInfo;

/**
 * Google Play orders answer through success/failed, checkstand orders through
 * buildOrderSuccess/buildOrderFailed; each caller overrides its pair.
 */
public interface OnBuildOrderListener {
    default void success(OrderInfo orderInfo) {
    }

    default void failed(int code, String message) {
    }

    default void buildOrderSuccess(String payInfo) {
    }

    default void buildOrderFailed(int code, String message) {
    }
}
