/*
 * Resolves resource ids by name and type at runtime with Resources.getIdentifier, in the app's own
 * package.
 */
package com.galmera.gameplus.utils;

import android.content.Context;

/**
 * Looks resources up by name in the app's package.
 */
public class ResourceFinder {

    private static int getIdentifier(Context context, String name, String type) {
        // Returns 0 when no resource of that name and type exists.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getStyleId(Context context, String name) {
        return getIdentifier(context, name, "style");
    }

    public static String getString(Context context, String name) {
        // An unknown name gives id 0, for which getString throws Resources.NotFoundException.
        return context.getString(getIdentifier(context, name, "string"));
    }
}
