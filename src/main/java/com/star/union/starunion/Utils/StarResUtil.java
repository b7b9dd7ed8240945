package com.star.union.starunion.Utils;

import android.content.Context;

public class StarResUtil {

    /**
     * The resource of that type and name in the app's package, or null when there is none.
     */
    public static String getString(Context context, String type, String name) {
        int id = context.getResources().getIdentifier(name, type, context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }
}
