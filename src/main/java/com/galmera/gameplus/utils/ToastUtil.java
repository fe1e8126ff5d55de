/*
 * Shows a toast at once; duration is Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
 */
package com.galmera.gameplus.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    public static void showMessage(Context context, String msg, int duration) {
        Toast.makeText(context, msg, duration).show();
    }
}
