package com.velrizo.gshare.util.glog;

import android.content.Context;
import android.util.Log;

import com.velrizo.gshare.GSharePlatformType;
import com.velrizo.gshare.share_media.GShareBaseMedia;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The share event log. It keeps the game's scene name and custom data and writes them, as one JSON
 * line under the tag GLogUtils, with each share event.
 */
public class GLogUtils
{
    private static final String TAG = "GLogUtils";

    private static String sm_strSceneName = "";
    private static final Map<String, String> sm_mapCustomData = new LinkedHashMap<>();

    public static void setSceneName(String strScene)
    {
        sm_strSceneName = strScene;
    }

    public static void setCustomDataValue(String strKey, String strValue)
    {
        sm_mapCustomData.put(strKey, strValue);
    }

    public static void clearCustomData()
    {
        sm_mapCustomData.clear();
    }

    /**
     * The player opened the share in the given scene.
     */
    public static void intentToShare(Context context)
    {
        writeEvent(context, "intent_to_share", new JSONObject());
    }

    /**
     * A share started, through a vendor SDK (bIsVendorSDK) or the system share.
     */
    public static void doShare(Context context, boolean bIsVendorSDK, GSharePlatformType platformType, GShareBaseMedia shareMedia)
    {
        JSONObject jsonEvent = new JSONObject();
        try {
            jsonEvent.put("share_way", bIsVendorSDK ? "vendor_sdk" : "system_primal");
            jsonEvent.put("platform", String.valueOf(platformType));
            jsonEvent.put("media", null == shareMedia ? "" : shareMedia.getClass().getSimpleName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        writeEvent(context, "do_share", jsonEvent);
    }

    private static void writeEvent(Context context, String strEvent, JSONObject jsonEvent)
    {
        try {
            jsonEvent.put("event", strEvent);
            jsonEvent.put("package_name", null == context ? "" : context.getPackageName());
            jsonEvent.put("scene", sm_strSceneName);
            jsonEvent.put("custom_data", new JSONObject(sm_mapCustomData));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i(TAG, jsonEvent.toString());
    }
}
