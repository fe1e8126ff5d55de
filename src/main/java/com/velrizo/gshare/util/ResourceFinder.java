package com.velrizo.gshare.util;

import android.content.Context;

/**
 * Looks resources up by name in the app's package, so the SDK needs no R class of its own.
 */
public class ResourceFinder
{
    public static String getString(Context context, String strName)
    {
        return context.getString(GShareBaseUtility.getResourceId(context, strName, "string", context.getPackageName()));
    }

    public static int getDrawableId(Context context, String strName)
    {
        return GShareBaseUtility.getResourceId(context, strName, "drawable", context.getPackageName());
    }
}
