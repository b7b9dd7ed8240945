/*
 * Holds one lazily made instance that looks up the analytics plug-in by reflection when it is
 * created. Each tracking method passes its arguments on unchanged when the plug-in is present and
 * otherwise does nothing, and getAppsFlyerId then returns null. The lookup runs once, on the first
 * getInstance, so a plug-in that could not be loaded then stays absent for the life of the
 * instance.
 */
package com.star.union.network;

import android.content.Context;

import com.star.union.network.plugin.interfaces.IStarUnionEvent;
import com.star.union.network.utils.Logger;

import java.util.Map;

/**
 * Forwards tracking calls to the analytics plug-in, found by its class name. Without the plug-in
 * nothing happens.
 */
public class StarUnionEvent {
    private static final String PLUGIN_CLASS = "com.star.union.starunion.event.SuEvent";

    private static StarUnionEvent instance;
    private IStarUnionEvent plugin;

    public static synchronized StarUnionEvent getInstance() {
        if (instance == null) {
            instance = new StarUnionEvent();
        }
        return instance;
    }

    private StarUnionEvent() {
        try {
            // Calls the plug-in's static getInstance and casts the result; a missing class or
            // method, a throwing getInstance or an object of the wrong type all land in the catch
            // and leave plugin null.
            plugin = (IStarUnionEvent) Class.forName(PLUGIN_CLASS).getMethod("getInstance").invoke(null);
        } catch (Exception e) {
            Logger.d("no analytics plug-in: " + e);
        }
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> params) {
        if (plugin != null) {
            plugin.trackEvent(context, eventName, params);
        }
    }

    public String getAppsFlyerId(Context context) {
        // Null both without a plug-in and whenever the plug-in itself returns null.
        return plugin == null ? null : plugin.getAppsFlyerId(context);
    }

    public void trackPay(Context context, String revenue, String contentType, String contentId, String content, String currency, String orderId) {
        if (plugin != null) {
            plugin.trackPay(context, revenue, contentType, contentId, content, currency, orderId);
        }
    }

    public void ttCheckoutEvent(String currency, String iapId, int quantity, String transactionId) {
        if (plugin != null) {
            plugin.ttCheckoutEvent(currency, iapId, quantity, transactionId);
        }
    }
}
