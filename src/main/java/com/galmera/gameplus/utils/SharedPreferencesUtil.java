/*
 * Reads and writes boolean flags in one app-private preferences file.
 */
package com.galmera.gameplus.utils;

import android.content.Context;

/**
 * The SDK's own preference store.
 */
public class SharedPreferencesUtil {
    private static final String SP_NAME = "gameplus_sp";

    public static void setSharedPreferences(Context context, String key, boolean value) {
        // apply() writes to disk in the background, so the call returns before the value is
        // persisted, though reads in this process see it at once.
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    public static boolean getSharedPreferences(Context context, String key, boolean defValue) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getBoolean(key, defValue);
    }
}
