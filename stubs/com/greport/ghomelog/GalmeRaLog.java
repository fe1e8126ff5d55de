// Stand-in for the GalmeRa log-report service: it only logs the page name (tag GalmeRaLog).
package com.greport.ghomelog;

import android.util.Log;

public class GalmeRaLog {
    private static final String TAG = "GalmeRaLog";

    public static void onPageStart(String pageName) {
        Log.i(TAG, "onPageStart " + pageName);
    }

    public static void onPageEnd(String pageName) {
        Log.i(TAG, "onPageEnd " + pageName);
    }
}
