/*
 * Asks the GHome server to unlink an account by posting a URL-encoded form, then hands the
 * server's code and message back to the caller. deleteAcct builds the form on the calling thread,
 * runs the blocking httpPost on a new thread, and posts the result back through the activity's UI
 * thread. Any exception along the way becomes code -1.
 */
package com.galmera.gameplus;

import android.app.Activity;

import com.galmera.gameplus.config.Config;
import com.galmera.gameplus.log.LogDebugger;
import com.velrizo.sdk.common.IGHomeApi;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Calls of the GamePlus SDK on the GHome server.
 */
public class GamePlus {
    /**
     * Appended to Config.DOMAIN to form the full request URL.
     */
    private static final String UNLINK_URL = "/v1/gchannel/account/unlink";

    /**
     * Asks the GHome server to unlink the channel account from the user. The server's code and
     * message arrive later on the UI thread.
     */
    public static void deleteAcct(final Activity activity, String userId, String channelKey, final IGHomeApi.Callback callback) {
        LogDebugger.println("GamePlus.deleteAcct() ->userId:" + userId + " channelKey:" + channelKey);
        // Final so the worker Runnable can read it; a null userId or channelKey is stored here and
        // later dropped by httpPost.
        final Map<String, String> form = new HashMap<String, String>();
        form.put("userid", userId);
        form.put("channel_key", channelKey);
        // Android throws if network I/O runs on the main thread, so the request runs on a new
        // thread and deleteAcct can be called from UI code.
        new Thread(new Runnable() {
            public void run() {
                int code;
                String msg;
                try {
                    JSONObject res = httpPost(Config.DOMAIN + UNLINK_URL, form);
                    // A reply without a numeric code yields -1, the same value a failed request
                    // gets; a missing msg yields an empty string.
                    code = res.optInt("code", -1);
                    msg = res.optString("msg");
                } catch (Exception e) {
                    // Lands here on a timeout, on an HTTP error status (getInputStream throws for
                    // those) or on a reply that is not JSON.
                    LogDebugger.println("GamePlus.deleteAcct() ->" + e);
                    code = -1;
                    // The message here is fixed local text, not anything from the server.
                    msg = "网络异常";
                }
                // Copied into finals because code and msg are assigned in two branches and so
                // cannot be captured by the inner Runnable.
                final int c = code;
                final String m = msg;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // The extra map is always empty for this call.
                        callback.callback(c, m, new HashMap<String, String>());
                    }
                });
            }
        }).start();
    }

    /**
     * Posts the form (null values left out) and reads the JSON answer. Not for the UI thread.
     */
    public static JSONObject httpPost(String url, Map<String, String> form) throws Exception {
        StringBuilder body = new StringBuilder();
        // Joins key=value pairs with '&' and skips null values, so {userid="a b",
        // channel_key=null} gives userid=a+b; HashMap order is not fixed, so the pair order can
        // vary.
        for (Map.Entry<String, String> e : form.entrySet()) {
            if (e.getValue() == null) {
                continue;
            }
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Each phase fails after 5000 ms.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = conn.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
        // Reading the response is what sends the request; an HTTP error status makes this throw.
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // read returns -1 at end of stream, which ends the loop.
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        in.close();
        conn.disconnect();
        // The whole reply must be one JSON object, or the constructor throws JSONException.
        return new JSONObject(buf.toString("UTF-8"));
    }
}
