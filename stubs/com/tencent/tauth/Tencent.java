// Stand-in for the QQ open SDK's com.tencent.tauth.Tencent (the SDK is not served), with the
// members GShareQQEngine calls. A share opens QQ's share screen: an mqqapi:// intent to the QQ app
// (com.tencent.mobileqq) carrying the share params, started for result 10103 (QQ) or 10104
// (QZone). The result QQ sends back, handed to onActivityResultData, reaches the listener of the
// share that asked for it: RESULT_OK onComplete (or onError when QQ put a key_error_code in it),
// RESULT_CANCELED onCancel, any other result code onError.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class Tencent
{
    public static final String QQ_PACKAGE_NAME = "com.tencent.mobileqq";
    public static final int REQUEST_QQ_SHARE = 10103;
    public static final int REQUEST_QZONE_SHARE = 10104;

    private static boolean sIsPermissionGranted = false;
    private static final Map<Integer, IUiListener> sListeners = new HashMap<>();

    private final String mAppId;
    private final String mAuthority;

    private Tencent(String appId, String authority)
    {
        mAppId = appId;
        mAuthority = authority;
    }

    /**
     * The user's privacy consent: without it createInstance gives no instance.
     */
    public static void setIsPermissionGranted(boolean granted)
    {
        sIsPermissionGranted = granted;
    }

    /**
     * Null without the privacy consent or without an app id.
     */
    public static Tencent createInstance(String appId, Context context, String authority)
    {
        if (!sIsPermissionGranted || TextUtils.isEmpty(appId)) {
            return null;
        }
        return new Tencent(appId, authority);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener)
    {
        startShare(activity, "mqqapi://share/to_fri", params, listener, REQUEST_QQ_SHARE);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener)
    {
        startShare(activity, "mqqapi://share/to_qzone", params, listener, REQUEST_QZONE_SHARE);
    }

    private void startShare(Activity activity, String uri, Bundle params, IUiListener listener, int requestCode)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.setPackage(QQ_PACKAGE_NAME);
        intent.putExtras(params);
        intent.putExtra("appid", mAppId);
        intent.putExtra("file_provider_authority", mAuthority);
        intent.putExtra("src_package", activity.getPackageName());
        sListeners.put(requestCode, listener);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Hands QQ's answer to the given listener, or when that is null to the listener of the share
     * started with requestCode. False when no listener is waiting for it.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener)
    {
        IUiListener waiting = sListeners.remove(requestCode);
        if (null == listener) {
            listener = waiting;
        }
        if (null == listener) {
            return false;
        }

        if (Activity.RESULT_CANCELED == resultCode) {
            listener.onCancel();
        } else if (Activity.RESULT_OK == resultCode) {
            int errorCode = null == data ? 0 : data.getIntExtra("key_error_code", 0);
            if (0 != errorCode) {
                listener.onError(new UiError(errorCode, data.getStringExtra("key_error_msg"), data.getStringExtra("key_error_detail")));
            } else {
                listener.onComplete(null == data ? null : data.getStringExtra("key_response"));
            }
        } else {
            listener.onError(new UiError(resultCode, "share failed, result code is " + resultCode, null));
        }
        return true;
    }
}
