package com.velrizo.gshare.util;

import android.util.Log;

/**
 * Logcat output of the share SDK. The one-argument form logs under the SDK's own tag.
 */
public class GShareLogUtils
{
    private static final String TAG = "GShare";

    public static void i(String strTag, String strMsg)
    {
        Log.i(strTag, strMsg);
    }

    public static void d(String strTag, String strMsg)
    {
        Log.d(strTag, strMsg);
    }

    public static void e(String strMsg)
    {
        Log.e(TAG, strMsg);
    }
}
