// Stand-in for the Facebook SDK (com.facebook): the app's start calls sdkInitialize, as the real
// SDK initialises itself at app start.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class FacebookSdk {
    private static Context applicationContext;

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        if (applicationContext == null) {
            throw new IllegalStateException("The SDK has not been initialized, make sure to call FacebookSdk.sdkInitialize() first.");
        }
        return applicationContext;
    }

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        Log.d("Facebook", "setAutoLogAppEventsEnabled " + enabled);
    }
}
