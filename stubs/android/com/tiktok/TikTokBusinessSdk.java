// Stand-in for the TikTok Business SDK (com.tiktok): the calls ThirdTikTokBusiness makes; logs them.
package com.tiktok;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class TikTokBusinessSdk {
    private static final String TAG = "TikTok";
    private static TTConfig config;

    public static class TTConfig {
        private String appId, ttAppId;

        public TTConfig(Context context) {
        }

        public TTConfig setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public TTConfig setTTAppId(String ttAppId) {
            this.ttAppId = ttAppId;
            return this;
        }
    }

    public static void initializeSdk(TTConfig ttConfig) {
        config = ttConfig;
        Log.d(TAG, "initializeSdk appId=" + ttConfig.appId + " ttAppId=" + ttConfig.ttAppId);
    }

    /**
     * Only logs, where the real call turns tracking on.
     */
    public static void startTrack() {
        Log.d(TAG, "startTrack");
    }

    /**
     * Only logs, where the real SDK sends the event to TikTok.
     */
    public static void trackEvent(String event, JSONObject properties) {
        if (config == null) {
            Log.d(TAG, "not initialized, dropped " + event);
            return;
        }
        Log.d(TAG, "trackEvent " + event + " " + properties);
    }
}
