package com.galmera.gameplus.log;

import android.util.Log;

/**
 * Debug trace of the SDK.
 */
public class LogDebugger {
    private static final String TAG = "GamePlus";

    public static void println(String msg) {
        Log.d(TAG, msg);
    }
}
