/*
 * Sends SDK messages to logcat under the tag StarUnion; e and error both log at error level, and a
 * null message prints as null.
 */
package com.star.union.network.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "StarUnion";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
