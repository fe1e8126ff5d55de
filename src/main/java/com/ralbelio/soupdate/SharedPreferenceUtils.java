/*
 * Thin static wrappers that get, put and remove long and boolean values in one app-private store,
 * opening it by name on each call.
 */
package com.ralbelio.soupdate;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The hot update's records (source file times, last copy results), all in one preferences store.
 */
public class SharedPreferenceUtils {

    private static final String PREFERENCES_NAME = "GSoUpdateRecord";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static long getLong(Context context, String key, long defValue) {
        return getPreferences(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        // commit() writes synchronously and blocks until the value is on disk, unlike apply();
        // every writer in this class uses it.
        getPreferences(context).edit().putLong(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getPreferences(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).commit();
    }

    /**
     * After removal, get calls return the caller's default.
     */
    public static void remove(Context context, String key) {
        getPreferences(context).edit().remove(key).commit();
    }
}
