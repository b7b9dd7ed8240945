/*
 * Gives an id that stays the same across calls: the fallback UUID is written on first use and read
 * back later from the preferences file that StarUnionUtil manages.
 */
package com.star.union.network.utils;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.star.union.starunion.Utils.StarUnionUtil;

import java.util.UUID;

public class DeviceUtils {
    private static final String KEY_DEVICE_ID = "device_id";

    /**
     * ANDROID_ID, else an id made once and kept in the SDK's preferences.
     */
    public static String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(androidId)) {
            return androidId;
        }
        String deviceId = StarUnionUtil.getDataFromSharedPreferences(context, KEY_DEVICE_ID);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            // apply writes in the background but updates the in-memory preferences at once, so an
            // immediate second call already reads this id.
            StarUnionUtil.saveDataToSharedPreferences(context, KEY_DEVICE_ID, deviceId);
        }
        return deviceId;
    }
}
