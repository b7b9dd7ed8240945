/*
 * The contract the analytics plug-in class must implement, since StarUnionEvent casts the object
 * returned by the plug-in's static getInstance to this type. StarUnionEvent forwards only
 * trackEvent, getAppsFlyerId, trackPay and ttCheckoutEvent.
 */
package com.star.union.network.plugin.interfaces;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.Map;

/**
 * The analytics plug-in, found by StarUnionEvent by its class name.
 */
public interface IStarUnionEvent {
    void trackEvent(Context context, String eventName, Map<String, Object> params);

    void trackRegister(Context context, String afRegistrationMethod);

    void trackLogin(Context context);

    void adjustEvent(String eventToken, String orderId);

    void ajPurchase(String productId, String productName, double price, String currency, String orderId);

    void trackPay(Context context, String revenue, String contentType, String contentId, String content, String currency, String orderId);

    void trackLevel(Context context, String levelValue, String score);

    void trackShare(Context context, String description);

    void trackInvite(Context context);

    String getAppsFlyerId(Context context);

    /**
     * Takes both the Application and an Activity, so the caller needs a live activity when it
     * initializes the plug-in.
     */
    void init(Application application, Activity activity);

    void purchase(String productId, String productName, double revenue, String currency, String orderId);

    void fireBaseEvent(String event_type, String item_name, String content);

    void fireBaseEvent(String event_type, String params);

    void setProtocolState(boolean analytics_storage, boolean ad_storage, boolean ad_user_data, boolean ad_personalization);

    void trackTTEvent(String event, String params);

    /**
     * Same argument list as ThirdTikTokBusiness.ttCheckoutEvent.
     */
    void ttCheckoutEvent(String currency, String iapId, int quantity, String transaction_id);
}
