/*
 * Static helpers for manifest meta-data, class presence and one private preferences file,
 * star_union_sdk, which DeviceUtils and StarUnionSDK both store values in.
 */
package com.star.union.starunion.Utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.star.union.network.utils.Logger;

public class StarUnionUtil {
    private static final String PREFS_NAME = "star_union_sdk";

    /**
     * The application's meta-data value for key as a String, or null when there is none.
     */
    public static String readMetaDataFromApplication(Context context, String key) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // Bundle.get returns the raw value, so an integer entry such as 7 comes back as the
            // string 7; a missing bundle or key gives null.
            Object value = metaData == null ? null : metaData.get(key);
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e("读取meta-data失败: " + key);
            return null;
        }
    }

    /**
     * True when the class can be loaded; Class.forName also runs its static initializer.
     */
    public static boolean isPresent(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static String getDataFromSharedPreferences(Context context, String key) {
        // Null when the key has never been saved.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void saveDataToSharedPreferences(Context context, String key, String value) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
