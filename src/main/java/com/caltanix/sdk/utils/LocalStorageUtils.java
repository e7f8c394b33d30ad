/*
 * Writes and removes string values in the private SharedPreferences file named by STORAGE_NAME.
 */
package com.caltanix.sdk.utils;

import android.content.Context;

/**
 * Keeps the SDK's values in its own SharedPreferences file.
 */
public class LocalStorageUtils {
    public static final String STORAGE_NAME = "cg_sdk_local_storage";

    public static void save(Context context, String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new value.
        context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static void wipe(Context context, String key) {
        // Removing an absent key changes nothing.
        context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE).edit().remove(key).apply();
    }
}
