/*
 * Returns the app's package name from the given Context.
 */
package com.caltanix.sdk.utils;

import android.content.Context;

public class DeviceUtils {
    public static String getPackageName(Context context) {
        return context.getPackageName();
    }
}
