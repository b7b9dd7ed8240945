// Stand-in for the AppsFlyer SDK (com.appsflyer): logs each event with its values; a request
// listener hears success once the SDK was initialised and started. start() hands the conversion
// listener an organic install's conversion data.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.appsflyer.share.AppsFlyerConversionListener;
import com.appsflyer.share.attribution.AppsFlyerRequestListener;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static AppsFlyerLib instance;

    public interface SessionReadyListener {
        void onSessionReady();
    }

    private String devKey;
    private AppsFlyerConversionListener conversionListener;
    private boolean started;

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null) {
            instance = new AppsFlyerLib();
        }
        return instance;
    }

    /**
     * This stub only logs, whereas the real SDK sends its requests to the given host.
     */
    public void setHost(String prefix, String host) {
        Log.d(TAG, "setHost " + prefix + host);
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        this.conversionListener = listener;
        Log.d(TAG, "init " + devKey);
        return this;
    }

    public void setDebugLog(boolean enabled) {
        Log.d(TAG, "setDebugLog " + enabled);
    }

    public void registerSessionReadyListener(SessionReadyListener listener) {
        if (devKey != null) {
            listener.onSessionReady();
        }
    }

    public void start() {
        if (devKey == null) {
            Log.d(TAG, "start before init");
            return;
        }
        started = true;
        Log.d(TAG, "start");
        if (conversionListener != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("af_status", "Organic");
            data.put("is_first_launch", true);
            conversionListener.onConversionDataSuccess(data);
        }
    }

    /**
     * This stub returns a fixed string, not a real SDK version.
     */
    public String getSdkVersion() {
        return "stand-in";
    }

    public void logEvent(Context context, String eventName, Map<String, Object> values) {
        logEvent(context, eventName, values, null);
    }

    /**
     * Unlike the real SDK, this stub sends nothing over the network; before start() every listener
     * gets error code 41.
     */
    public void logEvent(Context context, String eventName, Map<String, Object> values, AppsFlyerRequestListener listener) {
        Log.d(TAG, "logEvent " + eventName + " " + values);
        if (listener == null) {
            return;
        }
        if (started) {
            listener.onSuccess();
        } else {
            listener.onError(41, "SDK not started");
        }
    }

    /**
     * One id per install, kept in the stand-in's preferences.
     */
    public String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appsflyer", Context.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + Math.abs(UUID.randomUUID().getMostSignificantBits());
            prefs.edit().putString("uid", uid).apply();
        }
        return uid;
    }
}
