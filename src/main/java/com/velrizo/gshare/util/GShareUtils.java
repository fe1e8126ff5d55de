package com.velrizo.gshare.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class GShareUtils
{
    /**
     * The application meta-data value as a string, or null when it is absent. A numeric value (aapt
     * stores a QQ app id such as 1000000000 as an integer) comes back as its decimal string.
     */
    public static String getMetaData(Context context, String strKey)
    {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            if (null == metaData || null == metaData.get(strKey)) {
                return null;
            }
            return String.valueOf(metaData.get(strKey));
        } catch (PackageManager.NameNotFoundException e) {
            GShareBaseUtility.doLogger("get meta data " + strKey + " failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * True when the package is installed on this device.
     */
    public static boolean isAvailable(Context context, String strPackageName)
    {
        try {
            context.getPackageManager().getPackageInfo(strPackageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
