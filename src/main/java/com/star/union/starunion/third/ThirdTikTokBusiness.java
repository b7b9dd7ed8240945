/*
 * Holds one lazily made instance whose initialized flag gates both event methods: until initTikTok
 * has found a TT_APP_ID and started the TikTok SDK, they only log and return. Building and sending
 * an event sit inside a try, so a bad parameter string or a throwing SDK call is logged rather
 * than thrown to the caller.
 */
package com.star.union.starunion.third;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import com.star.union.network.utils.Logger;
import com.star.union.starunion.Utils.StarUnionUtil;
import com.tiktok.TikTokBusinessSdk;

import org.json.JSONObject;

/**
 * TikTok events. Without com.starunion.sdk.TT_APP_ID in the manifest TikTok stays off.
 */
public class ThirdTikTokBusiness {
    private static ThirdTikTokBusiness instance;
    /**
     * Set only after initializeSdk and startTrack return, so a throw from either leaves events
     * off.
     */
    private boolean initialized = false;

    public static synchronized ThirdTikTokBusiness getInstance() {
        if (instance == null) {
            instance = new ThirdTikTokBusiness();
        }
        return instance;
    }

    public void initTikTok(Application application, Activity activity) {
        String ttAppId = StarUnionUtil.readMetaDataFromApplication(application, "com.starunion.sdk.TT_APP_ID");
        if (TextUtils.isEmpty(ttAppId)) {
            Logger.d("TikTok参数未配置,TikTok统计不可用");
            return;
        }
        // TikTok gets the package name as the app id and the manifest value as the TT app id.
        TikTokBusinessSdk.initializeSdk(new TikTokBusinessSdk.TTConfig(application)
                .setAppId(application.getPackageName())
                .setTTAppId(ttAppId));
        TikTokBusinessSdk.startTrack();
        initialized = true;
    }

    public void trackTTEvent(String event, String params) {
        if (!initialized) {
            Logger.d("TikTok未初始化: " + event);
            return;
        }
        try {
            // Empty or null params send an empty property object; text that is not a JSON object
            // makes the JSONObject constructor throw, and the event is skipped.
            TikTokBusinessSdk.trackEvent(event, TextUtils.isEmpty(params) ? new JSONObject() : new JSONObject(params));
        } catch (Exception e) {
            Logger.e("TikTok事件参数错误: " + e.getMessage());
        }
    }

    public void ttCheckoutEvent(String currency, String iapId, int quantity, String transactionId) {
        if (!initialized) {
            Logger.d("TikTok未初始化: Checkout");
            return;
        }
        try {
            // JSONObject.put declares JSONException, which is why this block sits inside the try.
            JSONObject properties = new JSONObject();
            properties.put("currency", currency);
            properties.put("content_id", iapId);
            properties.put("quantity", quantity);
            properties.put("order_id", transactionId);
            TikTokBusinessSdk.trackEvent("Checkout", properties);
        } catch (Exception e) {
            Logger.e("TikTok Checkout失败: " + e.getMessage());
        }
    }
}
