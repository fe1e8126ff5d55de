/*
 * Static helpers for the share SDK: debug logging, resource lookup by name, the MD5 of the signing
 * certificate, a blocking HTTP text download, the channel id from meta-data, and checks for a
 * class or activity. No state is kept between calls. The signature, download, class and activity
 * checks catch their exceptions and answer "", null or false instead.
 */
package com.velrizo.gshare.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class GShareBaseUtility
{
    private static final String TAG = "GShareBaseUtility";

    public static void doLogger(String strMsg)
    {
        Log.d(TAG, strMsg);
    }

    /**
     * 0 when the package has no such resource.
     */
    public static int getResourceId(Context context, String strName, String strType, String strPackageName)
    {
        return context.getResources().getIdentifier(strName, strType, strPackageName);
    }

    /**
     * The MD5 of the app's first signing certificate as 32 lower-case hex digits, or "" when the
     * signature can't be read.
     */
    public static String getSignatureMD5(Context context)
    {
        try {
            // Any exception here or in MessageDigest falls into the catch below and yields "".
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (null == packageInfo.signatures || 0 == packageInfo.signatures.length) {
                return "";
            }
            // Only the first signature is hashed. MD5 gives 16 bytes, hence 32 hex digits.
            byte[] digest = MessageDigest.getInstance("MD5").digest(packageInfo.signatures[0].toByteArray());
            StringBuilder sbMD5 = new StringBuilder();
            for (byte b : digest) {
                // Masking makes the byte 0..255 and %02x pads to two digits, so byte -1 prints
                // "ff" and byte 10 prints "0a".
                sbMD5.append(String.format("%02x", b & 0xff));
            }
            return sbMD5.toString();
        } catch (Exception e) {
            doLogger("get signature md5 failed: " + e.getMessage());
            return "";
        }
    }

    /**
     * The body of a text file fetched over HTTP as UTF-8, or null when the download fails or does
     * not answer 200. Blocks, so it runs off the main thread.
     */
    public static String downloadTxtFile(String strUrl)
    {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(strUrl).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // getResponseCode sends the request and waits for the status. The call in the log line
            // reads the stored code instead of sending again.
            if (HttpURLConnection.HTTP_OK != connection.getResponseCode()) {
                doLogger("download txt file failed, response code is:" + connection.getResponseCode());
                return null;
            }
            InputStream inputStream = connection.getInputStream();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int nLen;
            // Copies in 4096-byte chunks until read returns -1. The whole body is held in memory
            // before decoding.
            while ((nLen = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, nLen);
            }
            inputStream.close();
            return new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            doLogger("download txt file failed: " + e.getMessage());
            return null;
        } finally {
            // Runs on every path, including the non-200 return and the catch. The connection stays
            // null only when the URL or openConnection threw.
            if (null != connection) {
                connection.disconnect();
            }
        }
    }

    /**
     * The channel id from the GSHARE_CHANNEL_ID meta-data.
     */
    public static String getChannelID(Context context)
    {
        return GShareUtils.getMetaData(context, "GSHARE_CHANNEL_ID");
    }

    public static boolean isClassExist(String strClassName)
    {
        try {
            // When the class is found, forName also runs its static initializer.
            Class.forName(strClassName);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * True when the app's manifest declares the activity.
     */
    public static boolean isActivityExist(Context context, String strActivityName)
    {
        try {
            // The component uses this app's own package name, so only this app's activities are
            // found.
            context.getPackageManager().getActivityInfo(new ComponentName(context.getPackageName(), strActivityName), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
